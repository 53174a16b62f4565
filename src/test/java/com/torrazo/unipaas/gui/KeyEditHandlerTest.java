package com.torrazo.unipaas.gui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;

import com.torrazo.controls.MgTextBox;
import com.torrazo.core.CoreApplication;
import com.torrazo.unipaas.PropertyDispatcher;
import com.torrazo.unipaas.gui.low.ViewHelper;
import com.torrazo.unipaas.gui.low.ViewRegistry;
import com.torrazo.unipaas.management.gui.ControlProperty;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


/** Keys typed into an edit control follow its picture mask (the sample's "UU-####" code field). */
@RunWith(RobolectricTestRunner.class)
public class KeyEditHandlerTest {
    private MgTextBox box;
    private ControlProperty code;
    private final KeyEditHandler keys = new KeyEditHandler();

    private String key(int caret, int command, String text) {
        box.setSelection(caret);
        keys.handleKeyEvent(code, command, text, null);
        return box.getText() + "|" + box.getSelectionStart();
    }

    @Test
    public void keysKeepToTheSectionsCaseAndFillersOfTheMask() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CoreApplication.getInstance().currentActivity = activity;
        code = (ControlProperty) new com.torrazo.richclient.event.SampleApp("", "").controls.getForm().getControl(2);
        box = (MgTextBox) ViewHelper.createControl(GuiEnums.ControlCommand.CREATE_EDIT, new FrameLayout(activity), code);
        ViewRegistry.getInstance().put(code, box);
        activity.setContentView(box);
        for (int i = 0; i < 100; i++) { // the commands the load posted: the record's text reaches the box
            PropertyDispatcher.flushEvents();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("AB-1234", box.getText().toString());

        assertEquals("delete shifts its own section only", "AB-234|3", key(3, 59, null));
        assertEquals("a full section takes no more", "AB-234|0", key(0, 1, "z"));
        assertEquals("insert goes where its section has room", "AB-9234|4", key(3, 1, "9"));
        assertEquals("B -9234|0", key(0, 59, null));
        assertEquals("U puts letters in upper case", "CB-9234|1", key(0, 1, "c"));
        assertEquals("right arrow skips the filler", "CB-9234|3", key(1, 44, null));
        assertEquals("backspace skips the filler", "C -9234|1", key(3, 60, null));
    }
}
