/*
 * Static entry points that hand each call to one of two GUI handlers and add almost no logic of
 * their own. Most methods create a new BrowserActionHandler, forward their arguments in the same
 * order to one method on it, and return its result unchanged. The dispatchEvent overloads and
 * flushEvents instead go through the shared WindowStyleHandler instance from getInstance(),
 * calling post or start on it. The class keeps no fields, so calls share no state here.
 * getLocation is the one method that chooses between calls.
 */
package com.torrazo.unipaas;

import android.location.Location;

import com.torrazo.core.CoreApplication;
import com.torrazo.richclient.control.Control;
import com.torrazo.richclient.control.ControlParent;
import com.torrazo.unipaas.env.Font2;
import com.prirara.java.elemnts.Bounds;
import com.torrazo.unipaas.gui.GeoPoint;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.gui.IntPoint;
import com.torrazo.unipaas.gui.MenuContainer;
import com.torrazo.unipaas.gui.MenuItemMap;
import com.torrazo.unipaas.gui.low.BrowserActionHandler;
import com.torrazo.unipaas.gui.low.WindowRef;
import com.torrazo.unipaas.gui.low.WindowStyleHandler;
import com.torrazo.unipaas.link.CompositeKey;
import com.torrazo.unipaas.management.gui.MgMenu;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 *
 * Miscellaneous helper functions
 *
 */
public class PropertyDispatcher {
    /**
     * A new handler is built for every call, so nothing carries over between calls; the int from
     * showMessageBox comes back as is.
     */
    static public int queryInt(ControlParent ctrlParent, String strControlTag, String strMsg, int intTimeout) {
        return new BrowserActionHandler().showMessageBox(ctrlParent, strControlTag, strMsg, intTimeout);
    }

    /**
     * Nothing is returned, so any effect of getBounds on the caller has to come through the
     * objects passed in.
     */
    static public void bindHandler(Object initialParent, Bounds handlerData) {
        new BrowserActionHandler().getBounds(initialParent, handlerData);
    }

    /**
     * Keeps the argument order of getFontMetrics: the Font2 first, then the item.
     */
    static public GeoPoint getCharSize(Font2 clickLocation, Object item) {
        return new BrowserActionHandler().getFontMetrics(clickLocation, item);
    }

    static public boolean setCursor(GuiEnums.CursorType cursor) {
        return new BrowserActionHandler().setCursor(cursor);
    }

    /**
     * Passes flags and enabled to setChoiceSuggestedValue in the order received.
     */
    static public void setFlag(Control ctrl, int flags, boolean enabled) {
        new BrowserActionHandler().setChoiceSuggestedValue(ctrl, flags, enabled);
    }

    static public void releaseHandler(Object formMetadata, Bounds handlerData) {}

    static public String getText(Object ctrlParent, int font) {
        return new BrowserActionHandler().getValue(ctrlParent, font);
    }

    /**
     * The boolean is the one setBrowserText returns for this control and value, passed back
     * unchanged.
     */
    static public boolean isNodeValid(Control listBox, String value) {
        return new BrowserActionHandler().setBrowserText(listBox, value);
    }

    static public String getNodeText(Control column) {
        return new BrowserActionHandler().getBrowserText(column);
    }

    static public int getCount(Control listBox) {
        return new BrowserActionHandler().getRowsInPage(listBox);
    }

    static public void setControlProperty(Control combo, String value, boolean editable, String column2Name) {
        new BrowserActionHandler().browserExecute(combo, value, editable, column2Name);
    }

    static public void clearItem(Control combo, int state, String option) {}

    static public boolean applyOption(Control ctrl, int item, String itemText) {
        return new BrowserActionHandler().setEditText(ctrl, item, itemText);
    }

    /**
     * Works on the same singleton that every dispatchEvent overload posts to, not on a new
     * handler.
     */
    static public void flushEvents() {
        WindowStyleHandler.getInstance().start();
    }

    /**
     * The four geometry values go to setSelection in the order x, y, width, height, so swapping
     * width and height here would swap them there.
     */
    static public void setBounds(Control ctrl, int x, int y, int width, int height) {
        new BrowserActionHandler().setSelection(ctrl, x, y, width, height);
    }

    static public void setItem(Control ctrl, int button, IntPoint shift) {
        new BrowserActionHandler().getSelection(ctrl, button, shift);
    }

    static public String getCurrentText() {
        return new BrowserActionHandler().getClipboardContent();
    }

    static public void sendKeys(Control ctrl, int value, String title, boolean self) {
        new BrowserActionHandler().postKeyEvent(ctrl, value, title, self);
    }

