package com.torrazo.richclient.expression;

import android.util.Xml;
import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.command.CommandFactory;
import com.torrazo.richclient.command.DataviewCommand;
import com.torrazo.richclient.communication.ServerConnection;
import com.torrazo.richclient.data.MGDataRegistry;
import com.torrazo.richclient.data.Task;
import com.torrazo.richclient.data.sorting.SortAttributes;
import com.torrazo.richclient.dataview.DataOperation;
import com.torrazo.richclient.files.DeviceId;
import com.torrazo.richclient.files.FileUtils;
import com.torrazo.richclient.cache2.CacheManager;
import com.torrazo.support.DeviceInfo;
import com.torrazo.support.EscapeProcessor;
import com.torrazo.support.FieldTypes.FieldType;
import com.torrazo.support.FieldTypes.FieldTypeChecks;
import com.torrazo.support.LabelKeys;
import com.torrazo.support.Logger;
import com.torrazo.support.MiscUtils;
import com.torrazo.support.StringUtils;
import com.torrazo.unipaas.management.data.BlobType;
import com.torrazo.unipaas.management.data.NumericValue;
import com.torrazo.unipaas.management.data.VectorType;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class ExpressionEvaluator extends com.torrazo.unipaas.management.expression.ExpressionEvaluator {	
	
	private static int callDepth = 0;


	private void resetUserSort(ExpressionValue destX, ExpressionValue valX) {
		destX.setType(FieldType.BOOLEAN);
		int ctlIdx = valX.getNumeric().toInt();

		if (ctlIdx >= 0 && ctlIdx < context.getTaskCount(false) || ctlIdx == 500000) {
			Task task = (Task) getTask(ctlIdx);
			if (task != null) {
				DataviewCommand command = CommandFactory.createDataviewCommand(
						task.getTaskId(), DataOperation.RESET_USER_SORT);
				task.getDataSender().addCommand(command);
			
				destX.setBoolValue(true);
			}
		}
	}

	private void getTaskSerialNumber(ExpressionValue destX, ExpressionValue valX) {
		int ctlIdx = valX.getNumeric().toInt();
		long serialNum = 0;

		if (ctlIdx >= 0 && ctlIdx < context.getTaskCount(false) || ctlIdx == 500000) {
			Task task = (Task) getTask(ctlIdx);
			if (task != null) {
				serialNum = Integer.parseInt(task.getTaskId());
			}
		}

		destX.setType(FieldType.NUMERIC);
		destX.setNumeric(new NumericValue());
		destX.getNumeric().setInt((int) serialNum);
	}

	private boolean addUserSort(ExpressionValue destX, ExpressionValue valX) {
		boolean res = false;

		if (destX.getNumeric() != null) {
			int ctlIdx = destX.getNumeric().toInt();
			if (ctlIdx != 0) {
				com.torrazo.richclient.cache.Field field = getField(ctlIdx);
				if (field != null) {
					Task task = (Task) field.getTask();
					int colNumber = field.getIndex() + 1;
					SortAttributes sortAttr = new SortAttributes();
					boolean isAscending = valX.isBoolValue();
					sortAttr.setAscending(isAscending);
					sortAttr.setId(colNumber);
					com.torrazo.richclient.command.AddUserSortCommand command = CommandFactory.createAddUserSortCommand(
							task.getTaskId(), sortAttr);
					task.getDataSender().addCommand(command);
					res = true;
				}
			}
		}
		return res;
	}

	private boolean addUserRange(ExpressionValue[] valuesX, boolean isLocate) {
		boolean res = false;
		ExpressionValue destX = valuesX[0];
		ExpressionValue locateBegin = valuesX[1];
		
		if (destX.getNumeric() != null) {
			int ctlIdx = destX.getNumeric().toInt();
			if (ctlIdx != 0) {
				com.torrazo.richclient.cache.Field field = getField(ctlIdx);
				if (field != null) {
					Task task = (Task) field.getTask();
					int colNumber = field.getIndex() + 1;
					Task.Range range = new Task.Range();
					range.setColumnIndex(colNumber);

					if (locateBegin.isNull()) {
						range.setMinNull(true);
					}
					if (!range.isMinNull()
							&& (locateBegin.getType() == FieldType.ALPHA || locateBegin
									.getType() == FieldType.UNICODE) && locateBegin.getText().length() == 0) {
						range.setDiscardMin(true);
					} else if (!range.isMinNull()) {
						// currently we support only if their types are
						// equivalent

						if (FieldTypeChecks.isAssignable(field.getType(), locateBegin.getType()) == false) {
							return false;
						}
							
						
						if(FieldTypeChecks.isTextBlobCompatible(field.getType(),locateBegin.getType())){
							// if types are equivalent, we force type conversion for param which have different types (but still equivalent)
							convertValueType(locateBegin, field.getType());

						}
						range.setMin(locateBegin.toText());
					}

					if (valuesX.length == 3) {
						ExpressionValue locateEnd = valuesX[2];

						if (locateEnd.isNull()) {
							range.setMaxNull(true);
						}
						if (!range.isMaxNull() && (locateEnd.getType() == FieldType.ALPHA || locateEnd.getType() == FieldType.UNICODE) && locateEnd.getText().length() == 0) {
							range.setDiscardMax(true);
						} else if (!range.isMaxNull()) {
							// currently we support only those cases which their
							// types are equivalent
							if (FieldTypeChecks.isAssignable(field.getType(), locateEnd.getType()) == false) {
								return false;
							}
							
							if(FieldTypeChecks.isTextBlobCompatible(field.getType(),locateEnd.getType())){
								// if types are equivalent, we force type conversion for param which have different types (but still equivalent)
								convertValueType(locateEnd, field.getType());

							}
							range.setMax(locateEnd.toText());
						}
					} else {
						range.setDiscardMax(true);
					}

					if (range.isMinDiscarded() && range.isMaxDiscarded()) {
						// both bounds are discarded: nothing to add
						return true; // consider as success
					}

					if (isLocate) {
						com.torrazo.richclient.command.AddUserLocateCommand command = CommandFactory.createAddUserLocateCommand(
								task.getTaskId(), range);
						task.getDataSender().addCommand(command);
					} else {
						com.torrazo.richclient.command.AddUserRangeCommand command = CommandFactory.createAddUserRangeCommand(
								task.getTaskId(), range);
						task.getDataSender().addCommand(command);
					}
					res = true;
				}
			}
		}
		return res;
	}

	
	private void postBinary(ExpressionValue destX, ExpressionValue fileOrigLocX, ExpressionValue urlX) throws UnsupportedEncodingException {
		byte result;
		result = 3;

		String fileOrigLoc = getStringLimited(fileOrigLocX);
		byte[] bstream = FileUtils.readFileBytes(fileOrigLoc, "");
		if (bstream != null) {
			String url = getStringLimited(urlX);
			
			byte[] serverResponse = ServerConnection.getInstance().uploadFile(url, bstream, "application/octet-stream");
			if (serverResponse != null) {
				// A one-byte response holds the result code; any other response is logged.
				if (serverResponse.length == 1)
					result = serverResponse[0];
				else
					Logger.getInstance().errorWithTrace(new String(serverResponse, 0, serverResponse.length, Xml.Encoding.UTF_8.toString()));
			}
		}
		else
			result = 1;

		destX.setType(FieldType.NUMERIC);
		destX.setNumeric(new NumericValue());
		destX.getNumeric().setInt(result);
	}

	private void renameFile(ExpressionValue destX, ExpressionValue fileLoc1X, ExpressionValue fileLoc2X) {

		String fileLoc1 = getStringLimited(fileLoc1X);

		String fileLoc2 = getStringLimited(fileLoc2X);

		boolean res = FileUtils.renameFile(CacheManager.resolveCachePath(fileLoc1), CacheManager.resolveCachePath(fileLoc2));

		destX.setType(FieldType.BOOLEAN);
		destX.setBoolValue(res);

	}
	
	private void getFilesList(ExpressionValue destX, ExpressionValue folderX, ExpressionValue patternX, ExpressionValue onlyFilesX) {
		String folder = getStringValue(folderX);
		String pattern = getStringValue(patternX);
		boolean onlyFiles = onlyFilesX.isBoolValue();
		
		ArrayList<String> filesList = FileUtils.listFiles(folder, pattern, onlyFiles);
		
		String result = null;
		if (filesList.size() > 0) {
		    VectorType vt = new VectorType(FieldType.ALPHA, BlobType.TYPE_ISO_8859_1, "", true, true, 261L);
		    for (int i=0; i<filesList.size(); i++) {
		    	String fileName = filesList.get(i);
		    	String rFileName = relativePath(folder, fileName);
				vt.setCell(i + 1 , rFileName, rFileName == null);
		    }
			
		    result = vt.toString();
		}

		destX.setType(FieldType.BLOB_VECTOR);
		destX.setText(result);
		if (result == null) {
			destX.setNull(true);
		}
	}

	private static String relativePath(String folder, String path) {
		if (path == null || folder == null || path.indexOf(folder) == -1 ) {
			return null;
		} 
		
		int cnt = folder.length();
		if (!folder.endsWith("\\") && !folder.endsWith("/")) {
			cnt++;
		}
		
		return path.substring(cnt);		
	}

	/**
	 * Reads an environment variable; a missing one yields an empty string.
	 * 
	 * @param destX
	 * @param valueX
	 */
	private static void getEnvVariable(ExpressionValue destX, ExpressionValue valueX) {
		String sValue = getStringValue(valueX);
		String value = DeviceInfo.getSystemProperty(sValue);
		if (value == null) {
			value = "";
		}
		
		
		destX.setType(FieldType.ALPHA);
		destX.setText(value);
	}
	
	private void hasPermission(ExpressionValue destX, ExpressionValue nameX, ExpressionValue currentSessionOnlyX) {
		String permissionName = getStringValue(nameX);
		Task exprEvalTask = (Task)this.context.getDefaultChild();
		boolean permission = com.torrazo.unipaas.ClientManager.getEventHandler().checkPermission(exprEvalTask,  permissionName, currentSessionOnlyX.isBoolValue());
		destX.setType(FieldType.BOOLEAN);
		destX.setBoolValue(permission);
	}

	
	private void hasRight(ExpressionValue destX, ExpressionValue nameX,	ExpressionValue currentSessionOnlyX) {		
		String propertyName = getStringValue(nameX);
		Task exprEvalTask = (Task)this.context.getDefaultChild();
		boolean state = com.torrazo.unipaas.ClientManager.getEventHandler().checkRight(exprEvalTask, propertyName, currentSessionOnlyX.isBoolValue());
		destX.setType(FieldType.BOOLEAN);
		destX.setBoolValue(state);
		
	}

	
	private void evaluateCondition(ExpressionValue destX, ExpressionValue index,ExpressionValue conditionStr) {
		destX.setType(FieldType.BOOLEAN);
		destX.setBoolValue(false);
		
		boolean res;
		res = false;
		
		Task currTask  = MGDataRegistry.getInstance().getTask(context.getCtlIndex());
		String condStr = conditionStr.getText();
		int si = index.getNumeric().toInt();
		
		res = com.torrazo.unipaas.ClientManager.getEventHandler().evaluateCondition(currTask, 
				(Task)this.context.getDefaultChild(), si, condStr);
		destX.setBoolValue(res);
		
	}

	
	private void compareValues(ExpressionValue destX, ExpressionValue param1X,	ExpressionValue param2X) {
		String params[] = new String[2];
		params[0] = getStringValue(param1X);
		params[1] = getStringValue(param2X);
		
		boolean ret = com.torrazo.unipaas.ClientManager.getEventHandler().compareValues((Task)this.context.getDefaultChild(), params[0], params[1]);
		destX.setType(FieldType.BOOLEAN);
		destX.setBoolValue(ret);
		
	}

	

	private void getTaskInfo(ExpressionValue destX) {		
		Task currTask = MGDataRegistry.getInstance().getTask(context.getCtlIndex());
		Task trigTask;
		if(ClientManager.getInstance().getExecutor().getCurrentTask() != null){
			trigTask = ClientManager.getInstance().getExecutor().getCurrentTask();
		}
		else{
			trigTask = (Task)this.context.getDefaultChild();
		}
		String result = com.torrazo.unipaas.ClientManager.getEventHandler().getTaskInfo(currTask, trigTask);
		destX.setType(FieldType.UNICODE);
		destX.setText(result);
	}
	

	
	private void isEnabled(ExpressionValue destX, ExpressionValue nameX,	ExpressionValue currentSesstionOnlyX) {
		
		String param = getStringValue(nameX);
		Task exprEvalTask = (Task)this.context.getDefaultChild();
		boolean res = com.torrazo.unipaas.ClientManager.getEventHandler().isEnabled(exprEvalTask, param, currentSesstionOnlyX.isBoolValue());
		destX.setType(FieldType.BOOLEAN);
		destX.setBoolValue(res);
	
	}

	
	private void getCount(ExpressionValue destX, ExpressionValue exprX, ExpressionValue columnX) {

		Task currTask = MGDataRegistry.getInstance().getTask(context.getCtlIndex());
		String expr = getStringValue(exprX);
		int result = com.torrazo.unipaas.ClientManager.getEventHandler().getCount(currTask, expr, columnX.isBoolValue());
		destX.setType(FieldType.NUMERIC);
		destX.setNumeric(new NumericValue());
		destX.getNumeric().setInt(result);
	}

	@Override
	protected void convertValueType(ExpressionValue valX, FieldType dstFieldType) {

		if (valX.getType() == dstFieldType
				|| (valX.getType() != FieldType.DOTNET && dstFieldType != FieldType.DOTNET)) {

			if (FieldTypeChecks.isCharacterType(dstFieldType)) {
				if (valX.getType() == FieldType.BLOB) {
					char cType = ' ';
					if (valX.isBlob()) {
						try {
							cType = BlobType.getContentType(valX.getText());
						} catch (Exception e) {
							e.printStackTrace();
						}

						valX.setText(BlobType.decodeBlob(valX.getText()));
						valX.setBlob(false);

						// For non-binary, unescape escaped chars.
						if (cType != BlobType.TYPE_BINARY && EscapeProcessor.hasEscapes(valX.getText()))
							valX.setText(StringUtils.unescapeString(valX.getText()));
					}

					valX.setType(dstFieldType);
				} else if (valX.getType() == FieldType.BLOB_VECTOR) {
					if (valX.isBlob()) {
						valX.setText(BlobType.stripPrefix(valX.getText()));
						valX.setBlob(false);
					}

					valX.setType(dstFieldType);
				}
			} else if (dstFieldType == FieldType.BLOB && FieldTypeChecks.isCharacterType(valX.getType())) {
				char cType = valX.getType() == FieldType.ALPHA ? BlobType.TYPE_UTF_8 : BlobType.TYPE_UTF_16LE;
				valX.setText(BlobType.encodeBlob(valX.getText(), cType));
				valX.setBlob(true);
				valX.setType(dstFieldType);
			}
		}else{
			super.convertValueType(valX, dstFieldType);
		}
	}

	private static void getDeviceId(ExpressionValue destX) {
		try {
			String serial = DeviceId.getDeviceKey();
			destX.setType(FieldType.ALPHA);
			destX.setText(serial);
			destX.setNull(false);
		} catch (Exception e) {
			Logger.getInstance().error(e);
			destX.setNull(true);
		}
	}
	
	private void blobToFile(ExpressionValue destX, ExpressionValue spec, ExpressionValue szFileX) {
		boolean res = false;

        String szFile = "";          
		byte [] bom = new byte[]{(byte)0xFF, (byte)0xFE};

		try {
			szFile = getStringLimited(szFileX);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// resolve the cache path of the file name
		String fn = CacheManager.resolveCachePath(szFile).toLowerCase();

		File f = new File(fn);
		
		try {
			
			if (spec.isNull() == false) {
			   char contentType = BlobType.getContentType(spec.getText());
			   boolean appendBom = (contentType == BlobType.TYPE_UTF_16LE); // do we write the UTF-16LE byte order mark first
			   
			   boolean keepOldFileVer = false;
			   
			   byte [] data  = BlobType.getBlobBytes(spec.toText());
			   
			   if (data != null) {
				   if (appendBom) {
					   res = FileUtils.writeFileBytesOptions(f, bom, keepOldFileVer, false);
					   keepOldFileVer = true;
				   }
				   else {
					   res = true;
				   }
				   
				   if (res) {
					   res = FileUtils.writeFileBytesOptions(f, data, keepOldFileVer, false);
				   }
			   } else {
				   res = true; // no data to write
			   }
			} else {
				// a null blob deletes the file
				
				if (f.exists()) {
					f.delete();
				}
			}
		} catch (Exception e) {
			Logger.getInstance().error(e);
			res = false;
		}
		
		destX.setType(FieldType.BOOLEAN);
		destX.setBoolValue(res);
	}

    private void fileToBlob(ExpressionValue destX, ExpressionValue pathVal) {   
        
        String path = getStringLimited(pathVal);
        path = CacheManager.resolveCachePath(path).toLowerCase();   
        
        byte[] data;
        String value;
        try {
            data = FileUtils.readFileBytes(path, "");
            char contentType;

            char fileEncoding = FileUtils.detectEncoding(path);            
            if (fileEncoding != FileUtils.ENCODING_UTF8 && 
                fileEncoding != FileUtils.ENCODING_UTF16BE &&
                fileEncoding != FileUtils.ENCODING_UTF16LE)
            {
                contentType = BlobType.TYPE_UTF_8;
            }
            else
            {
                contentType = BlobType.TYPE_UTF_16LE;
                if (fileEncoding == FileUtils.ENCODING_UTF8) { // strip the UTF-8 byte order mark
                    data = new String(data, FileUtils.UTF8_BOM_LENGTH, data.length-FileUtils.UTF8_BOM_LENGTH, Xml.Encoding.UTF_8.toString()).getBytes(Xml.Encoding.UTF_8.toString());
                    
                } else if (fileEncoding == FileUtils.ENCODING_UTF16BE) { // strip the UTF-16BE byte order mark
                    data = new String(data, FileUtils.UTF16_BOM_LENGTH, data.length-FileUtils.UTF16_BOM_LENGTH, "UTF-16BE").getBytes("UTF-16BE");

                } else if (fileEncoding == FileUtils.ENCODING_UTF16LE) { // strip the UTF-16LE byte order mark
                    data = new String(data, FileUtils.UTF16_BOM_LENGTH, data.length-FileUtils.UTF16_BOM_LENGTH, "UTF-16LE").getBytes("UTF-16LE");
                }
                
            }            
            
            value = BlobType.buildBlob(data, contentType);
                
        } catch (Exception e) {
            Logger.getInstance().error(e);
            value = null;
        }
        
        destX.setText(value);
        
        if (destX.getText() == null) {
            destX.setNull(true);
        }       
        destX.setType(FieldType.BLOB);
        destX.setBlob(true);
    }

	private void getParam(ExpressionValue destX, ExpressionValue nameX) {
		MiscUtils.assertTrue(!nameX.isNull() && nameX.getText() != null);
		GlobalParams.ParamValue value = ClientManager.getInstance().getGlobalParams().get(nameX.getText());
		if (value != null) {
			destX.copyFrom(value);
		} else {
			destX.clear();
		}
	}

	private void setParam(ExpressionValue destX, ExpressionValue nameX, ExpressionValue valueX) {
		MiscUtils.assertTrue(!nameX.isNull() && nameX.getText() != null);
		ClientManager.getInstance().getGlobalParams().set(nameX.getText(), valueX);
		destX.setType(FieldType.BOOLEAN);
		destX.setBoolValue(true);
	}
	
	private void setSetting(ExpressionValue destX,ExpressionValue key, ExpressionValue newVal) {
		destX.setType(FieldType.BOOLEAN);
		
		destX.setBoolValue(ClientManager.getInstance().getPaintManager().setValue(key.getText(), newVal.isBoolValue()));
	}
	
	private void getSetting(ExpressionValue destX,ExpressionValue key) {
		destX.setText(ClientManager.getInstance().getPaintManager().getValue(key.getText()));
		destX.setType(FieldType.ALPHA);
	
	}
	
	private void getSettingAt(ExpressionValue destX,ExpressionValue key, ExpressionValue index) {
		destX.setText(ClientManager.getInstance().getPaintManager().getValueAt(key.getText(),index.getNumeric().toInt()));
		destX.setType(FieldType.ALPHA);
	
	}
	
	/**
	 * Replaces each character of the given string by the mnemonic letter of the
	 * label that stands at the character's position in "MCDELRKSON ".
	 */
	private void encodeString(ExpressionValue dest, String  originStr){
		char c;
		
		int i;
		
		dest.setType(FieldType.ALPHA);
		dest.setText("");
		for(i=0;i<originStr.length(); i++){
			c = originStr.charAt(i);
			c=mapChar('O',"MCDELRKSON ", c, LabelKeys.MODE_LABELS);
			String h = c + "";
			dest.setText(dest.getText() + h);
		}
	}

	private char mapChar(char type,String string1,char inp,String label){
		int	i, k;
		String[] words;
		char	outpU, outp;
		char 	res;
	
		res = 0;
		words = StringUtils.splitLiteral(ClientManager.getInstance().getMessageString(label),",");
		
	    for ( i = k = 0; i < string1.length() && k < words.length; i++, k++ ) {
			String word = words[k];
			// the mnemonic letter follows the '&' marker
			outp = word.charAt(word.indexOf('&') + 1);
			outpU = Character.toUpperCase( outp );
			if ( type == 'I' ) {			
		    		if ( inp == outpU ) {
		    			res = string1.charAt( i );
		    			break;
		    		}
			}
			else if ( inp == string1.charAt( i ) ) {
				res = outpU;
				break;
			}
		}
		return res;
	}
	
	private void checkFlag(ExpressionValue destX, ExpressionValue idX) {
		destX.setType(FieldType.BOOLEAN);
		destX.setBoolValue(ClientManager.getInstance().getFlagsManager().isFlagSet(context.getCtlIndex(), idX.getNumeric().toInt()));
	}
	
	private void resolveReference(ExpressionValue destX, ExpressionValue valX) {
		// prevent stack overflow due to nested evaluations  
		destX.setNull(true);
		if (callDepth < 50) {
			callDepth++;
			try {
				ExpressionValue value = this.context.getExpression(valX.getNumeric().toInt()).evaluate(FieldType.NONE);
				if (value != null) {
					destX.copyFrom(value);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			callDepth--;
		}	
	}
	
	public static class EvaluationException extends Exception{  

		private FieldType errorType=FieldType.NONE;
		
		public EvaluationException(FieldType exceptionType){
			errorType=exceptionType;
		}
		
		protected FieldType getErrorType(){
			return errorType;
		} 
	}

	private class IntPair {
		public int count = 0;
		public int length;
		
		public IntPair() {}
		
		public IntPair(int length) {
			this.length = length;
		}
		
		public IntPair(int count, int length) {
			this.length = length;
			this.count = count;
		}
	}
}
