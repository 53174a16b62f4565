package com.torrazo.richclient.control;

import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.cache.Record;
import com.torrazo.richclient.data.Task;
import com.torrazo.richclient.event.RtEvent;
import com.torrazo.unipaas.PropertyDispatcher;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.management.data.DataView;
import com.torrazo.unipaas.management.data.FieldBase;
import com.torrazo.unipaas.management.data.RecordBoundException;
import com.torrazo.unipaas.management.gui.BaseForm;
import com.torrazo.unipaas.management.gui.ControlProperty;
import com.torrazo.unipaas.management.task.TaskBase;

import lombok.SneakyThrows;

/**
 * The runtime form of a rich client task: builds the form's controls from the parsed XML, keeps the form's
 * activation and refresh state and posts the GUI commands that refresh its fields and table.
 */
public class FormControl extends BaseForm {

	private boolean inRefresh;
	private boolean lastRefresh;
	private boolean needsActivation;
	private boolean entryEventHandled;
	private boolean firstTimeEventRaised;
	private boolean refreshNeeded;
	private boolean dirty;
	private boolean closing;
	private boolean moveToFirstControl;

	@Override
	public ControlNode createRootControl() {
		return new ControlNode();
	}

	@Override
	public ControlNode createControl(GuiEnums.ControlType controlType, TaskBase taskContext, int index) {
		return new ControlNode(controlType, (Task) taskContext, index);
	}

	public Task getTask() {
		return (Task) getTaskContext();
	}

	private ControlNode nodeAt(int i) {
		return (ControlNode) getControls().getControl(i);
	}

	/** the current record of the task's data view, or null */
	private Record getCurrRec() {
		return ((com.torrazo.richclient.cache.DataView) getTableContext()).getCurrRec();
	}

	/** the subform control of this form that shows the task with the given tag */
	public ControlNode getSubformCtrl(String taskTag) {
		for (int i = 0; i < getControlCount(); i++) {
			ControlNode ctrl = nodeAt(i);
			if (ctrl != null && taskTag != null && taskTag.equals(ctrl.applyRowHeight()))
				return ctrl;
		}
		return null;
	}

	/** the subform control of the parent form in which this form is shown */
	public ControlNode getSubformCtrl() {
		return (ControlNode) placementControl;
	}

	public void setSubformCtrl(ControlNode subformCtrl) {
		this.placementControl = subformCtrl;
	}

	public ControlNode getControlByField(int fieldIndex) {
		for (int i = 0; i < getControlCount(); i++) {
			FieldBase field = nodeAt(i) != null ? nodeAt(i).getDataField() : null;
			if (field != null && field.getFieldIndex() == fieldIndex)
				return nodeAt(i);
		}
		return null;
	}

	public ControlNode getCurrentNode(boolean fromRow) {
		ControlProperty ctrl = fromRow ? getCurrentRowControl() : getDefaultControl();
		return ctrl instanceof ControlNode ? (ControlNode) ctrl : (ControlNode) getCurrentRowControl();
	}

	/** the index in the form's control list of the first control at the tree level of the given control */
	public int findLevelStart(int index) {
		int level = getControl(index).getParentControl(false) == null ? -1 : indexOfControl(getControl(index).getParentControl(false));
		int start = index;
		while (start > 0) {
			ControlProperty parent = getControl(start - 1).getParentControl(false);
			if ((parent == null ? -1 : indexOfControl(parent)) != level)
				break;
			start--;
		}
		return start;
	}

	/** the row of the form's tree that shows the record, or NOT_FOUND */
	public int getControlIndex(int recordId) {
		return getScroller() instanceof TreeController ? ((TreeController) getScroller()).getRecordPosition(recordId)
				: GuiEnums.SearchStatus.NOT_FOUND.getValue();
	}

	public int getCurrentNodeId() {
		return getScroller() != null && getScroller().current != null ? getScroller().current.nodeId : 0;
	}

