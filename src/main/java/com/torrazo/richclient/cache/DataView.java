/*
 * Keeps the client-side cache of one task's records and keeps it in step with the server. It reads
 * dvheader and dataview tags in order from the client's shared XML text buffer: first exec stack
 * entries, then dc_vals, then the records. It moves the current record by index or by key, and
 * when the move runs past the loaded chunk it sends an event command to fetch another chunk and
 * retries. appendXml writes the pending state back as a dataview element and drains the queued old
 * records. currRec, currRecId and currRecIdx describe one record and are changed together.
 * transStat, set while loading or committing, tells endTransaction which handler to run.
 */
package com.torrazo.richclient.cache;

import com.prirara.java.elemnts.Holder;
import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.command.CommandFactory;
import com.torrazo.richclient.command.EventCommand;
import com.torrazo.richclient.command.ObjectSelectCommand;
import com.torrazo.richclient.command.RollbackCommand;
import com.torrazo.richclient.command.SetTransactionStateCommand;
import com.torrazo.richclient.control.ControlNode;
import com.torrazo.richclient.control.FormControl;
import com.torrazo.richclient.control.Property;
import com.torrazo.richclient.control.TreeController;
import com.torrazo.richclient.data.MGDataRegistry;
import com.torrazo.richclient.data.Task;
import com.torrazo.richclient.format.pictures.Pictures;
import com.torrazo.support.FieldTypes;
import com.torrazo.support.Logger;
import com.torrazo.support.MagicConstants;
import com.torrazo.support.MiscUtils;
import com.torrazo.markup.XmlCursor;
import com.torrazo.unipaas.management.data.DcValues;
import com.torrazo.unipaas.management.data.RecordBoundException;
import com.torrazo.unipaas.management.data.RecordNavigator;
import com.torrazo.unipaas.management.data.RowOperation;
import com.torrazo.unipaas.management.gui.BaseForm;
import com.torrazo.unipaas.management.gui.FieldFormatter;
import com.torrazo.unipaas.management.gui.NodeTree;
import com.torrazo.unipaas.management.task.TaskInfo;

import lombok.SneakyThrows;

import java.util.ArrayList;

public class DataView extends com.torrazo.unipaas.management.data.DataView
{
	/**
	 * Baseline copy that saveCurrAsSaved takes after the first fetch; isSavedRecEqual compares the
	 * current record against it.
	 */
	private Record savedRec;
	/**
	 * Set through setCurrRec by the methods here, so that a record's tree states are applied when
	 * it becomes current.
	 */
	private Record currRec;
	/**
	 * Queue of records that appendXml writes to the server and then removes, except the current
	 * record when a check was executed.
	 */
	private RecordsTable oldRecordList;
	/**
	 * One-shot flag: appendXml writes trans_cleared="1" once and clears it.
	 */
	private boolean transCleared;
	/**
	 * Session id of the last invalidation that was accepted; starting at Long.MIN_VALUE lets the
	 * first one through.
	 */
	private long invalidateTime = Long.MIN_VALUE;
	/**
	 * 'N' means nothing is pending. Loading and applyTransStat set 'C', 'T', 'S' or 'B', and
	 * endTransaction reads the value and puts 'N' back.
	 */
	private char transStat = 'N';
	private boolean hasMainTable = true;
	/**
	 * Taken from the compute_by attribute, with 'H' stored as 'S'. refreshRecords sets 'C' for a
	 * while, and isInsertState tests for 'C'.
	 */
	private char computeBy;
	private int topRecId;
	/**
	 * -1 until a dataview tag is parsed, which sets it to 0 and then to any locateFirstRec value.
	 * setSameAs uses it as a record key.
	 */
	private int locateFirstRecIdx = -1;
	private boolean initialFetch = true;
	/**
	 * offsetRecIdx as it was before the last onRowChanged, so restoreOffset can undo one step.
	 * Integer.MIN_VALUE means unset and is never shifted.
	 */
	private int savedIdx = Integer.MIN_VALUE;
	private boolean needsRefresh;
	/**
	 * Integer.MIN_VALUE in either the id or the index means there is no current record; getCount
	 * works out the index again from the id.
	 */
	private int currRecId;
	private int currRecIdx;
	private int currFieldIdx;
	/**
	 * Reset to ' ' for each dataview tag. 'B' means the loaded records went in before the existing
	 * ones, so the stored indexes must be shifted.
	 */
	private char insertAt = ' ';
	private long startTime;
	private char dataMode;
	public boolean fetchPending;
	private boolean invalidated;
	/**
	 * '\0' means no recovery; otherwise it is the first character of the recovery attribute of the
	 * last dataview tag.
	 */
	private char recoveryMode = '\0';
	/**
	 * Defaults to 30. initChunkSize recomputes it within 1..999.
	 */
	private int chunkSize = 30;
	/**
	 * Expression number for the chunk size; 0 means there is none.
	 */
	private int chunkSizeExpr;
	private long dvPosValue;
	private boolean computedOnServer; // For computed on client determined by server
	private RecordsTable recordList;
	/**
	 * Row offset set by onRowChanged and returned by getColumnCount; Integer.MIN_VALUE means no
	 * offset yet.
	 */
	private int offsetRecIdx = Integer.MIN_VALUE;
	private boolean selectionPending;
	/**
	 * addRecord pre-decrements this to get ids for new records, e.g. from 0 the first new record
	 * gets -1 and the next gets -2.
	 */
	private int lowId;
	private boolean keepPosition;
	/**
	 * 'M' until syncFieldsWithRec finds a client-dirty virtual field, then 'Y'. Once it is 'Y' the
	 * scan is skipped.
	 */
	private char mergeState = 'M';
	/**
	 * Clone of the current record, used to restore its values in saveCurrRec. It is taken again
	 * after navigation and after saves.
	 */
	private Record pendingRec;
	private boolean updateAllowed = true;

	@Override
	public com.torrazo.unipaas.management.data.FieldsTable getFieldsTab()
	{
		// Casts the inherited fieldsTab to this package's FieldsTable.
		return getFieldsTab2();
	}

	@Override
	public TaskInfo getRecordInfo()
	{
		return getTaskInstance();
	}

	@Override
	public RecordNavigator getRecord()
	{
		// May move to the record when only currRecId is known, because getCurrRecOrFail can call
		// gotoRec.
		return getCurrRecOrFail();
	}

	/**
	 * Parsed from the rmpos attribute "x,y". Both go to setRecordSizes, and hasTouchedRmPosFields
	 * uses X as the start field and Y as the count.
	 */
	private int rmPosY;
	private int rmPosX;

	public DataView(Task task)
	{
		this.taskInstance = task;
		// fieldsTab must exist before initState, which casts it and marks every field for refresh.
		fieldsTab = new FieldsTable();
		recordList = new RecordsTable(true);
		oldRecordList = new RecordsTable(false);

		// Starts with no current record and neither end of the data reached, so the first move to
		// the first record fetches a chunk.
		initState();
	}

	public Refreshable getOldRecords()
	{
		return oldRecordList;
	}

	public Record getCurrRec()
	{
		return currRec;
	}

	private void setCurrRec(Record newCurrRec)
	{
		// A record's tree states are reset only when the view is left with no current record;
		// moving straight to another record skips the reset.
		if (currRec != null && newCurrRec == null)
		{
			currRec.resetTreeStates();
		}
		currRec = newCurrRec;
		if (currRec != null)
		{
			currRec.applyTreeStates();
		}
	}
	
	public boolean isComputedOnServer()
	{
		return computedOnServer;
	}

	public boolean hasMainTable()
	{
		return hasMainTable;
	}

	public int getCurrFieldIdx()
	{
		return currFieldIdx;
	}

	public void setCurrFieldIdx(int currFieldIdx)
	{
		this.currFieldIdx = currFieldIdx;
	}

	public void setDataMode(char dataMode)
	{
		this.dataMode = dataMode;
	}

	public int getCurrRecId()
	{
		return currRecId;
	}

	/**
	 * Refreshes DataView from text buffer.
	 */
	@Override
	public void refreshView()
	{
		// we will read everything from givenText beginning from current tag
		XmlCursor givenText = ClientManager.getInstance().getTextBuffer();

		// handleTag returns true only for a dvheader tag, so the loop reads consecutive headers
		// and stops at the closing tag or at any other tag.
		while (handleTag(givenText, givenText.getTagName()))
			;
	}

	/**
	 * this method checks if the tag present in XmlFragment corresponds to this Class and does action accordingly.
	 * 
	 * @param textData
	 *            - XmlFragment containing the tag information in XML.
	 * @param tagName
	 *            - tag name
	 * @return true - to continue
	 */

	private boolean handleTag(XmlCursor textData, String tagName)
	{
		// A closing /dvheader is skipped but gives false, which ends refreshView's loop.
		boolean success = false;

		if (null != tagName)
		{
			if (tagName.equals("dvheader"))
			{
				Logger.getInstance().logDev("dvheader found");
				// Attributes are parsed first, so rmPosX and rmPosY are set before the fields are
				// loaded and sized.
				parseHeaderAttributes(textData);
				fieldsTab.loadFields(this);
				((FieldsTable)fieldsTab).setRecordSizes(rmPosX, rmPosY);
				success = true;
			}
			else if (tagName.equals("/dvheader"))
			{
				textData.skipTag();
			}
		}
		return success;
	}

	/**
	 * Loads the dataview header attributes from the dvheader tag in text buffer.
	 */
	private void parseHeaderAttributes(XmlCursor dv)
	{
		// first, look for the tag's end
		int endOfTag = dv.getText().indexOf(">", dv.getPosition());
		// Without a closing '>' the cursor is left where it is and nothing is parsed.
		if (endOfTag == -1 || endOfTag >= dv.getText().length())
		{
			Logger.getInstance().errorWithTrace("in DataView.getHeaderAttributes(): out of bounds");
			return;
		}

		// advance to tag's name and then before tag's attributes
		dv.advance(dv.readText(endOfTag).indexOf("dvheader") + "dvheader".length());

		// now the cursor is positioned on the tag's attributes, which
		// end by the closing tag '>'
		// so we will retrieve attributes until this tag
		ArrayList<String> attrs = XmlCursor.splitTokens(dv.readText(endOfTag), "\""); // split the attributes string

		// splitTokens splits on quotes, and the loop reads the tokens in pairs, name at i and
		// value at i + 1.
		for (int i = 0; i < attrs.size(); i += 2)
		{
			String attrName = attrs.get(i);
			String attrValue = attrs.get(i + 1);

			if (attrName.equals("rmpos"))
			{
				// e.g. "4,12" gives rmPosX 4 and rmPosY 12; a value with no comma leaves both
				// unchanged.
				int indexOfDelimiter = attrValue.indexOf(",");
				if (indexOfDelimiter > -1)
				{
					rmPosX = Integer.parseInt(attrValue.substring(0, indexOfDelimiter));
					rmPosY = Integer.parseInt(attrValue.substring(indexOfDelimiter + 1));
				}
			}
			else if (attrName.equals("compute_by"))
			{
				computeBy = attrValue.charAt(0);
				// 'H' is stored as 'S' and marks the view as computed on the server; any other
				// first character is kept and the flag is cleared.
				if (computeBy == 'H')
				{
					computeBy = 'S';
					computedOnServer = true;
				}
				else
				{
					computedOnServer = false;
				}
			}
			else if (attrName.equals("has_main_tbl"))
			{
				hasMainTable = XmlCursor.parseBoolean(attrValue);
			}
			else if (attrName.equals("chunk_size"))
			{
				chunkSize = XmlCursor.parseInteger(attrValue);
			}
			else if (attrName.equals("chunk_size_expression"))
			{
				chunkSizeExpr = XmlCursor.parseInteger(attrValue);
			}
			else
			{
				Logger.getInstance().errorWithTrace("Unknown attribute for <dvheader> tag: " + attrName);
			}
		}

		// Leaves the cursor just after '>', so the next tag can be read.
		dv.setPosition(endOfTag + 1); // move on text after the tag's closing tag '>'
	}

