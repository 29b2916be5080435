// Class: BouncingValue
public class BouncingValue extends ValueControl
{

    /**
     * Bounce count beyond which the mode-specific action replaces a normal bounce; the value 127
     * disables that check, so bouncing never ends.
     */
    private int bounceLimit;

    public BouncingValue(Screen o, int axis)
    {
	// Fields are set before attach and attach sets them again, so the values right after
	// construction match a later re-attach.
	super(o, axis);
	bounceLimit = 127;
	bounceCount = 0;
	maxVelocity = GameCanvas.fixedMax;
	minVelocity = 0;
	attach(o, axis);
    }

    /**
     * Resets motion and bounds to the widest range (integer limits are Integer.MIN_VALUE and
     * MAX_VALUE) and loads the value from position[0] when axis is 15, else from position[1].
     */
    public final void attach(Screen o, int axis)
    {
	super.attach(o, axis);
	speed = 0;
	velocity = 0;
	minLimit = 0x80000000;
	maxLimit = 0x7fffffff;
	lowBound = GameCanvas.fixedMin;
	highBound = GameCanvas.fixedMax;
	mode = 10;
	bounceLimit = 127;
	bounceCount = 0;

	if (axis == 15)
	    value = GameCanvas.toFixed(o.position[0]);
	else
	    value = GameCanvas.toFixed(o.position[1]);
    }

    public void update()
    {
	// Zero velocity skips the whole tick, so a stopped or clamped value never writes to the owner.
	if (velocity != 0 && owner != null)
	{
	    // check whether the variable has been reset ..
	    if (axis == 15)
	    {
		// If the owner's position differs from the last written result, something else moved it,
		// so the value is reloaded before moving on.
		if (encodedValue != owner.position[0])
		    value = GameCanvas.toFixed(owner.position[0]);
	    }
	    else if (encodedValue != owner.position[1])
		value = GameCanvas.toFixed(owner.position[1]);

	    // update the velocity by adding acceleration
	    if (step != 0)
	    {
		// The step always adds to the speed while the sign is kept; for example, with step 2,
		// velocity -5 and maxVelocity 6, the velocity becomes -7 and is clamped to -6.
		if (velocity >= 0)
		{
		    velocity += step;
		    if (velocity > maxVelocity)
			velocity = maxVelocity;
		    else if (velocity < minVelocity)
			velocity = minVelocity;
		}
		else
		{
		    velocity -= step;
		    if (velocity < 0 - maxVelocity)
			velocity = 0 - maxVelocity;
		    else if (velocity > 0 - minVelocity)
			velocity = 0 - minVelocity;
		}
	    }

	    // update the value by adding the velocity
	    value += velocity;

	    // check if we have banged a wall
	    if (value <= lowBound && velocity < 0)
	    {
		// Only motion toward the wall counts as a hit, so a value resting at the bound is not
		// counted again.
		bounceCount++;
		if (bounceCount > bounceLimit && bounceLimit != 127)
		{
		    switch (mode)
		    {
			// Wraps past the opposite bound by the overshoot; for example, value L-3 with newValue
			// L becomes H-3.
			case 7: {
			    int newValue = lowBound;
			    if (notifyListener(7))
			    {
				if (velocity < 0)
				    value = (highBound + (value - newValue));
			    }
			    else
				return;
			    break;
			}

			case 9: {
			    value = lowBound;
			    if (notifyListener(9))
				velocity = 0;
			    else
				return;
			    break;
			}
			// Widening the bound means later ticks won't hit this wall again.
			default:
			    // stop the notifications of overflow..
			    lowBound = GameCanvas.fixedMin;
			    if (!notifyListener(10))
				return;
			    break;
		    }
		}
		else
		{
		    value = lowBound;
		    velocity = Math.abs(velocity);
		    // A false listener reply returns before storeValue, so the owner's position stays at
		    // its old value for this tick.
		    if (!notifyListener(1))
			return;
		}
	    }
	    else if (value >= highBound && velocity > 0)
	    {
		bounceCount++;
		if (bounceCount > bounceLimit && bounceLimit != 127)
		{
		    switch (mode)
		    {
			case 7: {
			    int newValue = highBound;
			    if (notifyListener(7))
			    {
				if (velocity > 0)
				    value = (lowBound + (value - newValue));
			    }
			    else
				return;
			    break;
			}

			case 9: {
			    value = highBound;
			    if (notifyListener(9))
				velocity = 0;
			    else
				return;
			    break;
			}
			default:
			    highBound = GameCanvas.fixedMax;
			    if (!notifyListener(10))
				return;
			    break;
		    }
		}
		else
		{
		    value = highBound;
		    velocity = (0 - velocity);
		    if (!notifyListener(0))
			return;
		}
	    }
	    storeValue();
	}
    }
    private int value, encodedValue;
    private int lowBound;
    int bounceCount;
    private int highBound;
    private int step;
    private int maxVelocity;
    private int minVelocity;
    int velocity;

    /**
     * Rounds the value to an int and keeps it in encodedValue so update can tell when someone else
     * has moved the owner.
     */
    private final void storeValue()
    {
	encodedValue = GameCanvas.fixedToRoundedInt(value);

	if (this.getParam(5) == 15)
	    owner.position[0] = encodedValue;
	else
	    owner.position[1] = encodedValue;
    }

    public int getParam(int param)
    {
	switch (param)
	{
	    case 3:
		return GameCanvas.fixedToRoundedInt(velocity);

	    case 2212041:
		return value;

	    case 10220220:
		return velocity;

	    case 10220222:
		return bounceLimit;

	}
	return super.getParam(param);
    }

    public boolean setParam(int param, int v)
    {
	switch (param)
	{
	    // Codes 0 and 1 set both the integer limit and the converted bound that update tests.
	    case 0: // '\0'
		maxLimit = v;
		highBound = GameCanvas.toFixed(v);
		return true;

	    case 1: // '\001'
		minLimit = v;
		lowBound = GameCanvas.toFixed(v);
		return true;

	    // Code 3 converts an integer velocity, while code 10220220 stores it without conversion.
	    case 3: // '\003'
		velocity = GameCanvas.toFixed(v);
		return true;

	    case 905071:
		step = v;
		return true;

	    case 905072:
		// Stored as magnitudes because update applies them to both directions.
		maxVelocity = Math.abs(v);
		return true;

	    case 1110031:
		minVelocity = Math.abs(v);
		return true;

	    case 2212041:
		value = v;
		return true;

	    case 10220220:
		velocity = v;
		return true;

	    case 10220222:
		bounceLimit = v;
		return true;
	}
	// Codes not handled here go to the superclass, and true is still returned.
	super.setParam(param, v);
	return true;
    }

    public final void resetToBound()
    {
	// Snaps to the wall ahead of the motion; zero velocity goes to lowBound.
	if (velocity > 0)
	{
	    value = highBound;
	    storeValue();
	}
	else
	{
	    value = lowBound;
	    storeValue();
	}
    }


}
