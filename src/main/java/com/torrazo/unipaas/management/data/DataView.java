package com.torrazo.unipaas.management.data;

import android.util.SparseArray;

import com.torrazo.ResizableList;

import com.torrazo.unipaas.management.gui.NodeTree;
import com.torrazo.unipaas.management.task.TaskBase;
import com.torrazo.unipaas.management.task.TaskInfo;

/*
 * Describes/represents an actual task view 
 */
public abstract class DataView {
	protected NodeTree screen;	
	protected TaskBase taskInstance;
	// DC values by their index
	protected SparseArray<DcValues> valuesByIndex = new SparseArray<DcValues>(); 
	// default values (index -2)
	private DcValues defaultValues = new DcValues(true, false);  
	private DcValues allValues = new DcValues(true, true);  
	protected boolean dirty;
	protected boolean deleted;
	private boolean flag;
	
	protected FieldsTable fieldsTab;
	// the form rows (their created/validated states) that belong to this view
	private ResizableList dataArea;

	/***
	 * refresh view's information 
	 */
	public void refreshView() {		
		fieldsTab.loadFields(this);
	}

	/**
	 * The method return the FieldBase object according to the field index
	 * 
	 * @param index
	 * @return the field, or null if there is no fields table
	 */
	public FieldBase getField(int index) {
		FieldBase fld = null;
		if (fieldsTab != null)
			fld = fieldsTab.getField(index);
		else
			com.torrazo.unipaas.ClientEventHub.logDebug("in DataView.getField(int): There is no fieldsTab object");
		return fld;
	}
	
	/**
	 * registers GUI presentation of the data view 
	 */
	public void setScreen(NodeTree screen) {
		this.screen = screen;
	}

	public boolean isEmptyDataview() {
		return flag;
	}
	
	public void setEmptyDataview(boolean flag) {
		this.flag = flag;
		
	}
	
	/**
	 * dirty - indicates if there are any changes on task
	 */
	public boolean getDirty() {
		return dirty;
	}
	
	/**
	 * deleted - indicated if the current row was deleted
	 */
	public boolean getDeleted() {
		return deleted;
	}
	
	public void onRowChanged(int pos) {		
	}
	
	public abstract int getTotal();
	
	/**
	 * Set row values in runtime (not in the memory structure)
	 */
	public abstract void setFieldValues(int fldIndex, 
			final boolean makeDisplayValue, final boolean useRecordPrefix, boolean includeRemovedEtc, int fldOffset) throws RecordBoundException;
	
	public int getColumnCount() {
		return 0;
	}
	
	/*
	 * Returns the current record of the view.
	 */
	public abstract RecordNavigator getRecord();
	
	public abstract RecordNavigator getFieldTab(int fldIndex);
	
	
	public abstract int getFieldIndex(int index);
	
	public abstract int getCount();
	
	public TaskInfo getRecordInfo() {
		return taskInstance;
	}


	public DcValues getDcValues(int dcIndex) {
		if (dcIndex==-2)
			return getDefaultValues();
		return valuesByIndex.get(dcIndex);
	}

	public DcValues getDefaultValues() {

		return defaultValues;


	}
	
	public DcValues getAllValues() {

		return allValues;


	}

	public ResizableList getDataArea() {
		return dataArea;
	}

	public void setDataArea(ResizableList dataArea) {
		this.dataArea = dataArea;
	}

	public FieldsTable getFieldsTab() {
		return fieldsTab;
	}


	/**
	 * Returns true if the given dirty or deleted status differs from the current one
	 */
	public boolean hasChanged(boolean dirty, boolean deleted) {
		return dirty != getDirty() || deleted != getDeleted();  
	}


	public abstract boolean isOpen();
}