	/**
	 * Loads DataView from dataview tag in text buffer.
	 */
	public void loadDataView()
	{
		// Cleared before the loop, so only an outdated invalidation found in this pass makes its
		// tag be skipped.
		invalidated = false;
		// we will read everything from givenText beginning from current tag
		XmlCursor dv = ClientManager.getInstance().getTextBuffer();

		while (handleDataviewTag(dv, dv.getTagName()));

		// Cleared after the whole element is read, so initialFetch is true only while the first
		// dataview is processed.
		clearInitialFetch();
	}

	private char getTaskModeChar()
	{
		Property task_mode = taskInstance.findItem(207);

		// Gives '\0' when the task has no item 207; otherwise the first character of its value.
		return task_mode != null ? task_mode.getValue().charAt(0) : '\0';
	}

	/**
	 * @param textData
	 * @param currentTagName
	 * @return true if the tag was handled
	 */
	private boolean handleDataviewTag(XmlCursor textData, String currentTagName)
	{
		// The result becomes true for every dataview tag and stays false for /dataview, so
		// loadDataView's loop ends on the closing tag.
		boolean success = false;
		// Run context may be null; every use of dv below is guarded.
		FormControl dv = (FormControl)taskInstance.getRunContext();

		if (null != currentTagName)
		{
			if (currentTagName.equals("dataview"))
			{
				// Reads the attributes, moves the cursor past the opening tag and may reset the
				// whole view when it is invalidated.
				boolean isInvalidated = parseDataviewAttrs(textData);
				// The outdated case jumps the cursor past the matching </dataview> and loads
				// nothing from this element.
				if (invalidated)
					// an outdated invalidation: skip this tag and process the next tag
					textData.setPosition(textData.getText().indexOf("</dataview>", textData.getPosition()) + "</dataview>".length());
				else
				{
					// Exec stack entries, dc_vals and records follow in that order in the buffer,
					// and the cursor reads them one after another, so these calls must keep this
					// order.
					parseExecStacks(textData);

					parseDcVals(textData);
					if (isInvalidated && dv != null)
						dv.invalidateTable(0, true);
					// loadRecords returns a merge state that is adjusted below and then passed to
					// setRenderMode.
					char loadRecsMergeState = recordList.loadRecords(this, insertAt);
					if (dv != null)
					{
						// Records loaded before the existing ones shift every row, so the table is
						// invalidated whenever records arrived or the view was reset.
						if (insertAt == 'B' && (isInvalidated || recordList.getCounter() > 0))
							dv.invalidateTable(0, true);
						dv.setInRefresh(false);

						if (isInvalidated && screen != null)
							screen.clearAll();
					}
					// A current record with unsaved fields turns a plain 'N' merge into 'C'.
					if (getCurrRec() != null && getCurrRec().hasUnsavedFields() && loadRecsMergeState == 'N')
						loadRecsMergeState = 'C';
					if (isInvalidated)
					{
						// Invalidation always gives a full 'F' render and, for an active task,
						// marks the task for refresh.
						loadRecsMergeState = 'F';
						if (taskInstance.isActive())
						{
							getTaskInstance().setNeedsRefresh(true);
						}
					}
					taskInstance.setRenderMode(loadRecsMergeState);

					// Runs after loadRecords so that getCounter holds the number of records just
					// inserted at the beginning.
					adjustOffsets();
					// With no offset yet, the row of the server's top record becomes the offset.
					if (offsetRecIdx == Integer.MIN_VALUE && recordList.getRecordByKey(topRecId) != null)
						onRowChanged(recordList.indexOfKey(topRecId)); // the record in the table's first row

					int key = recordList.getCurrentKey();
					// The server's current key is followed only outside recovery, or on the first
					// fetch.
					if (key != Integer.MIN_VALUE && (recoveryMode == '\0' || initialFetch))
					{
						if (initialFetch && recoveryMode == '\0' && (taskInstance.getDisplayChar() == '\0' || taskInstance.getDisplayChar() == 'T'))
						{
							taskInstance.setDisplayChar('T');
						}
						((FieldsTable)fieldsTab).markAllRefresh(true, false);
						// Moving to a new key runs prefix and suffix handling except on the first
						// fetch, and takes a fresh pendingRec snapshot.
						if (key != currRecId)
						{
							gotoRec(key, !initialFetch);
							pendingRec = getCurrRecOrFail().cloneRecord();
							if (initialFetch)
							{
								repaintFields();
							}
							if (taskInstance.getRunContext() != null)
							{
								((FormControl)taskInstance.getRunContext()).refreshFields();
							}
						} else
							repaintFields();
					} else if (isInvalidated && recordList.size() > 0)
					{
						if (dv != null && !dv.isEmptyView())
						{
							((FieldsTable)fieldsTab).markAllRefresh(true, false);
							onRowChanged(0);

							if (taskInstance.getRunContext() != null)
							{
								((FormControl)taskInstance.getRunContext()).redrawFields();
							}
							// A RecordBoundException here leaves the view where it is; the fields
							// are still marked for refresh below.
							try
							{
								setFieldValues(0, false, true, true, 0);
								if (taskInstance.getRunContext() != null && screen == null)
									((FormControl)taskInstance.getRunContext()).refreshFields();
							}
							// empty
							catch (RecordBoundException e)
							{
							}
							if (taskInstance.getDisplayChar() == 'C' && taskInstance.getContainer() != null && screen == null)
							{
								((ControlNode) taskInstance.getContainer()).setModified(false);
							}
						} else
						{
							// Empty view: the first record is set up without prefix or suffix
							// handling.
							try
							{
								setFieldValues(0, false, true, false, 0);
							}
							// empty
							catch (RecordBoundException e)
							{
							}
						}
						// Needs a current record; it is present once setFieldValues has succeeded.
						syncPendingRec();
						((FieldsTable)fieldsTab).markAllRefresh(true, true);
					}
					if (initialFetch)
					{
						// The state after the first fetch becomes the baseline for
						// isSavedRecEqual.
						saveCurrAsSaved();
					}
					if (taskInstance.isActive() & isInvalidated)
					{
						((FormControl) taskInstance.getRunContext()).setRefreshed(false);
					}

					// Outside recovery, the display character becomes 'R' when the task reports no
					// recovery for 'T' and none is pending.
					if (recoveryMode == '\0')
					{
						if (getTaskInstance().isNoRecovery('T') && !getTaskInstance().isRecoveryPending())
						{
							taskInstance.setDisplayChar('R');
						}
					} else
					{
						char taskMode = getTaskModeChar();
						switch (recoveryMode)
						{
						case 'R':
							// Rollback recovery sends the rollback command first. Task mode 'P'
							// then resets the current record for an interactive task not in mode
							// 'D'; modes other than 'O' mark a 'T' transaction.
							getTaskInstance().getChunkReader().executeCommand(RollbackCommand.RollbackType.ROLLBACK);
							if (taskMode == 'P')
							{
								if (taskInstance.getMode() != 'D' && taskInstance.isInteractive())
								{
									getTaskInstance().setRecoveryMode('R');
									getCurrRec().setModeAndInit(getCurrRec().getCursor());
									getCurrRec().resetMode();

									pendingRec = getCurrRec().cloneRecord();
									transStat = 'C';
									success = true;
								}
							} else if (taskMode != 'O')
							{
								taskInstance.setDisplayChar('T');
								transStat = 'T';
								getTaskInstance().setRecoveryMode('R');
								success = true;
							} else
								success = true;
							break;
						// Transaction recovery applies the same state changes as commitRecord.
						case 'T':
							applyTransStat(taskMode);
							success = true;
							break;
						default:
							success = true;
							break;
						}
						// Success set by a recovery branch makes the executor refresh; the 'P'
						// branch sets it only when its conditions hold.
						if (success)
							ClientManager.getInstance().getExecutor().setRefreshRequired(true);
					}
				}
				// Set after the recovery check, so the tag counts as handled whatever recovery
				// did.
				success = true;
			} else if (currentTagName.equals("/dataview"))
			{
				// Both ends reached and no records loaded: the current record is cleared and the
				// row offset dropped.
				if (dirty && deleted && isOpen())
				{
					currRecId = Integer.MIN_VALUE;
					currRecIdx = Integer.MIN_VALUE;
					setCurrRec(null);
					onRowChanged(Integer.MIN_VALUE);
				}
				textData.skipTag();
			}
		}
		return success;
	}

	public void commitRecord()
	{
		// Interactive tasks read the save mode, which promoteToPending may replace through the
		// Holder; the final value sets the transaction state.
		if (getTaskInstance().isInteractive())
		{
			char saveAction = getTaskInstance().getChunkReader().readMode(true);

			Holder<Character> savedAction = new Holder<Character>(saveAction); // utilizing the Holder to get by-ref behavior
			getTaskInstance().getChunkReader().promoteToPending(savedAction);
			applyTransStat(savedAction.value.charValue());
			ClientManager.getInstance().getExecutor().setRefreshRequired(true);
			ClientManager.getInstance().refreshState();
		} else
		{
			// Non-interactive tasks cancel the edit and, unless the task is already executing,
			// exit with an error code through handler 14.
			getTaskInstance().cancelEdit();
			if (!getTaskInstance().isExecuting())
				ClientManager.getInstance().getExecutor().executeTaskWithExit(getTaskInstance(), 14, MagicConstants.ExitCode.EXIT_DUE_TO_ERROR);
		}
	}

	private void applyTransStat(char taskMode)
	{
		// Mode 'P' freezes the task for 'T' recovery and resets the record; transStat becomes 'B'
		// only after the first fetch. Mode 'O' changes nothing; any other mode sets 'S'.
		if (taskMode == 'P')
		{
			taskInstance.setDisplayChar('R');
			getTaskInstance().setFrozen(true);
			getTaskInstance().setRecoveryMode('T');
			getCurrRec().setModeAndInit(getCurrRec().getCursor());
			if (!initialFetch)
			{
				repaintFields();
				transStat = 'B';
			}
		} else if (taskMode != 'O')
		{
			taskInstance.setDisplayChar('T');
			transStat = 'S';
			getTaskInstance().setRecoveryMode('T');
			getTaskInstance().setFrozen(true);
		}
	}

	public void resetRecords(Record rec)
	{
		// Counter is zeroed first so that adjustOffsets shifts only by the record added here.
		recordList.setCounter(0);
		recordList.addRecord(insertAt, rec);
		adjustOffsets();
	}

