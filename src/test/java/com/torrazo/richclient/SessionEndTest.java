package com.torrazo.richclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.torrazo.core.CoreApplication;
import com.torrazo.richclient.connection.ConnectionFactory;
import com.torrazo.richclient.connection.ConnectionModeHandler;
import com.torrazo.richclient.data.MGDataRegistry;
import com.torrazo.richclient.event.SampleApp;
import com.torrazo.richclient.session.ServerConnection;
import com.torrazo.richclient.session.ServerException;
import com.torrazo.support.MagicConstants;
import com.torrazo.unipaas.gui.low.GuiThreadBridgeTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Errors reported to the user, and the end of the session: the unload command that closes the server's context. */
@RunWith(RobolectricTestRunner.class)
public class SessionEndTest {
    private HttpServer http;
    private final List<String> requests = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                for (int b; (b = in.read()) != -1;) body.write(b);
            }
            requests.add(URLDecoder.decode(exchange.getRequestURI().getRawQuery() + "&" + body, "UTF-8"));
            byte[] reply = "<xml id=\"MGDATA\">\n</xml>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        http.start();
        ClientManager.resetInstance();
        ServerConnection.resetInstance();
        new SampleApp("", "");
        ClientManager.getInstance().setShouldScrambleMessages(false);
        ClientManager.getInstance().putService(ConnectionModeHandler.class, ConnectionFactory.create());
        ClientManager.getInstance().setProcessId(7);
        ServerConnection.getInstance().setBaseUrl("http://127.0.0.1:" + http.getAddress().getPort() + "/rc");
        CoreApplication.getInstance().currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        http.stop(0);
        ClientManager.resetInstance();
        ServerConnection.resetInstance();
    }

    @Test
    public void errorsAreShownAndACrashClosesTheServerContext() throws Exception {
        assertEquals("Context 7 is not available", report(new ServerException("Context 7 is not available", -197)));
        assertEquals(0, requests.size());
        assertEquals("Internal Server Error\n\nThe request failed.", report(new ServerException("<HTML><BODY><H1>Internal Server Error</H1>The request failed.</BODY></HTML>")));
        assertEquals(0, requests.size());

        assertEquals("null index", report(new IllegalStateException("null index")));
        assertEquals(1, requests.size());
        assertTrue(requests.get(0), requests.get(0).contains("CTX=7") && requests.get(0).contains("<command type=\"unload\""));
    }

    @Test
    public void terminateClosesTheServerContextAndTheSessionIsCleared() throws Exception {
        ClientManager client = ClientManager.getInstance();
        client.setExecutionState(MagicConstants.AppState.TERMINATING);
        client.terminate();
        assertEquals(1, requests.size());
        assertTrue(requests.get(0), requests.get(0).contains("CTX=7") && requests.get(0).contains("<command type=\"unload\""));

        CoreApplication.getInstance().ClearOldData(); // then the app exits: nothing of the session is left
        assertEquals(-1, ClientManager.getInstance().getProcessId());
        assertNull(MGDataRegistry.getInstance().getMGData(0));
    }

    /** the message the user is shown when the engine meets that exception (the worker waits for OK) */
    private static String report(final Exception e) throws Exception {
        ShadowDialog.reset();
        Thread worker = new Thread(() -> ClientManager.getInstance().handleException(e));
        worker.start();
        Dialog dialog = GuiThreadBridgeTest.awaitDialog(worker);
        assertNotNull("nothing shown", dialog);
        String text = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        GuiThreadBridgeTest.driveUntilDone(worker);
        return text;
    }
}
