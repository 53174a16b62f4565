package com.torrazo.richclient.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.torrazo.richclient.expression.ExpressionEvaluatorTest.field;
import static com.torrazo.richclient.expression.ExpressionEvaluatorTest.node;
import static com.torrazo.richclient.expression.ExpressionEvaluatorTest.num;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.torrazo.controls.MgNavigationDrawer;
import com.torrazo.controls.MyForm;
import com.torrazo.core.CoreApplication;
import com.torrazo.core.EmptyWindow;
import com.torrazo.core.R;
import com.torrazo.richclient.ClientController;
import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.cache.DataView;
import com.torrazo.richclient.command.CommandFactory;
import com.torrazo.richclient.control.FormControl;
import com.torrazo.richclient.events.EventsManager;
import com.torrazo.unipaas.gui.GuiEnums.KeyModifier;
import com.torrazo.unipaas.MenuManager;
import com.torrazo.unipaas.gui.low.ViewRegistry;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.torrazo.richclient.connection.ConnectionFactory;
import com.torrazo.richclient.connection.ConnectionModeHandler;
import com.torrazo.richclient.data.MGDataRegistry;
import com.torrazo.richclient.data.sorting.SortAttributes;
import com.torrazo.richclient.session.ServerConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The sample's task 2 run: its start, keys, internal events, operations and events from the host app. */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.torrazo.core.CoreApplication.class)
public class ProgramFlowTest {
	private HttpServer http;

	private static String handler(int id, String event, String opers) {
		return "<handler id=\"" + id + "\" handledby=\"C\" scope=\"T\" >\n <event " + event + " />\n" + opers + "</handler>\n";
	}

	private static String oper(String attrs) {
		return " <oper " + attrs + " >\n </oper>\n";
	}

