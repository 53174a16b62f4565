/*
 * Evaluates expression operations against a context task and writes each result into one of the
 * ExpressionValue operands it is given. Most methods do one of two things before touching UI state
 * through ClientManager, PropertyDispatcher or a form. Some resolve a child task by index through
 * getControl and getChildAt. Others compare the context's instance id with getCurrentTask and then
 * work on that task's root panel. setValue, resetValue and setNumericValue set an output's type
 * and content together, and subclasses supply the current task, the control check and string
 * resolution. ExpressionValue is the mutable holder of type, flag and content that passes between
 * these methods.
 */
package com.torrazo.unipaas.management.expression;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.prirara.java.elemnts.StringHelper;
import com.torrazo.core.CoreApplication;
import com.torrazo.support.FieldTypes.FieldType;
import com.torrazo.support.StringUtils;
import com.torrazo.richclient.data.Task;
import com.torrazo.unipaas.ClientEventHub;
import com.torrazo.unipaas.ClientManager;
import com.torrazo.unipaas.PropertyDispatcher;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.gui.low.ImageUtils;
import com.torrazo.unipaas.management.data.DataField;
import com.torrazo.unipaas.management.data.NumericValue;
import com.torrazo.unipaas.management.gui.BaseForm;
import com.torrazo.unipaas.management.gui.ControlProperty;
import com.torrazo.unipaas.management.gui.FieldFormatter;
import com.torrazo.unipaas.management.gui.Picture;
import com.torrazo.unipaas.management.gui.ValidationDetails;
import com.torrazo.unipaas.management.task.TaskBase;
import com.torrazo.unipaas.management.task.TaskInfo;

import java.io.File;
import java.io.IOException;

import lombok.SneakyThrows;

public abstract class ExpressionEvaluator
{
  /**
   * Task whose default child is the base for every index lookup here; it must be set through
   * setContext before any method that dereferences it.
   */
  protected Task context;

  /**
   * The locked-control methods cast this result to Task, so a subclass must return a Task here.
   */
  protected abstract TaskInfo getCurrentTask();

  public Task getContext()
  {
    return context;
  }

  public void setContext(Task value)
  {
    context = value;
  }

  /**
   * Always leaves exc as numeric 0; ev's text is only used to look up a control by name on the
   * default child's run context.
   */
  protected void checkNumericTarget(ExpressionValue exc, ExpressionValue ev)
  {
    BaseForm form = ((Task) context.getDefaultChild()).getRunContext();
    if (form != null && form.getControlByName(ev.toText()) != null)
    {
    }

    setNumericValue(exc, 0, FieldType.NUMERIC);
  }

  /**
   * Maps typ 189 to 192 onto ClientManager click properties 0 to 3 and converts each from pixels
   * with the run-context form, passing true for 189 and 191 and false for 190 and 192. Any other
   * typ, or a default child with no run context, gives -1.
   */
  protected void evalFunctionKey(ExpressionValue exc, int typ) throws Exception
  {
    exc.setType(FieldType.NUMERIC);
    exc.setNumeric(new NumericValue());
    BaseForm form = ((Task) context.getDefaultChild()).getRunContext();
    int num;
    if (form != null)
    {
      switch (typ)
      {
        case 189:
          num = form.pixelsToUnits((long)ClientManager.getClickProp(0), true);
          break;
        case 190:
          num = form.pixelsToUnits((long)ClientManager.getClickProp(1), false);
          break;
        case 191:
          num = form.pixelsToUnits((long)ClientManager.getClickProp(2), true);
          break;
        case 192:
          num = form.pixelsToUnits((long)ClientManager.getClickProp(3), false);
          break;
        default:
          num = -1;
          break;
      }
    }
    else
      num = -1;

    exc.getNumeric().setValue(num);
  }

  /**
   * A null numeric in ev2 resets exc to an empty numeric. Otherwise ev2's value picks the control
   * task, and ev1's text plus attr go to ClientManager.getScrollPos.
   */
  protected void evalPosition(ExpressionValue exc, ExpressionValue ev1, ExpressionValue ev2, int attr)
  {
    if (ev2.getNumeric() == null)
      resetValue(exc, FieldType.NUMERIC);
    else
    {
      String fcs = StringUtils.truncateAt(ev1.getText(), ev1.getText().length());
      setNumericValue(exc, ClientManager.getScrollPos(getControl(ev2.getNumeric().getValue()), attr, fcs), FieldType.NUMERIC);
    }
  }

  /**
   * Returns the current form name. Then, when ev holds ALPHA or UNICODE text with its valid flag
   * unset, it passes that text to showDialogInternal and makes it the current name. Example:
   * current name "A" and ev text "B" give "A" in exc and leave "B" current.
   */
  protected void evalStringVar(ExpressionValue exc, ExpressionValue ev)
  {
    exc.setType(FieldType.UNICODE);
    exc.setText(ClientManager.getCurrentFormName());
    exc.setValid(false);

    if (((ev.getType() == FieldType.ALPHA) || (ev.getType() == FieldType.UNICODE)) && !ev.isValid())
    {
      String cs = ev.getText();
      ClientManager.showDialogInternal((Task) context.getDefaultChild(), cs, false);
      ClientManager.setCurrentFormName(cs);
    }
  }

