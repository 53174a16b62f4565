/*
 * Runs session-level SQL work on an SQLCipher database and reports each outcome as an integer
 * result code, copying failures into the shared DbResult and, through setError, into the
 * CursorHandler session. Statements travel in QueryHandle objects: prepare compiles the text,
 * bindParams or bindArgsAsStrings turn the Sqlda variables into arguments, the execute methods run
 * them and may leave a result cursor open, fetch copies one row per call into the Sqlda, and
 * closeCursor or releaseStatement free the handle. Catalog lookups such as fileExists and
 * getTableType go through queryScalar against sqlite_master. Caught exceptions become codes
 * through mapErrorCode, except in beginTransaction, which returns -4.
 */
package com.torrazo.sql;

import com.prirara.java.elemnts.Holder;
import com.prirara.java.elemnts.StringHelper;
import com.torrazo.core.CoreApplication;
import com.torrazo.sql.SqliteConstants.ColumnAffinity;
import com.torrazo.sql.SqliteConstants.ColumnType;
import com.torrazo.sql.SqliteConstants.ResultCode;
import com.torrazo.sql.SqliteConstants.Sql3Type;
import com.torrazo.support.Logger;
import com.torrazo.support.Logger.LogLevel;
import com.torrazo.support.MagicConstants.ObjectType;
import com.torrazo.support.MagicConstants;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteAbortException;
import net.sqlcipher.database.SQLiteConstraintException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseCorruptException;
import net.sqlcipher.database.SQLiteDiskIOException;
import net.sqlcipher.database.SQLiteDoneException;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteFullException;
import net.sqlcipher.database.SQLiteMisuseException;
import net.sqlcipher.database.SQLiteStatement;

/// <summary>
/// Database operations on an SQLCipher database for a session.
/// (OPEN, CLOSE, PREPARE, EXECUTE, FETCH, DROP, ...)
/// </summary>
public class SqlExecutor {

	/**
	 * Shared per-session state: the one-time library load flag, the statement list that fetch
	 * looks up by index, the scratch SQL text, and the last error code, status and message written
	 * by setError.
	 */
	private CursorHandler session;

	/**
	 * The executor keeps no state of its own beyond this reference, so executors built on one
	 * handler share its statements and error fields.
	 */
	public SqlExecutor(CursorHandler session) {
		this.session = session;
	}

	/***********************************************************************************************
	 * Implementation method from C_API. DB OPEN
	 *
	 * @param result
	 *            holds the DB name and password, receives the opened database or the error
	 * @return 0 if successful, otherwise the mapped error code
	 **********************************************************************************************/

	public int open(DbResult result) {

		// Stays 0 unless getWritableDatabase throws; the mapped code is then stored both here and
		// in result.resultCode, which setError copies to the session.
		int retcode = 0;

		// for sqlcipher: load the native libraries once
		if (session.enabled) {
			SQLiteDatabase.loadLibs(CoreApplication.getInstance().currentActivity);
			// Clearing the flag makes later opens in the same session skip loadLibs, so the flag
			// reads as "native libraries still to be loaded".
			session.enabled = false;
		}

		// result.name becomes the database name; the password is applied only in the next step,
		// when the writable database is requested.
		OpenHelper helper = new OpenHelper(CoreApplication.getInstance().currentActivity, result.name, null, 1);

		try {
			// result.value carries the password; an exception whose message contains "file is
			// encrypted" is mapped to WrongUserPassword, and setError then reports a fixed
			// invalid-password text.
			result.database = helper.getWritableDatabase(result.value);
		} catch (Exception exc) {
			retcode = result.resultCode = mapErrorCode(exc);
			result.error = exc;
		}

		// setError runs only on failure, because it overwrites the session's last error code,
		// status and message.
		if (retcode != 0) {
			setError(result);
		}

		return retcode;
	}

	/***********************************************************************************************
	 * Implementation method from C_API. DB CLOSE
	 *
	 * @param result
	 *            holds the database to close
	 * @return 0 if successful
	 **********************************************************************************************/

	public int close(DbResult result) {

		// result.database is cleared only after close succeeds, so a failed close leaves the
		// handle in place; this path writes neither result.resultCode nor the session error
		// fields.
		int retcode = 0;

		try {
			result.database.close();
			result.database = null;
		} catch (SQLiteException exc) {
			retcode = mapErrorCode(exc);
			result.error = exc;
		}

		return retcode;
	}

	/***********************************************************************************************
	 * Implementation method from C_API. Execute statement with open cursor
	 *
	 * @param result
	 *            holds our open connection (SQLiteDatabase)
	 * @param pStmt
	 *            statement handle with the statement name and text
	 * @param cur
	 *            cursor holding the statement parameters
	 * @return 0 if successful
	 **********************************************************************************************/

	public int prepareAndExecute(DbResult result, QueryHandle pStmt, Cursor2 cur) {

		// flg is 1 only for a cursor with a Sqlda of non-zero capacity; with flg 0 nothing is
		// bound and the query runs without arguments.
		int retcode = 0, flg = 0;

		flg = ((cur != null) && (cur.sqlda != null) && (cur.sqlda.capacity != 0)) ? 1 : 0;

		Logger.getInstance().logDev("LibPrepareAndExecute(): >>>>> stmt name = %1$s", pStmt.query);
		Logger.getInstance().logSupport(true, " \n\tSTMT: = %1$s", pStmt.url);

		try {

			if (flg == 1) {
				// bindParams binds into pStmt.statement, which prepare must have compiled; a bind
				// failure leaves retcode non-zero and the query is skipped.
				retcode = bindParams(pStmt, cur.sqlda, result, false);
			}

			if (retcode == 0) {
				// The rows come from rawQuery, not from the compiled statement, so the same
				// arguments are passed a second time as strings built by bindArgsAsStrings.
				pStmt.resultCursor = result.database.rawQuery(pStmt.url, (flg == 1) ? bindArgsAsStrings(cur.sqlda, pStmt) : null);
				// Positioning on the first row lets the first fetch read row 0; an empty result
				// keeps a count of 0, which fetch reports as 101.
				pStmt.resultCursor.moveToFirst();
			}

		} catch (Exception exc) {
			// Any exception, including one thrown while building the string arguments, is mapped
			// and stored in result, and the handle flags are left unchanged.
			retcode = result.resultCode = mapErrorCode(exc);
			result.error = exc;
		}

		// isDone marks that a result cursor exists; closeCursor checks it before closing that
		// cursor.
		if (retcode == 0) {
			pStmt.isOpen = true;
			pStmt.isDone = true;
		} else {
			setError(result);
		}

		Logger.getInstance().logDev("LibPrepareAndExecute(): <<<<< retcode = %d", retcode);

		return retcode;
	}

