/*
 * Decodes EAN-13 and EAN-8 barcodes from a single row of grayscale pixels. row thresholds the
 * pixel bytes into dark and light, then calls scan on the row, and on the reversed row if that
 * fails. scan looks for a start guard, estimates the module width and samples a bit string at
 * several scales. decode turns that bit string into digits using the three code tables and returns
 * the result only if valid accepts its check digit.
 */
package com.taldeza.pos.erp;

import java.util.Arrays;

final class Ean {
    /**
     * Seven-module patterns indexed by digit value, so indexOf on a pattern gives the digit
     * directly; the right half reuses this table after inversion.
     */
    static final String[] LEFT_CODES = {"0001101", "0011001", "0010011", "0111101", "0100011", "0110001", "0101111", "0111011", "0110111", "0001011"};
    static final String[] G_CODES = {"0100111", "0110011", "0011011", "0100001", "0011101", "0111001", "0000101", "0010001", "0001001", "0010111"};
    /**
     * The position of a matching left-half L/G sequence in this table becomes the leading digit of
     * an EAN-13 result.
     */
    static final String[] PARITY_PATTERNS = {"LLLLLL", "LLGLGG", "LLGGLG", "LLGGGL", "LGLLGG", "LGGLLG", "LGGGLL", "LGLGLG", "LGLGGL", "LGGLGL"};
    /**
     * Any character other than '1' becomes '1', so the input is expected to hold only '0' and '1'.
     */
    static String invert(String value) { StringBuilder builder = new StringBuilder(); for (char character : value.toCharArray()) builder.append(character == '1' ? '0' : '1'); return builder.toString(); }
    /**
     * Weights the digits 1,3,1,3… from the right, check digit included; for example "96385074"
     * gives 4+21+0+15+8+9+6+27 = 90, which is divisible by 10, so it is accepted.
     */
    static boolean valid(String value) {
        if (value == null || (value.length() != 8 && value.length() != 13) || !value.matches("[0-9]+")) return false;
        int total = 0; boolean odd = true;
        for (int i = value.length() - 1; i >= 0; i--) { total += (value.charAt(i) - '0') * (odd ? 1 : 3); odd = !odd; }
        return total % 10 == 0;
    }
    static String decode(String bits) {
        // 95 bits is 3 guard + 6×7 + 5 centre + 6×7 + 3 guard; 67 is the same layout with 4 digits
        // per half.
        int digits = bits.length() == 95 ? 6 : (bits.length() == 67 ? 4 : 0); if (digits == 0 || !bits.startsWith("101") || !bits.endsWith("101")) return null;
        // The centre guard starts at bit 45 for EAN-13 and at bit 31 for EAN-8.
        int center = 3 + digits * 7; if (!bits.substring(center, center + 5).equals("01010")) return null;
        StringBuilder left = new StringBuilder(); StringBuilder pattern = new StringBuilder(); StringBuilder right = new StringBuilder();
        for (int index = 0; index < digits; index++) {
            // Each left digit and the right digit at the same index are read together; the right
            // code is inverted so it can be looked up in LEFT_CODES.
            int offset = 3 + index * 7; String code = bits.substring(offset, offset + 7); String mirrored = invert(bits.substring(center + 5 + index * 7, center + 12 + index * 7));
            int leftValue = Arrays.asList(LEFT_CODES).indexOf(code);
            // A code missing from both tables leaves leftValue at -1, which the next check turns
            // into a null result.
            if (leftValue >= 0) { pattern.append('L'); } else { leftValue = Arrays.asList(G_CODES).indexOf(code); pattern.append('G'); }
            int rightValue = Arrays.asList(LEFT_CODES).indexOf(mirrored);
            if (leftValue < 0 || rightValue < 0) return null;
            left.append(leftValue); right.append(rightValue);
        }
        String result;
        // For example, the left pattern LGLLGG sits at index 4, so "4" is prepended to the 12
        // decoded digits to form 13.
        if (digits == 6) { int parity = Arrays.asList(PARITY_PATTERNS).indexOf(pattern.toString()); if (parity < 0) return null; result = parity + left.toString() + right; }
        else { if (!pattern.toString().equals("LLLL")) return null; result = left.toString() + right; }
        return valid(result) ? result : null;
    }
    static String row(byte[] raw, int offset, int count) {
        // Rows shorter than 100 pixels or outside the array bounds are rejected before any
        // reading.
        if (count < 100 || offset < 0 || offset + count > raw.length) return null;
        int minimum = 255, maximum = 0;
        for (int i = 0; i < count; i++) { int value = raw[offset + i] & 255; minimum = Math.min(minimum, value); maximum = Math.max(maximum, value); }
        // A row needs a spread of at least 60 grey levels; pixels below the midpoint of the
        // darkest and lightest values count as dark.
        if (maximum - minimum < 60) return null; int middle = (minimum + maximum) / 2; boolean[] dark = new boolean[count];
        for (int i = 0; i < count; i++) dark[i] = (raw[offset + i] & 255) < middle;
        String result = scan(dark); if (result != null) return result;
        // The reversed attempt lets a barcode that appears mirrored in the row still be read.
        boolean[] reversed = new boolean[count]; for (int i = 0; i < count; i++) reversed[i] = dark[count - 1 - i]; return scan(reversed);
    }
    static String scan(boolean[] dark) {
        int width = dark.length;
        // Starting at 1 keeps start-1 in bounds, and a candidate start must be a light-to-dark
        // edge.
        for (int start = 1; start < width - 10; start++) {
            // The start guard (bar, space, bar) gives an estimate of the module width.
            if (!dark[start] || dark[start - 1]) continue; int firstEnd = start; while (firstEnd < width && dark[firstEnd]) firstEnd++;
            int gapEnd = firstEnd; while (gapEnd < width && !dark[gapEnd]) gapEnd++;
            int secondEnd = gapEnd; while (secondEnd < width && dark[secondEnd]) secondEnd++;
            // The three guard elements span three modules, so a third of their total width
            // estimates one module.
            if (secondEnd >= width) continue; double unit = (secondEnd - start) / 3.0;
            // Modules must be at least 1.4 pixels wide, narrow enough that about 60 modules fit in
            // the row, and each guard element must be within 60% of the estimate.
            if (unit < 1.4 || unit > width / 60.0 || Math.abs((firstEnd - start) - unit) > .6 * unit || Math.abs((gapEnd - firstEnd) - unit) > .6 * unit || Math.abs((secondEnd - gapEnd) - unit) > .6 * unit) continue;
            // A light run of at least 4 modules must precede the start guard.
            int quietStart = start; while (quietStart > 0 && !dark[quietStart - 1]) quietStart--; if (start - quietStart < 4 * unit) continue;
            // Try EAN-13 (95 modules) and EAN-8 (67 modules) with slight scale variations.
            for (int modules : new int[]{95, 67}) for (int percent = -4; percent <= 4; percent++) {
                // percent from -4 to 4 scales the module width from 95% to 105% in 1.25% steps;
                // the projected end must stay inside the row and be at least 100 pixels from
                // start.
                double scale = unit * (1 + percent * .0125); int end = (int) Math.round(start + modules * scale); if (end >= width || end - start < 100) continue;
                // Each module is sampled at its centre; the index is clamped so rounding cannot
                // step past the last pixel.
                StringBuilder bits = new StringBuilder(modules); for (int bit = 0; bit < modules; bit++) bits.append(dark[Math.min(width - 1, (int) (start + (bit + .5) * scale))] ? '1' : '0');
                String result = decode(bits.toString()); if (result == null) continue;
                while (end < width && dark[end]) end++; int quiet = end; while (quiet < width && !dark[quiet]) quiet++;
                // A decode is accepted only if at least 3 modules of light follow the bar that
                // ends the symbol; light running to the row's edge also counts.
                if (quiet - end >= 3 * scale) return result;
            }
        }
        return null;
    }
}
