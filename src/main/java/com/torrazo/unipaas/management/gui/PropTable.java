package com.torrazo.unipaas.management.gui;

import android.util.SparseArray;

import com.torrazo.markup.XmlCursor;
import com.torrazo.richclient.control.Property;
import com.torrazo.unipaas.ClientEventHub;
import com.torrazo.unipaas.ClientManager;
import com.torrazo.unipaas.management.task.TaskBase;

import java.util.ArrayList;

public class PropTable {
  private ArrayList<Property> props;
  /**
   * Every entry is in both props (insertion order, used for index access) and propsById; putProp
   * is the only place that adds to them.
   */
  private SparseArray<Property> propsById; // speeds up finding a property by its
                                           // id
  private GuiContext owner; // the object which is the owner of the PropTable

  /**
   * Static, so it counts applyFlags calls across all tables.
   */
  static int updateCount = 0;

  public PropTable() {
    props = new ArrayList<Property>();
    propsById = new SparseArray<Property>(20);
  }

  public PropTable(GuiContext owner) {
    this();
    this.owner = owner;
  }

  public void loadProps(GuiContext guiContext, char opCode) {
    // loadProp returns false at the first tag that is not "prop", which ends the loop.
    while (loadProp(ClientManager.getDataStore().getTagName(), guiContext, opCode)) {}
  }

  public void loadControls(TaskBase task) {
    while (parseTag(ClientManager.getDataStore().getTagName(), task)) {}
  }

  /**
   * Loads a single "prop" tag into the table.
   * 
   * @return false if the current tag is not a "prop" tag
   */
  private boolean loadProp(String tagNm, GuiContext guiContext, char opCode) {
    boolean loadSucceeded = true;
    // Create a new variable that holds the data of the property.
    if (tagNm != null && tagNm.equals("prop")) {
      Property prop = new Property();
      prop.fillData(guiContext, opCode);
      addProp(prop, true);
    } else
      loadSucceeded = false;

    return loadSucceeded;
  }

  /**
   * add property to properties table
   * 
   * @param prop
   */
  public void addProp(Property prop, boolean updateProcessedTable) {
    // Without this check, a repeated id replaces the map entry while the list keeps both
    // properties.
    if (updateProcessedTable) {
      // check if the property exist
      Property property = propsById.get(prop.getId());

      if (property == null) {
        // put the property in all the table
        putProp(prop, prop.getId());
      } else { // the property already exists: update its value
        // The existing object stays in place; only its value is taken from the new one.
        property.setValue(prop.getValue());
      }
    }
    else {
      putProp(prop, prop.getId());
    }
  }

  /**
   * put the property in all the table
   * 
   * @param prop
   * @param propId
   */
  private void putProp(Property prop, Integer propId) {
    propsById.put(propId, prop);
    props.add(prop);
  }

  // <control idx="_C_1_1" id="6731" pos="10" hasProps="2">
  // <prop id="16" val="1" />
  // <prop id="880" val="V" />
  private boolean parseTag(String tagNm, TaskBase task) {
    boolean foundTagToParse = false;
    if (tagNm != null) {
      int endPosition;

      if (tagNm.equals("control")) {
        endPosition = ClientManager.getDataStore().getText().indexOf(">", ClientManager.getDataStore().getPosition());
      } else if (tagNm.equals("prop")) {
        endPosition = ClientManager.getDataStore().getText().indexOf("/>", ClientManager.getDataStore().getPosition());
      } else {
        // A closing control or form end tag is consumed and returns false, which ends the
        // loadControls loop.
        if (tagNm.equals("/control") || BaseForm.isFormEndTag(tagNm)) {
          ClientManager.getDataStore().skipTag();
          return foundTagToParse;
        }
        endPosition = -1;
      }

      // Nothing is parsed when no end marker was found or it lies outside the text.
      if (endPosition!=-1 && endPosition < ClientManager.getDataStore().getText().length()) {
        String tagStr = ClientManager.getDataStore().readText(endPosition);
        // Moves the cursor past the tag name so the next read starts at the attributes.
        ClientManager.getDataStore().advance(tagStr.indexOf(tagNm) + tagNm.length());

        String xml = ClientManager.getDataStore().readText(endPosition);
        // getIdAttribute reads these tokens as pairs: names at even positions, values at odd ones.
        ArrayList<String> tokens = XmlCursor.splitTokens(xml, "\"");
        // Handle <control> tag
        if (tagNm.equals("control")) {
          // Locate start position task inner object at the owner inner
          // objects table
          owner = task.getPanelAt(Integer.parseInt(getIdAttribute(tokens)));
          // A control tag ends with a single '>', so parsing resumes one character after it. Later
          // prop tags are looked up on the panel just set as owner.
          ClientManager.getDataStore().setPosition(endPosition + 1);
          return true;
        }
        // Handle illegal tag
        if (!tagNm.equals("prop")) {
          ClientEventHub.logDebug(String.format("in PropTable.fillExistInnerObjects() illegal tag name: {0}", tagNm));
          ClientManager.getDataStore().setPosition(endPosition + 1);
          return true;
        }
        // Handle <prop> by adding the relevant property to the owner
        // properties table if it is not a part of the full properties
        // table.
        if (owner != null) {
          // the value of the first attribute is the property index
          String idx = getIdAttribute(tokens);
          // A tag with neither an id nor a ditidx attribute gives null here, and parseInt then
          // throws.
          int propId = Integer.parseInt(idx);

          // Search the property within the full properties table and verify
          // that it is supported by the owner control.
          Property prop = null;
          if (owner != null)
            prop = owner.findItem((int)propId);
          if (prop == null)
            ClientEventHub.logDebug(String.format("in PropTable.fillExistInnerObjects() no property with id={0}", idx));
          else
            addProp(prop, false);

          // A prop tag ends with "/>", which is two characters.
          ClientManager.getDataStore().setPosition(endPosition + ("/>").length());
          return true;
        }
        ClientEventHub.logDebug("in PropTable.fillExistInnerObjects() missing control");
      }

      // Reached when the tag was not parsed above: no end marker was found, or a prop tag had no
      // owner.
      if (tagNm.equals("control")) {
        ClientManager.getDataStore().setPosition(endPosition + 1);
        foundTagToParse = true;
      }
      else if (BaseForm.isFormTag(tagNm)) {
        // A form tag makes the form the owner of the properties that follow. The cast assumes the
        // run context is a BaseForm.
        owner = task.getRunContext();
        ((BaseForm)owner).fillFormAttributes(tagNm);
        foundTagToParse = true;
      }
      else
      if (!tagNm.equals("/fld")) {
        ClientManager.getDataStore().setPosition(endPosition + ("/>").length());
        foundTagToParse = true;
      }
    }
    return foundTagToParse;
  }

