package com.torrazo.unipaas.gui.low;

import android.view.MotionEvent;
import android.view.View;

import com.torrazo.controls.MgLabel;
import com.torrazo.controls.MgLinkLabel;
import com.torrazo.richclient.control.Control;
import com.torrazo.unipaas.ClientEventHub;

/**
 * 
 * Attaches touch, long press and link click listeners to controls and handles the resulting events.
 */

public class TouchEventHandler extends ControlEventDispatcher {

  // singleton manager instance
  private static TouchEventHandler instance;

  // getInstance
  public static TouchEventHandler getInstance() {
    if (instance == null) {
      instance = new TouchEventHandler();
    }
    return instance;
  }

  // hidden constructor
  private TouchEventHandler() {
  }

  /**
   * Generic function for attaching listeners for touch, longPress and link click events on the control
   * 
   * @param ctrl
   */
  public void attachListeners(View ctrl) {
    
    ctrl.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent event){
        if(event.getAction() == MotionEvent.ACTION_UP) {
          if(view instanceof MgLabel)
            ((MgLabel)view).resetFocusGranted();
          view.requestFocus();
          handleEvent(EventType.MOUSE_DOWN, view, event);
        }
        return false;
      }
    });
   
    ctrl.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View view) {
        return handleLongPress(view);
      }
    });

    if (ctrl instanceof MgLinkLabel) {
      ctrl.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          handleEvent(EventType.LINK_CLICKED, view, null);
        }
      });
    }
  }

  /**
   * Gets the controlKey corresponding to the view and executes the appropriate actions when a predefined eventType occurs
   * 
   * @param eventType
   *          The type of event that has triggered the execution of this method
   * @param sender 
   *    The source from which the event was triggered - Note that this method assumes this is a View.
   * @param e
   *          The event arguments
   */
  @Override
  public void handleEvent(EventType eventType, Object sender, Object e) {
    ControlKey controlKey;
    Control control;

    
    ViewRegistry associated = ViewRegistry.getInstance();
    controlKey = associated.getBinding((View) sender);
    
    if(controlKey != null) {
      control = controlKey.getControl();

      MgLinkLabel linkLabel = null;
      if (sender instanceof MgLinkLabel) {
        linkLabel = (MgLinkLabel) sender;
      }
      if (linkLabel != null) {
        switch (eventType) {
          case LINK_CLICKED:
            logLinkClick(linkLabel, associated, controlKey, control, true);
            return;
          case MOUSE_DOWN:
            if (!linkLabel.isFocused())
              ViewHelper.setTagObject(ViewHelper.findEnclosingForm(linkLabel), controlKey);
            break;
          default:
            break;
        }
      } else {
        switch (eventType) {
          case GOT_FOCUS:
            break;
        }
      }
      EventDispatcher.getInstance().handleEvent(eventType, sender, e);
    }
  }

  /**
   * Notifies the client of a clicked link with the control's object name and position.
   *
   * @param ctrl
   *          The link label that was clicked.
   * @param associated
   *          The view registry.
   * @param controlKey
   *          The key for the control that was clicked.
   * @param control
   *          The control bound to the link label.
   * @param isButton
   *          Flag passed on with the notification.
   **/

  private static void logLinkClick(MgLinkLabel ctrl, ViewRegistry associated, ControlKey controlKey, Control control, boolean isButton) {
    String objName = ViewHelper.getControlText((Object) ctrl);
    ClientEventHub.notifyItemString(objName, control, controlKey.getPosition(), isButton);
  }

 }
