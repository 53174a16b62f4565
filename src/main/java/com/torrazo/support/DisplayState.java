/*
 * Keeps a process-wide display width, height and density in static fields that start at zero, plus
 * a separate initialized flag. Each setter stores its value and returns it. The flag changes only
 * through markInitialized, never goes back to false, and is not set by the setters.
 */
package com.torrazo.support;

/**
 * Holds display values and whether they have been initialized.
 */
public final class DisplayState {
    private static boolean initialized = false;
    private static double width = 0.0;
    private static double height = 0.0;
    private static double density = 0.0;

    public static boolean isInitialized() {
        return initialized;
    }

    public static double getWidth() {
        return width;
    }

    public static double getHeight() {
        return height;
    }

    public static double getDensity() {
        return density;
    }

    public static void markInitialized() {
        initialized = true;
    }

    public static double setWidth(double value) {
        width = value;
        return width;
    }

    public static double setHeight(double value) {
        height = value;
        return height;
    }

    public static double setDensity(double value) {
        density = value;
        return density;
    }
}