  /**
   * Only a null numeric resets exc; otherwise exc ends as numeric 0.
   */
  protected void evalSetDefined(ExpressionValue exc, ExpressionValue ev)
  {
    if (ev.getNumeric() == null)
      resetValue(exc, FieldType.NUMERIC);
    else
    {
      int i = ev.getNumeric().getValue();
      TaskBase task = (TaskBase) context.getDefaultChild();
      // An index is accepted when it lies in 0 to getKind() - 1 or equals 500000, which getChildAt
      // maps to the default child itself.
      if ((i >= 0 && i < task.getKind()) || i == 500000)
      {
        BaseForm form = getControl(i).getRunContext();
        if (form != null && form.hasPlacementControl())
        {
        }
      }
      setNumericValue(exc, 0, FieldType.NUMERIC);
    }
  }

  /**
   * Converts ev's number to a CursorType and stores the boolean that PropertyDispatcher.setCursor
   * returns; a null numeric resets exc to false with the valid flag set.
   */
  protected void evalBoolProperty(ExpressionValue exc, ExpressionValue ev)
  {
    if (ev.getNumeric() == null)
      resetValue(exc, FieldType.BOOLEAN);
    else
    {
      exc.setBoolValue(PropertyDispatcher.setCursor(GuiEnums.CursorType.fromValue(ev.getNumeric().getValue())));
      exc.setType(FieldType.BOOLEAN);
    }
  }

  /**
   * The base version excludes nothing. evalScreenRelative consults it only for main-program
   * control tasks, so an override makes those tasks yield a null result there.
   */
  protected boolean isExcluded(TaskBase task)
  {
    return false;
  }

  /**
   * ev1 is the control index and ev2 a one-letter key X, Y, W or H, case-insensitive because it is
   * upper-cased. The result starts at 0 and keeps that value when ev1 is a non-empty 0, the index
   * is out of range, the key is longer than one character, or the key is another letter.
   */
  protected void evalScreenRelative(ExpressionValue exc, ExpressionValue ev1, ExpressionValue ev2)
  {
    if (ev1.getNumeric() == null || ev2.getText() == null)
    {
      resetValue(exc, FieldType.NUMERIC);
    }
    else
    {
      int i = ev1.getNumeric().getValue();
      setNumericValue(exc, 0, FieldType.NUMERIC);
      if (ev1.getNumeric().isEmpty() || i != 0)
      {
        int kArg1 = ev2.getText().length();
        Task task = (Task) context.getDefaultChild();
        boolean frmFound = i >= 0 && i < task.getKind() || i == 500000;

        if (frmFound && kArg1 == 1)
        {
          char ch = Character.toUpperCase(ev2.getText().charAt(0));
          TaskBase ctrlTask = getControl(i);
          // && binds tighter than ||, so the exclusion test applies only to main-program tasks;
          // each of the three cases sets the result to null instead of 0.
          if (ctrlTask == null || ctrlTask.getRunContext() == null || ctrlTask.isMainProgram() && isExcluded(ctrlTask))
            exc.getNumeric().setNull();
          else if (ch == 'X' || ch == 'Y' || ch == 'W' || ch == 'H')
          {
            int scrollPos = ClientManager.getScrollPosByKey(ctrlTask.getRunContext(), ch);
            exc.getNumeric().setValue(scrollPos);
          }
        }
      }
    }

  }

  /**
   * return true if the container that containing the origin of the cursor moves is on the selected level.
   */
  protected boolean isWindowCursorOn(int typ)
  {
    boolean result = false;
    Task task = (Task) context.getDefaultChild();

    // A default child without a run context answers false.
    if (task.getRunContext() != null)
    {
      // 193 maps to kind 3, 194 to kind 2 and any other typ to kind 1. Only kind 3 changes the
      // test, so kinds 1 and 2 both answer with isTopLevel; for example, typ 193 is true only when
      // the top-level form's selected row is 0.
      int cursorKind = typ == 194 ? 2 : typ == 193 ? 3 : 1;
      BaseForm form = task.getRunContext().findTopLevelForm();

      if (form != null)
        result = (cursorKind == 3 ? form.getSelectedRow() == 0 : form.isTopLevel());
    }

    return result;
  }

  /**
   * A null or empty clicked name yields an empty ALPHA string.
   */
  protected void evalCurrentText(ExpressionValue exc)
  {
    String txt = ClientManager.getClickedName();
    exc.setText(StringHelper.isNullOrEmpty(txt) ? "" : txt);
    exc.setType(FieldType.ALPHA);
  }

