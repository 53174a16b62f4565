/*
 * Maps incoming client commands to the Action objects that carry them out against a record data
 * view. createCommand dispatches on the command's runtime type. Transactions go to Commit,
 * dataview commands go to createOperationCommand by source, event commands go to
 * createChunkCommand by event id, and execute-operation commands go to RecordAccessTask when their
 * locator's type code is 9. Each Action it builds gets the data view as context and the client
 * manager's layout cache as session. A command that matches nothing yields null.
 */
package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.commands.Command;
import com.torrazo.richclient.command.AddUserLocateCommand;
import com.torrazo.richclient.command.AddUserRangeCommand;
import com.torrazo.richclient.command.AddUserSortCommand;
import com.torrazo.richclient.command.DataViewCopyCommand;
import com.torrazo.richclient.command.DataviewCommand;
import com.torrazo.richclient.command.DataviewToDatasourceCommand;
import com.torrazo.richclient.command.DbDeleteCommand;
import com.torrazo.richclient.command.DbDisconnectCommand;
import com.torrazo.richclient.command.EventCommand;
import com.torrazo.richclient.command.ExecOperCommand;
import com.torrazo.richclient.command.MoveCommand;
import com.torrazo.richclient.command.ObjectSelectCommand;
import com.torrazo.richclient.command.RecomputeUnitCommand;
import com.torrazo.richclient.command.RollbackCommand;
import com.torrazo.richclient.command.SearchCommand;
import com.torrazo.richclient.command.SortCommand;
import com.torrazo.richclient.command.SqlExecuteCommand;
import com.torrazo.richclient.command.SubformTaskCommand;
import com.torrazo.richclient.command.TransactionCommand;
import com.torrazo.richclient.dataview.RecordDataView;
import com.torrazo.richclient.data.command.FieldValueLoader;
import com.torrazo.support.Logger;

/** dispatches low-level events to concrete command implementations */
public class DataViewCommandFactory
{
	/**
	 * Used as the context of every created Action. Events with id 1020 and the RECOMPUTE_UNIT
	 * source read their row set through this view's task, so it must be set before those commands
	 * are created.
	 */
	private RecordDataView	dataView;

	/**
	 * @return the dataView
	 */
	public final RecordDataView getDataView()
	{
		return this.dataView;
	}

	/**
	 * @param dataView
	 *            the dataView to set
	 */
	public final void setDataView(RecordDataView dataView)
	{
		this.dataView = dataView;
	}

	/*
	 * for each Command (input action) create its matching Action and set the shared parameters.
	 */
	public final Action createCommand(Command command)
	{
		Action taskCommand = null;
		
 		// The instanceof checks run in this order, so a command of more than one of these types
 		// goes to the first branch that matches.
 		if (command instanceof TransactionCommand)	
		{
			taskCommand = new Commit((TransactionCommand)command);
		}
		else if (command instanceof DataviewCommand)
		{
			DataviewCommand dataviewCommand = (DataviewCommand)command;
			taskCommand = createOperationCommand(dataviewCommand);
		}
		else if (command instanceof EventCommand)
		{
			EventCommand eventCommand = (EventCommand)command;
			taskCommand = createChunkCommand(eventCommand);
		}
		else if (command instanceof ExecOperCommand)
		{
			ExecOperCommand execOperCommand = (ExecOperCommand)command;
			
			// An ExecOperCommand whose locator is null or has any type code other than 9 produces
			// no Action, and null is returned.
			if (execOperCommand.getOperationLocator() != null && execOperCommand.getOperationLocator().getTypeCode() == 9 )
			{
				taskCommand = new RecordAccessTask(execOperCommand);
			}
		}
		
		// The shared context and session are applied once here, so the branch factories only need
		// to construct the Action.
		if (taskCommand != null)
		{
			taskCommand.setContext(getDataView());
			taskCommand.setSession(ClientManager.getInstance().getLayoutCache());
		}
		
		return taskCommand;
	}

