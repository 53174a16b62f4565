/*
 * Holds one task argument as a field reference ('F'), an expression ('E'), a captured value with
 * type and null flag ('V') or a skip marker ('X'), with kind 0 when unset. An argument is filled
 * from "kind,content" text by fillData, or snapshotted from another argument, an ExpressionValue,
 * a task entry index or a two-letter descriptor. applyTo writes the argument into a target field
 * through formatValue, and getValue returns its text. appendDescriptor serializes it behind a tag
 * such as "-N42" that parseDescriptor reads back. The copy constructor evaluates expressions and
 * reads fields at copy time, so the copy does not see later changes to them.
 */
package com.torrazo.richclient.argument;

import com.torrazo.richclient.cache.Field;
import com.torrazo.richclient.data.Task;
import com.torrazo.richclient.expression.Expression;
import com.torrazo.support.FieldTypes.FieldType;
import com.torrazo.support.FieldTypes.FieldTypeChecks;
import com.torrazo.support.Logger;
import com.torrazo.support.TextWidth;
import com.torrazo.support.StringUtils;
import com.torrazo.unipaas.ClientManager;
import com.torrazo.unipaas.management.data.BlobType;
import com.torrazo.unipaas.management.data.FieldBase;
import com.torrazo.unipaas.management.data.NumericValue;
import com.torrazo.unipaas.management.expression.ExpressionEvaluator.ExpressionValue;
import com.torrazo.unipaas.management.gui.FieldFormatter;
import com.torrazo.unipaas.management.gui.Picture;
import com.torrazo.unipaas.management.task.TaskBase;

/**
 * Argument of a task.
 */
public class Argument {

  /**
   * Selects which other fields matter: field for 'F', valueSource for 'E', and value, valueNull
   * and dataType for 'V'; every switch below keys off it.
   */
  private char kind;
  private Field field;
  private Expression valueSource;
  private boolean skip;
  /**
   * Cached text; for kinds 'F' and 'E', getValue overwrites it on each call.
   */
  private String value;
  private boolean valueNull;
  private FieldType dataType;

  /**
   * Kind 0 makes applyTo return without touching the target and getValue return null, until
   * fillData or a setter assigns a kind.
   */
  public Argument() {
    kind = 0;
    field = null;
    valueSource = null;
    skip = false;
  }

  public Argument(Field field) {
    this.field = field;
    kind = 'F';
    valueSource = null;
    skip = false;
  }

  /**
   * Snapshots the evaluated value: when isValid() is true the text is stored as null and valueNull
   * is set, otherwise toText() is kept.
   */
  protected Argument(ExpressionValue ev) {
    kind = 'V';
    field = null;
    valueSource = null;
    skip = false;
    value = !ev.isValid() ? ev.toText() : null;
    valueNull = (value == null);
    dataType = ev.getType();
  }

  protected Argument(Argument source) {
    kind = 'V';
    // kind is already 'V', so the switch only captures the source's current text, null flag and
    // type; a source of kind 'V' or 0 reaches the default and throws.
    switch (source.kind) {
      case 'E':
        Expression.ReturnValue exprValue =
            source.valueSource.evaluateValue(255);
        value = exprValue.text;
        dataType = exprValue.type;

        // in case the value is null insert the proper blob content
        valueNull = (value == null) ? true : false;
        // A null result is flagged and its text replaced by encodeNull, so blob types get a blob
        // prefix and other types an empty string.
        if (valueNull)
          value =
              encodeNull((exprValue.type == FieldType.BLOB || (exprValue.type == FieldType.BLOB_VECTOR)
                  ? true
                  : false));
        break;

      case 'F':
        value = source.field.getValueText(true);
        valueNull = source.field.isFlagSet();
        dataType = source.field.getFieldType();
        break;

      case 'X':
        // Only skip is set here; kind stays 'V' and no value is captured.
        skip = true;
        break;

      default:
        // sneakyThrow throws the checked Exception itself, so the outer throw is never reached; it
        // only lets the statement end the branch.
        throw sneakyThrow(new Exception("in Argument.Argument(): illegal source Argument type!"));
    }
  }

