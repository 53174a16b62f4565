package com.torrazo.richclient.expression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.cache.Record;
import com.torrazo.richclient.data.Task;
import com.torrazo.support.FieldTypes.FieldType;
import com.torrazo.unipaas.management.data.NumericValue;
import com.torrazo.unipaas.management.expression.ExpressionEvaluator.ExpressionValue;
import com.torrazo.unipaas.management.gui.FieldFormatter;

import android.app.Activity;

import com.torrazo.core.CoreApplication;
import com.torrazo.richclient.communication.CacheManager;
import com.torrazo.richclient.connection.SilentConnectionHandler;
import com.torrazo.richclient.data.ControlBinding;
import com.torrazo.richclient.data.MGData;
import com.torrazo.richclient.data.MGDataRegistry;
import com.torrazo.richclient.event.SampleApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Compiled expressions (opcode, 4-byte header, operands; little-endian) evaluated by the client's evaluator; other tests build theirs with node, str and num. */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.torrazo.core.CoreApplication.class)
public class ExpressionEvaluatorTest {

	// the environment as the server sends it, read and installed as the client does
	@Before
	public void loadTheEnvironment() {
		ClientManager client = ClientManager.getInstance();
		client.getTextBuffer().reset("<env language=\"E\" thousands=\",\" decimalseparator=\".\" date=\"/\" time=\":\" datemode=\"E\" century=\"1950\" />");
		client.getStateManager().fillData();
		com.torrazo.unipaas.ClientManager.setEnvSettings(client.getStateManager());
		FieldFormatter.reset();
	}

	public static byte[] node(int op, byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(op & 0xFF);
		out.write(op >> 8);
		out.write(new byte[4], 0, 4);
		for (byte[] part : parts)
			out.write(part, 0, part.length);
		return out.toByteArray();
	}

	// an opcode whose arguments are a counted list
	private static byte[] list(int op, byte[]... args) {
		byte[][] parts = new byte[args.length + 1][];
		parts[0] = new byte[] { (byte) args.length };
		System.arraycopy(args, 0, parts, 1, args.length);
		return node(op, parts);
	}

	public static byte[] int32(int n) {
		return new byte[] { (byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24) };
	}

	public static byte[] str(String s) {
		return node(3, int32(s.length()), s.getBytes(StandardCharsets.UTF_16LE), int32(0));
	}

	private static byte[] number(int op, int value) {
		NumericValue n = new NumericValue();
		n.setValue(value);
		return node(op, new byte[] { (byte) n.data.length }, n.data);
	}

	public static byte[] num(int value) {
		return number(5, value);
	}

	private static byte[] bool(boolean b) {
		return node(8, new byte[] { (byte) (b ? 1 : 0) });
	}

	private static final byte[] NULL = node(174);

	private static ExpressionValue eval(byte[] expression) {
		return eval(expression, new Task());
	}

	public static ExpressionValue eval(byte[] expression, Task task) {
		short[] tree = new short[expression.length];
		for (int i = 0; i < tree.length; i++)
			tree[i] = expression[i];
		return ExpressionEvaluator.evaluate(tree, FieldType.NONE, task);
	}

	// a variable: generation (0 = this task) and its 1-based index
	public static byte[] field(int generation, int index) {
		return node(1, new byte[] { (byte) generation, (byte) (generation >> 8) }, int32(index));
	}

	private static String text(byte[] expression) {
		return eval(expression).getText();
	}

	private static int number(byte[] expression) {
		return eval(expression).getNumeric().toInt();
	}