	/***********************************************************************************************
	 * Implementation method from C_API. Fetch data and transfer it to SQLDA
	 *
	 * @param cursor
	 *            cursor whose statement result is read
	 * @param sqda
	 *            data overlay
	 * @return 0 if successful, 101 if there are no more rows
	 **********************************************************************************************/

	public int fetch(Cursor2 cursor, Sqlda sqda) {

		// 101 means the result had no rows or all rows were already read; fetchColumns advances
		// the cursor after each row, so the n-th call reads row n-1.
		int retcode = 0;

		// cursor.statementIndex must point at the session statement that was executed for this
		// cursor, and that statement's resultCursor must be set.
		QueryHandle qh = session.statements.get(cursor.statementIndex);

		Logger.getInstance().logDev("LibFetch(): >>>>> ");

		if (qh.resultCursor.getCount() == 0 || qh.resultCursor.isAfterLast()) {
			retcode = 101;
		} else {

			retcode = fetchColumns(sqda, cursor);

			// Rows are logged only at SUPPORT level or higher and only after a successful fetch;
			// the inner check also keeps per-column output out of BASIC level.
			if ((Logger.getInstance().getLevel().compareTo(LogLevel.SUPPORT) >= 0) && (retcode == 0)) {
				Logger.getInstance().logSupport(true, "\tFETCH %1$s", cursor.cursorName);
				if ((Logger.getInstance().getLevel().compareTo(LogLevel.SUPPORT) >= 0) && Logger.getInstance().getLevel() != LogLevel.BASIC) {
					// elementCount, not capacity, bounds the variables written to the log.
					for (int j = 0; j < sqda.elementCount; j++) {
						SqlLogger.logResult(sqda.sqlvars.get(j));
					}
				}
			}
			Logger.getInstance().logDev("LibFetch():  <<<<< retcode = %1$s", retcode);
		}

		return retcode;
	}

	/***********************************************************************************************
	 * HELPER METHOD Fetch data of the current row and transfer it to SQLDA
	 *
	 * @param sqda
	 *            data overlay
	 * @param cur
	 *            cursor whose statement result is read
	 * @return 0 if successful
	 **********************************************************************************************/

