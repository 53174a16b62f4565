package com.torrazo.richclient;

import com.torrazo.richclient.control.FormControl;
import com.torrazo.richclient.data.Task;
import com.torrazo.richclient.event.RtEvent;
import com.torrazo.unipaas.management.gui.InternalEventItem;
import com.torrazo.unipaas.management.gui.OsCommandItem;
import com.torrazo.unipaas.management.gui.ProgramItem;

/**
 * Runs what a chosen menu item stands for: its program, its event or its OS command, as an event of the task in
 * whose context the form of the menu runs.
 */
public class WindowOpener {

	private static Task contextTask(FormControl form) {
		return (Task) form.getTask().getDefaultChild();
	}

	/** queues the event that runs the program of the menu item */
	public static void showWindow(Long formId, ProgramItem item, FormControl form, boolean forced) {
		ClientManager.getInstance().getExecutor().addEvent(new RtEvent(item, contextTask(form), forced), true);
	}

	/** queues the internal, system or user event of the menu item; ctlIndex is the component of its menu */
	public static void showWindowWithMessages(InternalEventItem item, FormControl form, int ctlIndex) {
		ClientManager.getInstance().getExecutor()
				.addEvent(new RtEvent(item, contextTask(form), ClientController.getFocusedControl(), ctlIndex), true);
	}

	/** queues the event that runs the OS command of the menu item */
	public static void showDialog(Long formId, OsCommandItem item, FormControl form) {
		ClientManager.getInstance().getExecutor().addEvent(new RtEvent(item, contextTask(form)), true);
	}
}
