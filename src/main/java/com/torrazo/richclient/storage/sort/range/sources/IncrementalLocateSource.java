/*
 * Produces the ranges for an incremental locate: the RangeList's RANGE ranges followed by one
 * extra Range built from typed text on a single field. The filter argument is not consulted. The
 * text is formatted by the field's data type. For text types, the lower and upper ends become
 * wildcard patterns filled with char 0 and 0xFFFF respectively, and both ends are RANGE_PARAM and
 * non-null. The RangeList's parent must be a Navigator, because the sort index comes through that
 * cast.
 */
package com.torrazo.richclient.storage.sort.range.sources;

import com.prirara.java.elemnts.StringHelper;
import com.torrazo.richclient.j.d.model.FieldValue;
import com.torrazo.richclient.j.d.model.Range;
import com.torrazo.richclient.j.d.model.RangeType;
import com.torrazo.richclient.data.sort.Navigator;
import com.torrazo.richclient.storage.sort.range.fields.LocateField;
import com.torrazo.richclient.storage.sort.range.items.RangeList;
import com.torrazo.richclient.storage.sort.range.items.SearchMode;
import com.torrazo.support.FieldTypes.FieldType;
import com.torrazo.support.MiscUtils;
import com.torrazo.support.StringUtils;
import com.torrazo.unipaas.management.data.NumericValue;
import com.torrazo.unipaas.management.gui.Picture;

import java.util.ArrayList;
import java.util.EnumSet;

public class IncrementalLocateSource implements RangeSource {

  private RangeList range;
  private String locateText;
  private LocateField locateField;

  public IncrementalLocateSource(RangeList ranges, String value, LocateField column) {
    this.range = ranges;
    this.locateText = value;
    this.locateField = column;
  }

  @Override
  public final ArrayList<Range> getRanges(EnumSet<SearchMode> filter) {
    ArrayList<Range> result = range.getRanges(EnumSet.of(SearchMode.RANGE));
    result.add(createLocateItem(this.locateText));
    return result;
  }

  private Range createLocateItem(String value) {
    // The field's getSize value is mapped to a sort index through the Navigator; a parent that is
    // not a Navigator throws ClassCastException.
    int index = ((Navigator) range.getParent()).getSortIndex(locateField.getSize());
    Range result = new Range();
    result.setIndex(index);
    // pad the end pad with \0
    Object locateValue = formatLocateValue(locateField.getDataType(), value, locateField.getOrder(), locateField.getText());

    Object fromValue = locateValue;
    if (locateField.getDataType() == FieldType.ALPHA || locateField.getDataType() == FieldType.UNICODE)
      fromValue = StringUtils.toWildcardPattern((String) locateValue, locateField.getOrder(), (char) 0);

    // set range lower value
    FieldValue from = new FieldValue();
    from.setValue(fromValue);
    from.setNull(false);
    result.getFrom().setValue(from);
    result.getFrom().setType(RangeType.RANGE_PARAM);

    // the upper value is built from the padded value with \0 replaced by 0xFFFF
    Object toValue = locateValue;
    if (locateField.getDataType() == FieldType.ALPHA || locateField.getDataType() == FieldType.UNICODE)
      toValue = StringUtils.toWildcardPattern(((String) locateValue).replace((char) 0, (char) 0xFFFF), locateField.getOrder(), (char) 0xFFFF);

    // set range upper value
    FieldValue to = new FieldValue();
    to.setValue(toValue);
    to.setNull(false);
    result.getTo().setValue(to);
    result.getTo().setType(RangeType.RANGE_PARAM);
    return result;
  }

  private Object formatLocateValue(FieldType type, String text, int order, String picture) {
    Object result = text;
    switch (type) {
      case UNICODE:
      case ALPHA:
        // Pads the text on the right with char 0 up to the field's order value.
        result = StringHelper.padRight(text, order, (char) 0);
        break;
      case NUMERIC:
        // The field's getText value serves as the picture for parsing the numeric text.
        Picture pictureObject = new Picture(picture, FieldType.NUMERIC, 0);
        result = new NumericValue(text, pictureObject, 0);
        break;
      default:
        // Any other type reaches a failing condition check here.
        MiscUtils.checkCondition("Unhandled case in incremental locate", false);
    }
    return result;
  }

}