	private int fetchColumns(Sqlda sqda, Cursor2 cur) {

		// Same statement lookup as in fetch; the row read is whichever row the result cursor
		// currently points at.
		QueryHandle qh = session.statements.get(cur.statementIndex);

		// isnull is declared outside the loop and is reset to false after each null column has
		// been handled.
		boolean isnull = false;
		String dateStr = "";
		int reslt, len = 0;

		int col = qh.resultCursor.getColumnCount();
		// reslt starts as Ok and takes the mapped code of any column that throws; the loop carries
		// on with the remaining columns, and a later failing column replaces an earlier code.
		reslt = ResultCode.Ok.getCode();

		// c indexes the sqlvars, i the result columns; hidden sqlvars have no result column
		for (int c = 0, i = 0; i < col; c++) {

			// Example: with sqlvars [A, hidden, B] and two result columns, A reads column 0, the
			// hidden entry at c=1 is skipped without advancing i, and B at c=2 reads column 1.
			try {

				if (sqda.sqlvars.get(c).columnIndex == -2) {
					continue;
				}

				// Only nullable blob variables measure the blob here; that length sizes the byte
				// array allocated below.
				if (sqda.sqlvars.get(c).isNullableType == true
						&& sqda.sqlvars.get(c).sqlType == Sql3Type.SQL3TYPE_BYTES
						&& !qh.resultCursor.isNull(i)) {
					len = qh.resultCursor.getBlob(i).length;
				}

				// Check whether all values will fit
				// to
				// macro/query/table variable of predefined sizes
				if (!sqda.sqlvars.get(c).isNullableType && len > sqda.sqlvars.get(c).length) {
					// Non-nullable variables cap len at their declared length, e.g. a len of 300
					// against a length of 256 becomes 256.
					len = sqda.sqlvars.get(c).length;
				}

				// Nullable variables handle only blob and string types; for any other type nothing
				// is read, isnull stays false and the variable is marked as present below.
				if (sqda.sqlvars.get(c).isNullableType == true) {

					switch (sqda.sqlvars.get(c).sqlType) {

					case SQL3TYPE_BYTES: {
						if (qh.resultCursor.isNull(i)) {
							isnull = true;
						} else {
							sqda.sqlvars.get(c).minValue = new byte[len];
							sqda.sqlvars.get(c).minValue = qh.resultCursor.getBlob(i);
							// affinityFlag 0 means a value is present and 1 marks SQL NULL, which
							// bindParams later turns into bindNull.
							sqda.sqlvars.get(c).affinityFlag = 0;
						}
						break;
					}

					case SQL3TYPE_STR:
					case SQL3TYPE_WSTR: {
						if (qh.resultCursor.isNull(i)) {
							isnull = true;
						} else {
							sqda.sqlvars.get(c).minValue = qh.resultCursor.getString(i);
							sqda.sqlvars.get(c).affinityFlag = 0;
						}
						break;
					}

					default:
						break;
					}
				} else {
					switch (sqda.sqlvars.get(c).sqlType) {

					case SQL3TYPE_BOOL:
					case SQL3TYPE_UI1: {
						if (qh.resultCursor.isNull(i)) {
							isnull = true;
						} else {
							// Boolean and unsigned byte values are read as short, so a stored 1
							// arrives as (short) 1.
							short val = qh.resultCursor.getShort(i);
							sqda.sqlvars.get(c).minValue = val;
						}
						break;
					}

					case SQL3TYPE_I2: {
						if (qh.resultCursor.isNull(i)) {
							isnull = true;
						} else {
							short val = qh.resultCursor.getShort(i);
							sqda.sqlvars.get(c).minValue = val;
						}
						break;
					}

					case SQL3TYPE_I4:
					case SQL3TYPE_I8:
					case SQL3TYPE_ROWID: {
						if (qh.resultCursor.isNull(i)) {
							isnull = true;
						} else if (sqda.sqlvars.get(c).sqlType == Sql3Type.SQL3TYPE_I4) {
							int val = qh.resultCursor.getInt(i);
							sqda.sqlvars.get(c).minValue = val;
						} else {
							long val = qh.resultCursor.getLong(i);
							sqda.sqlvars.get(c).minValue = val;
						}
						break;
					}

					case SQL3TYPE_DBDATE:
					case SQL3TYPE_DBTIME: {
						if (qh.resultCursor.isNull(i)) {
							isnull = true;
						} else {
							// Date and time columns are copied as text exactly as stored.
							sqda.sqlvars.get(c).minValue = qh.resultCursor.getString(i);
						}
						break;
					}

					case SQL3TYPE_STR: {
						// A STR variable whose type name is SQL3TYPE_NUMERIC and whose length is
						// 20 or more is read as a double; shorter ones keep the stored text.
						if (sqda.sqlvars.get(c).sqlTypeName.equals("SQL3TYPE_NUMERIC") && sqda.sqlvars.get(c).length >= 20) {
							if (qh.resultCursor.isNull(i)) {
								isnull = true;
							} else {
								double val = qh.resultCursor.getDouble(i);
								sqda.sqlvars.get(c).minValue = val;
							}
						} else {
							if (qh.resultCursor.isNull(i)) {
								isnull = true;
							} else {
								sqda.sqlvars.get(c).minValue = qh.resultCursor.getString(i);
							}
						}

						break;
					}

					case SQL3TYPE_WSTR: {
						if (qh.resultCursor.isNull(i)) {
							isnull = true;
						} else {
							sqda.sqlvars.get(c).minValue = qh.resultCursor.getString(i);
						}
						break;
					}

					case SQL3TYPE_BYTES: {
						if (qh.resultCursor.isNull(i)) {
							isnull = true;
						} else {
							// Blobs whose affinity has the NUMERIC_STRING storage attribute are
							// decoded to a String with the platform default charset; other blobs
							// stay byte arrays.
							if (sqda.sqlvars.get(c).affinity.getStorageAttribute() == MagicConstants.FieldType.NUMERIC_STRING) {
								sqda.sqlvars.get(c).minValue = new String(qh.resultCursor.getBlob(i));
							} else {
								sqda.sqlvars.get(c).minValue = new byte[len];
								sqda.sqlvars.get(c).minValue = qh.resultCursor.getBlob(i);
							}
						}
						break;
					}

					// float
					case SQL3TYPE_R4: {
						if (qh.resultCursor.isNull(i)) {
							isnull = true;
						} else {
							float val = qh.resultCursor.getFloat(i);
							sqda.sqlvars.get(c).minValue = val;
						}
						break;
					}

					// double
					case SQL3TYPE_R8: {
						if (qh.resultCursor.isNull(i)) {
							isnull = true;
						} else {
							double val = qh.resultCursor.getDouble(i);
							sqda.sqlvars.get(c).minValue = val;
						}
						break;
					}

					case SQL3TYPE_DBTIMESTAMP: {
						if (qh.resultCursor.isNull(i)) {
							isnull = true;
						} else {
							String stamp = qh.resultCursor.getString(i);
							sqda.sqlvars.get(c).minValue = stamp;
						}
						break;
					}
					default:
						// Unhandled types get 0 without the column being read, so isnull stays
						// false and the column counts as present.
						sqda.sqlvars.get(c).minValue = 0;
						break;
					}
				}

				if (isnull == true) {

					// This flag is what bindParams checks, so a value fetched as NULL binds back
					// as NULL.
					sqda.sqlvars.get(c).affinityFlag = 1;

					// --- Set null flag on the linked column
					if (sqda.sqlvars.get(c).columnIndex != -1) {
						sqda.sqlvars.get(sqda.sqlvars.get(c).columnIndex).affinityFlag = 1;
					}

					// Null columns of the listed types get a placeholder value of their type: BOOL
					// and the numeric types get zero, STR, WSTR and DBDATE an empty string, and
					// DBTIMESTAMP a blank string of the declared length, e.g. length 19 gives 19
					// spaces.
					switch (sqda.sqlvars.get(c).sqlType) {

					case SQL3TYPE_BOOL: {
						sqda.sqlvars.get(c).minValue = (short) 0;
						break;
					}

					case SQL3TYPE_DBTIMESTAMP: {
						char[] blank = new char[sqda.sqlvars.get(c).length];

						for (int j = 0; j < sqda.sqlvars.get(c).length; j++) {
							blank[j] = ' ';
						}

						sqda.sqlvars.get(c).minValue = new String(blank);
						break;
					}

					case SQL3TYPE_I4: {
						sqda.sqlvars.get(c).minValue = 0;
						break;
					}

					case SQL3TYPE_DBDATE: {
						sqda.sqlvars.get(c).minValue = "";
						break;
					}

					case SQL3TYPE_STR: {
						sqda.sqlvars.get(c).minValue = "";
						break;
					}

					case SQL3TYPE_WSTR: {
						sqda.sqlvars.get(c).minValue = "";
						break;
					}
					case SQL3TYPE_R4:
					case SQL3TYPE_R8:
					case SQL3TYPE_BYTES:
					case SQL3TYPE_UI1:
					case SQL3TYPE_I2:
					case SQL3TYPE_I8:
						sqda.sqlvars.get(c).minValue = 0;
						break;
					}
					// The reset is needed because isnull outlives the iteration; without it every
					// later column would take the null path.
					isnull = false;
				} else {

					sqda.sqlvars.get(c).affinityFlag = 0;

					// --- Set the time part (hhmmss) of the value on the linked column
					if (sqda.sqlvars.get(c).columnIndex != -1) {

						// For a linked column the value goes through castToString, and characters
						// 11-12, 14-15 and 17-18 are joined into hhmmss, e.g. a value reading
						// 12:34:56 from index 11 gives 123456; a source shorter than 19 characters
						// makes substring throw, which is mapped like any other column failure.
						Holder<String> dateHolder = new Holder<>(dateStr);
						castToString(sqda.sqlvars.get(c).minValue, dateHolder, dateStr.length(), sqda.sqlvars.get(c).length, null);
						dateStr = dateHolder.value;
						String timeStr = String.format("%1$s%2$s%3$s", dateStr.substring(11, 13),
								dateStr.substring(14, 16), dateStr.substring(17, 19));
						sqda.sqlvars.get(sqda.sqlvars.get(c).columnIndex).minValue = timeStr;

						// With this variable's flag at 0, the linked variable's flag is set to its
						// own declared length.
						if (sqda.sqlvars.get(c).affinityFlag == 1) {
							sqda.sqlvars.get(sqda.sqlvars.get(c).columnIndex).affinityFlag = 1;
						} else {
							sqda.sqlvars.get(sqda.sqlvars.get(c).columnIndex).affinityFlag = sqda.sqlvars.get(sqda.sqlvars.get(c).columnIndex).length;
						}
					}
				}

			} catch (Exception exception) {
				reslt = mapErrorCode(exception);
			}

			// i advances only for variables that got past the hidden check, so result columns and
			// visible sqlvars stay paired.
			i++;
		}

		// Advancing once per call is what moves fetch to the next row; after the last row the
		// cursor is after-last and the next fetch returns 101.
		qh.resultCursor.moveToNext();

		return reslt;
	}

