/*
 * Extends the Command marker, which declares nothing, with the methods every command handler must
 * implement.
 */
package com.torrazo.richclient.commands;

import com.torrazo.richclient.argument.ValueListener;

public interface CommandHandler extends Command{
	void getTask(int id);
	void setRecord(ValueListener valueListener);
	void addAttribute(String recordId, String id);
	boolean getProcessId();
	int getTextBuffer();
	boolean getExecutor();
	String getLayoutCache();
	boolean getStartTime();
}
