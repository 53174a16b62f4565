/*
 * Links a GuiControl to its containing ViewControl for focus tracking and placement change
 * notices. A focused view or active wrapper exists only while the control reports isText(). Even
 * then, the renderer's view counts as focused only if its tag binding points back to this same
 * control. Change notices with refresh set invalidate the control.
 */
package com.torrazo.unipaas.gui.low;

import android.view.View;

import Controls.com.torrazo.Marker;
import Controls.com.torrazo.PlacedControl;
import com.torrazo.ui.ListeningViewWrapper;
import com.torrazo.ui.ViewListener;

public class FocusHelper extends PlacedControl implements Marker, ViewListener {
	private ViewControl ownerForm;
	  
	private boolean hasActiveForm() {
		// Every focus query below is gated on this check.
		return ((GuiControl) control).getControl().isText();
	}
	
	public FocusHelper(GuiControl control) {
		super(control, ((ViewControl) control.getContainer()).getController());
		ownerForm = (ViewControl) control.getContainer();
	}

	@Override
	public void notifyChanged(boolean refresh) {
		if (refresh)
			((GuiControl) control).invalidate(false);
	}
	
	public View getFocusedView() {
		if (!hasActiveForm())
			return null;

		View result = getActiveControl().getView();
		if (result != null) {
			ControlKey ctrlKey = ViewRegistry.getInstance().getBinding(result);
			// The renderer is shared by the form, so its current view may be bound to a different
			// control or to none; null is returned in both cases.
			if (ctrlKey == null || ((GuiControl) control).getControl() != ctrlKey.getControl())// view belongs to another control
				result = null;
		}
		
		return result;
	}

	public ListeningViewWrapper getActiveControl() {
		return hasActiveForm() ? ownerForm.renderer : null;
	}

}
