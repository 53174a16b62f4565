package com.torrazo.richclient.cache;

import com.torrazo.richclient.ClientManager;
import com.torrazo.support.Logger;
import com.torrazo.unipaas.management.data.ReferenceList;
import com.torrazo.unipaas.management.data.RowOperation;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * The main purpose of this class is to hold the main data-structure for holding the information about the records of
 * the current task.<br>
 * It holds two parallel data structures for accessing efficiently the records - a hash table and an array-list. Their
 * usage will be more precisely specified in the description of the relevant methods.
 * 
 * 
 */
public class RecordsTable implements Refreshable {
  private Record currentRecord; // the global current record for the task
  // the key is used as an index in the 'recs' hash table
  private int currentKey = Integer.MIN_VALUE;
  /**
   * records and recordsByKey must hold the same records, keyed by getId(). Every add and remove
   * updates both. A duplicate id replaces the map entry while both records stay in the list.
   */
  private ArrayList<Record> records = new ArrayList<Record>(); // array which contains the records (need for knowing id
                                                               // and idx and also for sequential access)
  private Hashtable recordsByKey = new Hashtable(100, 0.7f); // table which contains the records
  /**
   * When true, neighbours are linked: each record's addAfter is the one before it, and that one's
   * parent is the record.
   */
  private boolean chained = false;
  /**
   * Reset to 0 by loadRecords and raised for each record inserted at the start.
   */
  private int counter = Integer.MIN_VALUE; // this field for records which not get by server, add by user

  protected RecordsTable(boolean isChained) {
    chained = isChained;
    counter = Integer.MIN_VALUE;
  }

  /**
   * Reads consecutive "rec" tags. It returns 'N' if none were read and 'T' if the last one is not
   * current. It returns 'C' if a current record comes first, and 'F' if a current record follows
   * others.
   */
  protected char loadRecords(DataView view, char viewLocation) {
    Record fakeRecord = null;
    counter = 0;
    currentKey = Integer.MIN_VALUE;
    String tagName = ClientManager.getInstance().getTextBuffer().getTagName();
    char retVal = 'N';
    boolean recordsRead = false;

    while ((tagName != null) && (tagName.equals("rec"))) {

      // build the record
      Record record = new Record(view);
      boolean isCurrRec = record.parseRecord();

      // Every record already in the table gets the current record's sort list. perform() runs even
      // if setting a list throws.
      if (isCurrRec && !view.hasMainTable()) {

        // set the sort list of the current record on all the records already in the table
        ReferenceList sort = record.getSortList();
        try {
          for (int i = 0; i < size(); i++) {
            getRecord(i).setSortList(sort);
          }
        } finally {
          sort.perform();
        }
      }

      if (isCurrRec) {
        // Unless the display char is 'C', the current record's data is cleared. With 'C' a new
        // current record is marked INSERT further down.
        if (view.getTaskInstance().getDisplayChar() != 'C') {
          record.clear();
        }
        // update current record and its key
        currentKey = record.getId();
        // currentRecord holds the result of cloneRecord(), not the table entry.
        currentRecord = record.cloneRecord();

        retVal = (retVal == 'N') ? 'C' : 'F';
      } else {
        record.clear();
        retVal = 'T';
      }

      // A record with the same id is updated in place. Its dirty, modified and fromDb flags and
      // its chain links are saved before copyFrom and restored after it.
      Record localRecord = getRecordByKey(record.getId());

      if (localRecord != null) {
        // we want to preserve the Dirty and Modified and isFromDb flag from the local record
        boolean localRecIsDirty = localRecord.isDirty();
        boolean localRecIsModified = localRecord.isModified();
        boolean localRecIsFromDB = localRecord.isFromDb();
        Record localAddAfter = localRecord.getAddAfterRecord();
        Record localRecParent = localRecord.getParentRecord();

        // copy the newly fetched data to the local record
        localRecord.copyFrom(record, false);

        localRecord.setAddAfterRecord(localAddAfter);
        localRecord.setParentRecord(localRecParent);
        localRecord.setFromDb(localRecIsFromDB);
        if (localRecIsModified)
          localRecord.setModified();
        if (localRecIsDirty)
          localRecord.markDirty();
      } else {
        addRecord(viewLocation, record);
        if (isCurrRec && view.getTaskInstance().getDisplayChar() == 'C') // read from server so not
                                                                        // newly added set insert to
                                                                        // be true
          record.setMode(RowOperation.INSERT);
        record.setFromDb(true);
      }

      tagName = ClientManager.getInstance().getTextBuffer().getTagName();

      if (!isCurrRec)
        fakeRecord = record;
      recordsRead = true;
    }

    // Add copies of the last fake record to fill the rest of the chunk
    for (int i = 0; (!view.hasMainTable() && (fakeRecord != null) && (i < (view.getChunkSize() - 1))); i++) {
      Record newRec = new Record(view);
      newRec.copyFromWithId(fakeRecord, false, (fakeRecord.getId() + i + 1)); // key of the copy follows the key
                                                                              // of the fake record
      newRec.clear();
      append(newRec);
    }

    // No current record came in. If records were read there is none. Otherwise the view's current
    // record is kept.
    if (currentKey == Integer.MIN_VALUE) {
      if (recordsRead)
        currentRecord = null; // no current
      else if (view.getCurrRecOrFail() != null) {
        // restore currentRecord
        Record tmpRec = view.getCurrRecOrFail().cloneRecord();
        currentRecord = tmpRec;
      } else {
        currentRecord = null; // no current
      }
    }
    return retVal;
  }

