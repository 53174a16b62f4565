package com.torrazo.unipaas.gui.low;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.torrazo.controls.MgPictureBox;
import com.torrazo.controls.MgTabControl;
import com.torrazo.controls.MyForm;
import com.torrazo.controls.TableControl;
import com.torrazo.core.CoreApplication;
import com.torrazo.core.EmptyWindow;
import com.torrazo.richclient.SegmentedControl.MgRadioPanel;
import com.torrazo.richclient.control.Control;
import com.torrazo.richclient.control.ControlNode;
import com.torrazo.richclient.control.ControlParent;
import com.torrazo.support.MagicConstants.ItemLimit;
import com.torrazo.unipaas.ClientEventHub;
import com.torrazo.unipaas.PropertyDispatcher;
import com.torrazo.unipaas.gui.GuiEnums.ControlCommand;
import com.torrazo.unipaas.gui.GuiEnums.ControlType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/** The GUI commands the engine posts become Android views on a form, and the user's choices go back to the engine. */
@RunWith(RobolectricTestRunner.class)
public class GuiCommandProcessorTest {
    private Activity activity;
    private MyForm form;
    private final ControlNode formNode = new ControlNode() {};
    private final ArrayList<String> reported = new ArrayList<>();
    private final ClientEventHub.ItemStringHandler engineItemStrings = ClientEventHub.itemStringHandler;
    private final ClientEventHub.ControlInvoker engineInvoker = ClientEventHub.controlInvoker;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        CoreApplication.getInstance().currentActivity = activity;
        form = new MyForm(activity, false);
        new ViewControl(form);
        ViewRegistry.getInstance().put(formNode, form);
        reportToList();
    }

    @After
    public void tearDown() { // the engine's hub handlers again, for the tests after this one
        ClientEventHub.itemStringHandler = engineItemStrings;
        ClientEventHub.controlInvoker = engineInvoker;
    }

    /** the engine's side of the hub: what the GUI reports is listed */
    private void reportToList() {
        ClientEventHub.itemStringHandler = new ClientEventHub.ItemStringHandler() {
            public void handle(String value, Control item, int index, boolean flag) {
                reported.add(value + "@" + item.hashCode());
            }
        };
        ClientEventHub.controlInvoker = new ClientEventHub.ControlInvoker() {
            public void invoke(ControlParent ctrl, Control item, Object[] args, boolean requireResponse, int handler) {
                reported.add("click@" + item.hashCode());
            }
        };
    }

    private static ControlNode node(ControlType type, int index) {
        ControlNode n = new ControlNode() {};
        n.setControlType(type);
        n.setIndex(index);
        return n;
    }

    /** as ControlProperty creates a control: parent, control, its cells and their column count */
    private static void create(ControlCommand type, Object parent, Control node, ArrayList<Control> cells, int columns) {
        PropertyDispatcher.dispatchEvent(type, parent, node, 0, 0, null, cells, columns, false, false, 0, null, 0, ItemLimit.UnlimitedItems);
    }

    private static void run() {
        WindowStyleHandler.getInstance().queueRunner.run();
    }

    @Test
    public void radioShowsItsItemsAndReportsOnlyTheUsersChoice() {
        ControlNode radio = node(ControlType.CTRL_TYPE_RADIO, 0);
        create(ControlCommand.CREATE_RADIO_CONTAINER, formNode, radio, null, 0);
        PropertyDispatcher.dispatchEvent(ControlCommand.PROP_SET_ITEMS_LIST, radio, 0, new String[] { "Small", "Medium", "Large" });
        PropertyDispatcher.dispatchEvent(ControlCommand.PROP_SET_CHECKED, radio, 0, Integer.valueOf(1), Boolean.TRUE);
        run();

        MgRadioPanel panel = (MgRadioPanel) ViewRegistry.getInstance().get(radio);
        assertSame(form, panel.getParent());
        assertEquals(3, panel.getChildCount());
        assertEquals("Medium", ((RadioButton) panel.getChildAt(1)).getText().toString());
        assertEquals(1, panel.getSelectedSegmentIndex());
        assertTrue("a selection by the program is not reported", reported.isEmpty());

        panel.getChildAt(2).performClick();
        assertFalse(((RadioButton) panel.getChildAt(1)).isChecked());
        assertEquals(Arrays.asList("2@" + radio.hashCode(), "click@" + radio.hashCode()), reported);
        assertEquals("2", ViewHelper.getControlText(panel));
    }

    @Test
    public void tableShowsItsColumnsAndRowsAndEmptiesAnUndoneRow() {
        ControlNode table = node(ControlType.CTRL_TYPE_TABLE, 0), cityColumn = node(ControlType.CTRL_TYPE_COLUMN, 2);
        ControlNode name = node(ControlType.CTRL_TYPE_TEXT, 1), city = node(ControlType.CTRL_TYPE_TEXT, 2);
        create(ControlCommand.CREATE_TABLE, formNode, table, new ArrayList<Control>(Arrays.asList(name, city)), 2);
        create(ControlCommand.CREATE_COLUMN, table, node(ControlType.CTRL_TYPE_COLUMN, 1), null, 0);
        create(ControlCommand.CREATE_COLUMN, table, cityColumn, null, 0);
        PropertyDispatcher.dispatchEvent(ControlCommand.PROP_SET_TEXT, cityColumn, 0, "City", null);
        PropertyDispatcher.dispatchEvent(ControlCommand.SET_TABLE_ITEMS_COUNT, table, 0, 3);
        for (int row = 0; row < 3; row++)
            PropertyDispatcher.dispatchEvent(ControlCommand.CREATE_TABLE_ROW, table, 0, row);
        PropertyDispatcher.dispatchEvent(ControlCommand.PROP_SET_TEXT, city, 1, "Paris", null);
        PropertyDispatcher.dispatchEvent(ControlCommand.UNDO_CREATE_TABLE_ROW, table, 0, 2);
        run();
        activity.setContentView(form);
        shadowOf(Looper.getMainLooper()).idle();

        TableControl view = (TableControl) ViewRegistry.getInstance().get(table);
        assertEquals(2, view.getTableHeaderLayout().getChildCount());
        assertEquals("City", ((TextView) view.getTableHeaderLayout().getChildAt(1)).getText().toString());
        ListView list = view.getListView();
        assertEquals(3, list.getChildCount());
        for (int row = 0; row < 2; row++) {
            ViewGroup cells = (ViewGroup) list.getChildAt(row);
            assertEquals(2, cells.getChildCount());
            ControlKey key = ViewRegistry.getInstance().getBinding(cells.getChildAt(1));
            assertSame(city, key.getControl());
            assertEquals(row, key.getPosition());
            assertEquals(row == 1 ? "Paris" : "", ((TextView) cells.getChildAt(1)).getText().toString());
        }
        assertEquals("an undone row shows no cells", 0, ((ViewGroup) list.getChildAt(2)).getChildCount());
        assertNull(ViewRegistry.getInstance().getAt(city, 2));
    }

    @Test
    public void tabsTitleTheirPagesByLayerAndReportTheLayerTheUserTurnsTo() {
        EmptyWindow window = Robolectric.buildActivity(EmptyWindow.class).setup().get();
        MyForm tabForm = new MyForm(window, false);
        new ViewControl(tabForm);
        ControlNode tabFormNode = new ControlNode() {};
        ViewRegistry.getInstance().put(tabFormNode, tabForm);
        window.setContentView(tabForm);
        reportToList(); // instead of the engine the window started
        ControlNode tabs = node(ControlType.CTRL_TYPE_TAB, 0);
        create(ControlCommand.CREATE_TAB, tabFormNode, tabs, null, 0);
        PropertyDispatcher.dispatchEvent(ControlCommand.PROP_SET_ITEMS_LIST, tabs, 0, new String[] { "One", "Two", "Three" });
        PropertyDispatcher.dispatchEvent(ControlCommand.SET_TAB_LAYER_LIST, tabs, 0, new String[] { "3", "1", "2" }); // pages show layers 3, 1, 2
        run();
        shadowOf(Looper.getMainLooper()).idle();

        MgTabControl view = (MgTabControl) ViewRegistry.getInstance().get(tabs);
        ViewGroup strip = (ViewGroup) view.getSlidingTabLayout().getChildAt(0);
        assertEquals(3, strip.getChildCount());
        assertEquals("Three", ((TextView) strip.getChildAt(0)).getText().toString());
        strip.getChildAt(2).performClick(); // the page of layer 2
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, view.getViewPager().getCurrentItem());
        assertEquals(Arrays.asList("1@" + tabs.hashCode()), reported);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPictureShowsItsImageFileScaledToTheControl() throws Exception {
        File png = File.createTempFile("picture", ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap red = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
            red.eraseColor(Color.RED);
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ControlNode image = node(ControlType.CTRL_TYPE_IMAGE, 0);
        create(ControlCommand.CREATE_IMAGE, formNode, image, null, 0);
        PropertyDispatcher.dispatchEvent(ControlCommand.PROP_SET_BOUNDS, image, 0, 0, 0, 30, 50, false, false);
        PropertyDispatcher.dispatchEvent(ControlCommand.PROP_SET_IMAGE_FILE_NAME, image, 0, png.getPath(), 5 /* distorted */);
        run();
        activity.setContentView(form);
        shadowOf(Looper.getMainLooper()).idle();

        Object picture = ViewRegistry.getInstance().get(image);
        Bitmap shown = ((BitmapDrawable) ((MgPictureBox) picture).getDrawable()).getBitmap();
        assertEquals(40, shown.getWidth());
        assertEquals(Color.RED, shown.getPixel(20, 10));
        assertEquals(ImageView.ScaleType.FIT_XY, ((MgPictureBox) picture).getScaleType()); // distorted to the control's bounds
        ((MgPictureBox) picture).layout(0, 0, 10, 5); // the control shrinks: its image is loaded again at the new size
        assertEquals(10, ((BitmapDrawable) ((MgPictureBox) picture).getDrawable()).getBitmap().getWidth());
        assertEquals(40, ImageUtils.loadBitmap(png.getPath(), false, 40, 20, com.torrazo.unipaas.gui.GuiEnums.ImageStyle.CTRL_IMAGE_STYLE_DISTORTED, true).getBitmap().getWidth()); // and by an image command
    }

    @Test
    public void aFormsLineIsNoTableCell() {
        ControlNode name = node(ControlType.CTRL_TYPE_LINE, 1);
        create(ControlCommand.CREATE_LINE, formNode, name, null, 0);
        run();
        GuiControl control = (GuiControl) ViewRegistry.getInstance().get(name);
        assertNull(control.findItemView()); // not looked for among a table's rows
    }

    @Test
    public void aFocusOnAControlWithoutAViewLeavesTheCommandsAfterItToRun() {
        ControlNode radio = node(ControlType.CTRL_TYPE_RADIO, 0);
        PropertyDispatcher.dispatchEvent(ControlCommand.SET_FOCUS, node(ControlType.CTRL_TYPE_TEXT, 1), 0, 0);
        create(ControlCommand.CREATE_RADIO_CONTAINER, formNode, radio, null, 0);
        run();
        assertNotNull(ViewRegistry.getInstance().get(radio));
    }
}
