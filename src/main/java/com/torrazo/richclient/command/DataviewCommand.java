/*
 * Holds a dataview name and a DataOperation for work done on dataviews. getTaskId returns the
 * dataview name, so setName and setDataviewName set the same field. buildArgs checks a false
 * condition, isWritable returns false and getCommandName throws, so these commands are not turned
 * into XML.
 */
package com.torrazo.richclient.command;

import com.prirara.java.elemnts.Holder;
import com.torrazo.richclient.dataview.DataOperation;
import com.torrazo.support.MiscUtils;

public class DataviewCommand extends BaseCommand implements Identifiable {
    private DataOperation dataviewCommandSource;
    private String dataviewName;
    
    @Override
    protected String buildArgs(Holder<Boolean> shouldPreProcess) {
        MiscUtils.checkCondition("Dataview commands need not be serialized", false);
        return null;
    }

    
	@Override
	protected boolean isWritable() {
		return false;
	}

	/**
	 * @return the dataviewCommandSource
	 */
	public DataOperation getDataviewCommandSource() {
		return dataviewCommandSource;
	}
	/**
	 * @param dataviewCommandSource the dataviewCommandSource to set
	 */
	public void setDataviewCommandSource(DataOperation dataviewCommandSource) {
		this.dataviewCommandSource = dataviewCommandSource;
	}

	@Override
	public String getTaskId() {
		return dataviewName;
	}

	public void setDataviewName(String dataviewName) {
		this.dataviewName = dataviewName;
	}

	public void setName(String name) {
		setDataviewName(name);
	}

	@Override
	protected String getCommandName() {
		throw new UnsupportedOperationException();
	}
	
}
