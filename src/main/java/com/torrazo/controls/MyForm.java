package com.torrazo.controls;

import android.app.Activity;
import android.content.Context;

import Controls.com.torrazo.support.Checkable;
import Controls.com.torrazo.support.IBackColor;

import com.torrazo.unipaas.env.MgColor;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.gui.low.ControlEventDispatcher.EventType;
import com.torrazo.unipaas.gui.low.ControlKey;
import com.torrazo.unipaas.gui.low.FormEventHandler;
import com.torrazo.unipaas.gui.low.ViewHelper;
import com.torrazo.unipaas.gui.low.ViewRegistry;
import com.torrazo.unipaas.management.gui.BaseForm;

/**
 * The Android view of a form. Its content is wrapped in a vertical and a horizontal scroll
 * container, so a form bigger than its window scrolls; the outer container is the container view.
 */
public class MyForm extends ControlBase implements Checkable, IBackColor {

	/** Set when the form is closed before its window opened: the window then closes on opening. */
	public boolean finishing;

	private boolean checked;

	private MgVerticalScroll verticalScroll;
	private MgHorizontalScroll horizontalScroll;

	public MyForm(Context context, boolean emptyWindowMode) {
		super(context);
		setEmptyWindowMode(emptyWindowMode);
		setWillNotDraw(false);
	}

	@Override
	public void initialize() {
		createWallpaper();
		verticalScroll = new MgVerticalScroll(getContext());
		horizontalScroll = new MgHorizontalScroll(getContext());
		verticalScroll.addView(horizontalScroll);
		horizontalScroll.addView(this);
		setContainerView(verticalScroll);
	}

	/** Runs the placement layout of the form. */
	public void applyLayout() {
		FormEventHandler.getInstance().handleEvent(EventType.PLACEMENT_LAYOUT, this, null);
	}

	/** Before the content is resized the form is scrolled back to its origin. */
	public void prepareResize() {
		if (verticalScroll != null) {
			verticalScroll.scrollTo(0, 0);
			horizontalScroll.scrollTo(0, 0);
		}
	}

	/** @return true when the window of the form was opened as a popup */
	public boolean isDialog() {
		return getContext() instanceof Activity && ((Activity) getContext()).getIntent().getBooleanExtra("isPopup", false);
	}

	/** @return true when the form bound to this view is a top level form */
	public boolean isTopLevel() {
		BaseForm form = getBaseForm();
		return form != null && form.isTopLevel();
	}

	/** @return the startup position of the form bound to this view */
	public GuiEnums.WindowPosition getStartupPosistion() {
		BaseForm form = getBaseForm();
		return form != null ? GuiEnums.WindowPosition.fromValue(form.findItem(275).getValueInt()) : GuiEnums.WindowPosition.WIN_POS_DEFAULT;
	}

	private BaseForm getBaseForm() {
		ControlKey key = ViewRegistry.getInstance().getBinding(this);
		return key != null && key.getWindow() instanceof BaseForm ? (BaseForm) key.getWindow() : null;
	}

	/** Releases the controls and the images of the form. */
	public void dispose() {
		release();
	}

	@Override
	public void release() {
		clearControls();
		if (wallpaper != null)
			wallpaper.setImageDrawable(null);
	}

	@Override
	protected void layoutContent() {
		requestLayout();
	}

	@Override
	public void refresh() {
		invalidate();
	}

	/** The form's own long press opens the context menu of its wallpaper, which stands for the form (EmptyWindow.onCreateContextMenu). */
	@Override
	public boolean showContextMenu() {
		return wallpaper.showContextMenu();
	}

	/** The form's color (property 51); EmptyWindow's layout listener copies it onto the window. */
	@Override
	public void setBackColor(MgColor color) {
		setBackgroundColor(ViewHelper.toArgb(color, true));
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
