package com.torrazo.richclient.offline;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.torrazo.core.CoreApplication;
import com.torrazo.core.EmptyWindow;
import com.torrazo.core.Start;
import com.torrazo.core.startact;
import com.torrazo.richclient.ClientBootstrap;
import com.torrazo.richclient.source.SourceManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import server.Server;

/** The start from the cache: an online run keeps the start program (stubs/server/app offline*.xml), a start without the server runs it from there. */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.torrazo.core.TestApplication.class) // the app's exit leaves the test's process running
public class OfflineStartTest {

    /** the app's current window is a form with the button "New note" */
    static boolean showsNotes(Start phone) {
        Activity window = CoreApplication.getInstance().currentActivity;
        return window instanceof EmptyWindow && window.getWindow().peekDecorView() != null && shows(window.getWindow().getDecorView(), "New note");
    }

    static boolean shows(View v, String button) {
        if (v instanceof Button && button.equals(Start.text(v))) return true;
        for (int k = 0; v instanceof ViewGroup && k < ((ViewGroup) v).getChildCount(); k++)
            if (shows(((ViewGroup) v).getChildAt(k), button)) return true;
        return false;
    }

    @Test
    public void withoutTheServerTheStartProgramRunsFromTheCache() throws Exception {
        Start phone = new Start();
        ClientBootstrap.BootMode mode = ClientBootstrap.getMode();
        Server server = new Server(new File("stubs/server/app"), Files.createTempDirectory("stand-in").toFile());
        server.start(0);
        try {
            Start.setUrl("http://127.0.0.1:" + server.getPort() + "/offline.properties");
            phone.launch(startact.class);
            assertTrue("online:\n" + phone.screen(), phone.waitFor(() -> showsNotes(phone), 60000));
            phone.exit();
            CoreApplication.getInstance().MainAct.finish(); // the rest of the log-off: the process ends
        } finally {
            server.stop();
        }
        try {
            phone.launch(startact.class);
            assertTrue("offline:\n" + phone.screen(), phone.waitFor(() -> showsNotes(phone), 60000));
            // local tables a failed conversion left incompatible: the offline start says so
            phone.exit();
            CoreApplication.getInstance().MainAct.finish();
            SourceManager.getInstance().getSyncStatus().setTablesIncompatible(true);
            phone.launch(startact.class);
            assertTrue("incompatible:\n" + phone.screen(), phone.waitFor(() -> phone.screen().contains("The local table versions are incompatible"), 30000));
        } finally {
            phone.exit();
            ClientBootstrap.setMode(mode);
            ReflectionHelpers.setStaticField(SourceManager.class, "instance", null); // its sources and remote state
        }
    }
}