	/***********************************************************************************************
	 * Implementation method from C_API. Removes any type of obj from DB
	 *
	 * @param tname
	 *            object name to remove
	 * @param optype
	 *            obj type
	 * @return 0 if successful
	 **********************************************************************************************/

	public int dropObject(DbResult result, String tname, SqliteConstants.DropType optype) {

		int retcode = 0;

		// session.sqlText is shared scratch space; it is reset and rebuilt for each drop, and
		// fileExists overwrites it as well.
		session.sqlText = "";

		Logger.getInstance().logDev("LibDrop(): >>>>> drop  {0}", tname);

		// tname is inserted as given, so it must already be a valid SQL name; for SQL3_DROP_PRMKEY
		// it forms the entire statement text.
		switch (optype) {
		case SQL3_DROP_TABLE:
			session.sqlText = session.sqlText + String.format("DROP TABLE %1$s ", tname);
			break;

		case SQL3_DROP_VIEW:
			session.sqlText = session.sqlText + String.format("DROP VIEW %1$s ", tname);
			break;

		case SQL3_DROP_INDEX:
			session.sqlText = session.sqlText + String.format("DROP INDEX %1$s ", tname);
			break;

		case SQL3_DROP_PRMKEY:
			session.sqlText = session.sqlText + String.format("%1$s ", tname);
			break;

		default:
			Logger.getInstance().logDev("LibDrop(): unkown object_type");
			break;
		}

		// executeImmediate runs the text through execSQL and records the session error on failure.
		retcode = executeImmediate(session.sqlText, result);

		Logger.getInstance().logDev("LibDrop(): <<<<< retcode - {0}", retcode);

		return retcode;
	}

	/***********************************************************************************************
	 * Implementation method from C_API. Begin transaction on db connection level
	 *
	 * @return 0 if successful, -4 on failure
	 **********************************************************************************************/

	public int beginTransaction(DbResult result) {

		int retcode = 0;

		try {
			// The transaction is begun on the connection in result.database, which must already be
			// open.
			result.database.beginTransaction();
		} catch (SQLiteException exc) {
			// Any SQLiteException yields the fixed code -4 instead of a mapped code, and neither
			// result nor the session error fields are updated.
			retcode = -4;
		}

		return retcode;
	}

	/***********************************************************************************************
	 * Implementation method from C_API. To check whether a table exists in the DB
	 *
	 * @param fileName
	 *            the name of the file to check
	 * @return 0 if successful, 101 if file not found, otherwise the error code
	 **********************************************************************************************/

	public int fileExists(DbResult result, String fileName) {

		String stmtAsString = "";

		String tablestr;
		int returnCode;

		Logger.getInstance().logDev("LibFilExist()>>>>> ");
		// storeObjectName fills the holder with the table name derived from fileName; the lookup
		// below uses that name, not fileName itself.
		Holder<String> tablename = new Holder<String>(null);

		session.storeObjectName(fileName, tablename);

		Logger.getInstance().logSupport(true, "LibFilExist() : table - %1$s", tablename.value);

		// quotes are doubled so the name stays inside the SQL string literal
		tablestr = tablename.value.toUpperCase().replace("'", "''");

		// Both sides are compared upper-cased, so a stored name in any letter case matches.
		session.sqlText = String.format("SELECT name FROM sqlite_master WHERE upper(name) = '%1$s'", tablestr);

		Logger.getInstance().logSupport(true, "LibFilExist(): \n\t%1$s", session.sqlText);

		Holder<Integer> retcode = new Holder<Integer>(0);
		// queryScalar returns the name of the first matching row; when no row matches, the no-row
		// exception it catches arrives here as the mapped code in retcode.
		stmtAsString = (String) queryScalar(result, session.sqlText, Sql3Type.SQL3TYPE_STR, retcode);
		returnCode = retcode.value;

		switch (returnCode) {
		case 0:
			// A zero code with a null or empty name is also reported as 101, so callers see a
			// single not-found code.
			if (StringHelper.isNullOrEmpty(stmtAsString)) {
				returnCode = 101;
			}
			break;

		case 101:
			Logger.getInstance().logDev("LibFilExist(): file %S does not exist", fileName);
			break;

		default:
			break;
		}

		// The closing log line is written only at DEVELOPMENT level or higher.
		if (Logger.getInstance().getLevel().compareTo(LogLevel.DEVELOPMENT) >= 0) {
			if (returnCode == 0) {
				Logger.getInstance().logDev("LibFilExist(): <<<<< %1$s exists", fileName);
			} else {
				Logger.getInstance().logDev("LibFilExist(): <<<<< returnCode = %1$s", returnCode);
			}
		}

		return returnCode;
	}

