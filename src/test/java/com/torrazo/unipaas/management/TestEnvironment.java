package com.torrazo.unipaas.management;

import com.torrazo.unipaas.ClientManager;
import com.torrazo.unipaas.management.gui.FieldFormatter;
import com.torrazo.unipaas.management.scan.CharSource;

/** Environment settings for the tests: European date mode, century 1920, '.' decimals, 10 significant numeric bytes. */
public class TestEnvironment implements CharSource {
    public char peekChar() { return 'E'; }            // language
    public char charAt(int env) { return 'E'; }       // date mode
    public int skipCount(int env) { return 1920; }    // century
    public char nextChar() { return ','; }            // thousands separator
    public char currentChar() { return '.'; }         // decimal separator
    public char lastChar() { return '/'; }            // date separator
    public char firstChar() { return ':'; }           // time separator
    public int position() { return 10; }              // significant numeric size
    public String text() { return "ISO-8859-1"; }     // encoding
    public int length2() { return 0; }
    public int offset() { return 0; }
    public boolean isAtEnd() { return false; }

    public static void install() {
        ClientManager.setEnvSettings(new TestEnvironment());
        FieldFormatter.reset();
    }
}
