package com.torrazo.richclient.command;

import com.prirara.java.elemnts.Holder;
import com.torrazo.markup.XmlCursor;
import com.torrazo.richclient.argument.ExecStack;
import com.torrazo.richclient.argument.Operation;
import com.torrazo.richclient.data.MGDataRegistry;
import com.torrazo.richclient.data.Task;

public class ExecOperCommand extends BaseCommand implements Identifiable {

  private String taskId;
  private String handlerId;
  private int    operationIndex;
  private int    handlerIndex;
  private String operationValue;
  private Task operationMprg;
  private Operation operationLocator;
  private boolean checkOnly;
  ExecStack operationResult;
  
  /**
   * @return the taskId
   */
  @Override
  public String getTaskId() {
    return taskId;
  }

  /**
   * @param taskId the taskId to set
   */
  public void setTaskId(String taskId) {
    this.taskId = taskId;
  }

  /**
   * @return the handlerId
   */
  public String getHandlerId() {
    return handlerId;
  }

  /**
   * @param handlerId the handlerId to set
   */
  public void setHandlerId(String handlerId) {
    this.handlerId = handlerId;
  }

  /**
   * @return the operationIndex
   */
  public int getOperationIndex() {
    return operationIndex;
  }

  /**
   * @param operationIndex the operationIndex to set
   */
  public void setOperationIndex(int operationIndex) {
    this.operationIndex = operationIndex;
  }

  /**
   * @return the handlerIndex
   */
  public int getHandlerIndex() {
    return handlerIndex;
  }

  /**
   * @param trgtIdx the handlerIndex to set
   */
  public void setHandlerIndex(int trgtIdx) {
    this.handlerIndex = trgtIdx;
  }

  /**
   * @return the operationValue
   */
  public String getOperationValue() {
    return operationValue;
  }

  /**
   * @param operationValue the operationValue to set
   */
  public void setOperationValue(String operationValue) {
    this.operationValue = operationValue;
  }

  /**
   * @return the operationMprg
   */
  public Task getOperationMprg() {
    return operationMprg;
  }

  /**
   * @param operationMprg the operationMprg to set
   */
  public void setOperationMprg(final Task operationMprg) {
    this.operationMprg = operationMprg;
  }

  /**
   * @return the operationLocator
   */
  public Operation getOperationLocator() {
    return operationLocator;
  }
  
  /**
   * @param operationLocator the operationLocator to set
   */
  public void setOperationLocator(final Operation operationLocator) {
    this.operationLocator = operationLocator;
  }

  /**
   * @return the checkOnly
   */
  public boolean isCheckOnly() {
    return checkOnly;
  }
  
  /**
   * @param checkOnly the checkOnly to set
   */
  public void setCheckOnly(final boolean checkOnly) {
    this.checkOnly = checkOnly;
  }
  
  
  /**
   * Integer.MIN_VALUE keeps ditidx out of the XML until a handler index is set.
   */
  public ExecOperCommand() {
    setHandlerIndex(Integer.MIN_VALUE);
  }

  @Override
  protected String getCommandName() {
    return "execoper";
  }


  @Override
  protected String buildArgs(Holder<Boolean> shouldPreProcess) {
	// When an operation stack is attached, the handler id and index go in the stack (see
	// setOperationResult) instead of in attributes.
	boolean hasOperationResult = operationResult != null && !operationResult.isEmpty();
	
	CommandXmlWriter writer = new CommandXmlWriter();
	
	writer.addTaskId(getTaskId());
	
	if (getHandlerId() != null && !hasOperationResult)
		writer.appendAttribute("handlerid", getHandlerId() );

    // operationIndex defaults to 0, not Integer.MIN_VALUE, so operidx is written unless a stack is
    // attached.
    if (getOperationIndex() > Integer.MIN_VALUE && !hasOperationResult)
		writer.appendIntAttribute("operidx", getOperationIndex());

    writer.addDitIndex(getHandlerIndex());

    if (getOperationValue() != null)
		writer.appendAttribute("val", XmlCursor.escape(getOperationValue()));
    

    if (isCheckOnly()) 
		writer.appendAttribute("checkOnly", "1");
    
    return writer.toXml();
  }


/** the operations waiting for raised events are sent along with this one, when there are any */
public void setExecStack(ExecStack execStack) {
	// A null or empty stack clears any earlier one, so getExtraXml returns "" again.
	if (execStack == null || execStack.isEmpty())
		this.operationResult = null;
	else
		setOperationResult(execStack);
}

/**
 * This command's own entry is pushed first, using the task id, handler id and index current at
 * this call. Set those fields before attaching the stack.
 */
public void setOperationResult(ExecStack operationResult) {
	this.operationResult = new ExecStack();
	
	this.operationResult.push(MGDataRegistry.getInstance().resolveName(getTaskId()), this.getHandlerId(), this.getOperationIndex());
	this.operationResult.pushAll(operationResult);
}

@Override
protected String getExtraXml() {
	StringBuilder xml;
	StringBuilder buffer;
	// The stack XML goes after the command attributes; without a stack nothing is added.
	boolean hasOperationResult = operationResult != null && !operationResult.isEmpty();
	
	if (hasOperationResult) {
		buffer = new StringBuilder();
		operationResult.appendXml(buffer);
		xml = buffer;
	} else
		xml = null;
	
	return (xml != null)? xml.toString() : "";
}
}
