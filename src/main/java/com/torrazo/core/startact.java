/*
 * Activity that starts the program and relays lifecycle and permission callbacks to the shared
 * CoreApplication singleton. onCreate stores any URI the activity was opened with, then, only
 * while the application's StartProgram flag is false, registers itself as main and current
 * activity, logs the version and hands empty arguments to ClientManager. finish clears that flag
 * so the next onCreate runs the start-up block again. onPause and onResume stop and reactivate the
 * application's Filter, and permission results either rerun argument handling or wake a thread
 * waiting on the application's permission mutex.
 */
package com.torrazo.core;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.torrazo.richclient.ClientManager;
import com.torrazo.support.Logger;
import com.torrazo.unipaas.gui.low.Filter;
import com.torrazo.unipaas.gui.low.ViewHelper;

import java.util.Locale;

public class startact extends Activity {
    /**
     * Set to true only by the request code 200 result handler, before the arguments are handled
     * again.
     */
    public boolean externalStoragePermissionRequested = false;
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public int getExecutionPropertiesResource() {
        return -1;
    }

    /**
     * Returns -1 when no matching string resource exists or its text does not parse as a float;
     * exceptions are printed, not thrown.
     */
    public float getCustomDeviceDpi() {
        float deviceDpi = -1;

        // Get custom dpi of device by device name
        try {
            // The model is turned into a resource name by dropping spaces, turning hyphens into
            // underscores and lower-casing, so "Tab X-10" looks up the string resource "tabx_10".
            String deviceName = Build.MODEL.replace(" ", "")
                    .replace("-", "_").toLowerCase(Locale.getDefault());
            int deviceResourceOfDeviceDpi = getResources().getIdentifier(
                    deviceName, "string", getApplication().getPackageName());
            if (deviceResourceOfDeviceDpi != 0) {
                deviceDpi = Float.parseFloat(getString(deviceResourceOfDeviceDpi));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return deviceDpi;
    }

    @Override
    public void finish()
    {
        super.finish();
        // Clearing the flag lets a later onCreate run the start-up block again; passing 0, 0 below
        // turns off the closing animation.
        CoreApplication.getInstance().StartProgram = false;
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        /* Handle external invocation url */
        Uri externalUrl = this.getIntent().getData();
        if (externalUrl != null)
        {
            // Kept only when the intent carries data, so an earlier URL is not overwritten with
            // null.
            CoreApplication.getInstance().applicationURL = externalUrl;
        }
        ViewHelper.updateOrientation(this);

        {
            String[] args = new String[] {};

            try {
                // Start-up runs once per program run, so recreating the activity while the flag is
                // set skips it.
                if (!CoreApplication.getInstance().StartProgram) {
                    CoreApplication instance = CoreApplication.getInstance();
                    instance.SetMainAct(this);
                    instance.startState = 0;
                    CoreApplication.getInstance().currentActivity = this;

                    String fmt = "Magic version: %s";
                    String text = String.format(fmt, "3.3.0.292"); 
                    Logger.getInstance().logWithThread(true, text);
                    
                    ClientManager.getInstance().handleArguments(args);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        Filter filter = CoreApplication.getInstance().getFilter();
        if (filter != null) {
            filter.stop();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The application instance is null-checked here, unlike in onPause.
        Filter filter = null;
        
        if (CoreApplication.getInstance() != null) {
            filter = CoreApplication.getInstance().getFilter();
        }

        if (filter != null) {
            filter.setActive(true);
        }
    }    
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 200: {
            // Holding the shared permission mutex keeps this handling from overlapping the request
            // 201 update.
            synchronized (CoreApplication.getInstance().g_PermissionMutex) {
                this.externalStoragePermissionRequested = true;
                String[] args = new String[] {};
                try {
                    ClientManager.getInstance().handleArguments(args);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            
            break;
        }
        case 201:
            synchronized (CoreApplication.getInstance().g_PermissionMutex) {
                // An empty result array, as for a cancelled request, counts as not granted. notify
                // then wakes one thread waiting on the same mutex.
                CoreApplication.getInstance().g_mg_value.enabled = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                CoreApplication.getInstance().g_PermissionMutex.notify();
            }
            break;
        default:
        }
    } 

}
