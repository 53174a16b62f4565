package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.files.Node;
import com.torrazo.richclient.dataview.DataView;

/**
 * Base class to manipulation framework for display object 
 * 
 */

public abstract class Command {
	
	/**
	 * Set through setContext before execute; the Action getters cast and dereference it.
	 */
	private DataView context;

	/**
	 * @return Data-View object associated with this command
	 */
	public DataView getContext() {
		return context;
	}
	
	/**
	 * associate command with it's Data-View object 
	 * 
	 * @param context
	 */
	public void setContext(DataView context) {
		this.context = context;
	}
	
	/**
	 * visitor interface for command execution
	 * 
	 * @return
	 */
	public abstract Node execute();
}
