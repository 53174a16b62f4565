package com.torrazo.richclient;

import android.net.Uri;
import android.util.SparseArray;
import android.util.Xml;

import com.prirara.java.elemnts.StringHelper;
import com.torrazo.markup.XmlCursor;
import com.torrazo.richclient.argument.ArgumentList;
import com.torrazo.richclient.argument.ValueListener;
import com.torrazo.richclient.data.Task;
import com.torrazo.richclient.files.FileUtils;
import com.torrazo.support.MiscUtils;
import com.torrazo.unipaas.management.task.TaskDefinitionParser;
import com.torrazo.unipaas.management.task.TaskId;

import java.util.Random;

/**
 * This is the central place for initiating communication with the application
 * server.
 */
public abstract class ServerConnection { 

  /**
   * One switch for both encodeSegment and decodeSegment, so both sides must agree.
   */
  public static boolean encodingEnabled = true;
  /**
   * Static, so the last task id parsed by any instance is shared by all of them.
   */
  protected static TaskId activeConnector;
  private static Random random = new Random();
  protected long sessionId;
  //Don't use this field in right side of reassignment e.g: baseUrl += something, use getter and setter instead (i.e. getBaseUrl,setBaseUrl)
  protected String baseUrl;

  public enum ConnectionPhase {
    HANDSHAKE(1),
    INITIAL(2),
    NORMAL(3);
    /**
     * This field must have no initializer. It is filled while the constants are constructed, and
     * an initializer would run after them and replace the filled map. The constructor goes through
     * getCodeMap because an enum constructor may not reference a non-constant static field.
     */
    private static SparseArray<ConnectionPhase> phases;
    private int code;

    private static SparseArray<ConnectionPhase> getCodeMap() {
      if (phases == null) {
        synchronized (ConnectionPhase.class) {
          if (phases == null) {
            phases = new SparseArray<>();
          }
        }
      }
      return phases;
    }

    ConnectionPhase(int phaseCode) {
      this.code = phaseCode;
      getCodeMap().put(phaseCode, this);
    }
  }

  public enum TaskMode {
    NO_TASKS_OR_COMMANDS, //only data, no new commands and tasks 
    ONLY_COMMANDS,        //only commands, no new tasks 
    TASKS_AND_COMMANDS    //tasks and commands
  }

  public void resolveUrl(String startupUrl) {
    Uri uri;
    String requester, port;
    setBaseUrl(null);
    uri = Uri.parse(startupUrl);
    port = uri.getPort() == -1 ? "" : ":" + uri.getPort();
    requester = ClientManager.getInstance().getRequester();
    if (uri.getHost().length() > 0) {
      if (requester != null && StringHelper.startsWithIgnoreCase(requester, "http")) {
        setBaseUrl(requester);
      } else {
        setBaseUrl((uri.getScheme() + "://" + uri.getHost() + port));
        // add a '/' if it is missing to not allow url like www.google.comtrue
        if (!getBaseUrl().endsWith("/") && requester != null && !requester.startsWith("/")) {
          setBaseUrl((getBaseUrl() + "/"));
        }
        if (requester != null) setBaseUrl(getBaseUrl() + requester);
      }
    }
  }


  /**
   * Builds the base URL from the application URI and the requester.
   */
  public void resolveDefaultUrl() {
    Uri uri;
    String requester, port;
    // Follows the same rules as resolveUrl, using the application URI as the source.
    setBaseUrl(null);
    uri = ClientManager.getInstance().getApplicationUri();
    port = uri.getPort() == -1 ? "" : ":" + uri.getPort();
    requester = ClientManager.getInstance().getRequester();
    if (uri.getHost().length() > 0) {
      if (requester != null && StringHelper.startsWithIgnoreCase(requester, "http")) {
        setBaseUrl(requester);
      } else {
        setBaseUrl((uri.getScheme() + "://" + uri.getHost() + port));
        // add a '/' if it is missing to not allow url like www.google.comtrue
        if (!getBaseUrl().endsWith("/") && requester != null && !requester.startsWith("/")) {
          setBaseUrl((getBaseUrl() + "/"));
        }
        if (requester != null) setBaseUrl(getBaseUrl() + requester);
      }
    }
  } // resolveDefaultUrl