  /**
   * ev must carry a non-null numeric, because its value is read without a check. Index 500000
   * takes panel title 0 of the task from getControl, and an index below getKind() takes that panel
   * title of the default child. Anything else leaves the empty text set above.
   */
  protected void evalFieldText(ExpressionValue exc, ExpressionValue ev)
  {
    String cs;
    Task task = (Task) context.getDefaultChild();
    exc.setType(FieldType.ALPHA);
    exc.setText("");
    int i = ev.getNumeric().getValue();
    if (i == 500000)
    {
      TaskBase xi = getControl(i);
      if (xi != null)
        cs = xi.getPanelTitle(0);
      else
        cs = "";
    }
    else if (i < task.getKind())
      cs = task.getPanelTitle(i);
    else
      cs = "";
    if (!StringHelper.isNullOrEmpty(cs))
      exc.setText(cs);
  }

  /**
   * Treats ev as (value, picture) pairs and prints a pair only when both valid flags are unset and
   * the picture operand is ALPHA or UNICODE. A tab goes before every pair after the first
   * position, decided by index and not by what was printed earlier, and a CRLF always ends the
   * line. With an odd length the last element is ignored: length 5 handles pairs 0-1 and 2-3.
   */
  protected boolean printFields(ExpressionValue[] ev)
  {
    boolean result = true;
    for (int i = 0; i < ev.length - 1; i += 2)
    {
      if (!ev[i].isValid() && !ev[i + 1].isValid() && (ev[i + 1].getType() == FieldType.ALPHA || ev[i + 1].getType() == FieldType.UNICODE))
      {
        if (i > 0)
        {
          ClientManager.appendPendingInput("\t");
        }

        String txt = ev[i].toText();
        // The picture text, the value's own type and the context's program index build the Picture
        // that formatFieldBool applies.
        Picture pic = new Picture(ev[i + 1].getText(), ev[i].getType(), context.getProgramIndex());
        txt = FieldFormatter.getInstance().formatFieldBool(txt, null, pic, false,context.getProgramIndex(), false);
        ClientManager.appendPendingInput(txt);
      }
    }
    ClientManager.appendPendingInput("\r" + "\n");

    return result;
  }

  /**
   * Stores the boolean returned by ClientManager.flushPendingInput in a BOOLEAN output whose valid
   * flag is unset.
   */
  protected void setEmptyBoolean(ExpressionValue exc)
  {
    exc.setType(FieldType.BOOLEAN);
    exc.setValid(false);
    exc.setBoolValue(ClientManager.flushPendingInput());
  }

  /**
   * The valid flag is set only for a null or empty status text; a non-empty text keeps whatever
   * flag exc already had.
   */
  protected void setEmptyString(ExpressionValue exc)
  {
    exc.setType(FieldType.UNICODE);
    exc.setText(ClientManager.getStatusText());
    if (StringHelper.isNullOrEmpty(exc.getText()))
      exc.setValid(true);

  }

  /**
   * Returns the line index of the locked control, counted from 1.
   */
  protected void evalLineCount(ExpressionValue v1)
  {
    // Defaults to NUMERIC with a fresh NumericValue and the valid flag unset. That value is kept
    // unless the context is the current task and its root panel is both locked and auto-trimmed.
    v1.setType(FieldType.NUMERIC);
    v1.setValid(false);
    v1.setNumeric(new NumericValue());

    // Retrieve the current active task and compare it with the context task
    Task taskAdapter = (Task) this.getCurrentTask();
    // Comparing instance ids limits the locked-control lookup to the case where the evaluator's
    // own task is the current one.
    if (this.context.getInstanceId() == ((TaskBase) taskAdapter).getInstanceId())
    {
      // Retrieve the task control that is in the locked state
      ControlProperty tc = taskAdapter.getRootPanel();
      // getControlIndex is 0-based, so index 0 reports 1.
      if (tc != null && tc.isLocked() && tc.isAutoTrimmed())
        v1.getNumeric().setValue(ClientManager.getControlIndex(tc) + 1);
    }
  }

  /**
   * Delete the characters from the locked string if the locked object is AUTOTRIM
   */
  protected void evalStringDelete(ExpressionValue v1, ExpressionValue v2, ExpressionValue v3)
  {
    // v3 receives the deleted count; each early return leaves it as a fresh NumericValue with the
    // valid flag unset.
    v3.setType(FieldType.NUMERIC);
    v3.setValid(false);
    v3.setNumeric(new NumericValue());
    // If either operand has its valid flag set, the method returns before the positions are read.
    if (v1.isValid() || v2.isValid())
      return;

    // Retrieve the current active task and compare it with the context task
    Task task = (Task) this.getCurrentTask();
    if (this.context.getInstanceId() != task.getInstanceId())
      return;

    ControlProperty ctl = task.getRootPanel();
    int pos = v1.getNumeric().getValue();
    int num = v2.getNumeric().getValue();
    // A negative count deletes backwards, ending just before pos: pos 5 with num -3 becomes pos 2
    // and num 3.
    if (num < 0)
    {
      pos += num;
      num = -num;
    }
    // pos is 1-based, so a value of 0 or less, including one reached after the backward shift, or
    // a zero count, deletes nothing.
    if (ctl == null || pos <= 0 || num == 0)
      return;

    // Retrieve the task control that is in the locked state
    if (ctl.isLocked() && ctl.isAutoTrimmed())
    {
      String cs = ClientManager.getControlText(ctl);
      int sLen = cs.length();
      if (pos > sLen)
        return;

      // The count is clipped to the text end and pos becomes 0-based: text length 4, pos 3 and num
      // 5 give num 2 and start 2.
      if (pos + num - 1 > sLen)
        num = sLen - pos + 1;
      pos--;

      ClientManager.setControlValueRange(ctl, pos, num);
      v3.getNumeric().setValue(num);
    }
  }

