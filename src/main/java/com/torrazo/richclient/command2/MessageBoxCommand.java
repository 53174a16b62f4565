/*
 * Adds an icon, a button set, a default button and a return field to the message dialog.
 * prepareText turns the first three into dialog flags, and applyResult writes the pressed button's
 * result into the return field.
 */
package com.torrazo.richclient.command2;

import com.prirara.java.elemnts.Holder;
import com.torrazo.markup.XmlCursor;
import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.argument.Operation;
import com.torrazo.richclient.cache.Field;
import com.torrazo.richclient.data.Task;

/**
 * Responsible for displaying a message box.<br>
 */
public class MessageBoxCommand extends MessageCommand {

		char image = '\0';
		char buttons = '\0';
		int defaultButton = 0;
		String returnVal;
		Field messageData;

		
		@Override
		protected void applyResult(Task task, int result) {
			// messageData is set only in prepareText, which the parent runs before applyResult on
			// the dialog path.
			if (task!=null)
				Operation.setFieldInt(result, messageData);
		}

		@Override
		protected void prepareText(Task task,Holder<String> text, Holder<Integer> buttons_flags) {			
			// The caption is the translated title attribute. The flags are ORed from the decoded
			// button mode, the image and the default button. The return field is resolved only
			// when a task exists and returnVal refers to the main program.
			String messageText = ClientManager.getInstance().getDataManager().translate(title);
			text.value = messageText;
			buttons_flags.value = Operation.decodeMode(buttons);
			buttons_flags.value |= Operation.decodeFlags(image);
			buttons_flags.value |= Operation.decodeOptions(defaultButton);
			if (task!=null)
				if (Task.isMainProgramReference(returnVal))
					messageData = Operation.operParseField(returnVal, task);
		}

		/**
		 * image and buttons each keep only the first character of their value.
		 */
		public void addAttribute(String aKey,String aValue) {	
			if (aKey.equals("image")) 
				image = aValue.charAt(0);
			else if (aKey.equals("buttons"))
				buttons = aValue.charAt(0);
			else if (aKey.equals("defaultButton"))
				defaultButton = XmlCursor.parseInteger(aValue);
			else if (aKey.equals("returnVal"))
				returnVal =aValue;
			else
				super.addAttribute(aKey, aValue);
		}
}
