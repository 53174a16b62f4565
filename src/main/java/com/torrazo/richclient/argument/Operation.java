/*
 * Parses one operation of an event handler from the client's shared XML text buffer and runs it on
 * demand. start walks the tags up to the closing oper tag: fillData and initElements read the
 * attributes (type code, field, expressions, flags, arguments, server id), and loadFromXml stores
 * a task definition id in result. execute first checks the condition, the task's direction and
 * flow mode, and the handler's event in isRunnable. It then records the operation in the flow
 * monitor and branches on the type code to verify, update, evaluate, invoke an OS command, raise
 * an event, call a program or send the work to the server. Operations parsed with a server id get
 * an ExecOperCommand in handler, which executeHandler and dispatchHandler send on.
 */
package com.torrazo.richclient.argument;

import android.content.Intent;
import android.util.SparseArray;
import android.util.Xml;

import com.prirara.java.elemnts.CastUtils;
import com.prirara.java.elemnts.Holder;
import com.prirara.java.elemnts.StringHelper;
import com.torrazo.core.CoreApplication;
import com.torrazo.core.GCPrintDialog;
import com.torrazo.http.UrlEncoder;
import com.torrazo.richclient.ClientBootstrap;
import com.torrazo.richclient.ClientController;
import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.ServerConnection;
import com.torrazo.richclient.ServerConnection.TaskMode;
import com.torrazo.richclient.cache.Field;
import com.torrazo.richclient.commands.Command;
import com.torrazo.richclient.command.CommandFactory;
import com.torrazo.richclient.command.ExecOperCommand;
import com.torrazo.richclient.command.GlobalParamsCommand;
import com.torrazo.richclient.control.ControlNode;
import com.torrazo.richclient.control.FormControl;
import com.torrazo.richclient.data.MGData;
import com.torrazo.richclient.data.Task;
import com.torrazo.richclient.data.ControlEnums;
import com.torrazo.richclient.event.Event;
import com.torrazo.richclient.event.EventHandler;
import com.torrazo.richclient.event.RtEvent;
import com.torrazo.richclient.expression.BooleanProperty;
import com.torrazo.richclient.expression.Expression;
import com.torrazo.richclient.files.FileUtils;
import com.torrazo.richclient.files.FlowMonitorQueue;
import com.torrazo.richclient.files.XmlProperties;
import com.torrazo.richclient.communication.CacheManager;
import com.torrazo.support.TextWidth;
import com.torrazo.support.Logger;
import com.torrazo.support.MiscUtils;
import com.torrazo.support.StringUtils;
import com.torrazo.support.MagicConstants.ExecutionType;
import com.torrazo.support.FieldTypes.FieldType;
import com.torrazo.support.FieldTypes.FieldTypeChecks;
import com.torrazo.markup.XmlCursor;
import com.torrazo.unipaas.PropertyDispatcher;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.link.UriLauncher;
import com.torrazo.unipaas.management.data.NumericValue;
import com.torrazo.unipaas.management.data.VectorType;
import com.torrazo.unipaas.management.task.TaskDefinitionParser;
import com.torrazo.unipaas.management.task.TaskId;

import java.io.File;
import java.util.ArrayList;

/**
 * Instances get their state only through start after the protected constructor, so start must run
 * before execute, describe or any getter that reads task or context, since those dereference them.
 */
public class Operation {
  private String programDescription; // description of called program
  private String publicName; // public name of called program

  private RtEvent eventCommand;
  /**
   * operationType is the code that execute and describe branch on; parsing may rewrite block type
   * 5 into 98 or 97 from the subtype. serverId stays -1 unless the XML carries serverid, and only
   * a value above -1 creates the server command in handler.
   */
  private int operationType, end, close, serverId = -1;

  private EventHandler context; // owner handler of this operation
  /**
   * mode is the first character of the XML mode value; verify treats 'E' and 'R' specially,
   * returning true and then resetting or rewinding the task's list index and direction.
   */
  private char display = 'S', // 'S' (default) - display an error message,
                              // otherwise - display a message box
      mode;
  private String text;
  private final int flags = 65743;

  private ArgumentList arguments; // arguments to call prg/event
  private Expression expression; // used on verify & to set field

  /**
   * Set only through setResult, which the task definition parser's listener calls from
   * loadFromXml; hasKey reports whether it is non-null.
   */
  private TaskId result;
  private Task task;
  private Field field;

  /**
   * When true, a call-program operation into a subform first runs its server command in check-only
   * mode. It then runs on the client only if the executor's result for this operation is -1 or
   * lower.
   */
  private boolean checkByServer;

  /**
   * Passed as the copy flag to runParallel, which then queues a GlobalParamsCommand and executes
   * it before the launch properties are built.
   */
  boolean copyGlobalParams; // whether should copy global params from task
                                 // that initiated called program to called
                                 // program.
  boolean interactive;
  /**
   * Decides, for a loop block (type 97), whether execute sends the server command or just returns
   * the local block result.
   */
  private boolean execOnServer;

  private Command handler; // command for executing the operation on the server

  // condition of the operation, true by default
  private final BooleanProperty condition = new BooleanProperty(true);

  private OperDirection direction = OperDirection.COMBINE; // C-combine (default), F-forward, B-backward
  private OperFlowMode flowMode = OperFlowMode.COMBINE; // B-combine (default), F-fast, S-step

  private String title;

  private String subformControl; // name of the involved subform control

  private ExecutionType operCallMode;
  /**
   * Passed to UriLauncher when invokeOs launches a command that is not a print request.
   */
  private GuiEnums.WindowShowState showMode = GuiEnums.WindowShowState.SHOW_NORMAL; // window state of
                                                                                   // an invoked OS command
  private char image, buttons;
  private int defaultButton;
  /**
   * When set, its numeric result replaces defaultButton as the default button number in verify.
   */
  private Expression defaultButtonExpression;
  /**
   * Receives the integer answer of verify's message box through setFieldInt; a null field means
   * the answer is dropped.
   */
  private Field returnField;

  private String methodName;
  /**
   * When true, verify logs the message together with the program description, or the program name
   * if there is no description.
   */
  private boolean errorLogAppend;

  private String assemblyName;

  private Expression titleExpression;

  /**
   * Applied to the task with setRetainFocus after a call-program operation finds its subform
   * control.
   */
  private final BooleanProperty retainFocusFlag = new BooleanProperty(false);

