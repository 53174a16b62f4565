package com.torrazo.richclient.expression;

import android.util.SparseArray;
import com.prirara.java.elemnts.StringHelper;
import com.torrazo.support.FieldTypes;
import com.torrazo.support.FieldTypes.FieldType;
import com.torrazo.support.Logger;
import com.torrazo.support.StringUtils;
import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.argument.ArgumentList;
import com.torrazo.richclient.cache.DataView;
import com.torrazo.richclient.cache.Record;
import com.torrazo.richclient.dataview.DataOperation;
import com.torrazo.richclient.command.CommandFactory;
import com.torrazo.richclient.command.DataviewCommand;
import com.torrazo.richclient.control.ControlNode;
import com.torrazo.richclient.control.FormControl;
import com.torrazo.richclient.data.Task;
import com.torrazo.richclient.event.EventHandler;
import com.torrazo.richclient.event.EventHandlerPosition;
import com.torrazo.richclient.event.RtEvent;
import com.torrazo.richclient.files.FileUtils;
import com.torrazo.richclient.session.ControlFactory;
import com.torrazo.richclient.session.ServerConnection;
import com.torrazo.richclient.cache2.CacheManager;
import com.torrazo.unipaas.PropertyDispatcher;
import com.torrazo.unipaas.management.data.BlobType;
import com.torrazo.unipaas.management.data.NumericValue;
import com.torrazo.unipaas.management.data.RowOperation;
import com.torrazo.unipaas.management.data.VectorType;
import com.torrazo.unipaas.management.gui.FieldFormatter;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Stack;

public class ExpressionEvaluator extends com.torrazo.unipaas.management.expression.ExpressionEvaluator {

	public static class EvaluationException extends Exception {
		private FieldType errorType = FieldType.NONE;

		public EvaluationException(FieldType errorType) {
			this.errorType = errorType;
		}

		protected FieldType getErrorType() {
			return errorType;
		}
	}

	private Character[] delimiters;

	private int findFieldIndex(String list, String fieldDelimiter, String value) {
		String delim = StringHelper.trimTrailing(fieldDelimiter, delimiters);
		String lst = StringHelper.trimTrailing(list, delimiters);
		lst = delim + lst + delim; // With enclosing field delimiters, we identify first/last fields as
									// fully qualified
		int fieldIndex = 0;

		String theValue = null;

		if (value != null) {
			theValue = StringHelper.trimTrailing(value, delimiters);
		}

		if (theValue != null) {
			String key = delim + theValue + delim; // This is the exact field value surrounded by delimiters,
													// rather than pure string index lookup
			int index = lst.indexOf(key);

			// If not found, the default 0 will be returned
			if (index != -1) {
				fieldIndex = (countOccurrences(lst.substring(0, index + delim.length()), delim) - 1);
			}
		}

		return fieldIndex;
	}

	private class IntPair {
		public int count = 0;
		public int length;

		public IntPair() {
		}

		public IntPair(int length) {
			this.length = length;
		}

		public IntPair(int count, int length) {
			this.length = length;
			this.count = count;
		}
	}

	private int countOccurrences(String text, String key) {
		String trimmedKey = StringHelper.trimTrailing(key, delimiters);
		String trimmedText = StringHelper.trimTrailing(text, delimiters);
		int len = trimmedKey.length();
		int found = 0;

		if (text != null && text.length() != 0) {
			// Iterate over the whole text (with no trailing padding), and
			// keep testing for a match at incremental positions
			int position = trimmedText.indexOf(trimmedKey, 0);
			found = 1;

			while (position >= 0) {
				position = trimmedText.indexOf(trimmedKey, position + len);
				found++;
			}
		}

		return found;
	}

