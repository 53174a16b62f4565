/*
 * Runs GUI requests on the Android UI thread on behalf of another thread, and hands the results
 * back. Each public request method stores its inputs in shared instance fields, sets requestType,
 * and passes the single dispatchRequest runnable to GuiThreadBridge.AppGate. Most requests wait
 * for it to finish. The runnable switches on requestType to a handler, and the handler writes its
 * output into the same fields (x, y, intResult, bounds, result, deviceConfig), which the caller
 * reads once the wait ends. Message box, camera, gallery, crop, location, activity and permission
 * requests also block on a CoreApplication mutex until another party calls notify on it. Because
 * all requests share these fields, a new request must not start on the same instance until the
 * previous one has been handled.
 */
package com.torrazo.unipaas.gui.low;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.torrazo.controls.MeasuredView;
import com.torrazo.controls.MgTextBox;
import com.torrazo.controls.MgWebBrowser;
import com.torrazo.controls.ProgressDialog.PendingShowDialog;
import com.torrazo.controls.ProgressDialog.ProgressDialogFactory;
import com.torrazo.core.CoreApplication;
import com.torrazo.core.EmptyWindow;
import com.torrazo.core.R;
import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.SegmentedControl.MgRadioPanel;
import com.torrazo.richclient.control.Control;
import com.torrazo.richclient.control.ControlParent;
import com.torrazo.richclient.files.FileUtils;
import com.torrazo.support.MiscUtils;
import com.torrazo.support.Logger;
import com.torrazo.support.PermissionUtils;
import com.torrazo.unipaas.ClientEventHub;
import com.torrazo.unipaas.env.Font2;
import com.prirara.java.elemnts.Bounds;
import com.torrazo.unipaas.gui.GeoPoint;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.gui.IntPoint;
import com.torrazo.unipaas.gui.LocationInfo;
import com.torrazo.unipaas.link.CompositeKey;
import com.torrazo.unipaas.management.gui.BaseForm;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class UiRequest 
{
	/**
	 * General in/out record for the current request. Depending on requestType, name, hint, tag and
	 * type carry inputs, and name, enabled, status, visible and location carry outputs.
	 */
	protected LocationInfo result;
	/**
	 * Rectangle written by handleGetBounds and copied out by getBounds. Whether it is null also
	 * decides which bounds source the next GET_BOUNDS uses.
	 */
	protected Rect bounds;
	/**
	 * Reused as the boolean argument of several requests: dialog mode for createForm,
	 * isClearTagData for choice tag data, waitForData for key events, and useGps for getLocation.
	 */
	protected boolean showTitleBar;
	protected boolean isNavigationDrawer;
	protected boolean isPopup;	
	// target of the request
	protected Object target;
	/**
	 * Integer slot in both directions: the cursor value going into SET_CURSOR, and the top index
	 * or rows-in-page value coming out of the table handlers.
	 */
	private int intResult;
	/**
	 * x and y carry two-number results such as character size, screen size and selection
	 * start/end. They also carry the selection range into SET_SELECTION.
	 */
	private float x;
	private float y;
	/**
	 * Index of the item inside the target control; handlers pass it to ViewRegistry.getAt together
	 * with target.
	 */
	private int controlIndex;
	/**
	 * String argument for requests that need one: the source file for cropping, the form name for
	 * a new activity, or the permission name.
	 */
	private String pendingString;
	/**
	 * Holds the Font2 for font metrics; handleGetResolution uses it as the ViewRegistry key of the
	 * form.
	 */
	private Object environment;
	/**
	 * Enter animation at index 0 and exit animation at index 1, read by startFormActivity.
	 */
	private Object[] transitions;

	/**
	 * Chooses the handler that dispatchRequest runs. It must be set before every dispatch because
	 * it is shared by all request methods.
	 */
	private RequestType requestType;
	/**
	 * While true, every dispatch first runs the WindowStyleHandler queue runner before the
	 * requested handler.
	 */
	private boolean runPreHook = true;	
	/**
	 * Created fresh by getDeviceConfig and filled by loadDeviceConfig on the UI thread.
	 */
	private CompositeKey deviceConfig;

	/**
	 * Returns the character width and height of the font for the control. If the control is not in
	 * ViewRegistry, the handler leaves x and y as the previous request left them.
	 */
	public GeoPoint getFontMetrics(Font2 environment, Object controlID)
	{				
		requestType = RequestType.GET_FONT_METRICS;
		this.environment = environment;
		this.target = controlID;		
		GuiThreadBridge.AppGate.getInstance().runOnUiThreadAndWait(dispatchRequest);		
		return new GeoPoint(this.x, this.y);
	}
	
	/**
	 * Copies the handler's rectangle into the caller's Bounds, turning Rect right/bottom into
	 * width and height. For example, a Rect of (10, 20, 110, 70) becomes left 10, top 20, width
	 * 100, height 50.
	 */
	public void getBounds(Object controlID, Bounds bounds)
	{
		requestType = RequestType.GET_BOUNDS;
		this.target = controlID;
		GuiThreadBridge.AppGate.getInstance().runOnUiThreadAndWait(dispatchRequest);
		bounds.left = this.bounds.left;
		bounds.top = this.bounds.top;
		bounds.width = this.bounds.width();
		bounds.height = this.bounds.height();
	}	
	
	/**
	 * The cursor type travels to the UI thread as its int value in intResult. The handler sets
	 * result.enabled to true once the filter has been updated.
	 */
	public boolean setCursor(GuiEnums.CursorType cursorType)
	{
		requestType = RequestType.SET_CURSOR;
		intResult = cursorType.getValue();
		result = new LocationInfo();
		GuiThreadBridge.AppGate.getInstance().runOnUiThreadAndWait(dispatchRequest);
		return result.enabled;
	}

	/**
	 * isClearTagData reaches handleChoiceTagData through showTitleBar.
	 */
	public void setChoiceSuggestedValue(Control controlID, int index, boolean isClearTagData)
	{
		requestType = RequestType.SET_GET_SUGGESTED_VALUE_FOR_CHOICE_CONTROL_ON_TAGDATA;
		target = controlID;
		controlIndex = index;
		showTitleBar = isClearTagData;
		GuiThreadBridge.AppGate.getInstance().runOnUiThreadAndWait(dispatchRequest);
	}

	/**
	 * Returns the text that ViewHelper.getControlText gives for the item at index inside the
	 * control.
	 */
	public String getValue(Object controlID, int index)
	{
		requestType = RequestType.GET_VALUE;
		this.target = controlID;
		this.controlIndex = index;
		result = new LocationInfo();
		
		GuiThreadBridge.AppGate.getInstance().runOnUiThreadAndWait(dispatchRequest);
		return result.name;
	}

	/**
	 * Returns true only when the control is an MgWebBrowser and the text was loaded into it.
	 */
	public boolean setBrowserText(Control controlID, String text)
	{
		requestType = RequestType.SET_BROWSER_TEXT;
		this.target = controlID;
		result = new LocationInfo();
		
		// One leading "?" is dropped, so "?<p>hi</p>" is loaded as "<p>hi</p>".
		String effectiveText = text.startsWith("?")? effectiveText = text.substring(1) : text;
		result.name = effectiveText;
		GuiThreadBridge.AppGate.getInstance().runOnUiThreadAndWait(dispatchRequest);
		return result.enabled;
	}
	
	/**
	 * result.name starts out unset, so the value returned is whatever the subclass's
	 * handleGetBrowserText writes there.
	 */
	public String getBrowserText(Control controlID)
	{
		requestType = RequestType.GET_BROWSER_TEXT;
		this.target = controlID;
		result = new LocationInfo();
		GuiThreadBridge.AppGate.getInstance().runOnUiThreadAndWait(dispatchRequest);
		return result.name;
	}

	/**
	 * If the control is not registered, intResult keeps the value of an earlier request.
	 */
	public int getTopIndex(Control controlID)
	{
		this.requestType = RequestType.GET_TOP_INDEX;
		this.target = controlID;
		GuiThreadBridge.AppGate.getInstance().runOnUiThreadAndWait(dispatchRequest);
		return intResult;
	}
	

	/**
	 * With wait false the runnable is only posted, so the method returns before the script runs.
	 * The result fields must then stay untouched until the UI thread has read them.
	 */
	public void browserExecute(Control controlID, String text, boolean wait, String tag)
	{
		requestType = RequestType.BROWSER_EXECUTE;
		this.target = controlID;
		result = new LocationInfo();
		result.name = text;
		result.tag = tag;
		if (wait)
			GuiThreadBridge.AppGate.getInstance().runOnUiThreadAndWait(dispatchRequest);
		else
			GuiThreadBridge.AppGate.getInstance().postToUiThread(dispatchRequest);
	}


	/**
	 * Holds g_MessageMutex for the whole exchange. The UI thread shows the box, then this thread
	 * waits on the mutex, which wait() releases, until another thread notifies it. The method then
	 * returns result.status.
	 */
	public int showMessageBox(ControlParent parent, String title, String message, int type)
	{
		synchronized (CoreApplication.getInstance().g_MessageMutex)
		{
			this.requestType = RequestType.MESSAGE_BOX;
			this.result = new LocationInfo();
			
			this.target = parent;
			this.result.hint = title;		
			// A null message is shown as an empty string.
			this.result.name = message == null ? "" : message;
			this.result.type = type;
			
			ClientEventHub.resetAll();
			GuiThreadBridge.AppGate.getInstance().runOnUiThreadAndWait(dispatchRequest);
			
			try
			{
				// An interrupt ends the wait early, and the status is returned as it stands at
				// that moment.
				CoreApplication.getInstance().g_MessageMutex.wait();
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		return this.result.status;//magic button pressed
	}

	/**
	 * Returns result.enabled, which handleSetEditText does not set, so the value is whatever the
	 * fresh LocationInfo holds.
	 */
	public boolean setEditText(Control controlID, int index, String text)
	{
		requestType = RequestType.SET_EDIT_TEXT;
		this.target = controlID;
		this.controlIndex = index;
		this.result = new LocationInfo();
		this.result.name = text;
		GuiThreadBridge.AppGate.getInstance().runOnUiThreadAndWait(dispatchRequest);
		return result.enabled;
	}
	
	/*
	 * sets the position of the first selected character (x) and the position of the next character beyond the last selected character (y). 
	 * in case y is -1, the last selected character will be the last character in the control  
	 */
	public void setSelection(Control controlID, int index, int x, int y, int flags)
	{
		// x and y are stored in the shared float fields, and handleSetSelection may clamp them in
		// place.
		this.requestType = RequestType.SET_SELECTION;
		this.target = controlID;
		this.controlIndex = index;
		this.x = x;
		this.y = y;	
		this.result = new LocationInfo();
		this.result.status = flags;
		GuiThreadBridge.AppGate.getInstance().runOnUiThreadAndWait(dispatchRequest);
	}
	
	/**
	 * The selection comes back through the float fields and is truncated to ints into the caller's
	 * IntPoint.
	 */
	public void getSelection(Control controlId, int index, IntPoint position)
	{
		this.requestType = RequestType.GET_SELECTION;
		this.target = controlId;
		controlIndex = index;
		GuiThreadBridge.AppGate.getInstance().runOnUiThreadAndWait(dispatchRequest);
		position.x = (int) this.x;
		position.y = (int) this.y;	
	}
	
	/**
	 * Exceptions from the dispatch are only logged. result.name is then whatever the handler
	 * managed to set, and may still be null.
	 */
	public String getClipboardContent()
	{
		requestType = RequestType.CLIPBOARD_GET_CONTENT;
		result = new LocationInfo();
		try
		{
			GuiThreadBridge.AppGate.getInstance().runOnUiThreadAndWait(dispatchRequest);
		}
		catch (Exception e)
		{
			ClientEventHub.logDebug("clipboardRead: " + e.getMessage());
		}
		return result.name;
	}
	
	/**
	 * waitForData travels in showTitleBar. keyName is read by handlePostKeyEvent from result.name.
	 */
	public void postKeyEvent(Control control, int index, String keyName, boolean waitForData)
	{
		requestType = RequestType.POST_KEY_EVENT;
		target = control;
		controlIndex = index;
		result = new LocationInfo();
		result.name = keyName;
		showTitleBar = waitForData;
		
		GuiThreadBridge.AppGate.getInstance().runOnUiThreadAndWait(dispatchRequest);
	}
	
	public void disposeAllForms()
	{
		requestType = RequestType.DISPOSE_ALL_FORMS;
		GuiThreadBridge.AppGate.getInstance().runOnUiThreadAndWait(dispatchRequest);		
	}
	
	public int getRowsInPage(Control controlId)
	{
		this.requestType = RequestType.GET_ROWS_IN_PAGE;
		this.target = controlId;
		GuiThreadBridge.AppGate.getInstance().runOnUiThreadAndWait(dispatchRequest);
		return intResult;
	}
	
	/**
	 * Returns the captured image path, or the unset result.name when camera permission is not
	 * granted. startCamera publishes result as g_mg_value, so the result can be filled in before
	 * g_CameraCropMutex is notified.
	 */
	public String openCamera()
	{
		result = new LocationInfo();
		if (PermissionUtils.requestPermissionIfNeeded(Manifest.permission.CAMERA)) 
		{
			// wait
			synchronized (CoreApplication.getInstance().g_CameraCropMutex)
			{
				// requestType is set inside the lock because cropImage uses the same mutex and the
				// same shared fields.
				requestType = RequestType.OPEN_CAMERA;
									
				GuiThreadBridge.AppGate.getInstance().runOnUiThreadAndWait(dispatchRequest);
				
				try
				{
					CoreApplication.getInstance().g_CameraCropMutex.wait();
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
		else
		{
			return result.name;
		}
		
		return result.name;
	}
	
	/**
	 * Like openCamera, but the permission is asked through CoreApplication and the wait is on
	 * g_GalleryMutex. Without permission the unset result.name is returned.
	 */
	public String openGallery()
	{
		boolean permissionGranted = CoreApplication.getInstance().requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
		result = new LocationInfo();
		
		if (permissionGranted)
		{
			// wait
			synchronized (CoreApplication.getInstance().g_GalleryMutex)
			{
				requestType = RequestType.OPEN_GALLERY;					
				GuiThreadBridge.AppGate.getInstance().runOnUiThreadAndWait(dispatchRequest);
				
				try
				{
					CoreApplication.getInstance().g_GalleryMutex.wait();
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		return result.name;
	}
	
	/**
	 * Shares g_CameraCropMutex with openCamera, so a crop and a capture cannot both be waiting at
	 * once. Returns the name that the activity-result side puts into result.
	 */
	public String cropImage(String fileName)
	{
		// wait
		synchronized (CoreApplication.getInstance().g_CameraCropMutex)
		{
			requestType = RequestType.OPEN_IMAGE_CROPPING;
			result = new LocationInfo();
			pendingString = fileName;
			GuiThreadBridge.AppGate.getInstance().runOnUiThreadAndWait(dispatchRequest);
			
			try
			{
				CoreApplication.getInstance().g_CameraCropMutex.wait();
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		
		return result.name;
	}
	
	/**
	 * Timer task for getLocation. It stops listener updates and notifies g_LocationMutex, which
	 * ends the wait once the timeout has passed.
	 */
	Runnable stopLocationRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// The lock must be held to call notify. The lock also makes this task wait until
			// getLocation has entered wait().
			synchronized (CoreApplication.getInstance().g_LocationMutex)
			{
				try
				{
					CoreApplication.getInstance().g_locManager.removeUpdates(CoreApplication.getInstance().locationListener);
					CoreApplication.getInstance().g_LocationMutex.notify();
				}
				catch (SecurityException e)
				{
					Logger.getInstance().error("Missing permission: " + e.getMessage());
				}
			}
		}		
	};
	
	/**
	 * Returns result.location, filled by the location listener, or whatever result.location holds
	 * if the timeout ends the wait first. getLocationInProgress stays true for the whole call,
	 * including the permission request.
	 */
	public Location getLocation(boolean useGps, int timeout)
	{
		CoreApplication.getInstance().getLocationInProgress = true;
		// A new single-thread executor is made for each call, and it is shut down before
		// returning.
		ScheduledThreadPoolExecutor tpe = new ScheduledThreadPoolExecutor(1);
		ScheduledFuture<?> future = null;
		
		result = new LocationInfo();
		if (CoreApplication.getInstance().requestPermission(Manifest.permission.ACCESS_FINE_LOCATION)) 
		{
			
			// wait indefinitely until location callback is made or timeout is passed
			synchronized (CoreApplication.getInstance().g_LocationMutex)
			{
				requestType = RequestType.GET_LOCATION;
				showTitleBar = useGps;
									
				GuiThreadBridge.AppGate.getInstance().runOnUiThreadAndWait(dispatchRequest);
				
				try
				{
					// timeout is in seconds, so a timeout of 30 schedules the stop task after
					// 30000 ms. The task is scheduled while the mutex is held, so its notify
					// cannot run before this thread is waiting.
					future = tpe.schedule(stopLocationRunnable, timeout * 1000, TimeUnit.MILLISECONDS);
					CoreApplication.getInstance().g_LocationMutex.wait();
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			
			// If the location arrived first, the pending stop task is cancelled.
			if (!future.isDone())
				future.cancel(true);
		}	
		tpe.shutdown();
		CoreApplication.getInstance().getLocationInProgress = false;
		return result.location;
	}
	
	/**
	 * Stores all form settings in the shared fields, then dispatches up to two steps. A form with
	 * no placement control, in the main program or with openWin enabled, first gets a new
	 * activity, and this thread waits on g_CreateFormMutex for it. The form view is then always
	 * created by a second CREATE_FORM dispatch.
	 */
	public void createForm(ControlParent parent, boolean isPopup, boolean isNavigationDrawer, boolean dialogMode, GuiEnums.TransitionAnimation enterAnimation, GuiEnums.TransitionAnimation exitAnimation, String formName)
	{
		this.target = parent;
		this.isNavigationDrawer = isNavigationDrawer;
		this.isPopup = isPopup;
		this.showTitleBar = dialogMode;
		this.transitions = new GuiEnums.TransitionAnimation[] {enterAnimation, exitAnimation};
		this.pendingString = formName;		
		
		// parent must be a BaseForm; any other ControlParent throws ClassCastException here.
		BaseForm form = (BaseForm)parent;	
		if (!form.hasPlacementControl() && (form.getTaskContext().isMainProgram() || form.getTaskContext().isOpenWinEnabled()))
		{
			// start a new activity on UI thread, and wait for it to start
			synchronized (CoreApplication.getInstance().g_CreateFormMutex)
			{
				requestType = RequestType.CREATE_ACTIVITY;							
				GuiThreadBridge.AppGate.getInstance().runOnUiThreadAndWait(dispatchRequest);
				
				try
				{
					CoreApplication.getInstance().g_CreateFormMutex.wait();
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}	
		}
		// create the form view
		requestType = RequestType.CREATE_FORM;
		GuiThreadBridge.AppGate.getInstance().runOnUiThreadAndWait(dispatchRequest);		
	}
	
	/**
	 * Returns the screen size class, aspect class and density bucket as the first, second and
	 * third strings of the key.
	 */
	public CompositeKey getDeviceConfig()
	{
		requestType = RequestType.GET_DEVICE_CONFIG;
		deviceConfig = new CompositeKey();
		
		GuiThreadBridge.AppGate.getInstance().runOnUiThreadAndWait(dispatchRequest);	
		
		return deviceConfig;
	}
	
	/**
	 * The single runnable passed to every dispatch. Its behaviour depends only on requestType and
	 * the fields set just before.
	 */
	Runnable dispatchRequest;
	
	/**
	 * Builds dispatchRequest. It runs on the UI thread, calls the handler for requestType, then
	 * wakes the thread waiting on AppGate.lock.
	 */
	public UiRequest()
	{
		this.dispatchRequest = new Runnable()
		{
			public void run()
			{
				if (runPreHook)
					WindowStyleHandler.getInstance().queueRunner.run();
				
				try
				{
					// Request types with no case here do nothing, but the wake-up below still
					// runs.
					switch (requestType)
					{
					case GET_FONT_METRICS:
						handleGetFontMetrics();
						break;
	
					case GET_RESOLUTION:
						handleGetResolution();
						break;
						
					case GET_BOUNDS:
						handleGetBounds();
						break;
	
					case GET_VALUE:
						handleGetValue();
						break;

					case SET_BROWSER_TEXT:
						handleSetBrowserText();
						break;
						
					case GET_BROWSER_TEXT:
						handleGetBrowserText();
						break;
	
					case BROWSER_EXECUTE:
						handleBrowserExecute();
						break;
						
					case GET_TOP_INDEX:
						handleTopIndex();
						break;
	
					case MESSAGE_BOX:
						handleMessageBox();
						break;
					
					// INVOKE_OSCOMMAND only clears result.name.
					case INVOKE_OSCOMMAND:
						clearResult();
						break;
						
					case SET_EDIT_TEXT:
						handleSetEditText();
						break;
					
					case SET_SELECTION:
						handleSetSelection();
						break;
						
					case SET_SUGGESTED_VALUE:
						handleSetSuggestedValue();
						break;	
											
					case GET_SELECTION:
						handleGetSelection();
						break;
						
					case CLIPBOARD_GET_CONTENT:
						handleClipboardGet();
						break;
					
					case POST_KEY_EVENT:
						handlePostKeyEvent();
						break;
	
					case SET_CURSOR:
						handleSetCursor();
						break;	
						
					case CHECK_AUTO_WIDE:
						handleAutoWide();
						break;
						
					case DISPOSE_ALL_FORMS:
						handleDisposeAllForms();
						break;	
						
					case GET_ROWS_IN_PAGE:
						handleRowsInPage();
						break;
											
					case SET_GET_SUGGESTED_VALUE_FOR_CHOICE_CONTROL_ON_TAGDATA:
						handleChoiceTagData();
						break;
	
					case GET_CTRL_HANDLE:
						handleGetCtrlHandle();
						break;
						
					case OPEN_CAMERA:
						startCamera();
						break;
						
					case OPEN_GALLERY:
						startGallery();
						break;
						
					case OPEN_IMAGE_CROPPING:
						startImageCrop();
						break;
						
					case GET_LOCATION:
						startLocationUpdates();
						break;
						
					case CREATE_ACTIVITY:
						startFormActivity();
						break;
					
					case CREATE_FORM:
						createFormWindow();
						break;
											
					case GET_DEVICE_CONFIG:
						loadDeviceConfig();
						break;
						
					case REQUEST_PERMISSION:
						handleRequestPermission();
						break;							
					}
				}
				catch (Exception e)
				{
					// Handler exceptions are caught and printed, so the wake-up below always runs
					// and a waiting caller is not left blocked.
					e.printStackTrace();
				}
	
				// Sets uiWaiting and notifies AppGate.lock, which signals that the handler has
				// finished. If uiWaiting is already true, no notify is sent.
				if (!GuiThreadBridge.AppGate.uiWaiting)
					synchronized (GuiThreadBridge.AppGate.lock)
					{
						GuiThreadBridge.AppGate.uiWaiting = true;
						try
						{
							GuiThreadBridge.AppGate.lock.notify();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
			}
		};
	}
	
	/**
	 * Returns whether the permission is held. If the UI thread had to ask (result.visible true),
	 * this thread waits on g_PermissionMutex for the answer, which arrives through g_mg_value. If
	 * the permission was already held, enabled is set to true directly.
	 */
	public boolean requestPermission(String permission)
	{
		synchronized (CoreApplication.getInstance().g_PermissionMutex)
		{
			result = new LocationInfo();
			
			// result is published before dispatch, so the permission callback can write
			// result.enabled into this same object.
			CoreApplication.getInstance().g_mg_value = result;
			requestType = RequestType.REQUEST_PERMISSION;
			pendingString = permission;
			GuiThreadBridge.AppGate.getInstance().runOnUiThreadAndWait(dispatchRequest);
			
			try
			{
				if (result.visible)
					CoreApplication.getInstance().g_PermissionMutex.wait();
				else
					result.enabled = true;
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}

		return result.enabled;
	}
	
	/**
	 * Lists every request kind, but only those with a case in dispatchRequest do any work.
	 */
	private enum RequestType
	{
		GET_FONT_METRICS, GET_RESOLUTION, GET_BOUNDS, GET_DESKTOP_BOUNDS, GET_VALUE, SET_BROWSER_TEXT, GET_BROWSER_TEXT, BROWSER_EXECUTE, GET_TOP_INDEX, MESSAGE_BOX, DIRECTORY_DIALOG_BOX, GET_CLIENT_BOUNDS, GET_BOUNDS_RELATIVE_TO, SET_EDIT_TEXT, SET_SELECTION, GET_SELECTION, GET_CARET_POS, 
		CLIPBOARD_GET_CONTENT, CLIPBOARD_SET_CONTENT, CLIPBOARD_PASTE, POST_KEY_EVENT, 
		SET_CURSOR, SET_CURRENT_CURSOR, GET_CURRENT_CURSOR, CHECK_AUTO_WIDE, DISPOSE_ALL_FORMS, GET_ROWS_IN_PAGE, IS_LAST_ROW_PARTIALLY_VISIBLE, FILE_OPEN_DIALOG_BOX, FILE_SAVE_DIALOG_BOX, CREATE_DIALOG, OPEN_DIALOG, CLOSE_DIALOG, ENABLE_FORMS, SET_GET_SUGGESTED_VALUE_FOR_CHOICE_CONTROL_ON_TAGDATA, REFLECTION_INVOKE, REFLECTION_SET, GET_LAST_WINDOW_STATE, GET_FRAMES_BOUNDS, GET_LINKED_PARENT_IDX, GET_FORM_BOUNDS, 
		GET_COL_LAYER, GET_COL_WIDTH, GET_FORM_HANDLE, GET_CTRL_HANDLE, POINT_TO_CLIENT, 
		GET_DROPPED_DATA, GET_DROPPED_POINT, GET_DROPPED_SELECTION, DROP_FORMAT_SUPPORTED, 
		GET_IS_BEGIN_DRAG, SET_MARKED_TEXT_ON_RICH_EDIT, SEND_IME_MSG, CAN_FOCUS, INVOKE_OSCOMMAND, GET_SELECTED_INDICE,
		SET_SUGGESTED_VALUE, OPEN_CAMERA, OPEN_GALLERY, OPEN_IMAGE_CROPPING, GET_LOCATION,
		CREATE_ACTIVITY, CREATE_FORM, GET_DEVICE_CONFIG, REQUEST_PERMISSION
	}
	
	// normalize MessageBox type values passed as param
	// return 0 if invalid type
	public int normalizeMessageType(int type)
	{
		int retType = 0;
		int tempType;
		
		// keep only the buttons field
		tempType = type & 0xf;
		
		// Only button values 1 to 5 survive. For example, 0x23 gives 3, while 0x16 gives 0 because
		// its low nibble is 6.
		if (tempType == 2)
			retType = 2;
		else 
			if (tempType == 1)
				retType = 1;
		else 
			if (tempType == 5)
				retType = 5;
			else							
		if (tempType == 4)
			retType = 4;
		else 
			if (tempType == 3)
				retType = 3;	
		else
			retType =  0;
		return retType;		
	}
	
	// get type of message box icon. return
	// 0 if invalid type
	public int getMessageIcon(int type)
	{
		int iconId = 0;

		// get icon
		int tempType = type & 0xf0;

		// The high nibble picks the icon and the theme picks the variant. For example, 0x34 masks
		// to 0x30, which gives the warning icon; 0x54 matches nothing and gives 0.
		if (GuiUtils.isLightTheme())
		{
			if (tempType == 0x10)
				iconId = R.drawable.ic_action_error_light;
			else if (tempType == 0x20)
				iconId = R.drawable.ic_action_help_light;
			else if (tempType == 0x30)
				iconId = R.drawable.ic_action_warning_light;
			else if (tempType == 0x40)
				iconId = R.drawable.ic_action_about_light;
		}
		else
		{
			if (tempType == 0x10)
				iconId = R.drawable.ic_action_error;
			else if (tempType == 0x20)
				iconId = R.drawable.ic_action_help;
			else if (tempType == 0x30)
				iconId = R.drawable.ic_action_warning;
			else if (tempType == 0x40)
				iconId = R.drawable.ic_action_about;
		}
		return iconId;
	}
	
	/**
	 * Delegates to AppGate, which closes every open window.
	 */
	private void handleDisposeAllForms()
	{
		GuiThreadBridge.AppGate.getInstance().finishAllWindows();
	}
	
	// ==============runInGui handlers================================================

	public abstract void handleMessageBox();

	/**
	 * Looks up the registered view for target and measures the font's character size in it. If the
	 * view is missing, x and y are not touched.
	 */
	private void handleGetFontMetrics()
	{
		View control = (View)ViewRegistry.getInstance().get(this.target);
		if (control != null)
		{
			Point size = ViewHelper.getFontCharSize(control, (Font2)this.environment);
			this.x = size.x;
			this.y = size.y;
		}
	}

	/**
	 * Uses environment as the ViewRegistry key and stores the screen size in x and y.
	 */
	private void handleGetResolution()
	{
		View form = (View)ViewRegistry.getInstance().get(this.environment);
		if (form != null)
		{
			PointF resolution = ViewHelper.getScreenSize(form);
			this.x = resolution.x;
			this.y = resolution.y;
		}
	}
	
	/**
	 * The item at controlIndex must resolve to an MgTextBox because of the cast. If the lookup
	 * gives null, x and y keep their earlier values.
	 */
	private void handleGetSelection()
	{
		Control formId = (Control)this.target;
		Object item = ViewRegistry.getInstance().getAt(formId, controlIndex);
		MgTextBox text = (MgTextBox)ViewHelper.asTextView(item);
		if (text != null)
		{
			this.x = text.getSelectionStart();
			this.y = text.getSelectionEnd();
		}
	}

	/**
	 * Stores the item's text in result.name for getValue.
	 */
	private void handleGetValue()
	{
		Object itemView = ViewRegistry.getInstance().getAt(this.target, controlIndex);
		result.name = ViewHelper.getControlText(itemView);
	}

	/**
	 * A plain MgTextBox gets the text directly. For a GuiControl, the text is set on the control
	 * itself and also on its MgTextBox item view.
	 */
	private void handleSetEditText()
	{
		Control formId = (Control)this.target;
		Object component = ViewRegistry.getInstance().getAt(formId, controlIndex);
		MgTextBox text = null;
		
		if (component instanceof MgTextBox)
			text = (MgTextBox)component; 
		else if (component instanceof GuiControl)
		{
			GuiControl guiControl =(GuiControl)component;
			text = (MgTextBox)guiControl.findItemView();
			guiControl.setText(result.name);
		}
 
		if (text != null)
		{
			// suppress magic text processing while the text is set programmatically
			text.setIgnoreMagicTextProcessing(true);
			text.setText(result.name);
			text.setIgnoreMagicTextProcessing(false);
		}
	}
	
	/**
	 * Loads result.name as UTF-8 HTML with no base URL, and reports success through
	 * result.enabled.
	 */
	public void handleSetBrowserText()
	{
		Object control = ViewRegistry.getInstance().get(this.target);
		if (control instanceof MgWebBrowser)
		{
			((MgWebBrowser)control).loadDataWithBaseURL(null, result.name, "text/html", "utf-8", null);
			result.enabled = true;
		}
	}
	
	/**
	 * getBrowserText returns result.name, so an implementation is expected to put the browser's
	 * text there.
	 */
	public abstract void handleGetBrowserText();
	
	/**
	 * Receives its input in result.name and result.tag. It may run without anyone waiting, when
	 * browserExecute is called with wait false.
	 */
	public abstract void handleBrowserExecute();	
	
	/**
	 * Resolves the text box the same way as handleSetEditText, then clamps the range to the text
	 * length. With text "hello", (2, -1) becomes (2, 5), and (9, 12) becomes (5, 5).
	 */
	public void handleSetSelection()
	{
		Control formId = (Control)this.target;
		Object control = ViewRegistry.getInstance().getAt(formId, controlIndex);
		MgTextBox text = null;
		
		if (control instanceof MgTextBox)
			text = (MgTextBox)control; 
		else if (control instanceof GuiControl)
		{
			GuiControl compositeControl =(GuiControl)control;
			
			text = (MgTextBox)compositeControl.findItemView();
		}
 
		if (text != null)
		{
			if (y == -1)
				y = text.getText().length();
			
			if (x > text.length())
				x = text.length();
			
			if (y > text.length())
				y = text.length();
			
			text.setSelection((int)x, (int)y);
			// After the selection is applied, ViewHelper checks the text view against its form.
			ViewHelper.checkTextView(text, formId);
		}		
	}
	
	/**
	 * Writes result.name as the tag text of the item at controlIndex; that item must be a
	 * MeasuredView.
	 */
	public void handleSetSuggestedValue()
	{
		Control ctrl = (Control)target;
		ViewHelper.setTagText((MeasuredView)ViewRegistry.getInstance().getAt(ctrl, controlIndex), result.name);
	}

	/**
	 * Reads the table adapter's index into intResult. If the table is not registered, the earlier
	 * value stays.
	 */
	public void handleRowsInPage()
	{
		View table = (View)ViewRegistry.getInstance().get(this.target);
		if (table != null)
		{
			IndexedControl adapter = ViewHelper.getTableAdapter(table);
			intResult = adapter.getIndex();
		}
	}

	/**
	 * Reads the adapter's top index into intResult for getTopIndex.
	 */
	public void handleTopIndex()
	{
		View table = (View)ViewRegistry.getInstance().get(this.target);
		if (table != null)
		{
			IndexedControl adapter = ViewHelper.getTableAdapter(table);
			intResult = adapter.getTopIndex();
		}		
	}
	
	/**
	 * Passes the item's current text to ViewHelper.checkTextOverflow, but only when the item
	 * resolves to a TextView.
	 */
	public void handleAutoWide()
	{
		Control control = (Control)this.target;
		Object ref = ViewRegistry.getInstance().getAt(control, controlIndex);
		TextView text = ViewHelper.asTextView(ref);
		if (text != null)
			ViewHelper.checkTextOverflow(control, text, ViewHelper.getControlText(ref));
	}

	/**
	 * A clipboard with no text gives an empty string rather than null.
	 */
	void handleClipboardGet()
	{
		@SuppressWarnings("deprecation")
		ClipboardManager clipboard = (ClipboardManager)CoreApplication.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
		CharSequence data = clipboard.getText();
		if (data != null)
			result.name = data.toString();
		else
			result.name = "";
	}

	/**
	 * Marks the item's ItemViewTag as having a pending key. Only the name "{BACKSPACE}" also
	 * produces a synthetic DEL key-down on the text view. The item must resolve to a TextView
	 * whose tag is an ItemViewTag.
	 */
	public void handlePostKeyEvent()
	{
		Control control = (Control)this.target;
		Object item = ViewRegistry.getInstance().getAt(control, controlIndex);
		TextView text = ViewHelper.asTextView(item);
		
		// mark the item as having a pending key
		ItemViewTag itemTag = (ItemViewTag)text.getTag();
		itemTag.keyPending = true;

		if (result.name.equals("{BACKSPACE}"))
		{
			if (text instanceof MgTextBox)
			{
				int start = ((MgTextBox)text).getSelectionStart();
				int end = ((MgTextBox)text).getSelectionEnd();
				((MgTextBox)text).setSelection(start, end);
				((MgTextBox) text).setIgnoreMagicTextProcessing(true);
				text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
				((MgTextBox) text).setIgnoreMagicTextProcessing(false);
			}
			else
				text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		}
	}
	
	/**
	 * Sets this.bounds from the registered object. For a View, its tag bounds are used only when
	 * this.bounds is already non-null and the tag has bounds; otherwise its absolute screen bounds
	 * are used. For a GuiControl, its own bounds are converted to a Rect.
	 */
	public void handleGetBounds()
	{
		Object view = ViewRegistry.getInstance().get(this.target);
		if (view != null)
		{
			if (view instanceof View) 
			{
				Rect tagBounds = ViewHelper.getTagBounds((View) view);

				// On the first GET_BOUNDS of an instance this.bounds is null, so absolute bounds
				// are always taken then.
				if ((this.bounds == null) || (tagBounds == null))
				{
					this.bounds = ViewHelper.getAbsoluteBounds((View) view);
				}
				else
				{
					this.bounds = tagBounds;
				}
			}
			else
				if (view instanceof GuiControl)
				{
					this.bounds = ((GuiControl)view).getBounds().toRect();
				}
		}
	}
	
	/**
	 * Sets the tag flag from showTitleBar, but only on an MgRadioPanel; other item types are left
	 * unchanged.
	 */
	public void handleChoiceTagData()
	{
		Control formId = (Control)this.target;
		Object control = ViewRegistry.getInstance().getAt(formId, controlIndex);
		if (control != null && control instanceof  MgRadioPanel)
		{
			MgRadioPanel radioPanel = (MgRadioPanel)control;
			ViewHelper.setTagFlag(radioPanel, showTitleBar);
		}
	}
	
	/**
	 * Turns intResult back into a CursorType, applies it through the application's filter, and
	 * reports success.
	 */
	void handleSetCursor()
	{
		GuiEnums.CursorType cursorType = GuiEnums.CursorType.fromValue(intResult);
		
		CoreApplication.getInstance().getFilter().setCursor(cursorType);

		result.enabled = true;
	}

	private void handleGetCtrlHandle()
	{
	}

	/**
	 * Must be called on the GUI thread. Enabling creates a dialog only when none exists, and
	 * disabling dismisses and clears an existing one. Returns true only when one of these changes
	 * happened; any exception is printed and gives false.
	 */
	public boolean toggleProgressDialog(boolean enable, long waitMsTime)
	{	
		MiscUtils.assertTrue(MiscUtils.isGuiThread());

		try 
		{
			if (enable && CoreApplication.getInstance().getProgressDialog() == null)
			{
				Dialog dialog = ProgressDialogFactory.createProgressDialog(CoreApplication.getInstance().currentActivity, waitMsTime, CoreApplication.getInstance().getDialogTitleAndMessage()[0], CoreApplication.getInstance().getDialogTitleAndMessage()[1]);
				// Keeps the soft keyboard hidden while the progress dialog is shown.
				dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				CoreApplication.getInstance().setProgressDialog(dialog);
				
				return true;
			}
			else
			{
				if (!enable)
				{
					Dialog progDialog = CoreApplication.getInstance().getProgressDialog();
					
					if (progDialog != null)
					{
						// The stored dialog must be a PendingShowDialog, as produced by
						// ProgressDialogFactory, so that any show still pending is cancelled as
						// well.
						progDialog.dismiss();
						((PendingShowDialog)progDialog).cancelPendingShow();
						CoreApplication.getInstance().setProgressDialog(null);
							
						return true;
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return false;
	}
	
	/**
	 * Starts image capture into <external cache>/<app name>/camera.jpg. The old file is deleted
	 * first so that an earlier photo is not mistaken for the new one. The file is exposed through
	 * a FileProvider URI with read permission, result is published as g_mg_value, and the activity
	 * is started with request code 0.
	 */
	private void startCamera()
	{
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		String filePath = CoreApplication.getInstance().getBaseContext().getExternalCacheDir().toString() + "/" + ClientManager.getInstance().getAppName() + "/camera.jpg";
		FileUtils.deleteFile(filePath);
		
		Uri fileUri = CoreApplication.getInstance().getUriFromFileProvider(takePictureIntent, FileUtils.createFile(filePath));
		takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
		takePictureIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		CoreApplication.getInstance().g_mg_value = result;
		CoreApplication.getInstance().currentActivity.startActivityForResult(takePictureIntent, 0);	
	}
	
	/**
	 * Opens a chooser for any image type with request code 1, and publishes result as g_mg_value
	 * for the answer.
	 */
	private void startGallery()
	{
		Intent getImageIntent = new Intent();
		getImageIntent.setType("image/*");
		getImageIntent.setAction(Intent.ACTION_GET_CONTENT);
		CoreApplication.getInstance().g_mg_value = result;
		CoreApplication.getInstance().currentActivity.startActivityForResult(Intent.createChooser(getImageIntent, ""), 1);		
	}
	
	/**
	 * Starts a square crop of pendingString into <external cache>/<app name>/crop.jpg, deleting
	 * any earlier crop first. result is published as g_mg_value so the output path can be written
	 * back.
	 */
	private void startImageCrop()
	{
		String path = pendingString;
		String filePath = CoreApplication.getInstance().getBaseContext().getExternalCacheDir().toString() + "/" + ClientManager.getInstance().getAppName() + "/crop.jpg";
		FileUtils.deleteFile(filePath);
		Uri destination = Uri.fromFile(new File(filePath));
		CoreApplication.getInstance().g_mg_value = result;
		Crop.of(Uri.fromFile(new File(path)), destination).asSquare().start(CoreApplication.getInstance().currentActivity);
	}
	
	/**
	 * GPS updates are requested when that provider is enabled and useGPS is false. Otherwise
	 * network updates are requested if that provider is enabled. If neither case applies, nothing
	 * is requested and getLocation ends when its timer fires.
	 */
	private void startLocationUpdates()
	{
		try
		{
			// hand the result object to the location listener
			CoreApplication.getInstance().g_mg_value = result;
			// start location listener
			boolean useGPS = showTitleBar;
			
			if (CoreApplication.getInstance().g_locManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !useGPS)
				CoreApplication.getInstance().g_locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, CoreApplication.getInstance().locationListener);
			else if (CoreApplication.getInstance().g_locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
				CoreApplication.getInstance().g_locManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, CoreApplication.getInstance().locationListener);
		}
		catch (SecurityException e)
		{
			Logger.getInstance().error("Missing permission: " + e.getMessage());
		}
	}
	
	/**
	 * Launches EmptyWindow with request code 2, passing the form flags, the form name and both
	 * animations as enum ordinals. A non-DEFAULT enter animation replaces the activity's own enter
	 * transition, with no exit animation.
	 */
	private void startFormActivity()
	{
		Intent formIntent = new Intent(CoreApplication.getInstance().currentActivity, EmptyWindow.class);
		formIntent.putExtra("isNavigationDrawer", isNavigationDrawer);
		formIntent.putExtra("isPopup", isPopup);
		formIntent.putExtra("showTitleBar", showTitleBar);
		formIntent.putExtra("enterAnimation", ((GuiEnums.TransitionAnimation)transitions[0]).ordinal());
		formIntent.putExtra("exitAnimation", ((GuiEnums.TransitionAnimation)transitions[1]).ordinal());
		formIntent.putExtra("formName", pendingString);
		CoreApplication.getInstance().currentActivity.startActivityForResult(formIntent, 2);
				
		// apply the enter animation to the activity transition
		if ((GuiEnums.TransitionAnimation)transitions[0] != GuiEnums.TransitionAnimation.DEFAULT)
		{
			CoreApplication.getInstance().currentActivity.overridePendingTransition(
					GuiEnums.TransitionAnimation.getAnimResId((GuiEnums.TransitionAnimation)transitions[0], true), 0);						
		}		
	}
	
	/**
	 * Builds the form view through WindowStyleHandler, using the popup and dialog-mode flags
	 * stored by createForm.
	 */
	private void createFormWindow()
	{
		WindowStyleHandler.getInstance().createForm((ControlParent)target, isPopup, showTitleBar);
	}
	
	private void loadDeviceConfig()
	{
		// Screen layout size
		int screenSize = CoreApplication.getInstance().MainAct.getWindow().getContext().getResources().getConfiguration().screenLayout &
		        Configuration.SCREENLAYOUT_SIZE_MASK;

		// Sizes outside the four known classes are stored as a single space.
		switch(screenSize) {
		    case Configuration.SCREENLAYOUT_SIZE_SMALL:
		    	deviceConfig.first = "small";
		        break;
		    case Configuration.SCREENLAYOUT_SIZE_NORMAL:
		    	deviceConfig.first = "normal";
		        break;
		    case Configuration.SCREENLAYOUT_SIZE_LARGE:
		    	deviceConfig.first = "large";
		        break;
		    case Configuration.SCREENLAYOUT_SIZE_XLARGE:
		    	deviceConfig.first = "xlarge";
		        break;
		    default:
		    	deviceConfig.first = " ";
		        break;
		}
		
		// Screen layout aspect ratio
		int screenAspectRatio = CoreApplication.getInstance().MainAct.getWindow().getContext().getResources().getConfiguration().screenLayout &
		        Configuration.SCREENLAYOUT_LONG_MASK;

		// Any other aspect value is stored as a single space.
		switch(screenAspectRatio) {
		    case Configuration.SCREENLAYOUT_LONG_YES:
		    	deviceConfig.second = "long";
		        break;
		    case Configuration.SCREENLAYOUT_LONG_NO:
		    	deviceConfig.second = "notlong";
		        break;
		    default:
		    	deviceConfig.second = " ";
		}
		
		// Screen density
		DisplayMetrics metrics = CoreApplication.getInstance().MainAct.getWindow().getContext().getResources().getDisplayMetrics();

	    // Density is bucketed by upper bounds, so 1.5 gives "hdpi" and 3.0 falls past 2.1 into the
	    // last branch.
	    if (metrics.density <= 0.85)
	    	deviceConfig.third = "ldpi";										// ~ 0.75, 120 dpi hardware resolution
	    else if (metrics.density <= 1.1)
	    	deviceConfig.third = "mdpi";										// ~ 1, 160 dpi hardware resolution
	    else if (metrics.density <= 1.6)
	    	deviceConfig.third = "hdpi";										// ~ 1.5, 240 dpi hardware resolution
	    else if (metrics.density <= 2.1)
	    	deviceConfig.third = "xhdpi";										// ~ 2.0, 320 dpi hardware resolution
	    else
	    	deviceConfig.third = "xxdpi";
	}
	
	/**
	 * Sets result.visible to tell requestPermission whether a system prompt was started and it
	 * must wait. When the permission is already held, no prompt is shown.
	 */
	private void handleRequestPermission()
	{
		if (!PermissionUtils.hasPermission(CoreApplication.getInstance().getApplicationContext(), pendingString))
		{
			// ask for permission
			result.visible = true;
			PermissionUtils.requestPermissions(((CoreApplication)CoreApplication.getInstance().getApplicationContext()).currentActivity, new String[] { pendingString }, 201);		
		}
		else
			result.visible = false;
	}
	
	/**
	 * Clears result.name; result must already be non-null.
	 */
	public void clearResult()
	{
		result.name = null;
	}
}
