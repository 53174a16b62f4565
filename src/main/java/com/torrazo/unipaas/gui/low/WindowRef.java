/*
 * Holds a parent window reference, read back through getWindow, as in MenuEventHandler's registry
 * lookup.
 */
package com.torrazo.unipaas.gui.low;

import com.torrazo.richclient.control.ControlParent;

public class WindowRef {
    private ControlParent window;

    public WindowRef(ControlParent window) {
        this.window = window;
    }

    public ControlParent getWindow() {
        return window;
    }
}
