// A vertical value control: the screen falls under gravity to a rest height, bounces, and reports event 9 on axis 16 when it rests.
public class ActionMenu extends ValueControl
{
	/** Position and velocity, fixed point. */
	private int value, velocity;
	/** The position last written to the screen, to notice when it was moved. */
	private int stored;
	/** Gravity per tick (21100210), fixed point; 1 pixel at grid size 18. */
	private int gravity = GameCanvas.fixedOne;
	/** Speed lost at each bounce (21100211), fixed point. */
	private int bounceLoss = GameCanvas.fixedOne * 3;
	/** Highest speed (21100212), fixed point; 18 pixels at grid size 18. */
	private int maxSpeed = GameCanvas.toFixed( 18 );
	/** Rest height (21100213), fixed point; none by default. */
	private int rest = GameCanvas.fixedMax;
	/** Bounces before it rests (21100214). */
	private int bounceLimit;
	private int bounces;
	private boolean resting;

	public ActionMenu( Screen s ) {
		super( s, 16 );
		this.stored = s.position[1];
		this.value = GameCanvas.toFixed( this.stored );
	}

	public boolean setParam( int param, int v ) {
		switch ( param ) {
			case 3:
				this.velocity = GameCanvas.toFixed( v );
				return true;
			case 10220220:
				this.velocity = v;
				return true;
			case 21100210:
				this.gravity = v;
				return true;
			case 21100211:
				this.bounceLoss = v;
				return true;
			case 21100212:
				this.maxSpeed = v;
				return true;
			case 21100213:
				this.rest = v;
				return true;
			case 21100214:
				this.bounceLimit = v;
				return true;
		}
		return super.setParam( param, v );
	}

	public int getParam( int param ) {
		switch ( param ) {
			case 21100210:
				return this.gravity;
			case 21100212:
				return this.maxSpeed;
			case 21100213:
				return this.rest;
		}
		return super.getParam( param );
	}

	public void update() {
		if ( this.resting ) {
			return;
		}
		if ( this.owner.position[1] != this.stored ) {
			this.value = GameCanvas.toFixed( this.owner.position[1] );
		}
		this.velocity += this.gravity;
		if ( this.velocity > this.maxSpeed ) {
			this.velocity = this.maxSpeed;
		} else if ( this.velocity < -this.maxSpeed ) {
			this.velocity = -this.maxSpeed;
		}
		this.value += this.velocity;
		boolean landed = false;
		if ( this.velocity > 0 && this.value >= this.rest ) {
			this.value = this.rest;
			int rebound = this.velocity - this.bounceLoss;
			if ( this.bounces < this.bounceLimit && rebound > 0 ) {
				this.bounces++;
				this.velocity = -rebound;
			} else {
				this.velocity = 0;
				this.resting = true;
				landed = true;
			}
		}
		this.stored = GameCanvas.fixedToRoundedInt( this.value );
		this.owner.position[1] = this.stored;
		if ( landed ) {
			this.notifyListener( 9 );
		}
	}
}
