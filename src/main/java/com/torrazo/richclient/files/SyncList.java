/*
 * FIFO list whose add and poll lock on the instance; poll removes the head, or returns null when
 * the list is empty, so a stored null cannot be told apart from an empty list.
 */
package com.torrazo.richclient.files;

import java.util.ArrayList;

public class SyncList<T>
{
    private ArrayList<T>    items = new ArrayList<T>();

    public final Object poll()
    {
        synchronized (this)
        {
            Object ret = null;
            if (items.size() > 0)
            {
                ret = items.get(0);
                items.remove(0);
            }
            return ret;
        }
    }

    public final void add(T oNewElm)
    {
        synchronized (this)
        {
            items.add(oNewElm);
        }
    }

    public final boolean isEmpty()
    {
        return items.isEmpty();
    }

    public final int size()
    {
        return items.size();
    }
}
