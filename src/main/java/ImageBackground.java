/*
 * Draws an image, or a rectangular region of one, with its bounds placed around the point given to
 * draw and an optional clip rectangle. The image is held directly or reached through a shared
 * ImageSource. Bounds are worked out once, in the constructors, and draw places the top-left
 * corner at the point plus those bounds.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A {@link Layer} drawing an image, or a region of it: a whole image is
 * centred on the anchor, a region is centred on the anchor moved by x, y.
 */
public final class ImageBackground implements Layer {
	/** Set by the shell once it draws images. */
	public static boolean enabled;
	private Image image;
	private ImageSource source;
	private int[] region;
	private int[] clip;
	private int[] bounds;

	public ImageBackground( Image image ) {
		this.image = image;
		// Integer halves centre the image: a 40 by 20 image gets bounds -20, -10, 40, 20.
		this.bounds = GameCanvas.makeRect( -image.getWidth() / 2, -image.getHeight() / 2, image.getWidth(), image.getHeight() );
	}

	public ImageBackground( int x, int y, Image image, int[] src, int[] clip ) {
		this( x, y, src != null ? src : GameCanvas.makeRect( 0, 0, image.getWidth(), image.getHeight() ), clip );
		this.image = image;
	}

	public ImageBackground( int x, int y, ImageSource source, int[] src, int[] clip ) {
		this( x, y, src != null ? src : GameCanvas.makeRect( 0, 0, source.image.getWidth(), source.image.getHeight() ), clip );
		this.source = source;
	}

	private ImageBackground( int x, int y, int[] src, int[] clip ) {
		this.region = src;
		this.clip = clip;
		// For src 8, 0, 16, 16 at x 10, y 0 the bounds are 2, -8, 16, 16.
		this.bounds = GameCanvas.makeRect( x - src[2] / 2, y - src[3] / 2, src[2], src[3] );
	}

	public boolean draw( Graphics g, int x, int y ) {
		// The source is read on each draw, so a source whose image was set to null draws nothing.
		Image img = this.source != null ? this.source.image : this.image;
		if ( img == null ) {
			return true;
		}
		// clipRect only narrows the clip, so the old clip is saved here and restored after
		// drawing.
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		if ( this.clip != null ) {
			g.clipRect( x + this.clip[0], y + this.clip[1], this.clip[2], this.clip[3] );
		}
		if ( this.region == null ) {
			g.drawImage( img, x + this.bounds[0], y + this.bounds[1], Graphics.TOP | Graphics.LEFT );
		} else {
			g.drawRegion( img, this.region[0], this.region[1], this.region[2], this.region[3], Sprite.TRANS_NONE,
					x + this.bounds[0], y + this.bounds[1], Graphics.TOP | Graphics.LEFT );
		}
		g.setClip( cx, cy, cw, ch );
		return true;
	}

	public int[] getBounds() {
		return this.bounds;
	}
}
