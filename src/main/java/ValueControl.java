/**
 * Holds limits, speed, state and mode for a control bound to one Screen along an axis, exposed
 * through numbered parameters that subclasses read in update. Axis 15 starts both limits at the
 * owner's x, axis 16 at its y, and any other axis at a wide default range; changing a limit
 * refreshes the owner. notifyListener forwards events to the owner's listener, and invalidate
 * detaches the owner so isValid turns false until attach sets a new one.
 */
public abstract class ValueControl
{
	protected Screen owner;
	protected int speed;
	protected int minLimit;
	protected int maxLimit;
	protected int state = 18;
	protected int mode;
	protected int axis = 17;

	public ValueControl( Screen s, int axis ) {
		this.owner = s;
		this.axis = axis;
		switch ( axis ) {
			case 15:
			{
				this.setParam( 1, this.owner.position[0] );
				this.setParam( 0, this.owner.position[0] );
				break;
			}
			case 16:
			{
				this.setParam( 1, this.owner.position[1] );
				this.setParam( 0, this.owner.position[1] );
				break;
			}
			default:
			{
				this.setParam( 1, -1073741824 );
				this.setParam( 0, Integer.MAX_VALUE );
				break;
			}
		}
	}

	/**
	 * Codes 0 and 1 set the limits, 2 the state, 3 the speed and 4 the mode; any other code
	 * changes nothing and returns false.
	 */
	public boolean setParam( int param, int value ) {
		boolean result = true;
		switch ( param ) {
			case 0:
			{
				this.maxLimit = value;
				if ( this.owner != null ) {
					this.owner.refresh();
				}
				break;
			}
			case 1:
			{
				this.minLimit = value;
				if ( this.owner != null ) {
					this.owner.refresh();
				}
				break;
			}
			case 2:
			{
				this.state = value;
				break;
			}
			case 3:
			{
				this.speed = value;
				break;
			}
			case 4:
			{
				this.mode = value;
				break;
			}
			default:
			{
				result = false;
				break;
			}
		}
		return result;
	}

	public int getParam( int param ) {
		// Code 5 also reads the axis; unknown codes give -1.
		int result = -1;
		switch ( param ) {
			case 0:
			{
				result = this.maxLimit;
				break;
			}
			case 1:
			{
				result = this.minLimit;
				break;
			}
			case 2:
			{
				result = this.state;
				break;
			}
			case 3:
			{
				result = this.speed;
				break;
			}
			case 4:
			{
				result = this.mode;
				break;
			}
			case 5:
			{
				result = this.axis;
				break;
			}
		}
		return result;
	}

	public abstract void update();

	protected final boolean notifyListener( int event ) {
		// With no listener the event counts as accepted.
		boolean result = true;
		if ( this.owner.listener != null ) {
			result = this.owner.listener.onControlEvent( this.owner, this.axis, event );
		}
		return result;
	}

	public final void invalidate() {
		this.owner = null;
	}

	public final boolean isValid() {
		return this.owner != null;
	}

	public void attach( Screen owner, int axis ) {
		this.owner = owner;
		this.axis = axis;
		this.state = 18;
	}
}