	@Test
	public void stringFunctions() {
		// Upper(Trim('  ab ')) & 'c'
		assertEquals("ABc", text(node(34, node(85, node(40, str("  ab "))), str("c"))));
		// Mid('expression', 3, 4) and the position of 'pre'
		assertEquals("pres", text(node(35, str("expression"), num(3), num(4))));
		assertEquals(3, number(node(39, str("expression"), str("pre"))));
		// Join(',', 'a', NULL, 'b') leaves the null out
		assertEquals("a,b", text(list(598, str(","), str("a"), NULL, str("b"))));
		assertEquals("2", text(node(595, str("{\"a\":{\"b\":[1,2,3]}}"), str("a.b[1]"), str("none"))));
		assertEquals("none", text(node(603, str("<a><b>x</b></a>"), str("/a/c"), str("none"))));
		assertEquals("x", text(node(603, str("<a><b>x</b></a>"), str("/a/b"), str("none"))));
	}

	@Test
	public void numericFunctions() {
		// (7 + 5) * 3, 17 mod 5 and the sum of a list
		assertEquals(36, number(node(17, node(19, num(7), num(5)), num(3))));
		assertEquals(2, number(node(15, num(17), num(5))));
		assertEquals(10, number(list(602, num(1), num(2), NULL, num(7))));
	}

	@Test
	public void dateFunctions() {
		int serial = FieldFormatter.getInstance().dateToSerial(2024, 2, 25, 0, false);
		assertEquals(2024, number(node(111, number(6, serial))));
		// ten days after February 25th of a leap year is March 6th
		ExpressionValue later = eval(node(571, number(6, serial), num(10)));
		assertEquals(FieldType.DATE, later.getType());
		assertEquals(3, number(node(110, number(6, later.getNumeric().toInt()))));
		assertEquals(6, number(node(109, number(6, later.getNumeric().toInt()))));
	}

	@Test
	public void logicalFunctionsSkipTheBranchNotTaken() {
		// If(3 < 5, 'yes', 'no')
		assertEquals("yes", text(node(32, node(26, num(3), num(5)), str("yes"), str("no"))));
		assertEquals("no", text(node(32, node(28, num(3), num(5)), str("yes"), str("no"))));
		// False And <string>, True Or <number>: the right side is skipped, then the next node is read
		assertEquals("no", text(node(32, node(31, bool(false), str("ignored")), str("yes"), str("no"))));
		assertEquals("yes", text(node(32, node(30, bool(true), num(1)), str("yes"), str("no"))));
		assertFalse(eval(node(29, bool(true))).isBoolValue());
	}

	@Test
	public void comparisons() {
		assertTrue(eval(node(23, str("abc  "), str("abc"))).isBoolValue());
		assertTrue(eval(node(81, num(5), num(1), num(10))).isBoolValue());
		assertTrue(eval(list(462, num(3), num(1), num(2), num(3))).isBoolValue());
		assertEquals(9, number(list(80, num(4), num(9), num(2))));
	}

	@Test
	public void comparingWithNullGivesNull() {
		ExpressionValue res = eval(node(26, str("abc"), NULL));
		assertEquals(FieldType.BOOLEAN, res.getType());
		assertTrue(res.isValid());
		assertFalse(res.isBoolValue());
	}

	@Test
	public void callsAStaticMethodOfTheHostApp() {
		CoreApplication.getInstance().currentActivity = Robolectric.buildActivity(Activity.class).get();
		// CallJava('HostCode.repeat', 'A4A', 'ab', 3): a String and an int in, a String out
		assertEquals("ababab", text(list(645, str("HostCode.repeat"), str("A4A"), str("ab"), num(3))));
	}

	@Test
	public void clientFileFunctionsWorkInTheAppCache() throws Exception {
		File files = new File(CoreApplication.getInstance().getCacheDir(), "files");
		new File(files, "notes").mkdirs();
		Files.write(new File(files, "notes/a.txt").toPath(), "hello".getBytes(StandardCharsets.UTF_8));
		assertTrue(eval(node(612, str("Notes/A.txt"))).isBoolValue());
		assertEquals(5, number(node(614, str("notes/a.txt"))));
		// copy, rename, then out of the cache (read and write lower-case their paths, as the device's cache path is)
		assertTrue(eval(node(307, str("notes/a.txt"), str("notes/b.txt"))).isBoolValue());
		assertTrue(eval(node(306, str("notes/b.txt"), str("c.txt"))).isBoolValue());
		assertFalse(new File(files, "notes/b.txt").exists());
		String dir = Files.createTempDirectory("files").toString() + "/";
		assertTrue(eval(node(307, str("c.txt"), str(dir + "c.txt"))).isBoolValue());
		assertEquals("hello", text(node(615, str(dir + "c.txt"), bool(true))));
		assertTrue(eval(node(620, node(615, str(dir + "c.txt"), bool(false)), str(dir + "d.txt"))).isBoolValue());
		assertEquals("hello", new String(Files.readAllBytes(Paths.get(dir + "d.txt")), StandardCharsets.UTF_8));
	}

