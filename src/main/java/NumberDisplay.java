/*
 * Draws a non-negative integer as a row of frames from one digit animation, one frame per decimal
 * digit, optionally followed by a suffix image. setValue keeps the value within digitCount digits.
 * The bounds array is a cache: setters null it, and getBounds rebuilds the width from digitWidth,
 * the digit count and extraWidth. paint reads the same bounds to place the first digit for right
 * or centre alignment.
 */
import javax.microedition.lcdui.Graphics;

public final class NumberDisplay extends Screen
{
	private int digitCount;
	/**
	 * Ten to the power digitCount; shown values stay below it, e.g. 3 digits give 1000.
	 */
	private int maxValue;
	private int value;
	/**
	 * Frame width plus extraWidth, the horizontal step from one digit to the next.
	 */
	private int digitWidth;
	private int extraWidth;
	/**
	 * Cached bounds; null means the width is recomputed on the next getBounds call.
	 */
	private int[] bounds;
	private int align = 0;
	private Animation suffixImage; // Image drawn after the digits
	private Screen suffixSprite;
	private int autoWidth = 0; // Display the width of the actual number rather than the full size
	private int wrapMode = 2; // Default wraps around

	public NumberDisplay( int digitCount, Animation digitSprite ) {
		this( 0, 0, digitCount, digitSprite );
	}

	public NumberDisplay( int x, int y, int digitCount, Animation digitSprite ) {
		super( x, y );
		this.setAnimation( digitSprite );
		this.animation.rewind();
		this.maxValue = GameCanvas.intPow( 10, digitCount );
		this.digitCount = digitCount;
		this.value = 0;
		this.animation.updateBounds();
		this.digitWidth = this.animation.getBounds()[2];
		if ( this.bounds == null ) {
			this.bounds = new int[4];
		}
		this.bounds[2] = this.digitWidth * digitCount;
		this.bounds[3] = this.animation.getBounds()[3];
		setFlag( 1024, false );
	}

	public final void setAnimation( Animation img ) {
		super.setAnimation( img );
		img.updateBounds();
		this.digitWidth = img.getBounds()[2];
		// Ensures bounds exists before its width and height are overwritten below; setExtraWidth
		// then clears it so the next getBounds includes extraWidth.
		this.getBounds();
		this.bounds[2] = this.digitWidth * this.digitCount;
		this.bounds[3] = img.getBounds()[3];
		setExtraWidth( this.extraWidth );
	}

	/**
	 * Sets value, using configurable wrap or clamp
	 */
	public final void setValue( int value ) {
		if ( this.wrapMode == 2 ) {
			// Modulo keeps the low digits, e.g. 1234 with 3 digits shows 234; a negative input
			// stays negative here and is raised to 0 below.
			this.value = ( value % this.maxValue );
		} else {
			this.value = value;
			if ( this.value >= this.maxValue ) {
				this.value = this.maxValue - 1;
			}
		}
		if ( this.value < 0 ) {
			this.value = 0;
		}
		// The width can depend on the value when autoWidth is set, so the cached bounds are
		// dropped.
		this.bounds = null;
	}

	public final void setExtraWidth( int extra ) {
		this.bounds = null;
		this.extraWidth = extra;
		this.digitWidth = this.animation.getBounds()[2];
		this.digitWidth += extra;
		if ( this.suffixImage != null ) {
			// The getBounds call rebuilds the cache cleared above, so bounds is non-null when its
			// width is widened by the suffix width.
			this.suffixSprite = new Screen( this.suffixImage );
			this.suffixSprite.setTop( this.getBounds()[1] );
			this.bounds[2] = this.digitWidth * this.digitCount + this.suffixImage.getBounds()[2];
		}
	}

