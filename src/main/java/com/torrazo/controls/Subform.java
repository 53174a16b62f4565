package com.torrazo.controls;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import Controls.com.torrazo.support.IPressable;

import com.torrazo.unipaas.gui.low.ControlEventDispatcher.EventType;
import com.torrazo.unipaas.gui.low.FormEventHandler;

/**
 * The view of a subform: its content is wrapped in a vertical and a horizontal scroll container,
 * and the outer container is placed in the parent view.
 */
public class Subform extends ControlBase implements IPressable {

	/** Set when a layout was asked for before the placement layout of the subform existed. */
	public boolean layoutPending;

	/** The rectangle the subform was last placed in. */
	public final Rect layoutRect = new Rect();

	private final View parentView;

	public Subform(Activity activity, View parent) {
		super(activity);
		parentView = parent;
	}

	@Override
	public void initialize() {
		createWallpaper();
		MgVerticalScroll verticalScroll = new MgVerticalScroll(getContext());
		MgHorizontalScroll horizontalScroll = new MgHorizontalScroll(getContext());
		verticalScroll.addView(horizontalScroll);
		horizontalScroll.addView(this);
		setContainerView(verticalScroll);
		if (parentView instanceof ViewGroup)
			((ViewGroup) parentView).addView(verticalScroll);
	}

	/** Runs the placement layout of the subform. */
	public void triggerLayout() {
		FormEventHandler.getInstance().handleEvent(EventType.PLACEMENT_LAYOUT, this, null);
	}

	/**
	 * A press no handler took goes on as the subform's long press
	 * (GuiCommandProcessor.processPressEvent); it has no long-press handler of its own to hold
	 * it back, and no context menu (EmptyWindow.onCreateContextMenu).
	 */
	@Override
	public void setPressEventPending(boolean pending) {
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