  public void fillData(String data, Task origin) {
    // data needs at least two characters, the kind letter and one separator, because content
    // starts at index 2; shorter input throws StringIndexOutOfBoundsException.
    kind = data.charAt(0); // retrieve type of argument

    String content = data.substring(2);
    switch (kind) {
      case 'F':
        // Content is two comma-separated integers passed to origin.getEntry; for example "F,3,7"
        // looks up getEntry(3, 7).
        String[] args = content.split(",");
        field =
            (Field) origin.getEntry(Integer.valueOf(args[0]).intValue(), Integer.valueOf(args[1])
                .intValue());
        break;
      case 'E':
        // For example "E,12" resolves expression id 12 in the origin task.
        valueSource = origin.getExpressionById(Integer.parseInt(content));
        break;
      case 'X':
        skip = true;
        break;

      default:
        // The unknown letter stays in kind, so applyTo later leaves targets unchanged and getValue
        // returns null.
        Logger.getInstance().errorWithTrace("in Argument.FillData() illegal type: " + data);
    }
  }

  public char getKind() {
    return kind;
  }

  public Field getField() {
    // Returns null for every kind but 'F', including arguments built by setFromIndex that still
    // hold a field reference.
    return kind == 'F' ? field : null;
  }

  public void applyTo(Field target) {
    boolean valueNullTemp = false;
    String valueTemp = null;

    switch (kind) {
      case 'F':
        // Converts the source field's text from its own type to the target's; the result counts as
        // null when isFlagSet() is true or the conversion yields null.
        valueTemp = formatValue(field.getValueText(true), field.getFieldType(), target.getFieldType());
        valueNullTemp = field.isFlagSet() || (valueTemp == null);
        break;

      case 'E':
        // The expression is evaluated using the target's type and size, not a stored type.
        valueTemp =
            valueSource.evaluate(target.getFieldType(), target.getSize());
        valueNullTemp = (valueTemp == null) ? true : false;

        // in case the value is null insert the proper blob content
        if (valueNullTemp)
          valueTemp =
              encodeNull(target.getFieldType() == FieldType.BLOB
                  || target.getFieldType() == FieldType.BLOB_VECTOR);
        break;

      case 'V':
        valueTemp = formatValue(value, dataType, target.getFieldType());
        valueNullTemp = valueNull || (valueTemp == null);
        break;

      default:
        // Kinds 'X', 0 and any unknown letter return here, so the target keeps its current value.
        return; // we do not want to update the target
    }

    target.loadFromRecord();
    // The target's task must be a TaskBase for this cast; its isShowOnLoad flag is passed through
    // to setValue.
    target
        .setValue(valueTemp, valueNullTemp, ((TaskBase) target.getTask()).isShowOnLoad(), false, true);
  }

  /**
   * Casts a value in a form of string to another data type in a form of string as well.
   * 
   * @param value
   * @param from
   *          type of the passed value
   * @param to
   *          type in which the value should be cast
   * @return cast value in a form of string, if converter can't perform the casting default value is
   *         returned
   */
  public static String formatValue(String value, FieldType from, FieldType to) {
    // The value passes through unchanged unless a case converts it; target types without a case,
    // such as BOOLEAN or BLOB_VECTOR, keep it as is.
    String result = value;
    boolean error = false;

    switch (to) {
    
      case BLOB:
        // ALPHA sources are encoded as UTF-8 and other character types as UTF-16LE; blob sources
        // are kept, and anything else falls back to the target's default.
        if (FieldTypeChecks.isCharacterType(from))
          result = BlobType.encodeBlob(value, from == FieldType.ALPHA ? BlobType.TYPE_UTF_8 : BlobType.TYPE_UTF_16LE);

        else if (!FieldTypeChecks.isBlobType(from))
          error = true;
        break;

      case ALPHA:
      case UNICODE:
        if (from == FieldType.BLOB) {
          // A BLOB source is decoded only when it is a valid blob; otherwise its raw text is
          // returned.
          result = BlobType.isValidBlob(value) ? BlobType.decodeBlob(value) : value;

        } else if (FieldTypeChecks.isCharacterType(from) == false)
          error = true;
        break;

      case NUMERIC:
      case DATE:
      case TIME:
        // Date, time and numeric sources are accepted with their text unchanged; any other source
        // yields the default.
        if (FieldTypeChecks.isDateTimeOrNumeric(from) == false)
          error = true;
        break;
    }

    if (error) {
      // A failed cast returns defaultValueFor(to) instead of the input text.
      result = FieldBase.defaultValueFor(to);
    }

    return result;
  }