	private void getLength(ExpressionValue dst, ExpressionValue src) {
		int len = 0;

		switch (src.getType()) {
		case BLOB_VECTOR:
			len = (int) VectorType.sizeOf(src.getText()); // Narrowed to a 32bit int
			break;

		case BLOB:
			len = BlobType.getPrefixSize(src.getText());
			break;

		default:
			break;
		}

		dst.setType(FieldTypes.FieldType.NUMERIC);
		dst.setNumeric(new NumericValue());
		dst.getNumeric().setValue(len);
	}

	
	private void getBooleanSetting(ExpressionValue dst) {
		Task task = ClientManager.getInstance().getExecutor().getCurrentTask() != null ? ClientManager
				.getInstance().getExecutor().getCurrentTask() : context;

		dst.setType(FieldTypes.FieldType.BOOLEAN);
		dst.setBoolValue(task.getProgramIndex() != 0);
	}

	

	private void fillFromSearch(String expressionName, ExpressionValue[] arguments, ExpressionValue dst, FieldType expectedResultType) {
		EventHandlerPosition position;
		EventHandler handler;

		// Create an event to look up a matching event handler
		RtEvent event = new RtEvent(this.context);
		event.setEventMode('F');
		event.setName(expressionName);
		
		// Search event tree
		position = new EventHandlerPosition();
		position.start(event);	
		handler = position.getNext();
		
		Boolean evaluated = false;
		ExpressionValue fromHandler = null;		
		if ((handler != null) && handler.matchesTypes(arguments)) {
			Task callingTask = (Task) handler.getTask().getParentTask();
			
			// A task that is its own parent adopts the event's task as creator
			if (((handler.getTask())) == ((Task) handler.getTask().getParentTask())) {
				handler.getTask().adoptCreator(event.getTask());
			}

			event.setDataContext(new ArgumentList(arguments));

			ClientManager.getInstance().getExecutor().beginExecution();
			handler.execute(event, false, false);
			ClientManager.getInstance().getExecutor().endExecution();

			// Evaluate the handler's return expression
			Expression retExpression = handler.getTask().getExpression(handler.getEvent().getReturnExp());
			if (retExpression != null) {
				fromHandler = retExpression.evaluateResult(expectedResultType);
				evaluated = true;
			}
			
			// Restore initial task creator
			handler.getTask().adoptCreator(callingTask);
		}

		if (!evaluated) {
			// No result: return a null value of the expected type
			FieldType dstType = (expectedResultType == FieldType.NONE ? FieldType.ALPHA : expectedResultType);
			fromHandler = new ExpressionValue(dstType, true, null);
		}
		
		dst.copyFrom(fromHandler);
	}


	private void getControlName(ExpressionValue dst, ExpressionValue srcTask) {
		String name = "NULL";

		int controlIndex = srcTask.getNumeric().intValue();

		if (controlIndex >= 0 && controlIndex < context.getTaskCount(false) || controlIndex == 500000) {
			Task t = (Task) getControl(controlIndex);
			if ((t != null) && t.isMainTask() && !t.isMainProgram()) {
				name = t.getTaskName();
			}
		}

		dst.setType(FieldTypes.FieldType.ALPHA);
		dst.setText(name);
	}


	private void getControlTitle(ExpressionValue dst, ExpressionValue src) {
		int taskId = src.getNumeric().intValue();
		String title = "NULL";

		if (taskId >= 0 && taskId < context.getTaskCount(false) || taskId == 500000) {
			Task t = (Task) getControl(taskId);
			if (t != null) {
				title = t.getModeKey();
			}
		}

		dst.setType(FieldTypes.FieldType.ALPHA);
		dst.setText(title);
	}


	private void getRowCount(ExpressionValue dst, ExpressionValue src) {
		int rowNum = 0;

		int taskId = src.getNumeric().intValue();

		if (taskId >= 0 && taskId < context.getTaskCount(false) || taskId == 500000) {
			Task t = (Task) getControl(taskId);

			if ((t != null) && t.isDataview(446, false)) {
				// Without a main table the row count stays zero
				DataView dv = (DataView) t.getDataView();
				if (dv.hasMainTable()) {
					rowNum = dv.getCurrFieldIdx();
				}
			}
		}

		assignDefault(dst, rowNum, FieldTypes.FieldType.NUMERIC);
	}

