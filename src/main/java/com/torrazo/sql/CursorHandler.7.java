package com.torrazo.sql;

import com.prirara.java.elemnts.Holder;
import com.torrazo.richclient.j.d.model.ByteValue;
import com.torrazo.richclient.j.d.model.ErrorHandler;
import com.torrazo.richclient.j.d.model.LinkType;
import com.torrazo.richclient.j.d.model.RecordSet;
import com.torrazo.richclient.datasource.definition.DataSourceDef;
import com.torrazo.richclient.datasource.definition.DbField;
import com.torrazo.richclient.datasource.definition.KeyDef;
import com.torrazo.richclient.datasource.definition.KeySegment;
import com.torrazo.sql.SqliteConstants.DateConversion;
import com.torrazo.support.Logger;
import com.torrazo.support.FieldType;

import java.nio.ByteBuffer;
import java.util.HashMap;

// Builds SQL statement text for record set cursors.
public class CursorHandler implements ErrorHandler {

  public String tableAlias;
  public String sqlText;
  public boolean autoReopen;
  public HashMap<DataSourceDef, ColumnInfo> tableInfos = new HashMap<DataSourceDef, ColumnInfo>();
  public HashMap<RecordSet, CursorState> cursorStates = new HashMap<RecordSet, CursorState>();

  public final void addExtraFields(RecordSet recordSet, String alias) {
    int segment;
    boolean first = true;
    Holder<CursorState> tmpCurState = new Holder<CursorState>(null);
    tmpCurState.value = cursorStates.get(recordSet);
    CursorState pCurState = tmpCurState.value;
    DataSourceDef pDataSource = recordSet.getDefinition().dataSourceDef;
    Holder<ColumnInfo> tableInfo = new Holder<ColumnInfo>(null);
    tableInfo.value = tableInfos.get(pDataSource);

    Logger.getInstance().logDev("BuildExtraFieldsStmt(): >>>>> ");
    this.sqlText = "";
    String tableName = (alias != null) ? String.format("%1$s.", alias) : "";
    if (recordSet.getDefinition().keyDef != null) {
      if (tableInfo.value != null && tableInfo.value.nullable) {
        KeyDef keyDef = recordSet.getDefinition().keyDef;
        for (int ii = 0; ii < keyDef.segments.size(); ii++) {
          KeySegment keySegment = keyDef.segments.get(ii);
          boolean fieldPartOfCursor = containsField(recordSet, keySegment.getField());
          if (!fieldPartOfCursor) {
            if (keySegment.getField().getType() != FieldType.TIME_STRING || keySegment.getField().getSize() == 0) {
              String fieldName = keySegment.getField().getNameOnly();
              Logger.getInstance().logDev("BuildExtraFieldsStmt(): adding extra field %1$s", fieldName);

              if (first == true) {
                sqlText += String.format("%1$s%2$s", tableName, fieldName);
                first = false;
              } else {
                sqlText += String.format(",%1$s%2$s", tableName, fieldName);
              }
            }
          }
        }
      }
    }

    // collect all unused nullable fields
    if (tableInfo.value.nullable) {
      if (pCurState.pDbPos != null) {
        if (pCurState.keySegs == null) {
          makeDbpoSegArray(recordSet);
        }
        KeyDef keyDef = pCurState.pDbPos;

        for (segment = 0; segment < keyDef.segments.size(); segment++) {
          KeySegment keySegment = keyDef.segments.get(segment);
          if (pCurState.keySegs.get(segment).intValue() >= recordSet.getDefinition().getFieldsDefinition().size()) {
            if (keySegment.getField().getType() != FieldType.TIME_STRING || keySegment.getField().getSize() == 0) {
              String fieldName = keySegment.getField().getNameOnly();
              Logger.getInstance().logDev("BuildExtraFieldsStmt(): adding extra field %1$s", fieldName);

              if (first == true) {
                sqlText += String.format("%1$s%2$s", tableName, fieldName);
                first = false;
              } else {
                sqlText += String.format(",%1$s%2$s", tableName, fieldName);
              }
            }
          }
        }
      }
    } else {
      if (recordSet.getLinkType() == LinkType.PART_OF_JOIN || recordSet.getLinkType() == LinkType.MAIN_PART_OF_JOIN || recordSet.getLinkType() == LinkType.JOIN
          || recordSet.getLinkType() == LinkType.PART_OF_OUTER) {
        if (first == true) {
          sqlText += String.format("%1$s%2$s", tableName, "rowid");
        } else {
          sqlText += String.format(",%1$s%2$s", tableName, "rowid");
        }
      }
    }

    Logger.getInstance().logDev("StmtAddExtraFields(): <<<<<");
  }

