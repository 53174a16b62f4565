/*
 * Connects GUI events from ClientEventHub to the client executor. initialize fills each static
 * hook of ClientEventHub with an anonymous implementation, and each hook with a body forwards to a
 * method of this class. Most of those methods cast the incoming Control to ControlNode, build an
 * RtEvent with a numeric event code and a row or index, and pass it to ClientManager's executor
 * through dispatch, dispatchText, dispatchItemEvent or dispatchMultiSelect. Window requests go to
 * WindowOpener instead, and task lookups go to MGDataRegistry. The hooks are in place only after
 * initialize has run.
 */
package com.torrazo.richclient;

import com.torrazo.richclient.argument.ArgumentList;
import com.torrazo.richclient.communication.CacheManager;
import com.torrazo.richclient.control.Control;
import com.torrazo.richclient.control.ControlNode;
import com.torrazo.richclient.control.ControlParent;
import com.torrazo.richclient.control.FormControl;
import com.torrazo.richclient.data.MGData;
import com.torrazo.richclient.data.MGDataRegistry;
import com.torrazo.richclient.data.MGTimer;
import com.torrazo.richclient.data.Task;
import com.torrazo.richclient.event.RtEvent;
import com.torrazo.support.FieldTypes;
import com.torrazo.support.Logger;
import com.torrazo.unipaas.FormEventHandler;
import com.torrazo.unipaas.ClientEventHub;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.gui.ComponentRef;
import com.torrazo.unipaas.management.data.BlobType;
import com.torrazo.unipaas.management.expression.ExpressionEvaluator.ExpressionValue;
import com.torrazo.unipaas.management.gui.BaseForm;
import com.torrazo.unipaas.management.gui.ControlProperty;
import com.torrazo.unipaas.management.gui.InternalEventItem;
import com.torrazo.unipaas.management.gui.OsCommandItem;
import com.torrazo.unipaas.management.gui.ProgramItem;
import com.torrazo.unipaas.management.task.PeriodicTask;
import com.torrazo.unipaas.management.task.TaskBase;

import java.util.ArrayList;

import org.apache.http.HttpException;

public class ClientEventHandler extends FormEventHandler {

