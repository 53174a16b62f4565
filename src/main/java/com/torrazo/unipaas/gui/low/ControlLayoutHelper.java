/*
 * Computes placement layout for Android views and client GuiControl items by filling in the hooks
 * of PlacementLayout. Items can be raw Views, whose placement, bounds and enabled flag live in
 * their ItemViewTag, or GuiControl objects, whose placement is a field and whose bounds come from
 * the base class. measureContent grows the content size from visible children, skipping
 * wallpapers. When an item is reset, the focused control's wrapper re-checks its view.
 */
package com.torrazo.unipaas.gui.low;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.prirara.java.elemnts.Holder;
import com.torrazo.controls.TableControl;
import com.torrazo.controls.Wallpaper;
import com.torrazo.support.MiscUtils;
import com.torrazo.ui.ListeningViewWrapper;
import Controls.com.torrazo.ControlGroup;
import Controls.com.torrazo.LayoutHost;
import Controls.com.torrazo.PlacementLayout;
import Controls.com.torrazo.Placement;

/**
 * Placement layout for the views and controls of the Android client.
 */
public class ControlLayoutHelper extends PlacementLayout {
	
	public ControlLayoutHelper(View hostView, Rect parentDisplayRect, boolean isTable) {
		super(hostView, parentDisplayRect, isTable);
	}

	@Override
	protected ControlGroup getLayoutInfo(View v) {
		// Returns null when the view has no tag, or when its tag's listener is not a ViewControl.
		ViewControl outerForm = getViewControl(v);
		return (outerForm != null) ? outerForm.getController() : null;
	}	

	@Override
	protected void measureContent(ViewGroup view, Holder<Integer> maxWidth, Holder<Integer> maxHeight) {
		for (int i = 0; i < view.getChildCount(); i++) {
			View child = view.getChildAt(i);

			if (isVisibleChild(view, child) && !(child instanceof Wallpaper)) {
				// NOTE: Wallpapers do not take part in determining the maximum
				// measurement.
				Rect rect = ViewHelper.getAbsoluteBounds(child);
				// Each visible child pushes the maximum out to its right and bottom edges. For
				// example, a child at left 10 with width 50 raises maxWidth to at least 60.
				maxWidth.value = Math.max(maxWidth.value, rect.left + rect.width());
				maxHeight.value = Math.max(maxHeight.value, rect.top + rect.height());
			}
		}
	}

	@Override
	protected LayoutHost findTableLayout(TableControl table) {
		return ViewHelper.getTableModel(table);
	}
	
	@Override
	protected boolean isPlaceable(Object item) {
		// Placeability is the same test as isTrackable.
		return isTrackable(item);
	}
	
	@Override
	protected void resetItem(Object item) {
		super.resetItem(item);

		// Requires a GuiControl whose delegate is a FocusHelper; any other item fails the cast.
		FocusHelper focusManager = (FocusHelper) ((GuiControl)item).getDelegate();
		// The wrapper re-checks its view only while the focused view belongs to this control.
		if (focusManager.getFocusedView() != null) {
			ListeningViewWrapper wnd = focusManager.getActiveControl();
			if (wnd != null)
				wnd.checkView();
		}
	}
	
	@Override
	protected Placement getItemSpec(Object item) {
		Placement result = null;
		
		if (item instanceof View) {
			View v = (View) item;
			// Views without a tag have no placement, so null is returned for them.
			if (v.getTag() != null)
				result = ((ItemViewTag) v.getTag()).placement;
		} else if (item instanceof GuiControl)
			result = ((GuiControl)item).placement;
		
		return result; 
	}
	
	@Override
	protected Rect getItemRect(Object item) {
		Rect result = new Rect();
		
		if (item instanceof View) {
			result = ViewHelper.getAbsoluteBounds((View) item);
		} else if (item instanceof GuiControl) {
			result = super.getItemRect(item);
		} else {
			// Items that are neither a View nor a GuiControl fail this assertion.
			MiscUtils.assertTrue(false);
		}
		
		return result;
	}

	private boolean isVisibleChild(View parent, View child) {
		// If the View is not visible, then it shouldn't count.
		return (child.getVisibility() == View.VISIBLE);
	}

	ViewControl getViewControl(View v) {
		// Only a listener of type ViewControl counts; any other tag or listener yields null.
		return (v.getTag() != null) && (((ItemViewTag) v.getTag()).getListener() instanceof ViewControl) ? (ViewControl) ((ItemViewTag) v
				.getTag()).getListener() : null;
	}
	
	boolean isTrackable(Object o) {
		View v = (o instanceof View) ? (View) o : null;
		// True for non-View items, for views without an ItemViewTag, and for views whose tag has
		// enabled set to false.
		return ((v == null) || !(v.getTag() instanceof ItemViewTag) || (((ItemViewTag) v.getTag()).enabled == false));
	}
}
