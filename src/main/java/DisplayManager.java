import javax.microedition.lcdui.Graphics;

/**
 * The root of the scene graph that the canvas updates and draws, with the
 * background colour of the whole display.
 */
public final class DisplayManager extends Container {
	private int[] background;

	/** Adds the screen at its depth, above those of the same depth. */
	public final void push( Screen screen ) {
		this.add( screen );
	}

	/** Runs after the game's own update: keeps the children in depth order. */
	public final void afterUpdate( byte tick ) {
		// Sorting after the update means depth changes made during the tick show in this frame's
		// paint.
		this.sortByDepth();
	}

	/** The background colour, null for none. */
	public final void setBackground( int[] rgb ) {
		this.background = rgb;
	}

	public final int[] getColor() {
		return this.background;
	}

	public final boolean paint( int x, int y, Graphics g ) {
		if ( this.background != null ) {
			g.setColor( this.background[0], this.background[1], this.background[2] );
			// Only the clip is filled, so a partial repaint clears just the area it redraws.
			g.fillRect( g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() );
		}
		return super.paint( x, y, g );
	}
}
