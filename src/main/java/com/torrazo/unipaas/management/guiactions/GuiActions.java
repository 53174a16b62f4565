/*
 * Declares the operations an implementation performs on controls and forms: posting events,
 * updating item arguments and text, adding commands, creating and removing items, reporting
 * readiness and a condition, and binding to a task at an offset.
 */
package com.torrazo.unipaas.management.guiactions;

import com.torrazo.support.MagicConstants;
import com.torrazo.support.Totals;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.management.gui.BaseForm;
import com.torrazo.unipaas.management.gui.ControlProperty;
import com.torrazo.unipaas.management.task.TaskInfo;

public interface GuiActions
{
  void postEvent(ControlProperty context, int flags, int param);

  void updateItemArgs(ControlProperty context, int flags, int param1, Object[] param2);

  /**
   * Overload of postEvent that takes a MagicConstants.Priority in place of the int parameter.
   */
  void postEvent(ControlProperty context, int flags, MagicConstants.Priority priority);

  void addCommand(ControlProperty context, int flags, int priority);

  void updateItemText(ControlProperty context, int flags, String param);

  void createControl(BaseForm runContext, ControlProperty parent, GuiEnums.KeyModifier itemName, int type, int index, int col, String row, Totals hebrew, boolean options,
      String dimension, int context);

  void removeItem(ControlProperty context, int flags, int param);

  boolean isReady();

  boolean conditionHolds();

  void bindTarget(TaskInfo info, int offset);
}