	/***********************************************************************************************
	 * HELPER METHOD variant of execute stmt, but returns when at lest frst rec was fetched
	 *
	 * @param stmtAsString
	 *            the statement to execute
	 * @param sqlType
	 *            the type of the output parameter
	 * @param retcode
	 *            the return code
	 * @return if successful it will return the expected value, if not successful it will return
	 *         null
	 **********************************************************************************************/
	public Object queryScalar(DbResult result, String stmtAsString, Sql3Type sqlType, Holder<Integer> retcode) {

		Object value = null;

		// retcode is reset first so a caller reusing the holder does not see an earlier failure.
		retcode.value = 0;

		Logger.getInstance().logDev("LibFetchRow(): >>>>>");

		SQLiteStatement sqCommand = null;

		try {
			// Only STR and ROWID produce a value; any other sqlType compiles the statement but
			// returns null with retcode 0.
			sqCommand = result.database.compileStatement(stmtAsString);
			switch (sqlType) {
			case SQL3TYPE_STR:
				value = sqCommand.simpleQueryForString();
				break;

			case SQL3TYPE_ROWID:
				value = sqCommand.simpleQueryForLong();
				break;

			default:
				break;
			}

		} catch (Exception exception) {
			// Failures are stored in result but setError is not called here; callers such as
			// fileExists decide what to report.
			retcode.value = mapErrorCode(exception);
			result.resultCode = retcode.value;
			result.error = exception;
		} finally {
			// The compiled statement is closed in finally after both success and failure.
			if (sqCommand != null) {
				sqCommand.close();
			}
		}

		Logger.getInstance().logDev("LibFetchRow(): <<<<< %1$s", retcode.value);

		return value;
	}

	/***********************************************************************************************
	 * HELPER METHOD Check the type of the table i.e. view or table
	 *
	 * @param tableName
	 *            the name of the table to check
	 * @param libType
	 *            receives the object type
	 * @return 0 if successful, 101 table name does not exist, otherwise the error code
	 **********************************************************************************************/

	public int getTableType(DbResult result, String tableName, Holder<ObjectType> libType) {

		// libType defaults to Table and changes only when sqlite_master reports "view", so a
		// missing name or failed query leaves Table.
		libType.value = ObjectType.Table;
		int retcode;
		String tablestr = "";

		Logger.getInstance().logDev("LibTableType() >>>>> table - %1$s", tableName);

		if (!StringHelper.isNullOrEmpty(tableName)) {
			// quotes are doubled so the name stays inside the SQL string literal
			tablestr = String.format("SELECT type FROM sqlite_master WHERE upper(name) = '%1$s';", tableName.toUpperCase().replace("'", "''"));
		}

		Logger.getInstance().logSupport(true, "STMT: \t%1$s", tablestr);

		String strtype;
		Holder<Integer> retcodeHolder = new Holder<>(0);
		// A failed query returns null with its mapped code in retcode, and libType then keeps its
		// default.
		strtype = (String) queryScalar(result, tablestr, Sql3Type.SQL3TYPE_STR, retcodeHolder);
		retcode = retcodeHolder.value;

		if (strtype != null) {
			if (strtype.equals("table")) {
				libType.value = ObjectType.Table;
			} else if (strtype.equals("view")) {
				libType.value = ObjectType.View;
			}
		}

		if (retcode == 101) {
			Logger.getInstance().logDev("LibTableType(): table %1$s does not exist", tableName);
		}

		if (Logger.getInstance().getLevel().compareTo(LogLevel.DEVELOPMENT) >= 0) {
			if (retcode == 0) {
				Logger.getInstance().logDev("LibTableType(): <<<<< table type is %1$s", libType.value);
			} else {
				Logger.getInstance().logDev("LibTableType(): <<<<< FAILED, retcode = %1$s", retcode);
			}

		}

		return retcode;
	}

	/***********************************************************************************************
	 * to reduce code repetition and somee lib APIs
	 **********************************************************************************************/

	public int executeImmediate(String stmt, DbResult result) {
		// The output holder is discarded, so only the return code of a plain execSQL run reaches
		// the caller.
		return executeStatement(stmt, result, false, new Holder<Object[]>(null));
	}

