package com.torrazo.richclient.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.data.ControlBinding;
import com.torrazo.richclient.data.MGData;
import com.torrazo.richclient.data.MGDataRegistry;
import com.torrazo.richclient.data.Task;
import com.torrazo.richclient.dataview.RecordDataView;
import com.torrazo.richclient.locate.rule.ColumnRule;
import com.torrazo.richclient.locate.rule.RuleError;
import com.torrazo.richclient.storage.sort.range.fields.ControlAdapter;
import com.torrazo.unipaas.management.data.NumericValue;
import com.torrazo.unipaas.management.data.RowOperation;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Records of a task's data view read from &lt;rec&gt;, their modes as they are sent back, and the user's range on a column. */
@RunWith(RobolectricTestRunner.class)
public class RecordRulesTest {

	// the values of the ten fields of the sample's "Controls" task, as the server sends them
	private static final String TAIL = "0007AB-12340001G0001M000CTab page two10"
			+ new String(new char[132]).replace('\0', 'A');

	private Task task;
	private DataView view;

	@Before
	public void loadSampleTask() throws Exception {
		String response = new String(Files.readAllBytes(Paths.get("stubs/server/app/initial.xml")), StandardCharsets.UTF_8);
		ClientManager client = ClientManager.getInstance(); // the services the client's start hands to the management layer
		com.torrazo.unipaas.ClientManager.setEnvSettings(client.getStateManager());
		com.torrazo.unipaas.ClientManager.setCommandProcessor(new com.torrazo.richclient.event.CommandProcessor());
		com.torrazo.unipaas.ClientManager.setDataStore(client.getTextBuffer());
		com.torrazo.unipaas.ClientManager.setGuiListener(MGDataRegistry.getInstance());
		MGData mgData = new MGData(0, null, false);
		MGDataRegistry.getInstance().setMGDataAt(mgData, 0, true);
		client.getTextBuffer().reset(response);
		mgData.fillData(new ControlBinding());
		task = mgData.getTask(1);
		view = (DataView) task.getTableInfo();
	}

	private Record parse(String rec) {
		ClientManager.getInstance().getTextBuffer().reset(rec);
		Record record = new Record(view);
		record.parseRecord();
		return record;
	}

	@Test
	public void aRecordTakesItsIdModeFlagsAndValuesFromTheRecTag() {
		Record rec = parse("<rec id=\"7\" mode=\"u\" modi=\"1\" flags=\"/.........\" val=\"0009Bob Jones" + TAIL + "\" />");

		assertEquals(7, rec.getId());
		assertEquals(RowOperation.UPDATE, rec.getCursor());
		assertTrue(rec.isModified());
		assertTrue(rec.isNull(0)); // '/' flags the field null
		assertFalse(rec.isNull(1));
		assertEquals("AB-1234", rec.getText(1).trim());
		assertEquals("Tab page two", rec.getText(4).trim());
		assertFalse(parse("<rec id=\"8\" flags=\"..........\" val=\"0009Bob Jones" + TAIL + "\" />").isModified());
	}

	@Test
	public void onlyChangedRecordsAreSentBackAndSendingResetsTheirMode() {
		Record rec = parse("<rec id=\"7\" flags=\"/.........\" val=\"0009Bob Jones" + TAIL + "\" />");
		StringBuilder sent = new StringBuilder();
		rec.writeRecordXml(sent, false, false);
		assertEquals("", sent.toString()); // unchanged: nothing to send

		rec.setMode(RowOperation.UPDATE);
		rec.setMode(RowOperation.INSERT); // an updated record stays updated
		assertEquals(RowOperation.UPDATE, rec.getCursor());
		rec.setMode(RowOperation.DELETE); // but may be deleted
		assertEquals(RowOperation.DELETE, rec.getCursor());
		rec.writeRecordXml(sent, false, false);
		assertTrue(sent.toString(), sent.toString().contains("<rec id=\"7\" mode=\"d\""));
		assertTrue(sent.toString(), sent.toString().contains("flags=\"01000000000000000000\""));
		assertEquals(RowOperation.NONE, rec.getCursor());

		Record inserted = parse("<rec id=\"9\" mode=\"i\" flags=\"..........\" val=\"0009Bob Jones" + TAIL + "\" />");
		inserted.setMode(RowOperation.DELETE); // a new record is not turned into a deletion
		assertEquals(RowOperation.INSERT, inserted.getCursor());
	}

	@Test
	public void aUserRangeOnAColumnAcceptsOnlyValuesWithinItsBounds() {
		RecordDataView local = task.getDataSender().getDataView();
		ColumnRule rule = new ColumnRule();
		rule.setContext(local.getRangeBuilder());
		ControlAdapter name = new ControlAdapter();
		name.setControl((Field) view.getField(0)); // "Alice Smith", a virtual field
		rule.setColumn(name);

		Task.Range range = new Task.Range();
		range.setFieldId(1);
		range.setMin("A");
		range.setMax("B");
		local.getRangeColumns().add(range);
		assertTrue(rule.checkRangeBounds().isRoot());

		range.setMax("Al");
		assertEquals(RuleError.RANGE_FAILED, rule.checkRangeBounds().getError());
		range.setMaxUnbounded(true); // an open bound is not checked
		assertTrue(rule.checkRangeBounds().isRoot());
		range.setMin("B");
		assertEquals(RuleError.RANGE_FAILED, rule.checkRangeBounds().getError());

		range.setFieldId(2); // a range on another column
		assertTrue(rule.checkRangeBounds().isRoot());

		ControlAdapter amount = new ControlAdapter();
		amount.setControl((Field) view.getField(7)); // "Amount", picture 6.2
		rule.setColumn(amount);
		view.getCurrRec().setFieldValue(7, NumericValue.fromDouble(2.5).getText(), false);
		amount.refresh();
		range.setFieldId(8); // a numeric value is compared with its fractions
		range.setMin(NumericValue.fromDouble(1).getText());
		range.setMax(NumericValue.fromDouble(2.4).getText());
		range.setMaxUnbounded(false);
		assertEquals(RuleError.RANGE_FAILED, rule.checkRangeBounds().getError());
		range.setMax(NumericValue.fromDouble(2.5).getText());
		assertTrue(rule.checkRangeBounds().isRoot());
	}

	@Test
	public void aFieldChangedAfterTheRecordIsSavedDiffersFromTheSavedRecord() {
		view.saveCurrAsSaved(); // as a task saves its record before its subforms are refreshed
		assertTrue(view.isSavedRecEqual(new int[] { 1 }));
		view.getCurrRec().setFieldValue(1, "ZZ-9999", false);
		assertFalse(view.isSavedRecEqual(new int[] { 1 })); // the subforms linked to field 1 are refreshed
	}
}