	private void adjustOffsets()
	{
		// e.g. insertAt 'B' with 5 records inserted moves currRecIdx 2 to 7; indexes that hold
		// Integer.MIN_VALUE stay unset.
		if (insertAt == 'B')
		{
			final int offset = recordList.getCounter();
			if (currRecIdx != Integer.MIN_VALUE)
				currRecIdx += offset;
			if (offsetRecIdx != Integer.MIN_VALUE)
				offsetRecIdx += offset;
			if (savedIdx != Integer.MIN_VALUE)
				savedIdx += offset;
		}
	}

	/**
	 * Parses dataview attributes.
	 * 
	 * @param dv
	 *            The task's XML dataview.
	 * @return true if the dataview was invalidated and its data should be loaded
	 */
	private boolean parseDataviewAttrs(XmlCursor dv)
	{
		Task stask;
		boolean loadData = false;

		// Reset per tag, so a dataview without a recovery attribute means no recovery.
		recoveryMode = '\0';

		// first, look for the tag's end
		int endOfTag = dv.getText().indexOf(">", dv.getPosition());
		if (endOfTag == -1 || endOfTag >= dv.getText().length())
		{
			Logger.getInstance().errorWithTrace("in DataView.getAttributes(): out of bounds");
			return loadData;
		}

		// advance to tag's name and then before tag's attributes
		dv.advance(dv.readText(endOfTag).indexOf("dataview") + "dataview".length());

		// now the cursor is positioned on the tag's attributes, which
		// end by the closing tag '>'
		// so we will retrieve attributes until this tag
		ArrayList<String> attrs = XmlCursor.splitTokens(dv.readText(endOfTag), "\""); // split the attributes string

		insertAt = ' ';

		// Handled before the other attributes so that reset() runs before values such as topRecId
		// are stored, and so that loadData is known in the taskmode branch.
		loadData = invalidateIfNeeded(attrs);

		// Without local data the empty flag is cleared; an EmptyDataview attribute below sets it
		// again.
		if (!getTaskInstance().getDataSender().hasLocalData())
			setEmptyDataview(false);

		locateFirstRecIdx = 0;
		for (int i = 0; i < attrs.size(); i += 2)
		{
			String attrName = attrs.get(i);
			String attrValue = attrs.get(i + 1);

			if (attrName.equals("insert_at"))
			{
				insertAt = attrValue.charAt(0);
			} else if (attrName.equals("include_first"))
			{
				this.setAtTop(XmlCursor.parseBoolean(attrValue));
			} else if (attrName.equals("include_last"))
			{
				this.setAtEnd(XmlCursor.parseBoolean(attrValue));
			} else if (attrName.equals("isonewaykey"))
			{
				this.setFetchPending(XmlCursor.parseBoolean(attrValue));
			} else if (attrName.equals("dbviewsize"))
			{
				// The dbviewsize value is stored through setCurrFieldIdx.
				this.setCurrFieldIdx(XmlCursor.parseInteger(attrValue));
			} else if (attrName.equals("invalidate"))
			{
				// already handled by invalidateIfNeeded()
			} else if (attrName.equals("top_rec_id"))
			{
				topRecId = Integer.parseInt(attrValue);
			} else if (attrName.equals("taskmode"))
			{
				// The display flag is overwritten only when it is blank or the data was reset;
				// property 197 is set every time.
				if (taskInstance.getDisplayFlag() == ' ' || loadData)
					taskInstance.setDisplayFlagChar(attrValue.charAt(0));
				taskInstance.setProperty(197, attrValue);
			} else if (attrName.equals("EmptyDataview"))
			{
				setEmptyDataview(true);
			} else if (attrName.equals("taskid"))
			{
			} else if (attrName.equals("low_id"))
			{
				lowId = Integer.parseInt(attrValue);
			} else if (attrName.equals("trans_stat"))
			{
				// 'C' sends the flag command with false and unfreezes the task, 'O' sends it with
				// true; other values are ignored.
				switch (attrValue.charAt(0))
				{
				case 'C':
					stask = getTaskInstance();
					SetTransactionStateCommand cmd1 = CommandFactory.createFlagCommand(stask.getTaskId(), false);
					stask.getDataSender().getRecordView().execute(cmd1);
					stask.setFrozen(false);
					break;
				case 'O':
					stask = getTaskInstance();
					SetTransactionStateCommand cmd2 = CommandFactory.createFlagCommand(stask.getTaskId(), true);
					stask.getDataSender().getRecordView().execute(cmd2);
					break;
				}
			} else if (attrName.equals("recovery"))
			{
				// Recovery starts on every recovery attribute; a task that is already recovering
				// is unfrozen first.
				if (((Task)taskInstance).isRecovering())
				{
					getTaskInstance().setFrozen(false);
				}
				getTaskInstance().startRecovery();
				recoveryMode = attrValue.charAt(0);
			} else if (attrName.equals("dvPosValue"))
			{
				dvPosValue = Long.parseLong(attrValue);
			} else if (attrName.equals("locateFirstRec"))
			{
				locateFirstRecIdx = Integer.parseInt(attrValue);
			} else if (attrName.equals("offset"))
			{
				// The key buffer is positioned at the given offset.
				getTaskInstance().keyBuffer.setPosition(Integer.parseInt(attrValue));
			} else if (attrName.equals("userSort"))
			{
				((FormControl)taskInstance.getRunContext()).setSortEnabled(XmlCursor.parseBoolean(attrValue));
			} else
				Logger.getInstance().errorWithTrace("Unknown attribute for <dataview> tag: " + attrName);
		}

		// Leaves the cursor after the tag so that the exec stack, dc_vals and records can be read
		// next.
		dv.setPosition(endOfTag + 1); // move on text after the tag's closing tag '>'
		return loadData;
	}

	void setFetchPending(boolean fetchPending)
	{
		this.fetchPending = fetchPending;
	}

	public void setAtEnd(boolean atEnd)
	{
		// The at-end value is kept in the inherited deleted flag, which setFieldValues and isOpen
		// test as "last record loaded".
		deleted = atEnd;
	}

	public void setAtTop(boolean atTop)
	{
		// The at-top value is kept in dirty; the table is invalidated only when the value changes.
		boolean isDirtySaver = dirty;
		dirty = atTop;

		if (dirty != isDirtySaver)
		{
			FormControl dv = (FormControl) taskInstance.getRunContext();

			if (dv != null)
				dv.invalidateTable(0, true);
		}
	}

	/**
	 * parse the dc_vals tags and add their values to the DataView.
	 * 
	 * @param textData
	 */
	private void parseDcVals(XmlCursor textData)
	{
		// One parser is reused for every consecutive dc_vals element; readElement moves the
		// cursor, which ends the loop at the first other tag.
		com.torrazo.richclient.cache.DcValues dcVals = new com.torrazo.richclient.cache.DcValues();

		for (String currentTagName = textData.getTagName(); currentTagName != null && currentTagName.equals("dc_vals"); currentTagName = textData.getTagName())
		{
			int elementStartIdx = textData.getPosition();
			dcVals.setData(textData.readElement());
			DcValues dcValues = dcVals.getDcValues();

			// An element that gives no values is logged with its start position, and parsing goes
			// on with the next tag.
			if (dcValues != null)
				addDcVal(dcValues);
			else
				Logger.getInstance().errorWithTrace("Error while parsing DC values at position " + elementStartIdx);
		}
	}

	/**
	 * Add the dc vals to the collection stored in the dataview
	 * 
	 * @param dcVal
	 *            - current dc vals entry
	 */
	public void addDcVal(DcValues dcVal)
	{
		// Keyed by getFlags, so a second entry with the same key replaces the first.
		valuesByIndex.put(dcVal.getFlags(), dcVal);
	}

	/*
	 * Parses the consecutive execstackentry tags into the executor's exec stack.
	 */
	private void parseExecStacks(XmlCursor textData)
	{
		String currentTagName = textData.getTagName();
		// startExecStack and endExecStack run once, and only when at least one entry was read.
		boolean foundExecStack = false;

		while (currentTagName != null && currentTagName.equals("execstackentry"))
		{
			parseExecStackEntry(textData);
			currentTagName = textData.getTagName();
			foundExecStack = true;
		}
		if (foundExecStack)
		{
			ClientManager.getInstance().getExecutor().startExecStack();
			ClientManager.getInstance().getExecutor().endExecStack();
		}
	}

	/**
	 * Parses a single execstackentry tag and adds it to the executor's exec stack.
	 * 
	 * @param dv
	 *            The XML buffer.
	 */
	private void parseExecStackEntry(XmlCursor dv)
	{
		// Missing attributes default to empty ids and operation index 0; unknown attributes are
		// ignored here, unlike in the other parsers.
		String taskId = "", handlerId = "";
		int operIdx = 0;

		// first, look for the tag's end
		int endOfTag = dv.getText().indexOf("/>", dv.getPosition());
		// These entries are self-closing, so the end searched for is "/>" and not ">".
		if (endOfTag == -1 || endOfTag >= dv.getText().length())
		{
			Logger.getInstance().errorWithTrace("in DataView.fillInnerExecStack() out of bounds");
			return;
		}

		// advance to tag's name and then before tag's attributes
		dv.advance(dv.readText(endOfTag).indexOf("execstackentry") + "execstackentry".length());

		// now the cursor is positioned on the tag's attributes, which
		// end by the closing tag '/>'
		// so we will retrieve attributes until this tag
		ArrayList<String> attrs = XmlCursor.splitTokens(dv.readText(endOfTag), "\""); // split the attributes string

		for (int i = 0; i < attrs.size(); i += 2)
		{
			String attrName = attrs.get(i);
			String attrValue = attrs.get(i + 1);

			if (attrName.equals("taskid"))
			{
				taskId = attrValue;
			} else if (attrName.equals("handlerid"))
			{
				handlerId = attrValue;
			} else if (attrName.equals("operidx"))
			{
				operIdx = XmlCursor.parseInteger(attrValue);
			}
		}
		ClientManager.getInstance().getExecutor().addExecStackEntry(taskId, handlerId, operIdx);

		// Moves past both characters of "/>".
		dv.setPosition(endOfTag + "/>".length()); // move on text after the tag's closing tag '/>'
	}

	private boolean invalidateIfNeeded(ArrayList attributes)
	{
		boolean loadData = false;

		// The client view's session id orders invalidations: e.g. with invalidateTime 5, id 3 is
		// outdated and sets invalidated, while id 7 becomes the new time, resets the view and
		// returns true.
		long taskTime = ((Task)taskInstance).getClientView().getSessionId();

		// look for the invalidate attribute
		for (int i = 0; i < attributes.size(); i += 2)
		{
			// Only the first invalidate attribute counts; a false value changes nothing and
			// returns false.
			if (((String)attributes.get(i)).equals("invalidate"))
			{
				if (XmlCursor.parseBoolean((String)attributes.get(i + 1)))
				{
					// an invalidation older than the last one is ignored
					if (taskTime < invalidateTime)
						invalidated = true;
					else
					{
						invalidateTime = taskTime;

						reset();

						loadData = true;
					}
				}
				break;
			}
		}
		return loadData;
	}

	/**
	 * This method returns the field which corresponds to the field name received as input parameter.
	 * 
	 * @param name
	 *            - field name
	 * @return field
	 */
	public Field getField(String name)
	{
		Field field;

		// Returns null and logs when there is no fields table.
		if (fieldsTab != null)
			field = (Field)fieldsTab.findFieldByName(name);
		else
		{
			Logger.getInstance().errorWithTrace("in DataView.getField(String): There is no fieldsTab object");
			field = null;
		}

		return field;
	}

