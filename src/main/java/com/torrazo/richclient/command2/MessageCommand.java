/*
 * Shows a server message on the client and then acknowledges it. setRecord picks a task,
 * optionally logs the text, and shows the text as a dialog for display 'B' or as the task's error
 * for 'S'. It then has the task's client view execute with no tasks or commands. prepareText and
 * applyResult are hooks: the dialog path gets caption and flags from prepareText, shows the
 * dialog, and passes its result to applyResult, which does nothing here.
 */
package com.torrazo.richclient.command2;

import com.prirara.java.elemnts.Holder;
import com.prirara.java.elemnts.StringHelper;
import com.torrazo.support.Logger;
import com.torrazo.support.LabelKeys;
import com.torrazo.markup.XmlCursor;
import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.ServerConnection;
import com.torrazo.richclient.argument.ValueListener;
import com.torrazo.richclient.control.FormControl;
import com.torrazo.richclient.data.MGDataRegistry;
import com.torrazo.richclient.data.Task;
import com.torrazo.richclient.files.CsvFieldExtractor;
import com.torrazo.unipaas.PropertyDispatcher;

/**
 * Parent Command: Responsible for displaying a message box.<br>
 */
public class MessageCommand  extends BaseCommand {

	String callingTaskName;
	String text;
	char display = '\0';
	char mode = '\0';
	boolean errorLogAppend;
	protected String title;

	boolean ack = true;
	

	@Override
	public void setRecord(ValueListener valueListener) {
		MGDataRegistry registry = MGDataRegistry.getInstance();
		Task aTask;
		// The task falls back from "taskid" to "callingtask" to the current task, so aTask is null
		// only when all three give none.
		Task retTask = (Task)registry.findTaskByName(getLayoutCache());
		if(retTask  != null)
			aTask = (Task)registry.findTaskByName(getLayoutCache()); 
		else
			aTask = (Task)registry.findTaskByName(callingTaskName);
		if(aTask==null)
			aTask =  ClientManager.getInstance().getCurrentTask();
		// Logging happens before any display, even when the text is empty.
		if (errorLogAppend) {
			Logger.getInstance().errorWithTrace(text + ", program : " + ClientManager.getInstance().getPrgName());
		}
		
		if (!StringHelper.isNullOrEmpty(text)) {
			if (display == 'B') {
				// text is a resource code; get the text to display
				String resText = ClientManager.getInstance().getDataManager().translate(text);

				// The dialog gets the task's form as its parent only while the task is opened.
				FormControl fc = (aTask == null || !aTask.isOpened()) ? null : (FormControl)aTask.getForm();
				
				// Joins the caption and the buttons or icon that
				// appear in the message box.
				Holder<Integer> buttonsFlags = new Holder<Integer>(0);
				Holder<String> caption =new  Holder<String>("");
				prepareText(aTask,caption,buttonsFlags);
				// The translated text is the body and prepareText's caption the title; the int
				// result is passed to applyResult.
				int handle = PropertyDispatcher.queryInt(fc, caption.value, resText, buttonsFlags.value);
				applyResult(aTask,handle);
			} else if (display == 'S' && aTask != null) {
				aTask.showError(text);
			}
		}

		// The acknowledgement is sent unless "ack" was 0, even when nothing was shown.
		if (ack && aTask != null)
			aTask.getClientView().execute(ServerConnection.TaskMode.NO_TASKS_OR_COMMANDS);

	}
	
	
	protected void applyResult(Task task, int handle) {
	}


	protected void prepareText(Task task, Holder<String> text1, Holder<Integer> buttons_flags) {
		// The title is selected from the message-titles resource by matching the mode character
		// against "EW".
		title =  CsvFieldExtractor.selectField(ClientManager.getInstance().getResourceString(LabelKeys.MESSAGE_TITLES), "EW", mode);
		String messageText = ClientManager.getInstance().getDataManager().translate(title);

		// Joins the text that appears in the message box with its
		// title.
		text1.value =messageText;

		// Joins the buttons that appear in the message box
		buttons_flags.value = 0x0;
		// Mode 'E' gives flag 16; any other mode gives 48.
		buttons_flags.value |= (mode == 'E') ? 16 : 48;
	}

	@Override
	public void addAttribute(String aKey, String aValue) {
		if (aKey.equals("title"))
			title = aValue;
		else if (aKey.equals("callingtask"))
			callingTaskName = aValue;
		else if (aKey.equals("errorLogAppend"))
			errorLogAppend = XmlCursor.parseBoolean(aValue);
		else if (aKey.equals("text")) {
			// Text is unescaped while it is parsed, so setRecord works on the plain text.
			text = XmlCursor.unescape(aValue);
		} else if (aKey.equals("display"))
			display = aValue.charAt(0);
		else if (aKey.equals("mode"))
			mode = aValue.charAt(0);
		else if (aKey.equals("ack"))
			ack =  XmlCursor.parseInteger(aValue) ==0 ? false : true;
		else
			super.addAttribute(aKey, aValue);
	}

}