  /**
   * set the selected item of the drop down list that match the selected text (on the locked control).
   */
  protected void evalContains(ExpressionValue v1, ExpressionValue res)
  {
    // The result stays false unless v1 has non-null text with its valid flag unset and the context
    // is the current task. The root panel must also be locked, auto-trimmed, editable and have a
    // list selection; then the result is what setSelectedText returns.
    res.setType(FieldType.BOOLEAN);
    res.setValid(false);
    res.setBoolValue(false);
    if (v1.isValid() || v1.getText() == null)
      return;

    Task task = (Task) this.getCurrentTask();
    if (this.context.getInstanceId() == task.getInstanceId())
    {
      ControlProperty ctl = task.getRootPanel();
      String sSearched = v1.getText();

      // Get the task control that is in the locked state
      if (ctl != null && ctl.isLocked() && ctl.isAutoTrimmed())
      {
        if (ctl.canEdit(false) && ctl.hasListSelection())
           res.setBoolValue(ClientManager.setSelectedText(ctl, sSearched));
      }
    }
  }

  /**
   * Get the selected part of locked string.
   */
  protected void evalSelection(ExpressionValue res)
  {
    // Starts as null text with the valid flag set. Only a non-empty selection on the locked
    // control of the current context task replaces the text and clears the flag.
    res.setType(FieldType.ALPHA);
    res.setValid(true);
    res.setText(null);

    Task task = (Task) this.getCurrentTask();
    if (this.context.getInstanceId() == task.getInstanceId())
    {
      ControlProperty ctl = task.getRootPanel();
      if (ctl != null && ctl.isLocked() && ctl.isAutoTrimmed())
      {
        String selText = ClientManager.getSelectedText(ctl);
         // if there is a selected text
        if (!StringHelper.isNullOrEmpty(selText))
        {
          res.setText(selText);
          res.setValid(false);
        }
        else
          res.setText(null);
      }
    }
  }

  /**
   * Set the value of the variable as the value of the locked control.
   * 
   * @param value
   *          the output
   */
  protected void evalFieldValue(ExpressionValue value)
  {
    ControlProperty tc = null;
    Task task = (Task) this.getCurrentTask();

    if (task != null)
      tc = task.getRootPanel();

    // Unlike the locked-control methods above, this one compares no instance ids and does not
    // check isLocked. A null current task or root panel, or a panel that is not auto-trimmed,
    // gives an empty ALPHA with the flag unset.
    if (tc != null && tc.isAutoTrimmed())
    {
      String text = ClientManager.getControlText(tc);
      // When the control is pending, its pending text is used in place of the committed text;
      // evalEditSet is what sets that pending flag.
      String valStr = tc.isPending() ? tc.getPendingText() : tc.getText();
      valStr = tc.toDisplayText(getDisplayValue(tc, valStr, text));
      if (tc.getControlType() == GuiEnums.ControlType.CTRL_TYPE_TEXT)
      {
      }

      valStr = tc.toDisplayText(valStr);
      // The output type follows the control's data type, and no picture is passed, so numeric text
      // is parsed by NumericValue(String).
      setValue(value, tc.getDataType(), valStr, null);
      // The valid flag mirrors isChanged on the control.
      value.setValid(tc.isChanged());
    }
    else
    { // there is no locked control.
      value.setType(FieldType.ALPHA);
      value.setText("");
      value.setValid(false);
    }
  }

  /**
   * if there is any control in autotrim mode, assign status.text into the locked control
   */
  protected void evalEditSet(ExpressionValue textValue, ExpressionValue result)
  {
    // the result is false by default
    result.setType(FieldType.BOOLEAN);

    ControlProperty tc = null;
    Task task = (Task) this.getCurrentTask();

    if (task != null)
      tc = task.getRootPanel();

    // Get the control that is in the locked state
    if (tc != null && tc.isAutoTrimmed())
    {
      // A NONE-typed operand is logged and reported false without touching the control.
      if (textValue.getType() == FieldType.NONE)
      {
        ClientEventHub.logDebug("ExpressionEvaluator.eval_op_editset() there is no such type of variable");

        // result is false by default
        result.setBoolValue(false);
      }
      else
      {
        // Writes the operand's text into the control's data field with the blank flag computed for
        // that text. The control is then marked pending, so evalFieldValue reads getPendingText.
        String cs = textValue.toText();
        tc.getDataField().updateRecords(cs, tc.isBlankFlag(cs), true);
        tc.setPending(true);

        // return true
        result.setBoolValue(true);
      }
    }
    else
    {
      // return false, as there is no locked control
      result.setBoolValue(false);
    }
  }