	/**
	 * create the next <dataview> xml section.
	 */
	public void appendXml(StringBuilder bfr)
	{
		boolean wereChanges = false;

		String taskId = taskInstance.getTaskId();
		int taskLevel = getTaskInstance().getLevel();

		// The invoker id is "-99999" when the default child is the main program; otherwise it is
		// that task's id.
		Task ancestorTask = (Task)getTaskInstance().getDefaultChild();
		String invokerId;

		if (ancestorTask.isMainProgram())
			invokerId = "-99999";
		else
			invokerId = ancestorTask.getTaskId();

		// "0" without a parent. A main-program parent is looked up in the registry by its control
		// index, and other parents give their own id.
		String invokerParentTaskId = "0";
		Task parentTask = getTaskInstance().getParentTask2();
		if (parentTask != null)
		{
			if (parentTask.isMainProgram())
			{
				int parentIdx = parentTask.getCtlIndex();
				invokerParentTaskId = MGDataRegistry.getInstance().getTaskById(parentIdx).getTaskId();
			} 
			else
				invokerParentTaskId = parentTask.getTaskId();
		}
		bfr.append("\n      <dataview taskid=\"" + taskId + "\"");
		bfr.append(" tasklevel=\"" + taskLevel + "\"");
		// The full element is written only when there is a current record id; otherwise only the
		// invoker and perhaps EmptyDataview are sent.
		if (currRecId > Integer.MIN_VALUE)
		{
			if (getCurrRec() != null)
				bfr.append(" curr_rec=\"" + currRecId + "\"");

			bfr.append(" taskmode=\"" + taskInstance.getMode() + "\"");
			if (transCleared)
			{
				bfr.append(" trans_cleared=\"1\"");
				transCleared = false;
			}

			bfr.append(" invokerid=\"" + invokerId + "," + invokerParentTaskId + "\"");
			
			if(getTaskInstance().isCacheEnabled())
				bfr.append(" dvPosValue=\"" + dvPosValue + "\"");
			
			// Append the loop counter.
			bfr.append(" loop_counter=\"" + getTaskInstance().getCurrentCounter() + "\"");

			if (taskInstance.isActive())
			{
				ControlNode placementControl = ((FormControl) taskInstance.getRunContext()).getSubformCtrl();
				// visible="0" is added when the placement control is not read-only and its flag
				// 472 is false.
				if (!placementControl.isReadOnly() && !placementControl.getFlagOrDefault(472, false))
				{
					bfr.append(" visible=\"0\"");
				}
			}
			if(!taskInstance.isInteractive())
			{
				// Append task operation counter
				bfr.append(" task_counter=\"" + getTaskInstance().incrementRunCounter() + "\"");
			}
			if (taskInstance != null && taskInstance.getBoolProperty(446, false))
			{
				// Needs at least one loaded record when property 446 is set.
				bfr.append(" lastRecIdx=\"" + this.recordList.getRecord(getTotal() - 1).getId() + "\"");
				bfr.append(" oldFirstRecIdx=\"" + this.recordList.getRecord(0).getId() + "\"");
			}
				
			// append current record index in form
			if (taskInstance.isInteractive())
			{
				FormControl form = (FormControl)taskInstance.getRunContext();
				
				// A form showing one row has no position worth sending.
				if ( form != null && form.getRowsCount() > 1 ) // no need for such append for single record display
				{
					bfr.append(" currRecPosInForm=\"" + form.getCurrentRecordIdx() + "\"");
				}		
			}
			
			bfr.append(">");

			// The reset flag and the pending ranges are cleared after writing, so each is sent
			// once; a reset with no ranges closes the element with "/>".
			if (getTaskInstance().isSuppressed() || getTaskInstance().getRanges() != null)
			{
				bfr.append("\n   <ranges");
				if (getTaskInstance().isSuppressed())
				{
					bfr.append(" rangeReset=\"1\"");
					getTaskInstance().setSuppressed(false);
				}
				if (getTaskInstance().getRanges() != null)
				{
					getTaskInstance().appendRangeXml(bfr, getTaskInstance().getRanges(), false);
					getTaskInstance().getRanges().clear();
					getTaskInstance().setRanges((ArrayList)null);
				} else
					bfr.append("/>");
			}

			// Same one-shot pattern as the ranges, for locates and their reset flag.
			if (getTaskInstance().isStopped() || getTaskInstance().getLocates() != null)
			{
				bfr.append("\n   <locates");
				if (getTaskInstance().isStopped())
				{
					bfr.append(" locateReset=\"1\"");
					getTaskInstance().setStopped(false);
				}
				if (getTaskInstance().getLocates() != null)
				{
					getTaskInstance().appendRangeXml(bfr, getTaskInstance().getLocates(), true);
					getTaskInstance().getLocates().clear();
					getTaskInstance().setLocates((ArrayList)null);
				} else
					bfr.append("/>");
			}

			// Sort reset works like the range reset, but the sort list is not cleared here.
			if (getTaskInstance().isWaiting() || getTaskInstance().getSorts() != null)
			{
				bfr.append("\n   <sorts");
				if (getTaskInstance().isWaiting())
				{
					bfr.append(" sortReset=\"1\"");
					getTaskInstance().setWaiting(false);
				}
				if (getTaskInstance().getSorts() != null)
				{
					getTaskInstance().appendSortXml(bfr);
				} else
					bfr.append("/>");
			}
			

			if (getTaskInstance().isCacheEnabled())
			{
				String removeIds = getTaskInstance().getResultCache().keysAsString();
				// The delete list is sent only when the result cache has keys; if the current
				// position was pending in the cache, the view is marked for refresh.
				if (!removeIds.equals(""))
				{
					bfr.append("\n   <cacheDelList");
					bfr.append(" id=\"" + taskInstance.getTaskId() + "\"");
					bfr.append(" remove=\"" + removeIds + "\"");
					bfr.append("/>");
				
					if(getTaskInstance().getResultCache().isPending(dvPosValue))
						setRefreshing(true);
					
					getTaskInstance().getResultCache().clearPending();
				}
			}

			// Copied to an array first because removing entries from valuesByIndex while walking
			// it by index would skip entries.
			DcValues[] dcVals = new DcValues[valuesByIndex.size()];
			for (int i = 0; i < valuesByIndex.size(); i++)
				dcVals[i] = valuesByIndex.valueAt(i);

			for (int i = 0; i < dcVals.length; i++)
			{
				DcValues dcVal = dcVals[i];

				// dc values without references are sent for removal
				if (!dcVal.hasReferences())
				{
					bfr.append("\n   <dc_vals");
					bfr.append(" id=\"" + dcVal.getFlags() + "\"");
					bfr.append(" remove=\"1\"");
					bfr.append("/>");

					valuesByIndex.remove(dcVal.getFlags());
				}
			}

			// a deleted current record that is already in the old record list is not sent again
			boolean currRecInsert = ((getCurrRec() != null) ? (getCurrRec().getCursor() == RowOperation.DELETE && 
											 oldRecordList.getRecordByKey(getCurrRec().getId()) != null &&
											 getCurrRec().isEnabled()) : false);

			// executeCheck runs only when the current record is among the old records.
			boolean checkExecuted = ((getCurrRec() != null) && oldRecordList.getRecordByKey(getCurrRec().getId()) != null) ? ClientManager.getInstance().getExecutor()
					.executeCheck(getTaskInstance()) : false;
			// Old records are written with the current record's id, or with currRecId when there
			// is no current record object.
			oldRecordList.writeRecords((FieldsTable)fieldsTab, bfr, checkExecuted, getCurrRec() != null ? getCurrRec().getId() : currRecId);

			if (pendingRec != null)
				pendingRec.clearFieldStates();
			// Walks backward so that removing a record does not shift the ones still to visit; the
			// current record stays queued when the check ran.
			for (int i = oldRecordList.size() - 1; i >= 0; i--)
			{
				if (!checkExecuted || oldRecordList.getRecord(i).getId() != getCurrRec().getId())
				{
					oldRecordList.getRecord(i).clearFieldStates();
					oldRecordList.removeRecord(i);
				}
			}

			if (getCurrRec() != null && !currRecInsert)
			{
				// wereChanges stays false in this method, so alwaysSend is true only for the main
				// program when the process id is -1.
				boolean alwaysSend = taskInstance.isMainProgram() && ClientManager.getInstance().getProcessId() == -1L ? true : wereChanges;
				getCurrRec().writeRecordXml(bfr, true, alwaysSend);
			}
		} else
		{
			// EmptyDataview is reported only for a view with a tree and the empty flag set.
			if (screen != null && isEmptyDataview())
			{
				bfr.append(" EmptyDataview=\"1\"");
			}
			bfr.append(" invokerid=\"" + invokerId + "," + invokerParentTaskId + "\">");
		}

		bfr.append("\n      </dataview>");
	}

	public Record getSavedRec()
	{
		return savedRec;
	}

	public Record getPendingOrCurrRec()
	{
		// pendingRec is returned only when it has the current record's id; with pendingRec set, a
		// current record must exist.
		return pendingRec != null && pendingRec.getId() == getCurrRec().getId() ? pendingRec : getCurrRec();
	}

	/**
	 * Goes to the record with the given key and loads its values.
	 * 
	 * @param key
	 *            - key.
	 * @param callPrefixSuffix
	 *            - should activate PREFIX_COL & SUFFIX_COL.
	 * @return if successful
	 */
	public boolean gotoRec(final int key, boolean callPrefixSuffix)
	{
		int oldRecId = currRecId;

		// Integer.MIN_VALUE clears the current record and the snapshot and returns false.
		if (key > Integer.MIN_VALUE)
		{
			final int recIdx = recordList.indexOfKey(key);

			// An unknown key drops pendingRec and returns false, leaving the current record as it
			// was.
			if (recIdx == -1)
				pendingRec = null;
			else
			{
				try
				{
					// With no current record the move rebuilds field marks without a complete
					// sync; otherwise it syncs without rebuilding.
					boolean needRefresh = currRecId == Integer.MIN_VALUE ? true : false;

					setFieldValues(recIdx, !needRefresh, needRefresh, callPrefixSuffix, Integer.MIN_VALUE);
					// The snapshot is renewed only when the key actually changed.
					if (key != oldRecId)
						syncPendingRec();
					return true;
				}

				catch (RecordBoundException e)
				{
				}
			}
		} else
		{
			setCurrRec(null);
			pendingRec = null;
			currRecId = Integer.MIN_VALUE;
		}

		return false;
	}

