/*
 * Loads ControlProperty entries from the client data store into a resizable list, one per
 * "control" tag, then serves lookups by index, name, type, identity or predicate. load must run
 * first, because it sets the root form that processTag uses to create and fill each control.
 * setControl and clearAt write straight into a slot, growing the list when the index lies past its
 * end.
 */
package com.torrazo.unipaas.management.gui;

import com.prirara.java.elemnts.StringHelper;
import com.torrazo.ResizableList;
import com.torrazo.support.Predicate;
import com.torrazo.unipaas.ClientManager;
import com.torrazo.unipaas.gui.GuiEnums;

import java.util.ArrayList;
import java.util.Iterator;

public class ControlCollection {
  private BaseForm root;
  private ResizableList controls = new ResizableList();

  public ControlCollection() {
  }

  public void load(BaseForm rootForm) {
    root = rootForm;
    // Starts true so the loop reads at least one tag.
    boolean jobdone = true;

    // Keep loading as long as control tags are read
    while (jobdone) {
      // The loop stops at the first tag that is not "control", including null and "/control".
      jobdone = processTag(ClientManager.getDataStore().getTagName());
    }

  }

  private boolean processTag(String tag) {
    boolean jobdone = false;

    if (tag == null)
      return jobdone;

    if (tag.equals("control")) {
      ControlProperty item = root.createRootControl();
      // The size before the add is the slot the control will take, so the first loaded control
      // gets index 0.
      item.fillData(root, controls.size());

      controls.add(item);
      jobdone = true;
    }
    else if (tag.equals("/control")) {
      // The closing tag is consumed, but jobdone stays false, so load stops here.
      ClientManager.getDataStore().skipTag();
    }
    return jobdone;
  }

  public int count() {
    return controls.size();
  }

  public ArrayList<ControlProperty> filter(Predicate<ControlProperty> predicate) {
    ArrayList<ControlProperty> list = new ArrayList<ControlProperty>();

    ControlProperty prop;
    for (Iterator it = controls.iterator(); it.hasNext();) {
      prop = (ControlProperty) it.next();
      // add the control if it matches
      if (predicate.test(prop))
        list.add(prop);
    }
    return list;
  }

  public ControlProperty getControl(int index) {
    // An index at or above count() gives null instead of an exception.
    return (index < count()) ? (ControlProperty) controls.get(index) : null;
  }

  /**
   * finds ControlProperty object by a name. <br>
   * can't find the object and return null if any of this is true: <br>
   * name is null or an empty string. <br>
   * a ControlProperty object with the name doesn't exist. </br>
   */
  public ControlProperty findByName(String name) {
    if (!StringHelper.isNullOrEmpty(name)) {
      for (int i = 0; i < controls.size(); i++) {
        ControlProperty control = (ControlProperty) controls.get(i);
        // Case is ignored, and the first match in list order is returned.
        if (name.equalsIgnoreCase(control.getControlName()) || name.equalsIgnoreCase(control.getControlName()))
          return control;
      }
    }
    return null;
  }

  public ControlProperty findByNameAndType(String name, GuiEnums.ControlType type) {
    if (!StringHelper.isNullOrEmpty(name)) {
      for (int i = 0; i < controls.size(); i++) {
        ControlProperty control = (ControlProperty) controls.get(i);
        // The type is compared by identity before the name is checked.
        if (control.getControlType() == type)
          if (name.equalsIgnoreCase(control.getControlName()) || name.equalsIgnoreCase(control.getControlName()))
            return control;
      }
    }
    return null;
  }

  public boolean contains(ControlProperty control) {
    return (control != null) ? controls.contains(control) : false;
  }

  public void add(ControlProperty control) {
    controls.add(control);
  }

  public void setControl(ControlProperty control, int index) {
    // Example: with 3 slots and index 5, the list is resized to 6 before slot 5 is set.
    if (controls.size() <= index) {
      controls.resize(index + 1);
    }
    controls.set(index, control);
  }

  public void clearAt(int index) {
    setControl(null, index);
  }

  public boolean remove(ControlProperty control) {
    controls.remove(control);
    // Reports contains after the removal, so true means the list still holds the control.
    return controls.contains(control);
  }

  /**
   * Returns the control's position counted over the controls before it, skipping column controls
   * unless include is true. Matching is by reference. Example: for [A column, B, C], indexOf(C,
   * false) is 1 and indexOf(C, true) is 2; -1 if absent.
   */
  public int indexOf(ControlProperty control, boolean include) {
    ControlProperty prop;
    int i, j;

    i = j = 0;
    while (i < controls.size()) {
      prop = (ControlProperty) controls.get(i++);
      if (control == prop)
        return j;
      if (include || !prop.isColumn())
        j++;
    }

    return -1;
  }

  public static boolean isDataControl(ControlProperty ctrlProp) {
    return ctrlProp.isDataCtrl();
  }
}
