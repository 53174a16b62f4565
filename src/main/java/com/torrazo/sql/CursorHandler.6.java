package com.torrazo.sql;

import com.prirara.java.elemnts.Holder;
import com.prirara.java.elemnts.StringHelper;
import com.torrazo.richclient.j.d.model.ErrorHandler;
import com.torrazo.richclient.j.d.model.LinkType;
import com.torrazo.richclient.j.d.model.RecordSet;
import com.torrazo.richclient.datasource.definition.DataSourceDef;
import com.torrazo.richclient.datasource.definition.DbField;
import com.torrazo.richclient.datasource.definition.KeyDef;
import com.torrazo.richclient.datasource.definition.KeySegment;
import com.torrazo.support.Logger;
import com.torrazo.support.FieldType;
import java.util.ArrayList;
import java.util.HashMap;

/*
 * CursorHandler is responsible to prepare and execute queries on the SQLite database.
 */

public class CursorHandler implements ErrorHandler {

	public String							sqlText;
	public boolean							autoReopen;
	public String							tableAlias;
	public Object							userData;
	public HashMap<DataSourceDef, Sql3Dbd>	tableInfos			= new HashMap<>();
	public HashMap<String, DbResult>		databasesByName		= new HashMap<>();
	public ArrayList<Sql3Cursor>			cursors				= new ArrayList<>();
	public HashMap<RecordSet, CursorState>	cursorStates		= new HashMap<>();	// recordset to cursor mapping
	public ArrayList<QueryHandle>			statements			= new ArrayList<>();
	public SqlExecutor						executor			= new SqlExecutor(this);
	public boolean							enabled				= true;

