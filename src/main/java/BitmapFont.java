import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Bitmap text: white glyphs with a one-pixel rim, read from a .gfnt resource,
 * measured, wrapped into lines and drawn as a {@link Cursor} lays them out.
 *
 * <p>The .gfnt format, big-endian as DataInputStream reads it:</p>
 * <pre>
 * byte  height    rows of every glyph
 * byte  baseline  rows above the baseline
 * byte  spacing   pixels between the ink of two glyphs
 * int   rim       colour 0xRRGGBB of a 1-pixel rim around the ink, -1 for none
 * short count     number of glyphs, then for each:
 *   char  code    the character
 *   byte  width   pixels (1..29)
 *   height rows, top row first, each (width + 7) / 8 bytes, high bit leftmost
 * </pre>
 *
 * <p>All metrics below are of the glyphs as drawn, the rim included. A
 * TextLabel keeps its own copy of the font, because {@link #lines} holds the
 * lines of the last text wrapped.</p>
 */
public final class BitmapFont {
	/** Height of a line: {@link #topPad} + {@link #bottomPad}. */
	public int lineHeight;

	/** Pixels of a line above the baseline. */
	public int topPad;

	/** Pixels of a line below the baseline. */
	public int bottomPad;

	/** Width of each glyph by char code; 0 where the font has none. */
	public byte[] glyphWidth;

	/** Rows of every glyph. */
	public int glyphHeight;

	/** Pixels added after each glyph (negative: rims overlap). */
	public int kerning;

	/** Width of a character the font lacks (that of a space). */
	public int charSpacing;

	/** Screen pixels per font pixel: always 1 for .gfnt fonts. */
	public int scale;

	/**
	 * Shapes of the glyphs by char code: glyphHeight rows of ink, then
	 * glyphHeight rows of rim; bit i of a row is column i.
	 */
	public int[][] outline;

	/** Colour 0xRRGGBB of the rim, -1 for none. */
	public int shadow;

	/** False when the font has no capitals: TextLabel lower-cases its text. */
	public boolean hasCapitals;

	/** False when the font has no small letters: TextLabel upper-cases its text. */
	public boolean hasSmallLetters;

	/** Row of the glyphs' baseline, from their top. */
	public int baseline;

	/** First and one past the last row of a line that any glyph draws on. */
	public int minHeight, maxHeight;

	/** The lines (Strings) of the last text wrapped or drawn. */
	public Vector lines = new Vector();

	/** Colour of the ink. */
	private static final int INK = 0xffffff;

	/** Text, cursor and width {@link #lines} were made for. */
	private String wrappedText;
	private Cursor wrappedCursor;
	private int wrappedWidth;

	/** Reads a .gfnt resource such as "/04b038px.gfnt". */
	public BitmapFont(final String path) throws IOException {
		// getResourceAsStream gives null rather than throwing for a missing resource, so the null
		// check turns that into an IOException.
		final InputStream in = ResourceHost.getResourceAsStream(path);
		if (in == null)
			throw new IOException("no font " + path);
		final DataInputStream data = new DataInputStream(in);
		try {
			final int height = data.readByte();
			final int ascent = data.readByte();
			final int spacing = data.readByte();
			shadow = data.readInt();
			final int count = data.readShort();
			// A rim adds one pixel on every side of each glyph, so the rim offsets below are 1
			// with a rim and 0 without.
			final int rim = shadow == -1 ? 0 : 1;
			glyphHeight = height + 2 * rim;
			baseline = ascent + rim;
			// The two rims of neighbouring glyphs overlap, so the gap between their ink stays the
			// file's spacing. For example, spacing 1 with a rim gives kerning -1.
			kerning = spacing - 2 * rim;
			scale = 1;
			glyphWidth = new byte[256];
			outline = new int[256][];
			for (int n = 0; n < count; n++) {
				final char code = data.readChar();
				final int width = data.readByte();
				// The first glyphHeight rows hold the ink and the next glyphHeight rows the rim.
				// Widths up to 29 plus two rim columns fit in the 32 bits of an int row.
				final int[] rows = new int[2 * glyphHeight];
				for (int y = 0; y < height; y++) {
					int bits = 0;
					for (int b = 0; b < (width + 7) / 8; b++)
						bits = bits << 8 | data.readUnsignedByte();
					// This drops the padding bits at the low end of the last byte. For example,
					// width 5 reads 1 byte and shifts it right by 3.
					bits >>>= (width + 7) / 8 * 8 - width;
					// mirror, so that bit i is column i (after the rim column)
					for (int x = 0; x < width; x++)
						if ((bits >>> (width - 1 - x) & 1) != 0)
							rows[y + rim] |= 1 << (x + rim);
				}
				if (rim != 0)
					for (int y = 0; y < glyphHeight; y++) {
						// The rim is every pixel within one step of the ink, diagonals included,
						// that is not ink itself.
						int near = rows[y] | rows[y] << 1 | rows[y] >>> 1;
						if (y > 0)
							near |= rows[y - 1] | rows[y - 1] << 1 | rows[y - 1] >>> 1;
						if (y < glyphHeight - 1)
							near |= rows[y + 1] | rows[y + 1] << 1 | rows[y + 1] >>> 1;
						rows[glyphHeight + y] = near & ~rows[y];
					}
				// Codes above 255 grow both arrays to code + 1, and earlier glyphs are kept.
				if (code >= glyphWidth.length) {
					final byte[] widths = new byte[code + 1];
					System.arraycopy(glyphWidth, 0, widths, 0, glyphWidth.length);
					glyphWidth = widths;
					final int[][] shapes = new int[code + 1][];
					System.arraycopy(outline, 0, shapes, 0, outline.length);
					outline = shapes;
				}
				glyphWidth[code] = (byte) (width + 2 * rim);
				outline[code] = rows;
			}
		} finally {
			data.close();
		}
		topPad = baseline;
		bottomPad = glyphHeight - baseline;
		lineHeight = topPad + bottomPad;
		// This is 0 when the font has no space glyph.
		charSpacing = glyphWidth[' '];
		hasCapitals = glyphWidth['A'] != 0;
		hasSmallLetters = glyphWidth['a'] != 0;
		findInkRows();
	}

	/** A copy of a font, with its own {@link #lines} (TextLabel). */
	public BitmapFont(final int lineHeight, final int topPad, final int bottomPad, final byte[] glyphWidth, final int glyphHeight, final int kerning, final int charSpacing, final int scale, final int[][] outline, final int shadow, final boolean hasCapitals, final boolean hasSmallLetters, final int baseline) {
		this.lineHeight = lineHeight;
		this.topPad = topPad;
		this.bottomPad = bottomPad;
		this.glyphWidth = glyphWidth;
		this.glyphHeight = glyphHeight;
		this.kerning = kerning;
		this.charSpacing = charSpacing;
		this.scale = scale;
		this.outline = outline;
		this.shadow = shadow;
		this.hasCapitals = hasCapitals;
		this.hasSmallLetters = hasSmallLetters;
		this.baseline = baseline;
		findInkRows();
	}

	/** Sets {@link #minHeight} and {@link #maxHeight} from the glyphs. */
	private void findInkRows() {
		minHeight = glyphHeight;
		maxHeight = 0;
		for (int c = 0; c < outline.length; c++) {
			if (outline[c] == null)
				continue;
			for (int y = 0; y < glyphHeight; y++) {
				if ((outline[c][y] | outline[c][glyphHeight + y]) != 0) {
					minHeight = Math.min(minHeight, y);
					maxHeight = Math.max(maxHeight, y + 1);
				}
			}
		}
		// This moves the rows from glyph coordinates to line coordinates. For .gfnt fonts topPad
		// equals baseline, so the shift is 0.
		minHeight += topPad - baseline;
		maxHeight += topPad - baseline;
	}

	/** Pixels from one character to the next. */
	private int advance(final char c) {
		// Characters past the array or without a glyph advance by the width of a space.
		if (c < glyphWidth.length && glyphWidth[c] != 0)
			return glyphWidth[c] + kerning;
		return charSpacing + kerning;
	}

	/** Width in pixels of text on one line. */
	private int lineWidth(final String text) {
		int width = 0;
		for (int i = 0; i < text.length(); i++)
			width += advance(text.charAt(i));
		// Kerning follows every glyph but the last. For example, widths 5 and 6 with kerning -1
		// give 4 + 5 + 1 = 10, which is the same as 5 + 6 - 1.
		return text.length() == 0 ? 0 : width - kerning;
	}

	/** Width in pixels of the widest line of text as the cursor wraps it. */
	public int measure(final String text, final Cursor cursor) {
		wrapText(text, cursor);
		int width = 0;
		for (int i = 0; i < lines.size(); i++)
			width = Math.max(width, lineWidth((String) lines.elementAt(i)));
		return width;
	}

	/**
	 * Splits text into {@link #lines}: at each '\n', and between words where a
	 * line would grow wider than cursor.width (inside a word when it alone is
	 * wider). Lines are trimmed.
	 */
	public void wrapText(final String text, final Cursor cursor) {
		// The cache compares the text by identity, so an equal but different String is wrapped
		// again. A change of the cursor's width also forces a new wrap.
		if (text == wrappedText && cursor == wrappedCursor && cursor.width == wrappedWidth)
			return;
		lines.removeAllElements();
		final int length = text.length();
		int pos = 0;
		while (true) {
			int end = text.indexOf('\n', pos);
			if (end < 0)
				end = length;
			// one paragraph: take the most characters that fit, again and again
			while (true) {
				int fit = pos, width = 0;
				while (fit < end) {
					width += advance(text.charAt(fit));
					// The first character of a line is always taken, even when it alone is too
					// wide, so every pass moves pos forward and the loop ends.
					if (fit > pos && width - kerning > cursor.width)
						break;
					fit++;
				}
				// An empty paragraph, empty text included, still adds one empty line, so lines is
				// never empty after wrapping.
				if (fit >= end) {
					lines.addElement(text.substring(pos, end).trim());
					break;
				}
				// The search includes the overflowing character itself, so a space at that
				// position breaks there.
				final int space = text.lastIndexOf(' ', fit);
				if (space > pos) {
					lines.addElement(text.substring(pos, space).trim());
					pos = space + 1;
				} else {
					lines.addElement(text.substring(pos, fit).trim());
					// No space follows pos on this line, so the word is cut at the last character
					// that fits.
					pos = fit;
				}
			}
			if (end >= length)
				break;
			pos = end + 1;
		}
		wrappedText = text;
		wrappedCursor = cursor;
		wrappedWidth = cursor.width;
	}

	/** Draws text at (x, y) as the cursor wraps and aligns it. */
	public void drawText(final Graphics g, final String text, final int x, final int y, final Cursor cursor) {
		wrapText(text, cursor);
		final int height = cursor.lineHeight < 0 ? lineHeight : cursor.lineHeight;
		final int step = height + cursor.lineSpacing;
		// This is the height of all lines: one height per line plus lineSpacing between lines. It
		// relies on lines holding at least one line.
		final int block = (lines.size() - 1) * step + height;
		int top = y;
		switch (cursor.getAnchor()) {
		case 4:
			top -= block;
			break;
		case 8:
			top -= block / 2;
			break;
		}
		switch (cursor.getVAlign()) {
		case 0:
			top -= topPad;
			break;
		case 16:
			top -= topPad + bottomPad;
			break;
		case 48:
			top -= (topPad + bottomPad) / 2;
			break;
		}
		// This is 0 for .gfnt fonts. Otherwise it puts the glyph tops relative to the line's top
		// pad.
		top += topPad - baseline;
		for (int i = 0; i < lines.size(); i++, top += step) {
			final String line = (String) lines.elementAt(i);
			int left = x;
			switch (cursor.getHAlign()) {
			case 1:
				left -= lineWidth(line);
				break;
			case 2:
				left -= lineWidth(line) / 2;
				break;
			}
			// The rim is drawn first, so the ink painted over it wins where they meet.
			if (shadow != -1) {
				g.setColor(shadow);
				drawLine(g, line, left, top, glyphHeight);
			}
			g.setColor(INK);
			drawLine(g, line, left, top, 0);
		}
	}

	/** Draws one layer of a line's glyphs: rows from first (0 ink, glyphHeight rim). */
	private void drawLine(final Graphics g, final String line, int x, final int y, final int first) {
		for (int i = 0; i < line.length(); i++) {
			final char c = line.charAt(i);
			if (c < outline.length && outline[c] != null) {
				final int[] rows = outline[c];
				final int width = glyphWidth[c];
				for (int row = 0; row < glyphHeight; row++) {
					final int bits = rows[first + row];
					// Each run of set bits is filled as one rect. The loop stops as soon as no set
					// bits remain from col on.
					for (int col = 0; bits >>> col != 0 && col < width; ) {
						if ((bits >>> col & 1) == 0) {
							col++;
							continue;
						}
						final int start = col;
						while (col < width && (bits >>> col & 1) != 0)
							col++;
						g.fillRect(x + start, y + row, col - start, 1);
					}
				}
			}
			x += advance(c);
		}
	}
}