	@Test
	public void aTextFileWithAByteOrderMarkIsReadAsItsText() throws Exception {
		String dir = Files.createTempDirectory("files").toString() + "/";
		Files.write(Paths.get(dir + "bom.txt"), "\uFEFFh\u00e9llo".getBytes(StandardCharsets.UTF_8));
		assertEquals("h\u00e9llo", text(node(615, str(dir + "bom.txt"), bool(true))));
	}

	/** FileExist of a file in a missing folder makes no folder: the folder is missing still. */
	@Test
	public void aFileOfAMissingFolderIsReadWithoutMakingIt() {
		assertFalse(eval(node(612, str("reports\\jan.txt"))).isBoolValue());
		assertFalse(eval(node(612, str("reports"))).isBoolValue());
	}

	@Test
	public void variablesAndTaskInformation() throws Exception {
		Task task = new SampleApp("", "").controls;
		// Upper(Name): the task's first variable
		assertEquals("ALICE SMITH", eval(node(85, field(0, 1)), task).getText().trim());
		// VarSet('Code', 'XY0001') and the variable's new value (the picture's '-' is not stored)
		assertTrue(eval(node(562, str("Code"), str("XY0001")), task).isBoolValue());
		assertEquals("XY0001", eval(field(0, 2), task).getText());
		// VarAttr(8): the type of Amount
		assertEquals("N", eval(node(159, num(8)), task).getText());
		// the task (generation 0) and the main program above it (1): their markers, serial numbers and the program name
		assertEquals("C", eval(node(261, num(0)), task).getText());
		assertEquals("MC", eval(node(261, num(1)), task).getText());
		assertEquals(1, eval(node(636, num(1)), task).getNumeric().toInt());
		assertEquals("Controls", eval(node(543, num(0)), task).getText());
	}

	@Test
	public void currentRowFormTitleAndModifiedVariables() throws Exception {
		// task 2 with the server's property 457 (its form) and a handler of event 4 that updates Marked without undo
		SampleApp app = new SampleApp("\n <event eventtype=\"N\" desc=\"Mark\" />", "<handler id=\"5\" handledby=\"C\" scope=\"T\" >\n"
				+ " <event eventtype=\"U\" user=\"2,4\" />\n <oper type=\"9\" fld=\"0,6\" exp=\"1\" undo=\"N\" >\n </oper>\n</handler>\n"
				+ "</eventhandlers>\n<prop id=\"457\" val=\"2\" />\n<eventhandlers>\n");
		Task task = app.controls;
		// GetCurrRow(0) of a task whose records the server sends (db_view_rowidx), the form property, and Title() of a top task
		((Record) task.getTableInfo().getRecord()).setDbViewRowIdx(3);
		assertEquals(3, eval(node(242, num(0)), task).getNumeric().toInt());
		assertEquals(2, eval(node(539, num(0)), task).getNumeric().toInt());
		assertEquals("", eval(node(63), app.mgData.getTask(0)).getText());
		// VarMod(7): Marked is modified once the handler updated it
		assertFalse(eval(node(563, num(7)), task).isBoolValue());
		ClientManager.getInstance().getExecutor().handleEvent(app.userEvent(4), false);
		assertTrue(eval(node(563, num(7)), task).isBoolValue());
	}

