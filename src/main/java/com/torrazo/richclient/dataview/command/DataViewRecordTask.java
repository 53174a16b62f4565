/*
 * Prepares the controller for the screen's task and then opens the data source of each data field
 * in turn. execute installs a new ControlAdapterLoader block configuration on the key locator,
 * initializes the controller from the screen, and returns the result of opening the data sources.
 */
package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.command.DataviewCommand;
import com.torrazo.richclient.j.d.connection.DbError;
import com.torrazo.richclient.storage.sort.range.fields.ControlAdapterLoader;
import com.torrazo.richclient.files.Node;
import com.torrazo.richclient.dataview.ConfigParser;
import com.torrazo.richclient.data.command.ValueFactory;
import com.torrazo.richclient.ClientManager;
import com.prirara.java.elemnts.Holder;

public class DataViewRecordTask extends Action{


	public DataViewRecordTask(DataviewCommand context) {
		super(context);
	}

	@Override
	public Node execute(){
		getController().getKeyLocator().setBlockConfig(new ControlAdapterLoader());
		getController().initFromTask(getScreen());
		return collectResults();
	}
	
	/**
	 * Fields without a data source are skipped. The table name comes from evaluating the field's
	 * table expression when its id is positive, otherwise from the data source definition. The
	 * first failure is returned at once; with no data sources the default DbError is returned.
	 */
	private DbError collectResults(){
		DbError result = new DbError();
		for (ConfigParser field : getScreen().getDataFields()){
			if (field.hasDataSource()){
				String tableName;
				if (field.getTableId() > 0){
					Holder<String> name = new Holder<String>(null);
					getScreen().evaluateStringExpression(field.getTableId(), name);
					tableName = name.value;
				}else{
					tableName = field.getDataSource().getName(); 
				}
				result = ValueFactory.createStringOperation(tableName, field.getDataSource(), field.getAccessMode(), ClientManager.getInstance().getLayoutCache()).execute();
				
				if (!result.isSuccess())
					return result;
			}
		}
		return result;
	}
}
