package app.util;

/**
 * Punycode tool
 */
public class Punycode {

    /**
     * Fixed Punycode parameters; encoder and decoder must use the same values or results won't
     * round-trip.
     */
    public static final int  BASE         = 36;
    public static final int  TMIN         = 1;
    public static final int  TMAX         = 26;
    public static final int  SKEW         = 38;
    public static final int  DAMP         = 700;
    public static final int  INITIAL_N    = 0x80;
    public static final int  INITIAL_BIAS = 72;
    public static final char DELIMITER    = '-';

    /**
     * adapt the bias
     */
    public static final int adapt(int delta, int numpoints, boolean firsttime) {
        // Scales delta down (by DAMP on the first call, by 2 after) and returns the new bias.
        int k;
        delta = (firsttime) ? delta / DAMP : delta / 2;
        delta += delta / numpoints;
        for (k = 0; delta > ((BASE - TMIN) * TMAX) / 2; k += BASE)
            delta /= BASE - TMIN;
        return k + (BASE - TMIN + 1) * delta / (delta + SKEW);
    }


    /**
     * '0'–'9' map to 26–35 and 'a'–'z' to 0–25; inverse of encodeDigit.
     */
    public static final int decodeDigit(int cp)
            throws PunycodeException {
        cp -= 48;
        if (cp >= 0 && cp < 10)
            return cp + 26;
        cp -= 49;
        if (cp >= 0 && cp < 26)
            return cp;
        throw new PunycodeException(PunycodeException.BAD_INPUT_MESSAGE);
    }


    public static final boolean isBasic(char c) {
        return c < 0x80;
    }


    /**
     * decode a punycoded value
     *
     * @param input punycoded domain name
     * @return an unpunycoded String representation
     * @exception PunycodeException bad encoding value
     */
    public static String decode(String input) throws PunycodeException {
        StringBuilder output = new StringBuilder();

        int n = INITIAL_N;
        int i = 0;
        int bias = INITIAL_BIAS;
        // current position in input
        int in = 0;

        // Text before the last delimiter is the basic part, copied unchanged and required to be
        // ASCII.
        int b = input.lastIndexOf(DELIMITER);

        if (b > 0) {
            for (int j = 0; j < b; ++j) {
                char c = input.charAt(j);
                if (!isBasic(c))
                    throw new PunycodeException(PunycodeException.BAD_INPUT_MESSAGE);
                output.append(c);
            }

            in = b + 1;
        }

        for (; in < input.length();) {
            int oldi = i;
            int w = 1;
            for (int k = BASE;; k += BASE) {
                if (in == input.length())
                    throw new PunycodeException(PunycodeException.BAD_INPUT_MESSAGE);

                int digit = decodeDigit(input.charAt(in++));

                // Checked before adding, so i never wraps past Integer.MAX_VALUE.
                if (digit > (Integer.MAX_VALUE - i) / w) {
                    throw new PunycodeException(PunycodeException.OVERFLOW_MESSAGE);
                }

                i += digit * w;
                int t = (k <= bias) ? TMIN : ((k >= bias + TMAX) ? TMAX : k - bias);
                if (digit < t)
                    break;
                w *= BASE - t;
            }

            // Point count includes the character about to be inserted.
            bias = adapt(i - oldi, output.length() + 1, (oldi == 0));

            if (i / (output.length() + 1) > Integer.MAX_VALUE - n)
                throw new PunycodeException(PunycodeException.OVERFLOW_MESSAGE);

            // i packs both values: with 2 chars output and i=7, n grows by 7/3=2 and the insertion
            // index is 7%3=1.
            n += i / (output.length() + 1);
            i %= output.length() + 1;

            output.insert(i, (char)n);
            // The next insertion index counts from after this character.
            ++i;
        }

        return output.toString();
    }


    public static final int encodeDigit(int d) throws PunycodeException {
        if (d < 26) {
            return d + 97;
       }

        if (d < BASE) {
            return d - 26 + 48;
        }

        throw new PunycodeException(PunycodeException.BAD_INPUT_MESSAGE);
    }


    /**
     * encode a value with punycode
     *
     * @param input punycode decoded String value
     * @exception PunycodeException input has invalid codepoints
     */
    public static String encode(String input) throws PunycodeException {

        StringBuilder output = new StringBuilder();

        int n;
        int delta;
        int h;
        int b;
        int bias;

        int m;
        int q;
        int k;
        int t;
        int j;

        n = INITIAL_N;
        delta = 0;
        bias = INITIAL_BIAS;

        // This version does not uppercase the basic string.

        for (j = 0; j < input.length(); ++j) {
            char c = input.charAt(j);
            if (isBasic(c))
                output.append(c);
        }

        b = h = output.length();

        // h is the number of code points that have been handled, b is the
        // number of basic code points.

        if (b > 0)
            output.append(DELIMITER);

        // main encoding loop:

        while (h < input.length()) {

            // All non-basic code points < n have been
            // handled already.  Find the next larger one:

            for (m = Integer.MAX_VALUE, j = 0; j < input.length(); ++j) {
                // Works on UTF-16 chars, so a supplementary character is encoded as its two
                // surrogates, and decode rebuilds it the same way.
                int c = input.charAt(j);
                if (c >= n && c < m)
                    m = c;
            }

            // Increase delta enough to advance the decoder's
            // <n,i> state to <m,0>, but guard against overflow:

            if (m - n > (Integer.MAX_VALUE - delta) / (h + 1))
                throw new PunycodeException(PunycodeException.OVERFLOW_MESSAGE);

            // For "ü" (252) alone: delta = (252-128)*1 = 124, emitted below as 't', 'd', 'a',
            // giving "tda".
            delta += (m - n) * (h + 1);
            n = m;

            for (j = 0; j < input.length(); ++j) {

                int c = input.charAt(j);

                // Every char below n shifts the insertion position by one.
                if (c < n && ++delta == 0)
                    throw new PunycodeException(PunycodeException.OVERFLOW_MESSAGE);

                if (c == n) {

                    // Represent delta as a generalized
                    // variable-length integer:

                    for (q = delta, k = BASE;; k += BASE) {

                        t = k <= bias ? TMIN : (k >= bias + TMAX ? TMAX : k - bias);

                        if (q < t)
                            break;

                        output.append((char)encodeDigit(t + (q - t) % (BASE - t)));

                        q = (q - t) / (BASE - t);

                    } // for k

                    output.append((char)encodeDigit(q));

                    // The first adaption is damped only for the first non-basic character (h ==
                    // b).
                    bias = adapt(delta, h + 1, (h == b));

                    delta = 0;
                    ++h;

                } // if

            } // for j

            // Moves past m so the next pass searches from m+1.
            ++delta;
            ++n;

        } // while

        return output.toString();
    }
}
