/*
 * Holds BaseForm objects in insertion order; remove drops the first equal entry, and get throws
 * for an index outside 0 to count() minus one.
 */
package com.torrazo.unipaas.management.gui;

import java.util.ArrayList;

public class ComponentList {
  private ArrayList<BaseForm> components = new ArrayList<BaseForm>();

  public void add(BaseForm form) {
    components.add(form);
  }

  public void remove(BaseForm form) {
    components.remove(form);
  }

  public int count() {
    return components.size();
  }

  public BaseForm get(int i) {
    return components.get(i);
  }

}