  protected String getValue(FieldType type, int lengthHint) {
    // 'F' and 'E' refresh the cached value before returning it; type and lengthHint only affect
    // 'E'.
    switch (kind) {
      case 'F':
        value = field.getValueText(true);
        break;
      case 'E':
        value = valueSource.evaluate(type, lengthHint);
        if (value == null) {
          // Same null substitution as applyTo, keyed by the requested type.
          value =
              encodeNull((type == FieldType.BLOB || type == FieldType.BLOB_VECTOR ? true : false));
        }
        break;
      case 'V':
        // no need to do anything...
        break;
      default:
        return null;
    }
    return value;
  }

  protected void appendDescriptor(StringBuilder builder, boolean valueToClient) {
    String strVal = null;
    String desc, format = null;
    FieldType dataTypeTemp = FieldType.NONE;
    Picture picture = null;
    // This local shadows the field and starts true; only the branches below clear it.
    boolean valueNull = true;
    int programIndex = 0;
    
    // Skipped arguments append nothing, so ArgumentList.format leaves an empty entry between its
    // commas.
    if (!isSkip()) {
      switch (kind) {
        case 'E':
          Expression.ReturnValue expressionValue =
              valueSource.evaluateValue(2000);
          strVal = expressionValue.text;
          if (strVal != null) {
            dataTypeTemp = expressionValue.type;
            valueNull = false;
          }
          // The program index of the expression's owning task is passed to each Picture and to the
          // formatter.
          programIndex = valueSource.getOwner().getProgramIndex();
          break;
        case 'F':
          // A set flag on the field is treated as null and produces "-U".
          if (field.isFlagSet()) {
            strVal = null;
          } else {
            strVal = field.getValueText(false);
            dataTypeTemp = field.getFieldType();
            valueNull = false;
          }
          programIndex = field.getTask().getProgramIndex();
          break;

        case 'V':
          valueNull = this.valueNull;
          strVal = value;
          dataTypeTemp = dataType;
          break;

        case 'X':
          break;

        default:
          // Unset or unknown kinds are treated as non-null with type NONE, which no type case
          // below matches.
          valueNull = false;
          break;
      }

      // append descriptor
      if (valueNull)
        builder.append("-U");
      else {
        switch (dataTypeTemp) {
          case ALPHA:
          case UNICODE:
            // The picture width is the display width of the text itself.
            picture = new Picture(TextWidth.displayWidth(strVal) + "", dataTypeTemp, programIndex);
            format = "";
            builder.append("-C");
            break;

          case NUMERIC:
            NumericValue t1 = new NumericValue(strVal);
            NumericValue t2 = new NumericValue(strVal);
            // t1 is scaled to zero decimals, so equality with the untouched t2 means a whole
            // number. "42" becomes "-N42" while its formatted text has at most 9 characters. "3.5"
            // differs after scaling and is written as "-D" plus toDecimalString(). A whole number
            // longer than 9 characters also goes to "-D".
            t1.setScale(0);
            if (NumericValue.compare(t1, t2) == 0) {
              picture =
                  new Picture(TextWidth.displayWidth(strVal) + "", FieldType.ALPHA, programIndex);
              if (t2.format(picture).trim().length() <= 9)
                builder.append("-N" + t2.format(picture).trim());
              else
                builder.append("-D" + t2.toDecimalString());
            } else
              builder.append("-D" + t2.toDecimalString());
            break;

          case DATE:
            picture = new Picture(ClientManager.getDefaultText(), dataTypeTemp, programIndex);
            format = "";
            builder.append("-A");
            break;

          case TIME:
            picture = new Picture(ClientManager.getDefaultValue(), dataTypeTemp, programIndex);
            format = "";
            builder.append("-A");
            break;

          case BOOLEAN:
            picture = new Picture("5", dataTypeTemp, programIndex);
            format = "TRUE,FALSE";
            builder.append("-L");
            break;

          case BLOB:
            picture = new Picture("", dataTypeTemp, programIndex);
            format = "";
            // Kept when getContentType throws.
            char contentType = (char)0x20;
            try {
                contentType = BlobType.getContentType(strVal);
              } catch (Exception e) {
                // keep the default content type
              }
            // Blobs holding UTF-16LE or UTF-8 text are tagged "-C" like character data; other
            // blobs are tagged "-A".
            if (contentType == BlobType.TYPE_UTF_16LE || contentType == BlobType.TYPE_UTF_8)
              builder.append("-C");
            else
              builder.append("-A");
            break;

          case BLOB_VECTOR:
            picture = new Picture("", dataTypeTemp, programIndex);
            format = "";
            builder.append("-A");

            // wrap the blob-vector value with the hyper-args markers
            strVal = "MG_HYPER_ARGS" + BlobType.stripPrefix(strVal) + "MG_HYPER_ARGS";
            break;

        }

        // NUMERIC values already carry their text inside the tag. Other types get their formatted
        // text appended only when valueToClient is false; otherwise just the tag is written.
        if ((dataTypeTemp != FieldType.NUMERIC)) {

          desc =
              StringUtils.trimTrailingSpaces(FieldFormatter.getInstance().formatField(strVal,
                  format, picture, programIndex, false));
          if (valueToClient == false)
            builder.append(desc);
        }
      }
    }
  }