	/********************************************************* CHUNK COMMANDS **********************************************************************/
	private Action createChunkCommand(EventCommand eventCommand)
	{
		Action taskCommand = null;

		// Event ids are matched exactly. Several cases cast the event to a narrower command type,
		// and that cast throws ClassCastException if the event is not of that type.
		switch (eventCommand.getEventId())
		{
			case 31:
				taskCommand = new ImmediateCommand(eventCommand);
				break;

			case 122:
				// Id 122 goes to the incremental character search, which reads the search field
				// id, search string and reset flag from the SearchCommand.
				taskCommand = new CharInputCommand((SearchCommand)eventCommand);
				break;

			case 165:
				taskCommand = new NoOpTask(eventCommand);
				break;

			case 268:
				// ChangeLocationCommand reads the first index, direction, task id and event key
				// from the MoveCommand.
				taskCommand = new ChangeLocationCommand((MoveCommand)eventCommand);
				break;

			case 293:
				taskCommand = new FindRecord(eventCommand);
				break;

			case 294:
				taskCommand = new DataViewUpdateTask(eventCommand);
				break;

			case 295:
				// Id 295 is also the id that ChangeLocationCommand uses when it builds its own
				// follow-up LocateTask.
				taskCommand = new LocateTask((SortCommand)eventCommand);
				break;

			case 387:
				taskCommand = new CommitOrRollback((RollbackCommand)eventCommand);
				break;

			case 432:
				taskCommand = new ModeSwitchTask((SubformTaskCommand)eventCommand);
				break;

			case 571:
				taskCommand = new DataViewDataSourceWriter((DataViewCopyCommand)eventCommand);
				break;

			// Ids 1013 to 1016 select four locate variants. 1013 is non-blocking with a
			// conditional reload, 1014 is blocking with an unconditional reload, 1015 runs after
			// the start with a view refresh, and 1016 fetches a chunk without blocking.
			case 1013:
				taskCommand = new BaseRecordCommand(eventCommand);
				break;

			case 1014:
				taskCommand = new StartRecordCommand(eventCommand);
				break;

			case 1015:
				taskCommand = new AfterStartRefreshCommand(eventCommand);
				break;

			case 1016:
				taskCommand = new ChunkFetchCommand(eventCommand);
				break;

			case 1020:
				// The record at the event key is read from the data view's task table info, cast
				// to the cache DataView, and given to the ApplyRecord as its row set.
				taskCommand = new ApplyRecord((ObjectSelectCommand)eventCommand);
				((ApplyRecord) taskCommand).setRowSet(((com.torrazo.richclient.cache.DataView)(getDataView().getTask().getTableInfo())).getRecAt(eventCommand.getEventKey()));
				break;

			// Unknown ids are logged with a stack trace and leave taskCommand null; createCommand
			// then returns null without wiring anything.
			default:
				{
					Logger.getInstance().errorWithTrace(
							"in DataView.fetchChunkFromServer() unknown magicEvent: " + eventCommand.getEventId());
			}
		}

		return taskCommand;
	}

	
	/********************************************************* OPERATION COMMANDS **********************************************************************/
	private Action createOperationCommand(DataviewCommand dataviewCommand)
	{
		Action taskCommand = null;

		switch (dataviewCommand.getDataviewCommandSource())
		{
			case INIT:
				taskCommand = new DataViewRecordTask(dataviewCommand);
				break;

			case CLEAR:
				taskCommand = new CloseWindows(dataviewCommand);
				break;

			case PREPARE:
				taskCommand = new ProcessCommand(dataviewCommand);
				break;

			case FIRST_CHUNK:
				taskCommand = new FirstChunkCommand(dataviewCommand);
				break;

			case RECOMPUTE_UNIT:
				// ShowRecord receives the record at the command's unit id, read from the same cast
				// table info as in the 1020 event case.
				taskCommand = new ShowRecord((RecomputeUnitCommand)dataviewCommand);
				((ShowRecord) taskCommand).setRowSet(((com.torrazo.richclient.cache.DataView)(getDataView().getTask().getTableInfo())).getRecAt(((RecomputeUnitCommand)dataviewCommand).getUnitId()));
				break;

			case EXECUTE_LOCAL_UPDATES:
				taskCommand = new QueryRecord(dataviewCommand);
				break;

			case INIT_DATA_CONTROL_VIEWS:
				taskCommand = new ProcessList(dataviewCommand);
				break;

			case OPEN_TRANSACTION:
				taskCommand = new StartTransaction(dataviewCommand);
				break;

			case CLOSE_TRANSACTION:
				taskCommand = new EndTransaction(dataviewCommand);
				break;

			case ADD_USER_RANGE:
				taskCommand = new RangeCheck((AddUserRangeCommand)dataviewCommand);
				break;

			case RESET_USER_RANGE:
				taskCommand = new ClearErrors(dataviewCommand);
				break;

			case ADD_USER_LOCATE:
				taskCommand = new SingleRecordTask((AddUserLocateCommand)dataviewCommand);
				break;

			case RESET_USER_LOCATE:
				taskCommand = new ClearDisplay(dataviewCommand);
				break;

			case ADD_USER_SORT:
				taskCommand = new SetListener((AddUserSortCommand)dataviewCommand);
				break;

			case RESET_USER_SORT:
				taskCommand = new ClearListener(dataviewCommand);
				break;

			case DB_DISCONNECT:
				taskCommand = new FieldValueLoader((DbDisconnectCommand)dataviewCommand);
				break;

			case DB_DELETE:
				taskCommand = new DropTable((DbDeleteCommand)dataviewCommand);
				break;
			
			case DATAVIEW_TO_DATASOURCE:
				taskCommand = new LocalDataViewToDataSourceTask((DataviewToDatasourceCommand)dataviewCommand);
				break;
			
			case FETCH_ALL:
				taskCommand = new LocateAllTask(dataviewCommand);
				break;
			
			case SQL_EXECUTE:
				taskCommand = new FetchData((SqlExecuteCommand)dataviewCommand);
				break;
			
			// An unrecognised source is logged with a stack trace, and null is returned to
			// createCommand.
			default:
			{
				Logger.getInstance().errorWithTrace(
						"in DataView.createDataViewCommand() unknown command: " + dataviewCommand.getDataviewCommandSource());
			}
		}

		return taskCommand;
	}

}
