/*
 * Animates a card sprite cut from one sheet: four single-frame poses come from the top row and a
 * two-frame jump from the second row, and it starts on the first pose. The scheduleEvent calls use
 * tags 1 and 2, which match the two cases onAction handles. Those cases alternate between the
 * resting pose and randomly chosen idle poses. jump() attaches an ActionMenu control and plays the
 * jump frames. When onControlEvent sees event 9 on axis 16, it copies the control's result back
 * into position[1] and returns to the resting pose.
 */
import javax.microedition.lcdui.Image;

public final class CardPickScreen extends Screen 
implements ActionHandler 
{
	// frame images 
	private Animation frameStart, frameLeft, frameRight, frameBonus, frameJump;	
	// frame width and height 
	private int cellWidth, cellHeight;
	
	/**
	 * Static, so each new instance overwrites the grid size that every instance's jump() reads.
	 */
	private static int gridSize;
	/**
	 * When true, the cell size comes from the sheet dimensions instead of the gridSize table.
	 */
	public static boolean scaledLayout = false;
	
	public CardPickScreen(final ArcadeGame g, final Image cards)
	{
		super();
	
		gridSize = g.gridSize;
		
		if (!scaledLayout)
		{
		// frame dimensions
		switch (gridSize)
		{
		case 8:
			cellWidth = 21;
			cellHeight = 24;
			break;
		
		case 12:
			cellWidth = 32;
			cellHeight = 37;
			break;
		
		case 24:
			cellWidth = 64;
			cellHeight = 73;
			break;
			
		case 36:
			cellWidth = 96;
			cellHeight = 110;
			break;
			
		case 48:
			cellWidth = 128;
			cellHeight = 146;
			break;
			
		default:
			cellWidth = 48;
			cellHeight = 55;
			break;
		}
		}
		// frame size taken from the sprite sheet
		else
		{
			// The sheet is four cells wide and two cells tall; for example, a 512 by 292 sheet
			// gives 128 by 146 cells, the same as the gridSize 48 entry.
			cellWidth = cards.getWidth() / 4;
			cellHeight = cards.getHeight() / 2;
		}	
		boolean jumping = animation == frameJump;
		frameStart = new Animation(cards, 0, 0, cellWidth, cellHeight, 1);
		frameLeft	= new Animation(cards, cellWidth, 0, cellWidth, cellHeight, 1);
		frameRight = new Animation(cards, cellWidth << 1, 0, cellWidth, cellHeight, 1);
		frameBonus = new Animation(cards, cellWidth * 3, 0, cellWidth, cellHeight, 1);
		frameJump = new Animation(cards, 0, cellHeight, cellWidth, cellHeight, 2);
		frameJump.setFrameDuration(2);

		if (jumping)
			setAnimation(frameJump);
		else
			setAnimation(frameStart);
		
		setAnimation(frameStart);
		
		listener = this;
		scheduleEvent(24, (byte) 1);		
	}
	
	public final void jump()
	{
		// No new jump starts while value is non-null; onControlEvent later reads value to finish
		// the jump.
		if (value != null)
			return;
		
		final ValueControl jump = new ActionMenu(this);
		// The first value is gridSize divided by 18 through fixedDiv, the second is a negative
		// quarter of gridSize, and the third is the current position[1]; for gridSize 36 these are
		// 2 and -9 before conversion.
		jump.setParam(21100210, GameCanvas.fixedDiv(GameCanvas.toFixed(gridSize), GameCanvas.toFixed(18)));
		jump.setParam(10220220, GameCanvas.toFixed(-gridSize / 4));
		jump.setParam(21100213, GameCanvas.toFixed(position[1]));
		jump.setParam(21100214, 0);
		jump.setParam(4, 9);
		addControl(jump);
		setAnimation(frameJump);
		scheduleEvent(0, (byte) 0);
	}
	
	public final void onRemoved(final Screen screen) {}

	public final void onAnimationEnd(final Screen screen, final Animation animation) {}

	public final boolean onUpdate(final Screen screen) { return true; }
	
	public final boolean onCollision(final Screen screen) { return true; }

	public final boolean onControlEvent(final Screen screen, final int axis, final int event) 
	{
		switch (event)
		{
		case 9:
			if (axis == 16)
			{
				// The control's final value becomes the new position[1] before the control is
				// detached, and then the resting pose resumes with tag 1 rescheduled.
				position[1] = GameCanvas.fixedToInt(
						value.getParam(21100213));
				addControl((ValueControl) null);
				setAnimation(frameStart);
				scheduleEvent(12, (byte) 1);
				return false;
			}
			break;
		}
		return true;
	}

	public final void onAction(final Screen screen, int action) 
	{
		switch (action)
		{
		case 2:
			setAnimation(frameStart);
			scheduleEvent(24, (byte) 1);
			break;
			

		case 1:
			// one in three chance to play an idle animation
			if (animation == frameStart 
			&& (GameCanvas.nextRandom(3) == 0))
			{
				// Three of the five handled outcomes choose frameLeft, which is also scheduled
				// with 2 instead of 24.
				switch (GameCanvas.nextRandom(5))
				{
				case 0: case 3: case 4:
					setAnimation(frameLeft);
					scheduleEvent(2, (byte) 2);
					break;
				case 1:
					setAnimation(frameRight);
					scheduleEvent(24, (byte) 2);
					break;
				case 2:
					setAnimation(frameBonus);
					scheduleEvent(24, (byte) 2);
					break;
				}
			}
			else
			{
				// No idle pose this time, so tag 1 is rescheduled with 12 rather than 24.
				scheduleEvent(12, (byte) 1);
			}
			break;				
		}		
	}
}
