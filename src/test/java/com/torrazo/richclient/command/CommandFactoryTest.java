package com.torrazo.richclient.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.command2.TaskSwitchCommand;
import com.torrazo.richclient.event.SampleApp;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The commands queued for the server, as the request carries them to the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.torrazo.core.CoreApplication.class)
public class CommandFactoryTest {

	/** the stand-in's reading: each command's type and the values of its attributes, focus left out */
	private static String commands(String xml) {
		StringBuilder keys = new StringBuilder();
		Matcher m = Pattern.compile("<command\\s+type=\"([^\"]*)\"([^>]*)>").matcher(xml);
		while (m.find()) {
			keys.append(m.group(1));
			Matcher a = Pattern.compile("([A-Za-z_]+)=\"([^\"]*)\"").matcher(m.group(2));
			while (a.find())
				if (!a.group(1).equals("focuslist") && !a.group(1).equals("currFocusedTask"))
					keys.append('_').append(a.group(2));
			keys.append(' ');
		}
		return keys.toString();
	}

	@Test
	public void queuedCommandsAreSentOnceInTheFormTheServerReads() throws Exception {
		SampleApp app = new SampleApp("", "");
		ClientManager client = ClientManager.getInstance();
		client.setShouldScrambleMessages(false);
		app.mgData.getDataItems().add(CommandFactory.createOperCommandWithText("2", "1", 1, Integer.MIN_VALUE, null));
		app.mgData.getDataItems().add(CommandFactory.createEventCommand("2", 1016));
		app.mgData.getDataItems().add(CommandFactory.createEmptyCommand());
		String xml = client.getXmlData(true);
		assertEquals("execoper_2_1_1 event_2_1016 unload ", commands(xml));
		assertFalse(xml, xml.contains("null"));
		assertEquals("", commands(client.getXmlData(true)));

		// once the server aborted task 2, no event of it is sent
		new TaskSwitchCommand().addAttribute("taskid", "2");
		app.mgData.getDataItems().add(CommandFactory.createEventCommand("2", 1016));
		xml = client.getXmlData(true);
		assertEquals("", commands(xml));
		assertFalse(xml, xml.contains("null"));
	}
}