	/**
	 * Sets the current record by its index, fetching chunks from the server when the index is out of the loaded records.
	 * 
	 * @param index
	 *            - index.
	 * @param completeSync
	 *            - should completeSync.
	 * @param rebuildFldsMark
	 *            - should rebuild fields refresh mark.
	 * @param callPrefixSuffix
	 *            - should activate PREFIX_COL & SUFFIX_COL.
	 */
	@Override
	@SneakyThrows
	public void setFieldValues(int index, boolean completeSync, boolean rebuildFldsMark, boolean callPrefixSuffix, int correctIdx) throws RecordBoundException
	{
		// Used as-is when moving to the last record; the other branches replace it.
		int targetIdx = recordList.size() - 1; // starts as the last index
		boolean addVal = false;

		// check if it is necessary to load the record from the server
		if (index == Integer.MIN_VALUE) // first record
		{
			// Not yet at the top: the top chunk is fetched and the call repeats until dirty, the
			// at-top flag, is set.
			if (!dirty)
			{
				fetchChunkFromServer('T', completeSync);
				setFieldValues(index, false, rebuildFldsMark, callPrefixSuffix, Integer.MIN_VALUE);
				return;
			}
			// A negative index other than Integer.MIN_VALUE is out of range above the top.
			if (currRecIdx < 0 && currRecIdx != Integer.MIN_VALUE)
			{
				throw new RecordBoundException(RecordBoundException.BoundReason.TOP);
			}
			targetIdx = 0;
			addVal = true;
		} else if (index == Integer.MAX_VALUE) // last record
		{
			// Not yet at the end: the bottom chunk is fetched, and if the end flag is still unset
			// a BOTTOM exception ends the loop instead of recursing again.
			if (!deleted)
			{
				fetchChunkFromServer('B', completeSync);
				if (!deleted)
				{
					// Prevent infinite loop
					throw new RecordBoundException(RecordBoundException.BoundReason.BOTTOM);
				}
				// Fetch previous chunks until the form's rows are filled or the top is reached.
				FormControl formControl = (FormControl)taskInstance.getRunContext();
				if (formControl != null)
				{
					// Earlier chunks are fetched until the list holds more records than the form's
					// rows or the top is reached, e.g. 10 rows with 8 records fetches once more.
					while (!dirty)
					{
						if (formControl.getRowsCount() < getTotal())
						{
							break;
						}
						fetchChunkFromServer('P', false);
					}
				}
				setFieldValues(index, false, rebuildFldsMark, callPrefixSuffix, Integer.MIN_VALUE);
				return;
			}
			// Current index past the last loaded record is out of range.
			if (currRecIdx > targetIdx)
			{
				throw new RecordBoundException(RecordBoundException.BoundReason.BOTTOM);
			}
			addVal = true;
		} else
		{
			if (index < 0)
			{
				// Negative index with the top already reached is out of range.
				if (dirty)
				{
					throw new RecordBoundException(RecordBoundException.BoundReason.TOP);
				}
				// Taken before the fetch so that its new index shows how many records were put in
				// front of it.
				RecordNavigator firstRec = getFirstRec(); // real first record in DataView
				if (recordList.size() > 0 || getDeleted())
					fetchChunkFromServer('P', completeSync);
				else if (recordList.size() == 0 && getDirty())
					fetchChunkFromServer('T', completeSync);
				else
					Logger.getInstance().errorWithTrace("in DataView.fetchChunkFromServer() wrong option");

				// e.g. index -1 after 30 records were prepended: the old first record is at 30, so
				// the call moves to 29. When nothing was prepended the index is 0 and the call
				// just returns.
				int firstRecIdx = firstRec != null ? recordList.indexOfKey(firstRec.getId()) : recordList.size();
				if (firstRecIdx != 0)
					setFieldValues(firstRecIdx + index, false, rebuildFldsMark, callPrefixSuffix, Integer.MIN_VALUE);
				return;
			}
			if (index > targetIdx)
			{
				// Past the loaded records with the end already reached is out of range; otherwise
				// the next chunk is fetched and the move tried again.
				if (deleted)
				{
					throw new RecordBoundException(RecordBoundException.BoundReason.BOTTOM);
				}
				fetchChunkFromServer('N', completeSync);
				setFieldValues(index, false, rebuildFldsMark, callPrefixSuffix, Integer.MIN_VALUE);
				return;
			}
			targetIdx = index;
		}

		// Skips the work when the target is already current, unless it is a first or last move or
		// a rebuild with prefix and suffix handling.
		if (addVal || targetIdx != currRecIdx || (rebuildFldsMark && callPrefixSuffix))
		{
			// Leaving an existing record with a complete sync runs handler 1004 on the task first,
			// unless the executor is already running.
			if (!rebuildFldsMark && completeSync && getCurrRec() != null)
			{
				int recordSize = recordList.size();

				Record tempCurrRec = recordList.getRecord(targetIdx);
				if (tempCurrRec.isEmpty() && taskInstance.getMode() != 'C' && !taskInstance.getBoolProperty(202, true))
					ClientManager.getInstance().getExecutor().setRefreshRequired(true);

				if (!ClientManager.getInstance().getExecutor().isRunning())
				{
					int locFirstRecIdx = 0;
					// With keepPosition the offset is rolled back for the handler and then set
					// again to the offset saved before.
					if (keepPosition)
					{
						locFirstRecIdx = getColumnCount();
						restoreOffset();
					}
					ClientManager.getInstance().getExecutor().executeTask(taskInstance, 1004);
					if (keepPosition)
					{
						onRowChanged(locFirstRecIdx);
					}
				}

				// An executor still running after the handler counts as a failed record suffix,
				// and the move is abandoned.
				if (ClientManager.getInstance().getExecutor().isRunning())
					throw new RecordBoundException(RecordBoundException.BoundReason.REC_SUFFIX_FAILED);

				if (tempCurrRec != getCurrRec() && getTaskInstance().isWaiting())
					taskInstance.setDisplayChar('T');

				// the previous current record was removed from the list
				if (recordSize - 1 == recordList.size() && currRecIdx < targetIdx)
				{
					targetIdx--;
				}
				// Target equal to current means the move is over; a non-empty record of a
				// non-embedded task in mode 'C' switches to 'M'.
				if (targetIdx == currRecIdx)
				{
					if (taskInstance.getMode() == 'C' && !getCurrRec().isEmpty() && !taskInstance.getRunContext().isEmbedded())
					{
						taskInstance.setMode('M');
					}

					return;  
				}
			}

			setCurrRec(recordList.getRecord(targetIdx));
			if (getCurrRec() == null)
				throw new Exception("in DataView.setCurrRecByIdx() current record not found!");

			// Id, index and record are updated together so that all three describe the same row.
			currRecId = getCurrRec().getId();
			currRecIdx = targetIdx;

			// place the information into the controls
			if (taskInstance.getRunContext() != null)
			{
				// Without a correction index, a tree with a range refreshes the row at the
				// record's position and other forms refresh all fields; with one, that row is
				// refreshed.
				if (correctIdx == Integer.MIN_VALUE)
				{
					if (screen != null && ((TreeController)screen).hasRange())
					{
						((FormControl) taskInstance.getRunContext()).refreshRows(((TreeController)screen).getRecordPosition(currRecId), false, true);
					}
					else
						((FormControl)taskInstance.getRunContext()).refreshFields();
				} else
					((FormControl) taskInstance.getRunContext()).refreshRows(correctIdx, false, true);
			}

			// A non-empty record shown by a non-embedded task leaves mode 'C' for 'M'.
			if (taskInstance.getMode() == 'C' && !getCurrRec().isEmpty() && !taskInstance.getRunContext().isEmbedded())
			{
				taskInstance.setMode('M');
			}

			if (rebuildFldsMark)
				refresh(false);
		}
	}

	public void refresh(boolean refreshData)
	{
		((FieldsTable)fieldsTab).markAllRefresh(false, true);
		// refreshData is passed on as the rebuild flag, so true recomputes the fields on the
		// client.
		refreshRecords(false, refreshData);
	}

	public void syncPendingRec()
	{
		// Needs a current record; a modified record keeps its older snapshot.
		if (!getCurrRec().isModified())
			pendingRec = getCurrRec().cloneRecord();
	}

	void fetchChunkFromServer(char chunkType, boolean completeSync) throws RecordBoundException
	{
		// Pending items are cleared and the form locked before the request; the run context must
		// exist here.
		getTaskInstance().getTaskContainer().getPendingItems().clear();
		((FormControl)taskInstance.getRunContext()).setLocked(true);

		// A complete sync runs handler 1004 first; a running executor or a pending update stops
		// the fetch with REC_SUFFIX_FAILED.
		if (completeSync && getCurrRec() != null)
		{
			ClientManager.getInstance().getExecutor().executeTask(taskInstance, 1004);
			if (ClientManager.getInstance().getExecutor().isRunning() || getTaskInstance().hasPendingUpdate())
				throw new RecordBoundException(RecordBoundException.BoundReason.REC_SUFFIX_FAILED);
			((FormControl)taskInstance.getRunContext()).clearPending();
		}
		int eventKey = currRecId;
		int eventType;

		// 'B' and 'T' send the current id. 'N' sends the last loaded id and 'P' the first loaded
		// id, each 0 when there is none. Any other type is logged and nothing is sent.
		switch (chunkType)
		{
		case 'B':
			eventType = 1014;
			break;
		case 'N':
			eventKey = getLastRec() != null ? getLastRec().getId() : 0;
			eventType = 1016;
			break;
		case 'P':
			eventKey = getFirstRec() == null ? 0 : getFirstRec().getId();
			eventType = 1015;
			break;
		case 'T':
			eventType = 1013;
			break;
		default:
			Logger.getInstance().errorWithTrace("in DataView.fetchChunkFromServer() unknown chunk id: " + chunkType);
			return;
		}

		EventCommand command = CommandFactory.createEventCommand(taskInstance.getTaskId(), eventType);
		command.setEventKey(eventKey);
		getTaskInstance().getDataSender().execute(command);
	}

	public boolean isValidRecIdx(int index)
	{
		// e.g. with 5 records only 0..4 are valid; an empty list accepts no index.
		int lastIdx = recordList.size() - 1;

		if (index >= 0 && index <= lastIdx)
		{
			return true;
		}
		return false;
	}

	public boolean hasRecAt(int recIdx)
	{
		// The value is looked up as a record key, not as a list index.
		return ((recordList.getRecordByKey(recIdx) != null) ? true : false);
	}

	@Override
	public int getCount()
	{
		// A missing index is found again from currRecId; if that fails it stays Integer.MIN_VALUE,
		// and the warning is skipped while an update is pending.
		if (currRecIdx == Integer.MIN_VALUE)
		{
			if (!gotoRec(currRecId, true))
				if (!getTaskInstance().hasPendingUpdate())
					Logger.getInstance().warning("DataView.getCurrRecIdx(): _task " + getTaskInstance().getName() + ", record " + currRecId + " not found");
		}

		return currRecIdx;
	}

	/**
	 * gets number of current record in db view.
	 */
	public int getCurrRecNumber()
	{
		// Needs a current record.
		return getCurrRec().getDbViewRowIdx();
	}

	@Override
	public void onRowChanged(int index)
	{
		// The old offset is kept in savedIdx before it is replaced, so restoreOffset can undo one
		// change.
		savedIdx = getColumnCount();
		offsetRecIdx = index;
	}

	@Override
	public int getColumnCount()
	{
		return offsetRecIdx;
	}

	public void setKeepPosition(boolean keepPos)
	{
		keepPosition = keepPos;
	}

	public int getChunkSize()
	{
		return chunkSize;
	}

	public void restoreOffset()
	{
		offsetRecIdx = savedIdx;
	}

