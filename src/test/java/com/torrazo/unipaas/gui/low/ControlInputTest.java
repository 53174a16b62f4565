package com.torrazo.unipaas.gui.low;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.support.v7.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.torrazo.controls.MgButton;
import com.torrazo.controls.MgCheckBox;
import com.torrazo.controls.MgComboBox;
import com.torrazo.controls.MgTextBox;
import com.torrazo.core.EmptyWindow;
import com.torrazo.core.R;
import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.SegmentedControl.MgRadioPanel;
import com.torrazo.richclient.control.ControlNode;
import com.torrazo.richclient.control.FormControl;
import com.torrazo.richclient.event.SampleApp;
import com.torrazo.unipaas.PropertyDispatcher;
import com.torrazo.unipaas.gui.GuiEnums.ControlCommand;
import com.torrazo.unipaas.gui.low.ControlEventDispatcher.EventType;
import com.torrazo.unipaas.management.gui.ControlProperty;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** What the user does in the controls of the sample's form reaches the engine, and the engine's answer the controls. */
@RunWith(RobolectricTestRunner.class)
public class ControlInputTest {
    private EmptyWindow window;
    private SampleApp app;

    @Before
    public void setUp() throws Exception {
        window = Robolectric.buildActivity(EmptyWindow.class).setup().get();
        app = new SampleApp("", "");
        FormControl form = (FormControl) app.controls.getForm();
        WindowStyleHandler.getInstance().createForm(form, true, false); // as the form's window opens
        window.showForm();
    }

    /** the view of the sample's control i, created and shown as when the form opens */
    private View view(int i) {
        ControlProperty control = (ControlProperty) ((FormControl) app.controls.getForm()).getControl(i);
        control.updateWidth(false);
        control.refreshAll();
        settle();
        return (View) ViewRegistry.getInstance().get(control);
    }

    /** the GUI commands and the engine's events run until nothing is left */
    private void settle() {
        for (int i = 0; i < 20; i++) {
            PropertyDispatcher.flushEvents();
            shadowOf(Looper.getMainLooper()).idle();
            ClientManager.getInstance().getExecutor().handleEvents(app.mgData, 0L);
        }
    }

    @Test
    public void tapsAndChoicesReachTheEngine() {
        MgButton mark = (MgButton) view(15);
        MgCheckBox active = (MgCheckBox) view(7);
        MgRadioPanel size = (MgRadioPanel) view(9);
        MgComboBox color = (MgComboBox) view(8);
        assertEquals("Mark", mark.getText().toString());
        assertEquals(1, size.getSelectedSegmentIndex());

        mark.performClick();
        active.performClick();
        size.getChildAt(2).performClick();
        color.setSelection(2);
        settle();
        assertEquals("1", app.value(6));
        assertEquals("0", app.value(5));
        assertEquals("L", app.value(3));
        assertEquals("B", app.value(2));
        assertEquals(null, ShadowDialog.getLatestDialog()); // no "invalid value" box
    }

    /** a tap as the finger gives it: down, then up */
    private static void tap(View v) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void aTapOnAButtonFirstLeavesTheFieldWithItsValue() {
        MgTextBox code = (MgTextBox) view(2); // "UU-####"
        MgButton mark = (MgButton) view(15);
        tap(code);
        settle();
        code.setText("cd5678");
        mark.performClick();
        settle();
        assertEquals("CD5678", app.value(1));
        assertEquals("1", app.value(6));
    }

    @Test
    public void copyAndPasteUseTheClipboardAndTheFieldsMask() {
        MgTextBox code = (MgTextBox) view(2); // "UU-####"
        ClipboardManager clipboard = (ClipboardManager) window.getSystemService(Context.CLIPBOARD_SERVICE);
        code.requestFocus();
        code.setSelection(0, 2);
        code.onTextContextMenuItem(android.R.id.copy);
        assertEquals("AB", clipboard.getText().toString());

        clipboard.setText("cd");
        code.setSelection(0, 2);
        code.onTextContextMenuItem(android.R.id.paste); // internal event 240
        settle();
        assertEquals("CD-1234", code.getText().toString());
    }