	/**
	 * StartPosReopen
	 * <p>
	 * reopens the cursor at the first start position level that has a statement
	 */
	public final int startPosReopen(RecordSet set, boolean whereEof) {
		Sql3Dbd cdbd;
		Sql3Cursor crsr;
		String stmt;
		int errcode = 0;
		CursorState crsrData = null;
		boolean useRowid = false;
		String ra = "";
		String ptext;
		boolean isLinkToParent = false;
		short lookseg;
		int hl, hk;
		boolean with_rngs;

		with_rngs = (set.getRanges().size() > 0 || set.linkCondition != null);

		useRowid = !(set.getDefinition().getPositionKey().isDefined());

		ptext = "";

		isLinkToParent = (set.getDefinition().key != null);

		crsrData = this.cursorStates.get(set);
		String ascendingOrder = crsrData.qwhere;

		// associated sql3 database definition
		cdbd = this.tableInfos.get(set.getDefinition().dataSourceDef);

		Logger.getInstance().logDev("StartPosReopen(): >>>>> crsr.StrtposCnt = %1$s", crsrData.StrtposCnt);

		// if we use a view then we should use view.table column notation
		if (set.getLinkType() == LinkType.JOIN) {
			ra = this.tableAlias;
			ra = String.format("%1$s.", crsrData.tableAliases.get(0));
		}

		// cursor or range
		if (with_rngs) {
			crsrData.cst = allocCursor("Range", crsrData.cst);
			crsr = cursors.get(crsrData.cst);
		}
		else {
			crsrData.tsk = allocCursor("Read", crsrData.tsk);
			crsr = cursors.get(crsrData.tsk);
		}

		Logger.getInstance().logDev("StartPosReopen(): Sql3Cursor.startPosLevel = %1$s, stmt = %2$s:", crsr.startPosLevel,
				crsrData.pdbpos_q.get(crsr.startPosLevel));

		if (cdbd.nullable) {
			ptext = "";
		}

		/* Search for the first phrase which has a statement */
		while (crsr.startPosLevel < crsrData.StrtposCnt) {
			Logger.getInstance().logDev("StartPosReopen(): looping level %1$s", crsr.startPosLevel);

			if (crsrData.pdbpos_q.get(crsr.startPosLevel).length() != 0) {
				break;
			}
			crsr.startPosLevel++;
		}

		if (crsr.startPosLevel < crsrData.StrtposCnt) {
			Logger.getInstance().logDev("StartPosReopen(): using phrase level %1$s = %2$s", crsr.startPosLevel,
					crsrData.pdbpos_q.get(crsr.startPosLevel));

			if (whereEof) {
				stmt = crsrData.qwhere;
			}
			else {
				stmt = crsrData.qorder;
			}

			// build an statement and bind all fields
			if (!cdbd.nullable) {
				if (set.getLinkType() == LinkType.JOIN) {
					ptext = "";
				}
				else {
					// for the main db we just add the rowid the main table
					String rowidColumn = String.format("%1$s%2$s", ra, "rowid");
					if (set.getDefinition().getFields().size() == 0 && crsrData.extraColumns.length() == 0) {
						ptext = String.format(" %1$s", rowidColumn);
					}
					else {
						ptext = String.format(", %1$s", rowidColumn);
					}
				}
			}

			crsrData.statementIdReposition = allocStmt("sStrt", crsrData.statementIdReposition, cdbd.alias);
			QueryHandle queryHandle = statements.get(crsrData.statementIdReposition);
			crsr.statementIndex = queryHandle.id;

			if (queryHandle.opened) {
				executor.closeCursor(databasesByName.get(cdbd.alias), queryHandle);
			}

			sqlText = String.format("SELECT %1$s ", crsrData.sel);
			if (crsrData.extraColumns.length() != 0) {
				if (set.getDefinition().getFields().size() == 0) {
					sqlText += String.format("%s", crsrData.extraColumns);
				}
				else {
					sqlText += String.format(",%1$s", crsrData.extraColumns);
				}
			}
			sqlText += String.format("%1$s FROM %2$s", ptext, crsrData.frm);

			boolean hasWhere;
			if (!crsrData.pdbpos_q.get(crsr.startPosLevel).equals("NULLWHERE")) {
				if (with_rngs && !StringHelper.isNullOrEmpty(crsrData.sqlRanges)) {
					sqlText += String.format(" WHERE (%1$s) AND (%2$s)", crsrData.sqlRanges,
							crsrData.pdbpos_q.get(crsr.startPosLevel));
				}
				else {
					sqlText += String.format(" WHERE (%1$s)", crsrData.pdbpos_q.get(crsr.startPosLevel));
				}
				hasWhere = true;
			}
			else {
				hasWhere = false;
			}

			if (!StringHelper.isNullOrEmpty(crsrData.qrf) && crsrData.qrf.trim().length() != 0) {
				if (hasWhere) {
					sqlText += String.format(" AND (%1$s)", crsrData.qrf);
				}
				else {
					sqlText += String.format(" WHERE (%1$s)", crsrData.qrf);
				}
				hasWhere = true;
			}

			if (set.getLinkType() == LinkType.JOIN && !StringHelper.isNullOrEmpty(crsrData.joinWhere)) {
				if (hasWhere) {
					sqlText += String.format(" AND (%1$s)", crsrData.joinWhere);
				}
				else {
					sqlText += String.format(" WHERE (%1$s)", crsrData.joinWhere);
				}
			}

			if (!StringHelper.isNullOrEmpty(stmt)) {
				sqlText += String.format(" ORDER BY %1$s", stmt);
			}

			queryHandle.url = sqlText;

			if (isLinkToParent) {
				hk = crsrData.sortInfo.keyCount;
			}
			else {
				hk = 0;
			}

			if (with_rngs) {
				if (hk > 0 || cdbd.nullable) {
					// leave only the rows for the current level from the end
					hl = hk - crsr.startPosLevel;

					// from the first rows up to hk we should subtract the rows that use ranges
					for (lookseg = 0; lookseg < hk; lookseg++) {
						hl = (crsrData.sortInfo.sortFields.get(lookseg).orderByDBMS == -2) ? hl - 1 : hl;
					}
					crsrData.dbbinds.bindCount = countStartposParams(set, hl);
				}
				else {
					if (useRowid) {
						crsrData.dbbinds.fromDbpos(set, crsrData.Rngs, set.getDefinition().getPositionKey(), false, false);
					}
					else {
						crsrData.dbbinds.fromDbpos(set, crsrData.Rngs, crsrData.key_set_name, false, false);
					}
				}
			}
			else {
				if (hk > 0 || cdbd.nullable) {
					hl = hk - crsr.startPosLevel;

					// from the first rows up to hk we should subtract the rows that use ranges
					for (lookseg = 0; lookseg < hk; lookseg++) {
						hl = (crsrData.sortInfo.sortFields.get(lookseg).orderByDBMS == -2) ? hl - 1 : hl;
					}
					crsrData.dbbinds.bindCount = countStartposParams(set, hl);
				}
				else {
					if (useRowid) {
						crsrData.dbbinds.fromDbpos(set, crsrData.Rngs, set.getDefinition().getPositionKey(), false, false);
					}
					else {
						crsrData.dbbinds.fromDbpos(set, crsrData.Rngs, crsrData.key_set_name, false, false);
					}
				}
			}

			crsr.cursorName = crsrData.cursorName;

			// we keep the cursor data in the sqlda that actually contains parameter data
			crsr.sqlda = crsrData.dbbinds;

			Holder<Integer> errcodeRef = new Holder<Integer>(0);

			errcode = executor.executeQuery(crsr.sqlda, queryHandle, databasesByName.get(cdbd.alias), errcodeRef, false);
			errcodeRef.value.intValue();

			if (Logger.getInstance().getLogLevel().compareTo(Logger.LogLevel.SUPPORT) >= 0) {
				buildSql3Statement(queryHandle.url, set.getDefinition().dataSourceDef, crsr.sqlda, queryHandle, false);
				Logger.getInstance().logSupport(true, "\tSTMT: %1$s", new Object[] { queryHandle.sqlText });
			}

			crsr.sqlda = null;
		}
		else {
			errcode = 101;
		}

		Logger.getInstance().logDev("StartPosReopen(): <<<<< errcode = %1$s, level = %2$s", errcode,
				crsr.startPosLevel);
		return errcode;
	}

