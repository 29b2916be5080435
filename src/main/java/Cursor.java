/**
 * How a {@link BitmapFont} lays out a text: line height, space between
 * lines, alignment and the width it wraps at.
 *
 * <p>Flags: bits 0-1 horizontal alignment (0 x is the left edge, 1 the right
 * edge, 2 the centre of each line); bits 4-5 where y lies on a line (0 the
 * baseline, 16 the bottom, 32 the top, 48 the middle); bits 2-3 where the
 * block of lines hangs (0 the first line is at y, 4 the block ends above y,
 * 8 the block is centred on y).</p>
 */
public final class Cursor {
	/** Distance between the tops of two lines less {@link #lineSpacing}; -1 for the font's line height. */
	public int lineHeight;

	/** Extra pixels between two lines. */
	public int lineSpacing;

	/** Alignment flags, see above. */
	public int flags;

	/** Width in pixels the text is wrapped at; Integer.MAX_VALUE for no wrapping. */
	public int width;

	public Cursor(final int lineHeight, final int lineSpacing, final int flags, final int width) {
		this.lineHeight = lineHeight;
		this.lineSpacing = lineSpacing;
		this.flags = flags;
		this.width = width;
	}

	/** 0 left, 1 right, 2 centre. */
	public int getHAlign() {
		return flags & 3;
	}

	/** 0 baseline, 16 bottom, 32 top, 48 middle. */
	public int getVAlign() {
		return flags & 0x30;
	}

	/** 0 first line at y, 4 block above y, 8 block centred on y. */
	public int getAnchor() {
		return flags & 0x0c;
	}
}
