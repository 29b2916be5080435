/*
 * Draws a string in a Font either as one line or, after wrapToWidth gets a positive finite width,
 * as a stack of child WrappedLabel lines centred vertically on the drawing point. recalcMetrics
 * derives the horizontal offset and bounds from the font and alignment, then re-wraps, so a font
 * change also re-lays the lines. Each child is drawn at the same point and carries its own
 * vertical offset, colour and copied origin.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// draws text, wrapped into lines when a width is set
public final class WrappedLabel
implements Layer
{
	private String text;
	/**
	 * This default keeps text on one line; wrapToWidth ignores zero, negative values and this
	 * value.
	 */
	private int maxWidth = Integer.MAX_VALUE; // limits the label width - if larger than 0, text is wrapped
	private int textWidth = 0,// text width in pixels
	emWidth, offsetX = 0, offsetY = 0;
	private int[] origin = new int[] { 0, 0 }; // offset added when painting
	private int baseline = 0, descent = 0; // cached baseline and descent
	private int[] bounds = new int[4];
	private static Font defaultFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	private static int[] defaultColor = GameCanvas.WHITE;
	private static int[] zeroPadding = new int[] { 0, 0, 0, 0 };
	// alignment
	// 1 - right
	// 2 - center
	private static int defaultAlignment = 2, defaultSpacing = 0;
	private Font font = defaultFont;
	private int[] color = defaultColor;
	private int alignment = defaultAlignment, lineSpacing = defaultSpacing;
	/**
	 * padding holds top, left, bottom and right, in the order the bounds arithmetic uses them.
	 */
	private int[] padding = zeroPadding,
	extra = null;
	
	private Vector lines;
	
	public WrappedLabel(final String t)
	{
		text = t;
		recalcMetrics();
	}

	public final void setFont(final Font f)
	{
		font = f;
		recalcMetrics();
	}
	
	public final void setColor(final int[] rgb)
	{
		color = rgb;
		if (lines != null)
		{
			// Wrapped lines are separate labels, so the colour must be pushed to each one.
			for (final Enumeration e = lines.elements(); e.hasMoreElements();)
				((WrappedLabel)e.nextElement()).setColor(rgb);
		}		
	}
	
	public final boolean draw(final Graphics g, final int x, final int y) 
	{
		if (lines == null)
		{
			// no wrapping needed
			g.setFont(font);
			g.setColor(color[0], color[1], color[2]);
			// Drawing at y minus baseline with a TOP anchor puts the text baseline at y.
			g.drawString(text, x + offsetX + origin[0], y + offsetY + origin[1] - baseline, Graphics.TOP | Graphics.LEFT);
		}
		else
		{
			for (final Enumeration e = lines.elements(); e.hasMoreElements();)
			{
				((WrappedLabel)e.nextElement()).draw(g, x, y);
			}
		}
		return true;
	}
	
	public final int[] getBounds()
	{
		// The internal array is returned, so changes made by the caller alter this label's bounds.
		return bounds;
	}
	
	private void recalcMetrics()
	{
		textWidth = font.stringWidth(text);
		emWidth = font.stringWidth("M");
		final int h = font.getHeight();
		baseline = font.getBaselinePosition();
		descent = h - baseline;
		switch (alignment)
		{
		case 1:
			offsetX = -textWidth;
			break;
		case 2:
			offsetX = -textWidth / 2;
			// Centring rounds the width down to an even number: 51 pixels gives offsetX -25 and a
			// width of 50.
			textWidth = -(offsetX << 1);
			break;
		
		default:
			offsetX = 0;
			break;
		}		
		bounds[0] = offsetX - padding[1];
		bounds[1] = -baseline - padding[0];
		bounds[2] = textWidth + padding[3] + padding[1];
		bounds[3] = baseline + descent + padding[0] + padding[2];
		// Child lines keep the default width, so this call returns at once for them and does not
		// recurse.
		wrapToWidth(maxWidth);
	}

	// breaks text into lines array
	public final void wrapToWidth(final int w)
	{
		if (w <= 0 || w == Integer.MAX_VALUE || text.equals(""))
			return;
		maxWidth = w;
		lines = new Vector();
		StringBuffer str = new StringBuffer();
		final Vector words = new Vector();
		for (int i = 0; i < text.length(); ++i)
		{
			final StringBuffer word = new StringBuffer();
			// Splits on single spaces only, so two spaces in a row give an empty word, and a
			// newline breaks a line only when it stands as its own word.
			for (; i < text.length() && text.charAt(i) != ' '; ++i)
			{
				word.append(text.charAt(i));
			}
			words.addElement(word.toString());
		}
		final Enumeration e = words.elements();
		String wrd = e.nextElement().toString();
		while (true)
		{
			// A word joins the current line if the result stays strictly narrower than maxWidth;
			// an empty line accepts any word, so an over-wide word gets its own line instead of
			// being split.
			if (font.stringWidth(str + " " + wrd) < maxWidth 
			|| str.length() == 0)
			{
				if (str.length() > 0)
					str.append(' ');
				str.append(wrd);
				if (e.hasMoreElements())
				{
					// a word that is a lone newline ends the current line
					for (wrd = e.nextElement().toString(); wrd.equals("\n"); wrd = e.nextElement().toString())
					{
						lines.addElement(new WrappedLabel(str.toString()));
						str = new StringBuffer();
						if (!e.hasMoreElements())
						{
							wrd = null;
							break;
						}
					}
					if (wrd != null)
						continue;
				}
				else
				{
					wrd = null;
				}
			}
			// Reached when the word did not fit or the text ran out; an unfitting word stays in
			// wrd and starts the next line, and a trailing newline word leaves an empty last line.
			lines.addElement(new WrappedLabel(str.toString()));
			if (wrd == null)
				break;
			str = new StringBuffer();
		}
		// recalc each line size and adjust position so the group is centered
		final int lineHeight = baseline + descent + lineSpacing;
		// With baseline 12, descent 4 and no spacing, three lines start at -24 and sit at -24, -8
		// and 8.
		int y = -(lineHeight * lines.size() / 2);
		for (final Enumeration en = lines.elements(); en.hasMoreElements();)
		{
			final WrappedLabel line = (WrappedLabel)en.nextElement();
			line.offsetY = y;
			line.setFont(font);
			// Alignment must be set before this recalcMetrics call, because setFont already
			// recalculated with the default alignment.
			line.alignment = alignment;
			line.recalcMetrics();
			line.setColor(color);
			y += lineHeight;
		}

		// bounds
		switch (alignment)
		{
		case 1:
			bounds[0] = -maxWidth;
			break;
		case 2:
			bounds[0] = -maxWidth / 2;
			break;
		default:
			bounds[0] = 0;
			break;
		}
		bounds[0] -= padding[1];
		bounds[1] = -(lineHeight * lines.size() / 2) - baseline - padding[0];
		// Wrapped bounds use maxWidth rather than the widest line.
		bounds[2] = maxWidth + padding[1] + padding[3];
		bounds[3] = lineHeight * lines.size() + padding[0] + padding[2];
		propagateOffsets();
	}
	
	private void propagateOffsets()
	{
		if (lines == null)
			return;
		for (final Enumeration e = lines.elements(); e.hasMoreElements();)
		{
			final WrappedLabel line = (WrappedLabel)e.nextElement();
			// Values are copied, not shared, so a later origin change reaches the lines only
			// through another call.
			line.origin[0] = origin[0];
			line.origin[1] = origin[1];
		}
	}

}
