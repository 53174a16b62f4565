package com.torrazo.unipaas.management.gui;

import com.torrazo.unipaas.gui.KeyboardItem;

import java.util.ArrayList;

public class InternalEventItem extends MenuItem2 {
    /**
     * The flags of the menu item.
     */
    public int flags;

    /**
     * The keyboard item of the event
     */
    public KeyboardItem context;

    /**
     * menu item event id
     */
    private int eventId;

    /**
     * The invocation mode of the event
     */
    public int mode;

    /**
     * Event's title
     */
    public String eventTitle;

    /**
     * The name of the event
     */
    public String eventName;

    /**
     * User event indicator; a user event item whose value is 0 is disabled.
     */
    public int userEventFlag;

    /**
     * The event parameters as an array of strings
     */
    public ArrayList<String> params;

    /**
     * event's script
     */
    public String script;

    public InternalEventItem(MgMenu menu) {
        // The kind comes from ItemKind.fromIndex(0). applyEnabled tests getStyle() against
        // INTERNAL_EVENT and USER_EVENT before it casts to this class.
        super(ItemKind.fromIndex(0), menu);
    }

    /**
     * @return the eventId
     */
    public int getEventId() {
        return eventId;
    }

    /**
     * @param eventId
     *            the eventId to set
     */
    public void setEventId(int eventId) {
        // Setting the id overwrites any earlier enabled state with false, so enable the item only
        // after its id is set.
        this.eventId = eventId;

        // Set the initial enable state. This call doesn't send events to client.
        setEnabled(false, false, false);
    }
}