	private void getCurrentRow(ExpressionValue dst, ExpressionValue src) {
		int rowNum = 0;

		int taskId = src.getNumeric().intValue();

		if (taskId >= 0 && taskId < context.getTaskCount(false) || taskId == 500000) {
			Task task = (Task) getControl(taskId);

			if ((task != null) && task.isDataview(446, false)) {
				Record rec = (Record) task.getDataView().getRecord();

				// No row number while the current record is being inserted
				if (rec.getMode() != RowOperation.INSERT) {
					rowNum = (task.getDataSender()).getDataView().getCurrentRowIndex();
				}
			}
		}

		assignDefault(dst, rowNum, FieldTypes.FieldType.NUMERIC);
	}

	private void evalMatch(ExpressionValue dst, ExpressionValue arg1, ExpressionValue arg2) {
		dst.setType(FieldTypes.FieldType.BOOLEAN);
		dst.setBoolValue(false);
			
		String controlName = arg1.getText();
		String rule = arg2.getText();
					
		FormControl fc = (FormControl) context.getRunContext(); 
		ControlNode control = fc.findControl(controlName);
		if (control != null) {
			boolean isValid = PropertyDispatcher.isNodeValid(control, rule);
			dst.setBoolValue(isValid);
		}
	}
	
	private void getTitleOf(ExpressionValue dst, ExpressionValue arg1) {
		
		dst.setType(FieldTypes.FieldType.ALPHA);
		dst.setText("");		
			
		String controlName = arg1.getText();
		
		FormControl fc = (FormControl) context.getRunContext(); 
		ControlNode control = fc.findControl(controlName);
		if (control != null) {
			String title = PropertyDispatcher.getNodeText(control);
			dst.setText(title);
		}
		
	}
	
	private void evalScript(Stack stack, ExpressionValue dest, int numOfArgs) {
		
		// Compile the arguments into a local array
		ExpressionValue[] args = new ExpressionValue[numOfArgs];
		for (int i = numOfArgs - 1; i >= 0; i--) {
			args[i] = (ExpressionValue) stack.pop();
		}
				
		ExpressionValue val1 = args[0];
		ExpressionValue val2 = args[1];
		ExpressionValue val3 = args[2];
		String language = "JScript";
		
		if (numOfArgs == 4) {
			ExpressionValue val4 = args[3];
			language = val4.getText();
		}
		
		dest.setType(FieldTypes.FieldType.BOOLEAN);
		dest.setBoolValue(false);
		
		String controlName = val1.getText();
		
		FormControl fc = (FormControl) context.getRunContext();
		ControlNode control = fc.findControl(controlName);
		if (control != null) {
			PropertyDispatcher.setControlProperty(control, val2.getText(), val3.isBoolValue(), language);
			dest.setBoolValue(true);
		}
				
	}
	
	private void translate(ExpressionValue dst, ExpressionValue src) {
		dst.setType(FieldTypes.FieldType.UNICODE);
		dst.setText("");
		
		String value = StringHelper.trimTrailing(src.getText(), delimiters);
		
		String convertedVal = ClientManager.getInstance().getDataManager().translateValue(value);
		dst.setText(convertedVal);
	}
	
	private void getTrimmedValue(ExpressionValue arg, ExpressionValue trim, ExpressionValue dst) {
		
		String trimedText = getStringValue(arg); 

		dst.setType(FieldTypes.FieldType.ALPHA);
		dst.setText(trimedText);
		char executedInMode = ClientManager.getInstance().getStateManager().getMode();
		if (executedInMode == 'H') {
			trimedText = trimedText.trim();
			StringBuilder trimedTextContainer = new StringBuilder(trimedText);
			if ((trimedTextContainer.length() > 0) && getContext2().isLibraryAvailable("v2l32.dll", context)) {
				trimedText = StringUtils.reverseBuilder(trimedTextContainer).toString();
					
				// reverse the string
				dst.setText(trimedText);
			}
		}
	}

