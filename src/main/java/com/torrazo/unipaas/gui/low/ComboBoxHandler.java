/*
 * Routes touch, focus, long-press and selection events from MgComboBox views into the client's
 * event flow, through one shared handler instance. attachListeners installs the view listeners,
 * and itemSelectedListener supplies selection changes. Both feed handleEvent, which looks up the
 * ControlKey bound to the view's tag through ViewRegistry and ignores views that have none. The
 * combo box's autoFocus flag is shared state across calls: a touch down sets it, a long press
 * clears it, and MOUSE_DOWN handling reads it to decide whether ClientEventHub is notified of the
 * item index.
 */
package com.torrazo.unipaas.gui.low;

import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import com.torrazo.controls.MgComboBox;
import com.torrazo.core.CoreApplication;
import com.torrazo.richclient.control.ControlNode;
import com.torrazo.unipaas.ClientEventHub;

public class ComboBoxHandler extends ControlEventDispatcher {
  
  /**
   * Selection callbacks pass the AdapterView itself as param1, so handleEvent acts only when that
   * AdapterView is an MgComboBox with a bound ControlKey.
   */
  public AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
      handleEvent(EventType.SELECTED_INDEX_CHANGED, parent, null);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {      
    }
  };
  
  /**
   * This singleton instance is used to implement controls events.
   */
  private static ComboBoxHandler instance = null;

  /**
   * Gets the unique combo box handler instance.
   * 
   * @return Object of type {@code ComboBoxHandler} singleton.
   */
  public static ComboBoxHandler getInstance() {
    // Created lazily on the first call, without any locking.
    if (instance == null)
      instance = new ComboBoxHandler();
    return instance;
  }

  private ComboBoxHandler() {
  }
  
  public void attachListeners(final MgComboBox view) {
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        try {
          // Only focus gain is forwarded; losing focus is ignored.
          if (hasFocus)
            gotFocus(v, null);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });

    view.setOnTouchListener(new View.OnTouchListener() {

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        try {
          // A view with no binding makes this throw; the catch below logs it, and the touch falls
          // through to return false.
          ControlKey controlKey = ViewRegistry.getInstance().getBinding(v);
          // When the bound control cannot be moved to, returning true consumes the touch, so the
          // view's own touch handling never runs.
          if (!((ControlNode) controlKey.getControl()).canMoveTo(false, false, true))
            return true;

          // A down sets autoFocus, and a long press in between clears it, so the MOUSE_DOWN sent
          // on the later up notifies the item index only for a plain tap.
          if (event.getAction() == MotionEvent.ACTION_UP) {
            CoreApplication.getInstance().g_Forms.get(CoreApplication.getInstance().g_FormNumber).requestFocus();
            handleEvent(EventType.MOUSE_DOWN, (MgComboBox) v, event);
            return true;
          } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ((MgComboBox) v).autoFocus = true;
            // Lollipop (API 21) only
            if (android.os.Build.VERSION.SDK_INT == 21) {
              return true;
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
        // Other actions, and down events on any SDK level except 21, return false so the view's
        // default handling still runs.
        return false;
      }
    });
    
    
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        ((MgComboBox) v).autoFocus = false;
        // Clearing autoFocus here stops the release that follows the long press from sending
        // ClientEventHub.notifyItemIndex.
        return handleLongPress(v);
      }
    });
  }
  
  @Override
  public void handleEvent(EventType eventType, Object param1, Object param2) {
    ViewRegistry viewRegistry = ViewRegistry.getInstance();

    if (param1 instanceof MgComboBox) {
      MgComboBox mgComboBox = (MgComboBox) param1;
      ControlKey controlKey = viewRegistry.getBinding(mgComboBox);

      if (controlKey != null) {
        switch (eventType) {

        case SELECTED_INDEX_CHANGED:
          ItemViewTag itemViewTag = (ItemViewTag) mgComboBox.getTag();
          
          // The subtitle always takes the current text, even when the tag is not ready.
          itemViewTag.setSubtitle(ViewHelper.getControlText(mgComboBox));
          
          if (itemViewTag.isReady()) {
            // While the tag is ready, text equal to the title ends the event here and clears
            // ready. For example, title "A" and new text "A" give ready false and no dispatch.
            // Text "B" instead sets the title to "B" and the event is forwarded.
            if (itemViewTag.getSubtitle() == null ? itemViewTag.getTitle() == null : itemViewTag.getSubtitle().equals(itemViewTag.getTitle())) {
              itemViewTag.setTitle(itemViewTag.getSubtitle());
              itemViewTag.setReady(false);
              return;
            }
            itemViewTag.setTitle(itemViewTag.getSubtitle());
          }
          break;
        case MOUSE_DOWN:          
          // Mark the combobox as pressed
          ((ItemViewTag) mgComboBox.getTag()).setPressed(true);
          // The binding is stored on the enclosing form's tag only when the combo box does not yet
          // have focus.
          if (!mgComboBox.isFocused()) {
            ViewHelper.setTagObject(ViewHelper.findEnclosingForm(mgComboBox), controlKey);
          }
          EventDispatcher.getInstance().handleEvent(eventType, param1, param2);
          if (mgComboBox.autoFocus) {
            ClientEventHub.notifyItemIndex(controlKey.getControl(), controlKey.getPosition());
          }
          // MOUSE_DOWN is dispatched above and returns here, so it never reaches the shared
          // dispatch below a second time.
          return;
        default:
          break;
        }
        
        // Selection changes that were not cut short, and every other event type, are forwarded
        // here.
        EventDispatcher.getInstance().handleEvent(eventType, param1, param2);
      }
    }
  }

}