	/** moves the selection to the row of the record */
	public void setRecordSelected(int recordId, boolean select, boolean refresh) throws RecordBoundException {
		int row = getControlIndex(recordId);
		if (row == GuiEnums.SearchStatus.NOT_FOUND.getValue())
			throw new RecordBoundException(RecordBoundException.BoundReason.BOTTOM);
		if (select)
			setSelectedRow(row);
		if (refresh)
			updateSelectionIndex(true);
	}

	/** restores the selected row saved before the tree changed */
	public void restoreState(int selectedRow) {
		setSelectedRow(selectedRow);
		updateSelectionIndex(false);
	}

	// ---- activation -----------------------------------------------------------------------------------

	public boolean needsActivation() {
		return needsActivation;
	}

	public void setNeedsActivation(boolean needsActivation) {
		this.needsActivation = needsActivation;
	}

	public void setMoveToFirstControl(boolean moveToFirstControl) {
		this.moveToFirstControl = moveToFirstControl;
	}

	public boolean isEntryEventHandled() {
		return entryEventHandled;
	}

	public boolean isFirstTimeEventRaised() {
		return firstTimeEventRaised;
	}

	public void setFirstTimeEventRaised(boolean firstTimeEventRaised) {
		this.firstTimeEventRaised = firstTimeEventRaised;
	}

