package com.torrazo.richclient.argument;

import com.torrazo.markup.XmlCursor;
import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.cache.DataView;
import com.torrazo.richclient.data.MGDataRegistry;
import com.torrazo.richclient.data.Task;
import com.torrazo.support.Logger;

import java.util.ArrayList;

public class RecomputeTable {
	
	// reads the attributes of the <recompute> tag
	private Task parseTask(XmlCursor buf) {
		int end = buf.getText().indexOf(">", buf.getPosition());
		ArrayList<String> mem;
		String param;
		String val;
		Task task = null;
		// skip past the "recompute" tag name
		int start = buf.getText().indexOf("recompute", buf.getPosition()) + "recompute".length();
		mem = XmlCursor.splitTokens(buf.getText().substring(start, end), "\"");
		for (int i = 0; i < mem.size(); i += 2) {
			param = mem.get(i);
			val = mem.get(i + 1);
			if (param.equals("taskid")) {
				task = (Task) MGDataRegistry.getInstance().findTaskByName(val);
			} else
				Logger.getInstance().errorWithTrace(String.format("Unrecognized attribute: '%s'", param));
		}

		// Moves the cursor after ">".
		buf.setPosition(ClientManager.getInstance().getTextBuffer().getText()
				.indexOf(">", ClientManager.getInstance().getTextBuffer().getPosition()) + 1);
		return task;
	}

	/**
	 * A null task is thrown as a checked Exception without being declared, through sneakyThrow.
	 */
	public void fillData() {
		XmlCursor buf = ClientManager.getInstance().getTextBuffer();
		Task task = parseTask(buf);
		if (task == null) {
			throw sneakyThrow(new Exception("in RecomputeTable.fillData()" + " invalid task id: " ));
		} else {
			Logger.getInstance().logDev("goes to refill recompute");
			fillTable((DataView) task.getTableInfo(), task);
		}
	}

	public void fill(DataView caller, Task task) {
		fillTable(caller, task);
	}

	/**
	 * Each <fld> creates a new Recompute that consumes input through its "/fld". The loop ends at
	 * "/recompute", a null tag or an unknown tag.
	 */
	public void fillTable(DataView caller, Task task) {

		XmlCursor buf = ClientManager.getInstance().getTextBuffer();
		String tag = buf.getTagName();
		while (parseTag(buf, tag, caller, task))
			tag = buf.getTagName();
	}

	/**
	 * Parse the next tag in order to create and load the corresponding object
	 */
	private boolean parseTag(XmlCursor buf, String tag, DataView caller, Task task) {
		if (tag == null)
			return false;
		if (tag.equals("recompute")) {
			// Move the cursor to point to the begin of <fld>.
			buf.setPosition(buf.getText().indexOf(">", buf.getPosition()) + 1);
		} else if (tag.equals("fld")) {
			new Recompute().refill(caller, task);
		} else if (tag.equals("/recompute")) {
			// move buffer to the next tag
			buf.skipTag();
			return false;
		} else {
			Logger.getInstance().errorWithTrace(
					"There is no such tag in <recompute>, add case to RecomputeTable.initInnerObjects for " + tag);
			return false;
		}

		// move buffer to the next tag
		return true;
	}

	// throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
