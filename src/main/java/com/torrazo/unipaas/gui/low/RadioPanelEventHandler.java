/*
 * Turns a radio panel's selection into client notifications. On MOUSE_DOWN it reads the selected
 * segment index, stores it as the panel's tag text, records the clicked control name, and reports
 * the value and then an invoke to the hub at the bound position. Other events go to the shared
 * EventDispatcher.
 */
package com.torrazo.unipaas.gui.low;

import android.view.View;

import com.torrazo.richclient.SegmentedControl.MgRadioPanel;
import com.torrazo.richclient.control.Control;
import com.torrazo.support.MiscUtils;
import com.torrazo.unipaas.ClientEventHub;
import com.torrazo.unipaas.ClientManager;

import java.util.Dictionary;

public class RadioPanelEventHandler 
{
	private static RadioPanelEventHandler instance;

	public static RadioPanelEventHandler getInstance()
	{
		if (instance == null)
			instance = new RadioPanelEventHandler();
		return instance;
	}
	
	public void dispatchEvent(ControlEventDispatcher.EventType eventType, View sender, Dictionary data)
	{
		ViewRegistry registry = ViewRegistry.getInstance(); 
		MgRadioPanel radioBox = null;

		if (sender instanceof MgRadioPanel)
			radioBox = (MgRadioPanel)sender;
		else
			MiscUtils.checkCondition("Not a radio button event", false);
		
		ControlKey value = registry.getBinding(radioBox);
		if (value == null) // doesn't belong to our registry
			return;
		
		Control control = value.getControl();
		
		int index = 0;
		switch (eventType)
		{
		case MOUSE_DOWN:
			index = radioBox.getSelectedSegmentIndex();
			// The index becomes decimal text, for example segment 2 gives "2", used for both the
			// tag and the notification.
			String buffer = String.format("%d", (int)index);
			ViewHelper.setTagText(radioBox, buffer);
			// A missing control is recorded as an empty name.
			ClientManager.setClickedName(control == null ? "" : control.getControlName());
			ClientEventHub.notifyItemString(buffer, control, value.getPosition(), true);
			ClientEventHub.invokeControl(null, control, null, true, value.getPosition());
			break;
		default:
			EventDispatcher.getInstance().handleEvent(eventType, sender, data);
		}
	}
}