	private void getTrimmedValueCopy(ExpressionValue arg, ExpressionValue trim, ExpressionValue dst) {
		
		String trimedText = getStringValue(arg);

		dst.setType(FieldTypes.FieldType.ALPHA);
		dst.setText(trimedText);
		char executedInMode = ClientManager.getInstance().getStateManager().getMode();
		if (executedInMode == 'H') {
			trimedText = trimedText.trim();
			StringBuilder trimedTextContainer = new StringBuilder(trimedText);
			if ((trimedTextContainer.length() > 0) && getContext2().isLibraryAvailable("v2l32.dll", context)) {
				trimedText = StringUtils.reverseBuilder(trimedTextContainer).toString();
					
				// reverse the string
				dst.setText(trimedText);
			}
		}
	}

	private void substituteArgs(Stack stack, ExpressionValue dest, int numOfArgs) {		
		// Compile the arguments into a local array
		ExpressionValue[] args = new ExpressionValue[numOfArgs];
		for (int j = 0; j < numOfArgs; j++) {
			args[numOfArgs - 1 - j] = (ExpressionValue) stack.pop();
		}

		copyValue2(args[0], dest);
		StringBuilder result = new StringBuilder(dest.getText());
		for (int i = 1, j = numOfArgs; i < j; i++) {
			String arg = "@"+Integer.toString(i).trim()+"@";
			int start = 0;
			while (start != -1) {
				int found = result.toString().indexOf(arg, start);
				if (found == -1) {
					break;
				}
				
				int prevPosition = result.toString().indexOf("\\" + arg, start);
				boolean foundReverseSlash = prevPosition != -1;
				if (!foundReverseSlash || found != ++prevPosition || !foundReverseSlash) {
					result = StringHelper.replaceInRange(result, result.substring(found, arg.length() + found), args[i].getText().trim(), found, arg.length());
					start = found + args[i].getText().trim().length();
				} else {
					start = found + 1;
				}
			}
		}
			
		result = StringHelper.replaceInRange(result, "\\@", "@", 0, result.length());
		dest.setText(result.toString());
	}


	private static void getSpecialFolder(ExpressionValue dst, ExpressionValue arg1, ExpressionValue arg2, ExpressionValue arg3, ExpressionValue arg4, ExpressionValue arg5) {
		String strResult = null;
		String folder = getStringValue(arg2);
		if (folder.equalsIgnoreCase("camera")) {
			strResult = PropertyDispatcher.getSystemInfo();
		}
		else if(folder.equalsIgnoreCase("images")) {
			strResult = PropertyDispatcher.getVersion();
		}

		dst.setType(FieldTypes.FieldType.ALPHA);
		dst.setText(strResult);
	}

	private static void openFile(ExpressionValue dst, ExpressionValue arg1, ExpressionValue arg2,ExpressionValue arg3, ExpressionValue arg4, ExpressionValue arg5) {
		String result = null;
		String path = getStringValue(arg2);
	
		FileUtils.splitFilePath(path, null, null);

		dst.setType(FieldTypes.FieldType.ALPHA);
		dst.setText(result);
	}


	private void isSamePath(ExpressionValue dst, ExpressionValue first, ExpressionValue second) {
		Boolean result = false;
		
		String src = getStringLimited(first);
		String dest = getStringLimited(second);
		
		dst.setType(FieldTypes.FieldType.BOOLEAN);

		// Map the paths into the internal cache scheme
		src = CacheManager.resolveCachePath(src);
		dest = CacheManager.resolveCachePath(dest);
		
		result = FileUtils.copyFileCreating(src, dest, true, false);
		
		dst.setBoolValue(result);
	}




	private void isDirectory(ExpressionValue dst, ExpressionValue arg) {
		String path = getStringLimited(arg);
		
		// Convert to an internal file path
		path = CacheManager.resolveCachePath(path);
		boolean IsDirectory = FileUtils.exists(path);
		dst.setType(FieldTypes.FieldType.BOOLEAN);
		dst.setBoolValue(IsDirectory);
	}

	
	private enum FileInfoField {
		FI_Name(1),
		FI_Path(2),
		FI_FullName(3),
		FI_Attributes(4),
		FI_Size(5),
		FI_CDate(6),
		FI_CTime(7),
		FI_MDate(8),
		FI_MTime(9),
		FI_ADate(10),
		FI_ATime(11);
		

		private int code;
			
		private FileInfoField(int code) {
			this.code = code;
			getIdMap().put(code, this);
		}
			
