/*
 * Describes an expression to evaluate in a task: the task id, the expression index, a result type
 * with an optional length, and an optional source task. These are written as attributes of an
 * evaluate command.
 */
package com.torrazo.richclient.command;

import com.prirara.java.elemnts.Holder;
import com.torrazo.richclient.data.Task;
import com.torrazo.support.FieldTypes.FieldType;

public class EvaluateCommand extends BaseCommand implements Identifiable{
	private String	expressionTaskId;
	private int		expressionIndex;
	private FieldType expressionType;
	private int expressionTypeLength;
	private Task mprgSource;
	
	@Override
	public String getTaskId() {
		return expressionTaskId;
	}
	public void setExpressionTaskId(String expressionTaskId) {
		this.expressionTaskId = expressionTaskId;
	}


	public int getExpressionIndex() {
		return expressionIndex;
	}

	public void setExpressionIndex(int expressionIndex) {
		this.expressionIndex = expressionIndex;
	}

	public FieldType getExpressionType() {
		return expressionType;
	}

	public void setExpressionType(FieldType expressionType) {
		this.expressionType = expressionType;
	}

	public int getExpressionTypeLength() {
		return expressionTypeLength;
	}

	public void setExpressionTypeLength(int expressionTypeLength) {
		this.expressionTypeLength = expressionTypeLength;
	}

	public Task getMprgSource() {
		return mprgSource;
	}

	public void setMprgSource(Task mprgSource) {
		this.mprgSource = mprgSource;
	}

	public EvaluateCommand() {
		// Starting at Integer.MIN_VALUE means an unset length fails the positive test in
		// buildArgs.
		setExpressionTypeLength(Integer.MIN_VALUE);
	}
	@Override
	protected String getCommandName() {
		return "evaluate";
	}
	@Override
	protected String buildArgs(Holder<Boolean> shouldPreProcess) {
		String attrVal;
		CommandXmlWriter writer = new CommandXmlWriter();
		
		writer.addTaskId(getTaskId());		
		writer.appendIntAttribute("expidx", 
				getExpressionIndex());
		
		// FieldType.NONE writes no exptype at all. Otherwise the value is the type code as a char
		// followed by the length when it is positive: a length of 10 gives the type character then
		// "10", and a length of 0 gives the character alone.
		if (getExpressionType() != FieldType.NONE)
		{
			attrVal = getExpressionTypeLength() > 0?  ("" + getExpressionTypeLength()) : "";
			
			writer.appendAttribute("exptype", 
					(char) (getExpressionType().getCode()) + attrVal);
		}
		
		// The source task is written by its own task id, and only when one is set.
		if (getMprgSource() != null)
			writer.appendAttribute("mprg_source", getMprgSource().getTaskId() );
		
		return writer.toXml();
	}
}