  /**
   * Read by invokeOs, raiseEvent and describe each time they run.
   */
  private boolean isWait() {
    return waitFlag.getValue();
  }

  /**
   * Decides whether invokeOs asks the launcher to wait and whether raiseEvent blocks for a
   * response instead of queueing the event.
   */
  private final BooleanProperty waitFlag = new BooleanProperty(false);

  private final BooleanProperty syncDataFlag = new BooleanProperty(false);

  private char subtype;

  /**
   * When false, updateFieldValue always reports the change remotely and marks the field in error;
   * any XML value other than 'N' or 'Y' leaves the default true and logs an error.
   */
  private boolean undo = true;

  public TaskId getResult() {
    return result;
  }

  public ExecutionType getOperCallMode() {
    return operCallMode;
  }

  public Task getTask() {
    return task;
  }

  /** @return the arguments of the called program or raised event */
  public ArgumentList getArgs() {
    return arguments;
  }

  /** whether the operation calls a program defined by its task id */
  public boolean hasKey() {
    return result != null;
  }

  /** @return the id of the calling task */
  public String getKey() {
    return task.getTaskId();
  }

  /** @return the name of the subform control the program is called into */
  public String getPageName() {
    return subformControl;
  }

  /** @return the field receiving the called program's result */
  public Field getDataContext() {
    return returnField;
  }

  /**
   * Returns the same code as getType.
   */
  public final int getTypeCode() {
    return operationType;
  }

  /**
   * Construction alone leaves every reference field null; start fills the object from the text
   * buffer.
   */
  protected Operation() {
  }

  /**
   * Reads from the text buffer that ClientManager holds, consuming it in place. task and context
   * are assigned first because initElements and the server command creation read them. The loop
   * body is empty on purpose: processTag returns false at the closing oper tag, at an unknown tag,
   * or when there is no tag left.
   */
  protected final void start(Task task, EventHandler context) {
    XmlCursor text = ClientManager.getInstance().getTextBuffer();
    this.task = task;
    this.context = context;

    while (processTag(text, text.getTagName(), task)) {
    }
  }

  /**
   * Handles the tag under the cursor and returns whether start should keep reading. An exception
   * from the event's fillData is only printed, so parsing goes on with the next tag.
   */
  private boolean processTag(XmlCursor text, String tagName, Task task) {
    boolean processed = true;

    if (tagName != null) {
      if (tagName.equals("event")) {
        eventCommand = new RtEvent(task);
        try {
          eventCommand.fillData(text, task);
        } catch (Exception e) {
          e.printStackTrace();
        }
      } else if (tagName.equals("oper")) {
        fillData(text, task);
      } else if (tagName.equals("/oper")) {
        // end of the operation data
        text.skipTag();
        // Returning false after skipping the closing tag is what ends the loop in start.
        processed = false;
      }else if (tagName.equals("taskDefinitionId")){
        loadFromXml(text);
      } 
      else {
        // The cursor is not moved here, so the unknown tag stays in the buffer for whoever reads
        // it next.
        Logger.getInstance().errorWithTrace("There is no such tag in Operation. Insert else if to Operation.initInnerObjects for " + tagName);
        processed = false;
      }
    } else {
      processed = false;
    }
    return processed;
  }

  /**
   * endTagIndex is an absolute index into the whole buffer text, while dataStartIndex is an offset
   * from the cursor: the position of "oper" in the read text plus its four characters. Advancing
   * by it skips the tag name and leaves only the attribute list before '>'.
   */
  private void fillData(XmlCursor text, Task task) { // command

    int endTagIndex = text.getText().indexOf(">", text.getPosition());
    // When no '>' follows the cursor, nothing is consumed and only an error is logged.
    if (endTagIndex != -1 && endTagIndex < text.getText().length()) {
      int dataStartIndex = ("oper").length() + text.readText(endTagIndex).indexOf(("oper"));
      text.advance(dataStartIndex);
      String elementData = text.readText(endTagIndex);// read element part
      // tokenize the elementData where there are
      // " (the splitter) - the odd
      // tokens are the property names and the even tokens are the
      // property values
      ArrayList<String> arrData = XmlCursor.splitTokens(elementData, "\"");

      // read those element properties and init the object accordingly
      initElements(arrData, task);

      // Moves the cursor just past '>' so the next processTag sees the following tag.
      text.setPosition(endTagIndex + (">").length());
    }else{
      Logger.getInstance().errorWithTrace("in Command.FillData() out of string bounds");
    }
  }

