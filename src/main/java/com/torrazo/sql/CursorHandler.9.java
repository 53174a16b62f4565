package com.torrazo.sql;

import com.prirara.java.elemnts.Holder;
import com.torrazo.richclient.j.d.model.ErrorHandler;
import com.torrazo.richclient.j.d.model.ExecMode;
import com.torrazo.richclient.j.d.model.LinkType;
import com.torrazo.richclient.j.d.model.RecordSet;
import com.torrazo.richclient.local.datasource.model.definition.DBField;
import com.torrazo.richclient.datasource.definition.DataSourceDef;
import com.torrazo.richclient.datasource.definition.KeyDef;
import com.torrazo.richclient.datasource.definition.KeySegment;
import com.torrazo.support.Logger;
import com.torrazo.support.StrUtil;
import com.torrazo.support.FieldType;
import com.torrazo.support.SortOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CursorHandler implements ErrorHandler {

  /** SQL text being built */
  public String sqlText;

  public boolean autoReopen;
  public String tableAlias;
  public HashMap<DataSourceDef, ColumnInfo> tableInfos = new HashMap<DataSourceDef, ColumnInfo>();
  public HashMap<RecordSet, CursorState> cursorStates  = new HashMap<RecordSet, CursorState>();
  public SqlExecutor executor = new SqlExecutor(this);

  /**
   * Builds the positional WHERE clause levels on the current record.
   *
   * @param table the record set
   * @param reverseOrder whether the segment directions are reversed
   * @return number of SQL variables
   */
  public final int buildStartPosStmt(RecordSet table, boolean reverseOrder) {
    boolean segAsc = false;
    DataSourceDef dataSourceDef = table.getDefinition().dataSourceDef;
    int sqlVarNbr = 0;
    int skipped = 0;
    sqlText = "";
    CursorState cursorState = cursorStates.get(table);
    Logger.getInstance().logDev("BuildStartPosStmt(): >>>>> %1$s", (reverseOrder ? "REVERSE" : "ORIGINAL"));

    final ColumnInfo columnInfo = tableInfos.get(dataSourceDef);
    boolean isJoin;
    String keyColPrefix;
    if (table.getLinkType() == LinkType.JOIN) {
      keyColPrefix = this.tableAlias;
      isJoin = true;
    } else {
      keyColPrefix = "";
      isJoin = false;
    }
    int segNdx;
    if (table.getDefinition().key == null &&
        (columnInfo.nullable == false)) {

      if (reverseOrder)
        cursorState.segmentKeys.set(0, "rowid <= ? ");
      else
        cursorState.segmentKeys.set(0, "rowid >= ? ");
      Logger.getInstance().logDev("BuildStartPosStmt(): level: %1$s = %2$s", 0, cursorState.segmentKeys.get(0));

      segNdx = 1;
      sqlVarNbr = 1;
    } else {
      boolean unique;
      boolean keyNullable;
      KeyDef key;
      KeyDef cursorKey;
      if (table.getDefinition().key != null) {
        key = table.getDefinition().key;
        unique = key.getFlags(KeyDef.KeyFlag.UNIQUE_KEY_MODE_MASK);
        keyNullable = isKeyNullable(table, true);
        cursorKey = null;
      } else {
        cursorKey = key = cursorState.cursorSource;
        keyNullable = false;
        unique = false;
      }

      int allSegs;        // primary + implicit key
      ArrayList<SqlTypeInfo> sqltypes;
      if (table.getDefinition().key != null) {
        sqltypes = cursorState.tempCursor.columnTypes;

        if (columnInfo.nullable) {
          if (unique && keyNullable == false) {
            allSegs = key.segments.size();
          } else {
            cursorKey = cursorState.cursorSource;
            if (unique == false) {
              allSegs = key.segments.size() + cursorKey.segments.size();
            } else if (key == cursorKey) {
              allSegs = key.segments.size();
            } else {
              allSegs = key.segments.size() + cursorKey.segments.size();
            }
          }
        } else {
          if (unique && keyNullable == false) {
            allSegs = key.segments.size();
          } else {
            allSegs = key.segments.size() + 1;
          }
        }
      } else {
        allSegs = cursorKey.segments.size();
        sqltypes = null;
      }
      Logger.getInstance().logDev("BuildStartPosStmt(): segs = %1$s", allSegs);

      // a column index of -2 marks a column that takes no part in positioning
      List<Integer> columns = new ArrayList<Integer>(allSegs);
      for (int i = 0; i < allSegs; i++) {
        if (sqltypes.get(i).columnIndex == -2) {
          skipped++;
        } else {
          columns.add(i);
        }
      }
      int segs = allSegs - skipped;
      int lastLevel = segs - 1;

      int len = 0;
      segNdx = 0;
      String prevstmt = "";
      for (; segNdx < allSegs; segNdx++)  { // now going from last segment to first
        sqlText = "";
        if (sqltypes.get(allSegs - segNdx - 1).columnIndex == -2) {
          sqlVarNbr++;
        } else {
          int columnIdx = columns.get(segs - len - 1);
          if (columnInfo.nullable || columnIdx < key.segments.size()) {
            segAsc = ((columnIdx < key.segments.size()) ?
                      key.segments.get(columnIdx) :
                      cursorKey.segments.get(columnIdx - key.segments.size()))
                .getFlags(KeySegment.SegmentFlag.SEG_DIR_ASCENDING_MASK);
            if (reverseOrder)
              segAsc = !segAsc;
          }
          // a null-flagged column of a descending segment gets no repositioning
          // condition on any level but the first
          if (sqltypes.get(columnIdx).affinityFlag == 1 && segNdx != 0 && !segAsc) {
            sqlText = "";
            Logger.getInstance().logDev("BuildStartPosStmt(): zeros SQL3_stmt");
          } else {
            boolean setzero = false;
            int segIt = 0;
            for (int colNdx = 0; colNdx < allSegs - segNdx; colNdx++) {
              if (sqltypes.get(colNdx).columnIndex == -2)
                continue;
              if (segIt == segs - len)
                setzero = true;
              if (!(segNdx == 0 || colNdx == 0 || colNdx != allSegs - segNdx - 1
                    || sqltypes.get(colNdx).columnIndex == -1 || !setzero))
                continue;

              String fldName = sqltypes.get(colNdx).rowidName;
              boolean fld_null = (sqltypes.get(colNdx).affinityFlag == 1);
              DBField affnty = sqltypes.get(colNdx).affinity;
              String sqlFld = String.format("%1$s", "?");
              String valWhere;
              if (colNdx == 0) {
                valWhere = "";
              } else {
                valWhere = " AND";
              }
              String colName;

              // handle rowid
              if (sqltypes.get(colNdx).sqlType == SqlConstants.Sql3Type.SQL3TYPE_ROWID) {
                if (table.getLinkType() == LinkType.JOIN) {
                  keyColPrefix = String.format("%1$s.", cursorState.keyNames.get(0));
                }
                colName = String.format("%1$s%2$s", keyColPrefix, fldName);
                segAsc = true;
              } // rowid
              else {
                if (table.getDefinition().key != null) {
                  if (colNdx < key.segments.size()) {
                    segAsc = key.segments.get(colNdx).getFlags(KeySegment.SegmentFlag.SEG_DIR_ASCENDING_MASK);
                    affnty = key.segments.get(colNdx).getField();
                  } else {
                    segAsc = cursorKey.segments.get(colNdx - key.segments.size()).getFlags(KeySegment.SegmentFlag.SEG_DIR_ASCENDING_MASK);
                    affnty = cursorKey.segments.get(colNdx - key.segments.size()).getField();
                  }
                } else {
                  segAsc = cursorKey.segments.get(colNdx).getFlags(KeySegment.SegmentFlag.SEG_DIR_ASCENDING_MASK);
                  affnty = cursorKey.segments.get(colNdx).getField();
                }
                if (isJoin) {
                  // we expect cursor index
                  int crsrIdx = getDbCrsrIndex(table, affnty);
                  if (crsrIdx == 9999)
                    keyColPrefix = String.format("%1$s.", cursorState.keyNames.get(0));
                  else
                    keyColPrefix = String.format("%1$s.", cursorState.keyNames.get(cursorState.keyIndexes.get(crsrIdx).intValue()));
                }
                colName = String.format("%1$s%2$s", keyColPrefix, fldName);

                // date and time strings are compared through the SQL date functions
                if ((affnty.getType() == FieldType.DATE_STRING)
                    && (resolveColumnType(dataSourceDef, affnty) != SqlConstants.DateConversion.DATE_TO_SQLCHAR)
                    || ((affnty.getType() == FieldType.TIME_STRING)
                    && (resolveColumnType(dataSourceDef, affnty) == SqlConstants.DateConversion.DATE_TO_DATE))) {
                  if (affnty.getSequenceNumber() != 0L) {
                    sqlFld = String.format("%1$s ", "DATETIME(?)");
                    colName = String.format("DATETIME(%1$s%2$s)", keyColPrefix, fldName);
                  } else if (affnty.getType() == FieldType.TIME_STRING) {
                    sqlFld = String.format("%1$s ", "TIME(?)");
                    colName = String.format("TIME(%1$s%2$s)", keyColPrefix, fldName);
                  } else {
                    sqlFld = String.format("%1$s ", "DATE(?)");
                    colName = String.format("DATE(%1$s%2$s)", keyColPrefix, fldName);
                  }
                }
              }
              if (reverseOrder) {
                segAsc = !segAsc;
              }

              boolean fld_nullable;
              if ("rowid".equals(fldName)) {
                fld_nullable = false;
              } else if (affnty.isNullable() || cursorState.isNewRecord) {
                fld_nullable = true;
              } else {
                fld_nullable = false;
              }
              Logger.getInstance().logDev(
                  "BuildStartPosStmt(): fld_name = %1$s, nullable = %2$s, " +
                  "fld_null = %3$s, seg_asc = %4$s",
                  fldName, (fld_nullable ? "TRUE" : "FALSE"),
                  (fld_null ? "TRUE" : "FALSE"),
                  (segAsc ? "TRUE" : "FALSE"));

              if (len == lastLevel && len != 0) {
                if (segAsc == false) {
                  if (fld_nullable) {
                    if (fld_null) {
                      sqlText += "1 = 2 ";
                    } else {
                      sqlText += String.format("(%1$s < %2$s", colName, sqlFld);
                      sqlText += String.format(" OR %1$s IS NULL)", colName);
                    }
                  } else {
                    sqlText += String.format("%1$s < %2$s", colName, sqlFld);
                  }
                } else {
                  if (fld_nullable) {
                    if (fld_null) {
                      sqlText += String.format("%1$s IS NOT NULL ", colName);
                    } else {
                      sqlText +=
                          String.format("%1$s %2$s > %3$s", valWhere, colName, sqlFld);
                    }
                  } else {
                    sqlText += String.format("%1$s > %2$s", colName, sqlFld);
                  }
                }
              } else {
                if (segIt < segs - len - 1) {
                  if (fld_nullable && fld_null)
                    sqlText += String.format("%1$s %2$s IS NULL ", valWhere, colName);
                  else
                    sqlText += String.format("%1$s %2$s = %3$s", valWhere, colName, sqlFld);
                } else if (len == 0) {
                  if (segAsc == false) {
                    if (fld_nullable) {
                      if (fld_null) {
                        if (lastLevel != 0) {
                          continue;
                        } else {
                          sqlText += ("NULLWHERE");
                        }
                      } else {
                        sqlText +=
                            String.format("%1$s (%2$s <= %3$s ", valWhere, colName, sqlFld);
                        sqlText += String.format(" OR %1$s IS NULL)", colName);
                      }
                    } else {
                      sqlText +=
                          String.format("%1$s %2$s <= %3$s", valWhere, colName, sqlFld);
                    }
                  } else {
                    if (fld_nullable) {
                      if (fld_null) {
                        sqlText += String.format("%1$s %2$s IS NULL", valWhere, colName);
                      } else {
                        sqlText +=
                            String.format("%1$s %2$s >= %3$s", valWhere, colName, sqlFld);
                      }
                    } else {
                      sqlText +=
                          String.format("%1$s %2$s >= %3$s", valWhere, colName, sqlFld);
                    }
                  }
                } else {
                  if (segAsc == false) {
                    if (fld_nullable) {
                      if (fld_null) {
                        sqlText +=
                            String.format("%1$s %2$s IS NOT NULL ", valWhere, colName);
                      } else {
                        sqlText += String.format("%1$s (%2$s < %3$s", valWhere, colName, sqlFld);
                        sqlText += String.format(" OR %1$s IS NULL)", colName);
                      }
                    } else {
                      sqlText += String.format("%1$s %2$s < %3$s", valWhere, colName, sqlFld);
                    }
                  } else {
                    if (fld_nullable) {
                      if (fld_null) {
                        continue;
                      }
                      sqlText +=
                          String.format("%1$s %2$s > %3$s", valWhere, colName, sqlFld);
                    } else {
                      sqlText += String.format("%1$s %2$s > %3$s", valWhere, colName, sqlFld);
                    }
                  }
                }
              }
              if (!sqlText.equals(prevstmt)) {
                if (len == 0)
                  sqlVarNbr++;
              }
              prevstmt = sqlText;
              segIt++;
            }
          }
          cursorState.segmentKeys.set(len, sqlText);
          Logger.getInstance().logDev("BuildStartPosStmt(): level: %1$s = %2$s", len, cursorState.segmentKeys.get(len));
          len++;
        }
      } // for col...
    }
    cursorState.fetchOffset = segNdx - skipped;
    Logger.getInstance().logDev("BuildStartPosStmt(): <<<<< sqlvars = %1$s", sqlVarNbr);
    return sqlVarNbr;
  }

  /**
   * Reverses the comparison operators and the sort directions of an SQL statement.
   *
   * @param sql the statement
   */
  public String reverseSql3Order(String sql) {
    Logger.getInstance().logDev("SQL3StmtReverseOrder(): >>>>>");
    sql = StrUtil.replaceEach(sql, new String[] { ">", "<" }, new String[] { "<", ">" });
    sql = StrUtil.replaceEach(sql,
                              new String[] { " ASC", " DESC", " DESC," },
                              new String[] { " DESC", " ASC", " ASC, " });
    Logger.getInstance().logDev("SQL3StmtReverseOrder(): <<<<< \n\tSQL: %1$s", sql);
    return sql;
  }

  /**
   *
   * @param table
   * @param orderBy
   * @param key indicates whether the ORDER statement is using current key or a unique one
   */
  public final int buildOrderByStmt(RecordSet table, Holder<String> orderBy, KeyDef key) {
    boolean first = true, keyNullable, isJoin = false;
    String keyName = "";
    int result;

    CursorState cursorState = cursorStates.get(table);
    ColumnInfo columnInfo = tableInfos.get(table.getDefinition().dataSourceDef);

    Logger.getInstance().logDev("BuildOrderByStmt(): >>>>>");
    if (table.getLinkType() == LinkType.JOIN) {
      isJoin = true;
      keyName = this.tableAlias;
    }
    if (key != null) {
      Logger.getInstance().logDev("BuildOrderByStmt(): key is not NULL PTR");
      keyNullable = isKeyNullable(table, true);
      for (int seg = 0; seg < key.segments.size(); seg++) {
        KeySegment keySeg = key.segments.get(seg);
        DBField field = keySeg.getField();
        if (field.getType() == FieldType.TIME_STRING && field.getSequenceNumber() != 0L) {
          continue;
        }
        String fldName = field.getName();

        if (isJoin) { // join special cursor
          // we expect cursor index

          int idx = getDbCrsrIndex(table, field);
          if (idx == 9999)
            keyName += String.format("%1$s.", cursorState.keyNames.get(0));
          else
            keyName += String.format("%1$s.", cursorState.keyNames.get(cursorState.keyIndexes.get(idx).intValue()));
        }

        // skip a field the statement already holds
        if (orderBy.value.contains(keyName + fldName + " ")) {
          continue;
        }

        if (first == false) {

          if (table.getDefinition().direction == SortOrder.ASCENDING) {
            if (keySeg.getFlags(KeySegment.SegmentFlag.SEG_DIR_ASCENDING_MASK))
              orderBy.value += String.format(",%1$s%2$s ASC ", keyName, fldName);
            else
              orderBy.value += String.format(",%1$s%2$s DESC", keyName, fldName);
          } else {
            if (keySeg.getFlags(KeySegment.SegmentFlag.SEG_DIR_ASCENDING_MASK))
              orderBy.value += String.format(",%1$s%2$s DESC", keyName, fldName);
            else
              orderBy.value += String.format(",%1$s%2$s ASC ", keyName, fldName);
          }
        } else {

          if (table.getDefinition().direction == SortOrder.ASCENDING) {
            if (keySeg.getFlags(KeySegment.SegmentFlag.SEG_DIR_ASCENDING_MASK))
              orderBy.value += String.format("%1$s%2$s ASC ", keyName, fldName);
            else
              orderBy.value += String.format("%1$s%2$s DESC", keyName, fldName);
          } else {
            if (keySeg.getFlags(KeySegment.SegmentFlag.SEG_DIR_ASCENDING_MASK))
              orderBy.value += String.format("%1$s%2$s DESC", keyName, fldName);
            else
              orderBy.value += String.format("%1$s%2$s ASC ", keyName, fldName);
          }// if - else - DESC
          first = false;
        }// if - else - first == 0
      } // for - seg

      if (key.getFlags(KeyDef.KeyFlag.DUPLICATE_KEY_MODE_MASK) ||
          (keyNullable && key != cursorState.cursorSource)) {
        if (columnInfo.nullable)
          result = buildOrderByStmt(table, orderBy, cursorState.cursorSource);
        else {
          if (table.getLinkType() == LinkType.JOIN) {
            keyName += String.format("%1$s.", cursorState.keyNames.get(0));
          }
          if (first == false) {
            if (table.getDefinition().direction == SortOrder.ASCENDING)
              orderBy.value += String.format(",%1$srowid ASC ", keyName);
            else
              orderBy.value += String.format(",%1$srowid DESC", keyName);
          } else {
            if (table.getDefinition().direction == SortOrder.ASCENDING)
              orderBy.value += String.format("%1$srowid ASC ", keyName);
            else
              orderBy.value += String.format("%1$srowid DESC", keyName);
          }
          result = 0;
        }
      } else {
        result = 0;
      }

    } else {
      if (columnInfo.nullable) {
        if (table.getDefinition().getExecMode() != ExecMode.BATCH) {
          result = buildOrderByStmt(table, orderBy, cursorState.cursorSource);
        } else {
          result = 0;
        }
      } else {
        if (table.getDefinition().getExecMode() != ExecMode.BATCH) {
          keyName = "";
          if (table.getLinkType() == LinkType.JOIN) {
            keyName = this.tableAlias;
            keyName = String.format("%1$s.", cursorState.keyNames.get(0));
          }
          String rowidName = String.format("%1$s%2$s", keyName, "rowid");
          if (table.getDefinition().direction == SortOrder.ASCENDING)
            orderBy.value += String.format("%1$s  ASC", rowidName);
          else
            orderBy.value += String.format("%1$s DESC", rowidName);
        }
        result = 0;
      }
    }
    Logger.getInstance().logDev("BuildOrderByStmt(): <<<<<\n\tSQL: %1$s", orderBy);
    return result;
  }

}