    static public int getIndex(Control item) {
        return new BrowserActionHandler().getTopIndex(item);
    }

    /**
     * Java picks the overload at compile time from the static argument types. For example, a
     * four-argument call with null last fits both the Object and the String[] overloads, and the
     * String[] one is chosen because it is more specific.
     */
    static public void dispatchEvent(GuiEnums.ControlCommand eventType) {
        WindowStyleHandler.getInstance().post(eventType);
    }

    static public void dispatchEvent(GuiEnums.ControlCommand eventType, Object initialParent) {
        WindowStyleHandler.getInstance().post(eventType, initialParent);
    }

    /**
     * All fourteen values go to post in the same order. Neighbouring parameters of the same type,
     * such as key and value, still compile if swapped, so the order must match at each call site.
     */
    static public void dispatchEvent(GuiEnums.ControlCommand eventType, Object currentForm, Object currentControl, int key, int value, ArrayList<String> backButtonIndicatorTop,
            ArrayList<Control> popupMenuIndicatorTop, int powerclickStartX, boolean powerclickStartY, boolean isChanged, int backButtonSemantics, Type locationSensorType, int battery, Object orientationData) {
        WindowStyleHandler.getInstance().post(eventType, currentForm, currentControl, key, value, backButtonIndicatorTop, popupMenuIndicatorTop, powerclickStartX, powerclickStartY, isChanged, backButtonSemantics, locationSensorType, battery, orientationData);
    }

    static public void dispatchEvent(GuiEnums.ControlCommand eventType, Object currentForm, Object currentControl, int key, int value, int commandModifiers) {
        WindowStyleHandler.getInstance().post(eventType, currentForm, currentControl, key, value, commandModifiers);
    }

    static public void dispatchEvent(GuiEnums.ControlCommand eventType, Object ctrls, boolean gridFlags) {
        WindowStyleHandler.getInstance().post(eventType, ctrls, gridFlags);
    }

    static public void dispatchEvent(GuiEnums.ControlCommand eventType, Object gridWidth, boolean rejectWithForcedOptions, String values, int symbol) {
        WindowStyleHandler.getInstance().post(eventType, gridWidth, rejectWithForcedOptions, values, symbol);
    }

    /**
     * menuSpec is cast to MgMenu before posting. Any other MenuItemMap at runtime throws
     * ClassCastException, while null passes the cast.
     */
    static public void dispatchEvent(GuiEnums.ControlCommand eventType, Object currentComponent, ControlParent menu, GuiEnums.MenuStyle menuItemMap, MenuItemMap menuSpec,
            boolean parkAlien, boolean noReturnedType) {
        WindowStyleHandler.getInstance().post(eventType, currentComponent, menu, menuItemMap, (MgMenu) menuSpec, parkAlien, noReturnedType);
    }

    static public void dispatchEvent(GuiEnums.ControlCommand eventType, Object item, int selectedIndex, Object selectedValue) {
        WindowStyleHandler.getInstance().post(eventType, item, selectedIndex, selectedValue);
    }

    static public void dispatchEvent(GuiEnums.ControlCommand eventType, Object container, int header, Object slotDesc, Object lastChild) {
        WindowStyleHandler.getInstance().post(eventType, container, header, slotDesc, lastChild);
    }

    /**
     * container, column count, fence, frame and row are passed straight through; row is last,
     * after the two Object arguments.
     */
    static public void dispatchEvent(GuiEnums.ControlCommand eventType, Object container, int maxColumnAccrossTab, Object fence, Object frame, int row) {
        WindowStyleHandler.getInstance().post(eventType, container, maxColumnAccrossTab, fence, frame, row);
    }

    static public void dispatchEvent(GuiEnums.ControlCommand eventType, Object object, int ctrlCommand, String strS1, String strS2) {
        WindowStyleHandler.getInstance().post(eventType, object, ctrlCommand, strS1, strS2);
    }

    static public void dispatchEvent(GuiEnums.ControlCommand eventType, Object nodeVal, int newCommand, String newValue, int modifierID) {
        WindowStyleHandler.getInstance().post(eventType, nodeVal, newCommand, newValue, modifierID);
    }

    static public void dispatchEvent(GuiEnums.ControlCommand eventType, Object item, int clickLocation, String[] selectedValues) {
        WindowStyleHandler.getInstance().post(eventType, item, clickLocation, selectedValues);
    }

