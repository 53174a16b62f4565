/*
 * Holds a named slot owned by a task, with a selected flag, a one-character code, a mode that
 * starts as 'T' and a public index. When asked to index the slot, the constructor increments the
 * shared static UpdateController.pendingCount and takes the new value. Indexed slots are therefore
 * numbered in creation order: a count of 4 gives index 5 and leaves the counter at 5.
 * getTask/setTask, isActive/isChecked and isOwnedBy are aliases.
 */
package com.torrazo.richclient.argument;

import com.torrazo.richclient.data.Task;
import com.torrazo.richclient.dataview.UpdateController;

/**
 * Represents a slot which will serve in arguments construction
 *
 */
public class ArgumentSlot {

  private boolean selected;
  private Task owner; // task that owns the slot
  public int index;
  /**
   * '\0' means no code, which is what hasCode tests.
   */
  private char code = '\0';
  private char mode = '\0';
  private String name;

  public ArgumentSlot(Task owner, String name, boolean shouldIndex) {
    setOwner(owner);
    this.name = name;
    mode = 'T';
    
    if (shouldIndex == true)
      setIndex(++UpdateController.pendingCount);
  }

  public boolean isSelected() {
    return selected;
  }

  public void setSelected(boolean selected) {
    this.selected = selected;
  }

  public Task getOwner() {
    return owner;
  }

  public void setOwner(Task owner) {
    this.owner = owner;
  }

  public void setIndex(int index) {
    this.index = index;
  }

  public boolean isOwner(Task task) {
    // Compares tasks by reference.
    return task == getOwner() ? true : false;
  }

  public boolean isOwnedBy(Task task) {
    return isOwner(task);
  }

  public Task getTask() {
    return getOwner();
  }

  public void setTask(Task task) {
    setOwner(task);
  }

  public boolean isActive() {
    return isSelected();
  }

  /**
   * Tests the code field, not mode.
   */
  public boolean isModeAllowed(char mode) {
    return isCode(mode);
  }

  public void setStatus(char mode) {
    setMode(mode);
  }

  public boolean isChecked() {
    return isSelected();
  }

  public void setCode(char mode) {
    code = mode;
  }

  public boolean hasCode() {
    return code != 0;
  }

  public boolean isCode(char code) {
    return this.code == code;
  }

  public char getMode() {
    return mode;
  }

  public void setMode(char mode) {
    this.mode = mode;
  }

  public String getName() {
    return name;
  }
}
