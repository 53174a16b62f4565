package com.torrazo.unipaas.gui.low;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.torrazo.controls.MgTabControl;
import com.torrazo.controls.MgWebBrowser;
import com.torrazo.controls.MyForm;
import com.torrazo.controls.TabPage;
import com.torrazo.core.CoreApplication;
import com.torrazo.core.EmptyWindow;
import com.torrazo.richclient.control.ControlNode;
import com.torrazo.support.MagicConstants.ItemLimit;
import com.torrazo.unipaas.PropertyDispatcher;
import com.torrazo.unipaas.gui.GuiEnums.ControlCommand;
import com.torrazo.unipaas.gui.GuiEnums.ControlType;
import com.torrazo.unipaas.gui.low.ControlEventDispatcher.EventType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Forms as the GUI commands lay them out: popup windows, lines, tab pages, the browser. */
@RunWith(RobolectricTestRunner.class)
public class FormLayoutTest {
    private final ControlNode formNode = new ControlNode() {};
    private EmptyWindow window;
    private MyForm form;

    /** a form of the given size in a window, as createForm builds it (popup or not), with its placement layout */
    private ActivityController<EmptyWindow> open(boolean popup, int width, int height) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EmptyWindow.class).putExtra("isPopup", popup).putExtra("showTitleBar", true);
        ActivityController<EmptyWindow> controller = Robolectric.buildActivity(EmptyWindow.class, intent).setup();
        window = controller.get();
        form = new MyForm(window, false);
        form.setLayoutParams(new android.widget.RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        form.initialize();
        ViewHelper.initTag(form);
        new ViewControl(form);
        ViewRegistry.getInstance().put(formNode, form);
        window.setForm(form);
        PropertyDispatcher.dispatchEvent(ControlCommand.CREATE_PLACEMENT_LAYOUT, formNode, 0, 0, 0, width, height, false, false);
        return controller;
    }

    private static ControlNode create(ControlCommand type, ControlType controlType, Object parent) {
        ControlNode node = new ControlNode() {};
        node.setControlType(controlType);
        PropertyDispatcher.dispatchEvent(type, parent, node, 0, 0, null, null, 0, false, false, 0, null, 0, ItemLimit.UnlimitedItems);
        return node;
    }

    private static void run() {
        WindowStyleHandler.getInstance().queueRunner.run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** job 15: a popup form smaller than the screen opens as a dialog window of its own size, with its controls */
    @Test
    public void aPopupFormOpensAsADialogOfItsOwnSize() {
        open(true, 300, 120);
        run();
        form.applyLayout(); // as showForm does, after it made the form's params fill the window
        assertEquals(300, window.getWindow().getAttributes().width);
        assertSame(form.getContainerView(), ((ViewGroup) window.findViewById(android.R.id.content)).getChildAt(0));
    }

    /** job 17: a line control is drawn between the points its bounds give, one coordinate a command (x1, y1, x2, y2), as the properties 21-24 send them */
    @Test
    public void aLineControlIsDrawnWhereItsBoundsSay() {
        open(false, 320, 400);
        ControlNode line = create(ControlCommand.CREATE_LINE, ControlType.CTRL_TYPE_LINE, formNode);
        int n = -999999;
        for (int[] b : new int[][] { { 10, n, n, n }, { n, 350, n, n }, { n, n, 310, n }, { n, n, n, 350 } })
            PropertyDispatcher.dispatchEvent(ControlCommand.PROP_SET_BOUNDS, line, 0, b[0], b[1], b[2], b[3], false, false);
        PropertyDispatcher.dispatchEvent(ControlCommand.CREATE_PLACEMENT_LAYOUT, formNode, 0, 0, 0, 320, 400, false, false);
        run();
        final float[] drawn = new float[4];
        form.draw(new android.graphics.Canvas() {
            @Override
            public void drawLine(float x1, float y1, float x2, float y2, android.graphics.Paint paint) {
                drawn[0] = x1; drawn[1] = y1; drawn[2] = x2; drawn[3] = y2;
            }
        });
        assertEquals("[10.0, 350.0, 310.0, 350.0]", java.util.Arrays.toString(drawn));
    }

    /** job 17: the form's colour (property 51) and its line controls show in its window where their bounds say, dashed by property 75 */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void theFormsColourAndItsLinesShowInItsWindow() {
        open(false, 320, 400);
        window.setContentView(form.getContainerView());
        ControlNode line = create(ControlCommand.CREATE_LINE, ControlType.CTRL_TYPE_LINE, formNode);
        int n = -999999;
        for (int[] b : new int[][] { { 10, n, n, n }, { n, 50, n, n }, { n, n, 310, n }, { n, n, n, 50 } })
            PropertyDispatcher.dispatchEvent(ControlCommand.PROP_SET_BOUNDS, line, 0, b[0], b[1], b[2], b[3], false, false);
        run();
        int[] at = new int[2];
        form.getLocationInWindow(at);
        assertNotEquals(drawnWindow().getPixel(at[0] + 5, at[1] + 50), drawnWindow().getPixel(at[0] + 160, at[1] + 50)); // the line, on a form without a colour
        PropertyDispatcher.dispatchEvent(ControlCommand.PROP_SET_BACKGOUND_COLOR, formNode, 0, new com.torrazo.unipaas.env.MgColor("000000FFN"), 2); // red
        run();
        assertEquals(android.graphics.Color.RED, drawnWindow().getPixel(at[0] + 5, at[1] + 50));
        assertNotEquals(android.graphics.Color.RED, drawnWindow().getPixel(at[0] + 30, at[1] + 50)); // solid without property 75
        PropertyDispatcher.dispatchEvent(ControlCommand.PROP_SET_LINE_STYLE, line, 0, 2); // property 75: dashed
        run();
        assertEquals(android.graphics.Color.RED, drawnWindow().getPixel(at[0] + 30, at[1] + 50)); // a gap between its dashes
    }

    private android.graphics.Bitmap drawnWindow() {
        android.view.View root = window.getWindow().getDecorView();
        android.graphics.Bitmap screen = android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(screen));
        return screen;
    }

    /** job 23: a tab's child goes on its layer's page, the tab control is placed at its bounds, and the pages are laid out before the pager shows them */
    @Test
    public void tabPagesAreLaidOutToTheWindow() {
        open(false, 320, 400);
        window.setContentView(form.getContainerView());
        ControlNode tabs = create(ControlCommand.CREATE_TAB, ControlType.CTRL_TYPE_TAB, formNode);
        PropertyDispatcher.dispatchEvent(ControlCommand.PROP_SET_ITEMS_LIST, tabs, 0, new String[] { "One", "Two" });
        PropertyDispatcher.dispatchEvent(ControlCommand.SET_TAB_LAYER_LIST, tabs, 0, new String[] { "1", "2" });
        ControlNode onPageTwo = new ControlNode() {};
        onPageTwo.setControlType(ControlType.CTRL_TYPE_LABEL);
        onPageTwo.setIndex(2); // its layer
        PropertyDispatcher.dispatchEvent(ControlCommand.CREATE_LABEL, tabs, onPageTwo, 0, 0, null, null, 0, false, false, 0, null, 0, ItemLimit.UnlimitedItems);
        PropertyDispatcher.dispatchEvent(ControlCommand.CREATE_PLACEMENT_LAYOUT, tabs, 0, 10, 0, 300, 300, false, false);
        WindowStyleHandler.getInstance().queueRunner.run(); // before the pager made the pages' fragments
        MgTabControl view = (MgTabControl) ViewRegistry.getInstance().get(tabs);
        TabHandler.getInstance().handleEvent(EventType.PLACEMENT_LAYOUT, view, null);
        TabPage page = view.getTabPages().get(1);
        assertSame(page, ((android.view.View) ViewRegistry.getInstance().get(onPageTwo)).getParent());
        assertEquals(GuiUtils.getContentFrame(form).getWidth(), page.getLayoutParams().width);
        assertEquals(new android.graphics.Rect(10, 0, 310, 300), ViewHelper.getLayoutBounds(view));
    }

    /** job 16: Back pages back through the browser's history before it closes the form */
    @Test
    public void backGoesBackInTheBrowser() {
        open(false, 320, 400);
        CoreApplication.getInstance().currentActivity = window;
        ControlNode browserNode = create(ControlCommand.CREATE_BROWSER, ControlType.CTRL_TYPE_BROWSER, formNode);
        run();
        MgWebBrowser browser = (MgWebBrowser) ViewRegistry.getInstance().get(browserNode);
        shadowOf(browser).setCanGoBack(true); // a page was followed from the first one
        window.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(browser).getGoBackInvocations());
    }
}
