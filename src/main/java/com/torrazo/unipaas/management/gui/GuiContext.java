package com.torrazo.unipaas.management.gui;

import com.prirara.java.elemnts.Holder;
import com.torrazo.richclient.control.Property;
import com.torrazo.support.FieldTypes;

public interface GuiContext {
	public String evaluate(int propId, FieldTypes.FieldType type, int size, boolean blank , FieldTypes.FieldType valType,
                                   boolean evalVars, Holder<Boolean> hadErr);
	boolean isDesignMode();
	public int getProgramIndex();
	public BaseForm getRunContext();
	public Property findItem(int propId);
}
