package com.torrazo.richclient.dataview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.torrazo.richclient.expression.ExpressionEvaluatorTest.node;
import static com.torrazo.richclient.expression.ExpressionEvaluatorTest.num;
import static com.torrazo.richclient.expression.ExpressionEvaluatorTest.str;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.torrazo.controls.MgComboBox;
import com.torrazo.controls.TableControl;
import com.torrazo.controls.TableHeaderItem;
import com.torrazo.controls.TableHeaderItem.SortOrder;
import com.torrazo.core.CoreApplication;
import com.torrazo.core.EmptyWindow;
import com.torrazo.markup.XmlCursor;
import com.torrazo.richclient.ClientBootstrap;
import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.cache.DataView;
import com.torrazo.richclient.cache.Field;
import com.torrazo.richclient.cache.Record;
import com.torrazo.richclient.command.CommandFactory;
import com.torrazo.richclient.command.EventCommand;
import com.torrazo.richclient.command.RollbackCommand.RollbackType;
import com.torrazo.richclient.command.SqlExecuteCommand;
import com.torrazo.richclient.control.ControlNode;
import com.torrazo.richclient.control.FormControl;
import com.torrazo.richclient.communication.CacheManager;
import com.torrazo.richclient.connection.ConnectionFactory;
import com.torrazo.richclient.connection.ConnectionModeHandler;
import com.torrazo.richclient.data.ControlBinding;
import com.torrazo.richclient.data.MGData;
import com.torrazo.richclient.data.MGDataRegistry;
import com.torrazo.richclient.data.Task;
import com.torrazo.richclient.datasource.definition.DataSourceDef;
import com.torrazo.richclient.datasource.definition.DbField;
import com.torrazo.richclient.expression.ExpressionEvaluatorTest;
import com.torrazo.richclient.j.d.model.AccessFlag;
import com.torrazo.richclient.j.d.model.ViewSettings;
import com.torrazo.richclient.j.d.query.InsertQueryBuilder;
import com.torrazo.richclient.offline.schema.repository.RepositoryParser;
import com.torrazo.richclient.session.ServerConnection;
import com.torrazo.support.FieldTypes.FieldType;
import com.torrazo.support.MagicConstants.AccessMode;
import com.torrazo.unipaas.PropertyDispatcher;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.gui.low.GuiControl;
import com.torrazo.unipaas.gui.low.TableColumn;
import com.torrazo.unipaas.gui.low.ViewRegistry;
import com.torrazo.unipaas.gui.low.WindowStyleHandler;
import com.torrazo.unipaas.management.gui.BaseForm;
import com.torrazo.unipaas.management.data.NumericValue;

