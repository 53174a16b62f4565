package com.torrazo.richclient.expression;

import android.util.SparseArray;
import android.util.Xml;
import com.prirara.java.elemnts.StringHelper;
import com.torrazo.http.UrlEncoder;
import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.cache.DataView;
import com.torrazo.richclient.cache.Field;
import com.torrazo.richclient.command.CommandFactory;
import com.torrazo.richclient.command.DataviewToDatasourceCommand;
import com.torrazo.richclient.command.DbDeleteCommand;
import com.torrazo.richclient.command.DbDisconnectCommand;
import com.torrazo.richclient.command.SqlExecuteCommand;
import com.torrazo.richclient.control.ControlNode;
import com.torrazo.richclient.control.FormControl;
import com.torrazo.richclient.datasource.definition.DbField;
import com.torrazo.richclient.event.RtEvent;
import com.torrazo.richclient.data.Task;
import com.torrazo.richclient.files.ScopeNode;
import com.torrazo.richclient.files.Trace;
import com.torrazo.richclient.files.XmlProperties;
import com.torrazo.richclient.communication.CacheManager;
import com.torrazo.richclient.communication.CacheStatistics;
import com.torrazo.support.FieldTypes.FieldType;
import com.torrazo.support.Logger;
import com.torrazo.support.database.StorageType;
import com.torrazo.support.TextEncoding;
import com.torrazo.unipaas.management.data.NumericValue;
import com.torrazo.unipaas.management.data.VectorType;
import com.torrazo.unipaas.management.gui.ControlProperty;
import com.torrazo.unipaas.management.task.TaskInfo;

