package com.torrazo.richclient.expression;

import com.torrazo.richclient.data.Task;
import com.torrazo.support.FieldTypes.FieldType;
import com.torrazo.markup.XmlCursor;
import com.torrazo.unipaas.management.gui.FieldFormatter;

public class BooleanProperty {
	private boolean	defaultValue;
	private Expression	expression;

	public BooleanProperty(boolean defaultValue) {
		this.defaultValue = defaultValue;
		this.expression = null;
	}

	/**
	 * Configure the property from text.
	 * @param task Task containing the expression, which may be invoked by the configured property.
	 * @param bvalidateNum 'Y', 'N' or the id of an expression of the task.
	 */
	public final void configure(Task task, String bvalidateNum) {
		// Only the first character is examined, so the string must be non-empty. "Yes" counts as
		// 'Y'.
		if (bvalidateNum.charAt(0) == 'Y')
			defaultValue = true;
		else if (bvalidateNum.charAt(0) == 'N')
			defaultValue = false;
		else {
			int exprId = XmlCursor.parseInteger(bvalidateNum);
			// With a null task the id is parsed but discarded and the default stays. A later 'Y'
			// or 'N' does not clear an expression set earlier.
			if (task != null)
				expression = task.getExpressionById(exprId);
		}

	}

	/**
	 * @return The value of the property, either from expression if defined, or the default value.
	 */
	public final boolean getValue() {
		// A configured expression always takes precedence over the default value.
		return expression != null ? FieldFormatter.isOne(expression.evaluate(FieldType.BOOLEAN, 0)) : defaultValue;
	}

	public final boolean isUsingExpression() {
		return expression != null ? expression.isServerComputed() : false;
	}
}
