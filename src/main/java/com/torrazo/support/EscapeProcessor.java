package com.torrazo.support;

/**
 * Turns the backslash escapes of a text into the characters they stand for:
 * \n, \r, \t, \\, \" and \' and \\uXXXX. An unknown escape is kept as written.
 */
public class EscapeProcessor {

    public static boolean needsProcessing(String str) {
        return str != null && str.indexOf('\\') >= 0;
    }

    public void process(String src, StringBuilder dest) {
        int len = src.length();
        for (int i = 0; i < len; i++) {
            char ch = src.charAt(i);
            if (ch != '\\' || i + 1 == len) {
                dest.append(ch);
                continue;
            }
            char next = src.charAt(++i);
            switch (next) {
            case 'n': dest.append('\n'); break;
            case 'r': dest.append('\r'); break;
            case 't': dest.append('\t'); break;
            case '\\':
            case '"':
            case '\'': dest.append(next); break;
            case 'u':
                if (i + 4 < len && isHex(src, i + 1, i + 5)) {
                    dest.append((char) Integer.parseInt(src.substring(i + 1, i + 5), 16));
                    i += 4;
                    break;
                }
            default: dest.append(ch).append(next); break;
            }
        }
    }

    private static boolean isHex(String s, int from, int to) {
        for (int i = from; i < to; i++) {
            if (Character.digit(s.charAt(i), 16) < 0)
                return false;
        }
        return true;
    }
}
