/*
 * Builds a DcValues object from one self-closing dc_vals tag held in an XmlCursor. setData loads
 * the text and rewinds the cursor. getDcValues then reads the tag's attributes and passes each
 * name/value pair to parseAttributes, which applies them through the loader's setters.
 */
package com.torrazo.richclient.cache;

import com.torrazo.richclient.ClientManager;
import com.torrazo.support.FieldTypes.FieldType;
import com.torrazo.support.Logger;
import com.torrazo.markup.XmlCursor;
import com.torrazo.unipaas.management.data.DcValuesLoader;

import java.util.ArrayList;

public class DcValues extends DcValuesLoader {

  com.torrazo.unipaas.management.data.DcValues values;
  XmlCursor parser = new XmlCursor();

  /**
   * Must be called before getDcValues, which reads from the cursor's current position.
   */
  public void setData(String data) {
    parser.setText(data);
    parser.setPosition(0);
  }

  @Override
  public com.torrazo.unipaas.management.data.DcValues getDcValues() {
    // Null is returned when no "/>" follows the current position.
    values = null;

    String temp = "/>";
    int idx = parser.getText().indexOf(temp, parser.getPosition());
    if ((idx != -1) && (idx < parser.getText().length())) {
      // got the primary tag, read its attributes
      String str = parser.readText(idx);
      temp = "dc_vals";
      // Moves the cursor past the dc_vals name so the next read starts at the attributes.
      parser.advance(str.indexOf(temp) + temp.length());
      // Splitting on double quotes leaves attribute names at even indices and their values at odd
      // ones.
      ArrayList<String> out = XmlCursor.splitTokens(parser.readText(idx), "\"");
      values = createDcValues(false);
      parseAttributes(values, out);
    }
    return values;
  }

  private void parseAttributes(com.torrazo.unipaas.management.data.DcValues dcValues, ArrayList<String> out) {
    String[] values = null;
    String linked = null;
    FieldType type = FieldType.NONE;

    // set properties according to attributes
    for (int i = 0; i < out.size(); i += 2) {
      String attrName = out.get(i);
      String attrVal = out.get(i + 1);

      if (attrName.equals("id"))
        setFlags(dcValues, XmlCursor.parseInteger(attrVal));

      else if (attrName.equals("type")) {
        type = FieldType.fromCode(attrVal.charAt(0));
        setDcType(dcValues, type);
      } else if (attrName.equals("disp"))
        values = decodeLinked(XmlCursor.unescape(attrVal), FieldType.UNICODE);

      else if (attrName.equals("linked"))
        linked = XmlCursor.unescape(attrVal);

      else if (attrName.equals("nullFlags")) {
        setBoolValuesFromString(dcValues, attrVal);
      } else {
        Logger.getInstance().errorWithTrace("in DcValues.initElements() unknown attribute: " + attrName);
      }
    }
    // This runs after the loop because type and linked may come in any order, and the linked text
    // must be decoded with the final type.
    setDisplayValues(dcValues, values);
    if (linked == null) // if 'linked' does not appear in tag, init 'values'.
      setValues(dcValues, values);
    else
      setValues(dcValues, decodeLinked(linked, type));
  }

  private String[] decodeLinked(String input, FieldType type) {
    // Alpha conversion is allowed for any type when the encoding version is above 1, and otherwise
    // only for ALPHA, UNICODE and BOOLEAN.
    boolean allowAlphaConversion = ClientManager.getInstance().getStateManager().getEncodingVersion() > 1 || type == FieldType.ALPHA
        || type == FieldType.UNICODE || type == FieldType.BOOLEAN;
    return parseValues(input, type, allowAlphaConversion);
  }

}
