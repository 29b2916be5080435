// A value control that moves its screen to a target point and reports event 9 on arrival.
public class SpriteValue extends ValueControl
{
	/** Target position {x, y}. */
	private int targetX, targetY;
	/** Set once the target is reached. */
	private boolean arrived;

	public SpriteValue( Screen s ) {
		super( s, 17 );
	}

	public boolean setParam( int param, int value ) {
		switch ( param ) {
			case 201211211:
				this.targetX = value;
				// A new target starts a new move, so arrival is reported again.
				this.arrived = false;
				return true;
			case 201211212:
				this.targetY = value;
				this.arrived = false;
				return true;
		}
		return super.setParam( param, value );
	}

	/** Moves the screen by at most the speed (param 3) on each axis towards the target. */
	public void update() {
		if ( this.arrived ) {
			return;
		}
		int[] pos = this.owner.position;
		pos[0] = step( pos[0], this.targetX, this.speed );
		pos[1] = step( pos[1], this.targetY, this.speed );
		if ( pos[0] == this.targetX && pos[1] == this.targetY ) {
			this.arrived = true;
			// Event 9 is reported only in mode 9. The move stops either way.
			if ( this.mode == 9 ) {
				this.notifyListener( 9 );
			}
		}
	}

	/**
	 * The step never overshoots: it lands exactly on the target, so the equality check above is
	 * met.
	 */
	private static int step( int from, int to, int speed ) {
		if ( from < to ) {
			return Math.min( from + speed, to );
		}
		return Math.max( from - speed, to );
	}
}
