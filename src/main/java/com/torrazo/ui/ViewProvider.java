package com.torrazo.ui;

import android.view.View;

/**
 * Something that holds a view.
 */
public interface ViewProvider {
	View getView();
}
