import javax.microedition.lcdui.Graphics;

/**
 * Something that draws itself at an offset and knows its bounds: the frames
 * of an {@link Animation}.
 */
public interface Layer {
	boolean draw( Graphics g, int x, int y );

	int[] getBounds();
}
