package com.torrazo.richclient.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.cache.Field;
import com.torrazo.richclient.command3.CloseAllCommand;
import com.torrazo.richclient.control.ControlNode;
import com.torrazo.richclient.control.FormControl;
import com.torrazo.unipaas.gui.GuiEnums.ControlType;
import com.torrazo.unipaas.management.task.TaskId;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The first response of the sample application (what the server stand-in sends) read into tasks, forms and data. */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.torrazo.core.CoreApplication.class)
public class MGDataTest {

	/** Reads the response into a new MGData at 0, with the services the start installs (ClientManager.launchProgram). */
	private static MGData readResponse(String response) throws Exception {
		ClientManager client = ClientManager.getInstance();
		com.torrazo.unipaas.ClientManager.setEnvSettings(client.getStateManager());
		com.torrazo.unipaas.ClientManager.setCommandProcessor(new com.torrazo.richclient.event.CommandProcessor());
		com.torrazo.unipaas.ClientManager.setDataStore(client.getTextBuffer());
		com.torrazo.unipaas.ClientManager.setGuiListener(MGDataRegistry.getInstance());
		MGData mgData = new MGData(0, null, false);
		MGDataRegistry.getInstance().setMGDataAt(mgData, 0, true);
		client.getTextBuffer().reset(response);
		mgData.fillData(new ControlBinding());
		return mgData;
	}

	private static String initialResponse() throws Exception {
		return new String(Files.readAllBytes(Paths.get("stubs/server/app/initial.xml")), StandardCharsets.UTF_8);
	}

	@Test
	public void theInitialResponseBuildsTheTasksWithTheirFormsAndData() throws Exception {
		MGData mgData = readResponse(initialResponse());
		ClientManager client = ClientManager.getInstance();

		// the environment
		assertEquals('/', client.getStateManager().lastChar());
		assertEquals(1950, client.getStateManager().skipCount(0));

		// the main program, the start program and its sub-form task, with their places in the task tree
		assertEquals(3, mgData.getTaskCount());
		Task main = mgData.getTask(0);
		Task controls = mgData.getTask(1);
		assertTrue(main.isMainProgram());
		assertFalse(controls.isMainProgram());
		assertEquals("Controls", controls.getName());
		assertTrue(controls.isInteractive());
		assertEquals(controls, mgData.getCurrentTask());
		assertEquals(main, MGDataRegistry.getInstance().findTaskByName("1"));

		// the form with its controls, in their order
		FormControl form = (FormControl) controls.getForm();
		assertEquals(19, form.getControlCount());
		assertEquals(ControlType.CTRL_TYPE_LABEL, form.getControl(0).getControlType());
		assertEquals(ControlType.CTRL_TYPE_TEXT, form.getControl(1).getControlType());
		assertEquals(ControlType.CTRL_TYPE_BUTTON, form.getControl(17).getControlType());
		assertTrue(form.getControl(1) instanceof ControlNode);
		assertEquals(controls, ((ControlNode) form.getControl(1)).getRunContext().getTaskContext());

		// the fields of the data view and the record the dataview tag brought
		assertEquals(10, controls.getTableInfo().getFieldsTab().getFieldCount());
		Field name = (Field) controls.getTableInfo().getField(0);
		assertEquals("Alice Smith", name.getValueText(false).trim());
		assertEquals(name, form.getControl(1).getDataField());

		// the expressions of the task
		assertNotNull(controls.getExpressionById(1));
	}

	/** the databases of a response written on one line: each entry is read, not only the first */
	@Test
	public void databasesWrittenOnOneLineAreAllRead() throws Exception {
		ClientManager client = ClientManager.getInstance();
		com.torrazo.unipaas.ClientManager.setEnvSettings(client.getStateManager());
		com.torrazo.unipaas.ClientManager.setDataStore(client.getTextBuffer());
		MGData mgData = new MGData(0, null, false);
		MGDataRegistry.getInstance().setMGDataAt(mgData, 0, true);
		client.getTextBuffer().reset("<xml id=\"MGDATA\"><Databases><database name=\"Archive\" location=\"archive.db\" dbtype=\"10\"/>"
				+ "<database name=\"Orders\" location=\"orders.db\" dbtype=\"10\"/></Databases></xml>");

		mgData.fillData(new ControlBinding());

		assertNotNull(client.getLayoutCache().getResources().getDatabases().findDatabase("ARCHIVE"));
		assertNotNull(client.getLayoutCache().getResources().getDatabases().findDatabase("ORDERS"));
	}

	/** a complete data view of a task the client doesn't have is passed over, and the rest of the response is read */
	@Test
	public void aCompleteDataViewOfAnUnknownTaskIsPassedOver() throws Exception {
		MGData mgData = readResponse(initialResponse().replaceFirst("\n", "\n<CompleteDataView taskid=\"99\" ><dataview /></CompleteDataView>\n"));

		assertEquals(3, mgData.getTaskCount());
		assertEquals("Controls", mgData.getTask(1).getName());
	}

	/** a control's property naming a program by its component and number is read with that program */
	@Test
	public void aPropertyNamingAProgramIsReadWithIt() throws Exception {
		MGData mgData = readResponse(initialResponse().replace("<control type=\"T\" id=\"2\" >", "<control type=\"T\" id=\"2\" ><prop id=\"58\" ctl_idx=\"1\" programIsn=\"4\" />"));
		TaskId program = ((FormControl) mgData.getTask(1).getForm()).getControl(1).findItem(58).getDefinition();
		assertEquals(1, program.getCtlIdx());
		assertEquals(4, program.getPrgIdx());
	}

	/** closing all tasks: a main program whose final events fail is passed, not run again and again */
	@Test
	public void closeAllPassesAMainProgramWhoseFinalEventsFail() throws Exception {
		MGData mgData = new MGData(0, null, false);
		MGDataRegistry.getInstance().setMGDataAt(mgData, 0, true);
		int[] runs = {0};
		Task main = new Task() {
			@Override
			public boolean runFinalEvents(boolean includeSubTasks) {
				assertEquals("its final events ran again", 1, ++runs[0]);
				throw new IllegalStateException("the final events failed");
			}
		};
		ReflectionHelpers.setField(main, "isMainPrg", true);
		((TaskQueue) ReflectionHelpers.getField(mgData, "allTasks")).addTask(main);

		new CloseAllCommand().execute();
	}
}