	/**
	 * Assigns the hub's hooks. A hook created from an empty body adds no behaviour of its own.
	 * Some fields are assigned twice, and the later assignment is the one left in place when this
	 * method returns.
	 */
	@Override
	protected void initialize() 
	{
		ClientEventHub.itemBoolUpdater = new ClientEventHub.ItemBoolUpdater() 
		{
			public void update(Control control, int index, boolean forced) 
			{
				// Bool updates become item events with code 2001, carrying the forced flag through
				// sendEventWithFlag.
				sendEventWithFlag(control, index, forced);
			}
		 
		};
		ClientEventHub.sessionListener = new ClientEventHub.SessionListener() {};
		ClientEventHub.windowListener = new ClientEventHub.WindowListener() {};
		ClientEventHub.keyboardHandler = new ClientEventHub.KeyboardHandler() {};
		ClientEventHub.mouseHandler = new ClientEventHub.MouseHandler() {};
		ClientEventHub.multiSelectHandler = new ClientEventHub.MultiSelectHandler() {

			public void handle(Control control, ArrayList<Control> selectedList) {
				// Every selected element is cast to ControlNode before dispatch, so a list holding
				// any other Control type throws ClassCastException.
				sendMultiSelect(control, selectedList);
			}
		};
		ClientEventHub.scrollHandler = new ClientEventHub.ScrollHandler() {};
		ClientEventHub.textEventHandler = new ClientEventHub.TextEventHandler() {

			public void handle(Control control, String text) {
				// Text events and status text both go through sendTextCommand and differ only in
				// the event code: 529 here and 377 for itemTextHandler.
				sendTextEvent(control, text);
			}
		};
		
		ClientEventHub.itemTextHandler =new ClientEventHub.ItemTextHandler(){
			
			public void handle(Control control, String text) {
				sendStatusText(control,text);
  				
			}
			
		};	

		ClientEventHub.stringConverter = new ClientEventHub.StringConverter() {
			 public String convert(String str) 
			 {	 				
				 try {	
					// Translation goes through the data manager. When it throws, the trace is
					// printed and null is returned, so callers of convert must accept null.
					return ClientManager.getInstance().getDataManager().translate(str);	
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
		};	
			
		ClientEventHub.displayStringConverter = new ClientEventHub.StringConverter() {		
				 public String convert(String str) {
						String latestValue = null;
					try {
						 // Same shape as stringConverter but translates through the paint manager.
						 // It also yields null when translate throws, because latestValue starts
						 // as null.
						 latestValue = ClientManager.getInstance().getPaintManager().translate(str);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return latestValue;
				}
		};

		ClientEventHub.stateHook = new ClientEventHub.StateHook() {};

		ClientEventHub.itemStringHandler = new ClientEventHub.ItemStringHandler() {

			public void handle(String value, Control control, int index, boolean force) {
				try {
					// Exceptions from sendEditEvent, such as a failed cast of a non-ControlNode
					// control, are printed and not passed back to the hub.
					sendEditEvent(value, control, index, force);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}; 

		ClientEventHub.markerHandler = new ClientEventHub.MarkerHandler() {};
		
		ClientEventHub.timerHandler = new ClientEventHub.TimerHandler() {

			public void handle(PeriodicTask pt) {
				try {
					handleTimer(pt);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		
		ClientEventHub.itemIntUpdater = new ClientEventHub.ItemIntUpdater() {

			public void update(Control control, int index) {
				try {
					applyPropertyChange(control,index);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}; 
		ClientEventHub.itemFlagUpdater = new ClientEventHub.ItemFlagUpdater() {
			
			public void update(Control control, int index, boolean deferred, ComponentRef gui) {
				try {
					// sendTableEvent ignores controls that are not tables, so this updater
					// dispatches only for table controls.
					sendTableEvent(control, index, deferred, gui);
				} catch (Exception e) {
					e.printStackTrace();
				}				
			}
		}; 
		
		ClientEventHub.labelFormatter = new ClientEventHub.MagicLabelFormatter() {
			
			public String transform(String key) {
				String  label = null;
				try {
					// Looks up a resource string by key and returns null if the lookup throws.
					label = ClientManager.getInstance().getResourceString(key);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return label;
			}
		};
		
		
		ClientEventHub.warnSink = new ClientEventHub.MessageSink() {
			
			public void write(String message) {
				// Hub warnings are written to the client Logger at warning level.
				Logger.getInstance().warning(message); 
			}
		};
		
		ClientEventHub.entityLookup = new ClientEventHub.EntityLookup() {			
			public TaskBase lookup(long formId,int controlId) {
				 // Resolves a form id and control id to a Task through MGDataRegistry.findTask.
				 return  findControl(formId, controlId);
			}
		};
		
		ClientEventHub.managementGuiShower = new ClientEventHub.ManagementGuiShower() {
			
			public void show(long formId, ProgramItem item,ControlParent parent,boolean forced) {
				 // The long formId is boxed into the Long parameter of dispatchNavigation, which
				 // opens the program item through WindowOpener.showWindow.
				 dispatchNavigation(formId,item,parent,forced);
			}
		};
		
		ClientEventHub.managementGuiRefresher = new ClientEventHub.ManagementGuiRefresher() {
			
			public void refresh(long formId, InternalEventItem eventItem,ControlParent parent,int timeout) {
				// dispatchAction does not use formId; only the event item, the parent form and the
				// timeout reach WindowOpener.
				dispatchAction(formId,eventItem,parent,timeout);
			} 
		};
		
		ClientEventHub.controlNotifier = new ClientEventHub.ControlNotifier() {
			
			public void notify(ControlParent parent) {
				try {
					// Closing a form cancels its timers and may delete its data; see canCloseForm
					// for the loaded check.
					canCloseForm(parent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		
		// Replaces the timerHandler set earlier with one of the same behaviour, forwarding each
		// PeriodicTask to handleTimer.
		ClientEventHub.timerHandler = new ClientEventHub.TimerHandler() {
			
			public void handle(PeriodicTask pt) {
		    	try {
					handleTimer(pt);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		// Replaces the earlier itemIntUpdater; each update still becomes a 2006 event through
		// applyPropertyChange.
		ClientEventHub.itemIntUpdater = new ClientEventHub.ItemIntUpdater() {

			public void update(Control control, int index) {
				try {
					applyPropertyChange(control,index);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		ClientEventHub.repaintListener = new ClientEventHub.RepaintListener() {};
		ClientEventHub.itemFlagUpdater = new ClientEventHub.ItemFlagUpdater() {
			
			public void update(Control control, int index, boolean deferred, ComponentRef gui) {
				try {
					sendTableEvent(control, index, deferred, gui);
				} catch (Exception e) {
					e.printStackTrace();
				}				
			}
		};
		ClientEventHub.markerListener = new ClientEventHub.MarkerListener() {};
		ClientEventHub.markerHandler = new ClientEventHub.MarkerHandler() {};
		ClientEventHub.resizeHandler = new ClientEventHub.ResizeHandler() {};
		ClientEventHub.clockSource = new ClientEventHub.ClockSource() {
			public long now() {
				// Hub timestamps come from the executor's event time, not from the system clock.
				return ClientManager.getInstance().getExecutor().getEventTime();
			}
		};

		ClientEventHub.managementGuiShower = new ClientEventHub.ManagementGuiShower() {
			
			public void show(long formId, ProgramItem item,ControlParent parent,boolean forced) {
				 dispatchNavigation(formId,item,parent,forced);
			}
		};
		
		ClientEventHub.managementGuiRefresher = new ClientEventHub.ManagementGuiRefresher() {
			
			public void refresh(long formId, InternalEventItem eventItem,ControlParent parent,int timeout) {
				dispatchAction(formId,eventItem,parent,timeout);
			} 
		};

		ClientEventHub.osCommandHandler = new ClientEventHub.OsCommandHandler() {

			public void handle(long formId, OsCommandItem item, ControlParent parent) {
				// OS command items are shown as dialogs through WindowOpener.showDialog with the
				// form id and parent form.
				dispatchMenu(formId, item, parent);
			}
		};
		
		ClientEventHub.itemFilter = new ClientEventHub.ItemFilter() {  
			
			public boolean isAcceptable(Control control, int index) {
				boolean rc = false;
                try {
                    // A control passes the filter only when applyRefresh reports that it sent a
                    // refresh. If applyRefresh throws, the default false is returned.
                    rc = applyRefresh(control, index);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return rc;
			}
		};
		
		ClientEventHub.nameFilter = new ClientEventHub.NameFilter() {
			
			public boolean isAcceptable(String name) {
                // Names are accepted only when CacheManager reports them as context URLs.
                return CacheManager.isContextUrl(name);
			}
		};
		
		ClientEventHub.controlProcessor = new ClientEventHub.ControlProcessor(){
			
			public void process(ControlParent container, Control control, int index) {
				processSelection(container,control,index);
			}
		};

		ClientEventHub.activationHook = new ClientEventHub.ActivationHook() {};
		
		ClientEventHub.entityValueFormatter = new ClientEventHub.EntityValueFormatter(){
			
			public String format(String value, TaskBase taskBase) {
	             // Both casts require the TaskBase to be a Task. The value is formatted by that
	             // task's client view, with false as the last argument.
	             String formattedValue = ((Task) taskBase).getClientView().formatValue(value, (Task) taskBase,false);
	             return formattedValue;
			}
		};	
			 
		ClientEventHub.itemActivator = new ClientEventHub.ItemActivator(){
			
			public void activate(Control control) {
				// Activation reports a data change (code 572), notification a focus change (code
				// 62), and handling a blur (code 63).
				sendDataChange(control);
				
			} 
		};
		ClientEventHub.itemNotifier = new ClientEventHub.ItemNotifier(){
			
			public void notify(Control control) {
				sendFocusChange(control);
			} 
		};
		ClientEventHub.itemHandler = new ClientEventHub.ItemHandler(){
			
			public void handle(Control control) {
				sendBlurEvent(control);
				
			} 
		}; 
			
	} 
		
	/**
	 * Sends event to Magic Server that an item's data has changed in the client.
	 * 
	 * @param controlProperty
	 *            The item that its value has changed on the client.
	 */
	private void sendDataChange(Control controlProperty)
	{		
        // The row comes from getCurrentRow(false); the third constructor argument is true, as in
        // every RtEvent built in this class.
        RtEvent evt = new RtEvent((ControlNode) controlProperty, ((ControlNode) controlProperty).getCurrentRow(false),
                true);
        evt.setEventCode(572);
        ClientManager.getInstance().getExecutor().dispatch(evt);	
	}

	/**
	 * Sends event to Server that there is a change of focus in the specified item.
	 * 
	 * @param controlProperty
	 *            the item that its value has changed on the client.
	 */
	private void sendFocusChange(Control controlProperty)
	{
		// Uses dispatchText with code 62 and the current row; sendBlurEvent uses code 63 in the
		// same way.
		ClientManager.getInstance().getExecutor().dispatchText((ControlProperty)controlProperty, 62, ((ControlNode)controlProperty).getCurrentRow(false));
    }
	
	/**
	 * Sends a blur event to the Server for the item.
	 * 
	 * @param controlProperty
	 *            The item
	 */
	private void sendBlurEvent(Control controlProperty)
	{
		ClientManager.getInstance().getExecutor().dispatchText((ControlProperty)controlProperty, 63, ((ControlNode)controlProperty).getCurrentRow(false));
    }
	
	public final void sendEventWithFlag(Control control, int index, boolean flag) {
		ControlNode item = (ControlNode)control;
		ClientManager.getInstance().getExecutor().dispatchItemEvent(item, index, 2001, flag);
	}
	
	public final void sendMultiSelect(Control control,
			ArrayList<Control> selectedList) {
		
		ControlNode item = (ControlNode)control;
        ArrayList<ControlProperty> ll = new ArrayList<ControlProperty>();
		for(Control c : selectedList)
            ll.add((ControlNode)c);
		// The whole selection is sent as one multi-select dispatch with code 539 and the
		// originating item.
		ClientManager.getInstance().getExecutor().dispatchMultiSelect(item, 539, ll);
	}
	
	public final void sendTextCommand(Control control, int handler, String value) {
		ControlNode item = (ControlNode) control ;
		RtEvent evt;
		int sz = 1;
		// A null control yields an event without item or row; otherwise the item's current row is
		// attached.
		if(control== null) {
			evt = new RtEvent(true);
		} else {
			evt = new RtEvent(item, item.getCurrentRow(false), true);
		}
		evt.setEventCode(handler);
		ExpressionValue arr[] = new ExpressionValue[sz];
		// The text is encoded as a UTF-16LE blob and becomes the single BLOB argument of the
		// event, so the array size stays 1.
		String val = BlobType.encodeBlob(value,BlobType.TYPE_UTF_16LE);  
		arr[0] = new ExpressionValue(FieldTypes.FieldType.BLOB, false, val);  
		evt.setExpression(new ArgumentList(arr)); 
		ClientManager.getInstance().getExecutor().dispatch(evt);
	}
	
	public final void sendTextEvent(Control control, String text) {
		sendTextCommand(control, 529, text);
	}
	public final void sendStatusText(Control control, String text) {
		sendTextCommand(control, 377, text);
	} 
	
	// on form close, cancel its timers and remove its data when loaded
	public final void canCloseForm(ControlParent parent) throws Exception {
    	// The parent must be a FormControl whose task is a Task, or the casts throw.
    	Task task = (Task)((FormControl)parent).getTask();
    	MGData mgData = task.getTaskContainer();
		// Timers are cancelled whether or not the data is loaded, and the registry entry at the
		// container's level is deleted only when getLoaded is true.
		MGTimer.cancelTimers(mgData); 
		
		if (mgData.getLoaded())
                MGDataRegistry.getInstance().deleteMGData(mgData.getLevel()); 
	}
	
	// Handle interval timer
	public final void handleTimer(PeriodicTask pt) {
		MGData mgData = ((MGTimer)pt).getOwner();
		Task task = mgData.getCurrentTask(); 
    	// The timer stores milliseconds, and ClientController.startTimer multiplies seconds by
    	// 1000. A timer started with 5 therefore holds 5000 and yields 5 here.
    	int  interval = ((MGTimer)pt).getInterval()/1000; 
    	boolean  migTriggerValue = ((MGTimer)pt).isRepeating();
    	// A timer event is dispatched only while the container is not loaded. For a loaded
    	// container the tick does nothing.
    	if (!mgData.getLoaded()) {
				RtEvent evt = new RtEvent(task, true);
				evt.setRowInfo(interval, mgData.getLevel(), migTriggerValue);
				evt.setParentTask(evt.getTask());
				// Only non-repeating timers attach the task's root panel as the parent control.
				if (!migTriggerValue)
					evt.setParentControl((ControlNode)task.getRootPanel());
				evt.setEventCode(2004);
				ClientManager.getInstance().getExecutor().dispatch(evt);
		} 
	}
	
	// Change property of item
	public final void applyPropertyChange(Control control, int index) {
		ControlNode item = (ControlNode)control;
		// A null control is ignored; otherwise event 2006 is dispatched for the given index.
		if(item != null) {
			RtEvent evt = new RtEvent(item, index, true);
			evt.setEventCode(2006); 
			ClientManager.getInstance().getExecutor().dispatch(evt);			
		}
	}
	
	public final void sendTableEvent(Control control, int index, boolean deferred, ComponentRef gui) { 
		ControlNode item = (ControlNode) control;
		// Null controls and non-table controls are dropped silently. Table events carry the
		// deferred flag and the GUI reference.
		if (item != null && item.getControlType() == GuiEnums.ControlType.CTRL_TYPE_TABLE) {
			RtEvent evt = new RtEvent(item, index, true);
			evt.setEventCode(2007); 
			evt.setDeferred(deferred);
			evt.setGui(gui);
			ClientManager.getInstance().getExecutor().dispatch(evt);
		} 
	}
	
	public final void sendEditEvent(String value, Control control, int index, boolean forced) {
		ControlNode item = (ControlNode) control;
		if (item.getControlType() == GuiEnums.ControlType.CTRL_TYPE_BUTTON && item.getManager().getRootPanel() != item)
			// a button other than the root panel always forces the value
			forced = true;
		
		// Event 2005 holds the value read by readValues and the forced flag. For buttons other
		// than the root panel, that flag was raised above.
		RtEvent evt = new RtEvent(item, index, true);
		evt.setEventCode(2005);
		evt.readValues(value);
		evt.setForced(forced);
		ClientManager.getInstance().getExecutor().dispatch(evt); 
	}
	
	private void processSelection(ControlParent container, Control item, int index) {		 
		ControlProperty control = (ControlProperty) item;
		
		 try
	        {
			 if (control == null)
	            {
	                // submit the form.
	                com.torrazo.unipaas.ClientManager.getCommandProcessor().bindTarget(((BaseForm) container).getTaskContext(),245);
	            }
	            else
	            {
	                // A control with a list selection opens its editor; any other control gets
	                // removeItem with code 242 for the index.
	                if (control.hasListSelection())
	                {
	                	control.openEditor();
	                }
	                else
	                {
	                com.torrazo.unipaas.ClientManager.getCommandProcessor().removeItem(control,242, index);
	                }
	            }

	            // Runs after either branch, including the null-control case. Any exception in the
	            // block is caught and discarded without a trace.
	            com.torrazo.unipaas.ClientManager.getCommandProcessor().removeItem(control,564, index );                 
			 }catch (Exception e) {}
		}

	    private boolean applyRefresh(Control control, int index) {
			boolean applyRefresh = false;
			if(control instanceof ControlNode) {
				ControlNode item = (ControlNode)control;
				// A refresh is sent for a control in any of three cases: it belongs to a task
				// other than the current one, it is a subform, or it is a combo box. For example,
				// a combo in the current task still qualifies. The control first becomes the
				// focused control, and then gets a 2001 event with flag false.
				if((ClientManager.getInstance().getCurrentTask() != item.getManager()) ||
						item.isSubform() ||
						item.getControlType() == GuiEnums.ControlType.CTRL_TYPE_COMBO) {
					com.torrazo.unipaas.ClientManager.setFocusedControl(item);
					sendEventWithFlag(control, index, false);
					applyRefresh = true;
				} 
			}	 
		 return applyRefresh;
		}

	
		// find the task by the frame index and index
		 private Task findControl(long frameIndex, int index)
	        {
	            // Delegates to MGDataRegistry.findTask and casts the result to Task.
	            return (Task) MGDataRegistry.getInstance().findTask(frameIndex, index);
	        }
	 
		 private void dispatchAction(Long formId, InternalEventItem eventItem,ControlParent parent, int time)
		{
			  try {
				// Failures while showing the window are printed and not passed back to the hub.
				WindowOpener.showWindowWithMessages(eventItem, (FormControl)parent, time);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		 
		 
		 private void dispatchMenu(Long formId, OsCommandItem item,ControlParent parent)
		{
			try {
				WindowOpener.showDialog(formId, item, (FormControl)parent);
			} catch (Exception e) {
				e.printStackTrace();
			}			
		}
		 
	// Open programItem or form
		 private void dispatchNavigation(Long formId, ProgramItem item,ControlParent parent,boolean forced)
		{
		  // Unlike the other WindowOpener calls, any exception here propagates to the caller.
		  WindowOpener.showWindow(formId, item, (FormControl)parent, forced);
		}
		 
}
