/*
 * Keeps a gradient style and start and end colors for one target and builds gradient backgrounds
 * for it. Changing the style or colors asks the target to refresh through BackgroundTarget, but
 * only when canApplyGradient holds. applyBackground turns the stored state into
 * CustomBackgroundDrawable instances and installs them by target type.
 */
package Controls.com.torrazo.support;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

import com.torrazo.controls.CustomBackgroundDrawable;
import com.torrazo.controls.MgButton;
import com.torrazo.unipaas.env.MgColor;
import com.torrazo.unipaas.gui.GuiEnums.GradientStyle;
import com.torrazo.unipaas.gui.low.ButtonControl;
import com.torrazo.unipaas.gui.low.GuiControl;
import com.torrazo.unipaas.gui.low.GuiUtils;

public class BackgroundController {
	GradientStyle gradientType;
	MgColor startColor, endColor;
	Object target;

	public BackgroundController(Object target) {
		this.gradientType = GradientStyle.NONE;
		this.startColor = null;
		this.endColor = null;
		this.target = target;
	}

	public void setTarget(Object target) {
		this.target = target;
	}

	public GradientStyle getGradientType() {
		return gradientType;
	}

	public void setGradientType(GradientStyle value) {
		gradientType = value;
		if (canApplyGradient())
			notifyTarget(target);
	}

	public MgColor getStartColor() {
		return startColor;
	}

	public MgColor getEndColor() {
		return endColor;
	}
	public void setColors(MgColor colorFrom, MgColor colorTo) {
		startColor = colorFrom;
		endColor = colorTo;
		if (canApplyGradient())
			notifyTarget(target);
	}

	/**
	 * True only when the style is not NONE, maps to an orientation and the start color is set.
	 */
	public boolean canApplyGradient() {
		return getGradientType() != GradientStyle.NONE && getStartColor() != null
				&& GradientStyle.toOrientation(getGradientType()) != null;
	}
	
    public void applyBackground(int borderWidth, int cornerRadius, int borderColor) {
		GradientDrawable.Orientation colorOrientation;
		colorOrientation = GradientStyle.toOrientation(getGradientType());
		MgColor mgColorFrom = getStartColor();
		MgColor mgColorTo = getEndColor();
		// Both colors must be set, since each is read for its channels; Color.rgb makes them fully
		// opaque and drops any alpha.
		int colorFrom = Color.rgb(mgColorFrom.getRed(), mgColorFrom.getGreen(), mgColorFrom.getBlue());
		int colorTo = Color.rgb(mgColorTo.getRed(), mgColorTo.getGreen(), mgColorTo.getBlue());
		
		Object target = this.target;
		// The type tests run in order, so a button gets a state list and a target matching no test
		// is left unchanged.
		if (target instanceof MgButton || target instanceof ButtonControl) {
			// Pressed and focused states swap the two colors. The empty state set matches any
			// state, so it is added last as the fallback.
			StateListDrawable stateDrawable = new StateListDrawable();
	        stateDrawable.addState(new int[] { android.R.attr.state_pressed }, new CustomBackgroundDrawable(colorTo, colorFrom, colorOrientation, borderWidth, cornerRadius, borderColor, target));
	        stateDrawable.addState(new int[] { android.R.attr.state_focused }, new CustomBackgroundDrawable(colorTo, colorFrom, colorOrientation, borderWidth, cornerRadius, borderColor, target));
	
	        stateDrawable.addState(new int[] {  }, new CustomBackgroundDrawable(colorFrom, colorTo, colorOrientation, borderWidth, cornerRadius, borderColor, target));
	        if (target instanceof MgButton)
	            GuiUtils.setBackgroundCompat(((MgButton)target), stateDrawable);
			else {
	            ((ButtonControl)target).setImage(stateDrawable);
	        }
		} else if (target instanceof View) {
				GuiUtils.setBackgroundCompat((View) target,
						new CustomBackgroundDrawable (colorFrom, colorTo, colorOrientation, borderWidth, cornerRadius, borderColor, target));
		} else if (target instanceof GuiControl) {
				((GuiControl) target).setImage(new CustomBackgroundDrawable (colorFrom, colorTo, colorOrientation, borderWidth, cornerRadius, borderColor, target));
		}
	}
	
	/**
	 * Targets that do not implement BackgroundTarget are not notified.
	 */
	private void notifyTarget(Object target) {
		if (target instanceof BackgroundTarget)
			((BackgroundTarget) target).refresh();
	}
}
