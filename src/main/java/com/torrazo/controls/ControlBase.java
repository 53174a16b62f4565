package com.torrazo.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import Controls.com.torrazo.ControlWrapper;
import Controls.com.torrazo.PlacedControl;

import com.prirara.java.elemnts.BorderStyleHolder;
import com.torrazo.core.CoreApplication;
import com.torrazo.core.EmptyWindow;
import com.torrazo.unipaas.gui.low.GuiControl;
import com.torrazo.unipaas.gui.low.ItemViewTag;
import com.torrazo.unipaas.gui.low.ViewControl;
import com.torrazo.unipaas.gui.low.ViewHelper;
import com.torrazo.unipaas.gui.low.ViewRegistry;
import com.torrazo.unipaas.gui.low.ViewWrapper;
import com.torrazo.unipaas.gui.low.LineControl;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * base class for all android views
 */
public abstract class ControlBase extends RelativeLayout implements Observer {
  protected Wallpaper wallpaper = null;

	/**
	 * This defaults to the control itself. The scroll walks in growHeight and growWidth stop at
	 * this view's parent.
	 */
	private ViewGroup containerView;
	private TableControl table = null;
	private boolean emptyWindowMode;

	public boolean wantsFocus;

	// minimum sizes last set on the view
	public int minHeight;
	public int minWidth;

	protected BorderStyleHolder.BorderStyle alignment = BorderStyleHolder.BorderStyle.None;

	// constructor
	public ControlBase(Context context) {
		super(context);
		this.containerView = this;
		// Only an EmptyWindow host registers this control for form notifications. Each
		// notification leads to refresh through update.
		if (context instanceof EmptyWindow)
			((EmptyWindow) context).formObservable.addObserver(this);
	}

	public ViewGroup getContainerView() {
		return containerView;
	}

	// set the parent of the subitems
	public void setContainerView(ViewGroup containerView) {
		this.containerView = containerView;
		// Content is laid out again at once, so the new container must be ready before this call.
		layoutContent();
	}

	public void setTable(TableControl table) {
		this.table = table;
	}

	public boolean hasTable() {
		return table != null;
	}
	
	/**
	 * Sets the empty window mode; when set, the hosting EmptyWindow is passed on.
	 */
	public void setEmptyWindowMode(boolean emptyWindowMode){
		this.emptyWindowMode = emptyWindowMode;
		
		if (this.emptyWindowMode && getContext() instanceof EmptyWindow) {
			ViewHelper.castToForm((EmptyWindow)getContext());
		}
	}
	
	public boolean isEmptyWindowMode() {
		return emptyWindowMode;
	}
	
	/**
	 * Processes setMinimumHeight functionality of the API
	 * @param minHeight
	 */
	public void setMinimumHeight(int minHeight) {
		super.setMinimumHeight(minHeight);
		// The value is also kept in a public field, so callers can read the last minimum set on
		// the view.
		this.minHeight = minHeight;
	}
	
	/**
	 * Processes setMinimumWidth functionality of the API
	 * @param minWidth
	 */
	public void setMinimumWidth(int minWidth) {
		super.setMinimumWidth(minWidth);
		this.minWidth = minWidth;
	}

	abstract public void initialize();

	abstract public void release();

	/**
	 * lays out the content; called when the container view is set
	 */
	protected abstract void layoutContent();

	/**
	* create and render the wallpaper
	*/
	public void createWallpaper() {
		wallpaper = new Wallpaper(getContext(), this);
	}

	public ImageView getWallpaper() {
		return wallpaper;
	}

	/**
	 * Get the control's items
	 * 
	 * @return the items of the view's ViewControl, or null
	 */
	ArrayList<ControlWrapper> getControls() {
		ViewControl viewControl = null;
		// Any non-null tag is cast to ItemViewTag, so a tag of another type throws
		// ClassCastException.
		if (getTag() != null && ((ItemViewTag) getTag()).getListener() instanceof ViewControl)
			viewControl = (ViewControl) ((ItemViewTag) getTag()).getListener();

		// Returns null when there is no tag or the listener is not a ViewControl.
		return ((viewControl != null) ? viewControl.getItems() : null);
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		ArrayList<ControlWrapper> items = getControls();
		if (items != null && items.size() > 0) {
			// Every item must be a GuiControl. Items are drawn after the control's own content.
			for (ControlWrapper w : items) {
				((GuiControl)w).draw2(canvas);
			}
		}
	}
	
