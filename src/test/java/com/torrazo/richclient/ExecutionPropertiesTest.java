package com.torrazo.richclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;
import com.torrazo.core.CoreApplication;
import com.torrazo.core.R;
import com.torrazo.core.startact;
import com.torrazo.richclient.session.ServerConnection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Where the client finds its execution properties: execution.properties on the storage, a deep link's url=, the saved URL, the cached copy. */
@RunWith(RobolectricTestRunner.class)
public class ExecutionPropertiesTest {

    @After
    public void tearDown() {
        ClientManager.resetInstance();
        ServerConnection.resetInstance();
    }

    @Test
    public void aDeepLinksPropertiesAreDownloadedTheUrlSavedAndTheCopyUsedWhenTheServerIsDown() throws Exception {
        final byte[] document = "<properties><property key=\"appname\" val=\"Sample\"/></properties>".getBytes(StandardCharsets.UTF_8);
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, document.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(document);
            }
        });
        http.start();
        String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/app/execution.properties";
        CoreApplication app = CoreApplication.getInstance();
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE");
        File dir = Environment.getExternalStoragePublicDirectory("MagicSetup");
        dir.mkdirs();
        Files.write(new File(dir, "execution.properties").toPath(),
                "<properties><property key=\"URLRetrievalTimeout\" val=\"5\"/></properties>".getBytes(StandardCharsets.UTF_8));
        app.MainAct = Robolectric.buildActivity(startact.class).get();
        app.applicationURL = Uri.parse("torrazo://start?url=" + url);
        try {
            assertEquals(new String(document, StandardCharsets.UTF_8), start());
            assertEquals(url, PreferenceManager.getDefaultSharedPreferences(app).getString("URL", ""));
            assertFalse(ClientManager.getInstance().isConnectionFailed());
            app.applicationURL = null; // now the URL saved from the deep link
            assertEquals(new String(document, StandardCharsets.UTF_8), start());
            assertFalse(ClientManager.getInstance().isConnectionFailed());
        } finally {
            http.stop(0);
        }
        assertEquals(new String(document, StandardCharsets.UTF_8), start());
        assertTrue(ClientManager.getInstance().isConnectionFailed());
    }

    @Test
    public void aGoodUrlTypedAfterAFailedOneIsNotTakenForAFailedConnection() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> { // the properties document, or 404 for the mistyped path
            byte[] document = "<properties><property key=\"appname\" val=\"Sample\"/></properties>".getBytes(StandardCharsets.UTF_8);
            boolean found = exchange.getRequestURI().getPath().equals("/execution.properties");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? document.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) out.write(document);
            }
        });
        http.start();
        CoreApplication app = CoreApplication.getInstance();
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE");
        File dir = Environment.getExternalStoragePublicDirectory("MagicSetup");
        dir.mkdirs();
        Files.write(new File(dir, "execution.properties").toPath(), "<properties></properties>".getBytes(StandardCharsets.UTF_8)); // no URL in it
        app.MainAct = Robolectric.buildActivity(startact.class).get();
        app.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        try {
            ClientManager.resetInstance();
            ClientManager.getInstance().handleArguments(new String[0]); // the "Application URL" dialog
            typeUrl("http://127.0.0.1:" + http.getAddress().getPort() + "/executon.properties");
            assertTrue(ClientManager.getInstance().isConnectionFailed());
            shadowOf(Looper.getMainLooper()).idle(); // the dialog asks again
            typeUrl("http://127.0.0.1:" + http.getAddress().getPort() + "/execution.properties");
            assertFalse(ClientManager.getInstance().isConnectionFailed()); // the start goes on to the handshake
        } finally {
            http.stop(0);
        }
    }

    /** types the URL into the shown "Application URL" dialog and presses OK; waits for its download */
    private static void typeUrl(String url) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.UrlID)).setText(url);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AsyncTask<?, ?, ?>) ClientManager.getInstance().urlLoadTask).get();
    }

    /** starts the client as startact does, and returns what the properties download delivers (it is applied on the UI thread, later) */
    private static Object start() throws Exception {
        ClientManager.resetInstance();
        ClientManager.getInstance().handleArguments(new String[0]);
        Object task = ClientManager.getInstance().urlLoadTask;
        return ((AsyncTask<?, ?, ?>) task).get();
    }
}