  // ------------------------------------------------------------------------
  // Noop Methods
  // ------------------------------------------------------------------------

  protected void evalNoop1(ExpressionValue op1, ExpressionValue op2)
  {
  }

  // ------------------------------------------------------------------------
  // End of Noop Methods
  // ------------------------------------------------------------------------

  protected void evalFieldExists(ExpressionValue ev1, ExpressionValue ev2, ExpressionValue ev3, ExpressionValue ev4)
  {
    ev4.setType(FieldType.BOOLEAN);
    ev4.setBoolValue(false);

    TaskBase task = getControl(ev3.getNumeric().getValue());
    if (task != null && task.getRunContext() != null)
    {
      int attr = ev2.getNumeric().getValue();

      String ctrlName = StringUtils.trimTrailingSpaces(ev1.getText());
      BaseForm form = task.getRunContext();
      // Whatever getControlByName returns, including no match, goes straight to checkControl, so
      // implementations decide that case.
      ControlProperty control = form.getControlByName(ctrlName);
      ev4.setBoolValue(checkControl(task, control, attr));

    }

  }

  /**
   * Subclass decision for evalFieldExists, given the control task, the control found by name and
   * the attribute code.
   */
  protected abstract boolean checkControl(TaskInfo ti, ControlProperty tc, int attr);
  
  /**
   * Writes only ev4, as an empty ALPHA string; the other operands are not read.
   */
  protected void setEmptyAlpha(ExpressionValue ev1, ExpressionValue ev2, ExpressionValue ev3, ExpressionValue ev4)
  {
    ev4.setType(FieldType.ALPHA);
    ev4.setText("");
  }

  /**
   * Resolves a child of the context task's default child. 500000 returns the default child itself,
   * an index below its getKind() returns getChild at that index, and a larger index returns null.
   * Example: with getKind() 3, index 2 gives child 2 and index 5 gives null.
   */
  public static TaskBase getChildAt(TaskBase contextTask, int crtIndx)
  {
    TaskBase ret = (TaskBase) contextTask.getDefaultChild();
    if (crtIndx != 500000)
      ret = (crtIndx < ret.getKind() ? (TaskBase) ret.getChild(crtIndx) : null);

    return ret;
  }

  /**
   * Instance shortcut for getChildAt on the context task.
   */
  protected TaskBase getControl(int index)
  {
    return ExpressionEvaluator.getChildAt(context, index);
  }

  /**
   * A new NumericValue is made on each call, so the output no longer shares a numeric with a value
   * it was copied from.
   */
  protected void setNumericValue(ExpressionValue exp, int val, FieldType type)
  {
    exp.setNumeric(new NumericValue());
    exp.getNumeric().setValue(val);
    exp.setType(type);
  }

  /**
   * initialize expression value
   */
  public void resetValue(ExpressionValue val, FieldType type)
  {
    // The valid flag is set for every type, but content is cleared only for the listed types; for
    // NONE and the others only type and flag change.
    val.setValid(true);
    val.setType(type);
    switch (type)
    {
      case BOOLEAN:
        val.setBoolValue(false);
        break;
      case ALPHA:
      case UNICODE:
        val.setText(null);
        break;
      case NUMERIC:
      case DATE:
      case TIME:
        val.setNumeric(null);
        break;
      default:
    }
  }

  /**
   * Runs the control's update validation on the pending and original text. When the details report
   * valid, the value is re-read from the data field, raw for BLOB_VECTOR and as a string
   * otherwise; if not, the details' own text is returned.
   */
  public String getDisplayValue(ControlProperty tc, String pend, String origTxt)
  {
    ValidationDetails contextDetails = tc.beginUpdate(pend, origTxt);
    contextDetails.copy();
    if (contextDetails.isValid())
    {
      DataField dataField = tc.getDataField();
      if (dataField.getType() == FieldType.BLOB_VECTOR)
        origTxt = dataField.getRawValue();
      else
        origTxt = dataField.getValueString();
    }
    else
      origTxt = contextDetails.getText();

    return origTxt;
  }

