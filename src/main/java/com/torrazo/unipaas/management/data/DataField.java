package com.torrazo.unipaas.management.data;

import com.torrazo.unipaas.ClientManager;
import com.torrazo.unipaas.management.gui.ControlCollection;
import com.torrazo.unipaas.management.gui.ControlProperty;
import com.torrazo.unipaas.management.task.TaskInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A field that can be shown by several controls. It keeps the collection of those controls and
 * remembers which one is current.
 */
public abstract class DataField extends FieldBase {

  protected DataView        task;                     // the task that this field
                                                      // belongs to
  private ControlProperty   currentRecord;

  protected ControlCollection  recordList;            // controls that contain
                                                      // this field
  protected boolean         active;

  public boolean isActive(){return active;};

  protected String          text;
  protected VectorType      valueBuffer;

  /**
   * Construction
   * 
   * @param fieldIndex
   */
  protected DataField(int fieldIndex) {   
    super(fieldIndex);
  }

  /**
   * @return the task of this field
   */
  public final TaskInfo getTask() {
    // Requires task to be set, because the call goes through it.
    return task.getRecordInfo();
  }

  /**
   * updateRecords
   * 
   * @param display
   *          -new display value
   * @param visible
   *          -new is visible status
   * @param addDummy
   *          -if true, the text and value of each updated control are
   *          restored after the update
   */
  public final void updateRecords(String display, boolean visible,
      boolean addDummy) {
    
    // find a bound control to be current
    // - find the first bound control
    // - change the display value of all the records
    ControlProperty firstBoundRec = null;
    ControlProperty fallbackRec = null;
    ControlProperty col = null;
    ControlProperty inUseRec = null;
    ControlProperty recordToUse = null;
    String inUseText = null;
    String inUseValue = null;
    boolean inUseChanged = false;
    boolean inUseChangedFlag = false;

    boolean foundNonNullableColumn = false;

    if (recordList != null) {
      // The control that was current before the update wins when it qualifies as a candidate.
      inUseRec = getCurrentRecord(); // the current record is preferred

      for (int i = 0; i < recordList.count(); i++) {
        col = recordList.getControl(i); // get the control

        // When addDummy is set, each control's text, value and both change flags are captured
        // before clearing, then put back after the display update.
        if (addDummy) {
          inUseText = col.getText();
        }

        if (addDummy) {
          inUseValue = col.getValueAt(col.getCurrentRow(true));
          inUseChanged = col.isChanged();
          inUseChangedFlag = col.getChangedFlag();
        }

        // Don't handle child controls
        if (!col.getRunContext().isChildType()) {
          // update the values of the control
          col.clearValue();
          col.setDisplay(display, visible, false);

          // Among unbound controls, the first becomes the candidate. A later one replaces it only
          // if it is the previously current control and its text is neither null nor "-999999".
          if (!col.hasBinding()) {
            // look for a control that has a value to be current
            if (firstBoundRec == null)
              firstBoundRec = col;
            else if (col.getText() != null && !col.getText().equals("-999999")) {
              if (col == inUseRec)
                firstBoundRec = col;
            }
          } else {
            // The first bound control is the fallback. The first bound control whose text is
            // neither null nor "-999999" then replaces it, at most once.
            if (fallbackRec == null) // take the first bound control as
              // fallback
              fallbackRec = col;

            if (col.getText() != null && !col.getText().equals("-999999")) {
              if (!foundNonNullableColumn) // take the first bound control with
              {
                // non null
                foundNonNullableColumn = true;
                fallbackRec = col;
              }

              if (col == inUseRec) // take the control that was current before
              {
                firstBoundRec = col;
              }

              else if (firstBoundRec == null) // if record isn't found, take the
              {
                // Once a bound control has usable text, the candidate is filled from the fallback
                // if it is still empty.
                firstBoundRec = fallbackRec; // fallback control
              }
            }
          }
        }

        if (addDummy) {
          col.setValues(inUseText, inUseValue, inUseChanged,
              inUseChangedFlag);
        }
      }

      // An unbound candidate that was not the previous current control gives way to the bound
      // fallback, but only if some bound control had usable text.
      if (firstBoundRec != null && !firstBoundRec.hasBinding()
          && firstBoundRec != inUseRec && foundNonNullableColumn) // prefer a bound control when one exists
        firstBoundRec = fallbackRec;

      if (firstBoundRec != null) // a control to be current was found
      {
        if (addDummy) {
          inUseText = firstBoundRec.getText();
          inUseValue = firstBoundRec.getValueAt(firstBoundRec
              .getCurrentRow(true));
          inUseChanged = firstBoundRec.isChanged();
          inUseChangedFlag = firstBoundRec.getChangedFlag();
        }

        recordToUse = firstBoundRec;
        setCurrentRecord(recordToUse);

        // update the current control with the new display value
        if (recordList.count() > 1) {
          recordToUse.clearValue();
          recordToUse.setDisplay(display, visible, false);
        }

        // Restores the values taken from the chosen control before it was redisplayed.
        if (addDummy) {
          recordToUse.setValues(inUseText, inUseValue, inUseChanged,
              inUseChangedFlag);
        }
        // if the new record is bound and it is the current focused control, set
        // it as the focus control in the client manager.
        if (recordToUse.hasBinding()
            && recordToUse == recordToUse.getManager().getCurrentPanel()) {
          ClientManager.setFocusControl(recordToUse, -1);
        }
      }
    }
  }

  public final ControlProperty getCurrentRecord() {
    return currentRecord;
  }

  public final void setCurrentRecord(ControlProperty currentRecord) {
    this.currentRecord = currentRecord;
  }

  /**
   * Adding a control already in the collection changes nothing. The first control added becomes
   * the current record.
   */
  public void addRecord(ControlProperty rec) {
    if (recordList == null) {
      recordList = new ControlCollection();
    }

    if (!recordList.contains(rec)) {
      recordList.add(rec);
      if (recordList.count() == 1) // for the first record set the current
                                   // record
        setCurrentRecord(rec);
    }

  }

  /**
   * recordList exists only after addRecord has run, so calling this first throws a
   * NullPointerException. The current record is left unchanged.
   */
  public final void removeRecord(ControlProperty rec) {
    recordList.remove(rec);
  }

  @Override
  public String toString() {
    return String.format("(Field %1$s-%2$s) in task %3$s", fieldIndex,
        getVarName(), this.getTask());
  }

  public String setDbModifiable(boolean modifiable) {
    return text;
  }

  /**
   * Returns a collection of all the bound records of this field.
   * 
   * @return list of bound controls, never null
   */
  public final List<ControlProperty> getVisibleRecords() {
    List<ControlProperty> records = new ArrayList<ControlProperty>();
    if (recordList != null) {
      for (int i=0; i< recordList.count(); i++) {
        ControlProperty control = recordList.getControl(i);
        if (control.hasBinding()) {
          records.add(control);
        }
      }
    }
    return records;
  }

  
}