	/***********************************************************************************************
	 * HELPER METHOD provide a method to execute sql an an easy way, or capture few values from db
	 *
	 * @param stmtAsString
	 *            the statement to execute
	 * @param hasoutParams
	 *            if false - simple execute, if true - get columns values
	 * @param outparamsList
	 *            receives the column values of the first row
	 * @return 0 if successful
	 **********************************************************************************************/
	public int executeStatement(String stmtAsString, DbResult result, boolean hasoutParams, Holder<Object[]> outparamsList) {

		Cursor cursor = null;
		int retcode;
		int columnCount;

		// The output is reset to an empty array first, so after a failure, or with hasoutParams
		// false, the caller gets a zero-length array rather than null.
		outparamsList.value = new Object[0];

		Logger.getInstance().logDev("libExecuteStatement(): >>>>> ");
		Logger.getInstance().logSupport(true, "STMT : %1$s", stmtAsString);

			// With hasoutParams false the text runs through execSQL and returns no rows; with true
			// it runs as a query and only its first row is read.
			if (!hasoutParams) {
				try {
					result.database.execSQL(stmtAsString);
					retcode = 0;
				} catch (Exception exception) {
					retcode = result.resultCode = mapErrorCode(exception);
					result.error = exception;
				}
			} else {
				try {
					cursor = result.database.rawQuery(stmtAsString, null);
					cursor.moveToFirst();
					columnCount = cursor.getColumnCount();

					// The array is sized by column count even for an empty result, in which case
					// every slot stays null.
					if (columnCount > 0) {

						outparamsList.value = new Object[columnCount];

						if (cursor.getCount() > 0) {

							for (int c = 0; c < columnCount; c++) {

								// Each value's Java type follows the storage class SQLite reports
								// for that cell, not the declared column type, e.g. an INTEGER
								// cell becomes an Integer through getInt.
								ColumnType colType = ColumnType.fromCode(cursor.getType(c));

								switch (colType) {

								case SQLITE_TEXT:
									outparamsList.value[c] = cursor.getString(c);
									break;

								case SQLITE_INTEGER:
									outparamsList.value[c] = cursor.getInt(c);
									break;

								case SQLITE_FLOAT:
									outparamsList.value[c] = cursor.getDouble(c);
									break;

								case SQLITE_BLOB:
									if (cursor.isNull(c)) {
										outparamsList.value[c] = null;
									} else {
										int len = cursor.getBlob(c).length;
										outparamsList.value[c] = new byte[len];
										outparamsList.value[c] = cursor.getBlob(c);
									}
									break;

								// Cells of any other storage class, NULL among them, leave their
								// slot null.
								default:
									break;
								}
							}
						}
					}

					retcode = 0;

				} catch (Exception exception) {
					retcode = result.resultCode = mapErrorCode(exception);
					result.error = exception;
				}

				// Closing here covers both outcomes; if rawQuery itself threw, cursor is still
				// null and nothing is closed.
				if (cursor != null) {
					cursor.close();
				}
			}

		// The session error is set for a failure in either branch; on success the session is not
		// touched.
		if (retcode != 0) {
			Logger.getInstance().logDev("LibExecuteImmed():sqCommand.ExecuteReader() FAILED");
			setError(result);
		} else {
			Logger.getInstance().logDev("LibExecuteImmed(): <<<<<  retcode = %1$s", retcode);
		}

		return retcode;

	}

	/**
	 * Compiles pStmt.url into pStmt.statement for later bindParams and execute calls.
	 */
	public int prepare(DbResult result, QueryHandle pStmt, Cursor2 cur) {

		int retcode;

		Logger.getInstance().logDev("LibPrepare(): >>>>>");

		try {
			// releaseStatement first frees any earlier cursor and compiled statement of this
			// handle, but only when isOpen is set, so re-preparing does not leave the old
			// statement open.
			releaseStatement(pStmt);
			pStmt.statement = result.database.compileStatement(pStmt.url);
			retcode = 0;
		} catch (Exception exc) {
			retcode = result.resultCode = mapErrorCode(exc);
			result.error = exc;
		}

		if (retcode == 0) {
			// isOpen is what later lets releaseStatement free this statement.
			pStmt.isOpen = true;
		} else {
			setError(result);
		}

		Logger.getInstance().logDev("LibPrepare(): <<<<< retcode = %1$s", retcode);

		return retcode;
	}

	/***********************************************************************************************
	 * HELPER METHOD Bind SQL stmt params to the compiled statement
	 *
	 * @param pStmt
	 *            statement handle
	 * @param sqda
	 *            data overlay
	 * @return 0 if successful
	 **********************************************************************************************/

	public int bindParams(QueryHandle pStmt, Sqlda sqda, DbResult result, boolean isCreateIndex) {

		int retcode = 0;
		SqlTypeInfo info = null;

		// With no Sqlda or zero capacity nothing is bound and 0 is returned.
		boolean isOk = (sqda != null) && (sqda.capacity != 0);

		if (isOk) {

			Logger.getInstance().logDev("LibBindParams(): >>>>> stmt name = %1$s", pStmt.query);

			long hiddenCol = 0, rowIdCol = 0, vars;

			for (int j = 0; j < sqda.capacity; j++) {
				if (sqda.sqlvars.get(j).columnIndex == -2) {
					hiddenCol++;
				}
				if (sqda.sqlvars.get(j).sqlType == Sql3Type.SQL3TYPE_ROWID && isCreateIndex) {
					rowIdCol++;
				}
			}

			// vars is the number of placeholders to bind, e.g. capacity 5 with one hidden variable
			// and, for an index build, one ROWID variable gives 3.
			vars = sqda.capacity - hiddenCol - rowIdCol;

			try {
				// Earlier bindings are cleared first so values from a previous execution cannot
				// stay on placeholders that are not bound again.
				pStmt.statement.clearBindings();

				for (int l = 1, j = 1; l <= vars; j++) {

					// j walks the sqlvars one-based while l counts SQLite's one-based placeholder
					// positions; skipped variables advance only j, keeping l aligned with the
					// placeholders in the statement text.
					info = sqda.sqlvars.get(j - 1);

					if (info.columnIndex == -2) {
						continue;
					}

					if ((info.sqlType == Sql3Type.SQL3TYPE_ROWID) && isCreateIndex) {
						continue;
					}

					// A variable flagged as NULL binds NULL whatever its type, and still uses up
					// one placeholder.
					if (info.affinityFlag == 1) {
						pStmt.statement.bindNull(l);
						l++;
						continue;
					}

					// The storage class picks the bind call, and each branch expects a matching
					// minValue, e.g. a byte array for NONE and a Long for NUMERIC; a mismatch
					// throws a ClassCastException that is caught below.
					switch (info.storageClass) {
					case TYPE_AFFINITY_NONE:
						pStmt.statement.bindBlob(l, (byte[]) info.minValue);
						break;
					case TYPE_AFFINITY_INTEGER:
						// Booleans bind 1 only when minValue prints as "1"; any other value, such
						// as (short) 0 or "true", binds 0.
						if (info.sqlType == Sql3Type.SQL3TYPE_BOOL) {
							if (info.minValue.toString().equals("1")) {
								pStmt.statement.bindLong(l, 1);
							} else {
								pStmt.statement.bindLong(l, 0);
							}
						} else {
							// Other integers go through their string form, so a Short, Integer,
							// Long or numeric String all work, e.g. "42" binds 42.
							pStmt.statement.bindLong(l, Long.valueOf(info.minValue.toString()));
						}
						break;
					case TYPE_AFFINITY_REAL:
						pStmt.statement.bindDouble(l, Double.parseDouble(info.minValue.toString()));
						break;
					case TYPE_AFFINITY_NUMERIC:
						pStmt.statement.bindLong(l, (Long) info.minValue);
						break;
					case TYPE_AFFINITY_TEXT:
						if (info.sqlType == Sql3Type.SQL3TYPE_DBTIMESTAMP) {
							// do nothing
						} else if (info.sqlType == Sql3Type.SQL3TYPE_BYTES) {
							// do nothing
						} else if (info.sqlType == Sql3Type.SQL3TYPE_DBDATE) {
							// do nothing
						} else if (info.sqlType == Sql3Type.SQL3TYPE_DBTIME) {
							// do nothing
						}

						if (info.sqlType == Sql3Type.SQL3TYPE_WSTR) {
							pStmt.statement.bindString(l, info.minValue.toString());
						} else if (info.sqlType == Sql3Type.SQL3TYPE_STR) {
							// For STR variables the bound value is also copied into maxValue.
							info.maxValue = info.minValue;
							pStmt.statement.bindString(l, info.minValue.toString());
						} else {
							pStmt.statement.bindString(l, info.minValue.toString());
						}
						break;
					default:
						break;
					}

					l++;
				}
			} catch (Exception exception) {
				// The first failure ends binding and later placeholders remain unbound; info names
				// the affinity of the failing variable in the log.
				retcode = mapErrorCode(exception);
				result.resultCode = retcode;
				result.error = exception;
				Logger.getInstance().logDev("LibBindParams(): Binding failed for Type Affinity %1$s", info.storageClass);
			}

			Logger.getInstance().logDev("LibBindParams(): <<<<<");
		}

		return retcode;
	}

