// Fixed-point arithmetic with 24 fractional bits.
public abstract class FixedMath {
    /**
     * Raw value is the real number times 2^24; one and fracMask must match this.
     */
    private static int fracBits = 24;

    /**
     * parse and toString use exactly this many decimals, with decimalScale at 10^8.
     */
    private static int decimalDigits = 8;

    private static long one = 16777216L;

    private static long fracMask = 16777215L;

    private static long decimalScale = 100000000L;

    private static long zero = 0L;

    private static long piRaw = 52707178L;

    private static long[] polyCoeffs = { one, 45605201L, 123967790L, 336979391L, 916004956L };

    private static long pi = piRaw;

    /**
     * Rounds half away from zero: 2.5 (raw 41943040) plus 0.5 shifts down to 3, and -2.5 gives -3.
     */
    public static long roundToLong( long value ) {
        if ( value < 0 ) {
            return -( addHalfUlp( -value, 0 ) >> fracBits );
        } else {
            return addHalfUlp( value, 0 ) >> fracBits;
        }
    }

    /**
     * 3 becomes 50331648; magnitudes of 2^39 or more lose their top bits.
     */
    public static long fromLong( long value ) {
        return value << fracBits;
    }

    /**
     * Fraction digits beyond eight are cut, not rounded; empty or non-numeric text throws.
     */
    public static long parse( String s ) {
        int sign_offset = 0;
        if ( s.charAt( 0 ) == '-' ) {
            sign_offset = 1;
        }
        int point = -1;
        // This default makes the +1 below give a zero fraction when the string has no point.
        String afterPointStr = "-1";
        if ( ( point = s.indexOf( 46 ) ) >= 0 ) {
            afterPointStr = s.substring( point + 1, s.length() );

            while ( afterPointStr.length() < decimalDigits ) {
                afterPointStr = new StringBuffer().append( afterPointStr ).append( "0" ).toString();
            }
            if ( afterPointStr.length() > decimalDigits ) {
                afterPointStr = afterPointStr.substring( 0, decimalDigits );
            }
        } else {
            point = s.length();
        }
        long beforePoint = 0L;
        if ( sign_offset != point ) {
            beforePoint = Long.parseLong( s.substring( sign_offset, point ) );
        }
        long afterPoint = Long.parseLong( afterPointStr ) + 1L;
        // For "1.5": (50000001 << 24) / 10^8 truncates to 8388608, and adding 1 << 24 gives
        // 25165824, i.e. 1.5.
        long result = ( beforePoint << fracBits )
                + ( ( afterPoint << fracBits ) / decimalScale );
        if ( sign_offset == 1 ) {
            result = -result;
        }
        return result;
    }

    /**
     * Prints the magnitude's integer part and eight truncated, zero-padded decimals, so raw
     * 25165824 prints as 1.50000000.
     */
    public static String toString( long value ) {
        boolean negative_flag = false;
        if ( value < 0 ) {
            negative_flag = true;
            value = -value;
        }
        long beforePoint = value >> fracBits;
        long afterPoint = ( fracMask & value );
        afterPoint = decimalScale * afterPoint >> fracBits;
        String afterPointString = Long.toString( afterPoint );
        while ( afterPointString.length() < decimalDigits ) {
            afterPointString = new StringBuffer().append( "0" ).append( afterPointString ).toString();
        }
        String sign = "";
        if ( negative_flag ) {
            sign = "-";
        }
        return new StringBuffer().append( sign ).append( Long.toString( beforePoint ) ).append( "." ).append( afterPointString ).toString();
    }

    private static long max( long a, long b ) {
        if ( a < b ) {
            return b;
        }
        return a;
    }

    /**
     * divide takes its integral-divisor path and returns (5 << 24) / 10 = 8388608, i.e. 0.5.
     */
    private static long addHalfUlp( long value, int ulps ) {
        return value + ( value < 0L ? -1 : 1 ) * divide( 5L << fracBits, 10L << fracBits );
    }

