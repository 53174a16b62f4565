package com.torrazo.unipaas.gui.low;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.webkit.ValueCallback;

import com.torrazo.controls.MgWebBrowser;
import com.torrazo.core.CoreApplication;
import com.torrazo.richclient.control.ControlNode;
import com.torrazo.unipaas.PropertyDispatcher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The worker's UI requests reach the Android side: message boxes, and the browser control's page. */
@RunWith(RobolectricTestRunner.class)
public class BrowserActionHandlerTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        CoreApplication.getInstance().currentActivity = activity;
    }

    private static Thread start(Runnable job) {
        Thread worker = new Thread(job);
        worker.start();
        return worker;
    }

    private static void idle(Thread worker) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        worker.join(10);
    }

    @Test
    public void messageBoxHandsThePressedButtonToTheWorker() throws Exception {
        final int[] answer = { 0 };
        Thread worker = start(new Runnable() {
            public void run() {
                answer[0] = PropertyDispatcher.queryInt(null, "Title", "Delete the row?", 0x24); // Yes/No
            }
        });
        Dialog dialog = GuiThreadBridgeTest.awaitDialog(worker);
        assertNotNull(dialog);
        assertTrue("the worker waits for the answer", worker.isAlive());

        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // No
        GuiThreadBridgeTest.driveUntilDone(worker);
        assertEquals(7, answer[0]);
    }

    @Test
    public void browserScriptAndContentGoThroughThePage() throws Exception {
        final MgWebBrowser browser = new MgWebBrowser(activity);
        ViewHelper.initTag(browser);
        final ControlNode node = new ControlNode() {};
        ViewRegistry.getInstance().put(node, browser);

        GuiThreadBridgeTest.driveUntilDone(start(new Runnable() {
            public void run() {
                PropertyDispatcher.setControlProperty(node, "document.title='x'", true, "JScript");
            }
        }));
        assertEquals("document.title='x'", shadowOf(browser).getLastEvaluatedJavascript());

        final String[] text = { null };
        Thread worker = start(new Runnable() {
            public void run() {
                text[0] = PropertyDispatcher.getNodeText(node);
            }
        });
        ValueCallback<String> page = null;
        for (int i = 0; i < 500 && page == null; i++) {
            idle(worker);
            if ("document.documentElement.outerHTML".equals(shadowOf(browser).getLastEvaluatedJavascript()))
                page = shadowOf(browser).getLastEvaluatedJavascriptCallback();
        }
        assertNotNull(page);
        assertTrue("the worker waits for the page", worker.isAlive());

        page.onReceiveValue("\"<html><body>hi \\\"you\\\"</body></html>\"");
        GuiThreadBridgeTest.driveUntilDone(worker);
        assertEquals("<html><body>hi \"you\"</body></html>", text[0]);
    }
}