	/** runs the engine's job on a worker as the app does, while the phone runs its UI: started screens open, a message box gets its first button pressed */
	private static String engine(Runnable job) throws Exception {
		ShadowDialog.reset();
		String message = null;
		Thread worker = new Thread(job);
		worker.setDaemon(true);
		worker.start();
		for (int i = 0; i < 1000 && worker.isAlive(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(CoreApplication.getInstance().currentActivity).getNextStartedActivity();
			if (next != null)
				Robolectric.buildActivity(EmptyWindow.class, next).setup();
			Dialog box = ShadowDialog.getLatestDialog();
			if (box instanceof AlertDialog && box.isShowing()) { // a message box, not a menu
				message = ((TextView) box.findViewById(android.R.id.message)).getText().toString();
				((AlertDialog) box).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			}
			worker.join(10);
		}
		assertTrue("the engine is blocked", !worker.isAlive());
		shadowOf(Looper.getMainLooper()).idle();
		return message;
	}

	/** the sample with these handlers, its start program started on the phone */
	private static SampleApp started(String handlers) throws Exception {
		// the task allows modify, create and delete (task properties 201-203)
		SampleApp app = new SampleApp("\n</userevents>\n<prop id=\"201\" val=\"1\" />\n<prop id=\"202\" val=\"1\" />\n<prop id=\"203\" val=\"1\" />\n<userevents>", handlers);
		CoreApplication.getInstance().currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		engine(new Runnable() {
			public void run() {
				ClientManager.getInstance().startProg(false, false, false, null, null);
			}
		});
		return app;
	}

	private static void run(final SampleApp app, final RtEvent evt) throws Exception {
		engine(new Runnable() {
			public void run() {
				ClientManager.getInstance().getExecutor().handleEvent(evt, false);
			}
		});
	}

	@Before
	public void setUp() {
		ClientManager.resetInstance();
		MGDataRegistry.reset();
	}

	@Test
	public void theStartProgramRunsItsRecordCycleOnANewScreen() throws Exception {
		SampleApp app = started(handler(5, "eventtype=\"I\" internalevent=\"1003\"", oper("type=\"9\" fld=\"0,6\" exp=\"1\""))); // record prefix: Marked = true
		assertEquals("1", app.value(6));
		assertEquals('M', app.controls.getMode());
		EmptyWindow screen = (EmptyWindow) CoreApplication.getInstance().currentActivity;
		MyForm form = (MyForm) ViewRegistry.getInstance().get(app.controls.getForm());
		assertSame(screen, form.getContext());
		assertTrue(screen.getSupportActionBar().isShowing());
		assertEquals(0, screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Test
	public void keysBecomeInternalEventsThatCreateAndDeleteLinesAndChangeTheMode() throws Exception {
		final SampleApp app = started(handler(5, "eventtype=\"I\" internalevent=\"63\"", oper("type=\"8\" fld=\"0,5\" exp=\"2\""))); // Next Field: evaluate Active = false
		final EventsManager em = ClientManager.getInstance().getExecutor();
		final FormControl form = (FormControl) app.controls.getForm();
		run(app, em.createKeyEvent(form, form.getControl(1), KeyModifier.MODIFIER_NONE, 9, null)); // Tab
		assertEquals("0", app.value(5));

		DataView dv = (DataView) app.controls.getTableInfo();
		run(app, internal(app, 37)); // Create Line
		assertEquals('C', app.controls.getMode());
		assertTrue(dv.getCurrRec().getId() < 0); // a new record
		run(app, internal(app, 36)); // Delete Line
		assertEquals(1, dv.getCurrRec().getId());
		run(app, internal(app, 32)); // Query Records
		assertEquals('E', app.controls.getMode());
	}

	private static RtEvent internal(SampleApp app, int code) {
		RtEvent evt = new RtEvent(app.controls, null);
		evt.setInternalEvent(code);
		return evt;
	}

	@Test
	public void theHostAppRaisesAUserEventByNameAndAnExternalEvent() throws Exception {
		SampleApp app = new SampleApp("", handler(5, "eventtype=\"I\" internalevent=\"377\"", oper("type=\"9\" fld=\"0,5\" exp=\"2\""))); // Active = false
		EventsManager em = ClientManager.getInstance().getExecutor();
		ClientController.setCurrentForm(app.controls, null); // as the task's form takes the focus
		CoreApplication.getInstance().invokeUserEvent("Mark", "a");
		CoreApplication.getInstance().invokeExternalEvent("from host");
		assertEquals("0", app.value(6));
		em.handleEvents(app.mgData, 0L);
		assertEquals("1", app.value(6)); // handler 3 of "Mark"
		assertEquals("0", app.value(5));
	}

	/** the server stand-in: answers the requests with these replies in turn, then with empty ones */
	private List<String> serve(final String... replies) throws Exception {
		final List<String> requests = new CopyOnWriteArrayList<String>();
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				InputStream in = exchange.getRequestBody();
				for (int b; (b = in.read()) != -1;)
					body.write(b);
				requests.add(URLDecoder.decode(exchange.getRequestURI().getRawQuery() + "&" + body.toString("UTF-8"), "UTF-8"));
				byte[] reply = (requests.size() <= replies.length ? replies[requests.size() - 1] : "<xml id=\"MGDATA\">\n</xml>").getBytes("UTF-8");
				exchange.sendResponseHeaders(200, reply.length);
				exchange.getResponseBody().write(reply);
				exchange.close();
			}
		});
		http.start();
		ClientManager.getInstance().setShouldScrambleMessages(false);
		ClientManager.getInstance().putService(ConnectionModeHandler.class, ConnectionFactory.create());
		ServerConnection.getInstance().setBaseUrl("http://127.0.0.1:" + http.getAddress().getPort() + "/rc");
		return requests;
	}

	@After
	public void tearDown() {
		if (http != null)
			http.stop(0);
		ServerConnection.resetInstance();
	}

	@Test
	public void theServersVerifyCommandShowsItsBoxThenAcknowledges() throws Exception {
		final SampleApp app = started("");
		List<String> requests = serve("<xml id=\"MGDATA\">\n<command type=\"verify\" taskid=\"2\" text=\"Saved on the server\" display=\"B\" mode=\"W\" />\n</xml>");
		ServerConnection.getInstance().advanceSessionCounter(1); // as after the handshake
		final RtEvent customersButton = app.userEvent(0);
		String shown = engine(new Runnable() {
			public void run() {
				ClientManager.getInstance().getExecutor().handleEvent(customersButton, false);
			}
		});
		assertEquals("Saved on the server", shown);
		assertEquals(2, requests.size());
		assertFalse(requests.get(1), requests.get(1).contains("<command") || requests.get(1).contains("null")); // the acknowledgement, without data
	}