	/**
	 * NoStartPosOpen
	 * <p>
	 * opens a read cursor without ranges and without a start position
	 * 
	 * @param set
	 * @param alloc_sqlda
	 * @return
	 */
	public final int openWithoutStartPos(RecordSet set, boolean alloc_sqlda) {

		Sql3Cursor crsr;
		Sql3Dbd cdbd;
		CursorState crsrData = null;
		String sto;
		QueryHandle hst;
		int errcode = 0;

		crsrData = cursorStates.get(set);

		// associated sql3 database definition
		cdbd = tableInfos.get(set.getDefinition().dataSourceDef);

		Logger.getInstance().logDev("NoStartPosOpen(): >>>>> Sql3Dbd.isView = %1$s, crsr.Rngs = %2$s", cdbd.nullable,
				crsrData.Rngs);

		crsrData.tsk = allocCursor("Read", crsrData.tsk);
		crsr = cursors.get(crsrData.tsk);

		if (alloc_sqlda) {
			crsrData.sDownInx = allocStmt("sReadA", crsrData.sDownInx, cdbd.alias);
			hst = statements.get(crsrData.sDownInx);
			sto = crsrData.qwhere;
		}
		else {
			crsrData.sDownOrd = allocStmt("sReadD", crsrData.sDownOrd, cdbd.alias);
			hst = statements.get(crsrData.sDownOrd);
			sto = crsrData.qorder;
		}

		Logger.getInstance().logDev("NoStartPosOpen(): no ranges");

		if (!hst.prepared) {
			crsr.statementIndex = hst.id;

			sqlText = String.format("SELECT %1$s ", crsrData.sel);

			if (!StringHelper.isNullOrEmpty(crsrData.extraColumns)) {
				if (set.getDefinition().getFields().size() > 0) {
					sqlText += String.format(", %1$s", crsrData.extraColumns);
				}
				else {
					sqlText += String.format("%1$s", crsrData.extraColumns);
				}
			}

			if (!cdbd.nullable) {
				if (set.getDefinition().getFields().size() == 0 && crsrData.extraColumns.length() == 0) {
					sqlText += String.format("%1$s", "rowid");
				}
				else {
					if (set.getLinkType() != LinkType.JOIN) {
						sqlText += String.format(", %1$s", "rowid");
					}
				}
			}

			sqlText += String.format(" FROM %1$s", crsrData.frm);

			if (set.getLinkType() == LinkType.JOIN) {
				if (crsrData.joinWhere != null) {
					sqlText += String.format(" WHERE %1$s", crsrData.joinWhere);
				}
			}

			if (sto != null) {
				sqlText += String.format(" ORDER BY %1$s", sto);
			}

			hst.url = sqlText;

			crsr.cursorName = crsrData.cursorName;

			errcode = executor.prepareAndExecute(databasesByName.get(cdbd.alias), hst, crsr);
		}
		else {
			crsr.statementIndex = hst.id;

			if (!hst.opened) {
				errcode = executor.prepareAndExecute(databasesByName.get(cdbd.alias), hst, crsr);
			}
			else
				errcode = 0;
		}

		Logger.getInstance().logDev("NoStartPosOpen(): <<<<<");
		return errcode;
	}

