package com.torrazo.richclient.expression;

import com.prirara.java.elemnts.StringHelper;
import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.CommandQueue;
import com.torrazo.richclient.argument.ValueListener;
import com.torrazo.richclient.commands.Command;
import com.torrazo.richclient.command.CommandFactory;
import com.torrazo.richclient.data.Task;
import com.torrazo.richclient.event.RtEvent;
import com.torrazo.richclient.files.Base64Codec;
import com.torrazo.support.FieldTypes.FieldType;
import com.torrazo.support.Logger;
import com.torrazo.support.MiscUtils;
import com.torrazo.markup.XmlCursor;
import com.torrazo.unipaas.management.data.NumericValue;
import com.torrazo.unipaas.management.data.RecordFieldCodec;
import com.torrazo.unipaas.management.data.VectorType;
import com.torrazo.unipaas.management.expression.ExpressionEvaluator.ExpressionValue;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * Server results arrive through onValue, which stores the raw text and the type that evaluation
 * later reads.
 */
public class Expression implements ValueListener {

	/**
	 * Result of evaluating the expression, including its type.
	 */
	public class ReturnValue {
		/**
		 * Result value of the expression, as string.
		 */
		public String text;

		/**
		 * Type of expression's result value.
		 */
		public FieldType type;

		protected ReturnValue(String text, FieldType type) {
			this.text = text;
			this.type = type;
		}
	}

	private int exprId;
	
	/**
	 * Last value type requested in a call to {@link #evaluate}.<br>
	 * Initial value: {@link FieldType#NONE}.
	 */
	private FieldType lastType;

	/**
	 * Default type. The type in which a server-computed expression result returns by default from the server.
	 */
	private FieldType defaultType;
	
	/**
	 * Value source command, recreated when the requested type changes.
	 */
	private Command valueSource;

	/**
	 * Command queue of the data view.
	 */
	private CommandQueue dataView;

	/**
	 * Compute by setting. Determines how the expression is evaluated.
	 */
	private char computeBy;
	
	/**
	 * Raw string of the Magic expression.
	 */
	String text;

	/**
	 * Always evaluates the bytes locally, whatever computeBy says.
	 */
	public boolean hasValue() {
        return ExpressionEvaluator.evaluateBoolean(bytes, owner);
    }

	/**
	 * Bytes of the Magic expression.
	 */
	private short[] bytes;
	private Task owner;

	/**
	 * The id stays -1 until an "id" element is read.
	 */
	protected Expression() {
		this.exprId = -1;
		this.lastType = FieldType.NONE;
		this.defaultType = FieldType.NONE;
		this.text = null;
	}

	/**
	 * Raw value of the expression, as returned from the server.
	 */
	private String rawValue;

	/**
	 * Evaluate this expression of the owner task.<br>
	 * If <code>isClientComputed()</code> then calculated locally else ask the server and wait for results to arrive from
	 * the command queue.
	 * @param type Expected type of the result.
	 * @param logicalID Logical id passed to the server evaluation command.
	 * @return Result of evaluating the expression, as string.
	 */
	public final String evaluate(FieldType type, int logicalID) {
		String res = null;
		
		if (isClientComputed()) {

			ExpressionValue result = ExpressionEvaluator.evaluate(bytes, type, owner);
			// When isValid() is true, only a DOTNET result yields text and the rest return null. A
			// BLOB requested as a vector is returned only in valid vector format. A vector is
			// dropped unless a vector or blob was requested.
			if(result.isValid()) {
				if(result.getType() == FieldType.DOTNET)
					res = result.toText();
			}
			else if (type == FieldType.BLOB_VECTOR && result.getType() == FieldType.BLOB) {
				if (VectorType.isValidFormat(result.getText())) {
					res = result.toText();
				}
			} else if (result.getType() == FieldType.BLOB_VECTOR
					&& (type != FieldType.BLOB_VECTOR && type != FieldType.BLOB))
				res = null;
			else
				res = result.toText();

		} else {// send to server for compute
			Task currTask = null;
			RtEvent currRtEvent = ClientManager.getInstance().getExecutor().getCurrentEvent();
			if (currRtEvent != null) {
				currTask = currRtEvent.getTaskOfEvent();
			}
			// logicalID is fixed into the command when it is created. A later call with the same
			// type reuses it, even with a different logicalID.
			if (type != lastType || valueSource == null) {// a new command is created when none exists or the requested type changes
				valueSource = CommandFactory.createEvaluateCommand(owner.getTaskId(), type, exprId, logicalID, currTask);
			}
			// rawValue is read right after dispatch, so the result is whatever onValue last
			// stored.
			ClientManager.getInstance().dispatchAction(dataView, valueSource, this, owner);
			// For blob types a single space means an empty value. Anything else is hex-decoded.
			res = (type == FieldType.BLOB || type == FieldType.BLOB_VECTOR) 
					? (rawValue != null && rawValue.equals(" ") ? "" : RecordFieldCodec.decodeHex(rawValue)) : rawValue;
		}
		lastType = type;
		return res;
	}

