package com.torrazo.controls;

import android.content.Context;
import android.widget.FrameLayout;

import com.torrazo.unipaas.gui.low.ItemViewTag;

/**
 * A page of a tab control; the tab control's fragments show its container view.
 */
public class TabPage extends ControlBase {

	private final MgTabControl tabControl;

	public TabPage(Context context, MgTabControl tabControl) {
		super(context);
		this.tabControl = tabControl;
		setTag(new ItemViewTag());
		initialize();
	}

	public MgTabControl getTabControl() {
		return tabControl;
	}

	@Override
	public void initialize() {
		createWallpaper();
		setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)); // a page fills its fragment's frame
	}

	@Override
	public void release() {
		clearControls();
	}

	@Override
	protected void layoutContent() {
		requestLayout();
	}

	@Override
	public void refresh() {
		invalidate();
	}
}