	/**
	 * RangeOpen
	 * <p>
	 * opens a cursor over the ranges (and link ranges) of the record set
	 */
	public final int openRange(RecordSet set, boolean alloc_sqlda) {
		Sql3Cursor crsr;
		Sql3Dbd cdbd;
		CursorState crsrData = null;
		QueryHandle hst;
		int errcode;
		boolean needed_rebind = false;
		int joinRngs = 0;

		crsrData = cursorStates.get(set);

		// associated dbd
		cdbd = tableInfos.get(set.getDefinition().dataSourceDef);

		Logger.getInstance().logDev("RangeOpen(): >>>>> Sql3Dbd.isView = %1$s, crsr->rngs = %2$s", cdbd.nullable,
				crsrData.Rngs);

		crsrData.cst = allocCursor("Range", crsrData.cst);
		crsr = cursors.get(crsrData.cst);

		crsr.isRange = true;

		if (set.linkCondition == null) {
			// we have only ranges
			crsrData.linkRngs = 0;
		}
		else {
			buildLinkWhere(set);
			crsrData.linkRngs = validateStatement(set, sqlText);

			if (StringHelper.isNullOrEmpty(crsrData.qrf) || crsrData.qrf != sqlText) {
				crsrData.qrf = sqlText;
				needed_rebind = true;
			}
		}

		int rangeStart;
		if (crsrData.cursor_is_valid) {
			rangeStart = 0;
		}
		else {
			rangeStart = -1;
		}

		if (set.getLinkType() == LinkType.JOIN) {
			joinRngs = buildRangeWhere(set, true, rangeStart);
			if (!crsrData.cursor_is_valid) {
				crsrData.joinRngs = joinRngs;
			}
			crsrData.joinRanges = "";
			if (!StringHelper.isNullOrEmpty(sqlText)) {
				crsrData.joinRanges = sqlText;
			}
			else {
				crsrData.joinRanges = "";
			}
		}

		crsrData.Rngs = buildRangeWhere(set, false, rangeStart);

		if (crsrData.Rngs == -1) {
			Logger.getInstance().logDev("RangeOpen(): <<<<< range statement error");
			errcode = 0;
		}
		else {
			boolean rebind = crsrData.sqlRanges != null
					&& (crsrData.sqlRanges != sqlText || !StringHelper.isNullOrEmpty(crsrData.pdbpos_q.get(0))) ? true
							: needed_rebind;
			String sto;
			if (alloc_sqlda) {
				crsrData.statementIdRangeAsc = allocStmt("sRngA", crsrData.statementIdRangeAsc, cdbd.alias);
				hst = statements.get(crsrData.statementIdRangeAsc);
				sto = crsrData.qwhere;
			}
			else {
				crsrData.statementIdRangeDesc = allocStmt("sRngD", crsrData.statementIdRangeDesc, cdbd.alias);
				hst = statements.get(crsrData.statementIdRangeDesc);
				sto = crsrData.qorder;
			}

			if (!rebind && statements.get(hst.id).prepared) {
				// the statement is already prepared: only the range values are bound again
				crsr.statementIndex = hst.id;
				crsr.sqlda = crsrData.sqldaRngs;
				if (crsrData.Rngs > 0) {
					joinRngs = crsrData.sqldaRngs.bindRanges(set, crsrData, true);
				}
				if (crsrData.linkRngs > 0) {
					int bound = crsrData.sqldaRngs.bindRanges(set, crsrData.sqldaRngs.linkedStates.get(crsrData.Rngs), true)
							+ joinRngs;
				}
			}
			else {
				if (hst.opened) {
					executor.closeCursor(databasesByName.get(cdbd.alias), hst);
				}
				else if (hst.prepared) {
				}

				crsr.statementIndex = hst.id;

				String whereKeyword;
				boolean hasWhere;
				if (StringHelper.isNullOrEmpty(sqlText) && (set.getLinkType() != LinkType.JOIN
						|| set.getLinkType() == LinkType.JOIN && StringHelper.isNullOrEmpty(crsrData.joinWhere))) {
					whereKeyword = "";
					hasWhere = false;
				}
				else {
					hasWhere = true;
					whereKeyword = "WHERE";
				}

				Logger.getInstance().logDev("RangeOpen(): crsr->rngs = %1$s", crsrData.Rngs);

				crsrData.sqlRanges = sqlText;
				String andKeyword = !StringHelper.isNullOrEmpty(crsrData.joinWhere) && !StringHelper.isNullOrEmpty(sqlText)
						? "AND" : "";
				if (StringHelper.isNullOrEmpty(crsrData.joinWhere)) {
					crsrData.joinWhere = "";
				}

				String rowidColumn;
				if (set.getLinkType() == LinkType.JOIN) {
					rowidColumn = "";
				}
				else {
					rowidColumn = "rowid";
				}

				sqlText = String.format("SELECT %1$s", crsrData.sel);
				if (!StringHelper.isNullOrEmpty(crsrData.extraColumns)) {
					if (set.getDefinition().getFields().size() == 0) {
						sqlText += String.format("%1$s", crsrData.extraColumns);
					}
					else {
						sqlText += String.format(", %1$s ", crsrData.extraColumns);
					}
				}

				if (!cdbd.nullable) {
					if (set.getDefinition().getFields().size() == 0 && crsrData.extraColumns.length() == 0) {
						sqlText += String.format(" %1$s ", "rowid");
					}
					else {
						sqlText += String.format(" %1$s%2$s ", rowidColumn.isEmpty() ? "" : ",", rowidColumn);
					}
				}

				sqlText += String.format("FROM %1$s ", crsrData.frm);

				if (hasWhere) {
					sqlText += String.format("%1$s %2$s %3$s %4$s ", whereKeyword, crsrData.sqlRanges, andKeyword,
							crsrData.joinWhere);
				}

				if (!StringHelper.isNullOrEmpty(crsrData.qrf) && crsrData.qrf.trim().length() != 0) {
					if (hasWhere) {
						sqlText += String.format(" AND (%1$s) ", crsrData.qrf);
					}
					else {
						sqlText += String.format(" WHERE (%1$s) ", crsrData.qrf);
					}
				}

				if (sto != null) {
					sqlText += String.format(" ORDER BY %1$s", sto);
				}

				if (StringHelper.isNullOrEmpty(crsrData.joinWhere)) {
					crsrData.joinWhere = "";
				}

				hst.url = sqlText;

				if (crsrData.Rngs + crsrData.linkRngs > 0) {
					crsrData.sqldaRngs.allocate(crsrData.Rngs + crsrData.linkRngs);
				}
				if (crsrData.Rngs > 0) {
					crsrData.sqldaRngs.bindRanges(set, crsrData, false);
				}
				if (crsrData.linkRngs > 0) {
					int bound = crsrData.sqldaRngs.bindRanges(set, crsrData.sqldaRngs.linkedStates.get(crsrData.Rngs), false)
							+ joinRngs;
				}

				if (crsrData.sqldaRngs != null
						&& Logger.getInstance().getLogLevel().compareTo(Logger.LogLevel.DEVELOPMENT) >= 0
						&& Logger.getInstance().getLogLevel() != Logger.LogLevel.BASIC) {
					SqlLogger.dump(crsrData.sqldaRngs, "parameter sqlda for ranges");
				}

				crsr.sqlda = crsrData.sqldaRngs;
				crsr.cursorName = crsrData.cursorName;

				if (cdbd.handle == -1) {
				}
			}

			Holder<Integer> errcodeRef = new Holder<Integer>(0);
			errcode = executor.executeQuery(crsr.sqlda, hst, databasesByName.get(cdbd.alias), errcodeRef, false);
			errcodeRef.value.intValue();

			if (Logger.getInstance().getLogLevel().compareTo(Logger.LogLevel.SUPPORT) >= 0) {
				buildSql3Statement(hst.url, set.getDefinition().dataSourceDef, crsr.sqlda, hst, false);
				Logger.getInstance().logSupport(true, "\tSTMT: %1$s", new Object[] { hst.sqlText });
			}

			Logger.getInstance().logDev("RangeOpen(): <<<<<");
		}

		return errcode;
	}

