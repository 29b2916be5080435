import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** A one-line text entry in a bitmap font (the high-score name): multi-tap on the phone keys, UP/DOWN cycle the current letter, RIGHT adds one, LEFT or clear deletes. */
public final class TextInputField extends Screen {
	/** The characters of the keys 0 to 9, in multi-tap order. */
	private static final String[] KEY_CHARS = { " 0", "1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9" };
	/** The characters UP and DOWN cycle through. */
	private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789", DIGITS = "0123456789";
	/** Ticks within which pressing the same key again picks its next character. */
	private static final int TAP_TICKS = 24;

	private final BitmapFont font;
	private final Cursor style;
	private final TextLabel label;
	private final StringBuffer text = new StringBuffer();
	private final int maxLength;
	/** Colour of the line under the current letter. */
	private int[] color;
	/** 0 digits, 1 lower-case letters, 2 upper-case letters. */
	private int inputMode;
	private int lastKey = -1;
	private int tapIndex;
	private int lastTapTick;
	private int ticks;

	public TextInputField(final ActionHandler handler, final BitmapFont font, final Cursor style, final int[] color, final int maxLength, final String text) {
		super(new Animation(new TextLabel(font, style, "", null)));
		this.label = (TextLabel) this.animation.getCurrentFrame();
		this.listener = handler;
		this.font = font;
		this.style = style;
		this.color = color;
		this.maxLength = maxLength;
		if (text != null) {
			this.setText(text);
		}
	}

	public final String getText() {
		return this.text.toString();
	}

	public final void setText(final String s) {
		this.text.setLength(0);
		this.text.append(s.length() > this.maxLength ? s.substring(0, this.maxLength) : s);
		this.lastKey = -1;
		this.changed();
	}

	public final void setColor(final int[] color) {
		this.color = color;
	}

	/** 0 digits, 1 lower-case letters, 2 upper-case letters. */
	public final void setInputMode(final int mode) {
		this.inputMode = mode;
		this.lastKey = -1;
	}

	/** Edits the text with a key code (0-9, 48-57) or a game action (UP, DOWN, LEFT, RIGHT; 16 clear). */
	public final void onKey(final int key) {
		final int length = this.text.length();
		if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
			final String chars = this.inputMode == 0 ? String.valueOf((char) key) : KEY_CHARS[key - Canvas.KEY_NUM0];
			// The same key pressed again within TAP_TICKS replaces the last character with the
			// key's next one. For example, pressing 2 three times gives A, then B, then C. In
			// digit mode a key has one character, so it always appends.
			if (key == this.lastKey && chars.length() > 1 && this.ticks - this.lastTapTick < TAP_TICKS && length > 0) {
				this.tapIndex = (this.tapIndex + 1) % chars.length();
				this.text.setCharAt(length - 1, this.inMode(chars.charAt(this.tapIndex)));
			} else if (length < this.maxLength) {
				this.tapIndex = 0;
				this.text.append(this.inMode(chars.charAt(0)));
			} else {
				// When the text is full a new key is ignored, and lastKey is kept.
				return;
			}
			this.lastKey = key;
			this.lastTapTick = this.ticks;
			this.changed();
			return;
		}
		// Any other key ends a multi-tap sequence.
		this.lastKey = -1;
		final String chars = this.inputMode == 0 ? DIGITS : LETTERS;
		switch (key) {
		case Canvas.UP:
		case Canvas.DOWN: {
			// A character not in the list, such as a space, gives -1. UP then picks the first
			// character and DOWN the last.
			int i = length == 0 ? -1 : chars.indexOf(Character.toUpperCase(this.text.charAt(length - 1)));
			// On empty text, UP and DOWN first add a character to cycle.
			if (length == 0) {
				this.text.append(' ');
			}
			i = key == Canvas.UP ? (i + 1) % chars.length() : (i <= 0 ? chars.length() - 1 : i - 1);
			this.text.setCharAt(this.text.length() - 1, this.inMode(chars.charAt(i)));
			break;
		}
		case Canvas.RIGHT:
			// RIGHT only extends text that has at least one character and is below maxLength.
			if (length == 0 || length >= this.maxLength) {
				return;
			}
			this.text.append(this.inMode(chars.charAt(0)));
			break;
		case Canvas.LEFT:
		case 16:
			if (length == 0) {
				return;
			}
			this.text.setLength(length - 1);
			break;
		default:
			return;
		}
		this.changed();
	}

	private char inMode(final char c) {
		return this.inputMode == 1 ? Character.toLowerCase(c) : c;
	}

	/** Lays the label out again for the new text. */
	private void changed() {
		this.label.setText(this.text.toString());
		this.animation.updateBounds();
		this.refresh();
	}

	public final void update(final byte tick) {
		super.update(tick);
		this.ticks++;
	}

	/** Draws the text and, blinking, a line under the current (last) letter. */
	public final boolean paint(final int x, final int y, final Graphics g) {
		final boolean drawn = super.paint(x, y, g);
		// The line blinks: it is shown for 10 ticks out of every 16.
		if (this.visible && this.color != null && this.ticks % 16 < 10) {
			final int length = this.text.length();
			String last = length == 0 ? " " : this.text.toString().substring(length - 1);
			// The case is changed the way TextLabel changes it, so the measured width matches the
			// glyph that is drawn.
			if (!this.font.hasCapitals) {
				last = last.toLowerCase();
			} else if (!this.font.hasSmallLetters) {
				last = last.toUpperCase();
			}
			final int w = Math.max(this.font.measure(last, this.style), 2);
			final int[] b = this.getBounds();
			g.setColor(this.color[0], this.color[1], this.color[2]);
			// On empty text the line is centred on the left edge. Otherwise it ends at the right
			// edge of the text, just below the bounds.
			g.fillRect(x + (length == 0 ? b[0] - w / 2 : b[0] + b[2] - w), y + b[1] + b[3], w, 1);
		}
		return drawn;
	}
}
