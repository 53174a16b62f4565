package com.torrazo.richclient.offline.data;

import com.prirara.java.elemnts.NameValueList;
import com.torrazo.markup.XmlCursor;
import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.files.XmlParser;
import com.torrazo.richclient.offline.tasks.TaskController;
import com.torrazo.richclient.source.SourceManager;
import com.torrazo.support.ValueListener;
import com.torrazo.unipaas.management.task.TaskId;

import java.util.Hashtable;
import java.util.List;

/**
 * The task definitions kept for offline use, by task id: the url of each definition and its arguments.
 * Filled from the source named by the initial response's &lt;taskDefinitionIdsUrl val="..."/&gt;, whose
 * &lt;taskDefinitionId ctl_idx=".." programIsn=".." taskIsn=".." isPrg="1|0" url=".." tags=".."/&gt; elements list them.
 */
public class DataStore implements TaskController, ValueListener {
	private final Hashtable<TaskId, String[]> definitions = new Hashtable<TaskId, String[]>();

	public void add(TaskId taskId, String url, String tags) {
		definitions.put(taskId, new String[] { url, tags == null ? "" : tags });
	}

	public boolean contains(TaskId taskId) {
		return taskId != null && definitions.containsKey(taskId);
	}

	public boolean isLocalTask(TaskId taskId) {
		return contains(taskId);
	}

	@Override
	public boolean canExecute(TaskId taskId) {
		return contains(taskId);
	}

	@Override
	public String getXmlId(TaskId taskId) {
		return contains(taskId) ? definitions.get(taskId)[0] : null;
	}

	@Override
	public String getTagList(TaskId taskId) {
		return contains(taskId) ? definitions.get(taskId)[1] : null;
	}

	/** reads the url from the text buffer's tag and loads the definitions it names */
	public void fillFromUrl(String tagName) {
		XmlCursor cursor = ClientManager.getInstance().getTextBuffer();
		int end = cursor.getText().indexOf("/>", cursor.getPosition());
		List<String> tokens = XmlCursor.splitTokens(cursor.readText(end), "\"");
		cursor.setPosition(end + "/>".length());
		if (tokens.size() > 1)
			load(SourceManager.getInstance().readSource(XmlCursor.unescape(tokens.get(1)), true));
	}

	public void load(byte[] xml) {
		if (xml != null)
			new XmlParser(this).parse(xml);
	}

	@Override
	public void onValue(String tag, String value, NameValueList attrs) {
		if (tag.equals("taskDefinitionId")) {
			TaskId id = new TaskId(toInt(attrs.getValues("ctl_idx")), toInt(attrs.getValues("programIsn")),
					toInt(attrs.getValues("taskIsn")), "1".equals(attrs.getValues("isPrg")));
			add(id, attrs.getValues("url"), attrs.getValues("tags"));
		}
	}

	private static int toInt(String value) {
		return value == null ? 0 : Integer.parseInt(value.trim());
	}
}