	/**
	 * countExtraFlds
	 * <p>
	 * based on keys we will determine how many extra fields are selected besides the record set fields
	 * 
	 * @return
	 */
	public final int countExtraFields(RecordSet set) {
		int count;
		DataSourceDef tableDef = set.getDefinition().dataSourceDef;

		CursorState crsrData = cursorStates.get(set);

		Sql3Dbd cdbd = tableInfos.get(tableDef);

		Logger.getInstance().logDev("CountExtraFlds(): >>>>>");

		crsrData.segIndex = 0;

		if (set.getDefinition().key != null) {
			Logger.getInstance().logDev("CountExtraFlds(): key_idx is not null");

			count = 0;
			if (cdbd != null) {
				if (cdbd.nullable) {
					KeyDef key = set.getDefinition().key;
					for (int i = 0; i < key.segments.size(); i++) {
						DbField entry = key.segments.get(i).getField();

						if (entry.getStorage() == FieldType.TIME_STRING && entry.getPartOfDateTime() != 0L) {
							continue;
						}

						if (!containsField(set, entry)) {
							count++;
						}
					}
				}
			}

			crsrData.segIndex = count;

			Logger.getInstance().logDev("CountExtraFlds(): meanwhile cnt = %1$s", count);
		}
		else {
			count = 0;
		}

		if (cdbd.nullable) {
			if (crsrData.sortIndexes == null) {
				buildSortIndexes(set);
			}

			KeyDef keydef = crsrData.sortKey;
			int i;
			int noCols = 0;

			for (i = 0; i < keydef.segments.size(); i++) {

				// Extra field for this column
				if (crsrData.sortIndexes.get(i).intValue() >= set.getDefinition().getFields().size()) {
					count++;
					noCols++;
				}
			}

			crsrData.extraSortColumns = noCols;

		}
		else {
			count++; // rowid
		}

		Logger.getInstance().logDev("CountExtraFlds(): <<<<< count = %1$s", count);

		return count;
	}

