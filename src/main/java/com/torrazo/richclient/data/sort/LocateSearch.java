/*
 * Locate task that marks a TaskStateChecker before each save, keeps a transaction cache of record
 * keys after each detail fetch, and sends inserts and updates through saveRecord.
 */
package com.torrazo.richclient.data.sort;

import com.torrazo.richclient.argument.LinkNode;
import com.torrazo.richclient.j.d.connection.DbError;
import com.torrazo.richclient.locate.rule.TaskStateChecker;
import com.torrazo.unipaas.management.data.RecordNavigator;

public class LocateSearch extends SortedRecordTask {

    private TaskStateChecker locator2;

    public LocateSearch() {
        super();
        locator2 = new TaskStateChecker();
    }

    public final LinkNode checkModifyAllowed() {
    	return (LinkNode)getViewHolder();
    }

    @Override
	public DbError saveWithCursor() {
        // The checker gets the view holder as its record; when the current block has no changes,
        // the tracker's chunk size drops to 1 before the superclass save.
        locator2.setRecord(checkModifyAllowed());
        locator2.markTask();
    	if (!checkPositioned()) {
    		getController().getTracker().setChunkSize(1);
    	}
        return super.saveWithCursor();
    }

    /**
     * @param record
     * @return
     */
   @Override
public DbError resetRecord(RecordNavigator record) {
		// A root status stores the record key under the record's built key and writes the keys;
		// any other status removes that entry.
		DbError error = getLocateDetails();
		if (error.isRoot()) {
			getTransactionData().putCache(buildRecordKey(record), getRecordKey());
			writeKeys(record);
		}
        if (!error.isRoot()) {
            getTransactionData().removeCache(buildRecordKey(record));
        }
		return error;
	}

    public final boolean hasResults() {
        return locator2.isRecordOrFlag();
    }

	private boolean checkPositioned() {
		return getView().getDataSet().getBlockMap().get(getRecordIndex()).hasChanges();
	}

    /**
     * @param record
     * @return
     */
	@Override
    protected DbError deleteOperation(RecordNavigator record) {
        // Deletion only queues the record as an update and reports a fresh DbError.
        DbError error = new DbError();
        queueUpdate(record);
        return error;
    }

    /**
     * @param record
     * @return
     */
    @Override
	protected DbError insertOperation(RecordNavigator record) {
        return saveRecord(record);
    }

    /**
     * @param record
     * @return
     */
    @Override
	protected DbError updateOperation(RecordNavigator record) {
        return saveRecord(record);
    }

    /**
     * @param record
     * @return
     */
    public final DbError saveRecord(RecordNavigator record) {
        DbError error = new DbError();

   		// An existing record is updated; otherwise an insert happens only for a read-only view
   		// holder whose checker reports results, and any other case returns a fresh DbError.
   		if (fetchRecord(record) != null) {
   			error = super.updateRecord(record);
   		}
           else if (getViewHolder().isReadOnly() && hasResults())
           {
              		error = super.insertRecord(record);
           }
        return error;
    }

}