import java.io.File;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/** An offline task over a local table: its records fetched in chunks, ranges, transactions and direct SQL. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CoreApplication.class)
public class LocalDataViewTest {
	private static final String APP = "<xml id=\"MGDATA\"><env language=\"E\" thousands=\",\" decimalseparator=\".\" date=\"/\" time=\":\" datemode=\"E\" century=\"1950\" debug=\"0\" />"
			+ "<DBHS><DataSource isn=\"1\" ctl=\"1\" name=\"NOTES\" location=\"LOCALDB\" flags=\"1028\" posType=\"R\" posKey=\"1\">"
			+ "<Field number=\"1\" name=\"ID\" type=\"4\" attr=\"N\" size=\"4\" length=\"9\"/>"
			+ "<Field number=\"2\" name=\"TITLE\" type=\"3\" attr=\"A\" size=\"11\" length=\"10\" nullable=\"Y\"/>"
			+ "<Key number=\"1\" name=\"NOTES_ID\" flags=\"0\"><Segment field=\"1\" flags=\"0\"/></Key></DataSource></DBHS>"
			+ "<Databases><database name=\"LocalDB\" location=\"local.db\" dbtype=\"10\"/></Databases>"
			+ "<task taskid=\"1\" ctl_idx=\"0,1\" mainprg=\"1\" interactive=\"0\" isPrg=\"1\" name=\"Main\" public_name=\"Main\" ><dvheader rmpos=\"0,0\" ></dvheader></task>"
			+ "<task taskid=\"2\" ctl_idx=\"0,2\" mainprg=\"0\" interactive=\"1\" isPrg=\"1\" name=\"Notes\" public_name=\"Notes\" IsOffline=\"1\" ><prop id=\"207\" val=\"T\" studioValue=\"T\" />"
			+ "<dvheader rmpos=\"0,2\" has_main_tbl=\"1\" >"
			+ "<fldh type=\"N\" size=\"4\" var_name=\"ID\" virtual=\"0\" picture=\"9\" index_in_table=\"0\" />"
			+ "<fldh type=\"A\" size=\"10\" var_name=\"Title\" virtual=\"0\" picture=\"10\" index_in_table=\"1\" /></dvheader>"
			+ "<taskTables><taskTable dataSourceIdentifier=\"1,1\" access=\"W\" /></taskTables>"
			+ "<links><link tableIndex=\"0\" id=\"-1\" key=\"0\" dir=\"A\" linkmode=\"W\" /></links><eventhandlers></eventhandlers></task></xml>";

	private Task task;
	private DataView view;

	/** the sample's start: the offline task "Notes" over the table NOTES of the local database */
	@Before
	public void startNotes() throws Exception {
		CoreApplication.getInstance().currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		ClientManager client = ClientManager.getInstance();
		com.torrazo.unipaas.ClientManager.setEnvSettings(client.getStateManager());
		com.torrazo.unipaas.ClientManager.setCommandProcessor(new com.torrazo.richclient.event.CommandProcessor());
		com.torrazo.unipaas.ClientManager.setDataStore(client.getTextBuffer());
		com.torrazo.unipaas.ClientManager.setGuiListener(MGDataRegistry.getInstance());
		ClientBootstrap.setMode(ClientBootstrap.BootMode.REMOTE);
		MGData mgData = new MGData(0, null, false);
		MGDataRegistry.getInstance().setMGDataAt(mgData, 0, true);
		client.getTextBuffer().reset(APP.replace("><", ">\n<"));
		mgData.fillData(new ControlBinding());
		task = mgData.getTask(1);

		String path = CacheManager.getEncryptedFilePath("local.db");
		new File(path).getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
		db.execSQL("CREATE TABLE NOTES (ID INT NOT NULL,TITLE CHARACTER(11) NULL)");
		db.execSQL("CREATE UNIQUE INDEX NOTES_ID ON NOTES (ID)");
		db.execSQL("INSERT INTO NOTES VALUES (3,'Carol'),(1,'Alice'),(2,'Bob')");
		db.close();
		task.start(false, false, null, null, false);
		view = (DataView) task.getTableInfo();
	}

	/** a compiled expression (ExpressionEvaluatorTest's encoding) evaluated in the task, as the engine does */
	private boolean eval(byte[] expression) {
		return ExpressionEvaluatorTest.eval(expression, task).isBoolValue();
	}

	@Test
	public void dbDisconnectAndDbDelDropATableOfTheTasksComponent() {
		new RepositoryParser(("<DBHS><DataSource isn=\"2\" ctl=\"0\" name=\"DRAFTS\" location=\"LOCALDB\" flags=\"1028\" posType=\"R\">"
				+ "<Field number=\"1\" name=\"ID\" type=\"4\" attr=\"N\" size=\"4\" length=\"9\"/></DataSource></DBHS>").getBytes(),
				ClientManager.getInstance().getLayoutCache().getDataSourceManager().getDataSourceDefinitions());
		sql("CREATE TABLE DRAFTS (ID INT)");
		task.getChunkReader().executeLocalUpdates(false, 'T', false); // the task's end: its commit, then its tables closed
		task.getDataSender().execute(CommandFactory.createDataviewCommand(task.getTaskId(), DataOperation.CLEAR));
		assertTrue(eval(node(373, str("LocalDB")))); // DbDisconnect('LocalDB')
		assertTrue(eval(node(374, num(2), str("")))); // DbDel(2, '')
		assertEquals("0", sql("SELECT COUNT(*) FROM sqlite_master WHERE name = 'DRAFTS'"));
	}

	@Test
	public void dbDelAfterAFailedStatementReturnsTrue() throws Exception {
		sql("CREATE TABLE DRAFTS (ID INT)");
		errorBox(() -> task.getDataSender().execute(CommandFactory.createTaskCommand("LocalDB", "SELEC 1", new FieldType[0], new DbField[0])));
		new RepositoryParser(("<DBHS><DataSource isn=\"2\" ctl=\"0\" name=\"DRAFTS\" location=\"LOCALDB\" flags=\"1028\" posType=\"R\">"
				+ "<Field number=\"1\" name=\"ID\" type=\"4\" attr=\"N\" size=\"4\" length=\"9\"/></DataSource></DBHS>").getBytes(),
				ClientManager.getInstance().getLayoutCache().getDataSourceManager().getDataSourceDefinitions());
		assertTrue(eval(node(374, num(2), str("")))); // DbDel(2, '')
	}

	/** the text of the error box the user closes */
	private static String errorBox(Callable<?> operation) throws Exception {
		final Object mutex = CoreApplication.getInstance().g_MessageMutex;
		CoreApplication.getInstance().g_mg_value = null;
		Thread user = new Thread(() -> {
			for (long end = System.currentTimeMillis() + 5000; CoreApplication.getInstance().g_mg_value == null && System.currentTimeMillis() < end;)
				Thread.yield();
			synchronized (mutex) {
				mutex.notifyAll();
			}
		});
		user.start();
		operation.call();
		user.join(5000);
		return CoreApplication.getInstance().g_mg_value.name;
	}

	@Test
	public void aRefusedDbDisconnectIsShownInAnErrorBox() throws Exception {
		final boolean[] done = new boolean[1];
		String box = errorBox(() -> done[0] = eval(node(373, str("LocalDB")))); // the task's table is open
		assertFalse(done[0]);
		assertTrue(box, box.contains("NOTES"));
	}

	@Test
	public void dataViewToDataSourceSendsTheRowsOfTheViewToTheServersTable() throws Exception {
		final List<String> requests = new CopyOnWriteArrayList<String>();
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", exchange -> { // the server writes the rows into its table and answers with the function's result
			requests.add(URLDecoder.decode(exchange.getRequestURI().getRawQuery().replaceAll(".*DATA=", ""), "UTF-8"));
			byte[] reply = "<xml id=\"MGDATA\">\n<command type=\"result\" val=\"1\" />\n</xml>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		http.start();
		ClientManager client = ClientManager.getInstance();
		boolean scramble = client.shouldScrambleMessages();
		Object connection = client.getService(ConnectionModeHandler.class);
		try {
			client.setShouldScrambleMessages(false);
			client.putService(ConnectionModeHandler.class, ConnectionFactory.create());
			ServerConnection.getInstance().setBaseUrl("http://127.0.0.1:" + http.getAddress().getPort() + "/rc");
			client.getTextBuffer().reset("<dbhRealIdxs val=\";0,3,5,1\"/>"); // data source 3 of the component: a table of the server
			client.parseSourceRanges();
			// DataViewToDataSource(0, 'ID,Title', 3, '', '')
			assertTrue(eval(node(637, num(0), str("ID,Title"), num(3), str(""), str(""))));
			Element command = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(requests.get(0))))
					.getElementsByTagName("command").item(0);
			assertEquals("3", command.getAttribute("destDataSource"));
			assertEquals(3, XmlCursor.unescape(command.getAttribute("sourceDataView")).split("<rec ").length - 1); // the task's three records
		} finally {
			http.stop(0);
			ServerConnection.resetInstance();
			client.setShouldScrambleMessages(scramble);
			client.putService(ConnectionModeHandler.class, connection);
		}
	}

	@Test
	public void dataViewToDataSourceShowsWhyItRefusesALocalDestination() throws Exception {
		String box = errorBox(() -> eval(node(637, num(0), str("ID,Title"), num(1), str(""), str(""))));
		assertTrue(box, box.startsWith("DataViewToDataSource - "));
	}

	@Test
	public void theDestinationsQueryOfDataViewToDataSourceAsksNoKeyCheck() {
		ViewSettings query = new InsertQueryBuilder(null).fetchContextFor(new DataSourceDef(), AccessMode.WRITE).getRecord();
		assertFalse(query.hasAccess(AccessFlag.KEY_CHECK));
		assertTrue(query.hasAccess(AccessFlag.INSERT));
	}

	/** the titles of the records of the view */
	private List<String> records() {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; view.getFieldTab(i) != null; i++) {
			Record rec = (Record) view.getFieldTab(i);
			rows.add(rec.getValue(1, false).substring(4).trim());
		}
		return rows;
	}

	/** the next chunk, as DataView.fetchChunkFromServer asks for it */
	private void fetchNextChunk() {
		EventCommand next = CommandFactory.createEventCommand(task.getTaskId(), 1016);
		next.setEventKey(view.getLastRec().getId());
		assertTrue(task.getDataSender().execute(next).isRoot());
	}

	/** a statement run on the local database the way the SQL execute function runs it, with the first value returned */
	private String sql(String statement) {
		SqlExecuteCommand command = CommandFactory.createTaskCommand("LocalDB", statement, new FieldType[] { FieldType.ALPHA },
				new DbField[] { new DbField() });
		assertTrue(task.getDataSender().execute(command).isRoot());
		return command.rawValues.length == 0 ? null : command.rawValues[0].toString().trim();
	}

	@Test
	public void theViewShowsTheFirstChunkAndFetchesTheNextAfterItsLastRecord() {
		assertEquals('M', task.getMode());
		assertEquals(List.of("Alice"), records()); // a task without a form reads one record a chunk
		assertEquals("Alice", ((Field) view.getField(1)).getValueText(false).trim());
		fetchNextChunk();
		assertEquals(List.of("Alice", "Bob"), records());
	}

	@Test
	public void aUserRangeLimitsTheRecordsOfTheRefreshedView() {
		Task.Range range = new Task.Range();
		range.setFieldId(1);
		NumericValue two = new NumericValue();
		two.setValue(2);
		range.setMin(two.getText());
		range.setMax(two.getText());
		assertTrue(task.getDataSender().execute(CommandFactory.createAddUserRangeCommand(task.getTaskId(), range)).isRoot());
		// the view refresh of EventsManager
		assertTrue(task.getDataSender().execute(CommandFactory.createLocateWithParamsCommand(task.getTaskId(), 295, 0, null, 0)).isRoot());
		assertEquals(List.of("Bob"), records());
		fetchNextChunk();
		assertEquals(List.of("Bob"), records());
	}

	/** the titles in the table, read apart from the engine */
	private static List<String> table() {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(CacheManager.getEncryptedFilePath("local.db"), null, SQLiteDatabase.OPEN_READONLY);
		Cursor rows = db.rawQuery("SELECT TITLE FROM NOTES ORDER BY ID", null);
		List<String> titles = new ArrayList<String>();
		while (rows.moveToNext())
			titles.add(rows.getString(0).trim());
		rows.close();
		db.close();
		return titles;
	}

	@Test
	public void commitKeepsTheUpdateAndRollbackUndoesTheTransaction() {
		Field title = (Field) view.getField(1);
		title.setValue("Alicia", false, true, true, false);
		view.flush();
		task.getChunkReader().executeLocalUpdates(false, 'T', false);
		assertEquals(List.of("Alicia", "Bob", "Carol"), table());

		assertTrue(task.getChunkReader().openTransaction('T').isRoot());
		title.setValue("Zed", false, true, true, false);
		view.flush();
		assertTrue(task.getChunkReader().buildExecuteCommand().isRoot());
		assertTrue(task.getChunkReader().executeCommand(RollbackType.ROLLBACK).isRoot());
		assertEquals(List.of("Alicia", "Bob", "Carol"), table());
	}

	@Test
	public void sqlStatementsReadAndWriteTheLocalDatabase() {
		assertEquals("Bob", sql("SELECT TITLE FROM NOTES WHERE ID = 2"));
		assertEquals(null, sql("UPDATE NOTES SET TITLE = 'Robert' WHERE ID = 2"));
		assertEquals("Robert", sql("SELECT TITLE FROM NOTES WHERE ID = 2"));
	}

	/** task 3: the table NOTES in a form's table with the sortable column "Title" (its control shows the field Title) */
	private static final String TABLE = "<xml id=\"MGDATA\"><task taskid=\"3\" ctl_idx=\"0,3\" mainprg=\"0\" interactive=\"1\" OpenWin=\"1\" isPrg=\"1\" name=\"Table\" public_name=\"Table\" IsOffline=\"1\" ><prop id=\"207\" val=\"T\" studioValue=\"T\" /><prop id=\"202\" val=\"1\" /><prop id=\"203\" val=\"1\" />"
			+ "<dvheader rmpos=\"0,2\" has_main_tbl=\"1\" ><fldh type=\"N\" size=\"4\" var_name=\"ID\" virtual=\"0\" picture=\"9\" index_in_table=\"0\" />"
			+ "<fldh type=\"A\" size=\"10\" var_name=\"Title\" virtual=\"0\" picture=\"10\" index_in_table=\"1\" /></dvheader>"
			+ "<form name=\"Table\" ><prop id=\"46\" val=\"Table\" /><prop id=\"23\" val=\"320\" /><prop id=\"24\" val=\"600\" />"
			+ "<control type=\"A\" id=\"1\" ><prop id=\"23\" val=\"300\" /><prop id=\"24\" val=\"400\" /><prop id=\"80\" val=\"40\" /><prop id=\"241\" val=\"300\" /></control>"
			+ "<control type=\"K\" id=\"2\" layer=\"1\" linked_parent=\"0\" container=\"0\" ><prop id=\"23\" val=\"300\" /><prop id=\"24\" val=\"40\" /><prop id=\"19\" val=\"Title\" /><prop id=\"134\" val=\"1\" /></control>"
			+ "<control type=\"T\" id=\"3\" layer=\"1\" linked_parent=\"0\" container=\"0\" ><prop id=\"23\" val=\"300\" /><prop id=\"24\" val=\"40\" /><prop id=\"43\" val=\"0,1\" /><prop id=\"83\" val=\"A\" /><prop id=\"82\" val=\"10\" /></control></form>"
			+ "<taskTables><taskTable dataSourceIdentifier=\"1,1\" access=\"W\" /></taskTables>"
			+ "<links><link tableIndex=\"0\" id=\"-1\" key=\"0\" dir=\"A\" linkmode=\"W\" /></links><eventhandlers></eventhandlers></task></xml>";

	/** the engine's thread: the SQLite transaction a job opens stays with it */
	private static final ExecutorService ENGINE = Executors.newSingleThreadExecutor();

	/** runs the engine's job on its thread as the app does, while this thread is the phone's UI and opens the screens started */
	private static void onEngine(Runnable job) throws Exception {
		Future<?> done = ENGINE.submit(job);
		for (int i = 0; i < 500 && !done.isDone(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(CoreApplication.getInstance().currentActivity).getNextStartedActivity();
			if (next != null)
				Robolectric.buildActivity(EmptyWindow.class, next).setup();
			Thread.sleep(10);
		}
		assertTrue("the engine is blocked", done.isDone());
		done.get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** task 3 (TABLE) started on the engine's thread, its view in {@code view} */
	private Task openTable() throws Exception {
		return openTable(TABLE);
	}

	private Task openTable(String xml) throws Exception {
		task.getChunkReader().executeLocalUpdates(false, 'T', false); // ends the transaction of task 2's start on this thread
		MGData level = new MGData(1, MGDataRegistry.getInstance().getMGData(0), false);
		MGDataRegistry.getInstance().setMGDataAt(level, 1, true);
		ClientManager.getInstance().getTextBuffer().reset(xml.replace("><", ">\n<"));
		level.fillData(new ControlBinding());
		final Task table = level.getTask(0);
		onEngine(new Runnable() {
			public void run() {
				table.start(false, false, null, null, false);
			}
		});
		view = (DataView) table.getTableInfo();
		return opened = table;
	}

	private Task opened;

	/** task 3 ends on the engine's thread, which holds its transaction */
	@After
	public void closeTable() throws Exception {
		if (opened != null)
			onEngine(opened::abort);
	}

	/** a data control (combo box) of an offline task over its <SourceTable> COLORS: key 1 (CODE), display field 2 (NAME, in no key), link field 1 */
	@Test
	public void aDataControlComboShowsTheNamesOfItsTableAndStoresTheCodePicked() throws Exception {
		new RepositoryParser(("<DBHS><DataSource isn=\"3\" ctl=\"1\" name=\"COLORS\" location=\"LOCALDB\" flags=\"1028\" posType=\"R\">"
				+ "<Field number=\"1\" name=\"CODE\" type=\"4\" attr=\"N\" size=\"4\" length=\"9\" picture=\"9\"/>"
				+ "<Field number=\"2\" name=\"NAME\" type=\"3\" attr=\"A\" size=\"11\" length=\"10\" picture=\"10\"/>"
				+ "<Key number=\"1\" name=\"COLORS_CODE\" flags=\"0\"><Segment field=\"1\" flags=\"0\"/></Key></DataSource></DBHS>").getBytes(),
				ClientManager.getInstance().getLayoutCache().getDataSourceManager().getDataSourceDefinitions());
		sql("CREATE TABLE COLORS (CODE INT NOT NULL, NAME CHARACTER(11) NULL)");
		sql("INSERT INTO COLORS VALUES (1,'Red'),(2,'Green'),(3,'Blue')");
		Task combo = openTable(TABLE.replace("</form>", "<control type=\"D\" id=\"4\" data_ctrl=\"1\" ><SourceTable><DataSourceRef ctl_idx=\"1\" isn=\"3\" /></SourceTable>"
				+ "<prop id=\"43\" val=\"0,0\" /><prop id=\"83\" val=\"N\" /><prop id=\"82\" val=\"9\" /><prop id=\"445\" val=\"1\" /><prop id=\"443\" val=\"2\" /><prop id=\"444\" val=\"1\" /></control></form>"));
		com.torrazo.unipaas.management.gui.ControlProperty control = combo.getForm().getControl(3);
		assertEquals(List.of("Red", "Green", "Blue"), List.of(control.safeItemStrings()));
		NumericValue three = new NumericValue();
		three.setValue(3);
		assertEquals(three.getText(), control.toDisplayText("2")); // Blue's code goes to the field
	}

	/**
	 * two data-control combos, the first with no display field (443 0: no items yet) and the second over COLORS: the
	 * selection the engine sends to the first before its items doesn't stop the batch, the second's selection is shown
	 */
	@Test
	public void aSelectionBeforeAComboBoxsItemsLetsTheNextComboBoxShowItsSelection() throws Exception {
		new RepositoryParser(("<DBHS><DataSource isn=\"3\" ctl=\"1\" name=\"COLORS\" location=\"LOCALDB\" flags=\"1028\" posType=\"R\">"
				+ "<Field number=\"1\" name=\"CODE\" type=\"4\" attr=\"N\" size=\"4\" length=\"9\" picture=\"9\"/>"
				+ "<Field number=\"2\" name=\"NAME\" type=\"3\" attr=\"A\" size=\"11\" length=\"10\" picture=\"10\"/></DataSource></DBHS>").getBytes(),
				ClientManager.getInstance().getLayoutCache().getDataSourceManager().getDataSourceDefinitions());
		sql("CREATE TABLE COLORS (CODE INT NOT NULL, NAME CHARACTER(11) NULL)");
		sql("INSERT INTO COLORS VALUES (1,'Red'),(2,'Green')");
		String combo = "<control type=\"D\" id=\"4\" data_ctrl=\"1\" ><SourceTable><DataSourceRef ctl_idx=\"1\" isn=\"3\" /></SourceTable>"
				+ "<prop id=\"43\" val=\"0,0\" /><prop id=\"83\" val=\"N\" /><prop id=\"82\" val=\"9\" /><prop id=\"443\" val=\"0\" /></control>";
		BaseForm form = openTable(TABLE.replace("</form>", combo + combo.replace("id=\"4\"", "id=\"5\"").replace("val=\"0\"", "val=\"2\"") + "</form>")).getForm();
		MgComboBox second = (MgComboBox) ViewRegistry.getInstance().getAt(form.getControl(4), 0);
		assertEquals(List.of("Red", "Green"), List.of(second.items));
		onEngine(() -> { // as ControlProperty.refreshDisplayValue sends them
			WindowStyleHandler.getInstance().post(GuiEnums.ControlCommand.PROP_SET_SELECTION, form.getControl(3), 0, "0", null);
			WindowStyleHandler.getInstance().post(GuiEnums.ControlCommand.PROP_SET_SELECTION, form.getControl(4), 0, "1", null);
			PropertyDispatcher.flushEvents();
		});
		assertEquals(1, second.getSelectedItemPosition());
	}

	/** New (37) on the first record: the table still shows the records, with the new empty row below it; the text typed there is inserted at the commit */
	@Test
	public void aNewRecordsRowIsShownAmongTheRecordsAndKeepsTheTextTypedInIt() throws Exception {
		final Task table = openTable();
		final ControlNode title = (ControlNode) ((FormControl) table.getForm()).getControl(2);
		table.getForm().setVisibleRowCount(3); // as the table's list reports its page (2006)
		onEngine(() -> ClientManager.getInstance().getExecutor().handleInternalEvent(table, 37));
		ListView list = ((TableControl) ViewRegistry.getInstance().getAt(table.getForm().getTableControl(), 0)).getListView();
		list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 320, 400); // as the window lays the list out
		List<String> shown = new ArrayList<String>(); // each row's Title cell, null for a row without cells
		for (int i = 0; i < list.getChildCount(); i++)
			shown.add(((ViewGroup) list.getChildAt(i)).getChildCount() == 0 ? null : ((TextView) ((ViewGroup) list.getChildAt(i)).getChildAt(0)).getText().toString().trim());
		assertEquals(List.of("Alice", "", "Bob", "Carol"), shown); // before: no row showed a cell
		Runnable events = () -> ClientManager.getInstance().getExecutor().handleEvents(null, 0L);
		MGDataRegistry.getInstance().setCurrentIndex(1); // the table's window is the current one
		ClientManager.getInstance().getExecutor().dispatchItemEvent(title, 1, 2001, false); // a tap on the new row's cell
		onEngine(events);
		((com.torrazo.unipaas.gui.low.GuiControl) ViewRegistry.getInstance().getAt(title, 1)).setText("Dora");
		ClientManager.getInstance().getExecutor().dispatchItemEvent(title, 0, 2001, false); // leaves the new row
		onEngine(events);
		onEngine(() -> table.getChunkReader().executeLocalUpdates(false, 'T', false));
		assertEquals(List.of("Dora", "Alice", "Bob", "Carol"), table()); // its Id is 0
	}

	/** two records changed in one transaction, Down after each: the commit writes both */
	@Test
	public void twoRecordsChangedInOneTransactionAreBothWritten() throws Exception {
		final Task table = openTable();
		((Field) view.getField(1)).setValue("Alicia", false, true, true, false);
		onEngine(() -> ClientManager.getInstance().getExecutor().handleInternalEvent(table, 65));
		((Field) view.getField(1)).setValue("Bobby", false, true, true, false);
		onEngine(() -> ClientManager.getInstance().getExecutor().handleInternalEvent(table, 65));
		onEngine(() -> table.getChunkReader().executeLocalUpdates(false, 'T', false));
		assertEquals(List.of("Alicia", "Bobby", "Carol"), table());
	}

	/** text typed into a row's cell, then a tap on the same column in another row: the cell is left before its record, which holds the text */
	@Test
	public void textTypedInARowIsKeptWhenAnotherRowIsTapped() throws Exception {
		final Task table = openTable();
		final ControlNode title = typeAliciaInTheFirstRow(table);
		ClientManager.getInstance().getExecutor().dispatchItemEvent(title, 1, 2001, false);
		onEngine(() -> ClientManager.getInstance().getExecutor().handleEvents(null, 0L));
		onEngine(() -> table.getChunkReader().executeLocalUpdates(false, 'T', false));
		assertEquals(List.of("Alicia", "Bob", "Carol"), table());
	}

	/** text typed into a row's cell, then Back (Esc, a key of the form: the task's exit): the cell is left before the exit writes its record */
	@Test
	public void textTypedInARowIsWrittenWhenBackEndsTheTask() throws Exception {
		final Task table = openTable();
		typeAliciaInTheFirstRow(table);
		ClientManager.getInstance().getEventManager().loadDefaults(); // the keyboard map of the app's start: Esc exits (14)
		ClientManager.getInstance().getExecutor().processKey(table.getForm(), null, GuiEnums.KeyModifier.MODIFIER_NONE, 27, 0, 0, null, null, false, "-1", 2003); // FormEventHandler's BACK_PRESSED
		onEngine(() -> ClientManager.getInstance().getExecutor().handleEvents(null, 0L));
		assertEquals(List.of("Alicia", "Bob", "Carol"), table()); // before: Alice
	}

	/** Alice's ID changed to Bob's, then Back: the update is refused with one box, the task goes on with the key typed (before: it ended, the change lost) */
	@Test
	public void aRecordRefusedAtBackShowsItsBoxOnceAndTheTaskStays() throws Exception {
		final Task table = openTable();
		NumericValue id = new NumericValue();
		id.setValue(2);
		((Field) view.getField(0)).setValue(id.getText(), false, true, true, false);
		ClientManager.getInstance().getEventManager().loadDefaults(); // the keyboard map of the app's start: Esc exits (14)
		ClientManager.getInstance().getExecutor().processKey(table.getForm(), null, GuiEnums.KeyModifier.MODIFIER_NONE, 27, 0, 0, null, null, false, "-1", 2003); // FormEventHandler's BACK_PRESSED
		assertTrue(errorBox(() -> { onEngine(() -> ClientManager.getInstance().getExecutor().handleEvents(null, 0L)); return null; }).contains("Duplicate index key"));
		assertTrue(table.isReady()); // before: false, the task had ended
		assertEquals(id.getText(), ((Field) view.getField(0)).getValueText(false));
	}

	/** the empty table's row: the value typed into it is inserted into the table when the transaction commits */
	@Test
	public void theEmptyTablesRowIsInsertedWhenTheTransactionCommits() throws Exception {
		emptyTablesRowIsInserted(TABLE);
	}

	/** the same where an empty table is not allowed (463): its task goes to create mode at once (LocateController.checkInsertMode) */
	@Test
	public void theRowOfAnEmptyTableNotAllowedIsInsertedToo() throws Exception {
		emptyTablesRowIsInserted(TABLE.replace("<prop id=\"202\"", "<prop id=\"463\" val=\"0\" /><prop id=\"202\""));
	}

	private void emptyTablesRowIsInserted(String xml) throws Exception {
		sql("DELETE FROM NOTES");
		final Task table = openTable(xml);
		((Field) view.getField(1)).setValue("Dora", false, true, true, false);
		onEngine(() -> ClientManager.getInstance().getExecutor().handleInternalEvent(table, 1004));
		onEngine(() -> table.getChunkReader().executeLocalUpdates(false, 'T', false));
		assertEquals(List.of("Dora"), table());
	}

	/** the field Title shown in the table and in a text box below it: the view's refresh (295) shows the current record in both */
	@Test
	public void aFieldShownInTheTableAndOutsideItShowsTheRefreshedRecord() throws Exception {
		final Task table = openTable(TABLE.replace("</form>", "<control type=\"T\" id=\"4\" ><prop id=\"22\" val=\"450\" /><prop id=\"23\" val=\"300\" /><prop id=\"24\" val=\"40\" />"
				+ "<prop id=\"43\" val=\"0,1\" /><prop id=\"83\" val=\"A\" /><prop id=\"82\" val=\"10\" /></control></form>"));
		onEngine(() -> ClientManager.getInstance().getExecutor().handleInternalEvent(table, 295));
		assertEquals("Alice", ((ControlNode) table.getForm().getControl(3)).getText().trim());
	}

	/** View Refresh (295) after Bob, on row 2, was changed: the record is written before the view is read again, which keeps it current,
	 * and the table's refresh applies the cells' properties to that row; First (72) reads the view again, and each row shows its own record */
	@Test
	public void viewRefreshWritesTheChangedRecordFirst() throws Exception {
		final Task table = openTable();
		table.getForm().setVisibleRowCount(3); // as the table's list reports its page (2006)
		onEngine(() -> ClientManager.getInstance().getExecutor().handleInternalEvent(table, 65));
		((Field) view.getField(1)).setValue("Bobby", false, true, true, false);
		java.io.PrintStream stderr = System.err;
		java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream(); // what PropTable.applyFlags caught
		System.setErr(new java.io.PrintStream(printed, true));
		try {
			onEngine(() -> ClientManager.getInstance().getExecutor().handleInternalEvent(table, 295));
		} finally {
			System.setErr(stderr);
		}
		assertFalse(printed.toString(), printed.toString().contains("Exception")); // before: IndexOutOfBounds, Title's format kept one row
		assertEquals("Bobby", ((Field) view.getField(1)).getValueText(false).trim()); // before: Alice, the first record current
		assertEquals(List.of("Alice", "Bobby", "Carol"), records()); // the rows before it are read too
		onEngine(() -> ClientManager.getInstance().getExecutor().handleInternalEvent(table, 72));
		List<String> shown = new ArrayList<String>(); // each row's Title cell
		for (int row = 0; row < 3; row++)
			shown.add(((GuiControl) ViewRegistry.getInstance().getAt(table.getForm().getControl(2), row)).getText().trim());
		assertEquals(List.of("Alice", "Bobby", "Carol"), shown); // before: Alice, Alice, Bobby
		onEngine(() -> table.getChunkReader().executeLocalUpdates(false, 'T', false));
		assertEquals(List.of("Alice", "Bobby", "Carol"), table());
	}

	/** View Refresh (295) of a table whose page is one row and whose records are all read: each row shows its record again, as after
	 * the open (the list's scroll asks for no rows once the view holds its last record) */
	@Test
	public void viewRefreshBuildsTheRowsPastThePage() throws Exception {
		final Task table = openTable();
		table.getForm().setVisibleRowCount(1); // as the table's list reports its page (2006)
		onEngine(() -> ClientManager.getInstance().getExecutor().handleInternalEvent(table, 295));
		ListView list = ((TableControl) ViewRegistry.getInstance().getAt(table.getForm().getTableControl(), 0)).getListView();
		list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 320, 400); // as the window lays the list out, and a scroll shows the rows
		assertEquals(3, list.getChildCount());
		ViewGroup carol = (ViewGroup) list.getChildAt(2);
		assertEquals("Carol", carol.getChildCount() == 0 ? null : ((TextView) carol.getChildAt(0)).getText().toString().trim()); // before: null, no cells
	}

	/** View Refresh (295) on Bob, changed, below the page of one row, of a table whose records are all read: the row above it shows
	 * its record again when the list is scrolled back (r52) */
	@Test
	public void viewRefreshBelowThePageBuildsTheRowsAboveIt() throws Exception {
		assertEquals("Alice", firstRowAfterARefreshOn(1, "Bobby")); // before: null, no cells
	}

	/** the same on Carol, the view's last record: the refresh learns the view's end only when its page asks past Carol (r53) */
	@Test
	public void viewRefreshOnTheLastRecordBuildsTheRowsAboveIt() throws Exception {
		assertEquals("Alice", firstRowAfterARefreshOn(2, "Caroline")); // before: null, no cells
	}

	/** the first row's first cell (null: no cells) when the list is dragged back to its top after a View Refresh on the record moved to */
	private String firstRowAfterARefreshOn(int moves, String value) throws Exception {
		final Task table = openTable();
		table.getForm().setVisibleRowCount(1); // as the table's list reports its page (2006)
		for (int i = 0; i < moves; i++)
			onEngine(() -> ClientManager.getInstance().getExecutor().handleInternalEvent(table, 65));
		((Field) view.getField(1)).setValue(value, false, true, true, false); // the refresh keeps a changed record current
		onEngine(() -> ClientManager.getInstance().getExecutor().handleInternalEvent(table, 295));
		ListView list = ((TableControl) ViewRegistry.getInstance().getAt(table.getForm().getTableControl(), 0)).getListView();
		list.setSelection(0); // the list dragged back to its top
		list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 320, 400);
		ViewGroup first = (ViewGroup) list.getChildAt(0);
		return first.getChildCount() == 0 ? null : ((TextView) first.getChildAt(0)).getText().toString().trim();
	}

	/** the task's end (its stop) commits its transaction: the changed record is in the table */
	@Test
	public void theTasksEndCommitsItsTransaction() throws Exception {
		final Task table = openTable();
		((Field) view.getField(1)).setValue("Alicia", false, true, true, false);
		onEngine(() -> ClientManager.getInstance().getExecutor().handleInternalEvent(table, 1004));
		onEngine(() -> table.stop(true, false, false));
		assertEquals(List.of("Alicia", "Bob", "Carol"), table());
	}

	/** a tap on the header of a sortable column: the records come back sorted by the column's field, the header marks it; a second tap turns the order */
	@Test
	public void aTapOnAColumnHeaderSortsTheTableByTheColumnsField() throws Exception {
		final Task table = openTable();
		Runnable events = new Runnable() {
			public void run() {
				ClientManager.getInstance().getExecutor().handleEvents(null, 0L);
			}
		};
		View title = ((TableColumn) ViewRegistry.getInstance().get(((FormControl) table.getForm()).getControl(1))).getHeaderItem().getHeaderView();
		assertEquals(List.of("Alice", "Bob", "Carol"), records());
		title.performClick();
		onEngine(events);
		assertEquals(SortOrder.UP, ((TableHeaderItem) title).getSortOrder());
		title.performClick();
		onEngine(events);
		assertEquals(List.of("Carol", "Bob", "Alice"), records());
		assertEquals(SortOrder.DOWN, ((TableHeaderItem) title).getSortOrder());
	}

	/** Locate Next (internal event 165) of a local task goes to its own data view, not to the offline server: the records stay */
	@Test
	public void locateNextOfALocalTaskIsAnsweredByItsDataView() throws Exception {
		final Task table = openTable();
		onEngine(() -> ClientManager.getInstance().getExecutor().handleInternalEvent(table, 165));
		assertEquals(List.of("Alice", "Bob", "Carol"), records());
	}

	/** Locate a Record (122), Range of Records (123), Sort Records (125) of a local task: the offline server, which knows none of them, is not asked; the records stay */
	@Test
	public void locateRangeAndSortOfALocalTaskAreNotSentToTheOfflineServer() throws Exception {
		final Task table = openTable();
		for (int code : new int[] { 122, 123, 125 })
			onEngine(() -> ClientManager.getInstance().getExecutor().handleInternalEvent(table, code));
		assertEquals(List.of("Alice", "Bob", "Carol"), records());
	}

	/** Down (65) and End (73) in a form's table: the fields read the record moved to, and its row of the table is selected */
	@Test
	public void downAndEndShowTheRecordMovedToInItsRow() throws Exception {
		final Task table = openTable();
		FormControl form = (FormControl) table.getForm();
		onEngine(() -> ClientManager.getInstance().getExecutor().handleInternalEvent(table, 65));
		assertEquals("Bob", ((Field) view.getField(1)).getValueText(false).trim());
		assertEquals(1, form.getSelectedRow());
		onEngine(() -> ClientManager.getInstance().getExecutor().handleInternalEvent(table, 73));
		assertEquals("Carol", ((Field) view.getField(1)).getValueText(false).trim());
		assertEquals(2, form.getSelectedRow());
	}

	/** End (73) in a table of two rows on screen: the list scrolls to show the current record's row (Carol) at its bottom */
	@Test
	public void endScrollsTheTableToTheCurrentRecordsRow() throws Exception {
		final Task table = openTable(TABLE.replace("<prop id=\"24\" val=\"400\" />", "<prop id=\"24\" val=\"80\" />"));
		table.getForm().setVisibleRowCount(2); // as the table's list reports its page (2006)
		onEngine(() -> ClientManager.getInstance().getExecutor().handleInternalEvent(table, 73));
		TableControl tc = (TableControl) ViewRegistry.getInstance().getAt(table.getForm().getTableControl(), 0);
		tc.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY));
		tc.layout(0, 0, 320, 120); // as the window lays the table out
		ListView list = tc.getListView();
		assertEquals(1, list.getFirstVisiblePosition()); // before: 0 (Alice, Bob)
		assertEquals("Carol", ((TextView) ((ViewGroup) list.getChildAt(1)).getChildAt(0)).getText().toString().trim());
	}

	/** Rollback (387) after a record was changed and left: the view shows the records as the table holds them again */
	@Test
	public void rollbackShowsTheRecordsUndone() throws Exception {
		final Task table = openTable();
		((Field) view.getField(1)).setValue("Alicia", false, true, true, false);
		onEngine(() -> ClientManager.getInstance().getExecutor().handleInternalEvent(table, 65)); // Down: Alicia is written in the transaction
		onEngine(() -> ClientManager.getInstance().getExecutor().handleInternalEvent(table, 387));
		assertEquals(List.of("Alice", "Bob", "Carol"), records()); // before: Alicia, until a refresh
	}

	/** End (73), then a tap on the Title header: the first record in the new order is current, and the list scrolls back to its row */
	@Test
	public void aHeaderSortAfterEndScrollsTheTableToTheCurrentRecordsRow() throws Exception {
		final Task table = openTable(TABLE.replace("<prop id=\"24\" val=\"400\" />", "<prop id=\"24\" val=\"80\" />"));
		table.getForm().setVisibleRowCount(2); // as the table's list reports its page (2006)
		onEngine(() -> ClientManager.getInstance().getExecutor().handleInternalEvent(table, 73));
		((TableColumn) ViewRegistry.getInstance().get(((FormControl) table.getForm()).getControl(1))).getHeaderItem().getHeaderView().performClick();
		onEngine(() -> ClientManager.getInstance().getExecutor().handleEvents(null, 0L));
		TableControl tc = (TableControl) ViewRegistry.getInstance().getAt(table.getForm().getTableControl(), 0);
		tc.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY));
		tc.layout(0, 0, 320, 120); // as the window lays the table out
		assertEquals("Alice", ((Field) view.getField(1)).getValueText(false).trim());
		assertEquals(0, tc.getListView().getFirstVisiblePosition()); // before: 1 (Bob, Carol)
	}

	/** Delete (36) after moving: the record moved to goes, the next one (after the last: the one before) becomes current; the commit deletes both */
	@Test
	public void deleteAfterDownAndEndDeletesTheRecordMovedTo() throws Exception {
		final Task table = openTable();
		onEngine(() -> ClientManager.getInstance().getExecutor().handleInternalEvent(table, 65));
		onEngine(() -> ClientManager.getInstance().getExecutor().handleInternalEvent(table, 36));
		assertEquals(List.of("Alice", "Carol"), records());
		assertEquals("Carol", ((Field) view.getField(1)).getValueText(false).trim());
		onEngine(() -> ClientManager.getInstance().getExecutor().handleInternalEvent(table, 73));
		onEngine(() -> ClientManager.getInstance().getExecutor().handleInternalEvent(table, 36));
		assertEquals(List.of("Alice"), records());
		assertEquals("Alice", ((Field) view.getField(1)).getValueText(false).trim());
		onEngine(() -> table.getChunkReader().executeLocalUpdates(false, 'T', false));
		assertEquals(List.of("Alice"), table());
	}

	/** Cancel (33) after Alice's title was changed, then after Bob's: each record shows its own values again, Down writes nothing for
	 * Alice, and what is typed into Bob after his Cancel is written to him */
	@Test
	public void cancelGivesTheChangedRecordItsValuesBack() throws Exception {
		final Task table = openTable();
		((Field) view.getField(1)).setValue("Alicia", false, true, true, false);
		onEngine(() -> ClientManager.getInstance().getExecutor().handleInternalEvent(table, 33));
		assertEquals("Alice", ((Field) view.getField(1)).getValueText(false).trim()); // before: Alicia, written by Down
		onEngine(() -> ClientManager.getInstance().getExecutor().handleInternalEvent(table, 65));
		((Field) view.getField(1)).setValue("Bobby", false, true, true, false);
		onEngine(() -> ClientManager.getInstance().getExecutor().handleInternalEvent(table, 33));
		assertEquals("Bob", ((Field) view.getField(1)).getValueText(false).trim()); // before: Alice, the first Cancel's record
		((Field) view.getField(1)).setValue("Robert", false, true, true, false);
		onEngine(() -> ClientManager.getInstance().getExecutor().handleInternalEvent(table, 65));
		onEngine(() -> table.getChunkReader().executeLocalUpdates(false, 'T', false));
		assertEquals(List.of("Alice", "Robert", "Carol"), table());
	}

	/** Cancel on Alice, the record the open landed on, then Down, Up and Cancel again; the same after a View Refresh (295) landed on
	 * her: each Cancel gives her her own values back, and what is typed then is written to her */
	@Test
	public void cancelOnTheRecordTheOpenOrAViewRefreshLandedOnGivesItsValuesBack() throws Exception {
		final Task table = openTable();
		onEngine(table::enterFirstRecord); // the form's entry (FormControl.activate): Record Prefix of the record the open landed on
		for (final int refresh : new int[] { 0, 295 }) {
			if (refresh != 0)
				onEngine(() -> ClientManager.getInstance().getExecutor().handleInternalEvent(table, refresh));
			((Field) view.getField(1)).setValue("Alicia", false, true, true, false);
			for (final int code : new int[] { 33, 65, 64, 33 }) // Cancel, Down, Up, Cancel
				onEngine(() -> ClientManager.getInstance().getExecutor().handleInternalEvent(table, code));
			assertEquals("Alice", ((Field) view.getField(1)).getValueText(false).trim()); // before: Bob, copied into her row
		}
		((Field) view.getField(1)).setValue("Ali", false, true, true, false);
		onEngine(() -> ClientManager.getInstance().getExecutor().handleInternalEvent(table, 65));
		onEngine(() -> table.getChunkReader().executeLocalUpdates(false, 'T', false));
		assertEquals(List.of("Ali", "Bob", "Carol"), table());
	}

	/** Delete (36) of the last record: the table offers its empty row as when it opened empty (emptyTablesRowIsInserted types into that row) */
	@Test
	public void deletingTheLastRecordOffersTheEmptyTablesRow() throws Exception {
		sql("DELETE FROM NOTES WHERE ID > 1");
		final Task table = openTable();
		onEngine(() -> ClientManager.getInstance().getExecutor().handleInternalEvent(table, 36));
		assertEquals('C', table.getMode()); // before: no current record (the table's repaint threw)
	}

	/** a tap on the first row's Title cell (the table's window current), then Alicia typed there: the cell's control */
	private ControlNode typeAliciaInTheFirstRow(Task table) throws Exception {
		final ControlNode title = (ControlNode) ((FormControl) table.getForm()).getControl(2);
		MGDataRegistry.getInstance().setCurrentIndex(1); // the table's window is the current one
		ClientManager.getInstance().getExecutor().dispatchItemEvent(title, 0, 2001, false);
		onEngine(() -> ClientManager.getInstance().getExecutor().handleEvents(null, 0L));
		((com.torrazo.unipaas.gui.low.GuiControl) ViewRegistry.getInstance().getAt(title, 0)).setText("Alicia");
		return title;
	}

	/** the current record's ID set to the key given, then Down as the user's tap raises it: the Title of the record then current */
	private String downWithTheKey(Task table, int key) throws Exception {
		NumericValue id = new NumericValue();
		id.setValue(key);
		((Field) view.getField(0)).setValue(id.getText(), false, true, true, false);
		ClientManager.getInstance().getExecutor().addInternalEvent(table, 65);
		onEngine(() -> ClientManager.getInstance().getExecutor().handleEvents(null, 0L));
		return ((Field) view.getField(1)).getValueText(false).trim();
	}

	/** New (37) with Bob's key, then Down: the insert is refused with one box (a second blocks the engine), the new record stays; with its key corrected it is inserted */
	@Test
	public void aNewRecordWithADuplicateKeyStaysToBeCorrected() throws Exception {
		final Task table = openTable();
		onEngine(() -> ClientManager.getInstance().getExecutor().handleInternalEvent(table, 37));
		((Field) view.getField(1)).setValue("Dora", false, true, true, false);
		assertTrue(errorBox(() -> downWithTheKey(table, 2)).contains("Duplicate index key")); // before: StackOverflowError
		assertEquals("Dora", ((Field) view.getField(1)).getValueText(false).trim());
		assertEquals("Bob", downWithTheKey(table, 4));
		onEngine(() -> table.getChunkReader().executeLocalUpdates(false, 'T', false));
		assertEquals(List.of("Alice", "Bob", "Carol", "Dora"), table());
	}

	/** as in the stock program: the table filled after the task started on it empty (New enabled) and refreshed; Alice's ID changed to Bob's,
	 * then Down: the update is refused with one box, Alice stays current, and the table can still be edited (before: every control disabled) */
	@Test
	public void aChangedRecordWithADuplicateKeyShowsItsBoxOnceAndStays() throws Exception {
		sql("DELETE FROM NOTES");
		final Task table = openTable();
		onEngine(() -> sql("INSERT INTO NOTES VALUES (1,'Alice'),(2,'Bob')"));
		onEngine(() -> ClientManager.getInstance().getExecutor().handleInternalEvent(table, 295));
		MGDataRegistry.getInstance().setCurrentIndex(1); // the table's window is the current one
		ClientManager.getInstance().getExecutor().dispatchItemEvent((ControlNode) table.getForm().getControl(2), 0, 2001, false); // a tap on Alice
		onEngine(() -> ClientManager.getInstance().getExecutor().handleEvents(null, 0L));
		assertTrue(errorBox(() -> downWithTheKey(table, 2)).contains("Duplicate index key")); // before: the box again after each OK
		assertEquals("Alice", ((Field) view.getField(1)).getValueText(false).trim());
		assertTrue(((View) ViewRegistry.getInstance().getAt(table.getForm().getTableControl(), 0)).isEnabled());
	}
}
