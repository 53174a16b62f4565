package com.torrazo.unipaas.management.data;

import com.torrazo.unipaas.ClientEventHub;
import com.torrazo.unipaas.ClientManager;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Holds all field information for the given DataView
 */
public abstract class FieldsTable {
  /**
   * List position follows the order of the fldh tags read.
   */
  protected ArrayList<FieldBase> fields = new ArrayList<FieldBase>();

  // Returns the FieldBase with the given index, or null if out of range
  public FieldBase getField(int index) {
    return ((index < 0) || (index >= fields.size())) ? null : fields.get(index);
  }

  public int getFieldCount() {
    return fields.size();
  }
  
  /*
   * FUNCTION: loadFields
   * Called within the context of a DataView to load its field descriptions.
   * 
   * @RETURN: none
   */
  public void loadFields(DataView dataView)
  {
    //loop through attribute records
    while (handleTag(ClientManager.getDataStore().getTagName(), dataView));
  }

  /*
   * FUNCTION: handleTag (FieldsTable)
   *    Handles a single tag of the fields data.
   *    
   * @PARAM: name1 [IN] - Tag name
   * 
   * @RETURN: boolean [OUT] - true if the tag was handled and reading should continue.
   */
  public boolean handleTag(String name1, DataView dataView)
  {
    // fldh adds a field and "dvheader" is skipped; both continue the loop. "/dvheader", unknown
    // tags and null return false, which ends loadFields.
    boolean found = false;

    if (name1 != null)
    {
      if (name1.equals("fldh"))
      {
        FieldBase newField = createField(dataView);
        fields.add(newField);
        found = true;
      }
      else if (name1.equals("dvheader"))
      {
        // skip to the end of the dvheader tag
        ClientManager.getDataStore().setPosition(
            ClientManager.getDataStore().getText().indexOf(">", ClientManager.getDataStore().getPosition()) + 1);
        // Moves the position to just past the next '>' at or after the current one.
        found = true;
      }
      else if (name1.equals("/dvheader"))
        ClientManager.getDataStore().skipTag();
      else
      {
        ClientEventHub.logDebug("There is no such tag in FieldsTable. Insert else if to FieldsTable.initInnerObjects for " + name1);
      }
    }

    return found;
  }

  /*
   * Create a new Field and insert to it its desired values from Field Header (fldh).
   */
  protected abstract FieldBase createField(DataView dataView);

  /**
   *
   * @param name
   *            - The variable name to look for - returnd from getVarNameOrEmpty.
   * @return the matching field, or null if none
   */
  public FieldBase findFieldByName(String name) {
    // Compares with getVarNameOrEmpty, so "" matches fields without a var name, and null matches
    // none. The first match wins.
    FieldBase field;
    for (Iterator<FieldBase> it = fields.iterator(); it.hasNext();) {
      field = it.next();
      if (field.getVarNameOrEmpty().equals(name))
        return field;
    }
    return null;
  }
}
