/*
 * Builds one ControlAdapter for each field of a task's fields table, skipping fields that report
 * isPending, and returns them in table order as LocateField values.
 */
package com.torrazo.richclient.storage.sort.range.fields;

import com.torrazo.richclient.cache.Field;
import com.torrazo.richclient.cache.FieldsTable;
import com.torrazo.richclient.data.Task;

import java.util.ArrayList;

public class ControlAdapterLoader {
  public final ArrayList<LocateField> collectControls(Task owner) {
    ArrayList<LocateField> list = new ArrayList<LocateField>();
    // The fields table is cast to FieldsTable, and the loop reads the field count once before
    // iterating.
    FieldsTable table = (FieldsTable) owner.getTableInfo().getFieldsTab();
    for (int i = 0, len = table.getFieldCount(); i < len; ++i) {
      Field control = (Field) table.getField(i);
      // add the control to the list
      if (!control.isPending()) {
        ControlAdapter adapter = new ControlAdapter();
        adapter.setControl(control);
        list.add(adapter);
      }
    }
    return list;
  }
}
