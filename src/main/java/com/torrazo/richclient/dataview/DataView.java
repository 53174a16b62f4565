/*
 * Base data view bound to one task, with defaults that subclasses override. execute returns an
 * empty ScopeNode, createBatch returns a new DbError, and getRowCount returns the task table's
 * current record number.
 */
package com.torrazo.richclient.dataview;

import com.torrazo.richclient.argument.ArgumentSlot;
import com.torrazo.richclient.argument.RecordSource;
import com.torrazo.richclient.commands.Command;
import com.torrazo.richclient.data.Task;
import com.torrazo.richclient.files.ScopeNode;
import com.torrazo.richclient.j.d.connection.DbError;

import java.util.List;

public abstract class DataView {
  protected Task task;
  private ArgumentSlot rowModel;

  public Task getTask() {
    return task;
  }

  public ArgumentSlot getRowModel() {
    return rowModel;
  }

  public void setRowModel(ArgumentSlot rowModel) {
    this.rowModel = rowModel;
  }

  public DataView(Task task) {
    this.task = task;
  }

  public ScopeNode execute(Command command) {
    return new ScopeNode();
  }

  public DbError createBatch(List<RecordSource> recordSources) {
    return new DbError();
  }

  // the row count is taken from the task's current record number
  public int getRowCount() {
    // The task's table info is cast to the cache DataView, so any other type throws
    // ClassCastException.
    return ((com.torrazo.richclient.cache.DataView) this.getTask().getTableInfo()).getCurrRecNumber();
  }
}
