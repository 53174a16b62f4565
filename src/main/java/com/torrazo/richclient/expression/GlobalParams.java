/*
 * Stores global parameter values under trimmed, upper-cased names and converts each value to and
 * from XML attribute text. GlobalParamChanges is a MirrorParamMap whose newValue supplies an empty
 * ParamValue; resolve fills it from the cursor, and getKey writes it back as attr, len and value
 * attributes.
 */
package com.torrazo.richclient.expression;

import com.prirara.java.elemnts.StringHelper;
import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.cache.Record;
import com.torrazo.richclient.files.MirrorParamMap;
import com.torrazo.richclient.files.ParamActions.ParamAction;
import com.torrazo.richclient.files.Resolver;
import com.torrazo.support.FieldTypes.FieldType;
import com.torrazo.markup.XmlCursor;
import com.torrazo.unipaas.management.expression.ExpressionEvaluator.ExpressionValue;

public class GlobalParams {

	public static class GlobalParamChanges extends MirrorParamMap {

		public GlobalParamChanges() {
			rootTag = "globalParamChanges";
		}

		/**
		 * Names are trimmed and upper-cased, so " rate " and "RATE" address the same entry.
		 */
		public final void setParam(String name, ExpressionValue value) {
			if (value.isValid())
				super.remove(name.trim().toUpperCase());
			else
				super.put(name.trim().toUpperCase(), new ParamValue(value));
		}

		/**
		 * A null name, or a stored entry that is not a ParamValue, throws inside the try and
		 * yields null.
		 */
		public ParamValue getParam(String name) {
			try {
				return (ParamValue) super.get(name.trim().toUpperCase());
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		protected Resolver newValue() {
			return createParam();
		}

		protected ParamValue createParam() {
			return new ParamValue();
		}

		@Override
		public Object get(String name) {
			return getParam(name);
		}
	}

	public static class ParamValue extends ExpressionValue implements Resolver {
		public ParamValue() {
		}

		public ParamValue(ExpressionValue exprVal) {
			copyFrom(exprVal);
		}

		/**
		 * used by xml serialization process to get resolver info
		 */
		@Override
		public final String getKey() {
			boolean isExpressionOnFirstLevel = ClientManager.getInstance().getStateManager().getEncodingVersion() <= 1;

			// Only blob vectors take an element type from the manager; other types pass SKIP.
			FieldType elementType = getType() == FieldType.BLOB_VECTOR ? getManager().getEffectiveType() : FieldType.SKIP;
			String val = Record.formatXmlValue(toText(), getType(), elementType, isExpressionOnFirstLevel);

			StringBuilder res = new StringBuilder();
			res.append("attr=\"");
			res.append(getType());
			// resolve reads exactly len characters of the value, so quotes or spaces inside it are
			// kept.
			res.append("\" len=");
			res.append(val.length());
			res.append(" value=\"");
			res.append(val);
			res.append("\"");
			return res.toString();
		}

		/**
		 * used by xml serialization process to set resolver data
		 */
		@Override
		public final ParamAction resolve(String tag, XmlCursor cursor) {
			String text = null;
			FieldType type = FieldType.NONE;
			boolean isNull = false;
			int pos = cursor.getText().indexOf("/>", cursor.getPosition());
			int tagLen = pos - cursor.getPosition();

			pos = StringHelper.indexOfInRange(cursor.getText(), "attr", cursor.getPosition(), tagLen);
			if (pos != -1) {
				// Skipping the name plus two characters passes the =" so that the single type
				// character is read next.
				pos += "attr".length() + 2;
				String typeStr = cursor.getText().substring(pos, pos + 1);
				// The length runs from after len= to the next space; with len=3 value="a b",
				// exactly a b is read, space included.
				pos = cursor.getText().indexOf("len", pos) + "len".length() + 1; // skip the '=' sign
				int end = cursor.getText().indexOf(" ", pos); // after length there is a space and then the value
				int len = XmlCursor.parseInteger(cursor.getText().substring(pos, end));
				pos = cursor.getText().indexOf("value", pos);
				pos += "value".length() + 2;

				String val = cursor.getText().substring(pos, pos + len);
				type = FieldType.fromCode(typeStr.charAt(0));
				
				text = Record.formatValue(val, type);
				cursor.setPosition(pos + len);
			} else {// no value case
				// Without attr, a removed marker anywhere after the cursor deletes the parameter;
				// otherwise it becomes a null value of type NONE.
				if (cursor.getText().indexOf("removed", cursor.getPosition()) != -1)
					return ParamAction.DELETE;
				isNull = true;
			}
			super.initialize(type, isNull, text);
			return ParamAction.TOUPPER;
		}
	}
}