  /**
   * Adds the record to the given location
   * 
   * @param viewLocation
   *          - location in buffer
   * @param rec
   *          - record to add
   */
  void addRecord(char viewLocation, Record rec) {
    // 'B' inserts at the start and counts the record. Any other location appends.
    if (viewLocation == 'B') {
      counter++;
      insert(rec, 0);
    } else {
      append(rec);
    }
  }

  /**
   * Builds xml representing this records table which will be sent to the server
   * 
   * @param fieldsTable
   *          - fields of the view
   * @param buffer
   *          - xml to build the table into
   * @param filterIncomingRecord
   *          - need to filter record
   * @param locationInView
   *          - record location in view
   */
  protected void writeRecords(FieldsTable fieldsTable, StringBuilder buffer, boolean filterIncomingRecord,
      int locationInView) {
    // write all the records in the view
    for (int i = 0; i < records.size(); i++) {
      Record record = (Record) records.get(i);
      if (record.isEnabled()) {
        // case that the incoming record has a key of other existing record - we changed it's key, and
        // we do not want to send both inserted record and updated one with the same key
        // in order to prevent this collision, we need to cancel this incoming record and save the data in it in the
        // update/delete record
        if (!filterIncomingRecord || (record.getId() != locationInView)) {
          Record originalAddAfter = record.getAddAfterRecord();
          Record addAfter = originalAddAfter;
          // For an inserted record, skip back past addAfter records that are inserted or disabled.
          // Stop at an enabled one that sits at or before index i. A record that is not inserted
          // keeps its addAfter.
          while ((addAfter != null) && ((addAfter.getCursor() == RowOperation.INSERT) || (!addAfter.isEnabled()))) { // added
                                                                                                             // rows
                                                                                                             // cannot
                                                                                                             // be
                                                                                                             // the
                                                                                                             // Addafter
                                                                                                             // of the
                                                                                                             // current
                                                                                                             // records
            if ((record.getCursor() == RowOperation.INSERT)) {
              int currentIndex = indexOfKey(addAfter.getId());
              // An index above i would put the addAfter later in the output. -1 means it is no
              // longer in the table.
              if ((currentIndex > i) || (currentIndex == -1) || (!addAfter.isEnabled()))
                addAfter = addAfter.getAddAfterRecord();

              else
                break;

              record.setAddAfterRecord(addAfter);
            } else
              break;
          }
          record.toXml(buffer, false);
          // Restores the link so the substitution only changes the written xml.
          if (addAfter != originalAddAfter) {
            record.setAddAfterRecord(originalAddAfter);
          }
        }
      }
    }
  }

  /**
   * Retrieves the record with the given key.
   * 
   * @param key
   * @return record with the given key, or null if it doesn't exist
   */
  protected Record getRecordByKey(int key) {
    return (Record) recordsByKey.get((Integer) key);
  }

  /**
   * Retrieves the index of the row with the given key. If not such row exists, -1 is returned.
   * 
   * @param key
   * @return index of the row with the given key, or -1 if it doesn't exist.
   */
  public int indexOfKey(int key) {
    Record current = (Record) recordsByKey.get((Integer) (key));
    // records.indexOf is a linear search.
    return (current != null) ? records.indexOf(current) : -1;
  }

  /**
   * Retrieves the record stored in the given index
   * 
   * @param index
   * @return the record stored in the given index
   */
  protected Record getRecord(int index) {
    Record record = null;
    if (index >= 0 && index < records.size())
      record = (Record) records.get(index);
    else
      Logger.getInstance().logDev("in RecordsTable.getRecByIdx() index out of bounds: " + index);
    return record;
  }

  /**
   * Removes all the records.
   */
  protected void clearAll() {
    records.clear();
    recordsByKey.clear();
  }

  /**
   * Retrieves the number records in this RecordsTable.
   * 
   * @return The number of records in this RecordsTable
   */
  protected int size() {
    return records.size();
  }

