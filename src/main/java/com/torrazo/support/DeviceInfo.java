/*
 * Answers named queries about the running device as strings, such as screen size, orientation,
 * location or identifiers. getSystemProperty matches the key case-insensitively against a chain of
 * branches. These read the resource configuration, the current activity's display metrics, Android
 * build fields, the location dispatcher or the application's user-defined function hook. Keys that
 * match nothing go to System.getProperty. getDeviceId2 supplies the value for the uuid key, and
 * getStackTraceString turns the calling thread's stack into one string.
 */
package com.torrazo.support;

import android.content.Context;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.torrazo.core.CoreApplication;
import com.torrazo.richclient.communication.CacheManager;
import com.torrazo.unipaas.PropertyDispatcher;
import com.torrazo.unipaas.gui.low.GuiUtils;

import java.util.Locale;

public class DeviceInfo {
	
	/**
	 * Used by getStackTraceString to put each stack frame on its own line.
	 */
	public final static String LINE_SEPARATOR = System.getProperty("line.separator");
	
	/**
	 * The result is a string in every branch but the last, where System.getProperty returns null
	 * for an unknown key; some keys carry pipe-separated arguments after the name.
	 */
	public static String getSystemProperty(String property) {
		//all the properties should be written in lower case (they are not case sensitive)
		String sysPropertyValue = ""; // the field is going to be updated/calculate in dependence of its type
		
		if(property.equalsIgnoreCase ("device_orientation")) {
			
			// Only landscape and portrait are mapped, so any other orientation value yields
			// "Undefined".
			switch (CoreApplication.getInstance().getResources().getConfiguration().orientation)
			{
			case Configuration.ORIENTATION_LANDSCAPE:
					sysPropertyValue="Landscape"; 
					break; 
			case Configuration.ORIENTATION_PORTRAIT:
					sysPropertyValue = "Portrait";
					break;

			default:
				sysPropertyValue = "Undefined";
				break;

			}
			
			}
        else if (property.equalsIgnoreCase ("device_screen-width"))
        {
        	// The metrics come from the current activity's default display, so this and the other
        	// screen branches need currentActivity to be set.
        	DisplayMetrics displayMetrics = new DisplayMetrics();
        	CoreApplication.getInstance().currentActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        	
        	sysPropertyValue= String.format("%d", displayMetrics.widthPixels);
        }
		else if (property.equalsIgnoreCase ("device_screen-height"))
		{
			DisplayMetrics displayMetrics = new DisplayMetrics();
        	CoreApplication.getInstance().currentActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			
			sysPropertyValue= String.format("%d", displayMetrics.heightPixels);
		}
		else if (property.equalsIgnoreCase ("device_dpi"))
		{
			DisplayMetrics displayMetrics = new DisplayMetrics();
        	CoreApplication.getInstance().currentActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			
			sysPropertyValue= String.format("%d", displayMetrics.densityDpi);
		}
		else if (property.equalsIgnoreCase ("device_magic-version"))
		{
			sysPropertyValue= String.format("%s", "3.3.0.292");
		}
		else if (property.equalsIgnoreCase ("device_touch")) //to check for touch screen
		{
			// Any touchscreen value other than no-touch reports "1", including an undefined one.
			sysPropertyValue = CoreApplication.getInstance().getResources().getConfiguration().touchscreen 
			!=Configuration.TOUCHSCREEN_NOTOUCH  ? "1" : "0";
		}
		else if (property.equalsIgnoreCase ("device_model"))
		{
			sysPropertyValue = android.os.Build.MODEL;
		}
		else if (property.toLowerCase().contains("device_location")) {
			
			// The key takes the form name|timeout|accuracy. "device_location" alone keeps both at
			// 10, "device_location|5" gives timeout 5 and accuracy 0, and "device_location|5|20"
			// gives 5 and 20. A parse failure resets only the timeout to 10.
			String params[] = property.split("\\|");
			
			int timeOut = 10;
			int accuracy = 10;
	  		if (params.length == 1) {
	  			timeOut=10;
	  		}	    		
	  		else {
		  		try { 	
		        	if (params.length > 1) {
		        		timeOut = Integer.parseInt(params[1]);
		        	}
		        	if (params.length > 2) {
		        		
		        		accuracy = Integer.parseInt(params[2]);
		        	} else {
		        		accuracy = 0;
		        	}
		         }
		     	catch (Exception e) {
		     		timeOut = 10;
		         }
	  		}
			Location location= PropertyDispatcher.getLocation(timeOut, accuracy);
			
 	   		
 	   		if( location != null)
 	   		{
 	   			double latitude = location.getLatitude();
 	   			double longitude = location.getLongitude();
 	 
 	   			// Locale.US keeps the dot as the decimal separator with six decimals, e.g.
 	   			// "OK|45.500000|-73.600000".
 	   			sysPropertyValue = String.format(Locale.US, "OK|%f|%f", latitude,longitude);
 	   		}
 	   		else
 	   		{
 	   			sysPropertyValue = "location service is not available";
 	   		}
		}
		else if (property.equalsIgnoreCase ("device_uuid"))
		{
			sysPropertyValue=getDeviceId2();
		}
		
		else if (property.equalsIgnoreCase("device_os")) {

			sysPropertyValue = "android";
		}
        else {        	
        
        // "OS" is renamed so that it reaches the final else and returns the Java os.name property.
        if (property.equalsIgnoreCase("OS")) {
	          property="os.name";
        	}        	
		if (property.equalsIgnoreCase("device_os-version"))
		{
			sysPropertyValue = android.os.Build.VERSION.RELEASE; 
		}
		else if(property.equalsIgnoreCase("PATH")) {    
	          sysPropertyValue = CoreApplication.getInstance().getPackageResourcePath();   			
		}
		else if (property.toLowerCase().startsWith("device_udf"))
		  {
			
			String[] params;
  		 	// The function name is the text after the first pipe, so "device_udf|myFunc" calls
  		 	// userDefinedFunction("myFunc").
  		 	params = property.split("\\|");
  		 	String name = params[1];
  		 	
		       
  		  	sysPropertyValue= CoreApplication.getInstance().userDefinedFunction(name);
		  }
		else if (property.equalsIgnoreCase("device_resource-folder"))
		  {
		       sysPropertyValue= PropertyDispatcher.getConnection().toString();
		  }
		else if (property.equalsIgnoreCase("device_physical-width"))
		{
			DisplayMetrics displayMetrics = new DisplayMetrics();
        	CoreApplication.getInstance().currentActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
 	       
        	// Dividing pixels by the horizontal dpi gives inches, formatted to one decimal: 1440
        	// pixels at 480 dpi gives "3.0".
        	float physicalWidth =displayMetrics.widthPixels/ GuiUtils.getDpiX();
        	sysPropertyValue =  String.format(Locale.US, "%.1f", physicalWidth);
			
		}
		else if (property.equalsIgnoreCase("device_physical-height"))
		{
			DisplayMetrics displayMetrics = new DisplayMetrics();
        	CoreApplication.getInstance().currentActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
 	       
        	float physicalHeight =displayMetrics.heightPixels/GuiUtils.getDpiY();
        	sysPropertyValue =  String.format(Locale.US, "%.1f", physicalHeight);
			
		}
		else if (property.equalsIgnoreCase("temp")) // temp is a windows system prop , to support cross platform there is android temp
		{
			// Maps the temp key to the app cache directory.
			sysPropertyValue = CacheManager.getAppCacheDirectory();
		}
		else {
			sysPropertyValue = System.getProperty(property);
		}

		
        }
       return sysPropertyValue;	
	}
	
