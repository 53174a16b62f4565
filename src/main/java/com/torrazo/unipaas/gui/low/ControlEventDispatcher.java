package com.torrazo.unipaas.gui.low;

import android.view.View;

import com.torrazo.controls.TableControl;
import Controls.com.torrazo.support.Checkable;
import com.torrazo.support.MiscUtils;

/**
 * Dispatches control events.
 * 
 * <p/>
 * Dispatches an event on a control.<br/>
 * Determine the 'right' concrete implementation according to the object's type and call it's {@link #handleEvent} method.
 * 
 */

public abstract class ControlEventDispatcher {

  /**
   * Control Event type
   */
  public enum EventType {
    NONE, MOUSE_DOWN, MOUSE_UP, CLOSING, CLOSED, DISPOSED, GOT_FOCUS, LOST_FOCUS, MOUSE_MOVE, MOUSE_ENTER, MOUSE_HOVER, MOUSE_LEAVE, MOUSE_WHEEL, MOUSE_DBLCLICK, RESIZE, KEY_DOWN, KEY_PRESS, KEY_UP, CLICK, PREVIEW_KEY_DOWN,

    ACTIVATED, MDI_CHILD_ACTIVATED, PAINT, SPLITTER_MOVING, SPLITTER_MOVED, DISPOSE_ITEM, PAINT_ITEM, DROP_DOWN_CLOSED,
    ERASE_ITEM, AFTER_COLUMN_TRACK, SCROLL, PLACEMENT_LAYOUT,

    SELECTED_INDEX_CHANGED,
    CHECK_STATE_CHANGED,
    MOVE, STATUS_TEXT_CHANGED, BEFOR_EXPAND, BEFOR_COLLAPSE,
    LABEL_EDIT, BEFORE_SELECT, SELECT, COLUMN_CLICK,
    MENU_OPENING, MENU_ITEM_SELECTED, NODE_MOUSE_HOVER, REORDER_STARTED,
    REORDER_ENDED,
    LOAD,
    LINK_CLICKED,
    EXTERNAL_EVENT,
    ENABLED_CHANGED, SIZING, SELECTING,
    DRAG_DROP, DRAG_OVER, IME_EVENT, RESIZE_BEGIN, RESIZE_END, GIVE_FEEDBACK, BEFORE_REORDER, NCMOUSE_DOWN, PRESS, CTRL_MODIFY, CTRL_STEP_IN, RETURN_KEY_PRESSED, BACK_PRESSED

  }

  /**
   * Overloaded {@link #handleEvent(EventType, Object, Object)} implementation for {@link EventType#CHECK_STATE_CHANGED} events
   * 
   * @param sender
   *          The control which initiated the event
   * @param e
   *          Event's arguments
   */
  public void checkStateChanged(Object sender, Object e) {
    // Each of these wrappers only fixes the event type and passes sender and arguments unchanged
    // to the concrete handleEvent.
    handleEvent(EventType.CHECK_STATE_CHANGED, sender, e);
  }

  /**
   * Overloaded {@link #handleEvent(EventType, Object, Object)} implementation for {@link EventType#CLICK} events
   * 
   * @param sender
   *          The control which initiated the event
   * @param e
   *          Event's arguments
   */
  public void click(Object sender, Object e) {
    handleEvent(EventType.CLICK, sender, e);
  }

  /**
   * Overloaded {@link #handleEvent(EventType, Object, Object)} implementation for {@link EventType#PRESS} events
   * 
   * @param sender
   *          The control which initiated the event
   * @param e
   *          Event's arguments
   */
  public void press(Object sender, Object e) {
    handleEvent(EventType.PRESS, sender, e);
  }

  /**
   * Overloaded {@link #handleEvent(EventType, Object, Object)} implementation for
   * {@link EventType#RESIZE_END} events
   * 
   * @param sender
   *          The control which initiated the event
   * @param e
   *          Event's arguments
   */
  public void resizeEnd(Object sender, Object e) {
    handleEvent(EventType.RESIZE_END, sender, e);
  }

  /**
   * Overloaded {@link #handleEvent(EventType, Object, Object)} implementation for
   * {@link EventType#GOT_FOCUS} events
   * 
   * @param sender
   *          The control which initiated the event
   * @param e
   *          Event's arguments
   */
  public void gotFocus(Object sender, Object e) {
    handleEvent(EventType.GOT_FOCUS, sender, e);
  }

  /**
   * Overloaded {@link #handleEvent(EventType, Object, Object)} implementation for {@link EventType#COLUMN_CLICK} events
   * 
   * @param sender
   *          The control which initiated the event
   * @param e
   *          Event's arguments
   */
  public void columnClick(Object sender, Object e) {
    handleEvent(EventType.COLUMN_CLICK, sender, e);
  }

  /**
   * Handles a long press: fires a press event unless the view is checked, in which case it is unchecked instead.
   */
  public boolean handleLongPress(View view) {

    // The view must implement Checkable. Any other view throws ClassCastException here, outside
    // the try block below.
    Checkable check = (Checkable) view;
    // An unchecked view fires a press and reports the long press as consumed. A checked view is
    // only unchecked, with no press event, and returns false.
    if (!check.isChecked()) {
      try {
        press(view, null);
      } catch (Exception e) {
        e.printStackTrace();
      }
      return true;
    } else {
      // Unchecking is done directly on the view and never goes through handleEvent.
      check.setChecked(false);
      return false;
    }
  }

  /**
   * Dispatches the event to the table handler for table controls, otherwise to the general event dispatcher.
   * 
   * @param eventType
   */
  public static void dispatchEvent(EventType eventType, Object sender, Object e) {
    try {
      // TableControl senders go to TableHandler and every other sender goes to EventDispatcher;
      // each is fetched through getInstance on every call.
      if (sender instanceof TableControl) {
        TableHandler.getInstance().handleEvent(eventType, sender, e);
      } else {
        EventDispatcher.getInstance().handleEvent(eventType, sender, e);
      }
    } catch (Exception exception) {
      // The exception is not rethrown to the caller. It is printed and then reported to
      // checkCondition as a failed condition.
      exception.printStackTrace();
      MiscUtils.checkCondition("Unexpected exception occurred.", false);
    }
  }

  /**
   * Handles event of the given type for this ControlEventDispatcher.
   * 
   * @param eventType
   *          Type of the triggered event
   * @param sender
   *          The control which initiated the event
   * @param e
   *          Event's arguments
   */
  public abstract void handleEvent(EventType eventType, Object sender, Object e);

}
