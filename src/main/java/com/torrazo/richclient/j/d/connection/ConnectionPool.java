/*
 * Keeps one DbConnection per integer id. Each is created on the first request for its id, wrapping
 * a new CursorHandler, and every later request with that id gets the same one back.
 */
package com.torrazo.richclient.j.d.connection;

import com.torrazo.sql.CursorHandler;

import java.util.Hashtable;

public class ConnectionPool
{
    /**
     * Maps connection id to its connection; this class only adds entries, never removes them.
     */
    private Hashtable<Integer, DbConnection> connections;

    private Hashtable<Integer, DbConnection> getConnections()
    {
        return connections;
    }

    private void setConnections(Hashtable<Integer, DbConnection> value)
    {
        connections = value;
    }

    public ConnectionPool()
    {
        this.setConnections(new Hashtable<Integer, DbConnection>());
    }

    public final DbConnection getConnection(int connectionId)
    {
        // Only the first request for an id builds a gateway and a connection; later calls go
        // straight to the lookup below.
        if (!this.getConnections().containsKey(connectionId))
        {
            CursorHandler gateway;

            // A RuntimeException from the gateway constructor is rethrown wrapped, with the
            // original as its cause, and nothing is stored for this id.
            try
            {
                gateway = new CursorHandler();
            }
            catch (RuntimeException e)
            {
                throw new RuntimeException(String.format(
                    "The SQLite gateway couldn't be loaded: \"%1$s\"",
                    new Object[] { null }), e);
            }

            DbConnection connection = new DbConnection(gateway);
            this.getConnections().put(connectionId, connection);
        }

        return this.getConnections().get(connectionId);
    }
}
