/*
 * Declares index-based and bulk boolean flag operations, index queries, an attachPanel hook taking
 * a ControlProperty, and setters for focus, insert, update and required flags.
 */
package com.torrazo.unipaas.management.guiactions;

import com.torrazo.unipaas.management.gui.ControlProperty;

public interface GuiFlagSetter
{

  public abstract void setState(int index, boolean state);

  public abstract void attachPanel(ControlProperty panel);

  public abstract void setAllFlags(boolean state);

  public abstract void applyFlags(int[] indexes, boolean includeFirst, boolean flag);

  public abstract boolean isItemFlagged(int index);

  public abstract int getItemState(int index);

  public abstract void setFocusFlag(boolean visible);

  public abstract void setInsertFlag(boolean enabled);

  public abstract void setUpdateFlag(boolean readOnly);

  public abstract void setRequired(boolean required);
}
