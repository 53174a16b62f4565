package com.torrazo.core;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import android.support.v4.widget.SwipeRefreshLayout;

import com.torrazo.controls.TableControl;
import com.torrazo.richclient.cache.DataView;
import com.torrazo.richclient.data.MGDataRegistry;
import com.torrazo.richclient.data.Task;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import server.Server;

/** What the user does on the table of the sample's second form (task 3, Customers), through the whole app. */
@RunWith(RobolectricTestRunner.class)
public class TableRefreshTest {
    Server server;
    Start phone;

    @Before
    public void setUp() throws Exception {
        server = new Server(new File("stubs/server/app"), Files.createTempDirectory("stand-in").toFile());
        server.start(0);
        Start.setUrl("http://127.0.0.1:" + server.getPort() + "/execution.properties");
        phone = new Start();
        phone.launch(startact.class);
        assertTrue(StartupTest.waitForForm(phone, "Customers"));
        phone.settle();
        Activity first = phone.top();
        phone.tap(phone.find("Customers"));
        assertTrue(phone.waitFor(() -> phone.top() != first && phone.views().stream().anyMatch(v -> v instanceof TableControl), 30000));
        phone.settle();
    }

    @After
    public void tearDown() throws Exception {
        try {
            phone.exit();
        } finally {
            server.stop();
        }
    }

    /** A pull on the table (View Refresh, 295) asks the server for the records again: event_3_295.xml's record arrives and its row shows it. */
    @Test
    public void aPullOnTheTableRefreshesItsRecordsFromTheServer() throws Exception {
        TableControl table = (TableControl) phone.views().stream().filter(v -> v instanceof TableControl).findFirst().get();
        SwipeRefreshLayout pull = (SwipeRefreshLayout) table.findViewById(R.id.swipe_refresh_layout);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(pull, "mListener")).onRefresh();
        DataView customers = (DataView) ((Task) MGDataRegistry.getInstance().findTaskByName("3")).getTableInfo();
        assertTrue(phone.waitFor(() -> customers.getRecAt(9) != null, 30000));
        assertTrue(phone.screen(), phone.waitFor(() -> phone.views().stream().anyMatch(v -> "Zoe Refreshed".equals(Start.text(v)) && inside(v, table)), 30000));
    }

    static boolean inside(android.view.View v, android.view.View parent) {
        return v == parent || v.getParent() instanceof android.view.View && inside((android.view.View) v.getParent(), parent);
    }
}