	@Test
	public void theActionBarShowsTheMainMenuAndAnItemRaisesItsEvent() throws Exception {
		final SampleApp app = started("");
		List<String> requests = serve();
		EmptyWindow screen = (EmptyWindow) CoreApplication.getInstance().currentActivity;
		screen.invalidateOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		Menu menu = shadowOf(screen).getOptionsMenu();
		assertEquals(3, menu.size());
		assertEquals("Offline notes", menu.getItem(0).getTitle().toString());
		assertEquals("Exit", menu.getItem(1).getTitle().toString());

		screen.onOptionsItemSelected(menu.getItem(0)); // user event 1 of the main program: its handler calls a program on the server
		raised(app, requests);
	}

	@Test
	public void aProgramRenamesAndDisablesMenuItems() throws Exception {
		final SampleApp app = started("");
		engine(new Runnable() {
			public void run() {
				MenuManager menus = com.torrazo.unipaas.ClientManager.getEventHandler();
				menus.setText(app.controls, "OfflineNotes", "Notes");
				menus.setEnabled(app.controls, "Exit", false);
			}
		});
		EmptyWindow screen = (EmptyWindow) CoreApplication.getInstance().currentActivity;
		screen.invalidateOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		Menu menu = shadowOf(screen).getOptionsMenu();
		assertEquals(2, menu.size()); // "Exit" is no longer offered
		assertEquals("Notes", menu.getItem(0).getTitle().toString());
	}

	/** the raised event is handled: its handler calls a program on the server */
	private static void raised(SampleApp app, List<String> requests) throws Exception {
		sent(app, requests, "<command type=\"execoper\" taskid=\"1\" handlerid=\"1\"");
	}

	/** the queued events are handled: the one request to the server carries the command */
	private static void sent(final SampleApp app, List<String> requests, String command) throws Exception {
		engine(new Runnable() {
			public void run() {
				ClientManager.getInstance().getExecutor().handleEvents(app.mgData, 0L);
			}
		});
		assertEquals(1, requests.size());
		assertTrue(requests.get(0), requests.get(0).contains(command));
	}

	@Test
	public void theDrawerOffersTheFormsMenuAndAnItemRaisesItsEvent() throws Exception {
		final SampleApp app = started("");
		List<String> requests = serve();
		EmptyWindow screen = (EmptyWindow) CoreApplication.getInstance().currentActivity;
		screen.invalidateOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		MgNavigationDrawer drawer = screen.getNavigationDrawer();
		ListView list = (ListView) drawer.findViewById(R.id.left_drawer);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Offline notes", list.getAdapter().getItem(0));
		drawer.openDrawer(Gravity.LEFT, false);
		list.performItemClick(null, 0, 0);
		drawer.closeDrawer(Gravity.LEFT, false); // the drawer slides shut
		shadowOf(Looper.getMainLooper()).idle();
		raised(app, requests);
	}

	@Test
	public void theUserSortsOfAServerTaskGoWithItsViewRefresh() throws Exception {
		final SampleApp app = started("");
		List<String> requests = serve();
		engine(new Runnable() {
			public void run() {
				for (int field = 2; field <= 3; field++) { // SortAdd or a column's header, ascending then descending
					SortAttributes sort = new SortAttributes();
					sort.setId(field);
					sort.setAscending(field == 2);
					app.controls.getDataSender().execute(CommandFactory.createAddUserSortCommand(app.controls.getTaskId(), sort));
				}
				ClientManager.getInstance().getExecutor().handleInternalEvent(app.controls, 295);
			}
		});
		assertTrue(requests.get(0), requests.get(0).contains("<sorts>\n   <srt fld=\"2\"/>\n   <srt fld=\"3\" dir=\"1\"/></sorts>"));
	}

