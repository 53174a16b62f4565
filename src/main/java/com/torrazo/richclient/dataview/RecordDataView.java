/*
 * Runs data-view commands for a task against a local data model. The constructor wires a command
 * factory, chunk loader, key locator, sort sequencer, range controller and error policy table, and
 * links several of them back to this view. initFromTask must then build the data model before
 * createBatch or getRowCount use it. execute runs each command as an Action with the record flag
 * raised and refreshes the current record; results that are not root go to the error table. Data
 * control values are cached per CacheKey until reset.
 */
package com.torrazo.richclient.dataview;

import com.prirara.java.elemnts.Holder;
import com.torrazo.richclient.argument.RecordSource;
import com.torrazo.richclient.cache.Record;
import com.torrazo.richclient.commands.Command;
import com.torrazo.richclient.data.Task;
import com.torrazo.richclient.data.sorting.SortParser;
import com.torrazo.richclient.files.Node;
import com.torrazo.richclient.files.ScopeNode;
import com.torrazo.richclient.offline.OfflineContext;
import com.torrazo.richclient.data.sort.DataViewFactory;
import com.torrazo.richclient.data.sort.DataViewModel;
import com.torrazo.richclient.data.sort.LocateCache;
import com.torrazo.richclient.data.sort.LocateController;
import com.torrazo.richclient.data.sort.Navigator;
import com.torrazo.richclient.dataview.command.Action;
import com.torrazo.richclient.dataview.command.DataViewCommandFactory;
import com.torrazo.richclient.j.d.connection.DbError;
import com.torrazo.richclient.j.d.model.ByteValue;
import com.torrazo.richclient.j.d.model.Range;
import com.torrazo.richclient.offline.errors.ErrorAction;
import com.torrazo.richclient.offline.errors.ErrorPolicyTable;
import com.torrazo.support.FieldTypes.FieldType;
import com.torrazo.support.Logger;
import com.torrazo.support.Sequencer;
import com.torrazo.unipaas.management.gui.Picture;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class RecordDataView extends DataView {

  public static final Picture numericDefault = new Picture("N6", FieldType.NUMERIC, 0);

  private DataViewModel dataSet;

  private LocateCache chunkLoader;

  private DataViewFactory keyLocator;

  private Sequencer sortOrder;

  private LocateController rangeBuilder;

  // The state of the data view
  private OfflineContext state;

  // Defines a set of error handlers
  private ErrorPolicyTable tracker;

  private int cursorPosition;

  public ErrorPolicyTable getTracker() {
    return tracker;
  }

  public OfflineContext getState() {
    return state;
  }

  public void setState(OfflineContext state) {
    this.state = state;
  }

  public int getCursorPosition() {
    return cursorPosition;
  }

  public void setCursorPosition(int cursorPosition) {
    this.cursorPosition = cursorPosition;
  }

  public DataViewModel getDataSet() {
    return dataSet;
  }

  public LocateCache getChunkLoader() {
    return chunkLoader;
  }

  public LocateController getRangeBuilder() {
    return rangeBuilder;
  }

  public DataViewFactory getKeyLocator() {
    return keyLocator;
  }

  public Sequencer getSortOrder() {
    return sortOrder;
  }

  private List<Range> rangeRows;

  private List<Task.Range> rangeColumns;

  private ArrayList<Range> pendingRows;

  public ArrayList<Range> getPendingRows() {
    return pendingRows;
  }

  private void setPendingRows(ArrayList<Range> pendingRows) {
    this.pendingRows = pendingRows;
  }

  private ArrayList<Task.Range> pendingChanges;

  public ArrayList<Task.Range> getPendingChanges() {
    return pendingChanges;
  }

  private void setPendingChanges(ArrayList<Task.Range> pendingChanges) {
    this.pendingChanges = pendingChanges;
  }

  /**
   * Both lists are created in the constructor and their setters are private, so this only checks
   * their sizes.
   */
  public boolean hasPendingWork() {
    return (getPendingRows().size() > 0 || getPendingChanges().size() > 0);
  }

  private SortParser cacheStore;

  public List<Range> getRangeRows() {
    return rangeRows;
  }

  public List<Task.Range> getRangeColumns() {
    return rangeColumns;
  }

  public SortParser getCacheStore() {
    return cacheStore;
  }

  public void setCacheStore(SortParser cacheStore) {
    this.cacheStore = cacheStore;
  }

  private String viewName;

  public String getViewName() {
    return viewName;
  }

  public void setViewName(String viewName) {
    this.viewName = viewName;
  }

  /**
   * Clears the chunk loader and every cached data control value together.
   */
  public void reset() {
    this.getChunkLoader().reset();
    cachedValues.clear();
  }

  // Values kept per data control cache key
  Hashtable<CacheKey, Integer> cachedValues = new Hashtable<CacheKey, Integer>();

  private DataViewCommandFactory registry = new DataViewCommandFactory();

  public RecordDataView(Task task) {
    super(task);

    // The factory, range controller and error table are given this view, so the actions and
    // handlers they produce act on it.
    registry.setDataView(this);
    this.chunkLoader = new LocateCache();
    this.keyLocator = new DataViewFactory();
    this.sortOrder = new Sequencer();

    this.rangeBuilder = new LocateController();
    this.rangeBuilder.setOwner(this);

    this.tracker = new ErrorPolicyTable();
    this.tracker.setDispatcher(this);

    rangeRows = new ArrayList<Range>();
    rangeColumns = new ArrayList<Task.Range>();

    setPendingRows(new ArrayList<Range>());
    setPendingChanges(new ArrayList<Task.Range>());
  }

  @Override
  public ScopeNode execute(Command command) {
    Action action = registry.createCommand(command);
    // Flag the record operation while the action is executed
    this.rangeBuilder.setRecordFlag(true);
    Node result = action.execute();
    // The flag is lowered right after the action and before refreshCurrent, so the refresh runs
    // with the flag off.
    this.rangeBuilder.setRecordFlag(false);

    rangeBuilder.refreshCurrent();
    ScopeNode ret = new ScopeNode(result);

    // Only a result that is not root goes to the error table. The task is told only when the
    // returned action asks for notification, and the result is returned either way.
    if (!ret.isRoot()) {
      // Obtain an error action
      ErrorAction act = tracker.handleError(ret);

      if (act != null && act.isNotify()) {
        // Notify the current task of an error that has occurred
        getTask().handleStartError(ret, false);
      }
    }

    return ret;
  }

  @Override
  public DbError createBatch(List<RecordSource> recordSources) {
    DbError status = new DbError();

    // Establish the batch locations
    for (RecordSource source : recordSources) {
      // Each source becomes a child block run through a LocateOperation. The first failing status
      // stops the loop and is returned, and an empty list returns the DbError created above.
      Navigator batch = this.keyLocator.createChildBlock(source);
      status = this.dataSet.addChildAndRun(batch, new LocateOperation(batch));
      if (!status.isSuccess())
        break;
    }

    return status;
  }

  /**
   * Initiate the different control areas based on the specifications in this
   * task
   * 
   * @param task
   */
  public void initFromTask(Task task) {
    // dataSet is assigned only here, so createBatch and getRowCount need this call first.
    this.dataSet = this.keyLocator.buildModel(task);

    // Set the current sort
    this.dataSet.applyRange(task.getSortBuilder());
  }

  /**
   * Disassociate the range from this task
   */
  public void clearRanges() {
    rangeRows.clear();
    rangeColumns.clear();
  }

  public void clearPending() {
    getPendingRows().clear();
    getPendingChanges().clear();
  }

  /**
   * A second put with an equal key replaces the earlier id.
   */
  public void cacheValue(CacheKey key, int id) {
    cachedValues.put(key, id);
  }

  /**
   * Gives the same result as lookupCachedValue and adds a development log line saying whether the
   * values were reused.
   */
  public boolean reuseValues(CacheKey key, Holder<Integer> id) {
    boolean ret = false;
    if (lookupCachedValue(key, id)) {
      Logger.getInstance().logDev("Reusing DC values");
      ret = true;
    } else
      Logger.getInstance().logDev("Did not find existing DC values");

    return ret;
  }

  public final boolean lookupCachedValue(CacheKey key, Holder<Integer> id) {
    boolean ret = false;
    // Hashtable holds no null values, so a present key always gives the holder a non-null id and a
    // true result. An absent key leaves the holder as it was.
    if (cachedValues.containsKey(key)) {
      Integer value = cachedValues.get(key);

      // the cached value is copied into the holder
      if ((id.value = value) == value)
        ret = true;
    }

    return ret;
  }

  @Override
  public int getRowCount() {
    // Rows are counted from 1: the current record's index in the chunk loader is added, so index 4
    // gives 5. The range builder's owner is set to this view in the constructor, so this reads
    // this view's chunk loader unless setOwner is called again.
    int rows = 1;
    com.torrazo.richclient.cache.DataView dataview = ((com.torrazo.richclient.cache.DataView) this.getTask().getTableInfo());
    Record record = dataview.getCurrRecOrFail();
    ByteValue rec = this.getDataSet().getPrimaryBlock().fetchRecord(record);
    rows += this.getRangeBuilder().getOwner().getChunkLoader().indexOfValue(rec);
    return rows;
  }

}
