package com.torrazo.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.torrazo.core.CoreApplication;
import com.torrazo.richclient.data.command.CommitCommand;
import com.torrazo.richclient.data.command.DeleteCommand;
import com.torrazo.richclient.data.command.EditCommand;
import com.torrazo.richclient.data.command.ValueFactory;
import com.torrazo.richclient.datasource.definition.DataSourceDef;
import com.torrazo.richclient.datasource.definition.DataSourceId;
import com.torrazo.richclient.datasource.definition.DbField;
import com.torrazo.richclient.datasource.definition.FieldMeta;
import com.torrazo.richclient.j.d.connection.DbError;
import com.torrazo.richclient.j.d.model.AccessFlag;
import com.torrazo.richclient.j.d.model.ByteValue;
import com.torrazo.richclient.j.d.model.ErrorCode;
import com.torrazo.richclient.j.d.model.FieldValue;
import com.torrazo.richclient.j.d.model.FieldValueList;
import com.torrazo.richclient.j.d.model.Range;
import com.torrazo.richclient.j.d.model.RangeType;
import com.torrazo.richclient.j.d.model.RecordSet;
import com.torrazo.richclient.j.d.model.TransactionAction;
import com.torrazo.richclient.j.d.model.ViewSettings;
import com.torrazo.richclient.j.d.query.QueryRequest;
import com.torrazo.richclient.j.d.query.RequestMetadata;
import com.torrazo.richclient.offline.OfflineContext;
import com.torrazo.richclient.offline.schema.repository.Repository;
import com.torrazo.richclient.offline.schema.repository.RepositoryParser;
import com.torrazo.richclient.tablecommands.RenameCommand;
import com.torrazo.richclient.ClientManager;
import com.torrazo.sql.SqliteConstants.Sql3Type;
import com.torrazo.support.MagicConstants.AccessMode;
import com.torrazo.support.MagicConstants.FieldType;
import com.torrazo.support.MagicConstants.SortOrder;
import com.torrazo.unipaas.management.data.NumericValue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * Offline data runs real SQL on the device's SQLite: the data commands open a table described by the
 * repository (creating it), and insert, fetch, update and delete its records through the gateway.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CoreApplication.class)
public class LocalDatabaseTest {
	private static final String REPOSITORY = "<DBHS>"
			+ "<DataSource isn=\"%d\" ctl=\"1\" name=\"%s\" location=\"LOCALDB\" flags=\"1028\" posType=\"%s\" posKey=\"1\">"
			+ "<Field number=\"1\" name=\"ID\" type=\"4\" attr=\"N\" size=\"4\" length=\"9\"/>"
			+ "<Field number=\"2\" name=\"NAME\" type=\"3\" attr=\"A\" size=\"11\" length=\"10\" nullable=\"Y\"/>"
			+ "<Key number=\"1\" name=\"%s_ID\" flags=\"0\"><Segment field=\"1\" flags=\"0\"/></Key>"
			+ "</DataSource></DBHS>";

	private OfflineContext context;

	@Before
	public void setUp() {
		CoreApplication.getInstance().currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		context = ClientManager.getInstance().getLayoutCache();
		FieldMeta database = new FieldMeta();
		database.setLabel("LOCALDB");
		database.setDescription("local.db");
		database.setMaxLength(10); // the connection the transaction commands use
		context.getContext().getDataDefinitions().addDatabase("LOCALDB", database);
	}

	/** a table positioned by rowid */
	private DataSourceDef table(int isn, String name) {
		return table(isn, name, "R");
	}

	/** positionType 'R' for rowid, 'U' for the unique key */
	private DataSourceDef table(int isn, String name, String positionType) {
		Repository repository = new Repository();
		new RepositoryParser(String.format(REPOSITORY, isn, name, positionType, name).getBytes(), repository);
		return repository.findTable(new DataSourceId(isn, 1));
	}

