package com.torrazo.unipaas.gui.low;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import com.torrazo.core.CoreApplication;
import com.torrazo.unipaas.ClientManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import java.util.concurrent.atomic.AtomicReference;

/** The worker thread hands work to the UI thread (the main looper) and waits for it to have run. */
@RunWith(RobolectricTestRunner.class)
public class GuiThreadBridgeTest {

    /** idles the main looper until the worker is done, as the UI thread of the app would */
    public static void driveUntilDone(Thread worker) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (worker.isAlive() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            worker.join(10);
        }
        assertFalse("worker still blocked", worker.isAlive());
    }

    /** idles the main looper while the worker runs until a dialog shows (null if none within 5 s) */
    public static Dialog awaitDialog(Thread worker) throws InterruptedException {
        Dialog dialog = null;
        for (int i = 0; i < 500 && dialog == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            worker.join(10);
            dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        }
        return dialog;
    }

    @Test
    public void workerWaitsUntilItsRequestRanOnTheUiThread() throws Exception {
        final AtomicReference<Looper> ranOn = new AtomicReference<>();
        final AtomicReference<Object> seenByWorker = new AtomicReference<>();
        Thread worker = new Thread(new Runnable() {
            public void run() {
                GuiThreadBridge.AppGate.getInstance().runOnUiThreadAndWait(new Runnable() {
                    public void run() {
                        ranOn.set(Looper.myLooper());
                    }
                });
                seenByWorker.set(ranOn.get());
            }
        });
        worker.start();
        worker.join(300);
        assertTrue("worker must wait for the UI thread", worker.isAlive());
        assertEquals(null, ranOn.get());

        driveUntilDone(worker);
        assertSame(Looper.getMainLooper(), seenByWorker.get());
        assertTrue(GuiThreadBridge.AppGate.uiWaiting);
    }

    @Test
    public void requestFromTheUiThreadRunsAtOnce() {
        final boolean[] ran = { false };
        GuiThreadBridge.AppGate.getInstance().runOnUiThreadAndWait(new Runnable() {
            public void run() {
                ran[0] = true;
            }
        });
        assertTrue(ran[0]);
    }

    @Test
    public void shutdownReleasesAWaitingWorker() throws Exception {
        final boolean[] ran = { false };
        Thread worker = new Thread(new Runnable() {
            public void run() {
                GuiThreadBridge.AppGate.getInstance().runOnUiThreadAndWait(new Runnable() {
                    public void run() {
                        ran[0] = true;
                    }
                });
            }
        });
        worker.start();
        worker.join(300);
        assertTrue(worker.isAlive());

        GuiThreadBridge.AppGate.requestShutdown();
        worker.join(5000);
        assertFalse(worker.isAlive());
        assertFalse(ran[0]);
    }

    @Test
    public void theProgressDialogShowsWhileTheWorkerIsBusy() throws Exception {
        CoreApplication.getInstance().currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        Thread worker = new Thread(new Runnable() {
            public void run() {
                ClientManager.beginBusy(); // as the Delay function does
            }
        });
        worker.start();
        driveUntilDone(worker);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // the filter's poller
        Dialog dialog = CoreApplication.getInstance().getProgressDialog();
        assertTrue(dialog.isShowing());
        assertTrue(ClientManager.isBusy());

        ClientManager.endBusy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(dialog.isShowing());
        assertNull(CoreApplication.getInstance().getProgressDialog());
        assertFalse(ClientManager.isBusy());
    }
}