		public static FileInfoField fromCode(int code) {
			return getIdMap().get(code);
		}
			
		private static SparseArray<FileInfoField> idMap;
			
		private static SparseArray<FileInfoField> getIdMap()
		{
			if (idMap == null)
			{
				synchronized(FileInfoField.class)
				{
					if (idMap == null)
					{
						idMap = new SparseArray<FileInfoField>();
					}
				}
			}

			return idMap;
		}

	}

	private void getFileInfo(ExpressionValue dst, ExpressionValue arg1, ExpressionValue arg2) {
		ExpressionValue returnValue = dst;
		Boolean okResult = false;
		String filePath = "";
		
		try {
			filePath = getStringLimited(arg1);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		
		Boolean EndsWIthSlash = filePath.endsWith("\\");
		String iport = filePath;
		
		// Map the path into the internal cache scheme
		iport = CacheManager.resolveCachePath(iport);
		
		//
		// Calculate the system path of the file
		//
		File file = new File(iport);
		File fileE =  new File(iport);
		

		// If a file is specified
		if (file.isFile() || file.isDirectory() && !EndsWIthSlash) {
			int InfoType = arg2.getNumeric().intValue();	
			FileInfoField fif = FileInfoField.fromCode(InfoType);	

			if (fif != null) {
			switch (fif) {						
			case FI_Name:
				String Name = file.isFile() ? file.getName() : file.getName();  
				returnValue.setText(Name);
			
				returnValue.setType(FieldTypes.FieldType.ALPHA);

				okResult = true;
				break;
			case FI_Path:
				String path = file.getPath();
				path = StringHelper.trimTrailing(path, new Character[] { Character.valueOf('\\') }); 		
				returnValue.setText(path);
				
				returnValue.setType(FieldTypes.FieldType.ALPHA);

				okResult = true;
				break;
			case FI_FullName: // Full filename is requested
				String fullname = file.isFile() ? file.getAbsolutePath() : StringHelper.trimTrailing(iport, new Character[] { Character.valueOf('\\') });
				returnValue.setText(fullname);
				
				returnValue.setType(FieldTypes.FieldType.ALPHA);

				okResult = true;
				break;
			case FI_Attributes:
				String attr = "";
				if(file.isDirectory()){
					attr += "DIRECTORY";
				}
				else
					attr += "FILE";
				
				if(file.isHidden())
					attr += ",HIDDEN";
				
				returnValue.setText(attr);
				
				returnValue.setType(FieldTypes.FieldType.ALPHA);
				okResult = true;

				break;
				
			case FI_Size:
				returnValue.setType(FieldTypes.FieldType.NUMERIC);
				returnValue.setNumeric(new NumericValue());
				
				if (file.exists()) {
					int size = (int) file.length();
					returnValue.getNumeric().setValue(size);
				} else {
					returnValue.getNumeric().setValue(0);
				}

				okResult = true;
				break;
				
			case FI_MDate:
				long mdate = file.exists() ? file.lastModified() : fileE.lastModified(); 
				Date date = new Date(mdate);
				
				returnValue.setNumeric(new NumericValue());
				Calendar cal = Calendar.getInstance();
				cal.setTime(date);
								
				FieldFormatter ff = FieldFormatter.getInstance();
				
				returnValue.getNumeric().setValue(ff.dateToSerial(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH) + 1,cal.get(Calendar.DAY_OF_MONTH), 0, false));
				
				returnValue.setType(FieldTypes.FieldType.DATE);
					
				okResult = true;
				break;		
				
			case FI_MTime:
				long mtime = file.exists() ? file.lastModified() : fileE.lastModified(); 
				Date mmtime = new Date(mtime);
				
				returnValue.setNumeric(new NumericValue());
												
				ff = FieldFormatter.getInstance();
												
				returnValue.getNumeric().setValue(ff.hmsToSeconds(mmtime.getHours(), mmtime.getMinutes(), mmtime.getSeconds()));
				
				returnValue.setType(FieldTypes.FieldType.TIME);
					
				okResult = true;
				break;	

			default:
				break;
			}
			}
		}
		
		if (!okResult) {
			returnValue.setValid(true);
			returnValue.setType(FieldTypes.FieldType.ALPHA);
		}		
	}

