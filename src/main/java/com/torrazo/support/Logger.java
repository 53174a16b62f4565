/*
 * Routes the client's log output to a swappable writer, which starts as a logcat writer, and
 * filters it by a single level held on a shared instance. Each category method checks the level,
 * applies String.format only when arguments are given, and passes the text to logWithThread. That
 * method adds a timestamp and, on threads other than the GUI and work threads, the thread id. The
 * error and warning methods write directly with their own severity and, in debug mode, call
 * handleFatal. beginNestedLog puts a buffering writer in front of the current one, and commit,
 * rollback and pop then act on the innermost buffer, so nested logs unwind in reverse order of
 * opening.
 */
package com.torrazo.support;

import android.util.Log;

import com.prirara.java.elemnts.StringHelper;
import com.torrazo.richclient.files.Callback;
import com.torrazo.logging.BufferedLogger;
import com.torrazo.logging.LogcatLogger;
import com.torrazo.unipaas.ClientManager;

import java.util.Date;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpStatus;

public class Logger {
	private final String TAG = "Logger";

    public enum MessageDirection
    {
	/// Message leaving the system.
	    MESSAGE_LEAVING,

	    /// Message entering the system.
	    MESSAGE_ENTERING
    }

    /**
     * Declaration order matters because logSupport, logGui and logDev use compareTo: a level
     * passes when it is declared at or after the category's level. BASIC is last, but every such
     * check excludes it, and it is the only level at which RIA lines are written.
     */
    public enum LogLevel
    {
        NONE,
        SERVER, SERVER_MESSAGES,
        SUPPORT,
        GUI,
        DEVELOPMENT,
        BASIC
        }
    
    private LogLevel level = LogLevel.NONE;
    /**
     * Current output target. beginNestedLog and popNestedLog replace it, so while a nested log is
     * open every write goes to the innermost buffer.
     */
    private com.torrazo.logging.Logger writer = new LogcatLogger(); 
    /**
     * Innermost open buffer, or null when no nested log is open.
     */
    private BufferedLogger nestedWriter = null;
    public boolean debugMode;

    private static Logger nestedLogHandle = null;

    public Logger() {

	}

    public LogLevel getLevel() {

		return level;
	}

    public void setLevel(LogLevel newLevel) {

		level = newLevel;		
	}

    // Return reference to the singleton
	public static Logger getInstance() {

		// Double-checked creation: the lock is taken only while no instance exists. The second
		// check stops two threads that both saw null from creating two loggers.
		if (nestedLogHandle == null) {
			synchronized (Logger.class) {
				if (nestedLogHandle == null)
					nestedLogHandle = new Logger();
			}

		}
		return nestedLogHandle;
	}

    public void init(String subDirectory, LogLevel newLevel, String logFileName, boolean debugMode) {
 
		try {
			this.level = newLevel;
			this.debugMode = debugMode;
			StringHelper.isNullOrEmpty(logFileName);
     
		} catch (Exception ex) {
			logDev("ClientManager.init(): " + ex.getMessage());
		}

	}
    
    public boolean isLoggingEnabled() {
        return level != LogLevel.NONE;
    }

    public boolean isLevel(LogLevel logLevel) {
        return level == logLevel ? true : false;
    }

    public boolean isServerLogging() {
        // True at SERVER, SERVER_MESSAGES, SUPPORT and DEVELOPMENT; false at NONE, GUI and BASIC.
        return (isServerMessagesEnabled() || Logger.getInstance().isLevel(LogLevel.SERVER)) &&
            level != LogLevel.BASIC;
    }

    public boolean isServerMessagesEnabled() {
        // True at SERVER_MESSAGES, SUPPORT or DEVELOPMENT. The level tests read the shared
        // instance while the BASIC test reads this object's level; the two agree when called on
        // the shared instance.
        return (Logger.getInstance().isLevel(LogLevel.SERVER_MESSAGES) ||
            Logger.getInstance().isLevel(LogLevel.SUPPORT) ||
            Logger.getInstance().isLevel(LogLevel.DEVELOPMENT)) &&
            level != LogLevel.BASIC;
    }
    
    public void logWithThread(boolean isDetail, String message, Object... args) {
    			
		String threadName = "";
		// isDetail forces output even when the level is NONE.
		if (level != LogLevel.NONE || isDetail) {
			String msg = args.length > 0 ? String.format(message, args) : message;
			// Thread ids are added only for threads not named as the GUI or work thread by
			// MiscUtils. For example, a message from thread 17 gets "Thread 17, " between the
			// timestamp and the text.
			if (!MiscUtils.isGuiThread() && !MiscUtils.isWorkThread()) {
				threadName = String.format("Thread %d, ",
						Thread.currentThread().getId());

			}
			msg = String.format("%s %s %s", DateText.formatDate(new Date(),
					"HH:mm:ss.f"), threadName, msg);
			// Every category is written at DEBUG severity, whatever level let it through.
			writer.write(Log.DEBUG, msg);
		}
	}  
    
