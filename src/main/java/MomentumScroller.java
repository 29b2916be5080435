// MomentumScroller : BouncingValue with resistance and acceleration
public final class MomentumScroller extends BouncingValue 
{
	/**
	 * slowdown is subtracted from the speed on every update; boost is subtracted as well on any
	 * update where bounceCount rose.
	 */
	private int slowdown = 0, boost = 0;
	public MomentumScroller(final Screen s)
	{
		super(s, 15);

	}

	public final void update()
	{
		// Captured before super.update so a bounce during this update can be detected.
		final int oldCount = bounceCount;
		super.update();
		final boolean bumped = bounceCount > oldCount;
		// update velocity
		if (velocity > 0)
		{
			if (bumped)
				velocity -= slowdown + boost;
			else
				velocity -= slowdown;
			// Clamped so the slowdown stops at zero instead of reversing; velocity 5 with slowdown
			// 2 and boost 4 on a bounce ends at 0, not -1.
			if (velocity < 0)
				velocity = 0;
		}			
		else if (velocity < 0)
		{
			if (bumped)
				velocity += slowdown + boost;
			else
				velocity += slowdown;
			if (velocity > 0)
				velocity = 0;
		}			
		if (velocity == 0)
		{
			// Sent on every update while stopped, not just once.
			notifyListener(9);
		}

	}

	public final int getParam(final int p)
	{
		switch (p)
		{
		case 10220221:
			return slowdown;
		
		case 1105021:
			return boost;
		}
		return super.getParam(p);
	}

	public final boolean setParam(final int p, final int v)
	{
		switch (p)
		{
		case 10220221:
			slowdown = v;
			return true;
		case 1105021:
			boost = v;
			return true;				
		}
		return super.setParam(p, v);
	}
	
}
