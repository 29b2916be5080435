import javax.microedition.lcdui.Image;

public final class CardPickScreen extends Screen 
implements ActionHandler 
{
	// frame images 
	private Animation frameStart, frameLeft, frameRight, frameBonus, frameCursor;	
	// frame width and height 
	private int cellWidth, cellHeight;
	
	private static int difficulty;
	public static boolean scaledLayout = false;
	
	public CardPickScreen(final ArcadeGame g, final Image cards)
	{
		super();
	
		difficulty = g.gridSize;
		
		if (!scaledLayout)
		{
		// frame dimensions
		switch (difficulty)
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
			cellWidth = cards.getWidth() / 4;
			cellHeight = cards.getHeight() / 2;
		}	
		Image spriteSheet = cards;
		boolean cursorShown = animation == frameCursor;
		frameStart = new Animation(spriteSheet, 0, 0, cellWidth, cellHeight, 1);
		frameLeft	= new Animation(spriteSheet, cellWidth, 0, cellWidth, cellHeight, 1);
		frameRight = new Animation(spriteSheet, cellWidth << 1, 0, cellWidth, cellHeight, 1);
		frameBonus = new Animation(spriteSheet, cellWidth * 3, 0, cellWidth, cellHeight, 1);
		frameCursor = new Animation(spriteSheet, 0, cellHeight, cellWidth, cellHeight, 2);
		frameCursor.setFrameDuration(2);

		if (cursorShown)
			setAnimation(frameCursor);
		else
			setAnimation(frameStart);
		
		setAnimation(frameStart);
		
		listener = this;
		scheduleEvent(24, (byte) 1);		
	}
	
	public final void showMenu()
	{
		if (value != null)
			return;
		
		final ValueControl lar = new ActionMenu(this);
		lar.setParam(21100210, GameCanvas.fixedDiv(GameCanvas.toFixed(difficulty), GameCanvas.toFixed(18)));
		lar.setParam(10220220, GameCanvas.toFixed(-difficulty / 4));
		lar.setParam(21100213, GameCanvas.toFixed(position[1]));
		lar.setParam(21100214, 0);
		lar.setParam(4, 9);
		addControl(lar);
		setAnimation(frameCursor);
		scheduleEvent(0, (byte) 0);
	}
	
	public final void onRemoved(final Screen ls) {}

	public final void onAnimationEnd(final Screen ls, final Animation lw) {}

	public final boolean onUpdate(final Screen ls) { return true; }
	
	public final boolean onCollision(final Screen ls) { return true; }

	public final boolean onPointerDrag(final Screen ls, final int state, final int key) 
	{
		switch (key)
		{
		case 9:
			if (state == 16)
			{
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

	public final void onAction(final Screen ls, int action) 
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
				scheduleEvent(12, (byte) 1);
			}
			break;				
		}		
	}
}
