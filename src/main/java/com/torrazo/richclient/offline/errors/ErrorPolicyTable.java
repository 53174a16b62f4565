package com.torrazo.richclient.offline.errors;

import com.torrazo.richclient.files.Node;
import com.torrazo.richclient.files.ScopeNode;
import com.torrazo.richclient.dataview.RecordDataView;
import com.torrazo.richclient.j.d.connection.DbError;
import com.torrazo.richclient.j.d.model.ErrorCode;
import com.torrazo.support.LabelKeys;
import com.torrazo.support.MagicConstants.DisplayMode;
import com.torrazo.support.MiscUtils;

import java.util.Hashtable;

public class ErrorPolicyTable {

	/**
	 * Both tables are filled once, in the constructor. Errors without an entry get no action.
	 */
	private Hashtable<ErrorCode, ErrorAction> actionsByCode = null;
	private Hashtable<String, ErrorAction> actionsByName = null;
	private RecordDataView dispatcher;

	/**
	 * @return the dispatcher
	 */
	public final RecordDataView getDispatcher() {
		return dispatcher;
	}

	/**
	 * @param dispatcher
	 *            the dispatcher to set
	 */
	public final void setDispatcher(RecordDataView dispatcher) {
		this.dispatcher = dispatcher;
	}

	public ErrorPolicyTable() {
		populateActions();
	}