    public void write(String msg, boolean newLine, int severity) {
		writer.write(severity, msg);
	}   
    /**
	 * logs messages from the server only, based on a different log levels
	 */
	public void logServer(String message, Object... args) {

		if (isServerLogging()) {
			String msg = args.length > 0 ? String.format(message, args) : message;
			// The thread id appears in this prefix, and on threads other than the GUI and work
			// threads it appears again from logWithThread.
			logWithThread(false,
					String.format("Server, Thread=%s: ", Thread.currentThread().getId()) + msg);
		}
	}
    
    /**
	 * logs messages from the server only, based on a different log levels
	 */
	public void logServerMessages(String message, Object... args) {
 
		if (isServerMessagesEnabled()) {
			String msg = args.length > 0 ? String.format(message, args) : message;
			logWithThread(false,
					String.format("Server, Thread=%s: ", Thread.currentThread().getId()) + msg);
		}
	}
    
    public void logSupport(boolean isOneLine, String message, Object... args) {
		// Passes at SUPPORT, GUI and DEVELOPMENT. The multi-line form adds a line separator and a
		// dashed rule under the message.
		if (level.compareTo(LogLevel.SUPPORT) >= 0 && level != LogLevel.BASIC) {
			String msg = args.length > 0 ? String.format(message, args) : message;
			if (isOneLine) {
				logWithThread(false, "SUPPORT: " + msg);
			} else {
				logWithThread(false, "SUPPORT: " + msg + DeviceInfo.LINE_SEPARATOR
						+ "-----------------------------------------------------------------------------------------------------------");
			}

		}

	}
    
    /**
	 * logs messages
	 */
	public void logGui(String message, Object... args) {
		// Passes at GUI and DEVELOPMENT only.
		if (level.compareTo(LogLevel.GUI) >= 0 && level != LogLevel.BASIC) {
			String msg = args.length > 0 ? String.format(message, args) : message;
			logWithThread(false, msg);

		}
	}
    
	/**
	 * logs debug messages
	 */
	public void logDev(String message, Object... args) {

		// Passes only at DEVELOPMENT, the last level before BASIC.
		if (level.compareTo(LogLevel.DEVELOPMENT) >= 0 && level != LogLevel.BASIC) {
			String msg = args.length > 0 ? String.format(message, args) : message;
			logWithThread(false, "DEV: " + msg);

		}
	}

    /**
	 * logs using the RIA format based on the specified message information.
	 */
	public void logRia(MessageDirection dir, String requestHeader, long requestId, String requestPath,
			String requestContent, long responseEncodedLength, int responseStatusCode, Header[] headers,
			long timeBeforeConnect) {

		// RIA lines are written only at BASIC, the one level that every other category rejects.
		if (level == LogLevel.BASIC) {
			String responseHeader = "";
			// Joins the response headers with '|', so two headers A and B give "A|B"; headers must
			// not be null.
			for (int i = 0; i < headers.length; i++) {
				if (i == 0) {
					responseHeader=responseHeader + headers[i].toString();
				} else {
					responseHeader=responseHeader + "|" + headers[i].toString();
				}
			}
			responseHeader = responseHeader.trim();

			// Locale.US fixes number formatting. A zero encoded length and status 303 (See Other)
			// are both shown as "-". For example, length 512 and status 200 appear as "512" and
			// "200".
			String ri = String.format(
					Locale.US,
					"RIA, %d_%d,%s,%s,%d,%s,-,%s,%s,%s,%s,%d",
					android.os.Process.myPid(),
					Thread.currentThread().getId(),
					dir == MessageDirection.MESSAGE_LEAVING ? "MSGL" : "MSGE",
					requestHeader, requestId,
					requestPath, requestContent,
					responseEncodedLength != 0 ? String.valueOf(responseEncodedLength) : "-",
					responseStatusCode != HttpStatus.SC_SEE_OTHER ? String.valueOf(responseStatusCode) : "-",
					responseHeader, timeBeforeConnect);

			writer.write(Log.DEBUG, ri);
		}
	}
    
