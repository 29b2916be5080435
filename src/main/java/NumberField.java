/**
 * Key-value display — icon + separator + value zero-padded to the
 * configured digit width.
 *
 * <p>Assembles a {@link Screen} with the icon and a {@link TextLabel}
 * showing the separator and the value padded via
 * {@link GameCanvas#padNumber}.</p>
 *
 * @see Cursor
 */
public final class NumberField extends Container {

	/** Cached separator string baked at construction. */
	private String prefix;

	/** Icon Screen, positioned left of the value box. */
	private Screen iconSprite;

	/** Value-box Screen — wraps the live {@link TextLabel}. */
	private Screen valueBox;

	/** The value TextLabel; whose {@code setText} is called by {@link NumberField#setValue(int)}. */
	private TextLabel valueLabel;

	/** Configured digit width used by {@link GameCanvas#padNumber}. */
	private int digits;

	/** Gap between the icon and the value box, kept for {@link #setIcon(Animation)}. */
	private int iconOffset;

	/** Cached font shared by all NumberField instances. */
	private static BitmapFont font;

	/** Cursor shared by the icon and value labels. */
	private static Cursor labelStyle;

	/** Vertical shift applied to the labels, derived from the font. */
	public static int textOffset = 0;

	static {
		// loadFont runs first and sets font and textOffset, so the constructors find both ready.
		labelStyle = new Cursor(loadFont().lineHeight, 3, 0x38, GameCanvas.width);
	}

	/**
	 * Loads the HUD bitmap font.
	 * Tries {@code "/04b038px.gfnt"} first, falls back to
	 * {@code Assets.getFontHolder()} on any exception.
	 */
	private static BitmapFont loadFont() {
		if (font != null) return font;
		try {
			String path = "/04b038px.gfnt";
			if (path.length() > 0) {
				font = new BitmapFont(path);
				// textOffset is the mean of minHeight and maxHeight, e.g. 4 and 8 give 6.
				textOffset = (font.minHeight + font.maxHeight) / 2;
				return font;
			}
		} catch (Exception e) {
			// primary load failed — fall back to the shared font holder.
		}
		// This is reached when the resource fails to load. GameCanvas.instance must be an Assets,
		// or the cast throws outside the try.
		font = ((Assets) GameCanvas.instance).getFontHolder();
		textOffset = (font.minHeight + font.maxHeight) / 2;
		return font;
	}

	/**
	 * Returns the shared font, loading it lazily on first call via
	 * {@link NumberField#loadFont()}.
	 */
	public static BitmapFont getFont() { return loadFont(); }

	/**
	 * Sets the shared font used for NumberField rendering.
	 */
	public static void setFont(BitmapFont f) {
		font = f;
		// f must not be null. Fields already built keep the offset they were given.
		textOffset = (font.minHeight + font.maxHeight) / 2;
	}

	/**
	 * Constructs a {@code NumberField} with a text-only label.
	 *
	 * <p>The label is a TextLabel built from the shared {@link #font}
	 * and {@link #labelStyle} Cursor.</p>
	 *
	 * @param label   label string
	 * @param digits  how many zero-padded digits to show in the value
	 */
	public NumberField(String label, int digits) {
		this(new Animation(new TextLabel(loadFont(), labelStyle, label, null)),
				":", digits, 0);
	}

	/**
	 * Constructs a {@code NumberField} from an animated icon.
	 *
	 * @param icon        icon animation
	 * @param separator   separator (e.g. ":")
	 * @param digits      how many zero-padded digits to display
	 * @param iconOffset  shift of the icon relative to the value box
	 */
	public NumberField(Animation icon, String separator, int digits, int iconOffset) {
		this(new Screen(icon), separator, digits, iconOffset);
	}

	/**
	 * Internal constructor that assembles the icon Screen and the
	 * value-box Screen.
	 *
	 * @param icon        icon Screen
	 * @param separator   separator string, or {@code null} for none
	 * @param digits      digit count for {@link GameCanvas#padNumber}
	 * @param iconOffset  subtracted from the value box's x when placing the icon
	 */
	private NumberField(Screen icon, String separator, int digits, int iconOffset) {
		if (font == null) loadFont();
		this.digits = digits;
		this.iconOffset = iconOffset;
		this.iconSprite = icon;
		this.prefix = separator;
		String text;
		// With digits 0 or less, the value is shown unpadded.
		if (digits > 0) {
			if (separator == null) {
				text = GameCanvas.padNumber(0, digits);
			} else {
				text = separator + GameCanvas.padNumber(0, digits);
			}
		} else if (separator == null) {
			text = "0";
		} else {
			text = separator + "0";
		}
		valueLabel = new TextLabel(font, labelStyle, text, null);
		valueBox = new Screen(new Animation(valueLabel));
		// The value box is added first because the icon is placed from its left edge. A box x of
		// 40 with iconOffset 2 passes 38 to setRight.
		add(valueBox);
		iconSprite.setRight(valueBox.getBounds()[0] - iconOffset); // the icon stands left of the value
		// Text icons are shifted down like the value label.
		if (iconSprite.animation.getFrameAt(0) instanceof TextLabel) {
			iconSprite.position[1] += textOffset;
		}
		valueBox.position[1] += textOffset;
		add(iconSprite);
	}

	/**
	 * Updates the displayed value — zero-padded via
	 * {@link GameCanvas#padNumber(int, int)} with the configured digit
	 * width, prefixed by the separator.
	 *
	 * @param value value to display
	 */
	public void setValue(int value) {
		// This must build the text the same way the constructor does.
		if (digits > 0) {
			if (prefix == null) {
				valueLabel.setText(GameCanvas.padNumber(value, digits));
			} else {
				valueLabel.setText(prefix + GameCanvas.padNumber(value, digits));
			}
		} else if (prefix == null) {
			valueLabel.setText(String.valueOf(value));
		} else {
			valueLabel.setText(prefix + String.valueOf(value));
		}
	}

	/**
	 * Swaps the icon at runtime.
	 */
	public void setIcon(Animation icon) {
		iconSprite.setAnimation(icon);
		// Only the horizontal placement is redone here. The constructor's textOffset shift is not
		// reapplied for a new icon.
		iconSprite.setRight(valueBox.getBounds()[0] - iconOffset);
	}
}
