package com.torrazo.controls;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.ToggleButton;

import com.prirara.java.elemnts.ImageList;

/**
 * A push button that toggles between checked and unchecked on every click.
 */
public class MgTwoStateButton extends ToggleButton {

	// image list positions of the button states
	private static final int SELECTED = 1, DISABLED = 2, NORMAL = 3;

	private ImageList imageList;

	public MgTwoStateButton(Context context) {
		super(context);
	}

	public ImageList getImageList() {
		return imageList;
	}

	/**
	 * Shows the images of the list as the button background: the selected image while checked,
	 * the disabled image while disabled, the normal image otherwise.
	 */
	public void setImageList(ImageList images) {
		imageList = images;
		if (images == null || images.size() == 0)
			return;
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] {-android.R.attr.state_enabled}, image(DISABLED));
		states.addState(new int[] {android.R.attr.state_checked}, image(SELECTED));
		states.addState(new int[] {}, image(NORMAL));
		setBackgroundDrawable(states);
	}

	private Drawable image(int index) {
		Drawable d = index < imageList.size() ? imageList.get(index) : null;
		return d != null ? d : imageList.get(0);
	}
}
