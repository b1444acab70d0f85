/*
 * Decimal arithmetic on values stored as a long significand times ten to the power of a long
 * exponent. add, subtract, multiply and divide leave their operands' values as they are and return
 * new instances. To line up exponents or keep a product in range, they trade low digits for range
 * by scaling one significand by tens until the exponents match or the result fits. A result that
 * still cannot fit becomes a copy of a private NaN sentinel, which isNaN recognises by its two
 * fields. sin and toRadians are built on these operations, parse reads text into the same form,
 * and stripZeros and toString rewrite the receiver by removing trailing zeros.
 */
package unnamed;

public class DecimalNumber {
    /**
     * Sentinel whose fields are both Long.MAX_VALUE; it stays private, so add and divide hand out
     * copies and callers test with isNaN rather than by identity.
     */
    private static final DecimalNumber NAN =
        new DecimalNumber(Long.MAX_VALUE, Long.MAX_VALUE);

    public static final DecimalNumber SQRT_3 =
        new DecimalNumber(1732050807568877294L,-18L);

    public static final DecimalNumber PI = 
        new DecimalNumber(3141592653589793238L,-18L);
    
    public static final DecimalNumber ZERO =
        new DecimalNumber();
    
    public static final DecimalNumber ONE =
        new DecimalNumber(1L);

    public static final DecimalNumber E =
        new DecimalNumber(271828182845904512L, -17L);

    public static final DecimalNumber LN10 = new DecimalNumber(2302585092994045684L, -18);

    /**
     * Computed with divideBy, so it has to stay below PI, ZERO and ONE: static fields are set in
     * textual order, and divide and multiply compare against ONE and ZERO, which would still be
     * null above their own declarations.
     */
    public static final DecimalNumber HALF_PI = PI.divideBy(2L);

    public static final DecimalNumber QUARTER_PI = HALF_PI.divideBy(2L);

    public static final DecimalNumber PI_OVER_SIX = HALF_PI.divideBy(3L);

    public static final DecimalNumber PI_OVER_TWELVE = PI_OVER_SIX.divideBy(2L);

    public static final DecimalNumber TWO_PI=PI.multiplyBy(2L);

    public static final DecimalNumber FOUR_PI=PI.multiplyBy(4L);

	public static final DecimalNumber LN2 = new DecimalNumber(6931471805599453094L, -19L);

    /**
     * Public and mutable: stripZeros and toString rewrite both fields in place without changing
     * the value, while multiply copies its operands before multiplyInPlace changes them.
     */
    public long significand;

    public long exponent;

    /**
     * Bound under which a significand is multiplied by ten during exponent alignment; at or above
     * it the other significand is divided by ten instead, so the multiplication stays well inside
     * the long range.
     */
    private long scaleLimit = Long.MAX_VALUE / 100;

    public DecimalNumber() {
        exponent = 0L;
        significand = 0L;
    }

    public DecimalNumber(long num) {
        significand = num;
        exponent = 0L;
    }

    /**
     * A zero significand forces exponent zero, giving every zero the same fields.
     */
    public DecimalNumber(long num, long exp) {
        significand = num;
        if(significand == 0) {
            exponent = 0L;
        } else {
            exponent = exp;
        }
    }

    public DecimalNumber(DecimalNumber num) {
        significand = num.significand;
        if(significand == 0) {
            exponent = 0L;
        } else {
            exponent = num.exponent;
        }
    }

    /**
     * Steps the exponent to zero one power of ten at a time; the division truncates toward zero,
     * so 314 with exponent -2 gives 3 and -314 gives -3.
     */
    public long toLong() {
        long exp = exponent;
        long sig = significand;

        while(exp != 0) {
            if(exp < 0L) {
                sig /= 10L;
                exp++;
            } else {
                sig *= 10L;
                exp--;
            }
        }

        return sig;
    }

    public boolean isNaN() {
        return (significand == NAN.significand && exponent == NAN.exponent);
    }

