import javax.microedition.lcdui.Graphics;

/**
 * HUD panel layer spanning the screen width; drawing is delegated to
 * the owning {@link ArcadeGame}.
 */
public final class Backdrop implements Layer {

	private int[] bounds;

	/** Owner that paints the HUD. */
	private final ArcadeGame view;

	public Backdrop(ArcadeGame view) {
		this.view = view;
		this.bounds = new int[]{0, 0, GameCanvas.width, ArcadeGame.hudHeight};
	}

	/**
	 * Paints the HUD at the given origin.
	 */
	public boolean draw(Graphics gc, int offsetX, int offsetY) {
		view.paintHud(gc, offsetX, offsetY);
		return true;
	}

	public int[] getBounds() { return this.bounds; }
}
