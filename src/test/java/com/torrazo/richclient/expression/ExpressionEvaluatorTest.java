package com.torrazo.richclient.expression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.data.Task;
import com.torrazo.support.FieldTypes.FieldType;
import com.torrazo.unipaas.management.data.NumericValue;
import com.torrazo.unipaas.management.expression.ExpressionEvaluator.ExpressionValue;
import com.torrazo.unipaas.management.gui.FieldFormatter;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Compiled expressions (opcode, 4-byte header, operands; little-endian) evaluated by the client's evaluator. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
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

	private static byte[] node(int op, byte[]... parts) {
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

	private static byte[] int32(int n) {
		return new byte[] { (byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24) };
	}

	private static byte[] str(String s) {
		return node(3, int32(s.length()), s.getBytes(StandardCharsets.UTF_16LE), int32(0));
	}

	private static byte[] number(int op, int value) {
		NumericValue n = new NumericValue();
		n.setValue(value);
		return node(op, new byte[] { (byte) n.data.length }, n.data);
	}

	private static byte[] num(int value) {
		return number(5, value);
	}

	private static byte[] bool(boolean b) {
		return node(8, new byte[] { (byte) (b ? 1 : 0) });
	}

	private static final byte[] NULL = node(174);

	private static ExpressionValue eval(byte[] expression) {
		short[] tree = new short[expression.length];
		for (int i = 0; i < tree.length; i++)
			tree[i] = expression[i];
		return ExpressionEvaluator.evaluate(tree, FieldType.NONE, new Task());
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
}