public class ExpressionEvaluator extends
                                 com.torrazo.unipaas.management.expression.ExpressionEvaluator {

  private static int callDepth = 0;

  private class IntPair {
    public int length;

    public IntPair(int length) {
      this.length = length;
    }

    public IntPair() {
    }

    public IntPair(int count, int length) {
      this.length = length;
      this.count = count;
    }

    public int count = 0;

  }


  private void login(ExpressionValue returnValue, ExpressionValue userIdValue,
                     ExpressionValue passwordValue, ExpressionValue onlineValue,
                     ExpressionValue skipAuthValue) {
    String userId = userIdValue.getText();
    String password = passwordValue.getText();
    String online = onlineValue.getText();
    boolean skipAuth = skipAuthValue.isBoolValue();

    returnValue.setType(FieldType.BOOLEAN);
    returnValue.setBoolValue(false);
    XmlProperties prop = ClientManager.getInstance().getExecutionProperties();

    prop.write(online, Xml.Encoding.UTF_8.toString());
    prop.addTag("debugclient");
    prop.addTag("localid");
    prop.setValue("userName", userId);
    prop.setValue("password", password);
    // no user name: ask to skip authentication
    if(StringHelper.isNullOrEmpty(userId))
      prop.addTag("SkipAuthentication");

    StringBuilder propBuffer = new StringBuilder();
    prop.appendXml(propBuffer);
    String propString = UrlEncoder.encodeLogged(propBuffer.toString(), Xml.Encoding.UTF_8);

    try {
      Trace.write(propString);
      if (!skipAuth) {
        Task task = context.getDefaultChild() != null ? (Task)context.getDefaultChild() : context;
        ClientManager.getInstance().getExecutor().startTask((TaskInfo)task, 14);
      }
    } catch (Exception e) {
      Logger.getInstance().error(e);
    }
  }


  private static void getDebugFlag(ExpressionValue returnValue) {
    returnValue.setType(FieldType.BOOLEAN);
    returnValue.setBoolValue(ClientManager.debugEnabled);
  }


  private void getSessionStatistics(ExpressionValue returnValue) {
    returnValue.setType(FieldType.ALPHA);
    CacheStatistics cs = CacheManager.getInstance().getStatistics();
    long fetches = cs.getFetchCount();
    long rereads = cs.getRereadCount();
    // the second value is the larger of the fetch and reread counts
    long maxFetches = (rereads > fetches) ? rereads : fetches;
    String statisticsStr = String.format("%d,%d,%d,%d,%d,%d,%d,%f,%f", cs.getRequestCount(), maxFetches,
        cs.getHitCount(), rereads, cs.getElapsedTime(), cs.getCompressedUploadKb(),
        cs.getCompressedDownloadKb(), cs.getUploadSavingPercent(), cs.getDownloadSavingPercent());
    returnValue.setText(statisticsStr);
    Logger.getInstance().logServer("ClientSessionStatisticsGet() activated: " + returnValue.getText());
  }


  private void copyIfTrue(ExpressionValue returnValue, ExpressionValue destinationValue,
                          ExpressionValue sourceValue) {
    if (destinationValue.isBoolValue())
      returnValue.copyFrom(sourceValue);
  }


  private void fillTaskMarker(ExpressionValue returnValue, ExpressionValue levelIndexValue) {
    int levelIndex = levelIndexValue.getNumeric().getIntValue();

    if ((levelIndex >= 0 && levelIndex < context.getLevelIndex(false)) || levelIndex == 500000) {
      Task task = ((Task)getControl(levelIndex));
      if (task != null)
        returnValue.setText(task.isMainProgram() ? "MC" : "C");
      else
        returnValue.setText(" ");
    }
    returnValue.setType(FieldType.ALPHA);
  }


  private void getCurrentRowCount(ExpressionValue returnValue) {
    setNumericValue(returnValue, ClientManager.getInstance().getStateManager().getCurrentValue(),
        FieldType.NUMERIC);
  }


  private void getTaskName(ExpressionValue returnValue) {
    String name = ClientManager.getInstance().getStateManager().getStateName(context.getProgramIndex());
    returnValue.setText(name);
    returnValue.setType(FieldType.ALPHA);
  }


  private static boolean isBlobVectorValid(ExpressionValue value) {
    if (value == null || value.getType() != FieldType.BLOB_VECTOR)
      return false;
    return VectorType.isValidFormat(value.getText());
  }

  /**
   * @param type
   * @return the type code; 'B' for blob types and 'L' for boolean
   */
  private static char charCodeFor(FieldType type) {
    char rc = (char)type.getCode();
    if (type == FieldType.BLOB || type == FieldType.BLOB_VECTOR)
      rc = 'B';
    else if (type == FieldType.BOOLEAN)
      rc = 'L';
    return rc;
  }


  @Override
  protected TaskInfo getTaskInfo() {
    return ClientManager.getInstance().getCurrentTask();
  }


  @Override
  protected boolean dispatchEvent(TaskInfo taskInfo, ControlProperty expProperty, int repeatCount) {
    Task curTask = (Task)taskInfo;
    ControlNode node;
    DataView dv;

    if (expProperty == null)
      return false;
    dv = (DataView)curTask.getDataView();
    node = (ControlNode)expProperty;
    int rowIndex = curTask.getRunContext().getSelectedRow();

    boolean isSubform = expProperty.isSelectable();
    if (isSubform && repeatCount > 0) {
      curTask.getRunContext().flushRows();
      int currRec = dv.getPosValue();
      int reqRec = currRec + repeatCount - 1;

      if ((reqRec - currRec - 1) >= curTask.getRunContext().getVisibleRowCount()) {
        return false;
      }

      if (curTask.getRunContext().isRowValidated(reqRec)) {
        rowIndex = reqRec;
      } else {
        return false; // the required row is not validated
      }
    }

    if(node.canShow()){
      boolean searchInMap = true;

      if (node.isSubform() || node.isFrameForm()) {

        FormControl form = null;

        if (node.isSubform()) {
          if (node.getSubformData() == null) {
            searchInMap = false;
          } else {
            form = (FormControl)node.getSubformData().getFormControl();
          }
        } else {
          form = (FormControl)node.getFormControl();
        }
        if (searchInMap) {
          node = form.getControlNode();
        }
      }

      if (node != null && searchInMap) {
        RtEvent event = new RtEvent(node, rowIndex);
        event.setEventCode(2001);
        ClientManager.getInstance().getExecutor().addEvent(event);
        return true;
      }
    }
    return false;
  }

  @Override
  protected String resolveString(String stringValue) {
    return ClientManager.getInstance().getPaintManager().resolveString(stringValue);
  }

  private enum FileInfoField {
    
    FI_Name(1), FI_Path(2), FI_FullName(3), FI_Attributes(4), FI_Size(5), FI_CDate(6), FI_CTime(
        7), FI_MDate(8), FI_MTime(9), FI_ADate(10), FI_ATime(11);

    private int code;
    private static SparseArray<FileInfoField> idMap = null;

    private static SparseArray<FileInfoField> getIdMap() {
      if (idMap == null) {
        // avoid synchronizing each time
        synchronized (FileInfoField.class) {
          // check again to see whether it was instantiated while waiting for synchronization
          if (idMap == null) {
            idMap = new SparseArray<FileInfoField>();
          }
        }
      }
      return idMap;
    }

    private FileInfoField(int c) {
      this.code = c;
      getIdMap().put(code, this);
    }

    public static FileInfoField fromCode(int code) {
      return getIdMap().get(code);
    }
  }
  
  private void getRecordPresence(ExpressionValue recNameValue, ExpressionValue returnValue) {
    String recName = recNameValue.getText();
    Task task = getContext();
    DbDisconnectCommand command = CommandFactory.createHandlerCommand(recName);
    ScopeNode result = task.getDataSender().getCommandQueue().sendCommand(command);
    returnValue.setType(FieldType.BOOLEAN);
    returnValue.setBoolValue(result.isRoot());
  }

  /**
   * copies data from data view updates data source
   */
  private void dataViewToDataSource(ExpressionValue returnValue, ExpressionValue levelValue,
                                    ExpressionValue dataViewNameValue,
                                    ExpressionValue recordIndexValue,
                                    ExpressionValue offsetValue, ExpressionValue dataSourceNameValue) {
    Task task = null;

    returnValue.setBoolValue(false);
    int lev = levelValue.getNumeric().getIntValue();
    
    returnValue.setType(FieldType.BOOLEAN);
    if (lev >= 0) {
      task = ((Task)getControl(lev));
      if (task != null) {
        // the data view is sent only for a task with a main data source
        if (((DataView)task.getDataView()).hasMainTable()) {
          String dataViewName = dataViewNameValue.getText();
          dataViewName = dataViewName.trim();
          if (StringHelper.isNullOrEmpty(dataViewName)){
            // if not set, then data view name is all the fields names
            for (int index = 0; index < task.getDataView().getFieldsTab2().getCount(); index++) {
              if (index != 0)
                dataViewName += ",";
              dataViewName += task.getDataView().getFieldsTab2().getField(index).getVarNameOrEmpty();
            }
          }

          int lineIndex = recordIndexValue.getNumeric().getIntValue();
          String userProgram = offsetValue.getText();
          String dataSourceName = dataSourceNameValue.getText();
          dataSourceName = dataSourceName.trim();
          String dataBaseMapName = StringHelper.isNullOrEmpty(dataSourceName) ? dataViewName : dataSourceName;

          DataviewToDatasourceCommand command = CommandFactory.createDatasourceCommand(getContext().getTaskId(), lev, dataViewName, lineIndex, userProgram, dataBaseMapName);
          if (task.getDataSender().execute(command).isRoot())
            returnValue.setBoolValue(true);

        } else {
          Logger.getInstance().errorWithTrace("DataViewToDataSource - Task doesn\u2019t have main data source.");
          ClientManager.getInstance().setApplicationUrl("DataViewToDataSource - Task doesn\u2019t have main data source.");
          return;
        }
      }
    }

    if (task == null) {
      Logger.getInstance().errorWithTrace("DataViewToDataSource - Invalid generation specified.");
      ClientManager.getInstance().setApplicationUrl("DataViewToDataSource - Invalid generation specified.");
    }
  }

  private void checkTaskDefinition(ExpressionValue taskIdValue, ExpressionValue groupValue,
      ExpressionValue returnValue) {

    int taskId = taskIdValue.getNumeric().getIntValue();
    String groupName = groupValue.getText();
    groupName = groupName.trim();
    Task task = getContext();
    DbDeleteCommand command = CommandFactory.createGroupCommand(taskId, groupName.trim());
    ScopeNode result = task.getDataSender().getCommandQueue().sendCommand(command);
    returnValue.setType(FieldType.BOOLEAN);
    returnValue.setBoolValue(result.isRoot());

  }

  private void executeRequest(ExpressionValue callNameValue, ExpressionValue isProcedureValue,
 ExpressionValue returnValueValue,
      ExpressionValue[] valueParameters) {

    String callName = callNameValue.getText();
    String isProcedure = isProcedureValue.getText();
    Task task = context; // get current task
    // the parameter fields, their field types and their database field definitions,
    // the last two are passed to the command
    Field[] params = new Field[valueParameters.length];
    FieldType[] sqlCmdV = new FieldType[valueParameters.length];
    DbField[] sqlCmdT = new DbField[valueParameters.length];

    if (valueParameters.length > 0) {
      int paramIndex = 0;

      while (paramIndex < valueParameters.length && valueParameters[paramIndex].getNumeric() != null) {
        int paramNumber = valueParameters[paramIndex].getNumeric().getIntValue();
        params[paramIndex] = getFieldByIndex(paramNumber);
        sqlCmdV[paramIndex] = params[paramIndex].getFieldType();
        sqlCmdT[paramIndex] = new DbField();
        sqlCmdT[paramIndex].setComment(params[paramIndex].getName());
        sqlCmdT[paramIndex].setDisplayName(params[paramIndex].getDisplayName());
        // a name containing a dot gets offset 1
        if (sqlCmdT[paramIndex].getComment() != null && sqlCmdT[paramIndex].getComment().contains(".")) {
          sqlCmdT[paramIndex].setOffset(1);
        }
        if (params[paramIndex].getStorage() != null) {
          switch (params[paramIndex].getStorage()) {
            case BLOB:
              sqlCmdT[paramIndex].setType(StorageType.BLOB);
              sqlCmdT[paramIndex].setDataType(TextEncoding.BINARY);
              break;
            case ANSI_BLOB:
              sqlCmdT[paramIndex].setType(StorageType.ANSI_BLOB);
              sqlCmdT[paramIndex].setDataType(TextEncoding.ANSI);
              break;
            case UNICODE_BLOB:
              sqlCmdT[paramIndex].setType(StorageType.UNICODE_BLOB);
              sqlCmdT[paramIndex].setDataType(TextEncoding.UNICODE);
              break;
            default:
              break;
          }
        }
        paramIndex++;
      }
    }

    // create command
    SqlExecuteCommand command = CommandFactory.createTaskCommand(callName, isProcedure, sqlCmdV, sqlCmdT);
    ScopeNode result = task.getDataSender().getCommandQueue().sendCommand(command);

    // copy the values held by the command after the call back into the parameter fields
    Object[] paramValues = ((SqlExecuteCommand)command).paramValues;
    for (int paramIndex = 0; paramIndex < paramValues.length; paramIndex++) {
      String curParam = paramValues[paramIndex] == null ? null : paramValues[paramIndex].toString();
      boolean isDC = params[paramIndex].getTask() != this.context
          || ((Task)params[paramIndex].getTask()).getMenuPath().equals("RS");
      params[paramIndex].setValue(curParam, paramValues[paramIndex] == null, true, isDC, false);
      params[paramIndex].refreshField();
    }

    returnValueValue.setType(FieldType.BOOLEAN);
    returnValueValue.setBoolValue(result.isRoot());

  }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
   * Parameter type codes, each mapped to a Java class and read from or written to an
   * expression value.
   */
  private enum SignatureType {
    CHAR('1'),
    SHORT('2'),
    LONG('4'),
    FLOAT('F'),
    DOUBLE('8'),
    VOID('0'),
    STRING('A'),
    BOOLEAN('B');

    private static SparseArray<SignatureType> codeMap = null;
    private char code;

    private static SparseArray<SignatureType> getCodeMap() {
      if (codeMap == null) {
        // avoid synchronizing each time
        synchronized (SignatureType.class) {
          // check again to see whether it was instantiated while waiting for synchronization
          if (codeMap == null) {
            codeMap = new SparseArray<SignatureType>();
          }
        }
      }
      return codeMap;
    }

    SignatureType(char c) {
      code = c;
      getCodeMap().put(c, this);
    }

    public Class<?> toJavaClass() {
      Class<?> javaClass = null;
      switch (code) {
      case '1':
        javaClass = Character.TYPE;
        break;
      case '2':
        javaClass = Short.TYPE;
        break;
      case '4':
        javaClass = Integer.TYPE;
        break;
      case '8':
        javaClass = Double.TYPE;
        break;
      case 'F':
        javaClass = Float.TYPE;
        break;
      case 'A':
        javaClass = String.class;
        break;
      case 'B':
        javaClass = Boolean.TYPE;
        break;
      case '0':
        javaClass = java.lang.Void.TYPE;
        break;
      }
      return javaClass;
    }

    public Object readValue(ExpressionValue paramValue) {
      Object javaValue = null;
      switch (code) {
      case '0':
        break;
      case '1':
        javaValue = paramValue.getText().charAt(0);
        break;
      case '2':
        javaValue = (short)paramValue.getNumeric().getIntValue();
        break;
      case '4':
        javaValue = paramValue.getNumeric().getIntValue();
        break;
      case '8':
        javaValue = paramValue.getNumeric().getDoubleValue();
        break;
      case 'F':
        javaValue = (float)paramValue.getNumeric().getDoubleValue();
        break;
      case 'A':
        javaValue = paramValue.getText();
        break;
      case 'B':
        javaValue = paramValue.isBoolValue();
        break;
      }

      return javaValue;
    }

    public void writeValue(Object javaValue, ExpressionValue paramValue) {
      switch (code) {
      case '0':
        paramValue.setType(FieldType.NONE);
        break;
      case '1':
        paramValue.setType(FieldType.UNICODE);
        paramValue.setText(Character.toString(((Character)javaValue).charValue()));
        break;
      case '2':
      case '4':
        paramValue.setType(FieldType.NUMERIC);
        NumericValue numericValue = new NumericValue();
        numericValue.setValue(((Integer)javaValue).intValue());
        paramValue.setNumeric(numericValue);
        break;
      case '8':
      case 'F':
        paramValue.setType(FieldType.NUMERIC);
        paramValue.setNumeric(NumericValue.fromDouble(((Double)javaValue).doubleValue()));
        break;
      case 'A':
        paramValue.setType(FieldType.UNICODE);
        paramValue.setText((String)javaValue);
        break;
      case 'B':
        paramValue.setType(FieldType.BOOLEAN);
        paramValue.setBoolValue(((Boolean)javaValue).booleanValue());
        break;
      }
    }

    public static SignatureType fromCode(char code) {
      return getCodeMap().get(code);
    }

  }

  public static class EvaluationException extends Exception {
    private FieldType errorType = FieldType.NONE;

    public EvaluationException(FieldType type) {
      errorType = type;
    }

    protected FieldType getErrorType() {
      return errorType;
    }
  }

  private static class ShortBufferReader {
    private short[] data;
    private int position;
    private boolean bigEndian = true;
    private boolean enabled;
    private boolean trackingEnabled;

    public ShortBufferReader(short[] buff, boolean enabled) {
      data = new short[buff.length];

      for (int i = 0; i < buff.length; i++)
        data[i] = buff[i];

      trackingEnabled = enabled;
      bigEndian = ClientManager.getInstance().getStateManager().isBigEndian();
    }

    protected void enable() {
      if (trackingEnabled)
        enabled = true;
    }

    protected void disable() {
      if (trackingEnabled)
        enabled = false;
    }

    protected boolean isEnabled() {
      return enabled;
    }

    public int readByte() {
      int value = data[position] >= 0 ? data[position] : 256 + data[position];
      ++position;
      return value;
    }

    public int readUint16() {
      int arg1 = data[position] >= 0 ? data[position] : 256 + data[position];
      ++position;
      int arg2 = data[position] >= 0 ? data[position] : 256 + data[position];
      ++position;
      int result = bigEndian ? (int)combineBytes((short)arg2, (short)arg1)
          : (int)combineBytes((short)arg1, (short)arg2);
      return result;
    }

    public int readUint32() {
      int b1 = data[position] >= 0 ? data[position] : 256 + data[position];
      ++position;
      int b2 = data[position] >= 0 ? data[position] : 256 + data[position];
      ++position;
      int b3 = data[position] >= 0 ? data[position] : 256 + data[position];
      ++position;
      int b4 = data[position] >= 0 ? data[position] : 256 + data[position];
      ++position;
      return bigEndian ? packInt(b4, b3, b2, b1) : packInt(b1, b2, b3, b4);
    }

    public String readString(int length, boolean moveForward, boolean isUnicode) {
      String result;

      if (!isUnicode) {
        char[] chars = new char[data.length];

        for (int i = 0; i < data.length; i++) {
          char ch = (char)((data[i] > 0) ? data[i] : 255 - data[i]);
          chars[i] = ch;
        }
        result = new String(chars, position, length);
      } else {
        byte[] byteArr = new byte[2 * length];
        int incBy = !bigEndian ? 2 : 1;

        for (int i = position; i < position + 2 * length; i += incBy) {
          if (!bigEndian) {
            byteArr[(i - position)] = (byte)data[i + 1 + 0];
            byteArr[(i + 1 - position)] = (byte)data[i + 0];
          } else {
            byteArr[(i - position)] = (byte)data[i + 0];
          }
        }

        try {
          result = (byteArr.length == length) ? new String(byteArr, 0, byteArr.length,
              "ISO_8859_1") : new String(byteArr, 0, byteArr.length, "UTF-16LE");
        } catch (Exception e) {
          Logger.getInstance().error(e);
          result = "";
        }

        length = 2 * length;
      }

      if (moveForward)
        position += length;

      return result;
    }

    private void skipHeader() {
      position += 4;
    }

    public int readOpcode() {
      short[] arr = {bigEndian ? data[position] : data[position + 1],
                     bigEndian ? data[position + 1] : data[position]};
      int intValue = ((arr[1] >= 0 ? arr[1] : 256 + arr[1]) << 8) | (arr[0] >= 0 ? arr[0] : 256 + arr[0]);
      position += 2;
      skipHeader();
      return intValue;
    }

    public int readInt16() {
      int intValue = (((data[position + (bigEndian ? 1 : 0)] >= 0 ? data[position
          + (bigEndian ? 1 : 0)] : 256 + data[position + (bigEndian ? 1 : 0)]) << 8) | (data[1 - (bigEndian ? 1
          : 0) + position] >= 0 ? data[1 - (bigEndian ? 1 : 0) + position]
          : 256 + data[1 - (bigEndian ? 1 : 0) + position]));
      position += 2;
      return intValue;
    }

    public NumericValue readBlob(int length, boolean moveForward) {
      NumericValue val = new NumericValue(data, position, length);

      if (moveForward)
        position += length;

      return val;
    }

    // skips one instruction together with all the instructions that are its operands
    public void skipInstructions() {
      int tmpPos;
      int opsToSkip = 1;

      while (opsToSkip > 0) {
        --opsToSkip;
        int opcode = readOpcode();

        switch (opcode) {
        case 1:
          position += 6;
          break;

        case 2:
          position += 6;
          break;

        case 3:
        case 4:
          tmpPos = readUint32();
          position += tmpPos * 2;
          tmpPos = readUint32();
          position += tmpPos;
          break;

        case 5:
        case 6:
        case 7:
        case 10:
        case 12:
        case 243:
          tmpPos = readUint16();
          position += tmpPos;
          break;

        case 8:
          position += 2;
          break;

        case 9:
        case 11:
          tmpPos = readUint16();
          position += tmpPos;
          tmpPos = readUint16();
          position += tmpPos;
          break;

        case 165:
          tmpPos = readUint16();
          position += tmpPos;
          tmpPos = readUint16();
          position += tmpPos;
          break;

        case 236:
          position += 6;
          break;

        case 485:
          tmpPos = readUint16();
          position += tmpPos;
          break;

        case 495:
          tmpPos = readUint16();
          position += tmpPos;
          break;

        default:
          // the operands of other opcodes are instructions to skip as well
          ExpressionReader.OpcodeInfo opInfo = ExpressionReader.opcodes[opcode];
          if (opInfo.operandCount < 0) { // variable no. of args
            int numOperands = readByte();
            opsToSkip += numOperands;
          } else {
            opsToSkip += opInfo.operandCount;
          }
          break;
        }
      }
    }
  }

}
