package com.torrazo.richclient.argument;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.torrazo.core.EmptyWindow;
import com.torrazo.core.Start;
import com.torrazo.core.startact;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.Server;

/** A link to a resident (total) table (stubs/server/app initial_Resident.xml): the table is fetched from the server and the link is resolved from its records. */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.torrazo.core.TestApplication.class) // the app's exit leaves the test's process running
public class ResidentTableTest {

    static View field(Start phone, String text) {
        for (View v : phone.views()) if (v instanceof EditText && text.equals(Start.text(v))) return v;
        return null;
    }

    @Test
    public void eachTypedCodeShowsTheNameOfItsRecordInTheResidentTable() throws Exception {
        Start phone = new Start();
        Server server = new Server(new File("stubs/server/app"), Files.createTempDirectory("stand-in").toFile());
        server.start(0);
        try {
            Start.setUrl("http://127.0.0.1:" + server.getPort() + "/resident.properties");
            phone.launch(startact.class);
            assertTrue(phone.screen(), phone.waitFor(() -> phone.top() instanceof EmptyWindow && field(phone, "None") != null, 60000));
            phone.type(field(phone, "Z99"), "A01");
            phone.settle();
            phone.tap(field(phone, "None"));
            phone.settle();
            assertTrue(phone.screen(), phone.waitFor(() -> field(phone, "Alice") != null, 20000));
            phone.type(field(phone, "A01"), "A02"); // a later code is looked up too
            phone.settle();
            phone.tap(field(phone, "Alice"));
            phone.settle();
            assertTrue(phone.screen(), phone.waitFor(() -> field(phone, "Bob") != null, 20000));
        } finally {
            phone.exit();
            server.stop();
        }
    }
}