	/**
	 * Activates the form: makes it the active form, raises the form entry of its task and, when asked or when
	 * no control has the focus yet, moves the focus to the first control that can get it.
	 */
	public void activate(boolean fromEvent, boolean moveFocus) {
		com.torrazo.unipaas.ClientManager.setActiveForm(this);
		entryEventHandled = true;
		if (!fromEvent)
			ClientManager.getInstance().getExecutor().handleFormEntry(getTask());
		if ((moveFocus || moveToFirstControl) && getTask().getContainer() == null) {
			for (int i = 0; i < getControlCount(); i++) {
				ControlNode ctrl = nodeAt(i);
				if (ctrl != null && ctrl.isFocusable() && ctrl.canShow()) {
					getTask().setContainer(ctrl);
					PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.SET_FOCUS, ctrl, 0, false);
					break;
				}
			}
		}
		PropertyDispatcher.flushEvents();
	}

	public boolean isOpened() {
		return isLocked();
	}

	public boolean isClosing() {
		return closing;
	}

	public void close() {
		close(getParentForm() == null);
	}

	/**
	 * Posts the command that closes the form window and takes the form out of the forms to open.
	 *
	 * @param navigate whether the window that opened the form is shown again
	 */
	public void close(boolean navigate) {
		if (!closing) {
			closing = true;
			if (isLocked() && !hasPlacementControl())
				PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.CLOSE_FORM, this, navigate);
			com.torrazo.unipaas.ClientManager.getOpenForms().remove(this);
			PropertyDispatcher.flushEvents();
		}
	}

	public void release() {
		setDefaultControl(null);
		setLocked(false);
	}

	public void removeFromParent() {
		if (placementControl != null)
			PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.REMOVE_SUBFORM_CONTROLS, placementControl, true);
		setParentForm(null);
	}

	public void setVisible(boolean visible) {
		if (placementControl != null)
			placementControl.applyAction(61, GuiEnums.ControlCommand.PROP_SET_VISIBLE, visible, true);
		setDisplayed(visible);
	}

	// ---- refresh ---------------------------------------------------------------------------------------

	public boolean isInRefresh() {
		return inRefresh;
	}

	public void setInRefresh(boolean inRefresh) {
		this.inRefresh = inRefresh;
	}

	public boolean isEditLocked() {
		return inRefresh || closing;
	}

	public void setLastRefresh(boolean lastRefresh) {
		this.lastRefresh = lastRefresh;
	}

	public void setRefreshNeeded(boolean refreshNeeded) {
		this.refreshNeeded = refreshNeeded;
	}

	public void setRefreshed(boolean refreshed) {
		refreshNeeded = !refreshed;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public void setSortEnabled(boolean sortEnabled) {
		if (hasTableControl())
			PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.PROP_SET_SORTABLE_COLUMN, getTableControl(), sortEnabled);
	}

	/** a form without a table shows a single record */
	public boolean isEmptyView() {
		return !hasTableControl();
	}

	public int getRowsCount() {
		return hasTableControl() ? getItemCount() : 1;
	}

	public int getCurrentRecordIdx() {
		int row = getSelectedRow();
		return row == Integer.MIN_VALUE ? 0 : row;
	}

	/** the table's row that shows the data view's current record (its index past the first record loaded) */
	public int getCurrentRecordRow() {
		DataView dv = getTask().getTableInfo();
		return dv.getCount() - dv.getColumnCount();
	}

	/** the row that shows the given record; the last row when the record is beyond the table */
	public int getRowStateAt(int recordIdx) {
		return Math.max(0, Math.min(recordIdx, Math.min(getRowsCount(), getTableContext().getTotal()) - 1));
	}

	/** redraws the values of the form's controls from their fields */
	public void refreshFields() {
		// the table's controls keep a value for the row the fetch selected: a field shown in the table and outside it
		// refreshes its cell too (DataField.updateRecords)
		if (hasTableControl() && getSelectedRow() >= getItemCount())
			setChildRows(getSelectedRow() + 1);
		for (int i = 0; i < getControlCount(); i++) {
			// a table's cells are refreshed once their row exists; an image or image button with neither field nor value keeps
			// the file its property (88) names
			ControlNode node = nodeAt(i);
			if (node != null && (!node.isIndexed() || isRowCreated(getSelectedRow()))
					&& (node.getDataField() != null || !node.isImage() && !node.isImageButton() || node.getText() != null))
				node.refreshOrRedraw();
		}
		dirty = false;
		PropertyDispatcher.flushEvents();
	}

	/** applies all the properties of the form's controls again */
	public void redrawFields() {
		for (int i = 0; i < getControlCount(); i++) {
			if (nodeAt(i) != null)
				nodeAt(i).refreshAll();
		}
	}

	public void refreshDisplay() {
		if (dirty || refreshNeeded) {
			refreshNeeded = false;
			refreshFields();
		}
	}

	public void refresh(boolean onlyFields, boolean refreshAll) {
		refreshFields();
		if (!onlyFields)
			refreshTable(refreshAll ? 'F' : 'R');
	}

	/**
	 * Refreshes the table of the form: 'R' the rows, 'F' the whole table with its items count, 'C' the
	 * current row only. A form without a table refreshes its fields.
	 *
	 * @return whether the form was refreshed
	 */
	public boolean refreshTable(char refreshType) {
		DataView dv = getTask().getTableInfo();
		if (refreshType == 'F' && hasTableControl()) // the rows' buffers grow before the layout refreshes the current row
			setItemsCount(Math.max(dv.getTotal(), 1), true);
		// the layout refreshes the current record's row (a fetch leaves the selection past the last record)
		if (hasTableControl() && getCurrRec() != null)
			setSelectedRow(getCurrentRecordRow());
		refreshLayout(refreshType == 'C');
		if (!hasTableControl()) {
			refreshFields();
			return true;
		}
		if (refreshType == 'C')
			validateRow(getCurrentRecordIdx());
		else
			invalidateTable(getItemCount(), refreshType == 'F');
		// an undone row shows no cells until it is built again
		if (refreshType != 'C' && getCurrRec() != null)
			scrollToRow(getCurrentRecordRow());
		refreshFields();
		refreshSelection(); // the row of the current record is the table's selected one (a new line's, not the row left)
		PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.REFRESH_TABLE, getTableControl(), lastRefresh);
		lastRefresh = true;
		return true;
	}

	public void invalidateTable(int rows, boolean full) {
		if (hasTableControl()) {
			for (int row = 0; row < rows && row < getRowStates().size(); row++)
				undoCreateRow(row);
			PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.INVALIDATE_TABLE, getTableControl(), full);
		}
	}

	/** shows the record at the given index in the current row of the table */
	public void refreshRows(int recordIdx, boolean keepSelection, boolean refreshFields) throws RecordBoundException {
		if (recordIdx < 0 || recordIdx >= getRowsCount())
			throw new RecordBoundException(recordIdx < 0 ? RecordBoundException.BoundReason.TOP : RecordBoundException.BoundReason.BOTTOM);
		// the record becomes current (after a delete: the next one)
		if (getTableContext().getFieldTab(recordIdx) != getCurrRec())
			moveToRow(recordIdx, keepSelection, refreshFields, Integer.MIN_VALUE);
		ensureRowCreated(recordIdx);
		validateRow(recordIdx);
		if (!keepSelection) {
			setSelectedRow(recordIdx);
			updateSelectionIndex(true);
			scrollToRow(recordIdx);
		}
		if (refreshFields)
			refreshFields();
	}

	/** the table scrolls (SET_TABLE_TOP_INDEX) to show the row when it is off its page, and the rows of the page are built */
	public void scrollToRow(int row) {
		int top = PropertyDispatcher.getIndex(getTableControl()), rows = Math.max(1, getVisibleRowCount());
		if (row < top || row >= top + rows) {
			top = row < top ? row : row - rows + 1;
			PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.SET_TABLE_TOP_INDEX, getTableControl(), 0, top);
		}
		refreshPage(top, false);
	}

	/**
	 * Fills the rows of the table from the given one to the end of the page with their records, the rows not filled yet
	 * or all of them; the records past the ones loaded are fetched from the server, and the items count grows to them.
	 * A view that holds its last record fills the rows above and past the page too: the table's scroll asks for none of them
	 * then (TableAdapter.fetchMoreRows), and a row undone by a refresh shows no cells.
	 */
	@SneakyThrows
	public void refreshPage(int row, boolean all) {
		DataView dv = getTask().getTableInfo();
		int current = dv.getCount(), selected = getCurrentRecordRow(); // the row of the current record, as the fetch left it at the end
		boolean atEnd = dv.getDeleted();
		int last = atEnd ? getItemCount() - 1 : 0;
		try {
			for (int r = atEnd ? 0 : Math.max(row, 0), end = Math.max(row + getVisibleRowCount(), last); r <= end; r++) {
				if (!all && isRowCreated(r))
					continue;
				setSelectedRow(r);
				dv.setFieldValues(dv.getColumnCount() + r, false, true, false, Integer.MIN_VALUE);
				if (r >= getItemCount()) { // the rows of the records fetched are filled too: nothing asks for them later
					setItemsCount(dv.getTotal() - dv.getColumnCount(), true);
					end = Math.max(end, getItemCount() - 1);
				}
				ensureRowCreated(r);
				refreshLayout(true); // the row's cells take their properties from its record (a format, enabled, ...)
				refreshFields();
			}
		} catch (RecordBoundException e) {
			// past the last record; a fetch that found it (a View Refresh on the last record) leaves the rows above to fill
			if (!atEnd && dv.getDeleted())
				refreshPage(0, false);
		} finally {
			setSelectedRow(selected);
			dv.setFieldValues(current, false, true, false, Integer.MIN_VALUE);
			refreshLayout(false); // the current row and the controls outside the table, from the current record
			refreshFields();
		}
	}

	public void refreshPosition(ControlNode control, char position) {
		int row = position == 'B' ? getRowsCount() - 1 : position == 'T' ? 0 : getCurrentRecordIdx();
		setSelectedRow(row);
		updateSelectionIndex(true);
		if (control != null)
			getTask().setContainer(control);
	}

	public void clearPending() {
		if (getTextControl() != null)
			closeTextControl();
		dirty = false;
	}

	public void clearUncommitted() {
		for (int i = 0; i < getControlCount(); i++) {
			if (nodeAt(i) != null && nodeAt(i).isChanged())
				nodeAt(i).setChanged(false);
		}
		clearPending();
	}

	public boolean isEditing() {
		return getTextControl() != null || dirty;
	}

	public boolean isBrowseMode() {
		return getTask().getMode() == 'E';
	}

	/** enables or disables the controls that raise the given action */
	public void enableAction(int action, boolean enable) {
		for (int i = 0; i < getControlCount(); i++) {
			ControlNode ctrl = nodeAt(i);
			if (ctrl != null && ctrl.isButton() && new RtEvent(ctrl).getInternalEventCode() == action)
				ctrl.applyAction(action, GuiEnums.ControlCommand.PROP_SET_ENABLE, enable, true);
		}
	}
}