	public void reset()
	{
		// Both record lists and the snapshot are dropped, the table is invalidated when a form
		// exists, and all positions are reset by initState.
		recordList.clearAll();
		pendingRec = null;
		if (((FormControl)taskInstance.getRunContext()) != null)
			((FormControl) taskInstance.getRunContext()).invalidateTable(0, true);
		oldRecordList.clearAll();
		initState();
	}

	/**
	 * initialize dataview state
	 */
	private void initState()
	{
		// Every position becomes unset and both end flags false, so the next move to the first
		// record fetches from the server.
		currRecId = Integer.MIN_VALUE;
		currRecIdx = Integer.MIN_VALUE;
		setCurrRec(null);

		savedRec = null;

		dirty = false;
		deleted = false;
		fetchPending = false;

		onRowChanged(Integer.MIN_VALUE);
		((FieldsTable)fieldsTab).markAllRefresh(false, true);
	}

	public void tryRefresh()
	{
		// A reusable cache is tried first; if that is not possible or restoring fails, a count
		// request is sent.
		if (getTaskInstance().canReuseCache(true))
		{
			if (!getTaskInstance().restoreFromCache(true))
				refreshRecords(true, false);
		} else
			refreshRecords(true, false);
	}

	/**
	 * refresh information of records in data view.
	 * 
	 * @param componentsOnly
	 * @param rebuildFldsMark
	 */
	private void refreshRecords(boolean componentsOnly, boolean rebuildFldsMark)
	{
		boolean onlyComputationFlds = false;
		// Only when computeBy is 'C' are all fields computed; otherwise just the computation
		// fields.
		if (!isInsertState())
			onlyComputationFlds = true;

		// computeBy is forced to 'C' while rebuilding and restored in the finally block, even on
		// failure.
		char savedComputeBy = computeBy;
		if (rebuildFldsMark)
			computeBy = 'C';

		try
		{
			// Needs a current record. Writing is allowed only within this method, and the finally
			// block turns it off and clears keep.
			getCurrRec().setWriteEnabled(true);

			if (componentsOnly == false)
			{
				// Outside component refresh, an empty record puts the task in mode 'C' unless the
				// view is flagged empty, and a non-empty record moves 'C' to 'M'.
				if (this.getCurrRec().isEmpty())
				{
					if ((taskInstance.getMode() != 'C') && !isEmptyDataview())
						taskInstance.setMode('C');
				} else
				{
					if (taskInstance.getMode() == 'C')
					{
						taskInstance.setMode('M');
					}
				}
			}

			boolean computedOnClient = (onlyComputationFlds || taskInstance.getMode() == 'D');

			// The fields are recomputed locally when the server does not compute them, the record
			// came from the database or a rebuild was asked for; otherwise a count command goes to
			// the server.
			if (componentsOnly == false && (computedOnClient == false || this.getCurrRec().isFromDb() || rebuildFldsMark == true))
			{
				// a record which is used while loading the virtual fields
				Record tmpRec;
				// A blank record with the current id supplies the starting values of virtual
				// fields when they are computed on the client.
				if (computedOnClient)
					tmpRec = new Record(this.getCurrRec().getId(), this, true);
				else
					tmpRec = null;

				((FieldsTable)fieldsTab).setInitialized(false);

				int firstRecField = ((FieldsTable)fieldsTab).getRecordMainSize();
				int fields = ((FieldsTable)fieldsTab).getRecordSecondarySize();
				// Only the secondary fields are visited: e.g. 4 main and 3 secondary gives fields
				// 4, 5 and 6.
				for (int fldIdx = firstRecField; fldIdx < firstRecField + fields; fldIdx++)
				{
					Field fld = (Field)fieldsTab.getField(fldIdx);
					if (computedOnClient && !((FieldsTable)fieldsTab).isInitialized() && fld.isVirtual() && !fld.isVirAsReal() && !fld.hasFormatter())
					{
						// The blank record is made current just while the field loads, and the
						// finally block puts the real one back even if loading throws.
						Record currentRec = getCurrRec();
						setCurrRec(tmpRec);
						try
						{
							fld.loadFromRecord();
						} finally
						{
							setCurrRec(currentRec);
						}
					}
					fld.updateValue(false);
				}

				if (taskInstance != null && taskInstance.getRunContext() != null && taskInstance.isInteractive())
					((FormControl)taskInstance.getRunContext()).setDirty(true);
			} else
			{
				ObjectSelectCommand command = CommandFactory.createCountCommand(taskInstance.getTaskId(), componentsOnly, currRecId);
				((Task)taskInstance).getDataSender().execute(command);
			}
		} finally
		{
			getCurrRec().setWriteEnabled(false);
			this.getCurrRec().setKeep(false);
			computeBy = savedComputeBy;
		}
	}

	/**
	 * Removes the current record from the dataview. The currRecIdx is set to point to the next record, if exists. The method assumes that the caller function verified that a current
	 * record exists(currRecIdx is valid).
	 */
	public void deleteCurrRec()
	{
		boolean markToDelete = false;
		FormControl formControl = (FormControl)taskInstance.getRunContext();

		// A new record outside 'P' direction handling is removed from the old records. Any other
		// record is marked DELETE, and getNextRecIdx then keeps the same index.
		if (getCurrRec().getCursor() == RowOperation.INSERT && !getTaskInstance().isDirectionActive('P'))
		{
			oldRecordList.remove(getCurrRec());
		} else
		{
			// mark the record to be deleted
			getCurrRec().clearFieldStates();
			getCurrRec().setMode(RowOperation.DELETE);
			markToDelete = true;
		}

		getCurrRec().releaseMetaData();
		// Metadata is released before removal; the removed index must be valid.
		recordList.removeRecord(currRecIdx);
		setRefreshing(true);

		// Removing the last record can leave the view open, so the empty flag is checked again.
		if (isOpen() && !((Task)taskInstance).isRecovering())
			checkWriteLock();

		int idxToDisplay = getNextRecIdx(markToDelete);

		// With a tree the new current node comes from the form; -1 from the sibling search means
		// nothing is left, and the view is emptied.
		if (screen != null)
		{
			screen.setCurrent(formControl.getCurrentRecordIdx());
			// no record left to display
			if (idxToDisplay == -1)
			{
				resetToEmpty();
			}
		}

		try
		{
			// Empty views move the current record; other forms just refresh from the chosen row.
			if (formControl.isEmptyView())
			{
				setFieldValues(idxToDisplay, false, false, true, Integer.MIN_VALUE);
			} 
			else
				formControl.refreshRows(idxToDisplay, false, true);
		} catch (RecordBoundException e)
		{
			// A bound error on a tree selects the record there. Otherwise the row state at that
			// index is tried once more, and a second failure empties the view.
			if (screen != null && e.isBoundViolation())
			{
				((TreeController)screen).ensureRecordSelected(idxToDisplay);
			} else
			{
				try
				{
					if (!isEmptyDataview())
					{
						idxToDisplay = formControl.getRowStateAt(idxToDisplay);
					}
					if (formControl.isEmptyView())
					{
						setFieldValues(idxToDisplay, false, false, true, Integer.MIN_VALUE);
					} else
					{
						formControl.refreshRows(idxToDisplay, false, true);
					}
				} catch (RecordBoundException e2)
				{
					resetToEmpty();
				}
			}
		}
	}

	/**
	 * removes the record from view record list.
	 * 
	 * @param rec
	 *            - the record to remove
	 */
	public void removeRec(Record rec)
	{
		// adjust the indexes that follow the removed record
		int indexToRemove = recordList.indexOfKey(rec.getId());
		// Only indexes after the removed record move down: e.g. removing index 2 turns currRecIdx
		// 5 into 4 and leaves 2 as it is.
		if (offsetRecIdx > indexToRemove)
			offsetRecIdx--;
		if (savedIdx > indexToRemove)
			savedIdx--;
		if (currRecIdx > indexToRemove)
			currRecIdx--;
		recordList.remove(rec);
	}

	/**
	 * Updates the empty dataview flag according to the task mode.
	 */
	public void checkWriteLock()
	{
		// Outside mode 'C' a non-empty view is flagged empty when property 463 is true; in mode
		// 'C' the flag is cleared.
		if (!isEmptyDataview() && ((Task)taskInstance).getMode() != 'C')
		{
			if (taskInstance.getBoolProperty(463, true))
				setEmptyDataview(true);
		} else if (((Task)taskInstance).getMode() == 'C' && isEmptyDataview())
		{
			setEmptyDataview(false);
		}
	}

	private int getNextRecIdx(boolean isDelete)
	{
		// Without a tree, a deletion keeps the index, which now holds the following record;
		// otherwise the previous index is used, and 0 stays 0.
		return screen != null ? screen.getSiblingOfCurrent(isDelete) : (isDelete ? currRecIdx : (currRecIdx > 0 ? currRecIdx - 1 : currRecIdx));
	}

	public void resetToEmpty()
	{
		currRecId = Integer.MIN_VALUE;
		currRecIdx = Integer.MIN_VALUE;
		setCurrRec(null);
		onRowChanged(Integer.MIN_VALUE);
		// Both ends are marked reached, so with an empty list isOpen becomes true.
		setAtTop(true);
		setAtEnd(true);
	}

	/**
	 * this method handles the logic which precedes saving the current record
	 * 
	 * @param callCtlSave
	 *            - should we execute the expression validation
	 * @param checkForModify
	 * @return true if the current record was deleted
	 */
	public boolean saveCurrRec(boolean callCtlSave, boolean checkForModify)
	{
		boolean retval = true;

		// While the task executes the control save is always done.
		if (((Task)taskInstance).isExecuting())
			callCtlSave = true;
		if (getCurrRec().getCursor() == RowOperation.INSERT && getCurrRec().isEmpty())
		{
			// An empty new record is deleted unless it is the only record of a view at both ends,
			// or the view has no main table; true is returned only in that case.
			if ((!dirty || !deleted || (recordList != null && recordList.size() != 1)) && hasMainTable())
			{
				deleteCurrRec();

				// Needs a new current record after the deletion.
				pendingRec = getCurrRec().cloneRecord();

				return retval;
			}
			if (pendingRec != null)
			{
				// An empty new record that is kept gets the snapshot values back.
				getCurrRec().copyFrom(pendingRec, callCtlSave);
				return false;
			}
		} else
		{
			if (!getCurrRec().isModified())
			{
				// An unmodified record clears the modified mark on the task's container.
				ControlNode placementControl = (ControlNode)taskInstance.getContainer();
				if (placementControl != null)
				{
					placementControl.setModified(false);
				}
			}
			
			// Local snapshot, separate from the savedRec field, used to see whether restoring from
			// pendingRec changed anything.
			Record savedRec = checkForModify ? getCurrRec().cloneRecord() : null;

			if (pendingRec != null)
			{
				getCurrRec().copyFrom(pendingRec, callCtlSave);
			}

			if (pendingRec != null && checkForModify && !getCurrRec().isSameAs(savedRec, false, false))
			{
				// Changed values are merged with the client-dirty virtual fields through
				// syncFieldsWithRec.
				syncFieldsWithRec(pendingRec);
			}

			// return the values to the fields
			repaintFields();
			// The saved state becomes the new snapshot.
			pendingRec = getCurrRec().cloneRecord();
		}

		return false;
	}

