/*
 * Feeds raw XML bytes to an XmlParser that calls back onValue for each value it reads; each
 * taskDefinitionId element's attributes are built into a TaskId and handed to the listener given
 * at construction.
 */
package com.torrazo.unipaas.management.task;

import com.prirara.java.elemnts.NameValue;
import com.prirara.java.elemnts.NameValueList;
import com.torrazo.support.ValueListener;
import com.torrazo.richclient.files.XmlParser;
import com.torrazo.unipaas.ClientEventHub;

public class TaskDefinitionParser implements ValueListener  {

	private final TaskIdListener listener;

	public TaskDefinitionParser(TaskIdListener listener) {
		this.listener = listener;
	}

	public void parse(byte[] data){
		new XmlParser(this).parse(data);
	}

	@Override
	public void onValue(String tagName, String attValue, NameValueList attributes) {
		if (tagName == "taskDefinitionId"){
			// An attribute missing from the element leaves its value at 0 or false, and unknown
			// attributes are only traced.
			int unitIdx = 0, progIdx = 0, taskIsn = 0;
			boolean isPrg = false;
			for (NameValue nameObj : attributes) {
				String attribute = nameObj.getName();
				if (attribute.equals("ctl_idx"))
					unitIdx = Integer.parseInt(attributes.getValues(attribute));
				else if (attribute.equals("programIsn"))
					progIdx = Integer.parseInt(attributes.getValues(attribute));
				else if (attribute.equals("taskIsn"))
					taskIsn = Integer.parseInt(attributes.getValues(attribute));
				else if (attribute.equals("isPrg"))
					isPrg = Integer.parseInt(attributes.getValues(attribute)) == 1;
				else
					ClientEventHub.logTrace("There is no such tag in TaskDefinitionIdTable class. Insert case to TaskDefinitionIdTable.endElement() for: " + attribute);
			}
			// For a program the constructor drops taskIsn, so isPrg=1 with taskIsn=5 yields a
			// TaskId whose taskIsn is 0.
			TaskId taskId = new TaskId(unitIdx, progIdx, taskIsn, isPrg);
			listener.onTaskId(taskId);
		}
	}

	public interface TaskIdListener {
		void onTaskId(TaskId taskId);
	}
}
