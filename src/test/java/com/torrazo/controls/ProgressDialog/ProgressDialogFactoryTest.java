package com.torrazo.controls.ProgressDialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** The progress dialog shows only after its delay, and never once its pending show is cancelled. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ProgressDialogFactoryTest {

    @Test
    public void dialogsShowAfterTheDelayUnlessCancelled() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        for (String[] texts : new String[][] { { "", "" }, { "Wait", "Loading" } }) {
            Dialog shown = ProgressDialogFactory.createProgressDialog(activity, 500, texts[0], texts[1]);
            Dialog cancelled = ProgressDialogFactory.createProgressDialog(activity, 500, texts[0], texts[1]);
            assertTrue(texts[0].isEmpty() ? shown instanceof TransparentProgressDialog : shown instanceof SpinnerProgressDialog);

            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertFalse(shown.isShowing());
            ((PendingShowDialog) cancelled).cancelPendingShow();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertTrue(shown.isShowing());
            assertFalse(cancelled.isShowing());
        }
    }
}
