/*
 * Reference-counts the users of one data source's cursor on a DbConnection. The first acquire
 * registers the holder with the connection under its key, and the release that takes the count
 * from one to zero unregisters it. setConnection must be called before the first acquire, because
 * acquire dereferences the connection.
 */
package com.torrazo.richclient.j.d.connection;

import com.torrazo.richclient.datasource.definition.DataSourceDef;

public class CursorHolder
{
    private DbConnection connection;

    public final DbConnection getConnection()
    {
        return connection;
    }

    public final void setConnection(DbConnection value)
    {
        connection = value;
    }

    /**
     * Number of acquire calls not yet matched by a release.
     */
    private int refCount;

    private int getRefCount()
    {
        return refCount;
    }

    private void setRefCount(int value)
    {
        refCount = value;
    }

    public final boolean isInUse()
    {
        return this.getRefCount() > 0;
    }

    public final boolean isSingle()
    {
        return this.getRefCount() == 1;
    }

    /** the table is closed when its last holder releases it */
    public final boolean canClose()
    {
        return this.isSingle();
    }

    private DataSourceDef key;

    public CursorHolder(DataSourceDef key)
    {
        this.key = key;
    }

    public final void acquire()
    {
        // Registering only when the count is zero keeps nested acquires from tripping addCursor's
        // no-duplicate assertion.
        if (!this.isInUse())
        {
            this.getConnection().addCursor(this.key, this);
        }

        this.setRefCount(this.getRefCount() + 1);
    }

    public final void release()
    {
        // This is checked before decrementing, so a count of 1 means this is the last release. For
        // example, 2 to 1 keeps the entry and 1 to 0 removes it.
        if (this.isSingle())
        {
            this.getConnection().removeCursor(this.key);
        }

        this.setRefCount(this.getRefCount() - 1);
    }
}