	/**
	 * Initialize action table
	 */
	private void populateActions() {
		// Each action starts as STATUS without notify. Entries that set notify are displayed as a
		// box by handleError.
		actionsByCode = new Hashtable<ErrorCode, ErrorAction>();

		// TRANSACTION_ABORT
		ErrorAction action = new ErrorAction();
		action.setNotify(true);
		actionsByCode.put(ErrorCode.TRANSACTION_ABORT, action);

		// FATAL
		action = new ErrorAction();
		action.setNotify(true);
		actionsByCode.put(ErrorCode.FATAL, action);

		// Uninitialized INI file
		action = new ErrorAction();
		action.setNotify(true);
		actionsByCode.put(ErrorCode.BAD_INI, action);

		// Bad entry name
		action = new ErrorAction();
		action.setNotify(true);
		actionsByCode.put(ErrorCode.BAD_NAME, action);

		// Bad name of string table
		action = new ErrorAction();
		actionsByCode.put(ErrorCode.STRING_BAD_NAME, action);

		// Unable to create
		action = new ErrorAction();
		action.setNotify(true);
		actionsByCode.put(ErrorCode.BAD_CREATE, action);

		// Data is damaged
		action = new ErrorAction();
		action.setNotify(true);
		actionsByCode.put(ErrorCode.DAMAGED, action);

		// Record lock
		action = new ErrorAction();
		actionsByCode.put(ErrorCode.RECORD_LOCKED, action);

		// Attempt to write a record that is locked
		action = new ErrorAction();
		actionsByCode.put(ErrorCode.RECORD_LOCKED_NOW, action);

		// Buffer is not active
		action = new ErrorAction();
		actionsByCode.put(ErrorCode.RECORD_LOCKED_NO_BUF, action);

		// Attempt to unlock something that was not locked
		action = new ErrorAction();
		actionsByCode.put(ErrorCode.UNLOCKED, action);

		// Unable to open a file
		action = new ErrorAction();
		action.setNotify(true);
		actionsByCode.put(ErrorCode.BAD_OPEN, action);

		// Unable to close a file
		action = new ErrorAction();
		action.setNotify(true);
		actionsByCode.put(ErrorCode.BAD_CLOSE, action);

		// Some or all records of a file are locked
		action = new ErrorAction();
		actionsByCode.put(ErrorCode.FILE_LOCKED, action);

		// A resource is locked
		action = new ErrorAction();
		actionsByCode.put(ErrorCode.RESOURCE_LOCKED, action);

		// Field/file/table does not exist
		action = new ErrorAction();
		actionsByCode.put(ErrorCode.NO_DEF, action);

		// Duplicate key was found
		action = new ErrorAction();
		actionsByCode.put(ErrorCode.DUPLICATE_KEY, action);

		// An attempt was made to write a read-only file
		action = new ErrorAction();
		// Same effect as the BOX constructor used for MODIFY_WITHIN_TRANSACTION.
		action.setDisplayMode(DisplayMode.BOX);
		actionsByCode.put(ErrorCode.READ_ONLY, action);

		// A deadlock occurred
		action = new ErrorAction();
		actionsByCode.put(ErrorCode.DEAD_LOCK, action);

		// Database failed to commit a transaction
		action = new ErrorAction();
		actionsByCode.put(ErrorCode.TRANSACTION_COMMIT, action);

		// Database failed to open a transaction
		action = new ErrorAction();
		actionsByCode.put(ErrorCode.TRANSACTION_OPEN, action);

		// Bad syntax
		action = new ErrorAction();
		action.setNotify(true);
		actionsByCode.put(ErrorCode.BAD_DEF, action);

		// Table owner does not exist
		action = new ErrorAction();
		action.setNotify(true);
		actionsByCode.put(ErrorCode.INVALID_OWNER, action);

		// Unable to clear owner
		action = new ErrorAction();
		action.setNotify(true);
		actionsByCode.put(ErrorCode.CLEAR_OWNER_FAIL, action);

		// Unable to alter a file
		action = new ErrorAction();
		actionsByCode.put(ErrorCode.ALTER_TABLE, action);

		// Unable to sort a table
		action = new ErrorAction();
		actionsByCode.put(ErrorCode.SORT_TABLE, action);

		// Unable to delete a file
		action = new ErrorAction();
		action.setNotify(true);
		actionsByCode.put(ErrorCode.CANNOT_REMOVE, action);

		// Unable to rename a file
		action = new ErrorAction();
		action.setNotify(true);
		actionsByCode.put(ErrorCode.CANNOT_RENAME, action);

		// Bad SQL command
		action = new ErrorAction();
		actionsByCode.put(ErrorCode.BAD_SQL_COMMAND, action);

		// Unable to perform a query
		action = new ErrorAction();
		actionsByCode.put(ErrorCode.BAD_QUERY, action);

		// Processing STOP command
		action = new ErrorAction();
		actionsByCode.put(ErrorCode.STOP, action);

		// Unable to execute an SQL statement from an SQL field
		action = new ErrorAction();
		actionsByCode.put(ErrorCode.EXEC_SQL, action);

		// Unable to update a record
		action = new ErrorAction();
		actionsByCode.put(ErrorCode.UPDATE_FAIL, action);

		// Unable to add a record
		action = new ErrorAction();
		actionsByCode.put(ErrorCode.INSERT_FAIL, action);

		// Unable to delete a record
		action = new ErrorAction();
		actionsByCode.put(ErrorCode.DELETE_FAIL, action);

		// Warning: buffer cache of ISAM file is too big.
		action = new ErrorAction();
		action.setNotify(true);
		actionsByCode.put(ErrorCode.WARN_CACHE_TOO_BIG, action);

		// An SQL command has not affected any rows
		action = new ErrorAction();
		actionsByCode.put(ErrorCode.NO_ROWS_AFFECTED, action);

		// The file already exists
		action = new ErrorAction();
		actionsByCode.put(ErrorCode.TARGET_FILE_EXIST, action);

		// You cannot write to a read-only view
		action = new ErrorAction();
		action.setNotify(true);
		actionsByCode.put(ErrorCode.FILE_IS_VIEW, action);

		// The file does not exist
		action = new ErrorAction();
		actionsByCode.put(ErrorCode.FILE_NOT_EXIST, action);

		// Unable to copy a file
		action = new ErrorAction();
		actionsByCode.put(ErrorCode.CANNOT_COPY, action);

		// Maximum number of connections exceeded
		action = new ErrorAction();
		actionsByCode.put(ErrorCode.MAX_CONNECTION, action);

		// Constraint failure
		action = new ErrorAction();
		actionsByCode.put(ErrorCode.CONSTRAINT_FAIL, action);

		// Failed to activate trigger
		action = new ErrorAction();
		actionsByCode.put(ErrorCode.TRIGGER_FAIL, action);

		// Object does not exist
		action = new ErrorAction();
		actionsByCode.put(ErrorCode.NOT_EXIST, action);

		// Failure to modify when acting within a transaction
		action = new ErrorAction(DisplayMode.BOX);
		actionsByCode.put(ErrorCode.MODIFY_WITHIN_TRANSACTION, action);

		// Failed to logon to database
		action = new ErrorAction();
		actionsByCode.put(ErrorCode.LOGIN_PASSWORD, action);

		// Failed to open data file
		action = new ErrorAction();
		actionsByCode.put(ErrorCode.DATASOURCE_OPEN, action);

		// Data source does not exist
		action = new ErrorAction();
		actionsByCode.put(ErrorCode.DATASOURCE_NOT_EXIST, action);

		// Failed to get user password
		action = new ErrorAction();
		action.setNotify(true);
		actionsByCode.put(ErrorCode.GET_USER_PASSWORD, action);

		// User-defined and parentless errors are looked up here by label key.
		actionsByName = new Hashtable<String, ErrorAction>();
		// Internal code
		action = new ErrorAction();
		actionsByName.put(LabelKeys.INTERNAL_ERROR, action);

		// Internal code
		action = new ErrorAction();
		actionsByName.put(LabelKeys.INTERNAL_MESSAGE, action);

		// Database post operation failed.
		action = new ErrorAction();
		action.setNotify(true);
		actionsByName.put(LabelKeys.DB_POST_OPERATION_FAILED, action);

		// Failed to execute record routine
		action = new ErrorAction();
		action.setNotify(true);
		actionsByName.put(LabelKeys.RECORD_ROUTINE_FAILED, action);

		// Failed to save file
		action = new ErrorAction();
		action.setNotify(true);
		actionsByName.put(LabelKeys.SAVE_FILE_FAILED, action);

		// Failed to execute save routine
		action = new ErrorAction();
		action.setNotify(true);
		actionsByName.put(LabelKeys.SAVE_ROUTINE_FAILED, action);

		// No identity record was found in the database.
		action = new ErrorAction();
		actionsByName.put(LabelKeys.IDENTITY_RECORD_NOT_FOUND, action);

		// Failed to retrieve next identity.
		action = new ErrorAction();
		action.setNotify(true);
		actionsByName.put(LabelKeys.NEXT_IDENTITY_FAILED, action);

		// You cannot change the value of an identity field.
		action = new ErrorAction();
		action.setNotify(true);
		actionsByName.put(LabelKeys.IDENTITY_FIELD_READ_ONLY, action);

		// Database internal exception.
		action = new ErrorAction();
		actionsByName.put(LabelKeys.DB_INTERNAL_EXCEPTION, action);

		// Failed to execute sql statement.
		action = new ErrorAction();
		action.setNotify(true);
		actionsByName.put(LabelKeys.SQL_STATEMENT_FAILED, action);

		// The application cache exceeds cache size
		action = new ErrorAction();
		actionsByName.put(LabelKeys.CACHE_SIZE_EXCEEDED, action);

		// Failed to parse setPath
		action = new ErrorAction();
		// NONE suppresses display because notify is not set on this entry.
		action.setDisplayMode(DisplayMode.NONE);
		actionsByName.put(LabelKeys.SET_PATH_PARSE_FAILED, action);

		// Failed to establish connection
		action = new ErrorAction();
		action.setDisplayMode(DisplayMode.NONE);
		actionsByName.put(LabelKeys.CONNECTION_FAILED, action);
	}