	/**
	 * Builds the rawQuery argument array with one entry per non-hidden sqlvar, in order; NONE
	 * affinity blobs are decoded with the platform default charset and other values use toString,
	 * while affinityFlag is not consulted here.
	 */
	public String[] bindArgsAsStrings(Sqlda sqda, QueryHandle pStmt) {

		long hiddenCol = 0;
		for (int j = 0; j < sqda.capacity; j++) {
			if (sqda.sqlvars.get(j).columnIndex == -2) {
				hiddenCol++;
			}
		}

		// E.g. capacity 4 with one hidden variable gives a 3-element array.
		String[] strings = new String[(int) (sqda.capacity - hiddenCol)];

		for (int l = 0, j = 0; j < sqda.capacity; j++) {

			if (sqda.sqlvars.get(j).columnIndex == -2) {
				continue;
			}

			if (sqda.sqlvars.get(j).storageClass == ColumnAffinity.TYPE_AFFINITY_NONE) {
				strings[l++] = new String((byte[]) sqda.sqlvars.get(j).minValue);
			} else {
				strings[l++] = sqda.sqlvars.get(j).minValue.toString();
			}
		}

		return strings;
	}

	public int releaseStatement(QueryHandle pStmt) {

		// Nothing is freed unless isOpen is set; the cursor is closed before the statement, and
		// both fields are nulled so a second call finds nothing to close.
		if (pStmt.isOpen) {
			if (pStmt.resultCursor != null) {
				pStmt.resultCursor.close();
				pStmt.resultCursor = null;
			}

			if (pStmt.statement != null) {
				pStmt.statement.clearBindings();
				pStmt.statement.close();
				pStmt.statement = null;
			}

			pStmt.isOpen = false;
			pStmt.isDone = false;
		}

		// The result is 0 whenever the method returns; close failures are not caught here and
		// reach the caller as exceptions.
		return 0;
	}

	public int executeWithParams(Sqlda sqda, QueryHandle pStmt, DbResult result, Holder<Integer> hasResultSet, boolean isCreateIndex) {

		int retcode;

		// hasResultSet stays 0 unless execute completes, so a bind or execute failure reports no
		// result.
		hasResultSet.value = 0;

		Logger.getInstance().logDev("LibExecuteWithParams(): >>>>> ");
		if (Logger.getInstance().getLevel().compareTo(LogLevel.SUPPORT) >= 0) {
			Logger.getInstance().logSupport(true, "STMT: %1$s", pStmt.url);
		}

		retcode = bindParams(pStmt, sqda, result, isCreateIndex);

		if (retcode != 0) {
			// The bind-failure note is logged only at exactly DEVELOPMENT level.
			if (Logger.getInstance().getLevel().compareTo(LogLevel.DEVELOPMENT) == 0) {
				Logger.getInstance().logDev("LibExecuteWithParams(): LibBindParam() FAILED");
			}
			setError(result);

		} else {
			try {
				// execute runs the compiled statement without returning rows; hasResultSet 1 only
				// signals that execution completed.
				pStmt.statement.execute();
				hasResultSet.value = 1; // TRUE
			} catch (Exception exception) {
				retcode = result.resultCode = mapErrorCode(exception);
				result.error = exception;
			}
			if (retcode == 0) {
				pStmt.isOpen = true;
				pStmt.isDone = true;
			} else {
				setError(result);
			}
			if (Logger.getInstance().getLevel().compareTo(LogLevel.DEVELOPMENT) == 0) {
				Logger.getInstance().logDev("LibExecuteWithParams(): <<<<<  retcode = %1$s", retcode);
			}
		}
		return retcode;
	}

	public int executeQuery(Sqlda sqda, QueryHandle pStmt, DbResult result, Holder<Integer> hasResultSet, boolean isCreateIndex) {

		int retcode = 0;
		hasResultSet.value = 0;

		Logger.getInstance().logDev("LibExecuteWithParams(): >>>>> ");
		Logger.getInstance().logSupport(true, "STMT: %1$s", pStmt.url);

		// This path reads rows through rawQuery with string arguments, so it does not depend on
		// pStmt.statement having been compiled.
		String[] strings = bindArgsAsStrings(sqda, pStmt);

		try {
			pStmt.resultCursor = result.database.rawQuery(pStmt.url, strings);
			// As in prepareAndExecute, the cursor starts on the first row so the first fetch reads
			// row 0.
			pStmt.resultCursor.moveToFirst();
			hasResultSet.value = 1; // TRUE
		} catch (Exception exception) {
			retcode = result.resultCode = mapErrorCode(exception);
			result.error = exception;
		}

		if (retcode == 0) {
			pStmt.isOpen = true;
			pStmt.isDone = true;
		} else {
			setError(result);
		}

		Logger.getInstance().logDev("LibExecuteWithParams(): <<<<<  retcode = %1$s", retcode);

		return retcode;
	}