    public static long multiply( long wideValue, long wideOther ) {
        int rSign = 0;
        int rBits = fracBits;
        long rFracMask = fracMask;
        // No fraction bits means an integer, so multiplying by its integer part is exact,
        // negatives included.
        if ( ( wideValue & rFracMask ) == 0L ) {
            return ( wideValue >> rBits ) * wideOther;
        }
        if ( ( wideOther & rFracMask ) == 0L ) {
            return wideValue * ( wideOther >> rBits );
        }
        if ( ( ( wideValue < 0L ) && ( wideOther > 0L ) ) || ( ( wideValue > 0L ) && ( wideOther < 0L ) ) ) {
            rSign = 1;
        }
        if ( wideValue < 0L ) {
            wideValue = -wideValue;
        }
        if ( wideOther < 0L ) {
            wideOther = -wideOther;
        }

        // Magnitudes of raw 2^39 or more are halved, one fraction bit per pass, so the partial
        // products below fit in a long.
        while ( max( wideValue, wideOther ) >= ( 1L << ( 63 - rBits ) ) ) {
            wideValue >>= 1;
            wideOther >>= 1;
            rBits--;
            rFracMask >>= 1;
        }

        // Four partial products, each rescaled by rBits: 1.5 * 2.5 = 33554432 + 4194304 + 8388608
        // + 16777216 = 62914560, i.e. 3.75.
        long result = ( ( ( wideValue >> rBits ) * ( wideOther >> rBits ) ) << rBits )
                + ( ( ( wideValue & rFracMask ) * ( wideOther & rFracMask ) ) >> rBits )
                + ( ( ( wideValue & ~rFracMask ) * ( wideOther & rFracMask ) ) >> rBits )
                + ( ( ( wideValue & rFracMask ) * ( wideOther & ~rFracMask ) ) >> rBits );

        result <<= ( fracBits - rBits );
        if ( result < 0L ) {
            throw new ArithmeticException( "Overflow" );
        }
        if ( rSign != 0 ) {
            result = -result;
        }
        return result;
    }

    /**
     * The dividend is pre-shifted by the fraction bits, so 1.0 / 0.5 gives (2^24 << 24) / 2^23 =
     * 2^25, i.e. 2.0.
     */
    public static long divide( long wideValue, long wideOther ) {
        int rSign = 0;
        int rBits = fracBits;
        if ( wideOther == one ) {
            return wideValue;
        }

        // Integral divisors, zero included, divide the raw value directly, so a zero divisor
        // throws ArithmeticException.
        if ( ( wideOther & fracMask ) == 0L ) {
            return wideValue / ( wideOther >> rBits );
        }

        if ( ( ( wideValue < 0L ) && ( wideOther > 0L ) ) || ( ( wideValue > 0L ) && ( wideOther < 0L ) ) ) {
            rSign = 1;
        }

        if ( wideValue < 0L ) {
            wideValue = -wideValue;
        }

        if ( wideOther < 0L ) {
            wideOther = -wideOther;
        }


        // Halving both keeps the ratio but lets the dividend shift by rBits without overflow.
        while ( max( wideValue, wideOther ) >= ( 1L << ( 63 - rBits ) ) ) {
            wideValue >>= 1;
            wideOther >>= 1;
            rBits--;
        }

        long result = ( ( wideValue << rBits ) / wideOther ) << ( fracBits - rBits );
        if ( rSign != 0 ) {
            result = -result;
        }
        return result;
    }

    /**
     * cos subtracts its argument from pi/2 again, so its polynomial sees theta itself.
     */
    public static long sin( long theta ) {
        return cos( pi / 2L - theta );
    }

    /**
     * Approximates sin(pi/2 - theta): that angle is converted to degrees, reduced into 0..360,
     * folded into -90..90, then z = degrees/90 feeds an odd polynomial.
     */
    public static long cos( long theta ) {
        long z = pi / 2L - theta;
        long degrees = multiply( z, divide( 180L << fracBits, pi ) );
        // Java's % keeps the dividend's sign, so negative results are moved up by 360.
        degrees = degrees % ( 360L << fracBits );
        if ( degrees < 0L ) {
            degrees = ( 360L << fracBits ) + degrees;
        }
        // Uses sin(180 - d) = sin(d): 120 degrees folds to 60, so z = 2/3.
        if ( ( degrees >= 90L << fracBits ) && ( degrees < 270L << fracBits ) ) {
            degrees = ( 180L << fracBits ) - degrees;
            // Dividing raw degrees by the integer 90 keeps the fixed-point scale.
            z = degrees / 90L;
            long p = multiply( z, z );
            return multiply( multiply( multiply( multiply( -73190L, p ) + 1333581L, p ) - 10836755L, p ) + 26353564, z );
        }
        if ( ( degrees >= 270L << fracBits ) && ( degrees < 360L << fracBits ) ) {
            // 300 degrees becomes -60, so z = -2/3.
            degrees = -( ( 360L << fracBits ) - degrees );
        }
        z = degrees / 90L;
        long p = multiply( z, z );
        return multiply( multiply( multiply( multiply( -73190L, p ) + 1333581L, p ) - 10836755L, p ) + 26353564, z );
    }
}
