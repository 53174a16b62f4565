package com.torrazo.richclient.commands.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.CommandQueue;
import com.torrazo.richclient.argument.RecomputeValue;
import com.torrazo.richclient.command2.ApplyRangeCommand;
import com.torrazo.richclient.command2.CallTaskCommand;
import com.torrazo.richclient.command2.LocateCommand;
import com.torrazo.richclient.command2.RangeCommand;
import com.torrazo.richclient.data.ControlBinding;
import com.torrazo.richclient.data.Task;
import com.torrazo.richclient.event.SampleApp;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The server's &lt;command&gt; tags read into the client's commands, in the order sent. */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.torrazo.core.CoreApplication.class)
public class CommandTest {

	@Test
	public void eachCommandTagBuildsItsCommandAndTheCallCarriesTheTaskXml() throws Exception {
		SampleApp app = new SampleApp("", "");
		// the stand-in's answer to the "Customers" call, after three commands of the server's
		String reply = new String(Files.readAllBytes(Paths.get("stubs/server/app/execoper_2_1_1.xml")), StandardCharsets.UTF_8)
				.replace("<command type=\"openurl\"", "<command type=\"addrange\" taskid=\"2\" fieldindex=\"2\" min=\"AB\" null_max=\"1\" />\n"
						+ "<command type=\"addsort\" taskid=\"2\" fieldindex=\"3\" dir=\"2\" />\n"
						+ "<command type=\"addlocate\" taskid=\"2\" fieldindex=\"1\" max=\"Z\" />\n<command type=\"openurl\"");
		ClientManager.getInstance().getTextBuffer().reset(reply);
		app.mgData.fillData(new ControlBinding());

		CommandQueue commands = app.mgData.getPendingItems();
		assertEquals(4, commands.size());
		RangeCommand range = (RangeCommand) commands.getCommand(0);
		assertEquals(RangeCommand.class, range.getClass());
		Task.Range r = range.getActiveView();
		assertEquals("2", range.getLayoutCache());
		assertTrue(r.getFieldId() == 2 && r.getMin().equals("AB") && !r.isNullMin() && r.isNullMax());
		LocateCommand sort = (LocateCommand) commands.getCommand(1);
		assertTrue(sort.getActiveView().getId() == 3 && !sort.getActiveView().isAscending());
		Task.Range locate = ((ApplyRangeCommand) commands.getCommand(2)).getActiveView();
		assertTrue(locate.getFieldId() == 1 && locate.getMax().equals("Z") && locate.isNullMin());
		CallTaskCommand call = (CallTaskCommand) commands.getCommand(3);
		assertTrue(call.getActiveView(), call.getActiveView().startsWith("<xml id=\"MGDATA\">\n<task taskid=\"3\""));
		assertTrue(call.getActiveView().trim().endsWith("</dataview>\n</xml>"));
		assertEquals(3, app.mgData.getTaskCount()); // the sample's tasks: the called task is not read before the call runs
	}

	@Test
	public void anAbortAfterOtherCommandsIsTakenFromTheQueue() throws Exception {
		SampleApp app = new SampleApp("", "");
		ClientManager.getInstance().getTextBuffer().reset("<xml id=\"MGDATA\">\n<command type=\"result\" val=\"1\" />\n"
				+ "<command type=\"abort\" taskid=\"9\" />\n</xml>");
		app.mgData.fillData(new ControlBinding());
		CommandQueue commands = app.mgData.getPendingItems();
		assertEquals(2, commands.size());
		RecomputeValue result = new RecomputeValue();
		commands.process(result); // the value command before the abort is no message command
		assertEquals("1", result.getValue());
		assertEquals(0, commands.size());
	}
}
