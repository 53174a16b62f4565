package com.torrazo.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.torrazo.core.CoreApplication;
import com.torrazo.richclient.connection.RetryConnectionHandler;
import com.torrazo.richclient.connection.SilentConnectionHandler;
import com.torrazo.support.Logger;
import com.torrazo.unipaas.gui.low.GuiThreadBridgeTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/** Requests over HTTP: GET or POST with the cookies, and what the client does with error statuses. */
@RunWith(RobolectricTestRunner.class)
public class MagicHttpClientTest {
    private HttpServer http;
    private String url;
    private final AtomicInteger hits = new AtomicInteger();
    private volatile int status = 200;
    private HttpSessionHub.TimeoutProvider timeout;

    @Before
    public void setUp() throws Exception {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            hits.incrementAndGet();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                for (int b; (b = in.read()) != -1;) body.write(b);
            }
            byte[] reply = (exchange.getRequestMethod() + " " + exchange.getRequestURI().getQuery() + " " + body + " "
                    + exchange.getRequestHeaders().getFirst("Cookie") + " " + exchange.getRequestHeaders().getFirst("Content-Type"))
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        http.start();
        url = "http://127.0.0.1:" + http.getAddress().getPort() + "/rc";
        timeout = HttpSessionHub.timeoutProvider;
        HttpSessionHub.timeoutProvider = () -> 500;
    }

    @After
    public void tearDown() {
        http.stop(0);
        HttpSessionHub.timeoutProvider = timeout;
    }

    @Test
    public void getAndPostCarryTheCookies() {
        MagicHttpClient client = new MagicHttpClient();
        client.loadCookies("https://host/login?cookies=SID=a1b2,lang=en");
        assertEquals("GET CTX=5 ", text(client.getContent(url, "CTX=5", null, false)).substring(0, 10));
        assertTrue(text(client.getContent(url, "CTX=5", null, false)).endsWith("SID=a1b2;lang=en null"));
        assertEquals("POST null <xml/> SID=a1b2;lang=en text/xml", text(client.getContent(url, "<xml/>", "text/xml", false)));
    }

    @Test
    public void anAuthenticationRequestFailsAtOnceOtherErrorsAreRetried() {
        MagicHttpClient client = new MagicHttpClient();
        client.setAuthHandler(new SilentConnectionHandler());
        status = 401;
        fails(client);
        assertEquals(1, hits.getAndSet(0));

        status = 503;
        fails(client);
        assertTrue("retried until the timeout: " + hits, hits.get() > 1);
    }

    @Test
    public void theUserIsAskedWhetherToRetryAfterAConnectionError() throws Exception {
        CoreApplication.getInstance().currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        final MagicHttpClient client = new MagicHttpClient();
        client.setAuthHandler(new RetryConnectionHandler());
        status = 503;
        final byte[][] reply = { null };
        Thread worker = new Thread(() -> reply[0] = client.getContent(url + "?CTX=3", null, null, true));
        worker.start();
        Dialog dialog = GuiThreadBridgeTest.awaitDialog(worker);
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().startsWith(url + "\n"));
        status = 200;
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // Yes
        GuiThreadBridgeTest.driveUntilDone(worker);
        assertEquals("GET CTX=3 ", text(reply[0]).substring(0, 10));
    }

    @Test
    public void aGetWithoutDataIsSentWhenTheLogIsBasic() {
        Logger.LogLevel level = Logger.getInstance().getLevel();
        Logger.getInstance().setLevel(Logger.LogLevel.BASIC);
        try {
            assertEquals("GET null ", text(new MagicHttpClient().getContent(url, null, null, false)).substring(0, 9));
        } finally {
            Logger.getInstance().setLevel(level);
        }
    }

    private void fails(MagicHttpClient client) {
        try {
            client.getContent(url, null, null, true);
            fail("an error status was taken for data");
        } catch (Exception e) {
            assertTrue(e.toString(), e instanceof HttpStatusException);
        }
    }

    private static String text(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }
}