    /**
     * Calls stripZeros first, so the receiver's fields change, e.g. 1200 with exponent 0 becomes
     * 12 with exponent 2. The sign is split off and prefixed at the end so that len counts only
     * digits.
     */
    public String toString() {
        if(isNaN()) {
            return "NaN";
        }

        stripZeros();

        String sigstr = (new Long(significand)).toString();

        int len = sigstr.length();

        boolean isNeg = false;
		if(significand < 0) {
			isNeg = true;
            sigstr = sigstr.substring(1,len);
            --len;
        }

        StringBuffer buf = new StringBuffer();

        // Example: -12345 with exponent -2 has len 5 and exp 2, giving "123.45" and then
        // "-123.45"; 123 with exponent -7 has exp 7 not below len 3, so four zeros and "0." are
        // prefixed for "0.0000123".
        if(exponent < 0L) { // we have a decimal point
            int exp = (int)Math.abs(exponent);
            if(exp < len) {
				buf.append(sigstr.substring(0,len-exp));
				buf.append(".");
				buf.append(sigstr.substring(len-exp));
            } else {
                buf.append(sigstr);
				for(int i=0; i<exp-len; i++) {
					buf.insert(0, "0");
				}
				buf.insert(0,"0.");
            }
        } else if(len + exponent > 6L) { // E notation
            buf.append(sigstr.charAt(0));
            if(sigstr.length() > 1) {
                buf.append(".");
                buf.append(sigstr.substring(1));
            } else {
                buf.append(".0");
            }
            buf.append("E" + (len  - 1 + exponent));
        } else {
            // Short integers print in full, e.g. 12 with exponent 3 gives "12000".
            buf.append(sigstr);
            for(int i = 0; i < exponent; i++) {
				buf.append("0");
            }
        }

	    String ret = buf.toString();
		buf = null;
		if(isNeg) {
		    ret = "-" + ret;
		}

        return ret;
    }

    /**
     * Lines up the exponents on local copies, then sums the significands. Example: 5 plus 25 with
     * exponent -1 scales 5 to 50 with exponent -1 and returns 75 with exponent -1, i.e. 7.5. The
     * loop ends because each pass moves one exponent a step toward the other.
     */
    public DecimalNumber add(DecimalNumber val) {
        if(val.isEqual(DecimalNumber.ZERO)) {
            return new DecimalNumber(this);
        }

        long e1 = exponent;
        long e2 = val.exponent;
        long s1 = significand;
        long s2 = val.significand;

        while(e1 != e2) {
            if(e1 > e2) {
                if(Math.abs(s1) < scaleLimit) {
                    s1 *= 10L;
                    e1--;
                } else {
                    s2 /= 10L;
                    e2++;
                }
            } else if(e1 < e2) {
                if(Math.abs(s2) < scaleLimit) {
                    s2 *= 10L;
                    e2--;
                } else {
                    s1 /= 10L;
                    e1++;
                }
            }

        }

        // If the sum would overflow, both significands lose their last digit once and the test is
        // repeated; a second overflow yields NaN.
        if((s1 > 0
            && s2 > Long.MAX_VALUE - s1) ||
           (s1 < 0 &&
            s2 < Long.MIN_VALUE - s1)) {
            s1 /= 10L;
            e1++;
            s2 /= 10L;
            e2++;
        }

        if((s1 > 0 &&
            s2 > Long.MAX_VALUE - s1) ||
           (s1 < 0 &&
            s2 < Long.MIN_VALUE - s1)) {
            return new DecimalNumber(NAN);
        } else {
            return new DecimalNumber(s1 + s2, e1);
        }
    }

    public DecimalNumber subtract(DecimalNumber val) {
        if(val.isEqual(DecimalNumber.ZERO)) {
            return new DecimalNumber(significand, exponent);
        }

        // Subtraction is addition of the value with its significand negated.
        return add(new DecimalNumber(-val.significand, val.exponent));
    }

