import javax.microedition.lcdui.Image;

/**
 * A named image that frames cut from it share; the image may be set to null
 * to free it.
 */
public final class ImageSource {
	public Image image;

	public ImageSource( String name ) {
		this.image = GameCanvas.createImage( name );
	}
}