  /**
   * Reads the tokens in name/value pairs, so arrData must hold an even count. Attribute order
   * matters: subtype recodes the type only if type came first, refreshon needs an earlier arglist
   * because arguments is null until then, and isGuiThreadExecution affects asm_url and asm_content
   * only when it appears before them.
   */
  private void initElements(ArrayList<String> arrData, Task task) {// operation

    boolean isGuiThreadExecution = false;

    // iterate over properties and values to init their items accordingly
    for (int i = 0; i < arrData.size(); i = i + 2) {

      String xmlField = arrData.get(i);
      String value = arrData.get(i + 1);

      if (xmlField.equals("type")) {
        operationType = XmlCursor.parseInteger(value);// command type.
      } else if (xmlField.equals("fld")) {
        // Uses this.task, which start sets to the same task passed in here.
        field = operParseField(value, this.task);
      } else if (xmlField.equals("exp")) {
        int expId = XmlCursor.parseInteger(value);
        expression = task.getExpressionById(expId);
      } else if (xmlField.equals("text")) {
        text = XmlCursor.unescape(value);
      } else if (xmlField.equals("mode")) {
        mode = value.charAt(0);
      } else if (xmlField.equals("subtype")) {
        subtype = value.charAt(0);
        // Block operations are recoded from their subtype: 'E' becomes 98 (block else) and 'L'
        // becomes 97 (block loop), so execute and describe never see these as type 5.
        if (operationType == 5) { // block operation
          if (subtype == 'E') // block else
            operationType = 98;
          else if (subtype == 'L') // block loop
            operationType = 97;
        }
      } else if (xmlField.equals("close")) {
        close = XmlCursor.parseInteger(value);
      } else if (xmlField.equals("end")) {
        end = XmlCursor.parseInteger(value);
      } else if (xmlField.equals("how")) {
        // Any value other than "I" makes the update non-interactive.
        interactive = value.equals("I");
      } else if (xmlField.equals("undo")) {
        if (value.charAt(0) == 'N')
          undo = false;
        else if (value.charAt(0) == 'Y')
          undo = true;
        else
          Logger.getInstance().errorWithTrace("in Operation.initElements(): No such value to the MG_ATTR_UNDO for " + value);
      } else if (xmlField.equals("display")) {
        display = value.charAt(0);
      } else if (xmlField.equals("wait")) {
        waitFlag.configure(task, value);
      } else if (xmlField.equals("retainFocus")) {
        retainFocusFlag.configure(task, value);
      } else if (xmlField.equals(("syncData"))) {
        syncDataFlag.configure(task, value);
      } else if (xmlField.equals("show")) {
        showMode = GuiEnums.WindowShowState.fromValue(XmlCursor.parseInteger(value));
      } else if (xmlField.equals("cnd")) {
        condition.configure(task, value);
      } else if (xmlField.equals("arglist")) {
        arguments = new ArgumentList();
        arguments.parseArguments(value, this.task);
      } else if (xmlField.equals("refreshon")) {
        // Relies on arglist having been parsed earlier in the same tag, since it sets the name on
        // the existing arguments object.
        arguments.setName(value.trim());
      } else if (xmlField.equals("serverid")) {
        serverId = XmlCursor.parseInteger(value);
      } else if (xmlField.equals("operCallMode")) {
        // isProgramCall compares this value against PROGRAM and SUB_TASK.
        operCallMode = ExecutionType.fromCode(value.charAt(0));
      } else if (xmlField.equals("subformCtrl")) {
        subformControl = XmlCursor.unescape(value);
      } else if (xmlField.equals("checkByServer")) {
        checkByServer = XmlCursor.parseBoolean(value);
      } else if (xmlField.equals("public_name")) {
        publicName = value;
      } else if (xmlField.equals("prgDescription")) {
        programDescription = value;
      } else if (xmlField.equals("copy_global_params")) {
        copyGlobalParams = XmlCursor.parseBoolean(value);
      } else if (xmlField.equals("execOnServer")) {
        execOnServer = XmlCursor.parseBoolean(value);
      } else if (xmlField.equals("title")) {
        title = XmlCursor.unescape(value);
      } else if (xmlField.equals("titleExp")) {
        int expId = XmlCursor.parseInteger(value);
        titleExpression = task.getExpressionById(expId);
      } else if (xmlField.equals("image")) {
        image = value.charAt(0);
      } else if (xmlField.equals("buttons")) {
        buttons = value.charAt(0);
      } else if (xmlField.equals("defaultButton")) {
        defaultButton = XmlCursor.parseInteger(value);
      } else if (xmlField.equals("defaultButtonExp")) {
        defaultButtonExpression = task.getExpressionById(XmlCursor.parseInteger(value));
      } else if (xmlField.equals("returnVal")) {
        returnField = operParseField(value, this.task);
      } else if (xmlField.equals("errorLogAppend")) {
        errorLogAppend = XmlCursor.parseBoolean(value);
      } else if (xmlField.equals("operDir")) {
        this.direction = OperDirection.fromCode(value.charAt(0));
      } else if (xmlField.equals("operFlowMode")) {
        this.flowMode = OperFlowMode.fromCode(value.charAt(0));
      }

      else if (xmlField.equals("method_name")) {// a method name in an assembly
        methodName = value;
      } else if (xmlField.equals("asm_url")) {
        assemblyName = extractCacheName(value, isGuiThreadExecution);
      } else if (xmlField.equals("asm_name")) {
        assemblyName = value;
      } else if (xmlField.equals("asm_content")) {
        loadAssembly(value, isGuiThreadExecution);
      } else if (xmlField.equals("isGuiThreadExecution")) {
        isGuiThreadExecution = XmlCursor.parseBoolean(value);
      } else {
        Logger.getInstance().errorWithTrace("There is no such tag in Operation class. Insert case to Operation.initElements for " + xmlField);
      }
    }

    // operations with a server id get a command for running them on the server
    if (serverId > -1) {
      // Needs context to be set, since the handler id is part of the command's address together
      // with the task id and server id.
      handler = CommandFactory.createOperCommandWithText
          (this.task.getTaskId(), context.getHandlerId() + "", serverId, Integer.MIN_VALUE, null);
    }
  }

  /**
   * Reads the whole element and parses it as UTF-8 bytes. The listener stores each TaskId it is
   * given into result, so if several are reported, the last one stays. Any parse failure, checked
   * ones included, is rethrown as is through sneakyThrow.
   */
  public void loadFromXml(final XmlCursor text) {
  	String xml = text.readElement();
  	TaskDefinitionParser.TaskIdListener listener = new TaskDefinitionParser.TaskIdListener() {

  		@Override
  		public void onTaskId(TaskId taskId) {
  			setResult(taskId);
  		}
  	};
  	TaskDefinitionParser parser = new TaskDefinitionParser(listener);
  	try {
  		// getBytes with a charset name declares a checked encoding exception, which the catch
  		// below also covers.
  		parser.parse(xml.getBytes(Xml.Encoding.UTF_8.toString()));
  	} catch (Exception e) {
  		throw Operation.<RuntimeException>sneakyThrow(e);
  	}
  }

  void setResult(TaskId value) {
  	result = value;
  }
  
  /**
   * The value has the form "taskNumber,fieldId", and both numbers go to task.getEntry. Any token
   * count other than two logs an error and returns null, and a non-numeric token throws
   * NumberFormatException.
   */
  public static Field operParseField(String xmlField, Task task) { // task
    Field field = null;
    // xmlFieldValue is in the format of "mgTaskNumber,mgFieldId"
    ArrayList<String> arr = XmlCursor.splitTokens(xmlField, ", ");

    if (arr.size() == 2) {
      int mgTaskNumber = Integer.parseInt(arr.get(0));
      int mgFieldId = Integer.parseInt(arr.get(1));
      // The entry must be a Field, or the cast throws ClassCastException.
      field = (Field) task.getEntry(mgTaskNumber, mgFieldId);
    } else {
      Logger.getInstance().errorWithTrace(String.format("Unknown field: '%s'", xmlField));
    }
    return field;
  }

  private boolean blockIfDone() {
    return true;
  }
  
  private boolean blockElseDone() {
    return true;
  }
  