	private void getFileSize(ExpressionValue dst, ExpressionValue arg) {
		String path = getStringLimited(arg);
		
		// Map the path into the internal cache scheme
		path =  CacheManager.resolveCachePath(path);
		long fileSize = FileUtils.getFileLength(path);

		// return the retrieved file size
		dst.setType(FieldTypes.FieldType.NUMERIC);
		dst.setNumeric(new NumericValue());
		dst.getNumeric().setValue((int) fileSize);
	}

	private void isWritable(ExpressionValue dst, ExpressionValue arg) {
		String file = getStringLimited(arg);
		Boolean Res = false;

		// Map the path into the internal cache scheme
		file =  CacheManager.resolveCachePath(file);
		
		Res = FileUtils.deleteFile(file);
		
		dst.setType(FieldTypes.FieldType.BOOLEAN);
		dst.setBoolValue(Res);
	}


	private void browseFolder(ExpressionValue dst, ExpressionValue arg) {
		dst.setType(FieldType.ALPHA);

		// Set a separate control factory for the controls created during the lookup
		ServerConnection server = ServerConnection.getInstance();
		server.setLocalContext(new ControlFactory());

		String selectedFileName;
		selectedFileName = server.lookupString(getStringLimited(arg),getContext(),true);

		// By default, the selected folder/file is empty
		String selectedFile = "";
		try {
			if (server.getLocalContext().isOffline()) {
				server.getLocalContext().reset();
				selectedFile = CacheManager.getEncryptedCachePath("");
			}
			else if (!StringHelper.isNullOrEmpty(selectedFileName)) {
				server.sendAsyncMessage(selectedFileName);
				selectedFile = CacheManager.getEncryptedCachePath(selectedFileName);
			}
		} catch (Exception e) {
			Logger.getInstance().errorWithTrace(e.getMessage());
		} 

		dst.setText(selectedFile);
		// Drop the separate control factory
		server.setLocalContext((ControlFactory) null);
	}
	
	private void evalAnd(ExpressionValue dest, ExpressionValue[] args) {
			dest.setType(FieldTypes.FieldType.BOOLEAN);
			dest.setBoolValue(updateRecord(args, false));
	}
	
	private void evalOr(ExpressionValue dest, ExpressionValue[] args) {
			dest.setType(FieldTypes.FieldType.BOOLEAN);
			dest.setBoolValue(updateRecord(args, true));
	}
	private void resetUserRange(ExpressionValue dst, ExpressionValue src) {
		dst.setType(FieldTypes.FieldType.BOOLEAN);
		int taskId = src.getNumeric().intValue();
		if (taskId >= 0 && taskId < context.getTaskCount(false) || taskId == 500000) {
			Task t = (Task) getControl(taskId);
			if (t != null) {
				DataviewCommand dataviewCmnd = CommandFactory.createDataviewCommand(t.getTaskId(), DataOperation.RESET_USER_RANGE);
				
				t.getDataSender().sendCommand(dataviewCmnd);	
				
				dst.setBoolValue(true);
			}
		}
	}


	private void resetUserLocate(ExpressionValue dst, ExpressionValue src) {
		dst.setType(FieldTypes.FieldType.BOOLEAN);
		int taskId = src.getNumeric().intValue();
		if (taskId >= 0 && taskId < context.getTaskCount(false) || taskId == 500000) {
			Task t = (Task) getControl(taskId);
			if (t != null) {
				DataviewCommand dataviewCmnd = CommandFactory.createDataviewCommand(t.getTaskId(), DataOperation.RESET_USER_LOCATE);
				
				t.getDataSender().sendCommand(dataviewCmnd);	
				
				dst.setBoolValue(true);
			}
		}
	}

	private void evalCheck(ExpressionValue dst, ExpressionValue trigOption, ExpressionValue setReset) {
		dst.setType(FieldTypes.FieldType.BOOLEAN);
		dst.setBoolValue(addRecordAt(trigOption, setReset));
	}

}
