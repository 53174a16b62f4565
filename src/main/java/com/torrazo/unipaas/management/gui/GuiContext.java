package com.torrazo.unipaas.management.gui;

import com.prirara.java.elemnts.Holder;
import com.torrazo.richclient.control.Property;
import com.torrazo.support.FieldTypes;

public interface GuiContext {
	public String evaluate(int propId, FieldTypes.FieldType type, int size, boolean blank , FieldTypes.FieldType valType,
                                   boolean evalVars, Holder<Boolean> hadErr);
	boolean isDesignMode();

	/** @return true once the properties were applied the first time (no longer in its first, design, state) */
	public default boolean isCreated() {
		// Derived from design mode, so an implementation that only overrides isDesignMode keeps
		// both answers consistent.
		return !isDesignMode();
	}

	public int getProgramIndex();
	public BaseForm getRunContext();
	public Property findItem(int propId);
}
