/*
 * Resolves the current record's key with a DataViewRowBuilder and runs the inherited first-chunk
 * execute only when a key was found; otherwise a new default DbError is returned.
 */
package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.commands.Command;
import com.torrazo.richclient.files.Node;
import com.torrazo.richclient.j.d.connection.DbError;

public class DataViewUpdateTask extends FirstChunkCommand{

	Command context2;
	@Override
	public Command getCommand() {
		return context2;
	}

	public DataViewUpdateTask(Command context){
		super(context);
		context2 = context;
		setFirstChunkPending(false);
	}

	@Override
	public Node execute(){

		DbError result = new DbError();

		resolveFirstChunkPending();

		if (filter == null) {
			return result;
		}

		return super.execute();	
	}

	/**
	 * Runs the row builder for the current record key and keeps the key it resolved
	 */
	private void resolveFirstChunkPending(){
		// The builder's errors go to the tracker only when the controller has pending rows; the
		// key the builder ends with replaces filter either way.
		Command cmd = getCommand();
		DataViewRowBuilder b = new DataViewRowBuilder(cmd);
		b.setContext(getContext());
		b.setFilterSet(filter);
		Node result = b.execute();
		if (getController().getPendingRows().size() > 0){
			getController().getTracker().handleError(result);
		}
		filter = b.getFilterSet();
	}
}