  /**
   * Retrieves the counter, which holds the number of records add by user that are not get by server
   * 
   * @return counter
   */
  int getCounter() {
    return this.counter;
  }

  /**
   * sets the counter which holds the number of records add by user that are not get by server
   * 
   * @param value
   *          - counter value
   */
  protected void setCounter(int value) {
    this.counter = value;
  }

  /**
   * Retrieves the current key
   * 
   * @return the current key
   */
  protected int getCurrentKey() {
    return currentKey;
  }

  /**
   * Adds the given record. If the record already exists in the table it is not added.
   * 
   * @param record
   */
  protected void addIfAbsent(Record record) {
    // Linear search by equals. A new record with an id already in use still replaces the map
    // entry.
    if (records.indexOf(record) < 0)
      append(record);
  }

  /**
   * Adds this record at the end of the records table
   * 
   * @param record
   *          to add
   */
  private void append(Record record) {
    // if the view is chained need to set the newly added record properties accordingly
    if (chained && (records.size() > 0)) {
      Record parent = records.get(records.size() - 1);
      parent.setParentRecord(record);
      record.setAddAfterRecord(parent);
    }

    // add record to parallel data- structures holding records
    records.add(record);
    recordsByKey.put(record.getId(), record);
  }

  /**
   * Insert this records into the records table in given index and key
   * 
   * @param record
   *          to add
   * @param index
   *          where to insert record
   */
  protected void insert(Record record, int index) {
    // if the view is chained need to set the newly added record properties accordingly
    if (chained) {
      // insert the record before current record
      if (index > 0) {
        Record addAfter = records.get(index - 1);
        record.setAddAfterRecord(addAfter);
        addAfter.setParentRecord(record);
      }
      if (index != records.size()) {
        Record parent = records.get(index);
        record.setParentRecord(parent);
        parent.setAddAfterRecord(record);
      }
    }

    // add record to parallel data- structures holding records
    records.add(index, record);
    recordsByKey.put(record.getId(), record);
  }

  /**
   * Removes the record at the given index
   * 
   * @param index
   *          of record to remove
   */
  protected void removeRecord(int index) {
    try {
      if (index >= 0 && index < records.size()) {
        Record record = (Record) records.get(index);

        // if the view is chained need to remove the record properly from the chain
        if (chained) {
          if (index > 0) {
            Record addAfter = (Record) records.get(index - 1);
            addAfter.setParentRecord(record.getParentRecord());
          }
          if (index + 1 < records.size()) {
            Record parent = (Record) records.get(index + 1);
            parent.setAddAfterRecord(record.getAddAfterRecord());
          }
        }

        // remove record from parallel data- structures holding records
        recordsByKey.remove(Integer.valueOf(record.getId()));
        records.remove(index);
      } else
        throw new Exception("in RecordsTable.removeRecord(): invalid index: " + index);
    } catch (Throwable thrown) {
      // An invalid index raises an Exception, which is rethrown unchecked without wrapping.
      throw rethrow(thrown);
    }
  }

  /**
   * Removes the given record from the table
   * 
   * @param record
   *          to remove
   */
  protected void remove(Record record) {
    int index = records.indexOf(record);
    if (index >= 0)
      removeRecord(index);
  }

  private void copyTo(RecordsTable obj) {
    obj.counter = counter;
    obj.currentKey = currentKey;
    obj.chained = chained;
    // The list and map are shared here. copy() replaces them with new ones right after.
    obj.recordsByKey = recordsByKey;
    obj.records = records;

  }

  protected RecordsTable copy() {
    RecordsTable retVal;
    try {
      // If clone is not supported, a new table takes the scalar fields through copyTo.
      retVal = (RecordsTable) this.clone();
    } catch (CloneNotSupportedException e) {
      retVal = new RecordsTable(chained);
      copyTo(retVal);
    }
    // The copy gets its own list and map, filled with cloneRecord() of each record in the same
    // order.
    retVal.records = new ArrayList<Record>();
    retVal.recordsByKey = new Hashtable<Object, Record>(100, 0.7f);
    for (int i = 0; i < this.records.size(); i++) {
      Record tmpRec = ((Record) this.records.get(i)).cloneRecord();
      retVal.records.add(tmpRec);
      retVal.recordsByKey.put(tmpRec.getId(), tmpRec);
    }
    return retVal;
  }

  protected Record getCurrentRecord() {
    return currentRecord;
  }

  protected void clearCurrent() {
    currentRecord = null;
  }

  /**
   * clear records
   */
  @Override
  public void refresh() {
    // Only the records are dropped. currentRecord, currentKey and counter keep their values.
    clearAll();
  }

  // rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast is unchecked, so the original throwable is thrown unchanged. The return type only
    // lets callers write "throw rethrow(...)".
    throw (T) thrown;
  }
}
