package com.torrazo;

import java.nio.charset.Charset;
import java.nio.charset.spi.CharsetProvider;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;

/**
 * Test helper: Android (ICU) finds a charset by its name or alias ignoring case, '-', '_' and ' ',
 * so the code's Xml.Encoding.UTF_8.toString() ("UTF_8") names UTF-8 there; the JVM that runs the
 * tests does not. Registered in META-INF/services.
 */
public class AndroidCharsetNames extends CharsetProvider {

    @Override
    public Iterator<Charset> charsets() {
        return Collections.<Charset>emptyList().iterator();
    }

    @Override
    public Charset charsetForName(String name) {
        String wanted = key(name);
        for (Charset charset : Charset.availableCharsets().values()) {
            if (key(charset.name()).equals(wanted)) {
                return charset;
            }
            for (String alias : charset.aliases()) {
                if (key(alias).equals(wanted)) {
                    return charset;
                }
            }
        }
        return null;
    }

    private static String key(String name) {
        return name.replaceAll("[-_ ]", "").toLowerCase(Locale.ROOT);
    }
}