  /**
   * Shows the text, or the expression's result, either as an error on the task's default child or
   * as a message box whose answer goes to returnField, then applies the mode. Returns true only
   * for modes 'E' and 'R', whatever the user answers.
   */
  private boolean verify() {
    boolean ret = false;

    if (mode == 'E' || mode == 'R')
      ret = true;

    String exp;

    if (expression == null) {
      exp = text;
    } else {
      // Evaluated as Unicode with a size of 255, like the title expression below.
      exp = expression.evaluate(FieldType.UNICODE, 255);
    }

    String titleExp;
    if (titleExpression == null)
      titleExp = title;
    else
      titleExp = titleExpression.evaluate(FieldType.UNICODE, 255);

    // A null message becomes empty and trailing spaces are trimmed; an empty message skips both
    // the error and the message box below, but the mode handling still runs.
    if (exp == null)
      exp = "";
    else
      exp = StringUtils.trimTrailingSpaces(exp);

    if (titleExp == null)
      titleExp = "";
    else
      titleExp = StringUtils.trimTrailingSpaces(titleExp);

    if (errorLogAppend) {
      String programEntry = ClientManager.getInstance().getPrgDescription();
      if (programEntry == null)
        programEntry = ClientManager.getInstance().getPrgName();

      Logger.getInstance().errorWithTrace(exp + ", program : " + programEntry);
    }

    // Display 'S' adds the message to the flow monitor and shows it as an error on the task's
    // default child.
    if (display == 'S') {
      if (StringHelper.isNullOrEmpty(exp) == false) {
        FlowMonitorQueue.getInstance().addInfo(exp);
        boolean startedFromStudio = ClientManager.isStartedFromStudio();
        ((Task) task.getDefaultChild()).showError(exp);
      }
    } else {// display a message box

      // Message and caption are both translated by the data manager before they are shown.
      if (StringHelper.isNullOrEmpty(exp) == false) {
        String message = ClientManager.getInstance().getDataManager().translate(exp);
        String caption = ClientManager.getInstance().getDataManager().translate(titleExp);
        int iDefaultButton = 0;
        if (defaultButtonExpression == null)
          iDefaultButton = defaultButton;
        else {
          iDefaultButton = defaultButtonExpression.evaluateResult(FieldType.NUMERIC).getNumeric().intValue();
        }

        int flags = decodeFlags(image);
        // This local int shadows the char field mode only inside this block; the mode checks after
        // the block read the field again, as does the local flags for the field of the same name.
        int mode = decodeMode(buttons);
        int icon = decodeOptions(iDefaultButton);

        // Worked example: image 'Q' gives 32, buttons 'Y' gives 3 and default button 2 gives 256,
        // so action is 3 | 256 | 32 = 291.
        int action = mode | icon | flags;

        // the message may hold "message|caption"
        if ((TextWidth.isJapanese() || TextWidth.isKorean())) {
          int separatorIndex = message.indexOf('|');
          if ((separatorIndex >= 0) && (separatorIndex < message.length())) {
            caption = message.substring(separatorIndex + 1);
            message = message.substring(0, separatorIndex);
          }
        }

        // Uses the default child's form root while its task container is not loaded, and otherwise
        // the current task's form root. formCtrl stays null when neither applies.
        FormControl formCtrl = null;
        if (!((Task) task.getDefaultChild()).getTaskContainer().getLoaded())
        {
          formCtrl = (FormControl) ((Task) task.getDefaultChild()).getFormRoot();
        }

        if (formCtrl == null && ClientManager.getInstance().getCurrentTask() != null  ) {
          formCtrl = (FormControl) ClientManager.getInstance().getCurrentTask().getFormRoot();
        }
        // queryInt's integer answer is stored in returnField; nothing is stored when returnField
        // is null.
        setFieldInt(PropertyDispatcher.queryInt(formCtrl, caption, message, action), returnField);
      }

    }

    // Mode 'E' clears a set list index to -1 and restarts the initial direction forward.
    if (mode == 'E') {
      if (task.getListIndex() > -1) {
        task.setListIndex(-1);
        task.setInitialDirection(ControlEnums.Direction.FORE);
      }
    }
    // Mode 'R' points the list index at this operation's position in the handler's chain. It flips
    // the initial direction, FORE to BACK and anything else to FORE. The current direction is
    // first set to NONE and then becomes FORE if it was BACK, or BACK if it was FORE or NONE.
    if (mode == 'R') {
      task.setListIndex(context.getChain().indexOfOp(serverId, 0));

      // reverse the initial direction
      ControlEnums.Direction tmp = task.getInitialDirection();
      task.setInitialDirection(tmp == ControlEnums.Direction.FORE ? ControlEnums.Direction.BACK
          : ControlEnums.Direction.FORE);
      tmp = task.getDirection();
      task.setDirection(ControlEnums.Direction.NONE);
      task.setDirection(tmp != ControlEnums.Direction.FORE && tmp != ControlEnums.Direction.NONE
          ? ControlEnums.Direction.FORE : ControlEnums.Direction.BACK);
    }
    return ret;

  }

  /**
   * Maps the buttons code to the value verify ORs into the message box action: 'K' 1, 'A' 2, 'Y'
   * 3, 'N' 4, 'R' 5, and 0 for any other character.
   */
  public static int decodeMode(char mode) {
    switch (mode) {
    case ('K'):
      return 1;
    case ('A'):
      return 2;
    case ('Y'):
      return 3;
    case ('R'):
      return 5;
    case ('N'):
      return 4;
    }
    return 0;
  }

  /**
   * Maps the image code to the bits verify ORs into the action; for example 'C' gives 16 and 'I'
   * gives 64, and an unknown code gives 0.
   */
  public static int decodeFlags(char image) {
    switch (image) {
    case ('E'):
      return 48;
    case ('Q'):
      return 32;
    case ('C'):
      return 16;
    case ('I'):
      return 64;
    }
    return 0;
  }

  /**
   * Only default buttons 2 and 3 add bits (256 and 512); button 1 or any other number adds
   * nothing.
   */
  public static int decodeOptions(int defButton) {
    switch (defButton) {
    case (2):
      return 256;
    case (3):
      return 512;
    }
    return 0;
  }

