/*
 * Draws one text string with its own bitmap font and keeps a bounding box in the inherited bounds
 * array, built from the horizontal alignment, vertical alignment and anchor in the Cursor options,
 * plus optional padding. The constructor and setText both fit the text's letter case to the font
 * and then rerun layoutText, so bounds match the current text. draw paints the text, adding a
 * filled rectangle when padded, and render paints it into a new Image.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextLabel extends RectWidget {
  private String text;
  private BitmapFont font;
  private Cursor options;
  private int[] padding;

  public TextLabel(BitmapFont font, Cursor options, String text, int[] padding) {
    this.text = text;
    this.options = options;
    // A new BitmapFont is built from the passed font's metrics; wrapText fills this instance's
    // lines list, so layout here does not touch the caller's font object.
    this.font = new BitmapFont(font.lineHeight, font.topPad, font.bottomPad, font.glyphWidth, font.glyphHeight, font.kerning, font.charSpacing, font.scale, font.outline, font.shadow, font.hasCapitals, font.hasSmallLetters, font.baseline);
    this.padding = padding;
    // A null text is shown as the literal string "null".
    if(this.text == null)
      this.text = "null";
    // A font without capitals gets lowercase text, and a font with capitals but no small letters
    // gets uppercase; otherwise the case is unchanged.
    if(!font.hasCapitals)
      this.text = this.text.toLowerCase();
    else
    if(!font.hasSmallLetters)
      this.text = this.text.toUpperCase();
    layoutText();
  }

  private void layoutText() {
    int top = font.topPad;
    int bottom = font.bottomPad;
    bounds[2] = font.measure(text, options);
    font.wrapText(text, options);
    int height;
    // Wrapped text takes one line height plus spacing per extra line
    if(options.width < Integer.MAX_VALUE && font.lines.size() > 1) {
      int max = Math.max(0, font.lines.size() - 1);
      // Example: 3 wrapped lines, lineSpacing 2, topPad 5, bottomPad 3 give 2 * (2 + 8) + 8 = 28;
      // a single line is just 8.
      height = max * (options.lineSpacing + font.topPad + font.bottomPad) + font.topPad + font.bottomPad;
    } else
      height = font.topPad + font.bottomPad;
    bounds[3] = height;
    // Alignment 0 starts the box at x, 1 ends it at x, and 2 centres it; e.g. width 40 centred
    // gives bounds[0] = -20.
    switch(options.getHAlign()) {
    case 0:
      bounds[0] = 0;
      break;

    case 1:
      bounds[0] = 0 - bounds[2];
      break;

    case 2:
      bounds[0] = 0 - bounds[2] / 2;
      break;
    }
    switch(options.getVAlign()) {
    case 0:
      bounds[1] = 0 - top;
      break;

    case 16:
      bounds[1] = 0 - (top + bottom);
      break;

    case 32:
      bounds[1] = 0;
      break;

    case 48:
      bounds[1] = 0 - (top + bottom) / 2;
      break;
    }
    // Anchor 4 lifts the box by its full height and anchor 8 by half of it.
    switch(options.getAnchor()) {
    case 4:
      bounds[1] -= bounds[3];
      break;

    case 8:
      bounds[1] -= bounds[3] / 2;
      break;
    }
    // Padding is applied only when a colour is set; {2,1,2,1} on a box 40 wide at x 0 gives x -2
    // and width 44, and the same on the vertical side.
    if(padding != null && color != null) {
      bounds[0] -= padding[0];
      bounds[2] += padding[2] + padding[0];
      bounds[1] -= padding[1];
      bounds[3] += padding[3] + padding[1];
      hasBounds = true;
    }
  }

  public final void setText(String s) {
    text = s;
    if(!font.hasCapitals)
      text = text.toLowerCase();
    else
    if(!font.hasSmallLetters)
      text = text.toUpperCase();
    layoutText();
  }

  public final Image render() {
    Screen sprite;
    // Wrapping this label in an Animation and a Screen yields the sprite's bounds, which size the
    // blank image.
    int width = (sprite = new Screen(new Animation(this))).getBounds()[2];
    int height = sprite.getBounds()[3];
    Image image;
    Graphics graphics = (image = GameCanvas.createBlankImage(sprite.getBounds()[2], sprite.getBounds()[3], 0)).getGraphics();
    if(color == null) {
      graphics.setColor(GameCanvas.GREEN[0], GameCanvas.GREEN[1], GameCanvas.GREEN[2]);
      graphics.fillRect(0, 0, width, height);
    } else {
      graphics.setColor(color[0], color[1], color[2]);
      graphics.fillRect(0, 0, width, height);
    }
    // Right-aligned text ends at the sprite position, so placing the sprite at the full width
    // keeps the text inside the image; centred text goes at width / 2.
    switch(options.getHAlign()) {
    case 0:
      sprite.position[0] = 0;
      break;

    case 1:
      sprite.position[0] = width;
      break;

    case 2:
      sprite.position[0] = width / 2;
      break;
    }
    sprite.refresh(0);
    sprite.paint(0, 0, graphics);
    // Without a colour the background was filled with GREEN, and the image is passed to
    // applyColorKey with that same colour.
    if(color == null)
      image = GameCanvas.applyColorKey(image, GameCanvas.GREEN);
    return image;
  }

  public final boolean draw(Graphics g, int x, int y) {
    if(padding != null) {
      if(super.filled)
        super.draw(g, x, y);
      // Left-aligned text moves right by the left padding and right-aligned text moves left by the
      // right padding; centred text keeps x.
      switch(options.getHAlign()) {
      case 0:
        font.drawText(g, text, x + padding[0], y, options);
        break;

      case 1:
        font.drawText(g, text, x - padding[2], y, options);
        break;

      case 2:
        font.drawText(g, text, x, y, options);
        break;
      }
    } else
      font.drawText(g, text, x, y, options);
    return true;
  }

  public final int[] getBounds() {
    return bounds;
  }
}
