package com.selbevia.bazarkg.helpers;

/**
 * Base64 decoding for the token's payload. Both the standard and the URL-safe alphabet are read,
 * padding is optional and whitespace is skipped.
 */
public class Base64 {

    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    /**
     * Throws NumberFormatException on a character outside both alphabets or a dangling single
     * character at the end.
     */
    public static byte[] decodeFast(String s) {
        byte[] out = new byte[s.length() * 3 / 4 + 3];
        int len = 0, bits = 0, count = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '=') break;
            if (Character.isWhitespace(c)) continue;
            int v = ALPHABET.indexOf(c == '-' ? '+' : c == '_' ? '/' : c);
            if (v < 0) throw new NumberFormatException("Not a Base64 character: " + c);
            bits = (bits << 6) | v;
            if (++count == 4) {
                out[len++] = (byte) (bits >> 16);
                out[len++] = (byte) (bits >> 8);
                out[len++] = (byte) bits;
                bits = 0;
                count = 0;
            }
        }
        if (count == 1) throw new NumberFormatException("Truncated Base64 input");
        if (count == 2) {
            out[len++] = (byte) (bits >> 4);
        } else if (count == 3) {
            out[len++] = (byte) (bits >> 10);
            out[len++] = (byte) (bits >> 2);
        }
        byte[] result = new byte[len];
        System.arraycopy(out, 0, result, 0, len);
        return result;
    }
}