  /**
   * Converts the integer to the numeric storage string before setting it, then refreshes the
   * field; a null field makes this a no-op.
   */
  public static void setFieldInt(int result, Field retField) {
    if (retField != null) {
      NumericValue nv = new NumericValue();
      nv.setInt(result);
      String strValue = nv.toStorageString();
      retField.setValue(strValue, false, true, true, false);
      retField.refreshField();
    }
  }

  /**
   * Rebuilds a vector value so it fits the target field. Returns null when the source's element
   * type is incompatible with the field's effective type, leaving dst unset. A field that is not a
   * blob vector, or a failure while building the vector, throws the original exception unchanged
   * through sneakyThrow.
   */
  public static String updateVectors(Field field, String src) {
    String dst = null;

    try {
      if (field.getType() != FieldType.BLOB_VECTOR)
        throw (new Exception("in operUpdateVectors " + field.getName() + " is not of type vector"));
      if (FieldTypeChecks.areTypesCompatible(VectorType.getTypeOf(src), field.getEffectiveType())) {
        VectorType vec = new VectorType(src);
        vec.adjustToFit(field);
        dst = vec.toString();
      }
    } catch (Exception e) {
      throw Operation.<RuntimeException>sneakyThrow(e);
    }
    return dst;
  }

  // MG_OPER_INVOKE_OS
  private void invokeOs() {
    boolean waitForEvent = false;
    String exp;
    int res;

    if (expression == null)
      exp = text;
    else
      exp = expression.evaluate(FieldType.ALPHA, 2048);

    exp = ClientManager.getInstance().getPaintManager().translate(exp);

    waitForEvent = isWait();
    Holder<String> errorMessage = new Holder<String>(null);

    // The prefix check ignores case, so "PRINT:report.pdf" also goes to printPdf, which drops the
    // first six characters.
    if (exp.toLowerCase().startsWith("print:")) {
      printPdf(exp);
    }

    else {
      res = UriLauncher.launch(exp, waitForEvent, showMode, errorMessage);
      if (errorMessage.value != null) {
        ((Task) task.getDefaultChild()).showError(errorMessage.value);
        FlowMonitorQueue.getInstance().addMessage(errorMessage.value);
        Logger.getInstance().errorWithTrace(errorMessage.value);
      }

      if (field != null) {
        NumericValue retVal = new NumericValue();
        retVal.setInt(res);
        String strVal = retVal.toStorageString();
        field.setValue(strVal, false, true, true, false);
        field.refreshField();
      }
    }
  }

  /**
   * Resolves the text after "print:" through the cache path. The dialog opens only when that file
   * exists; otherwise nothing happens and no error is reported.
   */
  private void printPdf(String exp) {
    Intent intent = new Intent(CoreApplication.getInstance().currentActivity, GCPrintDialog.class);

    String filePath = CacheManager.resolveCachePath(exp.substring("print:".length()));
    //Only if the file exists we open the dialog
    if (FileUtils.exists(filePath)) {
      intent.setDataAndType(CoreApplication.getInstance().getUriFromFileProvider(intent, new File(filePath)), "application/pdf");
      intent.putExtra("title", "Google Cloud Print - XPA");
      // setFlags replaces any flags on the intent with only the read grant, so the started
      // activity can read the content URI from the file provider.
      intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      CoreApplication.getInstance().currentActivity.startActivity(intent);
    }
  }

  /**
   * Configures a duplicate of the parsed event rather than eventCommand itself. With wait, the
   * event gets the current panel and the same argument list, and its task only if the source task
   * is handled by a service. The waiting state is registered before the event is handled, and then
   * the call blocks for the response. Without wait, the event is queued with a new ArgumentList
   * built from arguments.
   */
  private void raiseEvent(Task task, boolean explicit) {

    RtEvent eventCmd = eventCommand.duplicate();
    eventCmd.updatePublicName();
    boolean isWait = isWait();
    eventCmd.setBlocking(isWait);

    // Cleared here; only the wait branch may set a task again.
    eventCmd.setTask((Task) null);

    if (isWait) {
      eventCmd.setControl((ControlNode) this.task.getCurrentPanel());
      eventCmd.setArguments(arguments);

      if (eventCmd.getSourceTask().isHandledByService()) {
        eventCmd.setTask(task);
      }

      ClientManager.getInstance().getExecutor().setWaitingFor(this.task.getTaskId(), context.getHandlerId() + "", serverId);

      ClientManager.getInstance().getExecutor().handleInternalEvent(eventCmd, explicit);

      ClientManager.getInstance().getExecutor().waitForResponse();

    } else {
      eventCmd.setArguments(new ArgumentList(arguments));
      eventCmd.setParentTask((Task) null);
      ClientManager.getInstance().getExecutor().addEvent(eventCmd);
    }

  }

  private void executeOperation(Task task) {

    executeHandler(task);

  }

  private void callProgram() {
    runParallel(task, publicName, arguments, copyGlobalParams, programDescription);
    return;
  }

  /**
   * Launches the named program in parallel by turning the execution properties into the client's
   * start arguments. An offline task only logs an error. With copy, the global params command is
   * queued and sent with only commands before the launch properties are built.
   */
  public static void runParallel(Task task, String name, ArgumentList arguments, boolean copy,
      String description) {
    if (task.isOffline()) {
      Logger.getInstance().errorWithTrace("Can't run a parallel program from an offline task");
      return;
    }

    if (copy) {
      MGData mgData = task.getTaskContainer();
      GlobalParamsCommand globalParamsCmd =
          CommandFactory.createGlobalParamsCommand();
      mgData.getDataItems().add(globalParamsCmd);

      // copying global params for launched prg
      ClientBootstrap.connectorFor(task).execute(TaskMode.ONLY_COMMANDS);
    }

    XmlProperties prop = ClientManager.getInstance().getExecutionProperties();
    // Global params are cleared before the properties are filled for the launched program.
    ClientManager.getInstance().setGlobalParams(null);
    prop.setValue("prgname", name);
    if (!StringHelper.isNullOrEmpty(description)) {
      prop.setValue("prgdescription", description);
    }
    // Marks the launch as parallel in the same property set that carries the program name and
    // arguments.
    prop.setValue("ParallelExecution", "Y");
    if (arguments != null)
      prop.setValue("arguments", arguments.format(true));

    StringBuilder params = new StringBuilder();
    try {
      prop.appendXml(params);

      // UrlEncoder.decodeUrl is a shared static switch: it is forced true for this encoding and
      // set back to false only if it was false before.
      boolean encodingState = UrlEncoder.decodeUrl;
      if (!encodingState)
        UrlEncoder.decodeUrl = true;
      String encodedProperties = UrlEncoder.encodeLogged(params.toString(), Xml.Encoding.UTF_8);
      if (!encodingState)
        UrlEncoder.decodeUrl = false;
      // the properties of the parallel program are the arguments that launch it
      ClientManager.getInstance().handleArguments(new String[] { encodedProperties });
    } catch (RuntimeException e) {
      // Any runtime failure while building or handing over the properties is shown to the user
      // instead of being thrown.
      showError(task, e.toString());
    }
  }

