package com.torrazo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AbsSpinner;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import android.support.v4.widget.SwipeRefreshLayout;

import com.torrazo.controls.MgSwipeRefreshLayout;
import com.torrazo.controls.TableControl;
import com.torrazo.controls.TableHeaderItem;
import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.cache.DataView;
import com.torrazo.richclient.data.MGDataRegistry;
import com.torrazo.richclient.data.Task;
import com.torrazo.richclient.files.FileUtils;
import com.torrazo.richclient.session.ServerConnection;
import com.torrazo.richclient.session.ServerException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import server.Server;

/** The jobs of the whole app, through startact and the stand-in: the start, its first form, and what the user does there. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class StartupTest {

    Server server;
    Start phone;
    String url;

    @Before
    public void setUp() throws Exception {
        server = new Server(new File("stubs/server/app"), Files.createTempDirectory("stand-in").toFile());
        server.start(0);
        url = "http://127.0.0.1:" + server.getPort() + "/execution.properties";
        phone = new Start();
    }

    @After
    public void tearDown() throws Exception {
        try {
            phone.exit();
        } finally {
            server.stop();
        }
    }

    /** Starts the app with the stand-in's URL in MagicSetup/execution.properties (or none) and waits for the first form. */
    void start(boolean withUrl) throws Exception {
        if (withUrl) Start.setUrl(url);
        phone.launch(startact.class);
        if (!withUrl) {
            assertTrue("no URL dialog:\n" + phone.screen(), phone.waitFor(() -> phone.window() != null && phone.views().stream().anyMatch(v -> "UrlID".equals(Start.idName(v))), 30000));
            phone.type(phone.find("UrlID"), url);
            phone.tap(phone.find("OK"));
        }
        assertTrue("no form shown:\n" + phone.screen(), waitForForm(phone, "Customers"));
        phone.settle();
    }

    static boolean waitForForm(Start phone, String button) throws Exception {
        return phone.waitFor(() -> phone.top() instanceof EmptyWindow && has(phone.views(), Button.class, button, null), 60000);
    }

    @Test
    public void showsTheFirstForm() throws Exception {
        start(true);
        List<View> views = phone.views();
        assertTrue(has(views, TextView.class, "Customer", null));
        assertTrue(has(views, EditText.class, "Alice Smith", null));
        assertTrue(has(views, EditText.class, "AB-1234", null));
        assertTrue(has(views, CheckBox.class, "Active", true));
        assertTrue(has(views, AbsSpinner.class, "Green", null));
        assertTrue(has(views, RadioButton.class, "Medium", true));
        assertTrue(has(views, RadioButton.class, "Small", false));
        for (String b : new String[] { "Customers", "Check", "Mark", "Raise check" }) assertTrue(b, has(views, Button.class, b, null));
        assertEquals("All controls", String.valueOf(((EmptyWindow) phone.top()).getSupportActionBar().getTitle()));
        assertFalse("the package has no cache list asset", FileUtils.assetExists("cachelist"));
    }

    @Test
    public void deviceValuesOfEnvvarsGoEncodedWithTheFirstRequest() throws Exception {
        url = url.replace("execution", "envvars"); // envvars=device_model,device_location|2|0,device_os-version
        start(true);
    }

    @Test
    public void theStartAsksForTheStoragePermission() throws Exception {
        start(true);
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE), Arrays.asList(phone.stack.get(0).asked.requestedPermissions));
    }

    @Test
    public void withoutAUrlTheUrlDialogAsksForItThenSavesAndLoadsIt() throws Exception {
        start(false);
        assertEquals(url, PreferenceManager.getDefaultSharedPreferences(phone.app).getString("URL", null));
    }

    /** Starts the app, taps "Customers" and waits for the second task's form with its table; returns the first form's window. */
    Activity openCustomers() throws Exception {
        start(true);
        Activity first = phone.top();
        phone.tap(phone.find("Customers"));
        assertTrue("no second form:\n" + phone.screen(), phone.waitFor(() -> phone.top() instanceof EmptyWindow && phone.top() != first
                && phone.views().stream().anyMatch(v -> v instanceof TableControl), 30000));
        phone.settle();
        return first;
    }

    @Test
    public void theButtonOpensTheSecondTasksForm() throws Exception {
        openCustomers();
        for (String h : new String[] { "Name", "City", "VIP" }) assertTrue(h, has(phone.views(), com.torrazo.controls.TableHeaderItem.class, h, null));
    }

    /** The table's page asks for its rows: the first chunk's records, then those of the next chunk (event_3_1016.xml). */
    @Test
    public void theSecondFormsTableShowsItsRecordsAndFetchesTheNextChunk() throws Exception {
        openCustomers();
        for (String t : new String[] { "Bob Brown", "Boston", "Carol White", "Eve Black", "Frank Gray", "Ivy Stone", "Irvine" })
            assertTrue(t + "\n" + phone.screen(), has(phone.views(), EditText.class, t, null));
    }

    @Test
    public void backClosesTheSecondFormAndReturnsToTheFirst() throws Exception {
        Activity first = openCustomers();
        phone.key(android.view.KeyEvent.KEYCODE_BACK);
        assertTrue("not back:\n" + phone.screen(), phone.waitFor(() -> phone.top() == first && has(phone.views(), Button.class, "Customers", null), 30000));
    }

    /** Back: Customers' window closes before the server's abort comes (the stand-in held meanwhile); the ended program is no longer found. */
    @Test
    public void aProgramAbortedAfterItsWindowClosedLeavesTheRegistry() throws Exception {
        Activity first = openCustomers();
        synchronized (server) {
            phone.key(android.view.KeyEvent.KEYCODE_BACK);
            assertTrue("not back:\n" + phone.screen(), phone.waitFor(() -> phone.top() == first, 30000));
        }
        assertTrue(phone.waitFor(() -> MGDataRegistry.getInstance().findTaskByName("3") == null, 10000));
    }

    /** A row of Customers tapped (a Window Hit, no press after it), Back: a press the first form's handler raises opens the first form's menu. */
    @Test
    public void aPressRaisedAfterTheWindowHitOfAnEndedProgramOpensTheRaisingFormsMenu() throws Exception {
        Path form = new File(serveCopy(), "initial.xml").toPath(); // "Raise check" raises a press and waits
        Files.write(form, new String(Files.readAllBytes(form), "UTF-8").replace("wait=\"N\" >\n  <event eventtype=\"U\" user=\"2,1\"",
                "wait=\"Y\" >\n  <event eventtype=\"I\" internalevent=\"564\"").getBytes("UTF-8"));
        Activity first = openCustomers();
        phone.tap(phone.find("Carol White"));
        phone.settle();
        phone.key(android.view.KeyEvent.KEYCODE_BACK);
        assertTrue("not back:\n" + phone.screen(), phone.waitFor(() -> phone.top() == first && has(phone.views(), Button.class, "Customers", null), 30000));
        phone.tap(phone.find("Raise check"));
        assertTrue("no menu:\n" + phone.screen(), phone.waitFor(() -> phone.screen().contains("#title \"Offline notes\""), 30000));
    }

    /** A text box of the first form tapped (a Window Hit, no press after it), then Customers, which raises a press as it opens: the press is Customers' own, the first form's menu does not open over it. */
    @Test
    public void aPressRaisedAfterOtherEventsPressesTheRaisingForm() throws Exception {
        Path customers = new File(serveCopy(), "execoper_2_1_1.xml").toPath();
        Files.write(customers, new String(Files.readAllBytes(customers), "UTF-8").replace("</form>\n</task>", "</form>\n<eventhandlers><handler id=\"1\" handledby=\"C\" scope=\"T\" >"
                + "<event eventtype=\"I\" internalevent=\"1001\" /><oper type=\"14\" wait=\"N\" ><event eventtype=\"I\" internalevent=\"564\" /></oper></handler></eventhandlers>\n</task>").getBytes("UTF-8"));
        start(true);
        phone.tap(phone.find("Alice Smith"));
        phone.settle();
        Activity first = phone.top();
        phone.tap(phone.find("Customers"));
        assertTrue(phone.screen(), phone.waitFor(() -> phone.top() != first && phone.top() instanceof EmptyWindow, 30000));
        phone.settle();
        assertFalse(phone.screen(), phone.waitFor(() -> phone.screen().contains("#title \"Offline notes\""), 5000));
    }

    @Test
    public void backOnTheFirstFormClosesTheServersContextAndEndsTheApp() throws Exception {
        start(true);
        phone.key(android.view.KeyEvent.KEYCODE_BACK);
        assertTheAppEndedWithItsContext();
    }

    void assertTheAppEndedWithItsContext() throws Exception {
        assertTrue(phone.screen(), phone.waitFor(() -> ((TestApplication) phone.app).exited, 30000));
        try {
            ServerConnection.getInstance().fetchBytes("http://127.0.0.1:" + server.getPort() + "/richclient?RICHCLIENT=Y&CTX=1&DATA=", false);
            fail("the server's context is still open");
        } catch (ServerException e) {
            assertEquals(-197, e.getErrorCode());
        }
    }

    /** The server ends the start program by itself (its reply to "Customers" aborts task 2): the session is unloaded and the app ends. */
    @Test
    public void theServerEndingTheStartProgramClosesItsContextAndEndsTheApp() throws Exception {
        server.stop();
        File app = Files.createTempDirectory("app").toFile();
        for (File f : new File("stubs/server/app").listFiles()) Files.copy(f.toPath(), new File(app, f.getName()).toPath());
        Files.copy(new File(app, "event_2_340.xml").toPath(), new File(app, "execoper_2_1_1.xml").toPath(), StandardCopyOption.REPLACE_EXISTING);
        server = new Server(app, Files.createTempDirectory("stand-in").toFile());
        server.start(0);
        url = "http://127.0.0.1:" + server.getPort() + "/execution.properties";
        start(true);
        phone.tap(phone.find("Customers"));
        assertTheAppEndedWithItsContext();
    }

    @Test
    public void aTypedValueIsShownFormattedWhenTheFieldIsLeft() throws Exception {
        start(true);
        phone.type(phone.find("AB-1234"), "cd5678");
        phone.settle();
        phone.tap(phone.find("Alice Smith"));
        phone.settle();
        assertTrue(phone.screen(), has(phone.views(), EditText.class, "CD-5678", null));
    }

    @Test
    public void theVerifyBoxOfAHandlerShowsAndItsAnswerComesBack() throws Exception {
        start(true);
        phone.tap(phone.find("Check"));
        phone.settle();
        assertTrue(phone.screen(), has(phone.views(), TextView.class, "Is everything fine?", null));
        phone.tap(phone.find("No"));
        phone.settle();
        assertTrue(phone.screen(), has(phone.views(), EditText.class, "7.00", null));
    }

    /** A value its mask refuses (letters where digits go) stops what follows: after the box, the button's handler doesn't run. */
    @Test
    public void aRefusedValueStopsTheButtonsHandler() throws Exception {
        start(true);
        phone.type(phone.find("AB-1234"), "cdefgh");
        phone.tap(phone.find("Check"));
        phone.settle();
        assertTrue(phone.screen(), has(phone.views(), TextView.class, "Illegal character.", null));
        phone.tap(phone.find("OK"));
        phone.settle();
        assertFalse(phone.screen(), has(phone.views(), TextView.class, "Is everything fine?", null));
    }

    /** A view of that type shows that text (and, for a check box or radio button, is checked or not). */
    static boolean has(List<View> views, Class<?> type, String text, Boolean checked) {
        for (View v : views) {
            if (type.isInstance(v) && text.equals(Start.text(v))
                    && (checked == null || checked == ((CompoundButton) v).isChecked())) return true;
        }
        return false;
    }

    /** A pull on the table (View Refresh, 295) asks the server for the records again: event_3_295.xml's record arrives and its row shows it. */
    @Test
    public void aPullOnTheTableRefreshesItsRecordsFromTheServer() throws Exception {
        openCustomers();
        TableControl table = (TableControl) phone.views().stream().filter(v -> v instanceof TableControl).findFirst().get();
        SwipeRefreshLayout pull = (SwipeRefreshLayout) table.findViewById(R.id.swipe_refresh_layout);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(pull, "mListener")).onRefresh();
        DataView customers = (DataView) ((Task) MGDataRegistry.getInstance().findTaskByName("3")).getTableInfo();
        assertTrue(phone.waitFor(() -> customers.getRecAt(9) != null, 30000));
        assertTrue(phone.screen(), phone.waitFor(() -> phone.views().stream().anyMatch(v -> "Zoe Refreshed".equals(Start.text(v)) && inside(v, table)), 30000));
    }

    /** A pull whose answer marks the view invalid and holds one record: the table shows that record only, none of the eight shown before. */
    @Test
    public void aPullAnsweredWithFewerRecordsShowsOnlyThose() throws Exception {
        Files.write(new File(serveCopy(), "event_3_295.xml").toPath(), ("<xml id=\"MGDATA\"><dataview taskid=\"3\" insert_at=\"E\" include_first=\"1\" include_last=\"1\" invalidate=\"1\" top_rec_id=\"9\" taskmode=\"M\" >"
                + "<rec id=\"9\" curr_rec=\"1\" flags=\"...\" val=\"000DZoe Refreshed0006Austin1\" /></dataview></xml>").getBytes("UTF-8"));
        openCustomers();
        TableControl table = (TableControl) phone.views().stream().filter(v -> v instanceof TableControl).findFirst().get();
        SwipeRefreshLayout pull = (SwipeRefreshLayout) table.findViewById(R.id.swipe_refresh_layout);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(pull, "mListener")).onRefresh();
        assertTrue(phone.screen(), phone.waitFor(() -> phone.views().stream().anyMatch(v -> "Zoe Refreshed".equals(Start.text(v))), 30000));
        phone.settle();
        assertFalse(phone.screen(), has(phone.views(), EditText.class, "Carol White", null)); // before: the old rows below Zoe
    }

    /** A tap on the header of a sortable column (134) of the server's table, whose cells are linked to their column: the client's view refresh carries the sort by the column's field, and the header shows it. */
    @Test
    public void aTapOnASortableHeaderSortsTheServersTable() throws Exception {
        Path form = new File(serveCopy(), "execoper_2_1_1.xml").toPath();
        Files.write(form, new String(Files.readAllBytes(form), "UTF-8").replace("val=\"Name\" />", "val=\"Name\" /><prop id=\"134\" val=\"1\" />").getBytes("UTF-8"));
        openCustomers();
        TableHeaderItem name = (TableHeaderItem) phone.views().stream().filter(v -> v instanceof TableHeaderItem && "Name".equals(Start.text(v))).findFirst().get();
        name.performClick();
        assertTrue(phone.waitFor(() -> server.received.stream().anyMatch(b -> b.contains("magicevent=\"295\"") && b.contains("<sorts>\n   <srt fld=\"1\"/></sorts>")), 30000));
        assertTrue(phone.waitFor(() -> name.getSortOrder() == TableHeaderItem.SortOrder.UP, 30000));
    }

    /** A tap on a cell of a row past the first selects that cell's control in its row: a row's cells take their column's bounds, so the tap reaches the cell, not the row. */
    @Test
    public void aTapOnACellOfARowSelectsItsControlInThatRow() throws Exception {
        openCustomers();
        View denver = phone.find("Denver");
        phone.tap(denver);
        phone.settle();
        assertTrue(phone.screen(), denver.getWidth() > 0);
        assertTrue(com.torrazo.unipaas.gui.low.ViewRegistry.getInstance().getBinding(denver).getControl() == com.torrazo.richclient.ClientController.getFocusedControl());
        assertEquals(3, ((DataView) ((Task) MGDataRegistry.getInstance().findTaskByName("3")).getTableInfo()).getCurrRec().getId());
    }

    /** The initial response names the server's language file: the form's texts and its title are translated. */
    @Test
    public void theFormIsTranslatedWithTheServersLanguageFile() throws Exception {
        File app = serveCopy();
        Files.write(new File(app, "mls.spa").toPath(), "\uFEFFCustomer\r\nCliente\r\nAll controls\r\nTodos\r\n00000002\r\n".getBytes(StandardCharsets.UTF_16LE));
        Files.write(new File(app, "initial.xml").toPath(), new String(Files.readAllBytes(new File(app, "initial.xml").toPath()), StandardCharsets.UTF_8).replace("<compmainprg",
                "<language><MlsFileUrl>/richclient?CTX=&CACHE=mls.spa|01/01/2024%2010:00:00</MlsFileUrl></language><compmainprg").getBytes(StandardCharsets.UTF_8));
        start(true);
        assertTrue(has(phone.views(), TextView.class, "Cliente", null));
        assertEquals("Todos", String.valueOf(((EmptyWindow) phone.top()).getSupportActionBar().getTitle()));
    }

    /** The table at its first record (include_first) takes the pull its form declares (679): the refresh layout is enabled. */
    @Test
    public void theTableAtItsFirstRecordTakesThePull() throws Exception {
        openCustomers();
        assertTrue(phone.screen(), phone.views().stream().filter(v -> v instanceof MgSwipeRefreshLayout).findFirst().get().isEnabled());
    }

    /** On a table shorter than its rows, a scroll to the end of the first chunk asks for the next one (event_3_1016.xml), whose rows all show their records. */
    @Test
    public void aScrollToTheTablesEndFetchesTheNextChunk() throws Exception {
        Path form = new File(serveCopy(), "execoper_2_1_1.xml").toPath();
        Files.write(form, new String(Files.readAllBytes(form), "UTF-8").replace("val=\"400\"", "val=\"130\"").getBytes("UTF-8"));
        openCustomers();
        assertFalse(phone.screen(), has(phone.views(), EditText.class, "Frank Gray", null));
        phone.scroll(phone.views().stream().filter(v -> v instanceof ListView).findFirst().get());
        assertTrue(phone.screen(), phone.waitFor(() -> has(phone.views(), EditText.class, "Frank Gray", null), 30000));
        assertTrue(phone.screen(), has(phone.views(), EditText.class, "Ivy Stone", null)); // before: the rows past the page asked for showed no cells
    }

    /** The City column's enabled property (62) is an expression of the record (its VIP field): each row's cell, the next chunk's
     * too, is enabled as its own record says, and stays so after moves (before: the expression was never computed) */
    @Test
    public void aColumnsEnabledExpressionIsComputedForEachRow() throws Exception {
        Path form = new File(serveCopy(), "execoper_2_1_1.xml").toPath();
        Files.write(form, new String(Files.readAllBytes(form), "UTF-8").replace("<form ", "<exptable><exp id=\"1\" val=\"AQAAAAAAAAADAAAA\" /></exptable><form ")
                .replace("val=\"15\" />", "val=\"15\" /><prop id=\"62\" exp=\"1\" val=\"1\" />").getBytes("UTF-8"));
        openCustomers();
        phone.tap(phone.find("Carol White"));
        phone.tap(phone.find("Dan Green"));
        phone.settle();
        for (String city : new String[] { "Boston", "Chicago", "Denver", "El Paso", "Fresno", "Glendale" })
            assertEquals(city + "\n" + phone.screen(), city.matches("Boston|El Paso|Glendale"), phone.find(city).isEnabled());
    }

    /** The form's title (311) is an expression of the record (its Name): after a move to another row the title bar reads that
     * row's Name (before: the form's own properties kept the first record's); Zed typed over it, then Cancel (33): the title
     * reads the record's Name again (before: Zed, the recompute table's) */
    @Test
    public void aFormsTitleExpressionFollowsTheRecordMovedTo() throws Exception {
        Path form = new File(serveCopy(), "execoper_2_1_1.xml").toPath();
        Files.write(form, new String(Files.readAllBytes(form), "UTF-8").replace("<form ", "<exptable><exp id=\"1\" val=\"AQAAAAAAAAABAAAA\" /></exptable><form ")
                .replace("<prop id=\"46\" val=\"Customers\" />", "<prop id=\"46\" val=\"Customers\" /><prop id=\"311\" exp=\"1\" val=\"x\" />")
                .replace("</form>", "</form><recompute><fld id=\"0\" recompute_by=\"C\" ><propertiesForm ><prop id=\"311\" /></propertiesForm></fld></recompute>").getBytes("UTF-8"));
        openCustomers();
        phone.tap(phone.find("Carol White"));
        phone.settle();
        assertEquals(phone.screen(), "Carol White", String.valueOf(((EmptyWindow) phone.top()).getSupportActionBar().getTitle()));
        phone.type(phone.find("Carol White"), "Zed");
        phone.tap(phone.find("Chicago"));
        phone.settle();
        ClientManager.getInstance().getExecutor().addInternalEvent(MGDataRegistry.getInstance().findTaskByName("3"), 33);
        assertTrue(phone.screen(), phone.waitFor(() -> has(phone.views(), EditText.class, "Carol White", null), 30000));
        phone.settle();
        assertEquals(phone.screen(), "Carol White", String.valueOf(((EmptyWindow) phone.top()).getSupportActionBar().getTitle()));
    }

    /** The first form (no table) over two records of Name, its label's caption (19) the expression 'Hello ' & Trim(Name): it opens
     * computed for the first record, and Next Row (65) shows the second with its own (before: the stored caption, and Next
     * showed the first record again) */
    @Test
    public void aFormWithoutATableShowsEachRecordWithItsExpressionsValue() throws Exception {
        Path initial = new File(serveCopy(), "initial.xml").toPath();
        String xml = new String(Files.readAllBytes(initial), "UTF-8");
        Files.write(initial, xml.replace("var_name=\"Name\" virtual=\"1\"", "var_name=\"Name\" virtual=\"0\"").replace("<prop id=\"19\" val=\"Customer\" />", "<prop id=\"19\" exp=\"2\" val=\"Customer\" />")
                .replace("compute_by=\"C\" />\n</exptable>", "compute_by=\"C\" />\n <exp id=\"2\" val=\"IgAAAAAAAwAAAAAABgAAAEgAZQBsAGwAbwAgAAAAAAAoAAAAAAABAAAAAAAAAAEAAAA=\" />\n</exptable>")
                .replaceFirst(" <rec id=\"1\" curr_rec=\"1\" flags=\"\\.{10}\" val=\"000BAlice Smith(.*\n)", "$0 <rec id=\"2\" flags=\"..........\" val=\"0009Bob Brown$1").getBytes("UTF-8"));
        start(true);
        assertTrue(phone.screen(), has(phone.views(), TextView.class, "Hello Alice Smith", null));
        ClientManager.getInstance().getExecutor().addInternalEvent((Task) MGDataRegistry.getInstance().findTaskByName("2"), 65);
        assertTrue(phone.screen(), phone.waitFor(() -> has(phone.views(), TextView.class, "Hello Bob Brown", null) && has(phone.views(), EditText.class, "Bob Brown", null), 30000));
    }

    /** The City column's colour (51) is an expression of the record (Len(Trim(City)): 6 red, 7 blue): after Create Line (37) on
     * Chicago each old row, built again, shows its own colour, Chicago's too (before: a row given the colour it had before kept the
     * default, and Chicago the selected row's text colour) */
    @Test
    public void aColumnsColourExpressionStaysOnTheRowsANewLineBuildsAgain() throws Exception {
        File app = serveCopy();
        Path initial = new File(app, "initial.xml").toPath(), form = new File(app, "execoper_2_1_1.xml").toPath();
        Files.write(initial, new String(Files.readAllBytes(initial), "UTF-8").replace("</colortable>",
                "<color id=\"6\" val=\"000000FFN00FFFFFFN\" /><color id=\"7\" val=\"00FF0000N00FFFFFFN\" /></colortable>").getBytes("UTF-8"));
        Files.write(form, new String(Files.readAllBytes(form), "UTF-8").replace("<form ", "<exptable><exp id=\"1\" val=\"IQAAAAAAKAAAAAAAAQAAAAAAAAACAAAA\" />"
                + "</exptable><prop id=\"202\" val=\"1\" /><form ").replace("val=\"15\" />", "val=\"15\" /><prop id=\"51\" exp=\"1\" val=\"1\" />").getBytes("UTF-8"));
        openCustomers();
        phone.tap(phone.find("Chicago"));
        phone.settle();
        ClientManager.getInstance().getExecutor().addInternalEvent(MGDataRegistry.getInstance().findTaskByName("3"), 37);
        assertTrue(phone.screen(), phone.waitFor(() -> phone.views().stream().filter(v -> v instanceof EditText && ((EditText) v).length() == 0).count() == 2, 30000));
        phone.settle();
        for (String city : new String[] { "Boston", "Chicago", "Denver", "El Paso" })
            assertEquals(city + "\n" + phone.screen(), city.length() == 6 ? 0xFFFF0000 : 0xFF0000FF, ((TextView) phone.find(city)).getCurrentTextColor());
    }

    /** Delete Line (36) on the only row of the server's table: the server gets the record as deleted; Create Line (37) then offers
     * a row, whose typed value goes as inserted with the exit (Back) */
    @Test
    public void deletingTheServerTablesOnlyRowSendsItAsDeleted() throws Exception {
        Task customers = openServerTableWithout("[234]", "");
        raiseAndWaitFor(customers, 36, "<rec id=\"1\" mode=\"d\"");
        createLineTypesZed(customers);
    }

    /** The server's table that opens empty offers its row as the emptied one does: Create Line (37) then adds a row with no box
     * (Index -2147483648), whose typed value goes as inserted */
    @Test
    public void aServerTableThatOpensEmptyOffersItsRow() throws Exception {
        createLineTypesZed(openServerTableWithout("[1234]", ""));
    }

    /** A View Refresh (295) answered with no record leaves the server's table as one that opens empty: it offers its row, and
     * Create Line (37) adds one with no box (Index -2147483648), whose typed value goes as inserted */
    @Test
    public void aServerTableRefreshedEmptyOffersItsRow() throws Exception {
        Task customers = openServerTableWithout("[234]", "");
        raiseAndWaitFor(customers, 295, "magicevent=\"295\"");
        createLineTypesZed(customers);
    }

    /** Where an empty table is not allowed (463), the server's emptied table's row is a new record at once, as a local one's
     * (LocateController.checkInsertMode), and shows it (no longer the deleted record's City): its typed value goes as inserted,
     * not as an update of a record the server never had */
    @Test
    public void theEmptiedServerTablesRowIsNewWhereAnEmptyTableIsNotAllowed() throws Exception {
        raiseAndWaitFor(openServerTableWithout("[234]", "<prop id=\"463\" val=\"0\" />"), 36, "<rec id=\"1\" mode=\"d\"");
        phone.settle();
        assertFalse(phone.screen(), has(phone.views(), EditText.class, "Boston", null));
        typeZedAndExit(0, "<rec id=\"0\" mode=\"i\" val=\"0003Zed00000\"");
    }

    /** Zed typed into Bob's City, then the row's check box tapped (on): the row shows Zed and off, and the record goes with both
     * with the exit (before: the City field was not left first, the box's value refreshed the row from its record, Boston) */
    @Test
    public void aCheckBoxTappedAfterTextTypedInItsRowKeepsTheText() throws Exception {
        openCustomers();
        View table = phone.views().stream().filter(v -> v instanceof TableControl).findFirst().get();
        phone.type(phone.find("Boston"), "Zed");
        CheckBox vip = (CheckBox) phone.views().stream().filter(v -> v instanceof CheckBox && inside(v, table)).findFirst().get();
        phone.tap(vip);
        phone.settle();
        assertTrue(phone.screen(), has(phone.views(), EditText.class, "Zed", null) && !vip.isChecked());
        phone.key(android.view.KeyEvent.KEYCODE_BACK);
        assertTrue(phone.screen(), phone.waitFor(() -> server.received.stream().anyMatch(b -> b.contains("val=\"0003Zed0\"")), 30000));
    }

    /** Eve's check box tapped (off) while Bob's row is current: Bob's box stays on, and Eve's record goes with the change
     * (before: the value went to the current record, Bob's, and both boxes showed off) */
    @Test
    public void aCheckBoxTappedOnAnotherRowChangesThatRowsRecord() throws Exception {
        openCustomers();
        View table = phone.views().stream().filter(v -> v instanceof TableControl).findFirst().get();
        Object[] vip = phone.views().stream().filter(v -> v instanceof CheckBox && inside(v, table)).toArray();
        phone.tap((View) vip[3]);
        phone.settle();
        assertTrue(phone.screen(), ((CheckBox) vip[0]).isChecked() && !((CheckBox) vip[3]).isChecked());
        phone.key(android.view.KeyEvent.KEYCODE_BACK);
        assertTrue(phone.screen(), phone.waitFor(() -> server.received.stream().anyMatch(b -> b.contains("<rec id=\"4\" mode=\" \" val=\"0\"")), 30000));
    }

    /** Opens the server's table (creating and deleting allowed, and the given task properties) with the first chunk's given
     * records left out, the chunk its last; its View Refresh is answered with no record. */
    Task openServerTableWithout(String ids, String props) throws Exception {
        File app = serveCopy();
        Files.write(new File(app, "event_3_295.xml").toPath(), ("<xml id=\"MGDATA\"><dataview taskid=\"3\" invalidate=\"1\" insert_at=\"E\" include_first=\"1\""
                + " include_last=\"1\" taskmode=\"M\" ></dataview></xml>").getBytes("UTF-8"));
        Path form = new File(app, "execoper_2_1_1.xml").toPath();
        Files.write(form, new String(Files.readAllBytes(form), "UTF-8").replaceAll(" <rec id=\"" + ids + "\".*\n", "")
                .replace("include_last=\"0\"", "include_last=\"1\"").replace("<form ", "<prop id=\"202\" val=\"1\" /><prop id=\"203\" val=\"1\" />" + props + "<form ").getBytes("UTF-8"));
        openCustomers();
        return (Task) MGDataRegistry.getInstance().findTaskByName("3");
    }

    /** Raises the event on the task and waits for the request holding the given text. */
    void raiseAndWaitFor(Task task, int event, String sent) throws Exception {
        ClientManager.getInstance().getExecutor().addInternalEvent(task, event);
        assertTrue(phone.screen(), phone.waitFor(() -> server.received.stream().anyMatch(b -> b.contains(sent)), 30000));
    }

    /** Create Line, then Zed typed into the new row, goes as an inserted record with the exit (Back). */
    void createLineTypesZed(Task customers) throws Exception {
        ClientManager.getInstance().getExecutor().addInternalEvent(customers, 37);
        typeZedAndExit(2, "mode=\"i\"");
    }

    /** Zed typed into the table's given cell goes with the exit (Back) in a request holding the given text. */
    void typeZedAndExit(int cell, String sent) throws Exception {
        phone.settle();
        View table = phone.views().stream().filter(v -> v instanceof TableControl).findFirst().get();
        phone.type(phone.views().stream().filter(v -> v instanceof EditText && inside(v, table)).skip(cell).findFirst().get(), "Zed");
        phone.key(android.view.KeyEvent.KEYCODE_BACK);
        assertTrue(phone.screen(), phone.waitFor(() -> server.received.stream().anyMatch(b -> b.contains(sent) && b.contains("0003Zed")), 30000));
    }

    /** A new stand-in serving a copy of the sample, which the test then changes. */
    File serveCopy() throws Exception {
        File app = Files.createTempDirectory("app").toFile();
        for (File f : new File("stubs/server/app").listFiles()) Files.copy(f.toPath(), new File(app, f.getName()).toPath());
        server.stop();
        server = new Server(app, Files.createTempDirectory("stand-in").toFile());
        server.start(0);
        url = "http://127.0.0.1:" + server.getPort() + "/execution.properties";
        return app;
    }

    /** The picture's server file (/logo.png) is looked up, brought into the client's cache and drawn; the image's own (empty) value doesn't replace it. */
    @Test
    public void aServerImageIsFetchedIntoTheCacheAndShown() throws Exception {
        start(true);
        File shown = new File(com.torrazo.richclient.communication.CacheManager.getEncryptedFilePath("/logo.png"));
        byte[] logo = Files.readAllBytes(new File("stubs/server/app/logo.png").toPath());
        assertTrue(shown.getPath(), phone.waitFor(() -> shown.length() == logo.length, 30000)
                && Arrays.equals(logo, Files.readAllBytes(shown.toPath())));
        phone.settle();
        assertTrue(phone.screen(), phone.views().stream().anyMatch(v -> v instanceof com.torrazo.controls.MgPictureBox && ((android.widget.ImageView) v).getDrawable() != null));
    }

    /** A form's wallpaper (42) and a picture that name a server file without a folder (logo.png) are fetched and drawn. */
    @Test
    public void aFormsServerWallpaperIsDrawn() throws Exception {
        File app = serveCopy();
        Path initial = new File(app, "initial.xml").toPath();
        Files.write(initial, new String(Files.readAllBytes(initial), "UTF-8").replace("<form name=\"Controls\" >", "<form name=\"Controls\" ><prop id=\"42\" val=\"logo.png\" />")
                .replace("val=\"/logo.png\"", "val=\"logo.png\"").getBytes("UTF-8"));
        Files.write(new File(app, "query_cachedFile_logo.png.xml").toPath(), "<xml id=\"MGDATA\"><cachedFile filepath=\"logo.png\" cacheUrl=\"?CACHE=logo.png\"/></xml>".getBytes("UTF-8"));
        start(true);
        for (Class<?> type : new Class<?>[] { com.torrazo.controls.Wallpaper.class, com.torrazo.controls.MgPictureBox.class })
            assertTrue(phone.screen(), phone.waitFor(() -> phone.views().stream().anyMatch(v -> type.isInstance(v) && ((android.widget.ImageView) v).getDrawable() != null), 30000));
    }

    /** Image lists naming a server file, with a folder (88 of a text box, and an image button without text, which draws it) and without (676), are fetched once each and go to their views as the picture's file does. */
    @Test
    public void anImageListsServerFileIsFetchedOnceForItsView() throws Exception {
        File app = serveCopy();
        Path initial = new File(app, "initial.xml").toPath();
        Files.write(initial, new String(Files.readAllBytes(initial), "UTF-8").replace("<control type=\"T\" id=\"2\" >", "<control type=\"T\" id=\"2\" ><prop id=\"88\" val=\"/pics/logo.png\" />")
                .replace("<control type=\"T\" id=\"3\" >", "<control type=\"T\" id=\"3\" ><prop id=\"676\" val=\"logo.png\" />").replace("<form name=\"Controls\" >", "<form name=\"Controls\" PBImagesNumber=\"4\" >")
                .replace("<control type=\"F\"", "<control type=\"B\" id=\"21\" ><prop id=\"21\" val=\"10\" /><prop id=\"22\" val=\"40\" /><prop id=\"23\" val=\"80\" />"
                        + "<prop id=\"24\" val=\"40\" /><prop id=\"96\" val=\"2\" /><prop id=\"88\" val=\"/pics/logo.png\" /></control><control type=\"F\"").getBytes("UTF-8"));
        for (String name : new String[] { "/pics/logo.png", "logo.png" })
            Files.write(new File(app, "query_cachedFile_" + name.replace('/', '-') + ".xml").toPath(),
                    ("<xml id=\"MGDATA\"><cachedFile filepath=\"" + name + "\" cacheUrl=\"?CACHE=" + name + "\"/></xml>").getBytes("UTF-8"));
        start(true);
        for (String name : new String[] { "/pics/logo.png", "logo.png" }) {
            String file = com.torrazo.richclient.communication.CacheManager.getEncryptedFilePath(name);
            assertTrue(phone.screen(), phone.waitFor(() -> phone.views().stream().anyMatch(v -> v instanceof EditText && file.equals(((com.torrazo.unipaas.gui.low.ItemViewTag) v.getTag()).getText())), 30000));
            assertEquals(name, 1, server.received.stream().filter(b -> b.contains("\"" + name + "\"")).count());
        }
        assertTrue(phone.screen(), phone.waitFor(() -> phone.views().stream().anyMatch(v -> v instanceof com.torrazo.controls.MgButton
                && v.getBackground().getCurrent() instanceof android.graphics.drawable.BitmapDrawable), 30000));
    }

    /** A menu caption with a '/' (Save/Exit) is shown as written: it names no server file to look up. */
    @Test
    public void aMenuCaptionWithASlashShowsAsWritten() throws Exception {
        Path initial = new File(serveCopy(), "initial.xml").toPath();
        Files.write(initial, new String(Files.readAllBytes(initial), "UTF-8").replace("<Description_U val=\"Exit\" />", "<Description_U val=\"Save/Exit\" />").getBytes("UTF-8"));
        start(true);
        assertEquals("Save/Exit", org.robolectric.Shadows.shadowOf(phone.top()).getOptionsMenu().getItem(1).getTitle().toString());
        assertFalse(server.received.stream().anyMatch(b -> b.contains("Save/Exit")));
    }

    /** The form's window is shown before the engine, woken by its creation, has given it its form: the options menu created then is created again with the form's items. */
    @Test
    public void anOptionsMenuCreatedBeforeTheFormGetsItsItems() throws Exception {
        phone = new Start() {
            @Override
            void open(Intent i, Activity caller) throws Exception {
                synchronized (CoreApplication.getInstance().g_CreateFormMutex) { // the engine goes on once the window is shown
                    super.open(i, caller);
                }
            }
        };
        start(true);
        assertEquals(3, org.robolectric.Shadows.shadowOf(phone.top()).getOptionsMenu().size());
    }

    /** The sample's sub-form is placed where its form's bounds say (10,1074 300x60), below the fields instead of over them, and fills them (its content is 300x40). */
    @Test
    public void theSubformIsPlacedWhereItsBoundsSay() throws Exception {
        start(true);
        com.torrazo.controls.Subform sub = (com.torrazo.controls.Subform) phone.views().stream().filter(v -> v instanceof com.torrazo.controls.Subform).findFirst().get();
        assertEquals(new android.graphics.Rect(10, 1074, 310, 1134), com.torrazo.unipaas.gui.low.ViewHelper.getLayoutBounds(sub.getContainerView()));
        assertEquals(60, sub.getHeight());
    }

    static boolean inside(android.view.View v, android.view.View parent) {
        return v == parent || v.getParent() instanceof android.view.View && inside((android.view.View) v.getParent(), parent);
    }
}