    public DecimalNumber multiplyBy(long val) {
        return multiply(new DecimalNumber(val, 0L));
    }

    /**
     * Both operands are copied because multiplyInPlace shrinks the significands and exponents of
     * the objects it is given.
     */
    public DecimalNumber multiply(DecimalNumber val) {
        return new DecimalNumber(this).multiplyInPlace(new DecimalNumber(val));
    }

    /**
     * The significands and exponents of both this and val are shrunk in place, so multiply calls
     * it on copies. Signs are flipped for the loop and restored afterwards.
     * For example, PI times 2 needs no shrinking and gives 6283185307179586476 with exponent -18.
     */
    private DecimalNumber multiplyInPlace(DecimalNumber val) {
        // Besides the shortcut, this keeps the loop below from dividing Long.MAX_VALUE by a zero
        // significand.
        if(val.isEqual(DecimalNumber.ZERO) || isEqual(DecimalNumber.ZERO)) {
            return new DecimalNumber(DecimalNumber.ZERO);
        }

        if(val.isEqual(DecimalNumber.ONE)) {
            return new DecimalNumber(this);
        }

        boolean thisNegative = (significand < 0L);
		if(thisNegative) { significand = -significand; }

        boolean valNegative = (val.significand < 0L);
		if(valNegative) { val.significand = -val.significand; }

        // Shrink the larger significand until the product fits into a long
        while(val.significand > significand
              ? (Long.MAX_VALUE / significand < val.significand)
              : (Long.MAX_VALUE / val.significand < significand)) {
            if(val.significand > significand) {
                val.significand /= 10L;
                val.exponent++;
            } else {
                significand /= 10L;
                exponent++;
            }
        }

		if(thisNegative) { significand = -significand; }
		if(valNegative) { val.significand = -val.significand; }

        // The loop made the product of the magnitudes fit, so the exponents simply add.
        long resex = exponent + val.exponent;
        long ressig = significand * val.significand;

        return new DecimalNumber(ressig, resex);
    }

    public DecimalNumber divideBy(long val) {
        return divide(new DecimalNumber(val, 0L));
    }

    /**
     * Long division one decimal digit at a time. Example: 1 divided by 4 gives quotient 0 with
     * remainder 1; remainder 10 (exponent -1) gives 2 with remainder 2; remainder 20 (exponent -2)
     * makes the quotient 25 with remainder 0, so the result is 25 with exponent -2.
     */
    public DecimalNumber divide(DecimalNumber val) {
        if(val.isEqual(DecimalNumber.ONE)) {
            return new DecimalNumber(this);
        }

        long remainderExp = exponent;
        long divisorExp = val.exponent;
        long divisor = val.significand;
        long quotient = 0L;

        if(divisor == 0) {
            return new DecimalNumber(NAN);
        }

        long remainder = significand;

        if(remainder == 0) {
            return new DecimalNumber(DecimalNumber.ZERO);
        }

        while(true) {
            quotient = quotient + remainder / divisor;
            remainder %= divisor;

            // Stops when the division is exact or one more digit could overflow the quotient.
            if(remainder == 0 || Math.abs(quotient) > Long.MAX_VALUE / 10) {
                break;
            }

            // When the remainder can no longer take another factor of ten, the divisor loses a
            // digit instead, which raises divisorExp and costs precision.
            if(Math.abs(remainder) > Long.MAX_VALUE / 10) {
                divisor /= 10L;
                divisorExp++;
            } else {
                remainder *= 10L;
                remainderExp--;
            }

            quotient *= 10L;
        }

        DecimalNumber res = new DecimalNumber(quotient, remainderExp - divisorExp);

        res.stripZeros();

        return res;
    }