    public void logRiaResponse(String requestHeader, long requestId, String requestPath,
 		    String requestContent,  Exception ex) {
 
    	// MiscUtils.assertTrue does nothing, so this line is written at any level; ex must not be
    	// null.
    	MiscUtils.assertTrue(getLevel() == Logger.LogLevel.BASIC);
 	
 		String ri = String.format("RIA,%d_%d,%s,%s,%d,-,%s,%s,-,-,-,%s %s",
 							android.os.Process.myPid(), Thread.currentThread().getId(),
 								"RES",
 								requestHeader, requestId,
 								requestPath, requestContent,
 								ex.getCause(), ex.getMessage());
 	
 		writer.write(Log.DEBUG, ri);
 	}

    /**
	 * log an error message.
	 */
    public void error(String message) { 
		write("ERROR: " + message, true, Log.ERROR);
		// In debug mode every error also calls handleFatal, which refreshes the display through
		// ClientManager.
		if (debugMode) {
			handleFatal();
		}
	}
    
    public void errorWithTrace(String message) {
        // The appended stack is the one current at this call, so it shows where the error was
        // logged rather than where an exception was thrown.
        write("ERROR: " + message + DeviceInfo.getStackTraceString(), true, Log.ERROR);
		if (debugMode) {
			handleFatal();
		}
    }
    
    public void error(Exception ex) {
        this.errorWithTrace(String.format("%s : %s%s%s%s",
            ex.getClass(), DeviceInfo.LINE_SEPARATOR, ex.getStackTrace(),
            DeviceInfo.LINE_SEPARATOR, ex.getMessage()));
    }

    public void errorInContext(Exception ex, String context) {
        this.errorWithTrace(String.format("%s, %s : %s%s%s%s",
        		ex.getClass(), context, DeviceInfo.LINE_SEPARATOR, ex.getStackTrace(),
            DeviceInfo.LINE_SEPARATOR, ex.getMessage()));
    }

    /**
	 * log a warning message.
	 */
    public void warning(String message) {
		// At BASIC the warning text is suppressed, but handleFatal still runs in debug mode.
		if (getLevel() != LogLevel.BASIC) {
			write("WARNING: " + message, true, Log.WARN);
		}
		if (debugMode) {
			handleFatal();
		}
	}
    
    public void warningFromException(Exception ex) {
    	warning(ex.getClass() + " : " + DeviceInfo.LINE_SEPARATOR + ex.getStackTrace() + DeviceInfo.LINE_SEPARATOR
    	+ ex.getMessage());
	}
    
    void handleFatal()
    {
    	ClientManager.refreshDisplay();        
    }
    
    /***
	 * Starts nesting the log. Meaning that the log messages starting from this point will be written to a buffered
	 * nested writer (as opposed to the current writer).
	 */
    public Callback beginNestedLog() {
		
    	// When the buffer is disposed it pops itself, restoring the writer it wrapped.
    	BufferedLogger.DisposeListener disposeListener = new BufferedLogger.DisposeListener(){	
			@Override
			public void onDispose() {			
				popNestedLog();			
			}    		
    	};
	
	
    	// The new buffer wraps whatever writer is current, including an outer buffer, which is how
    	// nested logs stack.
    	nestedWriter = new BufferedLogger(writer, disposeListener);
    	writer = nestedWriter;
	
    	return nestedWriter;
	}
    
   /**
    * Closes the current nested log.
    * Usually called by another object in case it wants to pop the log nesting to its parent level
    */
   public void popNestedLog() {
	
       if (nestedWriter != null) {  
       	// Restores the wrapped writer. If that writer is itself a buffer, it becomes the innermost
       	// nested log; otherwise nesting ends. With no open buffer this does nothing.
       	writer =nestedWriter.getTarget();      		
       	if (writer instanceof BufferedLogger) {    			
       		nestedWriter = (BufferedLogger)writer;
       	} else {
       		nestedWriter = null;
       	}
       } 
   }
   
   /***
	 * Commits the nested log messages to the parent's writer 
	 */
   public void commitNestedLog() {
	   
	    // The assertion never fires, so the null check is what makes a call with no open nested
	    // log a no-op.
	    MiscUtils.assertTrue(nestedWriter != null);  	
        if (nestedWriter != null) { 
        	// The writer stays the buffer after flushing, until popNestedLog or the buffer's
        	// disposal restores the parent.
        	nestedWriter.flush();
        }    
   }
   
   /***
    * Discards the nested log messages 
    */
   public void rollbackNestedLog() {
	   
	    MiscUtils.assertTrue(nestedWriter != null);  	
       if (nestedWriter != null) {    
	        // Drops the buffered messages but leaves the buffer as the current writer, so
	        // popNestedLog is still needed to return to the parent.
	        nestedWriter.clear();	          		
       }      	
	}    
   
   /***
    * True if the log has a nested log
    */
   public boolean hasNestedLog() {

		return nestedWriter != null;
	}

  
}
