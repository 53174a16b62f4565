package com.torrazo.richclient.SegmentedControl;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.prirara.java.elemnts.ContentAlignmentEnum.ContentAlignment;
import com.prirara.java.elemnts.Font;
import com.prirara.java.elemnts.ImageList;
import com.torrazo.controls.MgRadioButton;
import com.torrazo.unipaas.gui.low.ControlEventDispatcher.EventType;
import com.torrazo.unipaas.gui.low.RadioPanelEventHandler;

import java.util.ArrayList;

/**
 * The radio control: a row of radio buttons of which one is selected. A choice made by the
 * user is reported to the {@link RadioPanelEventHandler}; a selection set by the program is not.
 */
public class MgRadioPanel extends RadioGroup {

	private final boolean expand;
	private final ArrayList<String> items = new ArrayList<String>();
	private ContentAlignment alignment = ContentAlignment.MiddleLeft;
	private Font font;
	private ImageList imageList;
	private boolean imageWithoutText;
	private boolean buttonsEnabled = true;
	private boolean silent;

	/**
	 * @param expand when set the buttons share the width of the panel
	 */
	public MgRadioPanel(Context context, Boolean expand) {
		super(context);
		this.expand = expand != null && expand;
		setOrientation(LinearLayout.HORIZONTAL);
		setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (!silent && checkedId != View.NO_ID)
					RadioPanelEventHandler.getInstance().dispatchEvent(EventType.MOUSE_DOWN, MgRadioPanel.this, null);
			}
		});
	}

	/** Replaces the buttons by one button per item; the selected index is kept. */
	public void setItems(ArrayList<String> newItems) {
		int selected = getSelectedSegmentIndex();
		silent = true;
		removeAllViews();
		items.clear();
		items.addAll(newItems);
		for (int i = 0; i < items.size(); i++) {
			MgRadioButton button = new MgRadioButton(getContext());
			button.setId(View.generateViewId());
			addView(button, expand ? new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
					: new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}
		silent = false;
		applyStyle();
		setSelectedSegmentIndex(selected);
	}

	/** @return the index of the checked button, -1 when none is checked */
	public int getSelectedSegmentIndex() {
		for (int i = 0; i < getChildCount(); i++) {
			if (((MgRadioButton) getChildAt(i)).isChecked())
				return i;
		}
		return -1;
	}

	/** Checks the button at the given index (none when out of range) without reporting it. */
	public void setSelectedSegmentIndex(int index) {
		silent = true;
		if (index >= 0 && index < getChildCount())
			check(getChildAt(index).getId());
		else
			clearCheck();
		silent = false;
	}

	public void setEnableRadioButtons(boolean enabled) {
		buttonsEnabled = enabled;
		applyStyle();
	}

	public void setFont(Font font) {
		this.font = font;
		applyStyle();
	}

	public void setImageList(ImageList imageList) {
		this.imageList = imageList;
		applyStyle();
	}

	public void setIsImageButtonWithoutText(boolean imageWithoutText) {
		this.imageWithoutText = imageWithoutText;
		applyStyle();
	}

	public ContentAlignment getHorizontalContentAlignment() {
		return alignment;
	}

	public void setHorizontalContentAlignment(ContentAlignment alignment) {
		this.alignment = alignment;
		applyStyle();
	}

	public void setVerticalContentAlignment(ContentAlignment alignment) {
		this.alignment = alignment;
		applyStyle();
	}

	private void applyStyle() {
		for (int i = 0; i < getChildCount(); i++) {
			MgRadioButton button = (MgRadioButton) getChildAt(i);
			Drawable image = (imageList != null && i < imageList.size()) ? imageList.get(i) : null;
			button.setText(image != null && imageWithoutText ? "" : items.get(i));
			button.setCompoundDrawablesWithIntrinsicBounds(image, null, null, null);
			button.setGravity(alignment.getGravity());
			button.setEnabled(buttonsEnabled);
			if (font != null)
				font.applyTo(button);
		}
	}
}