  /**
   * Indicates whether window service is currently online
   */
  public boolean isOnline(){
    return !ClientManager.debugEnabled;
  }

  /**
   * Indicates whether current connection is in Local execution mode
   */
  public boolean isConnectorActive(){
  boolean actConnectorExists;
    actConnectorExists = false;
    // True only when the last task id set through parseTasks belongs to a local task.
    if (activeConnector != null){
        actConnectorExists = activeConnector != null &&
            ClientManager.getInstance().getLayoutCache().getTaskCache().getTaskTable().isLocalTask(activeConnector);
    }
    return actConnectorExists;
  }

  /**
   * The given file is a data file, update it if required.
   */
  public final boolean ensureLocalFile(String path, Task definingTask){
  String file;
  String localFile;

    MiscUtils.assertTrue(definingTask != null);
    // Keeps the name after the last backslash, or the whole path if there is none. The copy runs
    // only when the timestamps differ.
    file = path.substring(path.lastIndexOf('\\') + 1);
    localFile = exchangeData(path, definingTask, false); //false means data request
    if(!StringHelper.isNullOrEmpty(localFile) && (FileUtils.getFileTimestamp(localFile) != FileUtils.getFileTimestamp(file))){
      FileUtils.copyFileCreating(localFile, file, true, false);
    }
    return FileUtils.exists(file);
	  
  } // ensureLocalFile

  /**
   * sends the tasks of the given mode in the normal connection phase.
   */
  public void execute(TaskMode taskMode){
	  sendTasks(taskMode, ConnectionPhase.NORMAL, null);
  }

  /**
   * the value as the task shows it: unless kept, the logical names in it are translated by the task's handler
   */
  public String formatValue(String value, Task task, boolean keepNames) {
    return keepNames ? value : task.getViewController().translate(value);
  }

  /**
   * getRequestInfo.. NOT implemented for this class
   * @return null
   */
  public ArgumentList getRequestInfo(){
    return null;
  }

  
 

  public void parseTasks(XmlCursor cursor) {
    try {
	  byte[] bytes = cursor.readElement().getBytes(Xml.Encoding.UTF_8.toString());
	  TaskDefinitionParser.TaskIdListener listener =
	      new TaskDefinitionParser.TaskIdListener() {
	        @Override
	        public void onTaskId(TaskId taskId){
	          setConnector(taskId);
	         }
	    };
	    new TaskDefinitionParser(listener).parse(bytes);
    } catch (Throwable err) {
      throw rethrowUnchecked(err);
    }
	}
  

  /**
   * @param taskId
   *          set Last XeCute connector.
   */
  void setConnector(TaskId taskId){
    activeConnector = taskId;
  }
 
