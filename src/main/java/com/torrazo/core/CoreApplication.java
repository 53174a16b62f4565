/*
 * Holds the state shared by the whole process and reached through getInstance(): onCreate stores
 * the instance and then calls CreateApp, which builds the monitor, the window list, a connected
 * HttpTransport and the location manager. Plain Object fields act as wait/notify locks shared with
 * other code; the location listener and MessageDialogs notify two of them once a result is stored
 * in g_mg_value. ClearOldData resets many client singletons and disconnects the transport, and
 * ExitProgram runs it before ending the process. Other members append to a log file, find a
 * control's view by name, report free memory and build FileProvider URIs with granted access.
 */
package com.torrazo.core;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.prirara.java.elemnts.HttpTransport;
import com.torrazo.controls.MyForm;
import com.torrazo.support.Logger;
import com.torrazo.richclient.ClientController;
import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.cache2.AesCacheStorage;
import com.torrazo.richclient.communication.CacheManager;
import com.torrazo.richclient.data.MGDataRegistry;
import com.torrazo.richclient.files.FlowMonitorQueue;
import com.torrazo.richclient.offline.OfflineManager;
import com.torrazo.richclient.session.ServerConnection;
import com.torrazo.richclient.user.UserDetails;
import com.torrazo.unipaas.ClientEventHub;
import com.torrazo.unipaas.PropertyDispatcher;
import com.torrazo.unipaas.gui.LocationInfo;
import com.torrazo.unipaas.gui.low.Filter;
import com.torrazo.unipaas.gui.low.GuiControl;
import com.torrazo.unipaas.gui.low.GuiThreadBridge;
import com.torrazo.unipaas.gui.low.ViewRegistry;
import com.torrazo.unipaas.management.expression.ExpressionEvaluator;
import com.torrazo.unipaas.management.gui.ControlProperty;
import com.torrazo.unipaas.management.gui.FieldFormatter;
import com.torrazo.unipaas.management.task.TaskBase;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CoreApplication extends Application {

	/**
	 * Assigned in onCreate, so getInstance() returns null until the Application has been created.
	 */
	private static CoreApplication      instance;
	/**
	 * Set by MessageDialogs just before a dialog is shown and cleared to null in that dialog's
	 * dismiss listener.
	 */
	public  AlertDialog                 currentDialog;
	public Activity                     currentActivity;
	public startact                     MainAct   = null;
	public ArrayList<MyForm>            g_Forms   = null;
	/**
	 * Stays null until CreateApp runs; volatile makes a newly assigned list visible to other
	 * threads, not changes to its contents.
	 */
	public volatile ArrayList<Activity> g_Windows = null;
	/**
	 * Lock objects for wait/notify hand-offs; the message dialog notifies g_MessageMutex when it
	 * closes, and the location listener notifies g_LocationMutex after storing a fix.
	 */
	public Object                       g_MessageMutex = new Object();
	public Object                       g_CameraCropMutex = new Object();
	public Object                       g_GalleryMutex = new Object();
	public Object 						g_CreateFormMutex = new Object();
	public Object 						g_LocationMutex = new Object();
	public Object 						g_PermissionMutex = new Object();
	public PopUpService                 HolderService = null; 
	public Integer                      g_FormNumber = null;
	public int                          g_openForms = 0; 
	public byte[]                       g_tempByteArray = new byte[32768];
	
	public ThreadGroup                  g_ThreadGroup = new ThreadGroup("MAGIC_THREAD"); ;
	public Uri                          applicationURL;
	public HttpTransport                g_HttpRequester;
	public Object                       Monitor;
	public LocationManager              g_locManager;
	public LocationInfo                 g_mg_value;
	private String                      server;
	private String                      prgName;
	private String                      appName;
	/**
	 * Numbers the lines WriteLog writes; it goes up only after a write and close succeed, so a
	 * failed write reuses the same number.
	 */
	int                                 logCounter;
	private Filter                      filter;
	private int                         defaultTextBoxColor;
	private int                         defaultLabelColor;
	public  int                         keyboardHeight;
	private Dialog                      progressDialog;
	/**
	 * Index 0 holds the title and index 1 the message; getDialogTitleAndMessage returns this same
	 * array.
	 */
	private String[]                    dialogTitleAndMessage = {"",""}; 
	public 	boolean                     StartProgram = false;
	public 	int                         startState;
	public 	boolean						getLocationInProgress = false;	

	   /**
     * Add range of elements to given List
     * @param baseList - to add elements to
     * @param toAdd - the elements to add
     */
    public static void AddRange(ArrayList baseList, Collection toAdd)
    {
        // The for-each throws NullPointerException if toAdd is null; elements are added in
        // iteration order and duplicates are kept.
        for (Object obj : toAdd)
            baseList.add(obj);
    }
    /**
     * Trace stack's summary in one string
     * @param stackTraceElements - elements to stringize
     * @return string containing stack's summary
     */
    public static String StackTraceToString(StackTraceElement... stackTraceElements)
    {
        StringBuilder builder = new StringBuilder("");

        // Entries are joined with no separator, so two frames give "a.B run:12 In file B.javac.D
        // go:7 In file D.java"; with no arguments the result is empty.
        for (StackTraceElement element : stackTraceElements)
        {
            builder.append(element.getClassName() + " " + element.getMethodName() + ":" +
                              element.getLineNumber() + " In file " + element.getFileName());
        }
        return builder.toString();
    }
	/**
	 * Server getter
	 * @return server name
	 */
	public String G_Server() {
        return server;  
    }
    /**
     * Server setter
     * @param value
     */
    public void   G_Server(String value) {
        server = value;  
    } 
    /**
     * Program name getter
     * @return Program name 
     */
    public String G_Prgname() {
        return prgName;  
    } 
    /**
     * Program name setter
     * @param value 
     */
    public void   G_Prgname(String value) {
        prgName = value;  
    }  
    /**
     * Application name getter
     * @return Application name
     */
    public String G_Appname() {
        return appName;
    } 
    /**
     * Application name setter
     * @param value
     */
    public void   G_Appname(String value) {
        appName = value;  
    }
    /**
     * Opens the file in append mode on each call and writes "counter)" + client + Message + CRLF;
     * with logCounter 3, client "UI:" and Message "start" the line is "3)UI:start".
     */
    public void WriteLog(String client, String Message)
   	{
       FileOutputStream fos = null;
       String logFile = Environment.getExternalStoragePublicDirectory("MagicSetup").getPath() 
    		   				+ "/Magic_LogFile.txt";
       File myFile = new File(logFile);
       try
       {
           fos = new FileOutputStream(myFile, true);
           fos.write(((logCounter) + ")" + client + Message  + "\r\n").getBytes());
           fos.close();
           logCounter++;
       }
       catch (FileNotFoundException e)
       {
           // the log file cannot be opened; the entry is dropped silently
       }
       catch (IOException e)
       {
           e.printStackTrace();
       }
       finally
       {
           // fos is non-null only when the stream opened, so this close runs only for a file that
           // was opened.
           if (fos != null)
	          try {
				fos.close();
	          } catch (IOException e) {
				e.printStackTrace();
	          }

       }
   	}
    
	/****
	 * Set Start Activity
	 * @param MainAct
	 */
	public void SetMainAct(startact MainAct) {
		this.MainAct = MainAct;
	}
	
	/****
	 * Clear global parameters
	 */
	public void ClearOldData() {
			//Unset client instance
			ClientManager.resetInstance();   
			// request shutdown of the application gate
	        GuiThreadBridge.AppGate.requestShutdown();
	        //reset serverConnection instance
	        ServerConnection.resetInstance();
	        // clear Offline Instance
	        OfflineManager.resetInstance();
	        // clean all previous fields formatters
	        FieldFormatter.reset();
	        // resetNavigationQueue
	        FlowMonitorQueue.reset();
	        //	Reset all user details
	        UserDetails.reset();

	        // reset data registry
	        MGDataRegistry.reset();
	        //reset CacheManager connection settings
	        CacheManager.resetConnectionSettings();
	        // clear the cache storage instance
	        AesCacheStorage.clearInstance();
	        // reset the client controller and cache manager instances
	      	ClientController.resetInstance();
	      	CacheManager.resetInstance();
	      	
	      	// g_Forms starts as null and is not created here, so it may still be null.
	      	if (g_Forms!=null){
	      		g_Forms.clear();
	      	}
	      	
	      	// g_HttpRequester is assigned only in CreateApp, so this throws NullPointerException
	      	// if the Application was never created.
	      	g_HttpRequester.disconnect();
	}
	
	/***
	 * Log-off
	 */
	public void ExitProgram (){
		// Finishes the start activity if one was set, resets all client state, asks for garbage
		// collection and waits 400 ms before ending the process; an interrupt during the sleep
		// skips System.exit and the method just returns.
		if (MainAct != null)
			 MainAct.finish();
		 ClearOldData();
		 System.gc();
		 try {
			 Thread.sleep(400);		
			 System.exit(0);		
		 } catch (InterruptedException e) {
			 e.printStackTrace();
		 }
	}
	
	/****
	 *  Create Application
	 */
	public void CreateApp() {
		// Called from onCreate; builds new monitor and window objects and connects the transport
		// that ClearOldData later disconnects.
		Monitor = new Object();
		g_Windows   = new ArrayList<Activity>();
		g_HttpRequester = new HttpTransport();
		g_HttpRequester.connect();
		
		LocationInit();
	}
	
	/****
	 * Override Application onCreate
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Set before CreateApp so anything it calls can already use getInstance().
		instance = this;
		CreateApp();
	}
	
	/***
	 * Get the location manager
	 */
	public void LocationInit (){
		g_locManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
			
	}
	
	/***
	 * Location listener
	 */
	public LocationListener locationListener = new LocationListener() {
		
		@Override
		public void onLocationChanged(Location location) {
			// Takes the lock so the notify below is legal and lines up with a thread waiting on
			// g_LocationMutex.
			synchronized (g_LocationMutex)
			{
				try{
					// Unregisters at once, so only the first fix after registration is stored.
					g_locManager.removeUpdates(locationListener);	
					// g_mg_value must already be set; only SecurityException is caught here, so a
					// null g_mg_value ends with NullPointerException.
					CoreApplication.getInstance().g_mg_value.location = location;
					g_LocationMutex.notify();
				}
				catch (SecurityException ex){
					Logger.getInstance().error("Missing permission: " + ex.getMessage());
				}
			}
			
		}

		// Provider and status changes cause no action; only a location fix is handled.
		@Override
		public void onProviderDisabled(String provider) {

		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}
		
	};
	
	
	public Dialog getProgressDialog() {
		return progressDialog;
	}

	public void setProgressDialog(Dialog progressDialog) {
		this.progressDialog = progressDialog;
	}
	
	/**
	 * The live array is returned, so later calls to settDialogTitleAndText change what earlier
	 * callers hold.
	 */
	public String[] getDialogTitleAndMessage(){
		return  dialogTitleAndMessage;
	}

	public void settDialogTitleAndText(String title, String text){
		dialogTitleAndMessage[0]=title;
		dialogTitleAndMessage[1]=text;
	}
	
	public Filter getFilter() {
		return filter;
	}
	
	public void setFilter(Filter filter) {
		this.filter = filter;
	}
	
	public String userDefinedFunction(String name){
		String value = "";
		return value;
		
	}
	/***
	 * 
	 * @param name - Control name
	 * @param level - object level
	 * @return - find view  
	 */
	public View getControlByName(String name, int level){
		// Stays null when the task or its run context is null, when the registry entry is neither
		// a View nor a GuiControl, or when any step throws, since the exception is only printed.
		View view = null;
		try{
        	TaskBase task = ClientManager.getInstance().getLastFocusedTask();
        	// The last focused task is narrowed with the given level through
        	// ExpressionEvaluator.getChildAt before the name lookup.
        	task = ExpressionEvaluator.getChildAt(task, level);
        	if(task != null && task.getRunContext() != null){
        		ControlProperty controlProperty = task.getRunContext().getControlByName(name);
    			Object object = ViewRegistry.getInstance().get(controlProperty);
        		if(object instanceof View){
        			view = (View)object;
        		} else if(object instanceof GuiControl){
        			view = ((GuiControl) object).findItemView();
        		}	
        	}
		} catch(Exception ex){
			ex.printStackTrace();
		}
		return view;
	}
	
	public int getDefaultTextBoxColor() {
		return defaultTextBoxColor;
	}

	public void setDefaultTextBoxColor(int defaultTextBoxColor) {
		this.defaultTextBoxColor = defaultTextBoxColor;
	}

	public int getDefaultLabelColor() {
		return defaultLabelColor;
	}

	public void setDefaultLabelColor(int defaultLabelColor) {
		this.defaultLabelColor = defaultLabelColor;
	}

	/***
	 * Free memory on device
	 * @return memory available in MB
	 */
	public long FreeRam()
	{
	    ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
	    ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
	    activityManager.getMemoryInfo(mi);

	    // Divides bytes by 1,048,576 with integer division, so 3,670,016 available bytes gives 3,
	    // not 3.5.
	    long freeRam = mi.availMem / 0x100000L;
	    
	    return freeRam;
	}
	
	/***
	 * @return - Instance for "this" object
	 */
	public static CoreApplication getInstance(){
	    return instance;
	}

	/**
	 * Call external event
	 * 
	 * @param eventName
	 */
	public void invokeExternalEvent(String eventName) {
		// Exceptions from the event hub are printed and not rethrown; invokeUserEvent below has no
		// such catch.
		try {
			ClientEventHub.notifyExternalEvent(null, eventName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Call user event with string parameters
	 * 
	 * @param eventName
	 */
	public void invokeUserEvent(String eventName, String... strparams) {
		ClientEventHub.sendStringsToNamedItem(eventName, strparams);
	}

	/**
	 * @param permission
	 * @return - call PropertyDispatcher.isValid(..)
	 */
	public boolean requestPermission(String permission) {
		return PropertyDispatcher.isValid(permission);
	}
	 
	/**
	 * Helper method to get Uri from File
	 * @param intent
	 * @param file
	 * @return content Uri of the file
	 */
	public Uri getUriFromFileProvider(Intent intent, File file) {
		// The authority is the package name plus ".provider", which must match a declared
		// FileProvider; getUriForFile throws IllegalArgumentException for a file outside its
		// configured paths.
		Uri photoURI = FileProvider.getUriForFile(this.getInstance().getApplicationContext(),
				this.getInstance().getApplicationContext().getPackageName() + ".provider", file);

		Context context = CoreApplication.getInstance().getBaseContext();
		// Each activity that can take this intent under MATCH_DEFAULT_ONLY gets read and write
		// access to the URI, so whichever app handles it can use the file.
		List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		for (ResolveInfo resolveInfo : resInfoList) {
			String packageName = resolveInfo.activityInfo.packageName;
			context.grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}

		return photoURI;
	}
}