	@Test
	public void theServersRangeAndLocateGoWithTheNextViewRefresh() throws Exception {
		final SampleApp app = started("");
		String id = app.controls.getTaskId();
		List<String> requests = serve("<xml id=\"MGDATA\">\n<command type=\"addrange\" taskid=\"" + id + "\" fieldindex=\"1\" min=\"0001A\" max=\"0001M\" />\n"
				+ "<command type=\"addlocate\" taskid=\"" + id + "\" fieldindex=\"1\" min=\"0001B\" />\n</xml>");
		engine(() -> {
			ClientManager.getInstance().getExecutor().handleInternalEvent(app.controls, 295);
			ClientManager.getInstance().getExecutor().handleInternalEvent(app.controls, 295);
		});
		assertTrue(requests.get(1), requests.get(1).contains("<ranges>\n   <rng fld=\"1\" min=\"0001A\" max=\"0001M\"/></ranges>\n"
				+ "   <locates>\n   <rng fld=\"1\" min=\"0001B\" isNullMax=\"1\"/></locates>"));
	}

	@Test
	public void theServersResetsDropWhatWasAddedAndGoWithTheNextViewRefresh() throws Exception {
		final SampleApp app = started("");
		String id = app.controls.getTaskId();
		List<String> requests = serve("<xml id=\"MGDATA\">\n<command type=\"addrange\" taskid=\"" + id + "\" fieldindex=\"1\" min=\"0001A\" max=\"0001M\" />\n"
				+ "<command type=\"resetrange\" taskid=\"" + id + "\" />\n<command type=\"resetlocate\" taskid=\"" + id + "\" />\n"
				+ "<command type=\"resetsort\" taskid=\"" + id + "\" />\n</xml>");
		engine(() -> {
			ClientManager.getInstance().getExecutor().handleInternalEvent(app.controls, 295);
			ClientManager.getInstance().getExecutor().handleInternalEvent(app.controls, 295);
		});
		assertTrue(requests.get(1), requests.get(1).contains("<ranges rangeReset=\"1\"/>\n   <locates locateReset=\"1\"/>\n   <sorts sortReset=\"1\"/>"));
	}

	private static String exp(int id, byte[] expression) {
		return " <exp id=\"" + id + "\" val=\"" + java.util.Base64.getEncoder().encodeToString(expression) + "\" compute_by=\"C\" />\n";
	}

	@Test
	public void setCursorRaisesNoResetBreakLoopEndsItsLoopAndBlockExitTheHandler() throws Exception {
		final SampleApp app = started("</eventhandlers>\n<exptable>\n" + exp(10, node(207, num(1), num(0))) // SetCursor(1, 0)
				+ exp(11, node(26, field(0, 8), num(5))) + exp(12, node(19, field(0, 8), num(1))) // Amount < 5, Amount + 1
				+ exp(13, node(568, node(27, field(0, 8), num(3)))) + exp(14, node(419, num(0))) // BreakLoop(Amount >= 3), BlockExit(0)
				+ "</exptable>\n<eventhandlers>\n" + handler(5, "eventtype=\"U\" user=\"2,2\"", oper("type=\"8\" exp=\"10\" serverid=\"1\"")
						+ oper("type=\"5\" subtype=\"L\" cnd=\"11\" close=\"5\" end=\"5\" serverid=\"2\"") + oper("type=\"9\" fld=\"0,7\" exp=\"12\" serverid=\"3\"")
						+ oper("type=\"8\" exp=\"13\" serverid=\"4\"") + oper("type=\"6\" serverid=\"5\"") + oper("type=\"8\" exp=\"14\" serverid=\"6\"")
						+ oper("type=\"9\" fld=\"0,5\" exp=\"2\" serverid=\"7\""))); // Active = false, not run
		List<String> requests = serve();
		run(app, app.userEvent(2));
		assertTrue(app.value(7), app.value(7).startsWith("4103")); // Amount 3: the round that broke the loop ended
		assertEquals("1", app.value(5));
		engine(() -> ClientManager.getInstance().getExecutor().handleInternalEvent(app.controls, 295));
		assertFalse(requests.get(0), requests.get(0).contains("Reset"));
	}

