/*
 * Builds a list of distinct values for a locate selection from the navigator's located rows and
 * packs it into a DcValues object. The constructor takes the first view column as the display
 * field and the second column as the value field, or the first column again when there is only
 * one. Each getDcValues call runs collectValues again, which refills three parallel lists: raw
 * values, formatted display texts and selection flags. It then copies those lists into the result
 * together with a sort type read from the value field.
 */
package com.torrazo.richclient.dataview;

import com.prirara.java.elemnts.StringHelper;
import com.torrazo.richclient.j.d.model.ByteValue;
import com.torrazo.richclient.j.d.model.FieldValue;
import com.torrazo.richclient.datasource.definition.DbField;
import com.torrazo.richclient.data.sort.Navigator;
import com.torrazo.richclient.storage.sort.range.items.SearchMode;
import com.torrazo.support.FieldTypes;
import com.torrazo.support.Sequencer;
import com.torrazo.support.TypedSet;
import com.torrazo.unipaas.management.data.DcValues;
import com.torrazo.unipaas.management.data.DcValuesLoader;
import com.torrazo.unipaas.management.gui.FieldFormatter;
import com.torrazo.unipaas.management.gui.Picture;

import java.util.ArrayList;
import java.util.EnumSet;

/**
 * This class creates a "dc" (data controller) object for the locate operation.
 */
public class LocateOperation extends DcValuesLoader {

	/**
	 * Static, so every instance draws its flags from this one shared sequencer; each getDcValues
	 * call takes the next value.
	 */
	static Sequencer lockFlags = new Sequencer(0x10000000);

	/**
	 * Parallel lists: index i of displayTexts, rawValues and selected all describe the same
	 * distinct value, and collectValues replaces all three on each call.
	 */
	public ArrayList<String> displayTexts;
	public ArrayList<String> rawValues;
	public ArrayList<Boolean> selected;
	/**
	 * Stays NONE when no row is located; otherwise it is set from the padding char of endField.
	 */
	public FieldTypes.FieldType sortMode;

	private Navigator source;
	private DbField startField;
	private DbField endField;

	public LocateOperation(Navigator source) {
		this.source = source;
		startField = (DbField) source.getViewHolder().getColumns().get(0);

		if (source.getViewHolder().getColumns().size() > 1)
			endField = (DbField) source.getViewHolder().getColumns().get(1);
		else
			endField = startField;
	}

	@Override
	public DcValues getDcValues() {
		collectValues();

		DcValues result = createDcValues(false);
		setFlags(result, lockFlags.next());
		setDcType(result, sortMode);
		setDisplayValues(result, displayTexts.toArray(new String[displayTexts.size()]));
		setValues(result, rawValues.toArray(new String[rawValues.size()]));
		setBoolValues(result, selected.toArray(new Boolean[selected.size()]));

		return result;
	}

	String formatValue(FieldValue value) {
		String text;

		// A null field value is not formatted; the field's default value is shown instead.
		if (value.isNull())
			text = startField.getDefaultValue();
		else {
			int length = source.getView().getTask().getProgramIndex();
			Picture picture = new Picture(startField.getComment(), FieldTypes.FieldType.fromCode(startField.getPaddingChar()), length);
			text = FieldFormatter.getInstance().formatField(value.getValue().toString(), "", picture, length, false).trim();
		}
		// An empty or null text becomes a single space, so no entry gets an empty display text.
		if (StringHelper.isNullOrEmpty(text))
			text = " ";
		return text;
	}

	void collectValues() {
		TypedSet values = new TypedSet<FieldValue>();

		displayTexts = new ArrayList<String>();
		rawValues = new ArrayList<String>();
		selected = new ArrayList<Boolean>();
		sortMode = FieldTypes.FieldType.NONE;

		ByteValue filter = new ByteValue(true);
		// Starts a range-mode locate on the navigator; the loop below then reads field values for
		// as long as the locate details report a root result.
		source.moveLocate(false, filter, EnumSet.of(SearchMode.RANGE));

		while (source.getLocateDetails().isRoot()) {
			sortMode = FieldTypes.FieldType.fromCode(endField.getPaddingChar());
			FieldValue value = source.findFieldValue(endField);
			// null and repeated values are skipped
			if (value.isNull() || values.contains(value))
				continue;

			selected.add(false);
			rawValues.add(value.getValue().toString());
			// The display text comes from startField on the same row, so when several rows share a
			// value only the first row's text is kept.
			displayTexts.add(formatValue(source.findFieldValue(startField)));

			values.add(value.copy());
		}
		source.getLocateRows();
	}

}
