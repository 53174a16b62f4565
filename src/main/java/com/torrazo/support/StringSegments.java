package com.torrazo.support;

public class StringSegments {

    private static String[] segments = new String[13];
    private static String[] altSegments = new String[8];

    public static String[] segmentsOf(final String inputString) {

        if (segments[0] == null) {
            if (null == inputString) {
                for (int i = 0; i < segments.length; i++) {
                    segments[i] = MonthLengths.defaultSegments[i];
                }
            } else {
                segments[0] = MonthLengths.defaultSegments[0];
                for (int i = 1; i < segments.length; i++) {
                    if (i * 10 >= inputString.length()) {
                        segments[i] = inputString.substring((i - 1) * 10);
                        while (10 - segments[i].length() > 0) {
                            segments[i] = segments[i] + ' ';
                        }
                    } else {
                        segments[i] = inputString.substring((i - 1) * 10, i * 10);
                    }
                }
            }
        }
        return segments;
    }

    public static String[] altSegmentsOf(final String inputString) {
        if (altSegments[0] == null) {
            if (null == inputString) {
                for (int i = 0; i < altSegments.length; i++) {
                    altSegments[i] = MonthLengths.altDefaultSegments[i];
                }
            } else {
                altSegments[0] = MonthLengths.altDefaultSegments[0];
                for (int i = 1; i < altSegments.length; i++) {
                    if (i * 10 >= inputString.length()) {
                        altSegments[i] = inputString.substring((i - 1) * 10);
                        while (10 - altSegments[i].length() > 0) {
                            altSegments[i] = altSegments[i] + ' ';
                        }
                    } else {
                        altSegments[i] = inputString.substring((i - 1) * 10, i * 10);
                    }
                }
            }
        }
        return altSegments;
    }

}
