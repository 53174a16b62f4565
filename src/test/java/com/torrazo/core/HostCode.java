package com.torrazo.core;

/** Code of the host app that a program calls from an expression (CallJava). */
public class HostCode {
    public static String repeat(String text, int times) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < times; i++) sb.append(text);
        return sb.toString();
    }
}