	private QueryRequest open(DataSourceDef table) {
		assertTrue(ValueFactory.createStringOperation(table.getName(), table, AccessMode.WRITE, context).execute().isSuccess());
		ViewSettings record = new ViewSettings();
		record.dataSource = table;
		record.setColumns(table.fields);
		record.setColumnFlags(new ArrayList<Boolean>(List.of(true, true)));
		record.setKeyFlags(new ArrayList<Boolean>(List.of(false, false)));
		record.setSortOrder(SortOrder.ASCENDING);
		record.setFlag(AccessFlag.UPDATE);
		record.addAccess(AccessFlag.INSERT);
		record.addAccess(AccessFlag.DELETE);
		record.setPrimarySort(new ByteValue(true));
		record.setSecondarySort(new ByteValue(true));
		QueryRequest request = new QueryRequest();
		request.setHashValue(table.getDataSourceId().getDataSourceNumber());
		request.setRecord(record);
		RequestMetadata metadata = new RequestMetadata();
		metadata.setPrimaryKeys(new FieldValueList());
		metadata.setSortKeys(new FieldValueList());
		for (int i = 0; i < 2; i++) {
			metadata.getPrimaryKeys().add(new FieldValue());
			metadata.getSortKeys().add(new FieldValue());
		}
		request.setMetadata(metadata);
		assertTrue(ValueFactory.createReader(request, context).execute().isSuccess());
		return request;
	}

	private static String number(int value) {
		NumericValue number = new NumericValue();
		number.setValue(value);
		return number.getText();
	}

	private DbError insert(QueryRequest request, int id, String name) {
		request.getMetadata().getValues().setValue(0, number(id));
		request.getMetadata().getValues().setNull(0, false);
		request.getMetadata().getValues().setValue(1, name);
		request.getMetadata().getValues().setNull(1, false);
		return ValueFactory.createFilter(request, context).execute();
	}

	/** opens the cursor over the records whose id is in from..to (all when from is 0) */
	private void query(QueryRequest request, int from, int to) {
		request.getMetadata().setRanges(new ArrayList<Range>());
		if (from != 0) {
			Range range = new Range();
			range.getFrom().setType(RangeType.RANGE_PARAM);
			range.getFrom().getValue().setValue(number(from));
			range.getTo().setType(RangeType.RANGE_PARAM);
			range.getTo().getValue().setValue(number(to));
			request.getMetadata().getRanges().add(range);
		}
		assertTrue(ValueFactory.createGroup(request, context).execute().isSuccess());
	}

	/** the records the cursor fetches, as "id:name" */
	private List<String> fetchAll(QueryRequest request, int from, int to) {
		query(request, from, to);
		List<String> rows = new ArrayList<String>();
		DbError fetched;
		while ((fetched = ValueFactory.createJoin(request, context).execute()).isSuccess())
			rows.add(new NumericValue((String) request.getMetadata().getValues().getRawValue(0)).getIntValue() + ":"
					+ request.getMetadata().getValues().getRawValue(1).toString().trim());
		assertEquals(ErrorCode.NO_RECORD, fetched.getErrorCode());
		return rows;
	}

	private void fetchFirst(QueryRequest request, int id) {
		query(request, id, id);
		assertTrue(ValueFactory.createJoin(request, context).execute().isSuccess());
	}

	@Test
	public void writesFetchesUpdatesAndDeletesRecords() {
		QueryRequest request = open(table(1, "CUSTOMERS"));
		assertTrue(insert(request, 2, "Bob").isSuccess());
		assertTrue(insert(request, 1, "Alice").isSuccess());
		assertTrue(insert(request, 3, "Carol").isSuccess());
		assertEquals(List.of("2:Bob", "1:Alice", "3:Carol"), fetchAll(request, 0, 0));
		assertEquals(List.of("2:Bob", "1:Alice"), fetchAll(request, 1, 2));

		// a fetched record is updated, and another deleted, by its position
		fetchFirst(request, 2);
		request.getMetadata().getValues().setValue(1, "Robert");
		assertTrue(ValueFactory.createHandler(request, context, false).execute().isSuccess());
		fetchFirst(request, 3);
		DeleteCommand delete = new DeleteCommand();
		delete.setCursor(request);
		delete.setAppContext(context);
		assertTrue(delete.execute().isSuccess());
		assertEquals(List.of("2:Robert", "1:Alice"), fetchAll(request, 0, 0));
	}

