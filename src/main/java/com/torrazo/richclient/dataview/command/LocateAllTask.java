/*
 * Reads every located record in one pass with no chunk limit and hands each record that passes the
 * ascending rule set to the FetchAllCommand's result listener. The primary block is marked dirty
 * while records are read and set back to not dirty afterwards. Afterwards the earlier current
 * record is reselected and the fields repainted, and the table's refreshing state is restored to
 * what it was.
 */
package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.cache.DataView;
import com.torrazo.richclient.cache.Record;
import com.torrazo.richclient.commands.Command;
import com.torrazo.richclient.command.FetchAllCommand;
import com.torrazo.richclient.command.ResultListener;
import com.torrazo.richclient.files.Node;
import com.torrazo.richclient.j.d.connection.DbError;
import com.torrazo.richclient.j.d.model.ByteValue;
import com.torrazo.unipaas.management.data.RecordNavigator;

/**
 * Locates all records and passes each record that passes the rules to the
 * result listener.
 */
public class LocateAllTask extends BaseRecordCommand {

	public ResultListener resultListener;
	
	public LocateAllTask(Command cmd) {
		super(cmd);
		
		// Throws ClassCastException unless the command is a FetchAllCommand.
		resultListener = ((FetchAllCommand)cmd).fetchCommandAction;
	}

	@Override
	public Node execute() {
		 boolean wasRefreshed = ((DataView)getScreen().getTableInfo()).isRefreshing();

		 getCurrentState().setInsertPosition(isBlocking());
		 RecordNavigator currentPosition = getCurrentState().getCurrentRecord();
		
		 getEngine().getPrimaryBlock().setDirty(true);
		 // The fetch uses a new ByteValue(true) rather than createRecordSet.
		 DbError result = getEngine().fetchWithRange(isBlocking(), new ByteValue(true));
	
		 if (result.isSuccess()) {
	        while (true) {
	        	 // The loop ends only when nextLocatedRecord returns null, which it does on the
	        	 // first failed read.
	        	 RecordNavigator locatedRecord =  nextLocatedRecord();
	        	 if (locatedRecord == null)
	        		 break;
	        	 
	        	 if (getTableIterator().evaluate(locatedRecord, true, false, false).isRoot()) {
	        		 resultListener.onResult((Record)locatedRecord);
	        		 getCurrentState().setRecord(locatedRecord);
	        	   }
	        }
	     } 
		
		 getEngine().releaseBlock();
		 getEngine().getPrimaryBlock().setDirty(false);

		 if (currentPosition != null) {
	          getCurrentState().selectRow(currentPosition != null ? currentPosition.getId() : Integer.MIN_VALUE);
	         ( (DataView)getScreen().getTableInfo()).repaintFields();
	       }

		 ((DataView)getScreen().getTableInfo()).setRefreshing(wasRefreshed);
	     return result;
    }   
	
}
