package com.torrazo.support;

import android.view.View;

import com.torrazo.unipaas.gui.low.ControlKey;
import com.torrazo.unipaas.gui.low.ViewRegistry;
import com.torrazo.unipaas.management.gui.ControlProperty;

public class ViewLookup {

    /// <summary> Returns the control bound to the specified view, or null if
            /// the view is not bound.</summary>
    public static ControlProperty findGuiPanel(View view) {
        // Returns null for unbound views; a bound control of another type throws
        // ClassCastException at the cast.
        ControlKey control = ViewRegistry.getInstance().getBinding(view);
        return control != null ? (ControlProperty)control.getControl() : null;
    }
}