  public boolean isSkipped() {
    return isSkip();
  }

  public void setValueToField(Field target) {
    applyTo(target);
  }

  public boolean isSkip() {
    return skip;
  }

  public void setFromIndex(String index, TaskBase task) {
    // "Skip" only sets the flag and leaves kind as it was.
    if (index.equals("Skip"))
      skip = true;
    else {
      // The index is 1-based, so "3" reads task entry 2; non-numeric text throws
      // NumberFormatException.
      int ind = Integer.parseInt(index) - 1;
      // The field's text, null flag and type are copied now, so later changes to the field are not
      // seen; getField returns null because kind is 'V'.
      kind = 'V';
      field = (Field) task.getTaskEntry(ind);
      value = field.getValueText(true);
      valueNull = field.isFlagSet();
      dataType = field.getFieldType();
    }
  }

  protected void setValue(FieldType valueType, String strVal, boolean nullFlag) {
    dataType = valueType;
    value = strVal;
    valueNull = nullFlag;
    // A SKIP type turns the argument into a skip marker, but the value and null flag are still
    // stored.
    if (dataType == FieldType.SKIP) {
      kind = 'X';
      skip = true;
    } else {
      kind = 'V';
    }
  }

  private static String encodeNull(boolean isBlobOrVector) {
    // Blob types get a blob prefix built from '\0' followed by ";", so a null blob still carries a
    // prefix.
    return isBlobOrVector ? BlobType.buildPrefix('\0') + ";" : "";
  }

  /**
   * Parse a given string into the type and the argument; string should be in the format: "-Nnnnn" or
   * "-D12345678.12"
   * 
   * @param entry
   */
  public void parseDescriptor(String entry) {
    String strType = "";
    // kind becomes 'V' for every input.
    kind = 'V';
    // Entries shorter than two characters leave strType empty and fall to the ALPHA branch with
    // the whole entry as value.
    if (entry.length() >= 2)
      strType = entry.substring(0, 2); // the type is a two-byte string
    // Reads the tags written by appendDescriptor, but "-A" always maps to ALPHA, even when it was
    // written for a date, time or blob. "-N" and "-D" both give NUMERIC. For example "-N42" gives
    // NUMERIC "42", and "abc" gives ALPHA "abc".
    if (strType.equals("-A"))
      dataType = FieldType.ALPHA;
    else if (strType.equals("-C"))
      dataType = FieldType.UNICODE;
    else if (strType.equals("-N"))
      dataType = FieldType.NUMERIC;
    else if (strType.equals("-D"))
      dataType = FieldType.NUMERIC;
    else if (strType.equals("-L"))
      dataType = FieldType.BOOLEAN;
    else if (strType.equals("-U")) {
      dataType = FieldType.NONE;
      // Only "-U" sets valueNull; other tags leave it as it was, which is false on a new Argument.
      valueNull = true;
    }
    else {
      // not found, the returned type is alpha
      dataType = FieldType.ALPHA;
      value = entry;
      return; // done
    }
    // For "-U" alone the value becomes an empty string.
    value = entry.substring(2);
  }

  // rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is unchecked, so the checked exception is thrown without a throws clause at
    // the call site.
    throw (T) thrown;
  }
}