    /**
     * The zero check is needed because 0 % 10 is 0 and the loop would never end.
     */
    public void stripZeros() {
        if(significand == 0) {
            return;
        }

        while(significand % 10 == 0) {
            significand /= 10;
            exponent++;
        }
    }

    /**
     * Aligns exponents the same way as add before comparing, so low digits can be dropped when the
     * exponents are far apart.
     */
    public boolean isGreater(DecimalNumber val) {
        long e1 = exponent;
        long e2 = val.exponent;
        long s1 = significand;
        long s2 = val.significand;

        while(e1 != e2) {
            if(e1 > e2) {
                if(Math.abs(s1) < scaleLimit) {
                    s1 *= 10L;
                    e1--;
                } else {
                    s2 /= 10L;
                    e2++;
                }
            } else if (e1 < e2) {
                if(Math.abs(s2) < scaleLimit) {
                    s2 *= 10L;
                    e2--;
                } else {
                    s1 /= 10L;
                    e1++;
                }
            }

        }

        return (s1 > s2);
    }

    public boolean isLess(DecimalNumber val) {
        long e1 = exponent;
        long e2 = val.exponent;
        long s1 = significand;
        long s2 = val.significand;

        while(e1 != e2) {
            if(e1 > e2) {
                if(Math.abs(s1) < scaleLimit) {
                    s1 *= 10L;
                    e1--;
                } else {
                    s2 /= 10L;
                    e2++;
                }
            } else if (e1 < e2) {
                if(Math.abs(s2) < scaleLimit) {
                    s2 *= 10L;
                    e2--;
                } else {
                    s1 /= 10L;
                    e1++;
                }
            }

        }

        return (s1 < s2);
    }

    public boolean isEqual(DecimalNumber val) {
        long e1 = exponent;
        long e2 = val.exponent;
        long s1 = significand;
        long s2 = val.significand;

        if((s1 == 0 && s2 == 0)
           || (s1 == s2 && e1 == e2)) {
            return true;
        }

        // A nonzero long holds at most 19 digits, so nonzero values whose exponents differ by more
        // than 20 cannot be equal; this also bounds the alignment loop.
        long expdiff = e1 - e2;
        if(expdiff < -20L || expdiff > 20L) {
            return false;
        }

        while(e1 != e2) {
            if(e1 > e2) {
                if(Math.abs(s1) < scaleLimit) {
                    s1 *= 10L;
                    e1--;
                } else {
                    s2 /= 10L;
                    e2++;
                }

            } else if(e1 < e2) {
                if(Math.abs(s2) < scaleLimit) {
                    s2 *= 10L;
                    e2--;
                } else {
                    s1 /= 10L;
                    e1++;
                }
            }

        }

        return (s1 == s2);
    }

    public DecimalNumber negate() {
        return new DecimalNumber(-significand, exponent);
    }