  /**
   * When the MGDATA block exists, only the text between its opening tag and the last '<' is
   * decoded; the rest is kept as is.
   */
  protected static String decodeDataSection(String s) {
	    int startPos;
	    
	    // Check: Does the MGDATA block exist?
	    startPos = s.indexOf("<xml id=\"MGDATA\">");
	    if (startPos != -1) {
	        // The document contains the MGDATA block
	        // Cut the parts
	        startPos += "<xml id=\"MGDATA\">".length();
	        String leftText = s.substring(0, startPos);
	        int endPos = s.lastIndexOf("<");
	        String rightText = s.substring(endPos);
	        String middleText = decodeSegment(s, startPos, endPos - 1);

	        // Glue everything together
	        s = leftText;
	        s += middleText;
	        s += rightText;
	    } else {
	        // The document does not contain the MGDATA block
	        // Convert it as a whole
	        s = decodeSegment(s, 0, s.length() - 1);
	    }

	    return s;
	}
  /**
   * beg and end are inclusive. The first non-whitespace character carries the offset and the
   * character at end is the closing '_', so len counts only the payload and jump equals the
   * encoder's rows. Decoding Qadgbehcfi_ gives len 9, jump 0 + 3 = 3, and abcdefghi.
   */
  public static String decodeSegment(final String encoded, int beg, int end) {
	    
	    // decode it
	    String decoded = "";
	    // no encoding
	    if (!encodingEnabled) {
	        decoded = encoded.substring(beg, end + 1);
	    } else {
	        // +1 for the last char; -1 for the '_';
	        int len = end - 1 - skipWhitespace(encoded, beg) + 1;

	        int jump = encoded.charAt(skipWhitespace(encoded, beg) - 1) - 'Q' + (int)Math.sqrt(len);
	        char[] c = new char[len];
	        int subLen;
	        int remainder;

	        subLen = (int)(len / jump);
	        remainder = len % jump;
	        int src = 0;
	        int dst = 0;
	        while (dst < len) {
	            for (int i = 1, j = src; j < len && dst < len; i++) {
	                c[dst++] = encoded.charAt(j + skipWhitespace(encoded, beg));
	                j += subLen;
	                if (i <= remainder) ++j;
	            }
	            src++;
	        }
	        decoded = new String(c);
	    }

	    return decoded;
	}
  /**
   * encoding a string according to its length.
   * @param toEncode
   * @return
   */
  public static String encodeSegment(String toEncode)
  {
	// no encoding
	if (encodingEnabled) {
	    // Writes the text column by column from a grid with rows rows, between the prefix 'Q' +
	    // offset and a closing '_'. For abcdefghi with offset 0, rows is 3 and the result is
	    // Qadgbehcfi_.
	    final int size = toEncode.length();
	    final int offset = randomOffset(size);
	    final int rows = (int)Math.sqrt(size) + offset;
	    final StringBuilder builder = new StringBuilder(size + 1);
	    builder.append((char)('Q' + offset));
	    for (int i=0; i<rows; i++) {
	        for (int j=i; j<size; j+=rows) {
	            builder.append(toEncode.charAt(j));
	        }
	    }
	    builder.append('_');
	    return builder.toString();
	}
	return toEncode;
  }

  /**
   * Skips white spaces
   * @param s a string to skip in
   * @param beg a position to start from
   * @return the position after the whitespaces, plus one
   */
  private static int skipWhitespace(final String s, int beg) {
	  // The returned index is that of the character just after the offset prefix.
	  int pos = beg;
	  while (pos < s.length() && Character.isWhitespace(s.charAt(pos)))
		  ++pos;
	  return pos + 1;
  }
  /***
   * 
   * calculate a random offset between (sqrt(size)/2, -sqrt(size)/2).
   */
  private static int randomOffset(int size){ 
	  // The offset lies between -sqrt(size)/2 and sqrt(size)/2, limited to -48 and 47. The upper
	  // bound is reached only when both bounds are equal, so size 100 gives -5 to 4.
	  final double sqrt = Math.sqrt(size);
	  int lowBound = -48;
	  if (lowBound < (int)((-1) * sqrt / 2))
		  lowBound = (int)((-1) * sqrt / 2);
	  int highBound = 47;
	  if (highBound > (int)(sqrt / 2))
		  highBound = (int)(sqrt / 2);
	  
	  int offset = lowBound + (int)(random.nextDouble() * (highBound - lowBound));
	  // -21 is never returned; it becomes -20.
	  if (offset == -21) offset++;
	  return offset;
  }
  
  /**
   * exchanges a file with the server.
   * 
   * @return the local file name
   */
  public abstract String exchangeData(String filePath, Task task,
		boolean request);

  /**
   * sends the tasks of the given mode in the given connection phase.
   * @param cont 
   */
  public abstract void sendTasks(TaskMode taskMode, ConnectionPhase phase, final ValueListener cont);
  
  public abstract void disconnect();

  public abstract byte[] fetchBytes(String serverUrl, boolean useCache);

  public String getBaseUrl() {
    return baseUrl;
  }

  public void setBaseUrl(String baseUrl) {
    this.baseUrl = baseUrl;
  }
    
  
  /**
   * returns the session Id of the current session
   */
  public final long getSessionId() {
      return sessionId;
  }

  /**
   * Rethrows any Throwable, checked ones included, without wrapping it.
   */
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable ex) throws T {
    throw (T) ex;
  }
  
} // ServerConnection