	@Override
	public boolean isOpen()
	{
		// Open means both ends are reached and no records are loaded.
		return dirty && deleted && (recordList == null || recordList.size() == 0);
	}

	public void flush()
	{
		flushDataview(true);
	}

	public void flushDataview(boolean addToOldRecs)
	{
		// The current record is queued for the server once; only addToOldRecs marks it dirty.
		oldRecordList.addIfAbsent(getCurrRec());

		if (addToOldRecs)
		{
			getCurrRec().markDirty();
		}

		Task cTask = getTaskInstance();
		SetTransactionStateCommand cmd = CommandFactory.createFlagCommand(cTask.getTaskId(), true);
		// A transaction flag command with true is sent every time.
		cTask.getDataSender().getRecordView().execute(cmd);
	}

	public FieldsTable getFieldsTab2()
	{
		return (FieldsTable)fieldsTab;
	}

	public String[] getNeighborValues(Field neighbor)
	{
		try
		{
			// Returns null on the first record, when moving fails, or never fills the array when
			// there is no run context.
			String[] vals = new String[2];
			// not available on the first record
			if (currRecIdx <= 0)
				return null;

			if (taskInstance.getRunContext() != null)
			{
				// The current record moves back one row: e.g. from index 4 to 3, so currRecIdx + 1
				// on the next call lands on 4 again.
				setFieldValues(currRecIdx - 1, false, false, true, Integer.MIN_VALUE); // take values from previous record
				neighbor.updateValue(false);
				vals[0] = neighbor.isFlagSet() ? "1" : "0";
				vals[1] = neighbor.getValueText(false);

				setFieldValues(currRecIdx + 1, false, false, true, Integer.MIN_VALUE); // return to this record
			}
			
			return vals;
		} catch (RecordBoundException e)
		{
			return null;
		}
	}

	public void repaintFields()
	{
		((FieldsTable)fieldsTab).loadAll();
	}

	/**
	 * this method determines if the saved record and the current record have the same field values; if a list of indices is given, the only fields checked are the fields with these indices
	 * the method returns true <=> all tested fields are identical in the records
	 */
	public boolean isSavedRecEqual(int[] indicesToTest)
	{
		// Equal records return true at once; otherwise every listed index must match.
		if (getCurrRec() != null && savedRec != null)
		{
			if (getCurrRec().equals(savedRec))
				return true;
			
			for (int i = 0; i < indicesToTest.length; i++)
			{
				if (!getCurrRec().isFieldEqual(savedRec, indicesToTest[i]))
					return false;
			}
		}
		else if (getCurrRec() == null ? savedRec != null : !getCurrRec().equals(savedRec))
		{
			return false;
		}
		return true;
	}

	/**
	 * returns the Task object containing the runtime values for this DataView
	 */
	public Task getTaskInstance()
	{
		// Asserts that the instance is a Task before casting.
		MiscUtils.assertTrue(taskInstance instanceof Task);
		return (Task)taskInstance;
	}

	protected FormControl getForm()
	{
		return (FormControl)taskInstance.getRunContext();
	}

	public int getOldRecCount()
	{
		return oldRecordList.size();
	}

	/**
	 * gets the total number of recs in current chunk
	 * 
	 * @return total number of records in current chunk
	 */
	@Override
	public int getTotal()
	{
		return recordList.size();
	}

	protected boolean isInsertState()
	{
		// 'C' is the value forced in refreshRecords when field marks are rebuilt.
		return computeBy == 'C';
	}

	/**
	 * This method checks whether there is a record at the given position
	 * 
	 * @return true - if there is a record
	 */
	public boolean hasRecForPos(int pos)
	{
		return ((recordList.getRecordByKey(pos) != null) ? true : false);
	}

	public boolean hasTouchedFields(int startField, int count)
	{
		// Returns true at the first parameter field among count fields from startField.
		for (int i = startField; i < startField + count; i++)
		{
			Field fld = (Field)getField(i);
			if (fld.isParam())
			{
				return true;
			}
		}
		return false;
	}

	public boolean hasTouchedRmPosFields()
	{
		// e.g. rmpos "4,3" checks fields 4, 5 and 6.
		return hasTouchedFields(rmPosX, rmPosY);
	}

	/**
	 * The function checks if the record with the given id exists in the dataview's oldRecordList
	 * 
	 * @param recId
	 *            - given record id
	 * @return - true if record exist
	 */
	public boolean hasOldRec(int recId)
	{
		return ((oldRecordList.getRecordByKey(recId) != null) ? true : false);
	}

	public void saveCurrAsSaved()
	{
		savedRec = getCurrRec() != null ? getCurrRec().cloneRecord() : null;
	}

	/**
	 * 
	 * @param record
	 */
	public void setSavedRec(RecordNavigator record)
	{
		this.savedRec = (Record)record;
	}

	public boolean isSavedNull()
	{
		return savedRec == null;
	}

	private void syncFieldsWithRec(Record pendingRecToSync)
	{
		int mainFldsAmount = ((FieldsTable)fieldsTab).getRecordMainSize();
		int secondaryFldsAmount = ((FieldsTable)fieldsTab).getRecordSecondarySize();
		Record currentRec = getCurrRecOrFail();
		Field fld;

		// find out once whether there are fields to sync
		if (mergeState == 'M')
			for (int i = mainFldsAmount; i < (mainFldsAmount + secondaryFldsAmount) && mergeState == 'M'; i++)
			{
				fld = (Field)fieldsTab.getField(i);
				if (fld.isVirtual() && !fld.hasFormatter() && fld.isClientDirty())
				{
					mergeState = 'Y';
				}
			}

		if (mergeState == 'Y' && currentRec != null)
		{
			for (int i = mainFldsAmount; i < (mainFldsAmount + secondaryFldsAmount); i++)
			{
				fld = (Field)fieldsTab.getField(i);
				// Values are swapped: the record takes the snapshot's text, and the field takes
				// back the value and null state the record had.
				if (fld.isVirtual() && !fld.hasFormatter() && fld.isClientDirty()
						&& !currentRec.isFieldEqual(pendingRecToSync, i))
				{
					String savedValue = currentRec.getText(i);
					boolean isNull = currentRec.isNull(i);
					currentRec.setFieldValue(i, pendingRecToSync.getText(i), false);
					fld.setValue(savedValue, isNull, false, false, false);
				}
			}
		}
	}

	public void markTransCleared()
	{
		transCleared = true;
	}

	/**
	 * this method ends the transaction according to the saved transaction state
	 */
	public void endTransaction()
	{
		// Nothing happens while an update is pending, and transStat is kept for a later call.
		if (getTaskInstance().hasPendingUpdate())
			return;
		char prevMode = transStat;

		boolean isRunning = ClientManager.getInstance().getExecutor().isRunning(); // Save current value.

		// Reset before the handlers run, so a nested call sees no pending transaction.
		transStat = 'N';

		if (isRunning)
			ClientManager.getInstance().getExecutor().setRefreshRequired(false);

		// The exiting flag is cleared while the handlers run and restored afterwards.
		boolean isMaster = ((Task)taskInstance).isExiting();
		if (isMaster)
			((Task)taskInstance).setExiting(false);

		switch (prevMode)
		{
		case 'S':
			// 'S' runs handler 70 with the preload flag set around it.
			getTaskInstance().setPreloadFlag(true);
			ClientManager.getInstance().getExecutor().executeTask(taskInstance, 70);
			getTaskInstance().setPreloadFlag(false);
			break;
		case 'C':
			((Record)taskInstance.getTableInfo().getRecord()).clearDirty();

			getTaskInstance().getResultCache().refresh();

			// 'C' with a single record in mode 'C' makes that record a fresh insert again and
			// copies it into pendingRec, which must exist then.
			if (getTotal() == 1 && taskInstance.getMode() == 'C')
			{
				getCurrRec().resetMode();
				getCurrRec().clearFieldStates();
				getCurrRec().setMode(RowOperation.INSERT);
				getCurrRec().markNew();
				pendingRec.copyFrom(getCurrRec(), false);
			}

			// A task without a container takes the form's current node when that node belongs to
			// this task.
			if (taskInstance.getContainer() == null)
			{
				ControlNode node = ((FormControl)taskInstance.getRunContext()).getCurrentNode(false);
				if (node != null && (node.getRunContext().getTaskContext() == taskInstance))
					taskInstance.setContainer(((FormControl)taskInstance.getRunContext()).getCurrentNode(false));
			}

			// Then handler 33 exits the task without rolling back.
			ClientManager.getInstance().getExecutor().executeTaskWithExit(getTaskInstance(), 33, MagicConstants.ExitCode.CANCEL_WITH_NO_ROLLBACK);

			break;
		case 'B':
			((FormControl)taskInstance.getRunContext()).refreshPosition(null, 'B');
			break;

		case 'T':
			// 'T' sets state 72, runs handler 72 and refreshes the result cache.
			taskInstance.getStateManager().setState(72, true);
			ClientManager.getInstance().getExecutor().executeTask(taskInstance, 72);
			getTaskInstance().getResultCache().refresh();
			break;
		default:
			// No transaction: the executor's refresh flag goes back to the value saved above.
			ClientManager.getInstance().getExecutor().setRefreshRequired(isRunning);
			break;
		}

		if (isMaster)
		{
			((Task)taskInstance).setExiting(true);
		}
		// Any real transaction is finished; the second argument is false only for 'T'.
		if (prevMode != 'N')
			ClientManager.getInstance().getExecutor().finishTransaction(true, prevMode != 'T');
	}

	/**
	 * Copies the properties of 'this' dataview object to the given 'other' dataview object.
	 * 
	 * @param other
	 *            The cloning target
	 */
	public void copyStateTo(DataView other)
	{
		// Fields are assigned directly, so other shares this view's tables, lists and tree.
		// currRec is not assigned, but currRecId lets getCurrRecOrFail find it.
		other.startTime = startTime;
		other.needsRefresh = needsRefresh;
		other.chunkSize = chunkSize;
		other.computeBy = computeBy;
		other.currRecId = currRecId;
		other.currRecIdx = currRecIdx;
		other.currFieldIdx = currFieldIdx;
		other.dvPosValue = dvPosValue;
		other.computedOnServer = computedOnServer;
		other.hasMainTable = hasMainTable;
		other.insertAt = insertAt;
		other.lowId = lowId;
		other.invalidateTime = invalidateTime;
		other.locateFirstRecIdx = locateFirstRecIdx;
		other.savedIdx = savedIdx;
		other.transStat = transStat;
		other.recoveryMode = recoveryMode;
		other.rmPosY = rmPosY;
		other.rmPosX = rmPosX;
		other.invalidated = invalidated;
		other.topRecId = topRecId;
		other.offsetRecIdx = offsetRecIdx;
		other.keepPosition = keepPosition;
		other.transCleared = transCleared;
		other.mergeState = mergeState;
		other.fieldsTab = fieldsTab;
		other.screen = screen;
		other.valuesByIndex = valuesByIndex;
		other.oldRecordList = oldRecordList;
		other.pendingRec = pendingRec;
		other.savedRec = savedRec;
		other.recordList = recordList;
		other.taskInstance = taskInstance;
		other.dirty = dirty;
		other.deleted = deleted;
		other.initialFetch = initialFetch;
		other.fetchPending = fetchPending;
		other.dataMode = dataMode;
		other.setEmptyDataview(isEmptyDataview());
	}