	public final boolean paint( int x, int y, Graphics g ) {
		int currentX = x + this.position[0];
		y += this.position[1];
		int place = this.maxValue / 10;
		int remaining = this.value;
		int digitValue = 0;
		Animation digitImage = this.animation;
		// Centre alignment starts half the total width left of the position; without a suffix it
		// moves back right by half a digit frame width.
		if ( this.align == 2 ) {
			currentX -= this.getBounds()[2] / 2;
			if ( this.suffixImage == null ) {
				currentX += this.animation.getBounds()[2] / 2;
			}
		} else if ( this.align == 1 ) {
			currentX -= this.getBounds()[2];
			if ( this.suffixImage == null ) {
				currentX += this.animation.getBounds()[2] / 2;
			}
		}
		// Walks from the highest place down; with 3 digits and value 47, place 100 gives 0
		// (skipped under autoWidth, since 47 < 1000 and the digit is 0), place 10 gives 4 and
		// place 1 gives 7. The value >= place * 10 test keeps inner zeros, as in 105.
		for ( ; place >= 1; place /= 10 ) {
			digitValue = remaining / place;
			remaining -= digitValue * place;
			if ( this.autoWidth == 0 || place == 1 || this.value >= place * 10 || digitValue > 0 ) {
				digitImage.setFrame( digitValue );
				digitImage.draw( g, currentX, y );
				currentX += this.digitWidth;
			}
		}
		if ( this.suffixImage != null ) {
			this.suffixSprite.setTop( this.getBounds()[1] );
			// Suffix frame depends on the last digit
			switch ( digitValue ) {
				case 1:
				{
					this.suffixImage.setFrame( 0 );
					break;
				}
				case 2:
				{
					this.suffixImage.setFrame( 1 );
					break;
				}
				case 3:
				{
					this.suffixImage.setFrame( 2 );
					break;
				}
				default:
				{
					this.suffixImage.setFrame( 3 );
					break;
				}
			}
			// Shifts the suffix by half the height difference so it sits vertically centred on the
			// digits.
			this.suffixImage.draw( g, currentX, y - ( digitImage.getBounds()[3] - this.suffixImage.getBounds()[3] ) / 2 );
		}
		return true;
	}

	public final void setAutoWidth( int autoWidth ) {
		this.autoWidth = 1;
		this.bounds = null;
	}

	public final int[] getBounds() {
		// The cached path refreshes only x and y from the current position and alignment; width
		// and height stay as last computed.
		if ( this.bounds != null ) {
			switch ( this.align ) {
				case 1:
				{
					this.bounds[0] = this.position[0] - this.bounds[2];
					break;
				}
				case 2:
				{
					this.bounds[0] = this.position[0] - this.bounds[2] / 2;
					break;
				}
				default:
				{
					this.bounds[0] = this.position[0] + this.animation.getBounds()[0];
					break;
				}
			}
			this.bounds[1] = this.position[1] + this.animation.getBounds()[1];
			return this.bounds;
		}
		this.bounds = new int[4];
		this.bounds[0] = this.position[0] + this.animation.getBounds()[0];
		this.bounds[1] = this.position[1] + this.animation.getBounds()[1];
		int digitCount = this.digitCount;
		// Counts the digits actually shown, e.g. 47 gives 2, so the width follows the number.
		if ( this.autoWidth == 1 ) {
			digitCount = 1;
			for ( int remaining = this.value; remaining >= 10; remaining /= 10 ) {
				digitCount++;
			}
		}
		// Each step includes extraWidth, so the trailing gap is removed: 8-pixel frames with extra
		// 2 and 3 digits give 30 - 2 = 28.
		this.bounds[2] = digitCount * this.digitWidth - this.extraWidth;
		this.bounds[3] = this.animation.getBounds()[3];
		if ( this.align == 2 ) {
			this.bounds[0] = this.position[0] - this.bounds[2] / 2;
		} else if ( this.align == 1 ) {
			this.bounds[0] = this.position[0] - this.bounds[2];
		}
		return this.bounds;
	}

	public final void setAlignCenter( int value ) {
		this.align = 2;
		this.bounds = null;
	}
}
