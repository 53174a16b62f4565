/*
 * View wrapper that adds a public ViewListener field for callers to assign.
 */
package com.torrazo.ui;

import android.view.View;

public class ListeningViewWrapper extends ViewWrapper{

	public ViewListener listener;
	public ListeningViewWrapper(View rootView) {
		super(rootView);
	}
	
	
	
	
	
	
	
	
}
