/*
 * Keeps an on/off flag per event id for one task and passes only real changes on to that task
 * through setActionEnabled. Named id groups are switched together by the GuiFlagSetter callbacks,
 * each of which goes through applyFlags into setState. setState also stamps every enabling with a
 * rising sequence number, which getItemState reports.
 */
package com.torrazo.richclient.event;

import com.torrazo.richclient.data.Task;
import com.torrazo.unipaas.management.gui.ControlProperty;
import com.torrazo.unipaas.management.guiactions.GuiFlagSetter;

/**
 *  Class containing information about which events are enabled or disabled.
 */
public class EventStates implements GuiFlagSetter {
  public static final int[] allEventIds = { 13, 14, 30, 31, 32, 189, 33, 62, 63, 68, 69, 70,
      75, 275, 71, 155, 156, 157, 242, 245, 249, 250, 301, 302, 303, 304, 293, 294, 295,
      393, 409, 410, 420, 432, 539, 28, 545, 268, 544, 387, 529, 377, 555, 564, 568, 569,
      572, 585 };
  public static final int[] cancelEventIds = { 13, 14, 156, 249, 250, 28, 569 };
  // event groups that are enabled or disabled together
  private static int[] navigationEventIds = { 1, 4, 5, 6, 7, 9, 10, 43, 44, 47, 48, 59, 60,
      180, 286 };
  private static int[] dataEventIds = { 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 61, 113 };
  private static int[] keyEventIds = { 256, 257, 258, 216, 215, 255, 214, 213 };
  private static int[] rowEventIds = { 378, 379, 383, 384, 385, 386 };
  private static int[] menuEventIds = { 64, 66, 72, 65, 67, 73 };
  private static int[] exitEventIds = { 240 };

  private Task listener;
  private boolean[] eventStates;
  private int[] changeOrder;
  private int changeCount;

  public EventStates(Task listener) {
    this.listener = listener;
    this.changeCount = 0;
    // Both arrays are indexed directly by event id, so ids must lie in 0..585; the largest id
    // listed above is 585.
    eventStates = new boolean[586];
    changeOrder = new int[586];
  }

  @Override
  public void setState(int evtIdx, boolean state) {
    boolean changed = (eventStates[evtIdx] != state);
    eventStates[evtIdx] = state;
    // Every enabling takes a new number, even for an id that is already on. On a fresh object,
    // enabling 13 twice leaves changeOrder[13] at 2, while the listener is told only the first
    // time. Disabling keeps the old number.
    if (state) {
      // we keep track of the last changed event
      changeCount++;
      changeOrder[evtIdx] = changeCount;
    }
    if (changed) {
      // notify the listener only when the state really changed
      listener.setActionEnabled(evtIdx, state);
    }
  }

  @Override
  public boolean isItemFlagged(int index) {
    return eventStates[index];
  }

  @Override
  public int getItemState(int itemCode) {
    // Zero means the id has never been enabled; a higher value means it was enabled more recently.
    return changeOrder[itemCode];
  }

  @Override
  public void applyFlags(int[] idList, boolean state, boolean compare) {
    for (int i = 0; i < idList.length; i++) {
      int evtIdx = (int)idList[i];
      // With compare false every id goes to setState, which still bumps the enable counter for ids
      // already on; with compare true those ids are skipped.
      if (!compare || (eventStates[evtIdx] != state)) {
        setState(evtIdx, state);
      }
    }
  }

  @Override
  public void setAllFlags(boolean state) {
    applyFlags(navigationEventIds, state, false);
  }

  @Override
  public void setFocusFlag(boolean state) {
    applyFlags(dataEventIds, state, false);
  }

  @Override
  public void setInsertFlag(boolean state) {
    applyFlags(keyEventIds, state, false);
  }

  @Override
  public void setUpdateFlag(boolean state) {
    applyFlags(rowEventIds, state, false);
  }

  @Override
  public void setRequired(boolean state) {
    applyFlags(menuEventIds, state, false);
  }

  @Override
  public void attachPanel(ControlProperty panel) {
    // The exit group is enabled only when a panel is given, it is locked, it has a list selection
    // and a status text exists; if any of these is missing, the group is disabled.
    boolean state = ((panel != null) && panel.isLocked() && panel.hasListSelection() && (com.torrazo.unipaas.ClientManager.getStatusText() != null));
    applyFlags(exitEventIds, state, true);
  }
}
