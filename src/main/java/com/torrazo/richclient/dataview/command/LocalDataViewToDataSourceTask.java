/*
 * Copies a task's data view to a local destination data source through the server. execute
 * requires a range entry and no local resource set for the data view index, then runs the
 * inherited fetch, whose callbacks build XML: beforeUpdate marks which fields are selected
 * variables and opens a dataview element, onRecord writes each record with unselected fields
 * marked as sent, and afterUpdate closes the element, or drops the text when nothing was written.
 * updateDestination then sends that XML in a copy command and reads the server's answer.
 */
package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.ServerConnection.ConnectionPhase;
import com.torrazo.richclient.ServerConnection.TaskMode;
import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.argument.RecomputeValue;
import com.torrazo.richclient.cache.Field;
import com.torrazo.richclient.cache.Record;
import com.torrazo.richclient.command.CommandFactory;
import com.torrazo.richclient.command.DataViewCopyCommand;
import com.torrazo.richclient.command.DataviewToDatasourceCommand;
import com.torrazo.richclient.session.ServerConnection;
import com.torrazo.richclient.files.FlowMonitorQueue;
import com.torrazo.richclient.files.Node;
import com.torrazo.richclient.files.ScopeNode;
import com.torrazo.support.LabelKeys;
import com.torrazo.support.Logger;
import com.torrazo.unipaas.management.data.FieldsTable;

import java.util.ArrayList;

public class LocalDataViewToDataSourceTask extends DataViewToDataSourceTask{

	private DataviewToDatasourceCommand definition;

	/**
	 * Null until beforeUpdate, and set back to null by afterUpdate when no record was written, in
	 * which case updateDestination sends nothing and reports success.
	 */
	private StringBuilder xml = null;
	/**
	 * One flag per field of the task's field table, by position, true when that field is one of
	 * the validated variables.
	 */
	private ArrayList<Boolean> selected = null;
	private boolean written;

	public LocalDataViewToDataSourceTask(DataviewToDatasourceCommand context) {
		super(context);
		definition = context;
		written = false;
	}

	@Override
	public Node execute() {
		Node result = new ScopeNode();

		int dataviewIndex = definition.getDataviewIndex();

		if (ClientManager.getInstance().getRangeEntry(
				getScreen().getCtlIndex(), dataviewIndex) != null) {
			if (ClientManager.getInstance().getLayoutCache().getLocalResources().getDatabase()
					.getResourceSet(getScreen().getCtlIndex(), dataviewIndex) == null) {

				// Only a fetch that succeeds, judged by isRoot, leads to sending the collected
				// data.
				result = super.execute();

				if (result.isRoot()) {

					boolean bSuccess = updateDestination();

					if (!bSuccess) {

						final String errMsg = "DataViewToDataSource - Failed to update destination data source.";
						Logger.getInstance().errorWithTrace(errMsg);
						ClientManager.getInstance().setApplicationUrl(errMsg);
						result = new ScopeNode(LabelKeys.ERROR);		
					}
				}
			} else {
				final String errMsg = "DataViewToDataSource - The main data source and destination data source cannot be both be on the local database.";
				Logger.getInstance().errorWithTrace(errMsg);
				ClientManager.getInstance().setApplicationUrl(errMsg);
				result = new ScopeNode(LabelKeys.ERROR);
			}
		} else {
			final String errMsg = "DataViewToDataSource - Invalid data source.";
			Logger.getInstance().errorWithTrace(errMsg);
			ClientManager.getInstance().setApplicationUrl(errMsg);
			result = new ScopeNode(LabelKeys.ERROR);
		}

		return result;
	}

	@Override
	public void beforeUpdate() {		

		FieldsTable table = getScreen().getTableInfo().getFieldsTab();

		xml = new StringBuilder();
		selected = new ArrayList<Boolean>();

		for (int i = 0; i < table.getFieldCount(); i++) {
			selected.add(i, getVariables().contains((Field) table.getField(i)));
		}

		xml.append("<dataview>");
	}

	@Override
	public void afterUpdate() {		
		if (written){
			xml.append("</dataview>");
		}else{
			xml = null;
		}
	}

	@Override
	public void onRecord(Record rec) {

		FieldsTable table = getScreen().getTableInfo().getFieldsTab();

		for (int i = 0; i < table.getFieldCount(); i++) {

			if (! selected.get(i)) {
				rec.markFieldSent(i);
			}
		}

		// A record that throws while being written is logged and skipped, and written keeps its
		// earlier value.
		try{
			rec.hexToChars(xml);
			written = true;
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Sends the collected data view to the destination data source
	 * @return true if nothing was collected or the update succeeded
	 */
	public boolean updateDestination() {

		boolean bResult = true;

		if (xml != null){

			DataViewCopyCommand dataviewToDataSource = CommandFactory
					.createProcessCommand(getScreen().getTaskId(), definition
							.getHandlerName(), definition.getDataviewIndex(),
							definition.getDatasourceName(), definition
							.getFieldName(), xml.toString(),null , null);

			RecomputeValue recomputeVal = new RecomputeValue();

			// Flow monitoring is turned off only for the server round trip and put back to its
			// earlier state afterwards.
			boolean previousFlag = FlowMonitorQueue.getInstance().isActive();
			FlowMonitorQueue.getInstance().setActive(false);

			// send to server and wait for response
			getScreen().getTaskContainer().getDataItems().add(dataviewToDataSource);
			// The command is queued on the task container and sent with commands only;
			// recomputeVal receives the server's answer.
			ServerConnection.getInstance().sendTasks(TaskMode.ONLY_COMMANDS, ConnectionPhase.NORMAL, recomputeVal);

			FlowMonitorQueue.getInstance().setActive(previousFlag);

			String strCondValue = recomputeVal.getValue();

			// Only the exact string "1" counts as success; any other answer makes execute report a
			// failure.
			bResult = strCondValue.equals("1");
		}

		return bResult;
	}
}