	/**
	 * Returns null, and shows nothing, when the error has no entry. The dispatcher must be set
	 * before an error whose mode is not NONE.
	 */
	public ErrorAction handleError(Node node) {
		// Find the action for the error
		DisplayMode mode = DisplayMode.BOX;
		ErrorAction action = findAction(node);
		if (action != null) {
			// Notify user about error
			mode = action.getDisplayMode();
			if (action.isNotify())
				mode = DisplayMode.BOX;
			// STATUS and BOX both call showError on the dispatcher's task; only NONE stays silent.
			switch (mode) {
			case STATUS:
				getDispatcher().getTask().showError(node.getLabel());
				break;
			case BOX:
				getDispatcher().getTask().showError(node.getLabel());
				break;
			case NONE:
				break;
			default:
				break;
			}
		}
		return action;
	}

	/**
	 * Return the action associated with an error
	 * 
	 * <p>
	 * An error is represented by a node.
	 * </p>
	 * 
	 * @param errorNode
	 *            the node associated with error.
	 * @return the action associated with an error node.
	 */
	public ErrorAction findAction(Node errorNode) {

		ErrorAction res = null;
		// An error node may be one of the following:
		// Predefined errors
		if (errorNode.getParent() instanceof DbError) {
			DbError error = (DbError) errorNode.getParent();
			res = actionsByCode.get((ErrorCode) error.getKey());

			// User defined messages
		} else if (errorNode.getParent() instanceof ScopeNode) {
			res = actionsByName.get((String) errorNode.getParent().getKey());

			// Errors without a parent
		} else if (errorNode.getParent() == null) {
			// A null key here, as with any Hashtable lookup, throws NullPointerException.
			res = actionsByName.get((String) errorNode.getKey());
		} else {
			// Any other parent type is an assertion failure.
			MiscUtils.assertTrue(false);
		}
		return res;
	}
}
