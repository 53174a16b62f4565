/*
 * Drives record selection, insertion and locate-result caching for a RecordDataView owner. Its
 * helpers all derive from the owner: the task, its data set, the chunk loader as a LocateCache,
 * the task's table info cast to DataView as state manager, and its run context cast to
 * FormControl. Calls on the control are guarded against a null control. Cache flags reach the
 * state manager through applySort, and located values are stored and looked up through the owner
 * and state manager.
 */
package com.torrazo.richclient.data.sort;

import com.prirara.java.elemnts.Holder;
import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.argument.IndexedLink;
import com.torrazo.richclient.argument.LinkNode;
import com.torrazo.richclient.cache.DataView;
import com.torrazo.richclient.cache.Record;
import com.torrazo.richclient.cache.Refreshable;
import com.torrazo.richclient.control.FormControl;
import com.torrazo.richclient.dataview.CacheKey;
import com.torrazo.richclient.dataview.RecordDataView;
import com.torrazo.richclient.files.Node;
import com.torrazo.richclient.files.ScopeNode;
import com.torrazo.richclient.data.Task;
import com.torrazo.support.LabelKeys;
import com.torrazo.unipaas.management.data.DcValues;
import com.torrazo.unipaas.management.data.RecordBoundException;
import com.torrazo.unipaas.management.data.RecordNavigator;
import com.torrazo.unipaas.management.data.RowOperation;

public class LocateController {

    /**
     * Must be set through setOwner before any other method runs, since every helper below
     * dereferences it.
     */
    private RecordDataView owner;
    public final RecordDataView getOwner() {
    	return owner;
    }
    public final void setOwner(RecordDataView value) {
		owner = value;
    }

    protected final Task getScreen() {
 		return getOwner().getTask();
    }

    protected final DataViewModel getModel() {
		return getOwner().getDataSet();
    }

    protected final LocateCache getCache() {
    	return getOwner().getChunkLoader();
    }

    private DataView getStateManager() {
        return (DataView)getScreen().getTableInfo();
    }

    private FormControl getControl() {
    	return (FormControl)getScreen().getRunContext();
    }

    /**
     * With first set, reuses the state manager's record from getFieldTab(0) and only advances the
     * owner's sort-order sequence, discarding the number; otherwise builds a record with the next
     * number and attaches it as the state manager's record set.
     */
    public final RecordNavigator acquireRecord(boolean first) {
        RecordNavigator record;

        if (first) {
            record = getStateManager().getFieldTab(0);

            getOwner().getSortOrder().next();
        } else {
            record = createRecord();
            attachRecord(record);
        }

        return record;
    }

    /**
     * @param record
     */
    public final void setRecord(RecordNavigator record) {
        // Selection moves first, to the record this one was added after or else to its parent, so
        // the view is positioned before the record is removed and queued on the data set; with
        // neither, the view is reset to empty.
        Record parent = ((Record)record).getAddAfterRecord();
        if (parent == null) {
            parent = ((Record)record).getParentRecord();
        }
        if (parent != null) {
            selectRow(parent.getId());
        } else {
            getStateManager().resetToEmpty();
        }
        getStateManager().removeRec((Record)record);
		getModel().queueUpdates(record);
        syncSelection();
    }

    private void syncSelection() {
        if (getControl() != null) {
            getControl().setSelectedRow(getStateManager().getTotal());
        }
    }

    public final RecordNavigator createRecord() {
        int id = getOwner().getSortOrder().next();
        Record record = new Record(id, getStateManager(), true);
        record.setId(id);
        return record;
    }

    /**
     * @param after
     */
    public final void setInsertPosition(boolean after) {
        getStateManager().setInsertAt(after ? (char)LocatePosition.BEFORE.getCode() : (char)LocatePosition.AFTER.getCode());
    	getStateManager().setRefreshing(false);
    }

    /**
     * @param record
     */
    public final void attachRecord(RecordNavigator record) {
        getStateManager().resetRecords((Record)record);
        syncSelection();
    }

    public Node focusRow(int row) {

        // Cache flags are copied first; an empty view then gets one record in mode 'C' or is
        // prepared empty otherwise, so selectRow and the insert check see a prepared view.
        applySort();

        if (getStateManager().getTotal() == 0) {
        	if (getScreen().getMode() == 'C') {
        		getStateManager().addRecord(false, false);
        	} else {
        		getStateManager().prepareEmptyView();
        	}
        }

        if (getControl() != null) {
	        getControl().setEnabled(false);
        }
        selectRow(row);

        // The result is an empty ScopeNode unless creating a record is refused.
        Node error = checkInsertMode();

        updateInsertState();

        getScreen().setDisplayChar('T');

        return error;
    }

    public void updateView() {
        if (getControl() != null) {
        	getControl().refreshFields();
        }
	}

	private void updateInsertState()
	{
        // A current record in INSERT state is marked as not from the database before the refresh;
        // otherwise a refresh happens only when the data sender holds remote data.
        Record currentRecord = getStateManager().getCurrRecOrFail();

        if (currentRecord != null && currentRecord.getCursor() == RowOperation.INSERT) {
            currentRecord.setFromDb(false);
            getStateManager().refresh(false);
        }
		else if (getScreen().getDataSender().hasRemoteData()) {
			getStateManager().refresh(false);
		}
	}

    public final void applySort() {
    	// Enabled maps to at-top and modified to at-end.
    	getStateManager().setAtTop(getCache().isEnabled());
    	getStateManager().setAtEnd(getCache().isModified());
    }

