package com.torrazo.unipaas.gui.low;

import android.view.View;

/**
 * IndexedControl - Abstract class for controls with a selected index
 */

public abstract class IndexedControl extends ViewWrapper {

  /**
   * getIndex returns this as is. Nothing in this class assigns it, so subclasses keep it current.
   */
  protected int index;

  public abstract void  setSelectedIndex(int selected);

  public abstract int  getTopIndex();

  public IndexedControl(View view) {
    super(view);
  }

  /**
   * 
   * @return the selected index in the control
   */
  public int getIndex() {
    return index;
  }

}
