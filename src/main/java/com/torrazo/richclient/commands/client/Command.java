package com.torrazo.richclient.commands.client;

import com.prirara.java.elemnts.CastUtils;
import com.torrazo.markup.XmlCursor;
import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.command2.ApplyRangeCommand;
import com.torrazo.richclient.command2.CallTaskCommand;
import com.torrazo.richclient.command2.CommandKey;
import com.torrazo.richclient.command2.LocateCommand;
import com.torrazo.richclient.command2.MessageBoxCommand;
import com.torrazo.richclient.command2.MessageCommand;
import com.torrazo.richclient.command2.RangeCommand;
import com.torrazo.richclient.command2.RefreshCommand;
import com.torrazo.richclient.command2.ResetLocateCommand;
import com.torrazo.richclient.command2.ResetRangeCommand;
import com.torrazo.richclient.command2.ResetSortCommand;
import com.torrazo.richclient.command2.TaskSwitchCommand;
import com.torrazo.richclient.command2.ValueCommand;
import com.torrazo.richclient.commands.CommandHandler;
import com.torrazo.support.Logger;
import com.torrazo.support.MiscUtils;

import lombok.SneakyThrows;

import java.util.ArrayList;

/**
 * Parses a command coming from the server to the client. Command examples are: Add range, Add Locate, Verify, Open URL, Abort task
 */
public class Command {
	private String taskXml;

	/**
	 * Reads one command element from the shared text buffer, starting at its current position.
	 * Returns null when no "/>" lies ahead.
	 */
	public final com.torrazo.richclient.commands.Command fillData() {
		XmlCursor textBuffer = ClientManager.getInstance().getTextBuffer();

		CommandHandler cmdHandler = null;

		String input = textBuffer.getText();
		int inputSize = input.length();

		int currInx = textBuffer.getPosition();
		int nextInx = input.indexOf("/>", currInx);

		// verify that there are enough characters ahead (at least closing of the command)
		if (nextInx != -1 && nextInx < inputSize) {
			// Moves past the first "command" in the text before "/>", so only the attributes
			// remain to read.
			textBuffer.advance(textBuffer.readText(nextInx).indexOf("command") + "command".length());

			String attribs = textBuffer.readText(nextInx);
			ArrayList<String> strAttribs = XmlCursor.splitTokens(attribs, "\"");

			cmdHandler = buildCommand(strAttribs);

			// position the text buffer on next available place for reading
			textBuffer.setPosition(nextInx + "/>".length());

			// if this is a call task command, read the target task XML and pass it to the command
			CallTaskCommand cmdHandlerSafe = CastUtils.safeCast(CallTaskCommand.class, cmdHandler);
			if (cmdHandlerSafe != null) {
				readTaskXml(textBuffer, textBuffer.getTagName());

				cmdHandlerSafe.showHtml(taskXml);
			}
		} else {
			Logger.getInstance().logDev("in Command.FillData() out of string bounds");
		}

		return cmdHandler;
	}

	/**
	 * read the task xml from the current "taskxml" element
	 * 
	 * @param xmlCursor
	 *            the cursor positioned on the task xml element
	 * @param tagName
	 *            the current tag name
	 */
	@SneakyThrows
	private void readTaskXml(XmlCursor xmlCursor, String tagName) {
		// Any element other than "taskxml" throws. SneakyThrows lets the checked exception pass
		// without being declared.
		if (xmlCursor.getTagName().equals("taskxml")) {
			this.taskXml = xmlCursor.readInnerContent();
		} else {
			throw new Exception("Task's XML is missing");
		}
	}

	/**
	 * returns a command handler with the correct type, after having filled it with command attributes
	 * 
	 * @param attributes
	 *            the attributes of the command in string format separated by "=". Example: type="verify" message="The full path is: c:\" style="3" <br>
	 * <br>
	 * first is the type of the command
	 */
	private CommandHandler buildCommand(ArrayList<String> attributes) {
		// first attribute of this attribute list must be type
		MiscUtils.checkCondition("The first attribute of a <command> element must be the command type.", attributes.get(0).equals("type"));

		// Matching ignores case, e.g. "OpenURL" becomes "openurl" and maps to OPEN_URL.
		String typeName = attributes.get(1).toLowerCase();
		CommandKey type = getType(typeName);

		CommandHandler cmdHandlnewer = createCommand(type);

		// fill all attributes info in the Data instance.
		for (int i = 0; i < attributes.size(); i += 2) {

			// The loop starts at 0, so the type pair is also passed as an attribute.
			cmdHandlnewer.addAttribute(attributes.get(i), attributes.get(i + 1));
		}

		return cmdHandlnewer;
	}

	private CommandHandler createCommand(CommandKey type) {

		final CommandHandler result;
		// Each key creates a new handler. A key with no case throws IllegalStateException.
		switch (type) {
			case ABORT :
				result = new TaskSwitchCommand();
				break;
			case ADD_LOCATE :
				result = new ApplyRangeCommand();
				break;
			case ADD_RANGE :
				result = new RangeCommand();
				break;
			case ADD_SORT :
				result = new LocateCommand();
				break;
			case VERIFY :
				result = new MessageCommand();
				break;
			case ENHANCED_VERIFY :
				result = new MessageBoxCommand();
				break;
			case RESULT :
				result = new ValueCommand();
				break;
			case OPEN_URL :
				result = new CallTaskCommand();
				break;
			case RESET_RANGE :
				result = new ResetRangeCommand();
				break;
			case RESET_LOCATE :
				result = new ResetLocateCommand();
				break;
			case RESET_SORT :
				result = new ResetSortCommand();
				break;
			case CLIENT_REFRESH :
				result = new RefreshCommand();
				break;
			default :
				throw new IllegalStateException("Unknown client targeted command type " + type);
		}
		return result;
	}

	/**
	 * convert from string to command type
	 * 
	 * @param type
	 *            the lower case type name
	 * @return the matching command type
	 */
	private CommandKey getType(String type) {
		CommandKey cmdType;
		if (type.equals("abort")) {
			cmdType = CommandKey.ABORT;
		} else if (type.equals("verify")) {
			cmdType = CommandKey.VERIFY;
		} else if (type.equals("enhancedverify")) {
			cmdType = CommandKey.ENHANCED_VERIFY;
		} else if (type.equals("result")) {
			cmdType = CommandKey.RESULT;
		} else if (type.equals("openurl")) {
			cmdType = CommandKey.OPEN_URL;
		} else if (type.equals("addrange")) {
			cmdType = CommandKey.ADD_RANGE;
		} else if (type.equals("addlocate")) {
			cmdType = CommandKey.ADD_LOCATE;
		} else if (type.equals("addsort")) {
			cmdType = CommandKey.ADD_SORT;
		} else if (type.equals("resetrange")) {
			cmdType = CommandKey.RESET_RANGE;
		} else if (type.equals("resetlocate")) {
			cmdType = CommandKey.RESET_LOCATE;
		} else if (type.equals("resetsort")) {
			cmdType = CommandKey.RESET_SORT;
		} else if (type.equals("clientrefresh")) {
			cmdType = CommandKey.CLIENT_REFRESH;
		} else {
			// Unknown names fall back to a lookup by first character, and the error is logged
			// either way. An empty name makes charAt throw.
			cmdType = CommandKey.fromCode(type.charAt(0));
			Logger.getInstance().errorWithTrace("Command.getType there is no such SERVER to CLIENT command : " + type);
		}

		return cmdType;
	}
}