  /**
   * Text kinds store val, and BLOB kinds also set the blob flag. Numeric kinds parse val, using
   * the picture and the context's program index when pic is given, and a null val gives a null
   * numeric. BOOLEAN is FieldFormatter.isOne(val), and any other type, NONE included, goes through
   * resetValue and is logged.
   */
  public void setValue(ExpressionValue exp, FieldType type, String val, Picture pic)
  {
    switch (type)
    {
      case UNICODE:
      case ALPHA:
      case BLOB_VECTOR:
      case BLOB:
        exp.setType(type);
        exp.setText(val);
        if ((type == FieldType.BLOB) || (type == FieldType.BLOB_VECTOR))
          exp.setBlob(true);
        break;
      case DATE:
      case TIME:
      case NUMERIC:
        exp.setType(type);
        if (val == null)
          exp.setNumeric(null);
        else if (pic == null)
          exp.setNumeric(new NumericValue(val));
        else
          exp.setNumeric(new NumericValue(val, pic, context.getProgramIndex()));
        break;
      case BOOLEAN:
        exp.setType(type);
        exp.setBoolValue(FieldFormatter.isOne(val));
        break;
      case NONE:
      default:
        resetValue(exp, type);
        ClientEventHub.logDebug("ExpressionEvaluator.SetVal() there is no such type : " + type);

    }
  }

  /**
   * Null or empty text gives an empty string; otherwise the text goes through truncateAt with its
   * own length.
   */
  protected static String getStringValue(ExpressionValue expVal)
  {
    String retText = "";

    if (expVal.getText() != null)
    {
      long len = expVal.getText().length();

      if (len > 0)
        retText = StringUtils.truncateAt(expVal.getText(), (int) len);
    }

    return retText;
  }

  /**
   * Like getStringValue, but the length is capped at 260 and the result passes through the
   * subclass's resolveString; a 300-character text is cut at 260 before resolving.
   */
  protected String getStringLimited(ExpressionValue expVal)
  {
    String retText = "";
    if (expVal.getText() != null)
    {
      long len = Math.min(expVal.getText().length(), 260);
      if (len > 0)
      {
        retText = resolveString(StringUtils.truncateAt(expVal.getText(), (int) len));
      }
    }

    return retText;
  }

  /**
   * Subclass hook that getStringLimited applies to the truncated text.
   */
  protected abstract String resolveString(String string);

  protected void noopTyped(ExpressionValue exp, FieldType type)
  {
  }

  protected void noop4A(ExpressionValue ev1, ExpressionValue ev2, ExpressionValue ev3, ExpressionValue ev4)
  {
  }

  protected void noop4B(ExpressionValue ev1, ExpressionValue ev2, ExpressionValue ev3, ExpressionValue ev4)
  {
  }

  protected void noopArrA(ExpressionValue ret, ExpressionValue[] exp)
  {
  }

  protected void noopArrB(ExpressionValue ret, ExpressionValue[] exp)
  {
  }

  protected void noopArrC(ExpressionValue ret, ExpressionValue[] exp)
  {
  }

  protected void noopArrD(ExpressionValue ret, ExpressionValue[] exp)
  {
  }

  protected void noopArrE(ExpressionValue ret, ExpressionValue[] exp)
  {
  }

  protected void noop4C(ExpressionValue ev1, ExpressionValue ev2, ExpressionValue ev3, ExpressionValue ev4)
  {
  }

  protected void noop4D(ExpressionValue ev1, ExpressionValue ev2, ExpressionValue ev3, ExpressionValue ev4)
  {
  }

  protected void noopArrF(ExpressionValue ret, ExpressionValue[] exp)
  {
  }

  protected void noop3A(ExpressionValue ev1, ExpressionValue ev2, ExpressionValue ev3)
  {
  }

  protected void noop3B(ExpressionValue ev1, ExpressionValue ev2, ExpressionValue ev3)
  {
  }

  /**
   * exp takes every field of val by reference assignment, so both then hold the same NumericValue,
   * and a later setValue on one numeric shows in the other.
   */
  protected static void copyValue(ExpressionValue exp, ExpressionValue val)
  {
    exp.copyFrom(val);
  }

  protected void noop3C(ExpressionValue ev1, ExpressionValue ev2, ExpressionValue ev3)
  {
  }

  protected void noop3D(ExpressionValue ev1, ExpressionValue ev2, ExpressionValue ev3)
  {
  }

  protected void noop1A(ExpressionValue ev1)
  {
  }

  protected void noop1B(ExpressionValue ev1)
  {
  }

  public static void noop4E(ExpressionValue ev1, ExpressionValue ev2, ExpressionValue ev3, ExpressionValue ev4)
  {
  }

  public static void noop3G(ExpressionValue ev1, ExpressionValue ev2, ExpressionValue ev3)
  {
  }

  public static void noop3F(ExpressionValue ev1, ExpressionValue ev2, ExpressionValue ev3)
  {
  }

  /**
   * Replaces the numeric with a fresh NumericValue and sets the NUMERIC type, leaving the valid
   * flag and the other fields as they were.
   */
  public static void setNumericZero(ExpressionValue exp)
  {
    exp.setNumeric(new NumericValue());
    exp.setType(FieldType.NUMERIC);
  }

  public static void setNumericDefault(ExpressionValue exp)
  {
    exp.setNumeric(new NumericValue());
    exp.setType(FieldType.NUMERIC);
  }

  public static void noop3E(ExpressionValue ev1, ExpressionValue ev2, ExpressionValue ev3)
  {
  }