	/**
	 * Evaluate this expression of the owner task, and return value and type.<br>
	 * If <code>isClientComputed()</code> then calculated locally else ask the server and wait for results to arrive from
	 * the command queue.
	 * @param type Expected type of the result.
	 * @return Result of evaluating the expression.
	 */
	public final ExpressionValue evaluateResult(FieldType type) {
		ExpressionValue val;
		if (isClientComputed()) {
	
			val = ExpressionEvaluator.evaluate(bytes, type, owner);
		} else {// send to server for compute
			Task currTask = null;
			RtEvent currRtEvent = ClientManager.getInstance().getExecutor().getCurrentEvent();
			if (currRtEvent != null) {
				currTask = currRtEvent.getTaskOfEvent();
			}
			if (type != lastType || valueSource == null) {// a new command is created when none exists or the requested type changes
				valueSource = CommandFactory.createEvaluateCommand(owner.getTaskId(), type, exprId, 0, currTask);
			}
			ClientManager.getInstance().dispatchAction(dataView, valueSource, this, owner);
			String stringVal = (type == FieldType.BLOB || type == FieldType.BLOB_VECTOR) ? 
										(rawValue != null && rawValue.equals(" ") ? "" : RecordFieldCodec.decodeHex(rawValue)) : rawValue;
			boolean nullInd = stringVal == null;						
			// The command was built with NONE. The stored value is labelled with the type the
			// server last reported.
			if (type == FieldType.NONE)
				type = defaultType;
			val = new ExpressionValue(type, nullInd, stringVal);
		}
		lastType = type;
		return val;
	}
	
	/**
	 * Always requests NONE. On the server path the returned type is the last one reported through
	 * onValue.
	 */
	public final ReturnValue evaluateValue(int logicalID) {
		String valStr;
		FieldType retTypevalStr;
		FieldType type = FieldType.NONE;
		
		if(isClientComputed()) {
			ExpressionValue result = ExpressionEvaluator.evaluate(bytes, type, owner);
			valStr = result.isValid() && result.getType() != FieldType.DOTNET ? null : result.toText();
			retTypevalStr = result.getType();
		} else {
			valStr = evaluate(type, logicalID);
			retTypevalStr = defaultType;
		}
		return new ReturnValue(valStr, retTypevalStr);
	}

	/**
	 * Fills data from the cursor of the text buffer.<br>
	 * The function accepts the owner of the Expression object.
	 * @param task Task that owns that expression, used if no owner is set yet.
	 */
	protected final void fillData(Task task) {
		String tmpStr, elems;
		XmlCursor cursor = ClientManager.getInstance().getTextBuffer();
		// The element must close with "/>". If it does not, an error is logged and the cursor is
		// left where it was.
		int msgClosing = cursor.getText().indexOf("/>", cursor.getPosition());

		// An owner that is already set is kept; the task argument is used only when there is none.
		if (this.owner == null) {
			this.owner = task;
		}

		if (msgClosing == -1 || msgClosing >= cursor.getText().length()) {
			Logger.getInstance().errorWithTrace("in Command.FillData() out of string bounds");
			return;
		}

		tmpStr = cursor.readText(msgClosing);

		// Skip past the tag name
		ClientManager.getInstance().getTextBuffer().advance(tmpStr.indexOf("exp") + "exp".length());

		// Get message elements
		try {
			elems = cursor.readText(msgClosing);
			initElements(XmlCursor.splitTokens(elems, "\""));
			// The cursor moves past "/>" only if parsing succeeded. Exceptions are printed, not
			// rethrown.
			cursor.setPosition(msgClosing + "/>".length());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initElements(ArrayList<String> elems) throws UnsupportedEncodingException {
		int i;
		String element, value;

		// Tokens alternate name, value, so an odd count fails at i + 1.
		for (i = 0; i < elems.size(); i += 2) {
			element = elems.get(i);
			value = elems.get(i + 1);

			if (element.equals("val")) {
				// above depth 1 the value is parsed as hex byte pairs, otherwise it is decoded as text
				if (ClientManager.getInstance().getStateManager().getEncodingVersion() > 1) {
					buildByteArray(value);
				} else {
					bytes = MiscUtils.toShortArray(Base64Codec.encode(value).getBytes("ISO-8859-1"));
				}
			} else if (element.equals("id"))
				this.exprId = XmlCursor.parseInteger(value);
			else if (element.equals("compute_by"))
				this.computeBy = value.charAt(0);
			else
				Logger.getInstance().errorWithTrace(
						"There is no such tag in Expression.initElements class. Insert case to Expression.initElements for " + element);
		}
		// Only server-computed expressions need the data view. This relies on the owner being set
		// by fillData.
		if (!isClientComputed())
            dataView = owner.getTaskContainer().getDataItems();         
		
	}

	/**
	 * Converts the string representation of a Magic expression to a byte array, before passing it to the evaluator engine.
	 * @param exp Expression to convert
	 */
	private void buildByteArray(String exp) {
		// Null, empty or odd-length input is logged, and any earlier bytes are kept.
		if (exp == null || exp.length() == 0 || exp.length() % 2 != 0) {
			Logger.getInstance().errorWithTrace("in Expression.buildByteArray() expStr cannot be changed " + exp);
			return;
		}

		this.bytes = new short[exp.length() / 2];
		String sValue;
		// each pair of hex digits is one byte of the expression
		for (int i = 0; i < exp.length(); i += 2) {
			sValue = exp.substring(i, i + 2);
			// For example, "0A1F" parses to 10 and 31 before normalize.
			bytes[i / 2] = (short) NumericValue.normalize(StringHelper.parseRadix(sValue, 16));
		}
	}

	/**
	 * @return The ID of this expression
	 */
	public final int getId() {
		return this.exprId;
	}
	
	/**
	 * @return True if this expression is computed on the client's side
	 */
	private boolean isClientComputed() {
		return computeBy != 'S';
	}
	
	/**
	 * @return True if this expression is computed on the server's side
	 */
	protected boolean isServerComputed() {
		return computeBy == 'S';
	}
	
	/** @return the owner task of this expression. */
	public Task getOwner() {
		return owner;
	}
	
	@Override
	public void onValue(String value, FieldType type) {
		rawValue = value;
		defaultType = type;
	}
	
	@Override
	public String toString() {
		// For example, id 5 with no owner gives "{{Expression #{5} of {null}}}".
		return String.format("{{Expression #{%d} of {%s}}}",
				Integer.valueOf(exprId), owner);
	}
}