	public DataView copyForSubview()
	{
		DataView clone;
		try
		{
			// If cloning is not supported, a new view is built and the state copied instead.
			clone = (DataView)clone();
		} catch (CloneNotSupportedException e)
		{
			clone = new DataView(getTaskInstance());
			copyStateTo(clone);
		}
		// The subview gets its own copy of the list and starts on the first record, which must
		// exist. savedRec and pendingRec point to that same record object.
		clone.recordList = recordList.copy();
		clone.currRecId = clone.recordList.getRecord(0).getId();
		clone.currRecIdx = 0;
		clone.setCurrRec(clone.recordList.getRecord(0));
		clone.savedRec = clone.recordList.getRecord(0);
		clone.pendingRec = clone.recordList.getRecord(0);
		clone.onRowChanged(Integer.MIN_VALUE);
		if (screen != null)
		{
			// With a tree, the subview works on the last root found.
			clone.screen = ((TreeController)screen).findLastRoot();
		}

		return clone;
	}

	/**
	 * returns the position value of the current record in the DataView
	 */
	public long getDvPosValue()
	{
		return dvPosValue;
	}

	/**
	 * This method returns whether the current dataview is the first fetch from the server
	 */
	public boolean isInitialFetch()
	{
		return initialFetch;
	}

	/**
	 * this method is called once the first fetch for the dataview is over
	 */
	public void clearInitialFetch()
	{
		initialFetch = false;
	}

	/**
	 * this method sets the start time
	 */
	protected void stampStartTime()
	{
		// Offset from MiscUtils' clock, not wall time.
		startTime = MiscUtils.currentTimeOffset();
	}

	public void setSameAs(DataView dataview)
	{
		rmPosX = dataview.rmPosX;
		rmPosY = dataview.rmPosY;
		computeBy = dataview.computeBy;
		computedOnServer = dataview.computedOnServer;
		currRecId = dataview.currRecId;
		currRecIdx = dataview.currRecIdx;
		topRecId = dataview.topRecId;
		setCurrRec(dataview.getCurrRec());
		pendingRec = dataview.pendingRec;
		// The saved baseline is dropped and not shared.
		savedRec = null;
		fieldsTab = dataview.fieldsTab;
		recordList = dataview.recordList;
		oldRecordList = dataview.oldRecordList;
		dirty = dataview.dirty;
		deleted = dataview.deleted;
		insertAt = dataview.insertAt;
		lowId = dataview.lowId;
		taskInstance = dataview.taskInstance;
		valuesByIndex = dataview.valuesByIndex;
		recoveryMode = dataview.recoveryMode;
		transStat = dataview.transStat;
		hasMainTable = dataview.hasMainTable;
		chunkSize = dataview.chunkSize;
		initialFetch = dataview.initialFetch;
		invalidateTime = dataview.invalidateTime;
		invalidated = dataview.invalidated;
		mergeState = dataview.mergeState;
		transCleared = dataview.transCleared;
		dvPosValue = dataview.dvPosValue;
		startTime = dataview.startTime;
		needsRefresh = dataview.needsRefresh;
		locateFirstRecIdx = dataview.locateFirstRecIdx;
		screen = dataview.screen;
		setEmptyDataview(dataview.isEmptyDataview());
		taskInstance.setMode(dataview.dataMode);

		try
		{
			// With caching, locateFirstRecIdx is used as a key for both the move and the offset.
			// Otherwise the first record is loaded with preload on and the offset set to 0.
			if (getTaskInstance().isCacheEnabled())
			{
				gotoRec(locateFirstRecIdx, true);
				onRowChanged(recordList.indexOfKey(locateFirstRecIdx));
			} else
			{
				getTaskInstance().setPreloadFlag(true);
				setFieldValues(Integer.MIN_VALUE, true, false, true, Integer.MIN_VALUE); // first record
				getTaskInstance().setPreloadFlag(false);
				onRowChanged(0);
			}

			if (!((FormControl) taskInstance.getRunContext()).isEmptyView())
			{
				// A non-empty form then moves to the offset record with a complete sync.
				setFieldValues(offsetRecIdx, true, false, true, Integer.MIN_VALUE);
			}
			// refresh the fields.
			if (taskInstance.getRunContext() != null)
				((FormControl)taskInstance.getRunContext()).refreshFields();
		} 
		catch (RecordBoundException e)
		{
			// Bound errors while positioning are logged, and the view keeps whatever state it
			// reached.
			Logger.getInstance().errorWithTrace("wrong top record idx in DataView.setSameAs" + e.getMessage());
		}
	}

	/**
	 * Sets needsRefresh to the passed value
	 */
	public void setRefreshing(boolean value)
	{
		needsRefresh = value;
	}

	public boolean isRefreshing()
	{
		return needsRefresh;
	}

	public int getLocateFirstRecIdx()
	{
		return locateFirstRecIdx;
	}

	public void setLocateFirstRecIdx(int idx)
	{
		locateFirstRecIdx = idx;
	}

	@Override
	public RecordNavigator getFieldTab(int idx)
	{
		return recordList.getRecord(idx);
	}

	protected Record getCurrentRecord()
	{
		return recordList.getCurrentRecord();
	}

	public void clearRecords()
	{
		recordList.clearCurrent();
	}

	protected boolean isRollbackPending()
	{
		// Needs rollback recovery and the task to own the sort slot.
		return recoveryMode == 'R' && getTaskInstance().isSortSlotOwner();
	}

	@Override
	public int getFieldIndex(int index)
	{
		// Maps a record key to its list index.
		return recordList.indexOfKey(index);
	}

	public NodeTree getGridView()
	{
		return screen;
	}

	public boolean isSelectionPending()
	{
		return selectionPending;
	}

	/**
	 * Sets selectionPending to the passed value
	 */
	public void setSelectionPending(boolean value)
	{
		selectionPending = value;
	}

	/** whether the records of the view may be updated (cleared before a grid's record prefix) */
	public boolean isUpdateAllowed()
	{
		return updateAllowed;
	}

	public void setUpdateAllowed(boolean value)
	{
		updateAllowed = value;
	}

	public Record getFirstOldRec()
	{
		Record rec;
		if (oldRecordList.size() > 0)
		{
			// Asserts that at most one old record is queued.
			MiscUtils.assertTrue(oldRecordList.size() == 1);
			rec = oldRecordList.getRecord(0);
		} else
			rec = null;
		return rec;
	}

	public int getRmPosY()
	{
		return rmPosY;
	}

	public int getRmPosX()
	{
		return rmPosX;
	}

	public Record getNextRec()
	{
		// A copy, not the current record itself.
		return getCurrRec().cloneRecord();
	}
	
	public void setCurrRecByObj(Record rec)
	{
		MiscUtils.assertTrue(rec instanceof Record);

		currRecId = rec.getId();
		// The list's record with the same id becomes current and takes the given record's values;
		// the id must be in the list.
		currRecIdx = recordList.indexOfKey(currRecId);
		setCurrRec(recordList.getRecord(currRecIdx));
		getCurrRec().copyFrom(rec, false);
		repaintFields();
	}

	/** flagged empty while its record is added, the view's task keeps its mode (refreshRecords) */
	public void prepareEmptyView()
	{
		// The flag is set while the record is added, then taken from property 463.
		setEmptyDataview(true);
		insertRecord();
		setEmptyDataview(taskInstance.getBoolProperty(463, true));
	}

	public void insertRecord()
	{
		// Id 0, buffered, without prefix and suffix; the record is an INSERT only in mode 'C'.
		addRecordInternal(false, true, true, 0, getTaskInstance().getMode() == 'C' ? RowOperation.INSERT
																		: RowOperation.NONE);
	}
	
	public int addRecord(boolean componentsOnly, boolean rebuildFldsMark)
	{
		// Each call gets a new negative id from lowId.
		return addRecordInternal(componentsOnly, rebuildFldsMark, false, --lowId, RowOperation.INSERT);
	}

	@SneakyThrows
	int addRecordInternal(boolean componentsOnly, boolean rebuildFldsMark, boolean doBuffer, int recId, RowOperation recMode)
	{
		// create a new record to be inserted into the db
		Record rec = new Record(recId, this, false, doBuffer);
		int index;

		// set the index in the list to point to the currently inserted record
		if (currRecIdx != Integer.MIN_VALUE)
			index = currRecIdx + 1;
		else
			index = 0;

		recordList.insert(rec, index);
		rec.setMode(recMode);

		try
		{
			// Prefix and suffix run only for unbuffered records; buffered ones are marked dirty
			// outside mode 'C'.
			setFieldValues(index, componentsOnly, rebuildFldsMark, !doBuffer, Integer.MIN_VALUE);

			if (doBuffer && getTaskInstance().getMode() != 'C')
				rec.markDirty();
		} catch (RecordBoundException e)
		{
			// A bound error gives -1 while the executor runs; otherwise it is rethrown as a
			// generic exception, which @SneakyThrows allows without a declaration.
			if (!ClientManager.getInstance().getExecutor().isRunning())
				throw new Exception("in DataView.addRecord() invalid exception");
			index = -1;
		}
		return index;
	}

	/**
	 * returns the current record
	 */
	public Record getCurrRecOrFail()
	{
		// With only the id known, the record is looked up lazily; when that fails it is logged and
		// null returned.
		if (getCurrRec() == null && currRecId > Integer.MIN_VALUE && !gotoRec(currRecId, true))
		{
			Logger.getInstance().errorWithTrace("DataView.getCurrRec(): record " + currRecId + " not found");
		}

		return getCurrRec();
	}

	public void setInsertAt(char idx)
	{
		insertAt = idx;
	}

	/**
	 * initialize the chunk size of the data view
	 */
	public void initChunkSize()
	{
		Task dv = (Task)this.taskInstance;
		// Starts at 1, which is what a task with neither an expression nor a run context keeps.
		this.chunkSize = 1;

		if (chunkSizeExpr != 0)
		{
			Holder<Boolean> stopFlag = new Holder<Boolean>(false);
			String calc = dv.evaluate(chunkSizeExpr, FieldTypes.FieldType.NUMERIC, 0, false, FieldTypes.FieldType.NONE, true, stopFlag);
			this.chunkSize = Integer.parseInt(FieldFormatter.getInstance().formatField(calc, "", Pictures.DEFAULT_NUMERIC, 0, false).trim());
			// The expression result is kept within range: e.g. 0 becomes 30 and 1500 becomes 999.
			if (this.chunkSize <= 0)
				this.chunkSize = 30;
			else if (this.chunkSize > 999)
				this.chunkSize = 999;
		} else if (dv.getRunContext() != null)
		{
			// Without an expression, empty views fetch one record at a time and other forms fetch
			// 30.
			if (((FormControl) dv.getRunContext()).isEmptyView())
				this.chunkSize = 1;
			else
				this.chunkSize = 30;
		}
	}

	public RecordNavigator getFirstRec()
	{
		return recordList.getRecord(0);
	}

	public RecordNavigator getLastRec()
	{
		// Index of the last loaded record; the view fetches relative to it for the next chunk.
		return recordList.getRecord(recordList.size() - 1);
	}

	public RecordNavigator getRecAt(int idx)
	{
		// Looks up by record key, not by list position.
		return recordList.getRecordByKey(idx);
	}
}