  /**
   * ev1 is the property index, and ev2 and ev3 are hex color strings. Each string shorter than 6
   * is left-padded with '0' to 6, then anything shorter than 8 is padded with 'F' to 8 before
   * base-16 parsing, so a 6- or 7-character string gets only the 'F' step. The padding is written
   * back into ev2 and ev3, so the caller sees the padded text.
   */
  protected void evalRgbCompare(ExpressionValue ev1, ExpressionValue ev2, ExpressionValue ev3, ExpressionValue ev4)
  {
    int propertyIndex = ev1.getNumeric().getValue();
    if (ev2.getText().length() < 6)
      ev2.setText(StringUtils.padLeft(ev2.getText(), 6, '0'));
    if (ev2.getText().length() < 8)
      ev2.setText(StringUtils.padLeft(ev2.getText(), 8, 'F'));

    if (ev3.getText().length() < 6)
      ev3.setText(StringUtils.padLeft(ev3.getText(), 6, '0'));
    if (ev3.getText().length() < 8)
      ev3.setText(StringUtils.padLeft(ev3.getText(), 8, 'F'));
    int color1 = StringHelper.parseRadix(ev2.getText(), 16);
    int color2 = StringHelper.parseRadix(ev3.getText(), 16);

    ev4.setType(FieldType.BOOLEAN);

    // ev4 holds whether setColors accepted the pair, and only then are the creator's root form
    // colors recalculated.
    boolean flg = ClientManager.getApplTable().setColors(propertyIndex, color1, color2);
    ev4.setBoolValue(flg);

    if (flg)
    {
      // Find the root container to consider also main form in run.
      BaseForm form = this.context.getCreator().getRunContext().getRootForm();
      if (form != null)
        form.recalculateColors();
    }
  }

  /**
   * ev1 to ev9 go unchanged, in order, to the environment's setFont. ev10 receives its result, and
   * a successful call makes the creator's root form recalculate fonts.
   */
  protected void evalSetBoolCall(ExpressionValue ev1, ExpressionValue ev2, ExpressionValue ev3, ExpressionValue ev4, ExpressionValue ev5, ExpressionValue ev6, ExpressionValue ev7, ExpressionValue ev8, ExpressionValue ev9, ExpressionValue ev10)
  {
    int anIndex = ev1.getNumeric().getValue();
    String prName = ev2.getText();
    int pIndex = ev3.getNumeric().getValue();
    int pArg1 = ev4.getNumeric().getValue();
    int pArg2 = ev5.getNumeric().getValue();
    boolean pArg3 = ev6.isBoolValue();
    boolean pArg4 = ev7.isBoolValue();
    boolean pArg5 = ev8.isBoolValue();
    boolean pArg6 = ev9.isBoolValue();

    ev10.setType(FieldType.BOOLEAN);
    boolean flg = ClientManager.getEnvironment().setFont(anIndex, prName, pIndex, pArg1, pArg2, pArg3, pArg4, pArg5, pArg6);
    ev10.setBoolValue(flg);

    if (flg)
    {
      // Find the root container to consider also main form in run.
      BaseForm form = this.context.getCreator().getRunContext().getRootForm();
      if (form != null)
        form.recalculateFonts();
    }
  }

  /**
   * ev1 selects the source path: 0 uses getSystemInfo, 1 uses getVersion, and anything else gives
   * no path and an empty ALPHA ev6. ev5 decides whether the path is resolved, falling back to the
   * raw path when resolution gives null or empty. The file is decoded, rotated by its stored
   * orientation, scaled with ev2, ev3 and ev4, and saved under the same name.
   */
  protected void evalPictureLoad(ExpressionValue ev1, ExpressionValue ev2, ExpressionValue ev3, ExpressionValue ev4, ExpressionValue ev5, ExpressionValue ev6)
      throws IOException, org.apache.sanselan.ImageReadException, org.apache.sanselan.ImageWriteException
  {

    String response = null;
    boolean resolveNeeded = ev5.isBoolValue();
    if (ev1.getNumeric().getValue() == 0)
      response = PropertyDispatcher.getSystemInfo();
    else if (ev1.getNumeric().getValue() == 1)
      response = PropertyDispatcher.getVersion();

    // ev6 is cleared before the early returns, so a missing path or a failed save still leaves a
    // defined empty result.
    ev6.setType(FieldType.ALPHA);
    ev6.setText("");

    if (response == null || response.equals(""))
      return;

    // The metadata step uses the unresolved path, before any name resolution.
    if (response != null)
      ImageUtils.openOrCreateMetadata(new File(response), 73);

    String fileName;
    if (!resolveNeeded)
      fileName = response;
    else
    {
      fileName = PropertyDispatcher.resolveName(response);
      if (fileName == null || fileName.equals(""))
        fileName = response;
    }

    // get the picture from the specified location
    Bitmap bmp = BitmapFactory.decodeFile(fileName);

    // rotate by the orientation of the original picture and resize
    boolean isSaved = ImageUtils.saveScaledJpeg(ImageUtils.applyExifOrientation(bmp, ImageUtils.readOrientation(fileName)), fileName, ev2.getNumeric().getValue(), ev3.getNumeric().getValue(), ev4.getNumeric().getValue());
    if (!isSaved)
      return;

    ev6.setText(fileName);
  }
  