	/**
	 * Tries the secure Android ID first, then the telephony device id, then a synthetic id built
	 * from build fields.
	 */
	public static String getDeviceId2() {
				
	   		 String uuid=Settings.Secure.getString(CoreApplication.getInstance().getContentResolver(),Settings.Secure.ANDROID_ID);
	   		  	if(uuid==null)
	   				uuid = ((TelephonyManager)CoreApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
	   		  	if(uuid==null)
	   		  	{
	   		  		// Each term is the last digit of a build field's length and is appended as
	   		  		// text because the chain starts with a string. A BRAND of "google" adds "6",
	   		  		// so the result is "35" followed by 13 digits.
	   		  		uuid="35"+
	   		  			Build.BOARD.length()%10 +
			    		Build.BRAND.length()%10 +
			    		Build.CPU_ABI.length()%10 +
			    		Build.DEVICE.length()%10 +
			    		Build.DISPLAY.length()%10 +
			    		Build.HOST.length()%10 +
			    		Build.ID.length()%10 +
			    		Build.MANUFACTURER.length()%10 +
			    		Build.MODEL.length()%10 +
			    		Build.PRODUCT.length()%10 +
			    		Build.TAGS.length()%10 +
			    		Build.TYPE.length()%10 +
			    		Build.USER.length()%10 ; 
	   		  	}
	   		  	
		return uuid;
	}
	
	/**
	 * Each frame is prefixed by the separator, so a non-empty result begins with a line break.
	 */
	public static String getStackTraceString() {
		
		String traceStack= "";
		for (StackTraceElement element : Thread.currentThread().getStackTrace())
			traceStack += DeviceInfo.LINE_SEPARATOR+element;
		
		return traceStack;
	}
}