	/**
	 * clear the controls from the view, have to nullify every reference to be
	 * able to collect it
	 */
	public void clearControls() {
		ViewWrapper viewWrapper = ViewHelper.getTagData(this);
		if (viewWrapper != null) {
			// Links are cut in both directions, so the view and its items do not keep each other
			// reachable.
			viewWrapper.view = null;

			ArrayList<ControlWrapper> items = getControls();
			if (items != null) {
				// Each item must be a LineControl whose delegate is a PlacedControl, or the casts
				// throw.
				for (ControlWrapper w : items) {
					((PlacedControl)w.getDelegate()).control = null;
					((LineControl)w).getControlState().listener = null;
					((LineControl)w).getControlState().control = null;
					w.setDelegate(null);
					
					// Unregisters the item's control from ViewRegistry.
					ViewRegistry.getInstance().remove(((LineControl)w).getControl());
				}
				// The list is cleared after the loop, so it is not changed while being iterated.
				getControls().clear();
			}
		}
	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);

		if (gainFocus) {
			InputMethodManager imm = (InputMethodManager) CoreApplication
					.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
			// Gaining focus always hides the soft keyboard for this window.
			imm.hideSoftInputFromWindow(getApplicationWindowToken(), 0);
		}
	}
	
	/*
	 * Receive notification about changes of an observable (data or an item).
	 */
	public void update(Observable observable, Object data) {
		// Any change, whatever the data, leads to a full refresh.
		refresh();
	}
	
	/**
	 * Fill the view's contents
	 */
	public abstract void refresh();

	/**
	 * Called when the size of the content changes: the drawn items are refreshed for the new size.
	 */
	public void onSizeChanging() {
		refresh();
	}

	/**
	 * The content grew taller: the vertical scroll containers up to the container view fill their viewport.
	 */
	public void growHeight() {
		// Walks the ancestors up to, but not including, the container view's parent. The walk
		// stops early at a parent that is not a View, such as the view root.
		for (ViewParent p = getParent(); p instanceof View && p != containerView.getParent(); p = p.getParent())
			if (p instanceof ScrollView)
				applyScrollFix(p);
	}

	/**
	 * The content grew wider: the horizontal scroll containers up to the container view fill their viewport.
	 */
	public void growWidth() {
		for (ViewParent p = getParent(); p instanceof View && p != containerView.getParent(); p = p.getParent())
			if (p instanceof HorizontalScrollView)
				applyScrollFix(p);
	}

	 // resize wallpaper when the layout params change
	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) {
		super.setLayoutParams(params);
		if (getWallpaper() != null) {
			// The wallpaper gets the same width and height as the control, including the
			// MATCH_PARENT and WRAP_CONTENT constants.
			LayoutParams lp = new LayoutParams(params.width, params.height);
			getWallpaper().setLayoutParams(lp);
		}
	}

	/**
	 * Disables fading edges and fills the viewport of scroll views.
	 */
	protected void applyScrollFix(Object view) {
		if (view instanceof ScrollView) {
			ScrollView scrollView = ((ScrollView) view);
			// A zero fading edge removes edge shading. Fill viewport stretches the child to at
			// least the viewport's size.
			scrollView.setFadingEdgeLength(0);
			scrollView.setFillViewport(true);
		}
		else if (view instanceof HorizontalScrollView) {
			HorizontalScrollView scrollView = ((HorizontalScrollView) view);
			scrollView.setFadingEdgeLength(0);
			scrollView.setFillViewport(true);
		}
	}
	
	/**
	 * Measures the view exactly to the size of its layout params.
	 */
	@Override
	  protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		// The parent's constraints are ignored. Layout params must be set before the first measure
		// pass.
		super.onMeasure(
			View.MeasureSpec.makeMeasureSpec(getLayoutParams().width, View.MeasureSpec.EXACTLY),
			View.MeasureSpec.makeMeasureSpec(getLayoutParams().height, View.MeasureSpec.EXACTLY));
	  }

	/**
	 * Reports focus as taken without passing it on to descendants.
	 */
	@Override
	protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
		return true;
	}
}
