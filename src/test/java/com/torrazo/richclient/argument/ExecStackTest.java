package com.torrazo.richclient.argument;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The stack of waiting operations, as the client writes it for the server. */
public class ExecStackTest {

	private static ExecStack stack(String... taskIds) {
		ExecStack stack = new ExecStack();
		for (int i = 0; i < taskIds.length; i++)
			stack.push(taskIds[i], "h" + i, i);
		return stack;
	}

	@Test
	public void writesTopFirst() {
		StringBuilder xml = new StringBuilder();
		stack("1", "2", "3").appendXml(xml);
		String text = xml.toString();
		assertTrue(text.indexOf("taskid=\"3\"") < text.indexOf("taskid=\"2\"") && text.indexOf("taskid=\"2\"") < text.indexOf("taskid=\"1\""));
		assertEquals(3, text.split("<execstackentry").length - 1);
	}
}
