package com.torrazo.richclient;

import com.prirara.java.elemnts.StringHelper;
import com.torrazo.richclient.control.ControlNode;
import com.torrazo.richclient.control.FormControl;
import com.torrazo.richclient.data.MGData;
import com.torrazo.richclient.data.MGDataRegistry;
import com.torrazo.richclient.data.MGTimer;
import com.torrazo.richclient.data.Task;
import com.torrazo.support.LabelKeys;
import com.torrazo.support.MiscUtils;
import com.torrazo.unipaas.PropertyDispatcher;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.management.gui.ControlCollection;
import com.torrazo.unipaas.management.gui.ControlProperty;

public class ClientController {
    private static int m_activeId;
    private static ClientController m_instance = null;
    private static ControlCollection m_controlColl = new ControlCollection();
 
    public static int getActiveId() {
        return m_activeId;
    }

    public static void resetInstance() {
        if (m_instance != null) {
            m_instance = null;
        }
    }
   
    public static ClientController getInstance() {
        if (m_instance == null) { 
            synchronized (ClientController.class) {
                if (m_instance == null) {  
                	m_instance = new ClientController();
                }
            }
        }
        return m_instance;
    }
    // provide private constructor
    private ClientController() {        
    }
    
    public void refresh() {
    	PropertyDispatcher.flushEvents();
    }
    
    
    public void logMessage(String message, boolean addTimeStamp) {
		if (StringHelper.isNullOrEmpty(message)) {
			return;
		}
    }

    public void handleText(String data) {
        PropertyDispatcher.queryInt(null, ClientManager.getInstance().getResourceString(LabelKeys.ERROR_CAPTION),
                android.text.Html.fromHtml(data).toString().trim(), 16);
    }

	public void startTimer(MGData mgData,int interval,boolean repeat)
	{
		if (interval > 0)
		{
			MGTimer timer = new MGTimer(mgData, interval * 1000, repeat);
			PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.START_TIMER, timer);
			PropertyDispatcher.flushEvents();
		}
	}
	    
    public void scheduleTimer(MGData timerTask, int interval, boolean isRepetitive)
    {
		if (interval > 0)
		{
			MGTimer.cancelTimer(timerTask, interval * 1000, isRepetitive);
		}
    }
    
    
    /**
	 * Repaints the given control
	 * 
	 * @param controlProperty
	 *            the control property
	 * @param waitForWriting
	 *            Whether to wait for writing the changes to the client
	 */
	public void repaintControl(FormControl controlProperty, boolean waitForWriting)
	{
		if (controlProperty != null)
		{
			com.torrazo.unipaas.ClientManager.closeForm(controlProperty,
					controlProperty.getTask(), waitForWriting);
			
		}
	}
    /**
	 * Closes the window of the form
	 * 
	 * @param navigate
	 *            whether the window that opened the form is shown again
	 */
	public void closeForm(FormControl form, boolean navigate)
	{
		if (form != null)
			form.close(navigate);
	}

    /**
	 * Resets the property dispatcher
	 */
	protected void endUpdate()
	{
			PropertyDispatcher.flushEvents();
	}

	public int showMessageBox(FormControl controlProperty, String titleKey, String defaultMessage, int dialogStyle){
		
		String title;
		String message;
		
		title = ClientManager.getInstance().getResourceString(titleKey);
		message = ClientManager.getInstance().getResourceString(defaultMessage);
		
		message = ClientManager.getInstance().getDataManager().translate(message);
		title = ClientManager.getInstance().getDataManager().translate(title);
		
		return PropertyDispatcher.queryInt(controlProperty.findTopLevelForm(), title,message,dialogStyle);
	}
	public boolean confirm(FormControl controlProperty, String defaultMessage)
	{
		return showMessage(controlProperty, defaultMessage, 292) == 6;
	}

	/**
	 * Shows standard Magic message.
	 * 
	 * @param controlProperty
	 *            The related form control
	 * @param defaultMessage
	 *            The default message text
	 * @return The user response
	 */
	public int showMessage(FormControl controlProperty, String defaultMessage, int dialogStyle)
	{
		 return showMessageBox(controlProperty,LabelKeys.MESSAGE_TITLE,defaultMessage,dialogStyle);
	}
  
	/**
	 * Dispatches a mark-all-text selection for the control if its text is selectable
	 * 
	 * @param controlProperty
	 *            the control property
	 */
	public void selectAllText(ControlNode controlProperty)
	{
		if (controlProperty.isText()) {
			
		PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.SELECT_TEXT, controlProperty,
				controlProperty.getCurrentRow(true), GuiEnums.TextSelectionAction.MARK_ALL_TEXT.getValue(), 0, 0);
		}
	}
	
	
	/**
	 * Returns the focused control
	 */
	public static ControlNode getFocusedControl()
	{
		int formId = MGDataRegistry.getInstance().getCurrentIndex();
		return (ControlNode)m_controlColl.getControl(formId);
	}

	/**
	 * Return the ControlNode of a Task
	 */
	public static ControlNode getControl(int taskId)
	{
		return (ControlNode)m_controlColl.getControl(taskId);
	}
	

	/**
	 * Clears the ControlProperty of a task
	 */
	public static void removeControl(int taskId)
	{
		if (m_controlColl != null)
			m_controlColl.clearAt(taskId);
	}
	
	
	/**
	 * Sets the control of a task
	 */
	public static void addControl(ControlProperty controlProperty, int taskId)
	{
		m_controlColl.setControl(controlProperty, taskId);
	}

	// the task depth is used as the active id and as the control index
	public static void setCurrentForm(Task task, ControlProperty controlProperty)
	{

		int taskId= task.getTaskQueueId();
		
		MiscUtils.assertTrue(controlProperty == null || task == controlProperty.getManager());

		m_activeId=taskId;
		addControl(controlProperty, taskId);
		ClientManager.getInstance().addTask(task);
		ClientManager.getInstance().setLastFocusedTask(task);
			
		  
	}
    
}