  /**
   * Get the value of the value of the id/ditix attribute <br>
   * The id/ditix attribute is expected to be found in the control/prop tag between the 2 first quote chars:
   * 
   * @param tokens
   * @return
   */
  private String getIdAttribute(ArrayList<String> tokens) {
    String attrVal;
    String attrName = null;
    for (int index = 0; index < tokens.size(); index += 2) {
      attrName = tokens.get(index);
      attrVal = tokens.get(index + 1);

      if (attrName.equals("ditidx") || attrName.equals("id"))
        return attrVal;
    }
    // attrName is the last name checked, or null when there are no tokens.
    ClientEventHub.logDebug(String.format("Unrecognized attribute: '{0}'", attrName));
    return null;
  }

  public int size() {
    return props.size();
  }

  /**
   * @param index
   * @return the property at the index, or null if the index is out of range
   */
  public Property getPropAt(int index) {
    return (index >= 0 && index < props.size()) ? props.get(index) : null;
  }

  /**
   * @param id
   * @return the property with the given id, or null
   */
  public Property findById(int id) {
    return propsById.get(id);
  }
  
  public boolean containsId(int id) {
	  return (null != findById(id) );
  }

  /**
   * @param id
   * @param value
   * @param guiContext
   * @param opCode
   */
  public void updateProp(int id, String value, GuiContext guiContext, char opCode) {
    Property updatedProp = findById(id);
    if (null == updatedProp) {
      updatedProp = new Property(id, guiContext, opCode);
      addProp(updatedProp, true);
    }
    // Both new and existing properties end with this value saved as their initial value.
    updatedProp.setValue(value);
    updatedProp.saveInitialValue();
  }

  /**
   * Refresh the properties of the table
   * @param validate - passed to the refresh of each property
   * @param updateAll - if true Call refreshAll(); else call refreshDisplayDefault()
   * @param updateListProperties - true to refresh only list related properties
   * @return false if refreshing any property failed
   */
  public boolean applyFlags(boolean validate, boolean updateAll, boolean updateListProperties) {
    boolean isSucceeded = true;

    ++updateCount;
    // In case we're editing a row in a multi-line form - 
    // ensure that all the rows are created
    // before updating any of them.
    BaseForm bf = null;
    // Only a ControlProperty owner has a form, so row handling is skipped for other owners.
    if (null != this.owner && this.owner instanceof ControlProperty) {
    	ControlProperty ctl = (ControlProperty) this.owner;
    	bf = ctl.getRunContext();
    }
    if (null != bf) {
    	bf.ensureRowCreated(bf.getSelectedRow());
    }

    for (int index = 0; index < size(); ++index) {
      Property property = getPropAt(index);
      
      // A failing property is logged and the loop goes on, so one failure does not stop the others
      // from refreshing.
      try {
    	if (!updateListProperties || Property.isListProperty(property.getId())) {
      	if (updateAll)
      	  property.refreshAll(validate);
      	else
      	  property.refreshDisplayDefault(validate);
    	}
      } catch (Exception e) {
        e.printStackTrace();
        ClientEventHub.logDebug(e.getMessage() + ":" + e.toString());
        isSucceeded = false;
      }
    }
    
    if (null != bf) {
    	// Verify validation of the selected row again
    	bf.validateRow(bf.getSelectedRow());
    }

    return isSucceeded;
  }

  /**
   * @param tableType
   */
  public void applyMode(int tableType) {
    for (int i = 0; i < props.size(); ++i) {
      Property tmpProp = props.get(i);
      tmpProp.ensureSize(tableType);
    }
  }

  public ControlProperty getOwner() {
    // Null when there is no owner or the owner is not a ControlProperty, for example a form.
    return (ControlProperty)((this.owner instanceof ControlProperty) ? this.owner : null);
  }

}