  /**
  *
  * Displays a message dialog box with the given title and text
  *
  */
  protected void showDialogMessage(ExpressionValue pLabel, ExpressionValue pButtons, ExpressionValue pResponse)
  {
    pResponse.setType(FieldType.BOOLEAN);
    // The response is set to true before the call and never changed afterwards; pButtons' text is
    // passed as the second argument.
    pResponse.setBoolValue(true);

    String linesString = pLabel.getText();
    String buttonsString = pButtons.getText();

    CoreApplication.getInstance().settDialogTitleAndText(linesString, buttonsString);
  }

  // ------------------------------------------------------------------------------------------------------
  // Inner Classes
  // ------------------------------------------------------------------------------------------------------
  public static class ExpressionValue
  {
    /**
     * resetValue and reset set this flag alongside cleared contents, and several evaluators clear
     * it once they produce a value.
     */
    private boolean valid;

    private NumericValue numeric;

    private String text;

    private boolean boolValue;

    private boolean blob;

    /**
     * Among the initialize cases only NONE sets this flag; the no-argument constructor leaves it
     * false even though the type is NONE.
     */
    private boolean none;

    private DataField manager;

    private FieldType type;

    public final FieldType getType()
    {
      return type;
    }

    public final void setType(FieldType value)
    {
      type = value;
    }

    public final boolean isValid()
    {
      return valid;
    }

    public final void setValid(boolean value)
    {
      valid = value;
    }

    public final NumericValue getNumeric()
    {
      return numeric;
    }

    public final void setNumeric(NumericValue value)
    {
      numeric = value;
    }

    public final String getText()
    {
      return text;
    }

    public final void setText(String value)
    {
      text = value;
    }

    public final boolean isBoolValue()
    {
      return boolValue;
    }

    public final void setBoolValue(boolean value)
    {
      boolValue = value;
    }

    public final boolean isBlob()
    {
      return blob;
    }

    public final void setBlob(boolean value)
    {
      blob = value;
    }

    public final boolean isNone()
    {
      return none;
    }

    public final void setNone(boolean value)
    {
      none = value;
    }

    public final DataField getManager()
    {
      return manager;
    }

    public final void setManager(DataField value)
    {
      manager = value;
    }

    /**
     * Sets only the type and does not run initialize, so unlike reset() it leaves the none flag
     * false.
     */
    public ExpressionValue()
    {
      type = FieldType.NONE;
    }

    public ExpressionValue(FieldType aType, boolean aValid, String text)
    {
      initialize(aType, aValid, text);
    }

    /**
     * Copies field by field; numeric and manager end up as shared references, not duplicates.
     */
    public void copyFrom(ExpressionValue src)
    {
      type = src.getType();
      boolValue = src.boolValue;
      blob = src.blob;
      valid = src.valid;
      numeric = src.numeric;
      text = src.text;
      manager = src.manager;
      none = src.none;
    }

    /**
     * Runs initialize with NONE, valid flag set and null text, which clears every content field.
     */
    public void reset()
    {
      initialize(FieldType.NONE, true, null);
    }

    @SneakyThrows
    public void initialize(FieldType aType, boolean aValid, String aText)
    {
      type = aType;
      valid = aValid;
      switch (type)
      {
        case BOOLEAN:
          boolValue = ((aText != null) && (aText.equals("1")));
          break;
        case TIME:
        case DATE:
        case NUMERIC:
          // A null text gives a null numeric, not a NumericValue.
          numeric = (aText != null ? new NumericValue(aText) : null);
          break;
        case UNICODE:
        case ALPHA:
          text = aText;
          break;
        case BLOB:
        case BLOB_VECTOR:
          text = aText;
          blob = true;
          break;
        case DOTNET:
          text = aText;
          break;
        case NONE:
          boolValue = false;
          text = null;
          numeric = null;
          none = true;
          manager = null;
          blob = false;
          break;
        default:
          throw new Exception("in ExpVal.ExpVal() illegal attribute: '" + type + "'");
      }
    } // initialize()

    /**
     * TIME, DATE and NUMERIC need a non-null numeric, which resetValue and a null setValue do not
     * leave. NONE or any unlisted type returns a bracketed marker string instead of throwing.
     */
    public String toText()
    {
      String s;

      switch (type)
      {
        case BOOLEAN:
          s = (boolValue ? "1" : "0");
          break;
        case TIME:
        case DATE:
        case NUMERIC:
          s = numeric.toText();
          break;
        case UNICODE:
        case ALPHA:
        case BLOB:
        case BLOB_VECTOR:
          s = text;
          break;
        case DOTNET:
          s = text;
          break;
        default:
          s = "[illegal attribute: " + type + "]";
          break;
      }

      return s;
    } // toText()
  } // ExpressionValue class
}