	@Test
	public void userAndSessionFunctions() throws Exception {
		ClientManager client = ClientManager.getInstance();
		client.getTextBuffer().reset("<xml id=\"MGDATA\"><SessionID>5f2c0a</SessionID><userDetails userid=\"7\" username=\"Jane Roe\" userinfo=\"Sales\" />"
				+ "<userRights val=\"0,Orders;0,3\"/></xml>");
		MGData mgData = new MGData(0, null, false);
		MGDataRegistry.getInstance().setMGDataAt(mgData, 0, true);
		mgData.fillData(new ControlBinding());
		// User(0), User(1), User(2)
		assertEquals("7", text(node(55, num(0))));
		assertEquals("Jane Roe", text(node(55, num(1))));
		assertEquals("Sales", text(node(55, num(2))));
		// SessionId(), HasRight('Orders', FALSE), HasRight('Refunds', FALSE), HasPermission('Refunds')
		assertEquals("5f2c0a", text(node(630)));
		assertTrue(eval(node(275, str("Orders"), bool(false))).isBoolValue());
		assertFalse(eval(node(275, str("Refunds"), bool(false))).isBoolValue());
		assertFalse(eval(node(457, str("Refunds"))).isBoolValue());
		// ClientSessionSet('EnableCommunicationDialogs', FALSE): communication errors go unreported
		assertTrue(eval(node(309, str("EnableCommunicationDialogs"), bool(false))).isBoolValue());
		assertTrue(CacheManager.getInstance().getStore() instanceof SilentConnectionHandler);
	}

	@Test
	public void environmentSettings() {
		// INIPut and INIGet of a logical name and of system settings
		assertEquals(".", text(node(272, str("DecimalSeparator"))));
		assertTrue(eval(node(519, str("Date=-"), bool(false))).isBoolValue());
		assertEquals("-", text(node(272, str("Date"))));
		assertTrue(eval(node(519, str("[MAGIC_LOGICAL_NAMES]Photos=/sdcard/photos"), bool(false))).isBoolValue());
		assertEquals("/sdcard/photos", text(node(272, str("[MAGIC_LOGICAL_NAMES]Photos"))));
		assertTrue(eval(node(519, str("Terminal=7"), bool(false))).isBoolValue());
		assertEquals("7", text(node(272, str("Terminal"))));
		assertEquals(7, ClientManager.getInstance().getStateManager().getTerminal());
		assertTrue(eval(node(519, str("DecimalSeparator=\\,"), bool(false))).isBoolValue());
		assertEquals(',', ClientManager.getInstance().getStateManager().currentChar());
	}

	@Test
	public void iniPutOfANameWithoutAValueEmptiesIt() {
		assertTrue(eval(node(519, str("[MAGIC_LOGICAL_NAMES]Photos=/sdcard/photos"), bool(false))).isBoolValue());
		assertTrue(eval(node(519, str("[MAGIC_LOGICAL_NAMES]Photos"), bool(false))).isBoolValue());
		assertEquals("", text(node(272, str("[MAGIC_LOGICAL_NAMES]Photos"))));
	}

	@Test
	public void globalParametersAreSharedThroughTheServer() {
		// SetParam('Total', 42) and GetParam('TOTAL'); the change goes to the server with the next request
		assertTrue(eval(node(492, str("Total"), num(42))).isBoolValue());
		assertEquals(42, number(node(305, str("TOTAL"))));
		assertTrue(ClientManager.getInstance().getViewState().getChanges().contains("<param name=\"TOTAL\" attr=\"NUMERIC\""));
		// a parameter that another program set, as the server passes it on
		ClientManager.getInstance().getTextBuffer().reset("<xml id=\"MGDATA\"><globalParamChanges>"
				+ "<param name=\"owner\" attr=\"U\" len=7 value=\"0003Ann\" /></globalParamChanges></xml>");
		MGData mgData = new MGData(0, null, false);
		MGDataRegistry.getInstance().setMGDataAt(mgData, 0, true);
		mgData.fillData(new ControlBinding());
		assertEquals("Ann", text(node(305, str("Owner"))));
	}
}