	@Test
	public void rereadsARecordAndOpensAtItsKeyPosition() {
		QueryRequest request = open(table(6, "PLACES", "U"));
		insert(request, 2, "Bob");
		insert(request, 1, "Alice");
		insert(request, 3, "Carol");
		query(request, 0, 0);
		ValueFactory.createJoin(request, context).execute();
		ValueFactory.createJoin(request, context).execute();
		ByteValue bob = request.getRecord().getRecordKey().copy(); // the records come in key order
		ValueFactory.createJoin(request, context).execute();

		request.getRecord().setRecordKey(bob.copy());
		EditCommand edit = new EditCommand();
		edit.setCursor(request);
		edit.setAppContext(context);
		assertTrue(edit.execute().isSuccess());
		assertEquals("Bob", request.getMetadata().getValues().getRawValue(1).toString().trim());

		request.getRecord().setPrimarySort(bob);
		assertEquals(List.of("2:Bob", "3:Carol"), fetchAll(request, 0, 0));
	}

	@Test
	public void abortedTransactionLeavesNoRecordAndCommittedOneStays() {
		QueryRequest request = open(table(2, "ORDERS"));
		assertTrue(ValueFactory.createQueue(context).execute().isSuccess());
		assertTrue(insert(request, 1, "lost").isSuccess());
		CommitCommand abort = new CommitCommand(TransactionAction.ABORT);
		abort.setAppContext(context);
		assertTrue(abort.execute().isSuccess());
		assertEquals(List.of(), fetchAll(request, 0, 0));

		assertTrue(ValueFactory.createQueue(context).execute().isSuccess());
		assertTrue(insert(request, 2, "kept").isSuccess());
		assertTrue(ValueFactory.createBuffer(context).execute().isSuccess());
		assertEquals(List.of("2:kept"), fetchAll(request, 0, 0));
	}

	@Test
	public void duplicateKeyIsReportedAsSuch() {
		QueryRequest request = open(table(3, "ITEMS"));
		assertTrue(insert(request, 7, "first").isSuccess());
		DbError error = insert(request, 7, "again");
		assertEquals(ErrorCode.DUPLICATE_KEY, error.getErrorCode());
		assertEquals(List.of("7:first"), fetchAll(request, 0, 0));
	}

	@Test
	public void renamedTableKeepsItsRecords() throws Exception {
		DataSourceDef old = table(4, "OLDNAME");
		QueryRequest request = open(old);
		assertTrue(insert(request, 5, "five").isSuccess());
		ValueFactory.createWriter(request, context).execute();
		ValueFactory.createLiteralOperation(old, context).execute();

		new RenameCommand(old, table(5, "NEWNAME")).execute();
		assertEquals(List.of("5:five"), fetchAll(open(table(5, "NEWNAME")), 0, 0));
		assertEquals(ErrorCode.NOT_EXIST, ValueFactory.createNumberField("OLDNAME", old, context).execute().getErrorCode());
	}

	@Test
	public void timeColumnIsCopiedAsItsTime() {
		DataSourceDef table = table(7, "SHIFTS");
		DbField start = new DbField();
		start.setType(FieldType.TIME_STRING);
		start.setSize(6);
		ViewSettings record = new ViewSettings();
		record.dataSource = table;
		record.setColumns(new ArrayList<DbField>(List.of(table.fields.get(1), start)));
		RecordSet recordSet = new RecordSet(record);
		CursorHandler handler = new CursorHandler();
		handler.tableInfos.put(table, new ColumnInfo());
		Sqlda sqlda = new Sqlda(handler);
		sqlda.allocate(2);
		sqlda.sqlvars.get(0).minValue = "early";
		sqlda.sqlvars.get(1).sqlType = Sql3Type.SQL3TYPE_DBTIME;
		sqlda.sqlvars.get(1).minValue = "12:34:56.0000000"; // as the insert binds a time
		sqlda.copyToBuffer(recordSet);
		assertEquals("123456", recordSet.getValues().getRawValue(1));
	}
}