  /**
   * Reports one message in three places: as an error on the task's default child, in the flow
   * monitor and in the log.
   */
  private static void showError(Task task, String errMsg) {
    ((Task) task.getDefaultChild()).showError(errMsg);
    FlowMonitorQueue.getInstance().addMessage(errMsg);
    Logger.getInstance().errorWithTrace(errMsg);
  }

  private boolean isConditionMet() {
    return condition.getValue();
  }

  public final int getType() {
    return operationType;
  }

  public final int getServerId() {
    return serverId;
  }

  /**
   * Runs only when the field is virtual, the task mode is 'C', or the server command succeeds.
   * dispatchHandler is called only when neither of the first two holds, and when all three fail
   * nothing changes and the closing trace is not added.
   */
  private void updateFieldValue(Task task) {
    NumericValue finalValue = null;
    FlowMonitorQueue monitorQ = FlowMonitorQueue.getInstance();
    monitorQ.addUpdateTrace(0);

    if (field.isVirtual() || this.task.getMode() == 'C' || dispatchHandler(task)) {
      FieldType type = field.getType();
      String strValue = null;

      if (interactive) {

        // Link fields are not computed here; the server command handles them instead.
        if (field.isLinkField()) {
          executeHandler(task);
          return;
        }

        // incremental update: the current value minus the old expression value
        // plus the new expression value
        strValue = field.getValueText(true);
        NumericValue clientValue = null;

        if (strValue != null)
          clientValue = new NumericValue(strValue);

        if (this.task.getMode() != 'C') {
          // The old-values flag is set only around this evaluation and cleared right after, so the
          // later evaluation of the new value runs without it.
          this.task.setEvalOldValues(true);

          // When the field's flag is set, its original value stands in for the old expression
          // value.
          if (field.isFlagSet())
            strValue = field.getOriginalValue();
          else
            strValue = expression.evaluate(type, field.getSize());
          this.task.setEvalOldValues(false);

          NumericValue serverValue = new NumericValue(strValue);
          clientValue = NumericValue.subtract(clientValue, serverValue);

        }

        if (this.task.getMode() != 'D') {

          strValue = expression.evaluate(type, field.getSize());
          if (strValue != null) {
            NumericValue modeVal = new NumericValue(strValue);
            finalValue = NumericValue.add(clientValue, modeVal);
          }

        } else {
          finalValue = clientValue;
        }

        // If the new value evaluated to null, the field's original value is stored instead.
        if (finalValue != null) {
          strValue = finalValue.toStorageString();
        } else {
          strValue = field.getOriginalValue();
        }

      } else {
        strValue = expression.evaluate(type, field.getSize());
      }

      // A vector value is refitted to the field and may become null if the types are incompatible.
      if (type == FieldType.BLOB_VECTOR && strValue != null) {
        strValue = updateVectors(field, strValue);
      }

      // The change is reported remotely unless the field belongs to this task and undo is on; for
      // example, a field of another task or undo off both give true.
      boolean valueUpdatesRemote = (field.getTask() == this.task && undo) ? false
          : true;

      // A null value is passed with the second argument true.
      field.setValue(strValue, strValue == null ? true : false, true,
          valueUpdatesRemote, false);

      if (!undo)
        field.markError();
      field.clearFlags();
      field.refreshField();

      monitorQ.addUpdateTrace(1);
      return;
    }

  }

  // runs the handler on the server and returns whether it succeeded
  private boolean dispatchHandler(Task task) {
    boolean dispatchSucceeded = false;

    ExecOperCommand cmd = CastUtils.safeCast(ExecOperCommand.class, handler);
    cmd.setOperationLocator(this);
    cmd.setOperationMprg(task);
    dispatchSucceeded = getTask().getDataSender().execute(handler).isRoot();
    return dispatchSucceeded;
  }
    
  /**
   * The URL must contain "CACHE=" after its first character, or a RuntimeException is thrown. The
   * name is then taken from after that marker up to ".dll", so "x?CACHE=abc.dll" yields "abc". A
   * null or empty URL returns null.
   */
  private String extractCacheName(String assemblyUrl, boolean dotNetAssembly) {
    final String ASSY_PARAM_STR = "CACHE=";
    String assemblyCacheName = null;
    int nameIndx;

    if ((assemblyUrl != null) && (assemblyUrl.length() != 0)) {
      nameIndx = assemblyUrl.indexOf(ASSY_PARAM_STR);
      if (nameIndx <= 0) { // means the url is invalid and must include
                                // the asm name
        throw new RuntimeException(String.format("Invalid AssemblyURL %s",
            assemblyUrl));
      }

      nameIndx += ASSY_PARAM_STR.length();
      String assemblyCacheFullName = assemblyUrl.substring(nameIndx);
      nameIndx = assemblyCacheFullName.indexOf(".dll");
      assemblyCacheName = assemblyCacheFullName.substring(0, nameIndx);
      assemblyCacheName +=
          assemblyCacheFullName.substring(assemblyCacheFullName.length());
    }
    return assemblyCacheName;
  }

  private void loadAssembly(String xmlVal, boolean dotNetAssembly) {

    if (xmlVal != null && xmlVal.length() > 0) {

      return;
    }
  }

  private void checkAssembly() {
    if (assemblyName == null)
      return;

    if (methodName == null)
      return;
  }