    @Test
    public void aPasteOverAllOfAFocusedMaskedBoxFillsItsMask() {
        MgTextBox code = (MgTextBox) view(2); // "UU-####"
        tap(code);
        settle();
        assertEquals("AB-1234", code.getText().toString()); // the focused box keeps its mask
        ((ClipboardManager) window.getSystemService(Context.CLIPBOARD_SERVICE)).setText("cd5678");
        code.onTextContextMenuItem(android.R.id.selectAll);
        code.onTextContextMenuItem(android.R.id.paste);
        view(15).performClick(); // Mark: the box is left
        settle();
        assertEquals("CD-5678", code.getText().toString());
        assertEquals("CD5678", app.value(1));
    }

    /** the engine's control hit gives the tapped text box the focus, so the box takes its touches (and its text menu's long press) */
    @Test
    public void aTapOnATextBoxGivesItTheFocus() {
        MgTextBox code = (MgTextBox) view(2);
        code.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        code.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        settle();
        assertTrue(code.isFocused());
    }

    @Test
    public void aTapOnADateOpensThePickerAndThePickedDateFillsTheField() {
        MgTextBox birthday = (MgTextBox) view(4); // "DD/MM/YYYY"
        TextBoxHandler.getInstance().handleEvent(EventType.MOUSE_DOWN, birthday, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        settle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        picker.updateDate(2021, 2, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("15/03/2021", birthday.getText().toString());
    }

    @Test
    public void theEditDialogKeepsToTheLengthAndItsTextGoesToTheField() {
        MgTextBox notes = (MgTextBox) view(11); // 30 characters
        PropertyDispatcher.dispatchEvent(ControlCommand.PROP_USE_EDITDIALOG, ((FormControl) app.controls.getForm()).getControl(11), 0, 1);
        settle();
        TextBoxHandler.getInstance().handleEvent(EventType.MOUSE_DOWN, notes, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText editor = (EditText) dialog.findViewById(R.id.editDialog_editText);
        assertEquals("Tab page two", editor.getText().toString());
        editor.setText("A note that is longer than thirty characters");
        editor.onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle();
        assertFalse(dialog.isShowing());
        assertEquals("A note that is longer than thi", notes.getText().toString());
    }

    @Test
    public void anImpossibleDateIsRefusedWithAMessageAndTheFieldKeepsItsValue() throws Exception {
        MgTextBox birthday = (MgTextBox) view(4);
        ControlNode node = (ControlNode) ((FormControl) app.controls.getForm()).getControl(4);
        String stored = app.value(8);
        assertEquals("Invalid value.", refusal(birthday, node, "31/02/2021"));
        assertEquals(stored, app.value(8));
        // a date out of the control's range (property 98), the all-zero one too, is refused as out of range
        node.setLinkedParent("01/01/2020-31/12/2020");
        birthday.setText("01/02/2020");
        ClientManager.getInstance().getExecutor().addInternalEvent(node, 1006);
        settle();
        stored = app.value(8);
        for (String typed : new String[] {"15/06/2021", "00/00/0000"}) {
            assertTrue(typed, refusal(birthday, node, typed).startsWith("The value is out of range."));
            assertEquals(stored, app.value(8));
        }
    }

    /** the text typed into the field, which the user leaves: the message the engine waits on, read and closed */
    private String refusal(MgTextBox field, ControlNode node, String typed) throws Exception {
        field.setText(typed);
        ShadowDialog.reset();
        ClientManager.getInstance().getExecutor().addInternalEvent(node, 1006); // the user leaves it
        Thread engine = new Thread(() -> ClientManager.getInstance().getExecutor().handleEvents(app.mgData, 0L));
        engine.start();
        Dialog box = GuiThreadBridgeTest.awaitDialog(engine);
        assertTrue("the engine waits for the message to be read", box != null && engine.isAlive());
        String message = ((android.widget.TextView) box.findViewById(android.R.id.message)).getText().toString();
        ((AlertDialog) box).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        GuiThreadBridgeTest.driveUntilDone(engine);
        return message;
    }

    @Test
    public void aBoxFocusedWhileReadOnlyTakesTypingAgainOnceEditable() {
        MgTextBox code = (MgTextBox) view(2);
        ControlNode node = (ControlNode) ((FormControl) app.controls.getForm()).getControl(2);
        int editable = code.getInputType();
        node.setPinned(true);
        code.requestFocus();
        assertEquals(InputType.TYPE_NULL, code.getInputType());
        code.clearFocus();
        node.setPinned(false);
        code.requestFocus();
        assertEquals(editable, code.getInputType());
    }
}