    static public void dispatchEvent(GuiEnums.ControlCommand eventType, Object object, int positionData, boolean isInitialFocus) {
        WindowStyleHandler.getInstance().post(eventType, object, positionData, isInitialFocus);
    }

    static public void dispatchEvent(GuiEnums.ControlCommand eventType, Object ctrlParent, int ctrl, boolean buttons, boolean s) {
        WindowStyleHandler.getInstance().post(eventType, ctrlParent, ctrl, buttons, s);
    }

    /**
     * The pageState array is passed by reference, so changes the caller makes after posting may be
     * seen by whoever reads it later.
     */
    static public void dispatchEvent(GuiEnums.ControlCommand eventType, Object object, int page, byte[] pageState, int s) {
        WindowStyleHandler.getInstance().post(eventType, object, page, pageState, s);
    }

    static public void dispatchEvent(GuiEnums.ControlCommand eventType, Object object, int s, int key) {
        WindowStyleHandler.getInstance().post(eventType, object, s, key);
    }

    static public void dispatchEvent(GuiEnums.ControlCommand eventType, Object ctrlParent, int x, int y, int eventTime, int k) {
        WindowStyleHandler.getInstance().post(eventType, ctrlParent, x, y, eventTime, k);
    }

    /**
     * Seven values follow the parent in the order x, y, columnId, width, initialHeight,
     * initialValues, restoreOld, and post receives them in that same order.
     */
    static public void dispatchEvent(GuiEnums.ControlCommand eventType, Object parent, int x, int y, int columnId, int width, int initialHeight, boolean initialValues, boolean restoreOld) {
        WindowStyleHandler.getInstance().post(eventType, parent, x, y, columnId, width, initialHeight, initialValues, restoreOld);
    }

    static public void dispatchEvent(GuiEnums.ControlCommand eventType, WindowRef ctrlParent, MenuContainer oldContainer, Object newContainer) {
        WindowStyleHandler.getInstance().post(eventType, ctrlParent, oldContainer, newContainer);
    }

    /**
     * Forwards to disposeAllForms on a new handler; no form tracking is kept in this class.
     */
    public static void finishAllForms() {
        new BrowserActionHandler().disposeAllForms();
    }

    /**
     * The String comes from openCamera. getVersion and resolveName below follow the same pattern
     * with openGallery and cropImage.
     */
    public static String getSystemInfo() {
        return new BrowserActionHandler().openCamera();
    }

    public static String getVersion() {
        return new BrowserActionHandler().openGallery();
    }

    public static String resolveName(String name) {
        return new BrowserActionHandler().cropImage(name);
    }

    /**
     * Tries up to two lookups. The first passes false with accuracyTimeout; the second passes true
     * with std and runs only if the first gave nothing. For example, (0, 5) skips the first call
     * and makes only the second, while (0, 0) returns null with no call.
     */
    public static Location getLocation(int accuracyTimeout, int std) {
        Location location = null;
        BrowserActionHandler actionHandler = new BrowserActionHandler();

        // While the application flag getLocationInProgress is set, no lookup is started and null
        // is returned whatever the timeouts are.
        if (!CoreApplication.getInstance().getLocationInProgress) {
            // A zero or negative value skips this call, leaving location null so the second branch
            // decides.
            if (accuracyTimeout > 0) {
                location = actionHandler.getLocation(false, accuracyTimeout);
            }

            // The second call runs only when the first was skipped or returned null. A non-null
            // first result is returned without asking again.
            if (location == null) {
                if (std > 0) {
                    location = actionHandler.getLocation(true, std);
                }
            }
        }

        // The result may be null when the flag was set, both values were not positive, or both
        // calls returned null.
        return location;

    }

    /**
     * The seven arguments reach createForm in order. The two TransitionAnimation values are the
     * same type, so their order is kept only by position.
     */
    public static void configure(ControlParent formMetadata, boolean self, boolean supercalifragilistic, boolean mIsContainer, GuiEnums.TransitionAnimation value,
            GuiEnums.TransitionAnimation onTransitionPerformed, String value2) {
        new BrowserActionHandler().createForm(formMetadata, self, supercalifragilistic, mIsContainer, value, onTransitionPerformed, value2);
    }

    /**
     * The CompositeKey comes back from getDeviceConfig without any change.
     */
    public static CompositeKey getConnection() {
        return new BrowserActionHandler().getDeviceConfig();
    }

    /**
     * The boolean is the one requestPermission gives for optionValue on a new handler.
     */
    public static boolean isValid(String optionValue) {
        return new BrowserActionHandler().requestPermission(optionValue);
    }

}