  /**
   * Returns false when the operation is skipped. Otherwise it returns the result of verify or the
   * block check for those types, and true for every other type.
   */
  public final boolean execute(boolean atEvt) {
    RtEvent event = ClientManager.getInstance().getExecutor().getCurrentEvent();
    FlowMonitorQueue flowMonitor = FlowMonitorQueue.getInstance();
    Task eventTask = null;

    if (event != null) {
      eventTask = event.getTask();
    }

    // Skips the operation when isRunnable is false. The one exception is a call with atEvt false
    // for type 99 whose condition uses an expression, which runs regardless. With atEvt true, only
    // isRunnable decides.
    if (!((atEvt == false)
        && (atEvt == true || (operationType == 99 && condition
            .isUsingExpression())) || isRunnable())) {
      // Skipped operations are recorded as not executed, except loop blocks.
      if (operationType != 97) // do not flag loop ope
        flowMonitor.addFlowOperation(this, task.getFlowMode(), task.getDirection(), false);
      return false;
    }

    // do not flag loop operations and end block operations
    if (operationType != 97 && operationType != 6)
      flowMonitor.addFlowOperation(this, task.getFlowMode(), task.getDirection(), true);

    try {
      switch (operationType) {
      case 2:// verify
        return verify();
      case 5:// block if
        return blockIfDone();
      case 7: {// call program
        // A program call is chosen in this order: an assembly name only runs checkAssembly; a
        // public name with an online connection starts a parallel program; no subform control
        // sends the server command; otherwise the subform is handled below.
        ServerConnection connection = ClientBootstrap.connectorFor(this);
        if (assemblyName != null) {
          checkAssembly();
          break;
        }
        if (publicName != null && connection.isOnline()) {
          callProgram();
          break;
        }
        if (subformControl == null) {
          executeOperation(eventTask);
          break;
        }

        boolean runOnClient = false;
        // The command runs once in check-only mode and is then reset, and the executor decides; a
        // result of -1 or lower means the subform is handled on the client.
        if (checkByServer) {
          ExecOperCommand execOper = (ExecOperCommand) handler;
          MiscUtils.assertTrue(execOper != null);
          execOper.setCheckOnly(true);
          executeOperation(eventTask);
          execOper.setCheckOnly(false);

          int ret = ClientManager.getInstance().getExecutor().execute(this, true);
          if (ret <= -1) {
            runOnClient = true;
          }
        } else {
          runOnClient = true;
        }
        // On the client, an existing subform task is stopped first; if stop returns false the call
        // is canceled. Otherwise the parent's view controller is told of the link before the
        // server command runs.
        if (runOnClient) {
          ControlNode clientCtrl =
              (ControlNode) task.getForm().getControlByName(subformControl);
          if (clientCtrl != null) {
            Task subformTask = clientCtrl.getSubformData();
            if (subformTask != null) {
              if (!subformTask.stop(true, false, true, false)) { // canceled
                break;
              }
              Task parentTask = (Task) clientCtrl.getRunContext().getTaskContext();
              parentTask.getViewController().onLink(parentTask, subformTask);
            }
            if (ClientController.getFocusedControl() != null
                && ClientController.getFocusedControl().isDescendantOf(clientCtrl)) {
              task.setRetainFocus(false);
            }

            // Applied whenever the named control exists; the server command below runs even if the
            // control is not found.
            task.setRetainFocus(retainFocusFlag.getValue());
          }
          executeOperation(eventTask);
        }
        break;
      }
      case 8:// evaluate expression
        evaluateExpression();
        break;

      case 9:// update field
        updateFieldValue(eventTask);
        break;

      case 13:// invoke OS
        invokeOs();
        break;

      case 14:// raise event
        raiseEvent(eventTask, atEvt);
        break;

      case 97:// loop block
        // Without execOnServer the loop block ends locally with the block result; with it, the
        // server command runs and execute returns true.
        if (!isExecOnServer()) {
          return blockIfDone();
        }
        executeHandler(eventTask);
        break;

      case 98:// block else
        return blockElseDone();

      case 99:// run handler on server
        executeHandler(eventTask);
        break;

      default:
        Logger.getInstance().errorWithTrace("There is no such type of operation " + operationType);
        break;
      }
    } catch (Exception e) {
      throw e;
    }
    return true;
  }

  /**
   * With a field, the expression is evaluated for the field's type and size and stored, a null
   * result setting the second argument to true. Without a field, it is evaluated as a boolean and
   * the result is discarded.
   */
  private void evaluateExpression() {
    if (field != null) {
      FieldType type = field.getType();
      int picOrAlpha = field.getSize();

      String strVal = expression.evaluate(type, picOrAlpha);
      field.setValue(strVal, strVal == null ? true : false, true, true, false);
      field.refreshField();
    } else {// evaluate expression without field
      expression.evaluate(FieldType.BOOLEAN, 0);
    }

    return;
  }

  /**
   * Requires handler, which exists only when a server id was parsed. The given task is attached
   * only when this operation's task is handled by a service. The executor's exec stack and this
   * operation are attached before the command is dispatched with the task container's data items.
   */
  public final void executeHandler(Task task) {
    ExecOperCommand operCmd = (ExecOperCommand) handler;

    MiscUtils.assertTrue(operCmd != null);

    if (this.task.isHandledByService())
      operCmd.setOperationMprg(task);
    else
      operCmd.setOperationMprg((Task) null);

    operCmd.setExecStack(ClientManager.getInstance().getExecutor().getExecStack());
    operCmd.setOperationLocator(this);
    ClientManager.getInstance().dispatchAction(this.task.getTaskContainer().getDataItems(), handler,
        null, task);

    return;
  }

  protected final void setEnd(int end) {
    this.end = end;
  }

  public final int getEnd() {
    return end;
  }

  public final int getClose() {
    return close;
  }

  protected final void setClose(int close) {
    this.close = close;
  }

  public final String getTaskId() {
    return task.getTaskId();
  }

  public final String getHandlerId() {
    // Converts the handler id to a string, as it is when the server command is created.
    return context.getHandlerId() + "";
  }

  public final boolean isExecOnServer() {
    return execOnServer;
  }

  // whether the operation's flow mode setting is taken into account for the handler's event
  private boolean isFlowModeApplicable(EventHandler h) {
    Event event = h.getEvent();
    boolean applicable = true;

    switch (event.getEventType()) {
    case 'I':
      switch (event.getInternalEventCode()) {
      case 1001:
      case 1002:
      case 1003:
      case 1004:
      case 1005:
      case 1006:
      case 1008:
        applicable = false;
        break;
      default:
        break;
      }
      break;

    case 'S':
    case 'U':
      break;
    default:
      applicable = false;
      break;
    }

    return applicable;
  }

