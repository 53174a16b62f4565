/*
 * Adapts a cache Field to the LocateField interface by forwarding each interface call to one
 * getter or action on the wrapped field; isBeforeEnd is the one method that combines two values.
 * The field is supplied through setControl after construction and must be set before any interface
 * method runs, because every one of them dereferences it.
 */
package com.torrazo.richclient.storage.sort.range.fields;

import com.torrazo.richclient.argument.Boundary;
import com.torrazo.richclient.cache.Field;
import com.torrazo.support.FieldTypes.FieldType;

public class ControlAdapter implements LocateField {
  /**
   * Wrapped field; it stays null until setControl is called.
   */
  private com.torrazo.richclient.cache.Field control;
  
  public final com.torrazo.richclient.cache.Field getControl() {
    return control;
  }
  
  public final void setControl(com.torrazo.richclient.cache.Field value) {
    control = value;
  }
  
  // implement the 'LocateField' interface
  
  @Override
  public final boolean isReadOnly() {
    return getControl().isVirtual();
  }
  @Override
  public final boolean isVisible() {
    return getControl().isLinkField();
  }
  @Override
  public final int getLength() {
    return getControl().getLinkIndex();
  }
  @Override
  public final int getSize() {
    return getControl().getFieldIndex();
  }
  @Override
  public final Boundary getSearchValue() {
    return getControl().getRange();
  }
  @Override
  public final Boundary getStartValue() {
    return getControl().locator;
  }
  @Override
  public final FieldType getDataType() {
    return getControl().getType();
  }
  @Override
  public String getText() {
    return getControl().getName();
  }
  @Override
  public final String getRawText() {
    return getControl().getValueText(false);
  }
  @Override
  public boolean isDirty() {
    return getControl().isFlagSet();
  }
  @Override
  public final boolean isHidden() {
    return getControl().isLinkedOrVirtual();
  }
  @Override
  public final boolean isBeforeEnd() {
    // True when the field reports isVirAsReal, or when isReadOnly, which is the field's isVirtual
    // flag, is false.
    return getControl().isVirAsReal() || !isReadOnly();
  }
  @Override
  public int getOrder() {
    return getControl().getSize();
  }
  @Override
  public void refresh() {
    // Any exception from reloading is printed and dropped, so callers of refresh never see a
    // failure.
    try {
    	getControl().loadFromRecord();
    } catch (Exception e) {
    	e.printStackTrace();
    }
  }
  @Override
  public boolean isEmpty() {
    return getControl().hasFormatter();
  }
  @Override
  public final void setChanged(boolean value) {
    getControl().updateValue(value);
  }
}
