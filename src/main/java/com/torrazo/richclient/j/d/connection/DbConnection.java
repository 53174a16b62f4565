/*
 * Holds the state of one connection: the gateway passed in, a converter registry built at
 * construction, a connected flag, and two tables. One table holds cursor holders keyed by data
 * source definition; the other caches record sets keyed by query request. The add and remove
 * methods assert that the key is absent or present, so each key is registered at most once at a
 * time. Looking up a result also brings the cached set's view settings in line with the requesting
 * record.
 */
package com.torrazo.richclient.j.d.connection;

import com.torrazo.richclient.j.d.c.converter.ConverterRegistry;
import com.torrazo.richclient.j.d.c.converter.ConverterRegistryFactory;
import com.torrazo.richclient.j.d.model.ErrorHandler;
import com.torrazo.richclient.j.d.model.RecordSet;
import com.torrazo.richclient.datasource.definition.DataSourceDef;
import com.torrazo.richclient.j.d.query.QueryRequest;
import com.torrazo.support.MiscUtils;

import java.util.ArrayList;
import java.util.Hashtable;

public class DbConnection
{
    private boolean connected;
    private ErrorHandler gateway;
    private ConverterRegistry sqlStore;
    /**
     * Holders currently in use, at most one per data source; CursorHolder adds and removes its own
     * entry.
     */
    private Hashtable<DataSourceDef, CursorHolder> cursors;
    /**
     * Cached results; QueryRequest keys match by hash value alone, per its equals.
     */
    private Hashtable<QueryRequest, RecordSet> results;

    public final ErrorHandler getGateway()
    {
        return gateway;
    }
    public final ConverterRegistry getSqlStore()
    {
        return sqlStore;
    }
    public final boolean isConnected()
    {
        return connected;
    }
    public final void setConnected(boolean value)
    {
        connected = value;
    }

    public DbConnection(ErrorHandler gateway)
    {
        this.gateway = gateway;
        this.sqlStore = new ConverterRegistryFactory().createRegistry();
        this.cursors = new Hashtable<DataSourceDef, CursorHolder>();
        this.results = new Hashtable<QueryRequest, RecordSet>();
    }

    public final void addCursor(DataSourceDef key, CursorHolder cursor)
    {
        // The assertion rejects a second holder for a data source that is already registered.
        MiscUtils.assertTrue(!this.cursors.containsKey(key));
        this.cursors.put(key, cursor);
    }

    public final void removeCursor(DataSourceDef key)
    {
        MiscUtils.assertTrue(this.cursors.containsKey(key));
        this.cursors.remove(key);
    }

    public final CursorHolder findCursor(DataSourceDef key)
    {
        return (this.cursors.containsKey(key)) ? this.cursors.get(key) : null;
    }

    public final void addResult(QueryRequest request, RecordSet result)
    {
        MiscUtils.assertTrue(!this.results.containsKey(request));
        this.results.put(request, result);
    }

    public final void removeResult(QueryRequest request)
    {
        MiscUtils.assertTrue(this.results.containsKey(request));
        this.results.remove(request);
    }

    public final RecordSet findResult(QueryRequest request)
    {
        RecordSet result;

        if (this.results.containsKey(request))
        {
            result = this.results.get(request);

            // A set cached under an equal request may carry different view settings. They are
            // replaced with this request's record, so the caller gets the set with its own
            // settings.
            if (!request.getRecord().equals(result.getViewSettings()))
            {
                result.setViewSettings(request.getRecord());
            }
        }
        else
        {
            result = null;
        }

        return result;
    }

    public final boolean hasCursors()
    {
        return this.cursors.size() > 0;
    }

    public DataSourceDef firstCursorKey()
    {
        // Copies the key set to take its first element, so the order follows Hashtable iteration
        // rather than insertion. Call hasCursors first: with no cursors, get(0) throws
        // IndexOutOfBoundsException.
        return new ArrayList<DataSourceDef>(this.cursors.keySet()).get(0);
    }
}