    public final void resetLocate() {
		getStateManager().clearInitialFetch();
    }

    public Node checkInsertMode() {
        ScopeNode error = new ScopeNode();
        // Runs only when the cache is empty and the table has a main table; otherwise refreshing
        // is simply cleared, and an empty data view yields no error and no mode change.
        if (getCache().size() == 0 && ((DataView)getScreen().getTableInfo()).hasMainTable()) {
            getStateManager().checkWriteLock();

            if (!getStateManager().isEmptyDataview()) {
                // Property 202 is read with a default of true; when it holds, mode 'C' is entered
                // once and the current record becomes a new INSERT, and export is enabled even
                // when the mode was already 'C'.
                if (getScreen().getBoolProperty(202, true)) {
                    if (getScreen().getMode() != 'C') {
                        getScreen().setMode('C');
                        getScreen().setViewMode('C');
                        getStateManager().getCurrRecOrFail().setMode(RowOperation.INSERT);
                        getStateManager().getCurrRecOrFail().markNew();
                    }
					getScreen().enableExport(true);
                } else {
                    error = new ScopeNode(LabelKeys.CREATE_NOT_ALLOWED);
                }
            }
        } else {
            getStateManager().setRefreshing(false);
        }
        return error;
    }

    /**
     * @param index
     */
    public final void setRecordPosition(int index) {
        getStateManager().onRowChanged(index);
    }

    public final void reloadData() {
       	getStateManager().reset();
    	getOwner().reset();
    }

    /**
     * Focus on first row.
     */
    public final void focusFirst() {
        if (getControl() != null) {
        	getControl().restoreState(0);
        }
    }

    /**
     * @param row
     */
    public final void selectRow(int row) {
        // Maps a record id to its list index; an unknown id falls back to index 0 when any record
        // exists, and does nothing on an empty view.
        int index = getStateManager().getFieldIndex(row);
        if (index != -1) {
            moveToIndex(index);
        } else if (getStateManager().getTotal() > 0) {
            moveToIndex(0);
        }
    }

    public final RecordNavigator getCurrentRecord() {
        return getStateManager().getCurrRecOrFail();
    }

    public final void moveToIndex(int index) {
        // Negative indexes are ignored, and a RecordBoundException from the move is caught without
        // being reported to the caller.
        if (index >= 0) {
            try {
                getStateManager().setFieldValues(index, false, true, false, Integer.MIN_VALUE);
            } catch (RecordBoundException e) {
            }
        }
    }

    /**
     * @param target
     * @param record
     * @param reset
     * @param refresh
     */
    public final void applyRecord(LinkNode target, RecordNavigator record,
	    boolean reset, boolean refresh) {
        ((IndexedLink) target).setEntityValue(record, reset, refresh);
    }

    /**
     * @param target
     * @param record
     */
    public final void assignRecord(LinkNode target, RecordNavigator record) {
        ((IndexedLink) target).setEntity(record);
    }

    public final void markRecordChanged(RecordNavigator record) {
		((Record)record).setFromDb(true);
    }

    public final Record getRecordCursor() {
    	return getStateManager().getFirstOldRec();
    }

    /**
     * @param refresh
     */
    public final void finishEditing(boolean refresh) {
		// With refresh, the first old record has its mode and field states cleared, flag 64
		// applied and the screen unfrozen; old records are refreshed in both cases, and only
		// without refresh is the record committed afterwards.
		Refreshable oldRecords = getStateManager().getOldRecords();
		Record recordCursor = this.getRecordCursor();
        if (refresh) {
        	recordCursor.resetMode();
			recordCursor.clearFieldStates();
			recordCursor.applyFlag((byte)64);
			getScreen().setFrozen(false);
		}
		oldRecords.refresh();
        if (!refresh) {
			getStateManager().commitRecord();
        }
    }

    public final void closeLocateDialog() {
    	// Unblocks the shared client executor as well as unfreezing this task's screen.
    	ClientManager.getInstance().getExecutor().setBlocked(false);
    	getScreen().setFrozen(false);
    }

    /**
     * @param value
     */
    public final void setRecordFlag(boolean value) {
        getStateManager().setSelectionPending(value);
    }

    public final void refreshCurrent() {
		getStateManager().setCurrFieldIdx(getStateManager().getTotal());
    }

  /**
   * @param dcValues
   * @param key
   */
  public void storeResult(DcValues dcValues, CacheKey key) {
  	// The DcValues are added to the state manager before their flags are cached under the key in
  	// the owner.
  	getStateManager().addDcVal(dcValues);
  	getOwner().cacheValue(key, dcValues.getFlags());
  }

  /**
   * @param key
   * @return the cached values for the key, or null
   */
  public DcValues findLocateResult(CacheKey key) {

	DcValues locateResult = null;
	// Starts at 0 and is filled by reuseValues; the state manager is consulted only when
	// reuseValues returns true, so a miss returns null.
	Holder<Integer> chunkRow = new Holder<Integer>(0);
	if (getOwner().reuseValues(key, chunkRow)) {
		locateResult = getStateManager().getDcValues(chunkRow.value);
	}
	return locateResult;
  }

  /**
   * @param dcValues
   * @param response
   * @param subIndex
   */
	public void assignRow(DcValues dcValues, RecordNavigator response,
			int subIndex) {
		// The same flags go to the record at subIndex and to the screen's control form at that
		// index.
		response.setValueAt(subIndex, dcValues.getFlags());
		getScreen().setControlForm(subIndex, dcValues.getFlags());
	}

}