  public final int buildInsertStmt(RecordSet recordSet) {
    Holder<ColumnInfo> tableInfo = new Holder<ColumnInfo>(null);
    tableInfo.value = tableInfos.get(recordSet.getDefinition().dataSourceDef);
    short columnCounter = 0;

    Logger.getInstance().logDev(
        "BuildInsertStmt(): >>>>> dbCrsr.getDefinition().FieldsDefinition.Count = %1$s",
        Integer.valueOf(recordSet.getDefinition().getFieldsDefinition().size()));

    sqlText = "";
    sqlText += String.format("INSERT INTO %1$s (", tableInfo.value.columnName);
    boolean first = true;

    for (int jj = 0; jj < recordSet.getDefinition().getFieldsDefinition().size(); jj++) {
      DbField field = (DbField) recordSet.getDefinition().getFieldsDefinition().get(jj);
      if (field.getType() == FieldType.TIME_STRING && field.getSize() != 0) {
        continue;
      }
      if (hasTypeName(field, "INTEGER PRIMARY KEY")) {
        continue;
      } else if ((Boolean) recordSet.getDefinition().getZeroableFields().get(jj) && !hasTypeName(field, "TIMESTAMP")) {
        if (first == true) {
          first = false;
        } else {
          sqlText += ", ";
        }
        String fieldName = field.getNameOnly();
        sqlText += String.format("%1$s ", fieldName);
        columnCounter++;
      }
    }

    sqlText += ") VALUES (";

    first = true;
    for (int jj = 0; jj < recordSet.getDefinition().getFieldsDefinition().size(); jj++) {
      DbField field = (DbField) recordSet.getDefinition().getFieldsDefinition().get(jj);
      if (field.getType() == FieldType.TIME_STRING && field.getSize() != 0) {
        continue;
      }
      if (hasTypeName(field, "INTEGER PRIMARY KEY")) {
        continue;
      }
      if (!(Boolean) recordSet.getDefinition().getZeroableFields().get(jj)) {
        continue;
      }
      if (hasTypeName(field, "TIMESTAMP")) {
        continue;
      }
      if (first == false) {
        sqlText += ",";
      } else {
        first = false;
      }

      if ((field.getType() == FieldType.DATE_STRING && resolveColumnType((DataSourceDef) null, field) != DateConversion.DATE_TO_SQLCHAR)
          || (field.getType() == FieldType.TIME_STRING && resolveColumnType((DataSourceDef) null, field) == DateConversion.DATE_TO_DATE)) {
        if (field.getSize() != 0) {
          sqlText += "DATETIME (?)";
        } else if (field.getType() == FieldType.TIME_STRING) {
          sqlText += "TIME (?)";
        } else {
          sqlText += "DATE (?)";
        }
      } else {
        sqlText += "?";
      }
    }

    sqlText += ")";

    Logger.getInstance().logDev("BuildInsertStmt(): <<<<< Stmt = %1$s", sqlText);
    return columnCounter;
  }

  public final int buildWhereViewStmt(RecordSet recordSet, ByteValue key, int keyLen) {
    DataSourceDef pDataSource = recordSet.getDefinition().dataSourceDef;
    boolean first = true;
    Holder<CursorState> tmpCurState = new Holder<CursorState>(null);
    tmpCurState.value = cursorStates.get(recordSet);
    CursorState pCurState = tmpCurState.value;
    int wherecount = 0;

    String tableName;
    String fieldName;

    Logger.getInstance().logDev("BuildWhereViewStmt(): >>>>> ");

    if (recordSet.getLinkType() == LinkType.JOIN) {
      tableName = tableAlias + String.format("%1$s.", pCurState.fieldsOrder.get(0));
    } else {
      tableName = " ";
    }

    pCurState.keyBytes = key.getBytes();

    KeyDef keyDef = pCurState.pDbPos;

    Logger.getInstance().logDev("BuildWhereViewStmt(): Regular file, segs = %1$s",
        Integer.valueOf(keyDef.segments.size()));
    // each key segment value is prefixed by its length as a 2-byte short
    int valueOffset = 0;
    for (short ii = 0; ii < keyDef.segments.size(); ii++) {
      short segSize = ByteBuffer.wrap(copyRange(pCurState.keyBytes, valueOffset, 2)).getShort(0);
      valueOffset += 2;

      KeySegment keySegment = keyDef.segments.get(ii);
      DbField keyField = keySegment.getField();

      if (keyField.getType() == FieldType.TIME_STRING && keyField.getSize() != 0) {
        valueOffset += segSize;
        if (segSize > 0) {
          wherecount++;
        }
      } else {
        if (first == true) {
          first = false;
        } else {
          sqlText += String.format("%1$s", " AND ");
        }
        fieldName = keyField.getNameOnly();
        Logger.getInstance().logDev("BuildWhereViewStmt(): field %1$s", fieldName);
        if (segSize == 0) {
          sqlText += String.format("%1$s%2$s IS NULL", tableName, fieldName);
          Logger.getInstance().logDev("BuildWhereViewStmt(): doing a NULL segment %1$s", fieldName);
        } else {
          Logger.getInstance().logDev("BuildWhereViewStmt(): doing a NON NULL segment %1$s",
              fieldName);
          if ((keyField.getType() == FieldType.DATE_STRING && resolveColumnType(pDataSource, keySegment.getField()) != DateConversion.DATE_TO_SQLCHAR)
              || (keyField.getType() == FieldType.TIME_STRING && resolveColumnType(pDataSource, keySegment.getField()) == DateConversion.DATE_TO_DATE)) {
            if (keyField.getSize() != 0) {
              sqlText += String.format("DATETIME(%1$s%2$s) = DATETIME(?)", tableName, fieldName);
            } else if (keyField.getType() == FieldType.TIME_STRING) {
              sqlText += String.format("TIME(%1$s%2$s) = TIME(?)", tableName, fieldName);
            } else {
              sqlText += String.format("DATE(%1$s%2$s) = DATE(?)", tableName, fieldName);
            }
          } else {
            sqlText += String.format("%1$s%2$s = ?", tableName, fieldName);
          }
          wherecount++;
          valueOffset += segSize;
        }
      }
    }
    Logger.getInstance().logDev("BuildWhereViewStmt(): <<<<< ");
    return wherecount;
  }
}
