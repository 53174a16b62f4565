/*
 * Base for objects that wrap a client view and tie themselves to it through the view's
 * ItemViewTag. The constructor makes sure the tag exists and registers the wrapper as the tag's
 * listener. Control views are created under the wrapped view, and release detaches the subclass's
 * disposer from the parent group.
 */
package com.torrazo.unipaas.gui.low;

import android.view.View;
import android.view.ViewGroup;

import com.torrazo.richclient.control.Control;
import com.torrazo.unipaas.gui.GuiEnums;

 abstract public class ViewWrapper {
	protected ViewRegistry registry = ViewRegistry.getInstance();
	protected long nativeHandle;
	public ViewGroup parentGroup;
	public View view;
	public ControlKey binding;	

	public abstract com.torrazo.ui.ViewWrapper getDisposer();

	public ViewWrapper(View view) {
		this.view = view;
		Object tag = view.getTag();
		// A view without a tag gets one here, so the cast and setListener below have a tag to work
		// on.
		if (tag == null)
			ViewHelper.initTag(view);
		
		ItemViewTag itemViewTag = (ItemViewTag) view.getTag();
		// Code that reads the tag's listener, such as ControlLayoutHelper.getViewControl, reaches
		// this wrapper through it.
		itemViewTag.setListener(this);
    }

	public View createView(Control node) {
		// Uses the creation command that the node reports.
		return createViewOfType(node, node.getCreateType());
	}
	
	public View createViewOfType(Control node, GuiEnums.ControlCommand cmd) {		
		View props = (View) ViewHelper.createControl(cmd, view, node);
		if (props == null)
			return null;

		((ItemViewTag) props.getTag()).enabled = true;
		// With enabled set, ControlLayoutHelper.isTrackable reports this view as not trackable.
		return props;
	}

	public void detachWrapper(com.torrazo.ui.ViewWrapper disposer) {
		if (disposer != null)
			disposer.destroy();
	}

	public static void clearChildren(ViewGroup parent) {
	}

	public void release() {
		if (parentGroup != null) {
			ItemViewTag parentTag = (ItemViewTag) parentGroup.getTag();
			// The disposer is destroyed only when the parent tag still holds this wrapper's
			// disposer. Clearing the value afterwards makes a second release do nothing.
			if (getDisposer() != null && parentTag.getValue() == getDisposer()) {
				detachWrapper(getDisposer());
				parentTag.setValue(null);
			}
		}		
	}

}
