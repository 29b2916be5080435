/*
 * Paints a rectangle, filled or outlined, in an RGB color taken from a three-element array, offset
 * by the origin passed to draw. Bounds are held as x, y, width, height in one array, and nothing
 * is painted until bounds are set or while the color is null.
 */
import javax.microedition.lcdui.Graphics;

public class RectWidget implements Layer {
  int[] bounds;
  protected int[] color;
  public boolean filled;
  boolean hasBounds;

  public RectWidget(int x, int y, int w, int h) {
    color = GameCanvas.BLACK;
    filled = true;
    bounds = GameCanvas.makeRect(x, y, w, h);
    hasBounds = true;
  }

  public RectWidget() {
    // The bounds array is still allocated, but it is marked unset so that draw paints nothing
    // until setBounds is called.
    this(0, 0, 0, 0);
    hasBounds = false;
  }

  public boolean draw(Graphics g, int x, int y) {
    if(hasBounds && color != null) {
      g.setColor(color[0], color[1], color[2]);
      if(filled)
        g.fillRect(bounds[0] + x, bounds[1] + y, bounds[2], bounds[3]);
      else
        g.drawRect(bounds[0] + x, bounds[1] + y, bounds[2], bounds[3]);
    }
    // Returns true whether or not anything was painted.
    return true;
  }

  public final void setBounds(int x, int y, int w, int h) {
    // Writes into the existing array, so a caller holding the array from getBounds sees the new
    // values.
    bounds[0] = x;
    bounds[1] = y;
    bounds[2] = w;
    bounds[3] = h;
    hasBounds = true;
  }

  public int[] getBounds() {
    if(bounds != null)
      return bounds;
    else
      return Container.emptyBounds;
  }

  public final void setColor(int[] color) {
    this.color = color;
  }
}
