package com.torrazo.richclient.event;

import com.torrazo.markup.XmlCursor;
import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.cache.Field;
import com.torrazo.richclient.data.ControlBinding;
import com.torrazo.richclient.data.MGData;
import com.torrazo.richclient.data.MGDataRegistry;
import com.torrazo.richclient.data.Task;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The sample application's first response (stubs/server/app/initial.xml) read in, with user events 4.. and handlers added to task 2. */
public class SampleApp {
	public final MGData mgData;
	public final Task controls;

	public SampleApp(String userEvents, String handlers) throws Exception {
		String xml = new String(Files.readAllBytes(Paths.get("stubs/server/app/initial.xml")), StandardCharsets.UTF_8);
		if (!xml.contains("<compmainprg"))
			xml = xml.replace("<env ", "<compmainprg val=\"0\" />\n<env ");
		xml = xml.replace("desc=\"Raise check\" />", "desc=\"Raise check\" />" + userEvents)
				.replace("compute_by=\"C\" />", "compute_by=\"C\" />\n <exp id=\"2\" val=\"CAAAAAAAAA==\" compute_by=\"C\" />");
		int end = xml.lastIndexOf("</eventhandlers>");
		xml = xml.substring(0, end) + handlers + xml.substring(end);
		com.torrazo.core.CoreApplication.getInstance().ClearOldData(); // a fresh engine, as after the app's log-off,
		com.torrazo.core.CoreApplication.getInstance().g_HttpRequester.connect(); // on the transport the app's start opened
		ClientManager client = ClientManager.getInstance();
		com.torrazo.unipaas.ClientManager.setEnvSettings(client.getStateManager());
		com.torrazo.unipaas.ClientManager.setCommandProcessor(new CommandProcessor());
		com.torrazo.unipaas.ClientManager.setDataStore(client.getTextBuffer());
		com.torrazo.unipaas.ClientManager.setGuiListener(MGDataRegistry.getInstance());
		client.getExecutor().initialize();
		mgData = new MGData(0, null, false);
		MGDataRegistry.getInstance().setMGDataAt(mgData, 0, true);
		client.getTextBuffer().reset(xml);
		mgData.fillData(new ControlBinding());
		controls = mgData.getTask(1);
	}

	/** the value of field i of task 2 ("1"/"0" for the logical fields 5 Active and 6 Marked) */
	public String value(int i) {
		return ((Field) controls.getTableInfo().getField(i)).getValueText(false);
	}

	/** a user event of task 2, as a button or a raise event operation builds it */
	public RtEvent userEvent(int index) throws Exception {
		RtEvent evt = new RtEvent(controls);
		evt.fillData(new XmlCursor("<event eventtype=\"U\" user=\"2," + index + "\" />"), controls);
		return evt;
	}
}