	/**
	 * get_pos_size
	 * <p>
	 * computes the size of the position buffer of the table definition
	 * 
	 * @param dbd
	 * @return
	 */
	public final int getPosSize(Sql3Dbd dbd) {
		DataSourceDef dataSourceDef = dbd.converter;
		int t;
		DbField entry;
		KeyDef idx;
		KeySegment segs;

		Logger.getInstance().logDev("GetPosSize(): >>>>> ");

		dbd.size = 0;
		if (dbd.nullable) {
			idx = this.findUniqueKey(dbd.converter);
			for (t = 0; t < idx.segments.size(); t++) {
				segs = idx.segments.get(t);
				entry = segs.getField();

				short sgLen = !entry.hasDefinedLength() ? (short) segs.getField().getLength() : (short) entry.getLength();

				dbd.size += 2;

				if ((entry.getStorage() == FieldType.DATE_STRING
						&& resolveColumnType(dataSourceDef, entry) != SqliteConstants.DateConversion.DATE_TO_SQLCHAR)
						|| (entry.getStorage() == FieldType.TIME_STRING
								&& resolveColumnType(dataSourceDef, entry) == SqliteConstants.DateConversion.DATE_TO_DATE)) {
					if ((entry.getPartOfDateTime() > 0L)
							|| (!StringHelper.isNullOrEmpty(entry.getDbType()) && entry.getDbType().equals("DATETIME"))) {
						// datetime format
						dbd.size += 19;
					}
					else {
						dbd.size += 10;
					}
				}
				else if ((entry.getStorage() == FieldType.ALPHA_STRING)) {

					dbd.size += sgLen + 1;
				}
				else {

					dbd.size += sgLen;
				}
			}
		}
		else {
			dbd.size += 4;
			dbd.size += 4;
		}

		Logger.getInstance().logDev("GetPosSize(): <<<<< possize = %1$s", dbd.size);

		return dbd.size;
	}

}
