package com.torrazo.controls;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * a subclass of {@link SwipeRefreshLayout} that doesn't allow the Magic programmer
 * to enable/disable it at will. ({@link MgSwipeRefreshLayout#setEnabled(boolean)} passes
 * true to super only if magic-enabled is set too)
 */
public class MgSwipeRefreshLayout extends SwipeRefreshLayout {
	
	private boolean magicEnabled = false;

	public MgSwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public boolean getMagicEnabled() {
		return magicEnabled;
	}

	public void setMagicEnabled(boolean enabled) {
		this.magicEnabled = enabled;
	}

	@Override
    public void setEnabled(boolean enabled) {
    	// Passes true only when both flags are true. Calling setMagicEnabled alone does not
    	// re-enable the view; setEnabled must be called again afterwards.
    	super.setEnabled(enabled & magicEnabled);
    } 
}
