package com.torrazo.richclient.argument;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The stack of waiting operations, as the client sends it to the server and reads it back. */
public class ExecStackTest {

	private static ExecStack stack(String... taskIds) {
		ExecStack stack = new ExecStack();
		for (int i = 0; i < taskIds.length; i++)
			stack.push(taskIds[i], "h" + i, i);
		return stack;
	}

	@Test
	public void writesTopFirstAndIsReadBackByReversing() {
		ExecStack sent = stack("1", "2", "3");
		StringBuilder xml = new StringBuilder();
		new ExecStack(sent).appendXml(xml);
		String text = xml.toString();
		assertTrue(text.indexOf("taskid=\"3\"") < text.indexOf("taskid=\"2\"") && text.indexOf("taskid=\"2\"") < text.indexOf("taskid=\"1\""));
		assertEquals(3, text.split("<execstackentry").length - 1);

		// the reader pushes the entries in the order read, then reverses them
		ExecStack read = new ExecStack();
		for (String id : new String[] { "3", "2", "1" })
			read.push(id, "h" + (Integer.parseInt(id) - 1), Integer.parseInt(id) - 1);
		read.reverse();
		assertEquals(sent, read);
		assertEquals("3", read.pop().getTaskId());
	}
}
