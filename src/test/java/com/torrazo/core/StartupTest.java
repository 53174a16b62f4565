package com.torrazo.core;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AbsSpinner;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.Server;

/** The first job: the app starts through startact and the stand-in, and shows the sample's first form with its record. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Test
    public void showsTheFirstForm() throws Exception {
        Server server = new Server(new File("stubs/server/app"), Files.createTempDirectory("stand-in").toFile());
        server.start(0);
        try {
            Start phone = new Start();
            Start.setUrl("http://127.0.0.1:" + server.getPort() + "/execution.properties");
            phone.launch(startact.class);
            boolean shown = phone.waitFor(() -> phone.top() instanceof EmptyWindow && has(phone.views(), Button.class, "Customers", null), 60000);
            assertTrue("no form shown:\n" + phone.screen(), shown);
            phone.settle();
            List<View> views = phone.views();

            assertTrue(has(views, TextView.class, "Customer", null));
            assertTrue(has(views, EditText.class, "Alice Smith", null));
            assertTrue(has(views, EditText.class, "AB-1234", null));
            assertTrue(has(views, CheckBox.class, "Active", true));
            assertTrue(has(views, AbsSpinner.class, "Green", null));
            assertTrue(has(views, RadioButton.class, "Medium", true));
            assertTrue(has(views, RadioButton.class, "Small", false));
            for (String b : new String[] { "Customers", "Check", "Mark", "Raise check" }) assertTrue(b, has(views, Button.class, b, null));
        } finally {
            server.stop();
        }
    }

    /** A view of that type shows that text (and, for a check box or radio button, is checked or not). */
    static boolean has(List<View> views, Class<?> type, String text, Boolean checked) {
        for (View v : views) {
            if (type.isInstance(v) && text.equals(Start.text(v))
                    && (checked == null || checked == ((CompoundButton) v).isChecked())) return true;
        }
        return false;
    }
}