    // Taylor series up to the x^11 term
    public static DecimalNumber sin(DecimalNumber x) {
        // Reduces x into [-PI, PI] by whole turns so the series converges: the whole turns in x
        // come off together, so a large x needs no pass per turn.
        while(true) {
            DecimalNumber turns = x.divide(TWO_PI);
            // a negative exponent holds a fraction of a turn, which stays in x
            if(turns.exponent < 0) {
                // toLong truncates toward zero, so only whole turns are subtracted, and the loop
                // ends once fewer than one turn remains.
                turns = new DecimalNumber(turns.toLong());
            }
            if(turns.significand == 0) {
                break;
            }
            x = x.subtract(TWO_PI.multiply(turns));
        }

        // Truncation leaves x within one turn of zero; these loops move it into [-PI, PI].
        while(x.isGreater(PI)) {
            x = x.subtract(TWO_PI);
        }

        while(x.isLess(PI.negate())) {
            x = x.add(TWO_PI);
        }

	// Each odd power is the previous one times x twice, and each is divided by its factorial, from
	// 3! = 6 up to 11! = 39916800.
	DecimalNumber x3 = x.multiply(x.multiply(x));
	DecimalNumber x3s = x3.divideBy(6L);
	DecimalNumber x5 = x.multiply(x.multiply(x3));
	DecimalNumber x5s = x5.divideBy(120L);
	DecimalNumber x7 = x.multiply(x.multiply(x5));
	DecimalNumber x7s = x7.divideBy(5040L);
	DecimalNumber x9 = x.multiply(x.multiply(x7));
	DecimalNumber x9s = x9.divideBy(362880L);
	DecimalNumber x11s = x.multiply(x.multiply(x9)).divideBy(39916800L);

	DecimalNumber res = x.subtract(x3s).add(x5s)
	    .subtract(x7s).add(x9s).subtract(x11s);

        // Results below -0.999999 or above 0.999999 snap to exactly -1 or 1, and results strictly
        // between -0.0005 and 0.0005 become 0.
        if(res.isLess(new DecimalNumber(-999999L, -6L))) {
            return new DecimalNumber(-1L);
        } else if(res.isGreater(new DecimalNumber(999999L, -6L))) {
            return new DecimalNumber(1L);
        } else if(res.isGreater(new DecimalNumber(-5L, -4L))
                  && res.isLess(new DecimalNumber(5L, -4L))) {
            return new DecimalNumber(0);
        }

        return res;
    }

    /**
     * Example: "-12.50E2" sets isNeg, reads exponent 2 and cuts off "E2", counts two digits after
     * the point to reach exponent 0, parses "1250" and negates it, and stripZeros then gives -125
     * with exponent 1.
     */
    public static DecimalNumber parse(String val, int radix) {
        boolean isNeg = false;
        if(val.charAt(0) == '-') {
            val = val.substring(1);
            isNeg = true;
        }

        int decpoint = val.indexOf(".");

        long exp = 0;

        int e = val.indexOf('E');
        if(e == -1) {
            e = val.indexOf('e');
        }

        if(e != -1) {
            exp = Long.parseLong(new String(val.substring(e + 1)));
            val = val.substring(0, e);
        }

        if(decpoint != -1) {
            for(int i=decpoint+1; i < val.length(); i++) {
                char ch = val.charAt(i);
                if(Character.isDigit(ch)) {
                    exp--;
                } else {
                    break;
                }
            }

            val = val.substring(0,decpoint) + val.substring(decpoint+1);

            // With a point present, leading zeros go, e.g. "0.05" becomes "005" and then "5" with
            // exponent -2.
            while(val.length() > 1 && val.charAt(0) == '0'
                  && val.charAt(1) != '.') {
                val = val.substring(1);
            }
        }

	long res = 0L;

        // Drop trailing digits until the value fits into a long
        int precise = val.length();
	StringBuffer sb = new StringBuffer(val);
        while(true) {
            // Strings longer than 20 characters lose trailing digits up front; each dropped digit
            // raises exp by one so the magnitude is kept.
            if(precise > 20) {
                sb = sb.deleteCharAt(precise-1);
                exp++;
                precise--;
                continue;
            }
            try {
            	res = Long.parseLong(sb.toString(), radix);
            	if(isNeg) {
                    res = -res;
            	}
			} catch (NumberFormatException ex) {
				// Only a digit is dropped as overflow; any other character is a format error.
				if(!Character.isDigit(sb.charAt(precise-1))) {
					throw ex;
				}
				// A digit that made Long.parseLong overflow is dropped the same way and parsing is
				// retried.
				sb = sb.deleteCharAt(precise-1);
                exp++;
                precise--;
                continue;
			}
            break;
        }

        sb = null;
        DecimalNumber ret = new DecimalNumber(res, exp);
        ret.stripZeros();

        return ret;
    }

    /**
     * Multiplies by PI before dividing by 180, so the division works on the full product.
     */
    public static DecimalNumber toRadians(DecimalNumber deg) {
      return deg.multiply(PI).divideBy(180L);
    }
}