	public long lastInsertRowId(DbResult result) {

		int rowId, retcode;
		Holder<Integer> holder = new Holder<Integer>(0);
		String stmtString =  "SELECT last_insert_rowid()";

		// last_insert_rowid() is read as a long through queryScalar's ROWID branch and narrowed
		// with intValue; it reflects the latest insert on the connection in result.database.
		rowId = ((Long) queryScalar(result, stmtString, Sql3Type.SQL3TYPE_ROWID, holder)).intValue();
		retcode = holder.value;

		return rowId;
	}

	public int executeInsert(Sqlda sqda, QueryHandle pStmt, DbResult result, Holder<Integer> hasResultSet, boolean isCreateIndex) {

		int retcode;

		long pk;

		hasResultSet.value = 0;

		Logger.getInstance().logDev("LibExecuteWithParams(): >>>>> ");
		Logger.getInstance().logSupport(true, "STMT: %1$s", pStmt.url);

		retcode = bindParams(pStmt, sqda, result, isCreateIndex);

		if (retcode != 0) {
			Logger.getInstance().logDev("LibExecuteWithParams(): LibBindParam() FAILED");
			setError(result);

		} else {

			try {
				// executeInsert returns the new row id; hasResultSet becomes 1 only for a positive
				// id, so -1 leaves it 0.
				pk = pStmt.statement.executeInsert();
				if (pk > 0) {
					hasResultSet.value = 1; // TRUE
				}
			} catch (Exception exception) {
				retcode = result.resultCode = mapErrorCode(exception);
				result.error = exception;
			}

			// Unlike executeWithParams, success does not set isOpen or isDone on the handle.
			if (retcode != 0) {
				setError(result);
			}

			Logger.getInstance().logDev("LibExecuteWithParams(): <<<<<  retcode = %1$s", retcode);
		}

		return retcode;
	}

	/***********************************************************************************************
	 * Implementation method from C_API. Closes the result cursor of a statement
	 *
	 * @param result
	 *            receives the error, if any
	 * @param pStmt
	 *            statement handle whose cursor is closed
	 * @return 0 if successful
	 **********************************************************************************************/

	public int closeCursor(DbResult result, QueryHandle pStmt) {

		int retcode = 0;

		Logger.getInstance().logDev("libClose(): >>>>> stmt name = %1$s", pStmt.query);

		try {

			// The cursor is closed only when isDone is set, which prepareAndExecute and
			// executeQuery set after opening it; after a successful close isDone is cleared so a
			// repeated call skips the close.
			if (pStmt.isDone) {
				pStmt.resultCursor.close();
				pStmt.resultCursor = null;
			}

			pStmt.isDone = false;

		} catch (Exception exception) {
			retcode = mapErrorCode(exception);
			result.resultCode = retcode;
			result.error = exception;
		}

		Logger.getInstance().logDev("libClose(): <<<<< retcode = %1$s", retcode);

		return retcode;
	}

	/***********************************************************************************************
	 * Implementation method from C_API. Convert contains of p_obj to String
	 *
	 * @param pobj
	 *            po value to cast
	 * @param str
	 *            return string value, empty for lengths 6 and 8
	 * @param strlen
	 *            string allocated len
	 * @param prmLen
	 *            string expected value len
	 * @param prmX
	 *            unused
	 **********************************************************************************************/

	public void castToString(Object pobj, Holder<String> str, int strlen, int prmLen, String prmX) {

		// str receives an empty string for prmLen 6 or 8 and pobj cast to String otherwise; strlen
		// and prmX do not affect the result, and a non-String pobj throws ClassCastException.
		str.value = "";

		switch (prmLen) {
		case 6:
		case 8:
			break;

		default:
			str.value = (String) pobj;
			break;
		}
	}

	public void setError(DbResult result) {

		String text = null;

		// The mapped code becomes both the last error code and the last status of the session.
		session.lastErrorCode = result.resultCode;
		session.lastStatus = result.resultCode;

		// A wrong password gets a fixed message; any other code uses the exception's own message,
		// so result.error must be set before this call.
		if (session.lastErrorCode == ResultCode.WrongUserPassword.getCode()) {
			text = "Database cannot be opened. Invalid password";

		} else {

			text = result.error.getMessage();
		}

		// A null or empty message leaves the previous session.errorMessage in place, and that
		// earlier text is what gets logged.
		if (!StringHelper.isNullOrEmpty(text)) {
			session.errorMessage = text;
		}

		Logger.getInstance().logDev("\t\t Message String: %1$s", session.errorMessage);
	}

	public int mapErrorCode(Exception error) {

		String message = error.getMessage();

		// Specific SQLCipher exception classes are checked first, so their codes win over the
		// message tests, e.g. a constraint exception maps to Constraint even if its message
		// contains "no such"; only then does "file is encrypted" give WrongUserPassword, and any
		// other exception ends as Error.
		if (error instanceof SQLiteDatabaseCorruptException) {
			return ResultCode.Corrupt.getCode();
		} else if (error instanceof SQLiteAbortException) {
			return ResultCode.Abort.getCode();
		} else if (error instanceof SQLiteConstraintException) {
			return ResultCode.Constraint.getCode();
		} else if (error instanceof SQLiteDoneException) {
			return ResultCode.Done.getCode();
		} else if (error instanceof SQLiteFullException) {
			return ResultCode.Full.getCode();
		} else if (error instanceof SQLiteMisuseException) {
			return ResultCode.Misuse.getCode();
		} else if (error instanceof SQLiteDiskIOException) {
			return ResultCode.IOErr.getCode();
		} else if (message != null && message.contains("file is encrypted")) {
			return ResultCode.WrongUserPassword.getCode();
		} else if (error instanceof SQLiteException || (message != null && message.contains("no such"))) {
			return ResultCode.Error.getCode();
		} else {
			return ResultCode.Error.getCode();
		}
	}

}
