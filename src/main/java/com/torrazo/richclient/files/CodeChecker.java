/*
 * Classifies integer codes: any value of 1000 or more, or exactly 559, is special.
 */
package com.torrazo.richclient.files;

public class CodeChecker {

    public static boolean isSpecialCode(final int code) {
        return ((code >= 1000) ||
                (code == 559)
                );
    }
}