  // whether the operation's direction setting is taken into account for the handler's event
  private boolean isDirectionApplicable(EventHandler h) {
    Event event = h.getEvent();
    boolean applicable = true;

    switch (event.getEventType()) {
    case 'I':
      switch (event.getInternalEventCode()) {
      case 1001:
      case 1002:
      case 1003:
      case 1004:
      case 1008:
        applicable = false;
        break;
      default:
        break;
      }
      break;

    case 'S':
    case 'U':
      break;
    default:
      applicable = false;
      break;
    }

    return applicable;
  }

  /**
   * A false condition makes the operation not runnable. A task direction of NONE counts as FORE,
   * and a flow mode of NONE counts as STEP. Example: an operation set to FORWARD in a task moving
   * BACK does not run when the event honors direction, but runs when it does not. An operation set
   * to FAST does not run in a task with mode NONE if the event honors the flow mode.
   */
  private boolean isRunnable() {
    boolean runnable = true;
    boolean flowModeApplicable = isFlowModeApplicable(context);
    boolean directionApplicable = isDirectionApplicable(context);
    ControlEnums.Direction direction = task.getDirection();
    ControlEnums.StepMode mode = task.getFlowMode();

    if (isConditionMet()) {
      if (direction == ControlEnums.Direction.NONE) {
        direction = ControlEnums.Direction.FORE;
      }
      if (mode == ControlEnums.StepMode.NONE) {
        mode = ControlEnums.StepMode.STEP;
      }

      boolean dirRun = true;
      if (directionApplicable) {
        switch (this.direction) {
        case COMBINE:
          dirRun = true;
          break;
        case FORWARD:
          dirRun = (direction == ControlEnums.Direction.FORE) ? true : false;
          break;
        case BACKWARD:
          dirRun = (direction == ControlEnums.Direction.BACK) ? true : false;
          break;
        default:
          dirRun = false;
          break;
        }
      } else {
        dirRun = true;
      }

      boolean modRun = false;
      if (dirRun) {
        if (!flowModeApplicable) {
          modRun = true;
        } else {
          switch (this.flowMode) {
          case COMBINE:
            modRun = true;
            break;
          case FAST:
            modRun = (mode == ControlEnums.StepMode.FAST) ? true : false;
            break;
          case STEP:
            modRun = (mode == ControlEnums.StepMode.STEP) ? true : false;
            break;
          default:
            modRun = false;
            break;
          }
        }
      } else {
        modRun = false;
      }

      if (modRun && dirRun) {
        runnable = true;
      } else {
        runnable = false;
      }
    } else {
      runnable = false;
    }

    return runnable;
  }

  /**
   * Appends a short text for the type code. Types 8 and 9 read expression, and type 9 also reads
   * field, so both must have been parsed. Raise event with wait on ends in " (Wait={ Y})".
   */
  public final void describe(StringBuilder sb) {
    switch (operationType) {
    case 2:
      sb.append("Verify: ");
      if (expression == null) {
        sb.append(text);
      } else {
        sb.append("Exp #").append(expression.getId());
      }
      break;

    case 5:
      sb.append("Block If");
      break;

    case 6:
      sb.append("End Block");
      break;

    case 7:
      sb.append("Call program");
      break;

    case 8:
      sb.append("Evaluate Exp #").append(expression.getId());
      break;

    case 9:
      sb.append("Update " + field.getVarName() + " with Exp #" + expression.getId());
      break;

    case 13:
      sb.append("Invoke OS");
      break;

    case 14:
      sb.append("Raise Event:");
      eventCommand.appendName(sb);
      sb.append(" (Wait={ ").append(isWait() ? 'Y' : 'N').append("})");
      break;

    case (97):
      sb.append("Block Loop");
      break;

    case 98:
      sb.append("Block Else");
      break;

    case (99):
      sb.append("Run server-side operation");
      break;

    default:
      sb.append("<<Unknown Operation Code {" + operationType + "0}>>");
      break;
    }
  }
  
  public ArgumentList getArguments() {
    return arguments;
  }

  
  public Field getField() {
    return field;
  }
  
  public String getSubformControl() {
    return subformControl;
  }

  /**
   * True only for type 7 with call mode PROGRAM or SUB_TASK; a null call mode gives false.
   */
  public boolean isProgramCall() {
    if (
        getType() == 7 && 
        (getOperCallMode() == ExecutionType.PROGRAM || getOperCallMode() == ExecutionType.SUB_TASK)
    ){
        return true;
    }
    return false;
  }

  // throws a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  /**
   * Maps the operFlowMode characters to constants: 'B' combine, 'F' fast, 'S' step. fromCode
   * returns null for any other character, because SparseArray.get returns null for an absent key.
   */
  private enum OperFlowMode {
    COMBINE {
      public final int asciiValue(){
        return 'B';
      }      
    },
    FAST  {
      public final int asciiValue(){
        return 'F';
      }      
    },
    STEP  {
      public final int asciiValue(){
        return 'S';
      }      
    };
    
    
    public abstract int asciiValue();
    
    /**
     * Filled once in the static block below, after all constants exist, keyed by each constant's
     * character code.
     */
    private static final SparseArray<OperFlowMode> codeLookup = new SparseArray<OperFlowMode>();

    static {
        for (OperFlowMode opFlowMode : OperFlowMode.values()) {
          codeLookup.put(opFlowMode.asciiValue(), opFlowMode);
        }
    }
    
    public static OperFlowMode fromCode(int c){
      return codeLookup.get(c);
    }       
  }
  
  /**
   * Maps the operDir characters to constants: 'C' combine, 'F' forward, 'B' backward. 'B' means
   * backward here but combine in OperFlowMode, and fromCode returns null for any unknown
   * character.
   */
  private enum OperDirection {
    COMBINE {
      public final int asciiValue(){
        return 'C';
      }      
    },
    FORWARD  {
      public final int asciiValue(){
        return 'F';
      }      
    },
    BACKWARD  {
      public final int asciiValue(){
        return 'B';
      }      
    };
    
    
    public abstract int asciiValue();
    
    private static final SparseArray<OperDirection> codeLookup = new SparseArray<OperDirection>();

    static {
      for (OperDirection direction : OperDirection.values()) {
        codeLookup.put(direction.asciiValue(), direction);
      }
    }
    
    public static OperDirection fromCode(int c){
      return codeLookup.get(c);
    }       
  }
}