	@Test
	public void breakLoopEndsTheLoopHoldingItAndTheLoopAroundGoesOn() throws Exception {
		final SampleApp app = started("</eventhandlers>\n<exptable>\n" + exp(11, node(26, field(0, 8), num(5))) + exp(12, node(19, field(0, 8), num(1)))
				+ exp(13, node(568, node(27, field(0, 8), num(3)))) + "</exptable>\n<eventhandlers>\n" + handler(5, "eventtype=\"U\" user=\"2,2\"", // Amount < 5 twice
						oper("type=\"5\" subtype=\"L\" cnd=\"11\" close=\"6\" end=\"6\" serverid=\"1\"") + oper("type=\"5\" subtype=\"L\" cnd=\"11\" close=\"5\" end=\"5\" serverid=\"2\"")
						+ oper("type=\"9\" fld=\"0,7\" exp=\"12\" serverid=\"3\"") + oper("type=\"8\" exp=\"13\" serverid=\"4\"") + oper("type=\"6\" serverid=\"5\"")
						+ oper("type=\"6\" serverid=\"6\"")));
		run(app, app.userEvent(2));
		assertTrue(app.value(7), app.value(7).startsWith("4105")); // the inner loop ended at 3, 4 and 5, the outer went on to 5
	}

	@Test
	public void aHandlerRaisesViewRefreshAndWaitsForTheRowsItReads() throws Exception {
		final SampleApp app = started(handler(5, "eventtype=\"U\" user=\"2,2\"", " <oper type=\"14\" wait=\"Y\" >\n  <event eventtype=\"I\" internalevent=\"295\" />\n </oper>\n"
				+ oper("type=\"9\" fld=\"0,5\" exp=\"2\""))); // Active = false after the refresh
		serve("<xml id=\"MGDATA\">\n<dataview taskid=\"2\" insert_at=\"E\" include_first=\"1\" include_last=\"1\" taskmode=\"M\" >\n <rec id=\"1\" curr_rec=\"1\" "
				+ "flags=\"..........\" val=\"000DZoe Refreshed0006AB12340001G0001M000CTab page two10" + "A".repeat(132) + "\" />\n</dataview>\n</xml>");
		run(app, app.userEvent(2));
		assertEquals("Zoe Refreshed", app.value(0).trim());
		assertEquals("0", app.value(5));
	}

	@Test
	public void aHandlerRaisesAPressBeforeAnyWindowHitThatPressesItsFormAndGoesOn() throws Exception {
		final SampleApp app = started(handler(5, "eventtype=\"U\" user=\"2,2\"", " <oper type=\"14\" wait=\"Y\" >\n  <event eventtype=\"I\" internalevent=\"564\" />\n </oper>\n"
				+ oper("type=\"9\" fld=\"0,5\" exp=\"2\""))); // Active = false after the press
		run(app, app.userEvent(2));
		assertEquals("0", app.value(5));
		assertEquals(3, ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getCount()); // the form's menu
	}

	@Test
	public void aProgramMenuItemAsksTheServerToRunItsProgram() throws Exception {
		final SampleApp app = started("");
		List<String> requests = serve();
		View active = (View) ViewRegistry.getInstance().get(((FormControl) app.controls.getForm()).getControl(7));
		assertTrue(active.performLongClick());
		shadowOf(Looper.getMainLooper()).idle();
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
		sent(app, requests, "<command type=\"execmenu\" taskid=\"2\" mnuuid=\"14\" mnucomp=\"0\"");
	}

	@Test
	public void aLongPressOnAControlOffersItsMenuAndAnItemRaisesItsEvent() throws Exception {
		final SampleApp app = started("");
		List<String> requests = serve();
		View active = (View) ViewRegistry.getInstance().get(((FormControl) app.controls.getForm()).getControl(7)); // the check box "Active"
		assertTrue(active.performLongClick());
		shadowOf(Looper.getMainLooper()).idle();
		ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertEquals(3, menu.getAdapter().getCount());
		assertEquals("Offline notes", menu.getAdapter().getItem(0).toString());
		menu.performItemClick(null, 0, 0);
		raised(app, requests);
	}

	/** a finger held on the focused view: the press goes to the engine, which hands a press no handler takes back to the view (564, PROCESS_PRESS_EVENT) */
	private static void longPress(SampleApp app, View view) {
		view.requestFocus();
		long down = android.os.SystemClock.uptimeMillis();
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, 250, 20, 0));
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(android.view.ViewConfiguration.getLongPressTimeout() + 100));
		ClientManager.getInstance().getExecutor().handleEvents(app.mgData, 0L);
		com.torrazo.unipaas.PropertyDispatcher.flushEvents();
		shadowOf(Looper.getMainLooper()).idle();
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, 250, 20, 0));
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
	}

	@Test
	public void aLongPressOnATextBoxOpensTheTextMenuWhoseCopyFillsTheClipboard() throws Exception {
		final SampleApp app = started("");
		TextView code = (TextView) ViewRegistry.getInstance().get(((FormControl) app.controls.getForm()).getControl(2)); // "AB-1234"
		longPress(app, code);
		for (View root : android.view.WindowManagerGlobal.getInstance().getWindowViews()) { // the text menu's Select all
			java.util.ArrayList<View> items = new java.util.ArrayList<View>();
			root.findViewsWithText(items, "Select all", View.FIND_VIEWS_WITH_TEXT);
			for (View item : items)
				((View) item.getParent()).performClick();
		}
		code.onTextContextMenuItem(android.R.id.copy);
		assertEquals("AB-1234", ((android.content.ClipboardManager) code.getContext().getSystemService(android.content.Context.CLIPBOARD_SERVICE)).getText().toString());
	}

	@Test
	public void aLongPressOnATextBoxWithItsOwnMenuOffersItsItemsOnce() throws Exception {
		final SampleApp app = started("");
		com.torrazo.unipaas.management.gui.ControlProperty name = (com.torrazo.unipaas.management.gui.ControlProperty) ((FormControl) app.controls.getForm()).getControl(1);
		com.torrazo.unipaas.management.data.NumericValue menuId = new com.torrazo.unipaas.management.data.NumericValue();
		menuId.setValue(1);
		name.setPropertyValue(442, menuId.getValueString()); // the main menu is the Name box's context menu
		MGDataRegistry.getInstance().setCurrentIndex(1); // another program's data is current, as after "Offline notes": the focus moves first (ClientEventHub.filterItem)
		longPress(app, (View) ViewRegistry.getInstance().get(name));
		ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertEquals(3, menu.getAdapter().getCount());
	}

	/** a press on no control (564) goes back to the form pressed: the sample's, while another program is current; the sub-form, which has no menu */
	@Test
	public void aLongPressOnAnEmptyAreaOffersThePressedFormsMenu() throws Exception {
		final SampleApp app = started("");
		List<String> requests = serve(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/server/app/execoper_1_1_1.xml")), "UTF-8"));
		View link = (View) ViewRegistry.getInstance().get(((FormControl) app.controls.getForm()).getControl(17)); // "Offline notes": its handler runs program Notes
		link.performClick();
		raised(app, requests);
		longPress(app, ((MyForm) ViewRegistry.getInstance().get(app.controls.getForm())).getWallpaper());
		ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertEquals(3, menu.getAdapter().getCount());
		ShadowDialog.reset();
		java.io.PrintStream stderr = System.err;
		java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream(); // what the GUI's command queue caught
		System.setErr(new java.io.PrintStream(printed, true));
		try {
			longPress(app, ((ViewGroup) ViewRegistry.getInstance().get(((FormControl) app.controls.getForm()).getControl(18))).getChildAt(0)); // the sub-form's wallpaper
		} finally {
			System.setErr(stderr);
		}
		assertFalse(printed.toString(), printed.toString().contains("Exception"));
		assertEquals(null, ShadowDialog.getLatestDialog());
	}

	/** the key filter set as the app's start sets it, "Ann Lee" typed into the focused Name field, the key on it, then the engine's events; returns the form */
	private static FormControl onTheNameField(final SampleApp app, java.util.function.Consumer<com.torrazo.controls.MgTextBox> key) throws Exception {
		FormControl form = (FormControl) app.controls.getForm();
		com.torrazo.controls.MgTextBox name = (com.torrazo.controls.MgTextBox) ViewRegistry.getInstance().get(form.getControl(1));
		ClientController.setCurrentForm(app.controls, (com.torrazo.richclient.control.ControlNode) form.getControl(1)); // the field has the focus
		name.setText("Ann Lee");
		CoreApplication.getInstance().setFilter(new com.torrazo.unipaas.gui.low.Filter()); // as the app's start sets it
		key.accept(name);
		engine(new Runnable() {
			public void run() {
				ClientManager.getInstance().getExecutor().handleEvents(app.mgData, 0L);
			}
		});
		return form;
	}

	@Test
	public void theKeyboardsNextIsNextFieldAndLeavesTheFieldWithItsValue() throws Exception {
		final SampleApp app = started("");
		onTheNameField(app, name -> name.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_NEXT)); // the keyboard's Enter/Next
		assertEquals("Ann Lee", app.value(0).trim());
		assertEquals(63, ClientManager.getInstance().getExecutor().getLastRtEvent().getInternalEventCode()); // Next Field
	}

	@Test
	public void enterOnATextFieldMovesTheFocusAlongTheFormsTabOrderWithTheValueStored() throws Exception {
		final SampleApp app = started("");
		FormControl form = onTheNameField(app, name -> name.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_ENTER))); // the phone's Enter
		assertEquals("Ann Lee", app.value(0).trim());
		assertSame(form.getControl(2), ClientController.getFocusedControl()); // Code, the next field
	}

	@Test
	public void aTapOnALinkRaisesItsEventOnce() throws Exception {
		androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true); // as a finger puts the phone
		final SampleApp app = started("");
		List<String> requests = serve();
		View link = (View) ViewRegistry.getInstance().get(((FormControl) app.controls.getForm()).getControl(17)); // "Offline notes"
		link.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 0, 0, 0));
		link.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 50, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idle();
		raised(app, requests);
	}

	@Test
	public void aLongPressOnTheFormIsAWindowHit() throws Exception {
		final SampleApp app = started(handler(5, "eventtype=\"I\" internalevent=\"245\"", oper("type=\"9\" fld=\"0,6\" exp=\"1\""))); // Window Hit: Marked = true
		MyForm form = (MyForm) ViewRegistry.getInstance().get(app.controls.getForm());
		assertTrue(form.performLongClick());
		engine(new Runnable() {
			public void run() {
				ClientManager.getInstance().getExecutor().handleEvents(app.mgData, 0L);
			}
		});
		assertEquals("1", app.value(6));
	}

	@Test
	public void turningThePhoneRaisesWindowResize() throws Exception {
		final SampleApp app = started(handler(5, "eventtype=\"I\" internalevent=\"249\"", oper("type=\"9\" fld=\"0,6\" exp=\"1\""))); // Window Resize: Marked = true
		EmptyWindow screen = (EmptyWindow) CoreApplication.getInstance().currentActivity;
		assertEquals("0", app.value(6));
		org.robolectric.RuntimeEnvironment.setQualifiers("+land");
		screen.onConfigurationChanged(screen.getResources().getConfiguration());
		engine(new Runnable() {
			public void run() {
				ClientManager.getInstance().getExecutor().handleEvents(app.mgData, 0L);
			}
		});
		assertEquals("1", app.value(6));
	}

	@Test
	public void aSubFormShowsItsTaskInsideTheForm() throws Exception {
		SampleApp app = started("");
		ViewGroup sub = (ViewGroup) ViewRegistry.getInstance().get(((FormControl) app.controls.getForm()).getControl(18)); // the sub-form control
		assertEquals("Inside a note", ((TextView) sub.getChildAt(1)).getText().toString().trim()); // the text box of its task 5
	}
}
