/*
 * Turns key command codes into edits, caret moves and selection changes on a picture-formatted
 * control. handleKeyEvent reads the control's current selection range into an EditState and
 * dispatches on the command code. Commands with an entry in keyNames may instead be forwarded as
 * named key sequences through PropertyDispatcher. Editing routines work on a StringBuilder copy of
 * the control text held in the EditState, step over picture filler positions, write the result
 * back through applyText and then place the caret. The adjustOffset helpers convert between
 * character offsets and buffer positions when multi-byte text is active and the picture is
 * textual.
 */
package com.torrazo.unipaas.gui;

import com.prirara.java.elemnts.StringHelper;
import com.torrazo.support.DeviceInfo;
import com.torrazo.support.EscapeProcessor;
import com.torrazo.support.FieldTypes;
import com.torrazo.support.LabelKeys;
import com.torrazo.support.StringUtils;
import com.torrazo.support.TextWidth;
import com.torrazo.support.Totals;
import com.torrazo.support.MagicConstants.Priority;
import com.torrazo.unipaas.ClientManager;
import com.torrazo.unipaas.PropertyDispatcher;
import com.torrazo.unipaas.management.data.DataField;
import com.torrazo.unipaas.management.data.FieldBase;
import com.torrazo.unipaas.management.gui.ControlProperty;
import com.torrazo.unipaas.management.gui.FieldFormatter;
import com.torrazo.unipaas.management.gui.Picture;
import com.torrazo.unipaas.management.gui.ValidationDetails;
import com.torrazo.unipaas.management.task.TaskBase;

import java.util.Hashtable;

public class KeyEditHandler
{
  /**
   * Maps command codes to the key-sequence names that sendMappedKey forwards; it is filled once by
   * the constructor, and a code with no entry is never forwarded.
   */
  private Hashtable<Integer, String> keyNames = new Hashtable<Integer, String>();
  
  
	/**
	 * Tells the caller what to do after a key: keep editing, auto-skip (checkAutoSkip returns it
	 * when no non-filler position is left after the caret), or restart (returned only when a
	 * boolean picture's text validates).
	 */
	public enum EditResult
	{
	    EDIT_CONTINUE,
	    EDIT_AUTOSKIP,
	    EDIT_RESTART
	}

	/**
	 * Working state for a single key: the selection start and end, the command code, and a lazily
	 * loaded copy of the control text that the editing routines modify before writing it back.
	 */
	private class EditState
	{
	    private int start;
	    private int end;
	    private int command;
	    private StringBuilder text;
	    
	    public EditState(int start, int end, int command) {
	        this.start = start;
	        this.end = end;
	        this.command = command;
	        // Null means the text has not been loaded yet; insertText, deleteChar, pasteText and
	        // insertSeparator load it from getText on demand, and initTextIfNeeded may replace it
	        // with a formatted empty value.
	        this.text = null;
	    }
	}

	public KeyEditHandler() {
	  initKeyNames();
	}
	
	private void addKeyName(int keyCode, String name)
  {
    keyNames.put(keyCode, name);
  }

  private String getKeyName(int keyCode)
  {
    return keyNames.get(keyCode);
  }

  /**
   * These codes match the case labels in handleKeyEvent for the keys that are forwarded when
   * isProp71Set is true, and 239, 240 and 61 are also forwarded for rich-edit controls by
   * copySelection, pasteText and insertSeparator.
   */
  private void initKeyNames()
  {
    addKeyName(44, "{RIGHT}");
    addKeyName(43, "{LEFT}");
    addKeyName(49, "{UP}");
    addKeyName(50, "{DOWN}");
    addKeyName(59, "{DELETE}");
    addKeyName(60, "{BACKSPACE}");
    addKeyName(51, "{PGUP}");
    addKeyName(52, "{PGDN}");
    addKeyName(61, "{ENTER}");
    addKeyName(239, "^(C)");
    addKeyName(240, "^(V)");
  }
	
	/*
	 * handles keyboard event for current control
	 * cmd - command (key code)
	 * text - (may be null) text to add to the current control content
	 */
	public KeyEditHandler.EditResult handleKeyEvent(ControlProperty currCtrl, int cmd, String text, Totals totals)
	{
	    KeyEditHandler.EditResult result = EditResult.EDIT_CONTINUE;
      KeyEditHandler.EditState editState;

      // With a control, the edit state starts from its current selection (x as start, y as end),
      // and the control's manager is activated and onAfterLoad runs before any edit takes place.
      if (currCtrl != null) {
	      IntPoint range = ClientManager.getControlRange(currCtrl);
	      editState = new EditState(range.x, range.y, cmd);
	      ClientManager.activate(currCtrl.getManager());
        currCtrl.onAfterLoad();
      } else {
        // Without a control the selection is taken as empty at position 0.
        editState = new EditState(0, 0, cmd);
      }

      switch (cmd) {
        case 1: // insert text at caret location
          // For Korean input with totals supplied, the character goes to dispatchHandler instead
          // of insertText, and the result stays EDIT_CONTINUE.
          if (TextWidth.isKorean() && totals != null) {
            dispatchHandler(currCtrl, editState, totals);
            break;
          }
          result = insertText(currCtrl, editState, text);
          break;
        case 4:
          // Cases 4 and 5 keep the selection start and move its end one position left or right;
          // for example, a selection of 3..5 becomes 3..4 or 3..6.
          result = setSelection(currCtrl, editState.start, editState.end - 1);
          break;
        case 5:
          result = setSelection(currCtrl, editState.start, editState.end + 1);
          break;
        case 6:
          // Case 6 selects from the beginning of the text up to the current start, and case 7
          // passes -1 as the end, unchanged, to setControlValues.
          result = setSelection(currCtrl, 0, editState.start);
          break;
        case 7:
          result = setSelection(currCtrl, editState.start, -1);
          break;
        case 9:
        case 57: // move caret to the beginning
            result = handleHome(currCtrl);
            break;      
        case 10:
        case 58: // move caret to the end
            result = moveToEnd(currCtrl);  
            break;      
        case 11: // ^X
          result = cutSelection(currCtrl, editState);
          break;
        case 44: // right
          // When isProp71Set is true, arrow, delete and backspace keys are forwarded as named key
          // sequences rather than edited here.
          if (currCtrl.isProp71Set())
            result = sendMappedKey(currCtrl, cmd);
          else
            result = moveCursorRight(currCtrl, editState);
          break;
        case 43: // left
            if (currCtrl.isProp71Set())
              result = sendMappedKey(currCtrl, cmd);
            else
              result = moveCursorLeft(currCtrl, editState);  
        	break;
        case 49: // up
        case 50: // down
            result = sendMappedKey(currCtrl, cmd);
            break;
        case 51: // page up
        case 52: // page down
            // Page keys act only when isProp71Set is true; otherwise nothing happens and the
            // result stays EDIT_CONTINUE.
            if (currCtrl.isProp71Set()) {
              result = sendMappedKey(currCtrl, cmd);
            }            
            break;  
        case 59: // delete
          if (currCtrl.isProp71Set())
            result = sendMappedKey(currCtrl, cmd);
          else
            result = deleteChar(currCtrl, editState, true);
          break;          
        case 60: // backspace
          if (currCtrl.isProp71Set())
            result = sendMappedKey(currCtrl, cmd);
          else
            result = deleteChar(currCtrl, editState, false);
          break;
        case 61: // enter
          result = insertSeparator(currCtrl, editState);
          break;
        case 239: // ^C
          result = copySelection(currCtrl);
          break;
        case 240: // ^V
          result = pasteClipboard(currCtrl, editState);
          break;
        case 286:
        	  result = resetSelection(currCtrl);
          break;
        case 410:
          result = selectAll(currCtrl, editState);
          break;
        default:
          break;
      }

      return result;
	}

	private EditResult sendMappedKey(ControlProperty ctrl, int cmd)
	{
		// A code without a name in keyNames sends nothing; either way the result is EDIT_CONTINUE.
		String keyName = getKeyName(cmd);
		EditResult result = EditResult.EDIT_CONTINUE;

		if (keyName != null)
		{
		    // The key name is sent against the control's current row.
		    PropertyDispatcher.sendKeys(ctrl, ctrl.getCurrentRow(true), keyName, false);
		}

		return result;
	}

	/**
	 * Every text edit ends here: the text is written, the control is marked pending, which makes
	 * initTextIfNeeded skip its null-display test on later keys, and it is marked and its changed
	 * flag cleared.
	 */
	private void applyText(ControlProperty ctrl, String text) {
	  ClientManager.setControlText(ctrl, text);
	  ctrl.setPending(true);
	  ctrl.setMarked(true);
	  ctrl.setChanged(false);
	}

	/**
	 * Puts the caret on the first non-filler position at or after offset; for example, if
	 * positions 2 and 3 are fillers, offset 2 scans to 4 and the caret lands on 4, with no
	 * multi-byte conversion.
	 */
	private void moveSelectionForward(ControlProperty ctrl, Picture pic, int offset)
	{
	    int sel;

	    // blob: place the caret at the offset as is
	    if (pic.isBlob()) {
      ClientManager.setControlValues(ctrl, offset, offset, offset);
	    } else {
  	    sel = adjustOffsetForward(ctrl, offset);
  	    // The scan stops at the picture's output length, so a caret after the last non-filler ends
  	    // at that length.
  	    while (sel < pic.getOutputLength() && pic.isFilled(sel)) {
        ++sel;
  	    }
	  
  	    sel = adjustOffsetBackward(ctrl, sel);
        ClientManager.setControlValues(ctrl, sel, sel, sel);
	    }  
	}

	/**
	 * Puts the caret on the nearest non-filler position at or before offset, scanning backward
	 * over fillers.
	 */
	private void moveSelectionBackward(ControlProperty ctrl, Picture pic, int offset)
	{
	    int sel;
      
      // blob: place the caret at the offset as is
      if (pic.isBlob()) {
        ClientManager.setControlValues(ctrl, offset, offset, offset);
      } else {
	      sel = adjustOffsetForward(ctrl, offset);
    		while (sel >= 0 && pic.isFilled(sel)) {
    	          --sel;
    	        }
    		// When every position from offset down to 0 is a filler, the forward search from the
    		// same offset is used instead; for example, with fillers at 0 and 1, offset 1 scans to
    		// -1 and the caret lands on 2.
    		if (sel < 0) {
    	          this.moveSelectionForward(ctrl, pic, offset);
    	        } else {
    	          sel = adjustOffsetBackward(ctrl, sel);
          ClientManager.setControlValues(ctrl, sel, sel, sel);
    	        }
      }
	}

	private EditResult moveCursorRight(ControlProperty ctrl, EditState editState)
	{
	    // Uses the selection end plus one, so with text selected the caret lands past the
	    // selection's end.
	    this.moveSelectionForward(ctrl, ctrl.getFormat(), editState.end + 1);
	    return EditResult.EDIT_CONTINUE;
	}

	private EditResult moveCursorLeft(ControlProperty ctrl, EditState editState)
	{
	    // Clamped at 0, so pressing left at the start searches from position 0 and never receives
	    // a negative offset.
	    this.moveSelectionBackward(ctrl, ctrl.getFormat(), Math.max(0, editState.end - 1));
	    return EditResult.EDIT_CONTINUE;
	}

	private EditResult insertText(ControlProperty ctrl, EditState editState, String text)
	{
	    Picture pic = ctrl.getFormat();
	    KeyEditHandler.EditResult result = EditResult.EDIT_CONTINUE;
	    
	    // Typing is ignored when no text is given, when the control has no list selection, or when
	    // initTextIfNeeded refuses because a null display is shown without being fully selected.
	    if (text == null ||!ctrl.hasListSelection() || !initTextIfNeeded(editState, ctrl))
	        return result;

	    // For rich-edit controls only the pending flag is set here; the text is not changed by
	    // this method.
	    if (ctrl.isRichEdit())
	      ctrl.setPending(true);
	    else {	      
         // Nothing is typed once the caret is at or past the picture's output length, unless the
         // picture is a blob.
         if (adjustOffsetForward(ctrl, editState.start) >= pic.getOutputLength() && !pic.isBlob())
           return result;

         // If editState.text isn't initialized, then put there control's text.
         if (editState.text == null)
            editState.text = new StringBuilder(getText(ctrl));
            
         // An empty text cannot keep a non-zero selection, so both ends are reset to 0 before
         // typing.
         if (editState.text.length() == 0 && (editState.start > 0 || editState.end > 0))
         {   
           // do not let edit control be filled with blanks
           editState.start = 0;
           editState.end = 0;
         }

         // Empty selection: extend it over the next character so that it gets overwritten
         if (editState.start == editState.end)
         {
           // When ClientManager.isEnabled() is true this widening is skipped, and typeChar inserts
           // into the run instead of replacing a character.
           if (ClientManager.isEnabled() == false)
           {            
              if (editState.end < editState.text.length())
              {
                editState.end++;
              }              
              
              // skip a line break instead of overwriting it
              if (ctrl.isProp71Set()) {
            	// A newline under the caret is passed over so the typed character replaces the
            	// character after it.
            	int length = editState.text.length();  
            	if (editState.end < length && editState.text.charAt(editState.end) == '\n') {
                  editState.end++;
            	}  
              }
              
            }
         }
         // An empty selection goes straight to typeChar; a non-empty one must first be cleared by
         // overwriteChars, and typeChar runs only if that returns true. The caret is moved past
         // fillers only after a character was actually written.
         if ((editState.start == editState.end || overwriteChars(text.charAt(0), ctrl, editState, true)) && typeChar(text.charAt(0), ctrl, editState)) {
        	moveSelectionForward(ctrl, pic, editState.start);
        }
        
        // The auto-skip check runs only for alpha pictures; other pictures always return
        // EDIT_CONTINUE from here.
        if (pic.getAlpha()) {
          result = checkAutoSkip(editState, ctrl);
        }
	    }

	   return result;
	}

	private boolean overwriteChars(char key, ControlProperty ctrl, EditState editState, boolean isGotoNextChar)
	{
		// The return value is true once the selection was cleared and written back, and false when
		// nothing was applied.
		boolean hsc = false;
	    Picture pic = ctrl.getFormat();
	    int sel = editState.start;
	    int end = editState.end;

        // if this is blob then simply remove chars from start to end
        if (pic.isBlob()) {
          // Blob pictures have no fillers, so the selected characters are simply removed.
          editState.text.delete(sel, end); // remove
        } else {
        
           // Both ends are converted to buffer positions measured against the working text, not
           // the control text.
           int start = adjustOffsetForBuffer(ctrl, editState, sel);
    		int endCursor = adjustOffsetForBuffer(ctrl, editState, end);
    		//Moves the cursor to the next non-filler character
    	    while (start < endCursor && pic.isFilled(start)) {
    	      start++;
    	    }
    	    // A selection made only of fillers, or one starting past the end of the text, changes
    	    // nothing. It yields true only when the selection ends exactly at the output length
    	    // and the stored length is larger than the output length.
    	    if (start >= endCursor || start > adjustOffsetForBuffer(ctrl, editState, editState.text.length())) {
    	      if (start == endCursor && pic.getOutputLength() == endCursor && pic.getStoredLength() > pic.getOutputLength())
    	        hsc = true;
    	      return hsc;
    	    }

    	    // Key 0 is passed by delete, backspace and enter and skips validation; a real key must
    	    // pass applyCase, which returns 0 for a character the position rejects.
    	    if (key > 0) {
    	    	char toInsert = pic.applyCase(key, start);
    	    	if (toInsert == 0) {
    	    		ClientManager.showDialogByName(ctrl.getManager(), LabelKeys.INVALID_CHARACTER, true);
    	    		return hsc;
    	    	}
    	    	// Checking whether the key belongs to allowed keys (JAPANESE,KOREAN)
    	     	if ((TextWidth.isJapanese() || TextWidth.isKorean()) && (!isCharAllowed(ctrl, editState, toInsert, start)))
    	     		return hsc;
    	    }


    	    int range = start;
    	    int rangeEndCursor = endCursor;
    	    // pos and beyond are the selection's start and end converted back to character indexes
    	    // into the working text.
    	    int pos = adjustOffsetBackwardBuffer(ctrl, editState, start);
    	    int beyond = adjustOffsetBackwardBuffer(ctrl, editState, endCursor);
    	    boolean ms = false;

    	    // The scan passes over fillers until it reaches the first non-filler run; how that run
    	    // relates to the selection decides whether it is blanked, cut off or shifted.
    	    while (pos < beyond)
    	      { 
    	        range = adjustOffsetForBuffer(ctrl, editState, pos);
    	        
    	        // filler positions are skipped; otherwise find where the matching range ends
    	        if (pic.isFilled(range))
    	          pos += 1;
    	        else {
    	           // countMatchingChars gives the length of the run starting here, so
    	           // rangeEndCursor is the buffer position where the run ends.
    	           rangeEndCursor =  range + pic.countMatchingChars(range, pos, editState.text.toString());
    	          
    	          pos = adjustOffsetBackwardBuffer(ctrl, editState, range);
    	          rangeEndCursor = adjustOffsetBackwardBuffer(ctrl, editState, rangeEndCursor);
    	          // The selection reaches or passes the run's end, so every character of the run
    	          // from pos is blanked and the scan continues past it.
    	          if  (beyond >= rangeEndCursor) {
    	            // the whole range is selected: blank it out
    	            while (pos < rangeEndCursor)
    	              {
    	            	// With multi-byte text in a textual picture, a wide character takes two
    	            	// columns, so an extra blank is inserted and the loop bounds shift by one
    	            	// to keep the width.
    	            	if (TextWidth.isMultiByte() &&  pic.isTextual()) {  
    	            		if (TextWidth.isSingleWidthChar(editState.text.charAt(pos)) )
    	            			ms = false;
    	            		else
    	            			ms = true;
    	            	}
    	                editState.text.setCharAt(pos, ' ');  // overwrite
    	                if (ms) {
    	                	editState.text.insert(pos, ' ');
    	                	pos += 1;
    	                	beyond += 1;
    	                	rangeEndCursor += 1;
    	                }
    	                pos++;
    	              }
    	            continue;
    	          } else if (rangeEndCursor >= editState.text.length()) {
    	            // The run reaches the end of the text, so the selected characters are removed
    	            // outright instead of blanked.
    	            editState.text.delete(pos, beyond); //removes all chars to the end of the control
    	          } else if ((rangeEndCursor - beyond) > 0) {
    	            // shrink mode: shift the rest of the range left and pad its end with blanks
    	    	  if (TextWidth.isMultiByte() && pic.isTextual()) {  
    	              if (TextWidth.isSingleWidthChar(editState.text.charAt(pos)))
    	                ms = false;
    	              else
    	                ms = true;
    	              }
    	            // The rest of the run shifts left over the selection and its tail fills with
    	            // blanks; for example, with pos 1, beyond 3 and a run ending at 5, positions 1
    	            // to 4 become the old characters 3 and 4 followed by two blanks.
    	            while (pos < rangeEndCursor)
    	              {
    	            	if (beyond < rangeEndCursor) {
    	            		editState.text.setCharAt(pos, editState.text.charAt(beyond));
    	            	}
    	            	else {
    	            		editState.text.setCharAt(pos, ' ');
    	            		if (ms)
    	            			editState.text.insert(pos, ' ');
    	            	}
    	                pos++;
    	                beyond++;
    	              }
    	          }
    	          // Only the first run touched by the selection is shifted or truncated; the loop
    	          // stops here.
    	          break;
    	        }
    	      }
    	      
    	      //removes final blank characters from the editState.text
    	      for (int i = (editState.text.length() - 1); i >= editState.start && editState.text.charAt(i) == ' '; i--)
    	      {
    	        // don't remove the empty character if it is a filler character ('-' for example):
    	        if (pic.isFilled(adjustOffsetForBuffer(ctrl, editState, i)))
    	          break;

    	        // Trailing blanks are removed from the end back to the selection start, stopping
    	        // at the first non-blank or at a blank that sits on a filler position.
    	        editState.text.delete(i, i + 1);
    	      }
	      }

	    // The working text is written back before the caret moves, because the caret moves look up
	    // filler positions against the new text.
	    applyText(ctrl, new String(editState.text.toString().toCharArray()));
	    
	    // Backspace moves the caret backward over fillers; delete, enter and typing move it
	    // forward.
	    if (isGotoNextChar)
	    	moveSelectionForward(ctrl, ctrl.getFormat(), editState.start);
	    else
	 	    // backspace
	    	moveSelectionBackward(ctrl, ctrl.getFormat(), editState.start);	    
	    // The selection collapses to the caret so a following typeChar inserts at that point.
	    editState.end = editState.start;
	    hsc = true;
	    return hsc;
	}


	private boolean typeChar(char key, ControlProperty ctrl, EditState editState) {
	    boolean hsc = false;
	    Picture pic = ctrl.getFormat();
	    
	    if (pic.isBlob()) {
          // For blob pictures the character is inserted at the start, clamped between 0 and the
          // text length.
          int ps = (editState.start >= 0 ) ? editState.start :  0; 
          ps = (ps > editState.text.length()) ? editState.text.length() : ps;
          editState.text.insert(ps, key);
	    } else {
    	    // a wide character takes two positions
    	    boolean japSizzle = pic.isTextual() && !TextWidth.isSingleWidthChar(key);
    	    // Single byte chars will count 1. Wide chars count as 2
    	    int onShort = (japSizzle) ? 2 : 1;
    	      
    	    // The first non-filler position at or after the caret is found; reaching the output
    	    // length rejects the key.
    	    int pos = adjustOffsetForward(ctrl, editState.start);
    	    int end = pic.getOutputLength();
    	    
    	    // find the first position that is not a filler
    	    while (pic.isFilled(pos)) {
    	      if (++pos >= end)
    	        return hsc;
    	    }

    	    // applyCase returns 0 for a character the position does not accept, which shows the
    	    // invalid-character dialog and rejects the key.
    	    char toInsert = pic.applyCase(key, pos);
    	    if (toInsert == 0) {
    	    	ClientManager.showDialogByName(ctrl.getManager(), LabelKeys.INVALID_CHARACTER, true);
    	    	return hsc;
    	    }
    	        
    	    // Checking whether the key belongs to allowed keys (JAPANESE,KOREAN)
    	    if ((TextWidth.isJapanese() || TextWidth.isKorean()) && (!isCharAllowed(ctrl, editState, toInsert, pos)))
    	     	return hsc;
    	        
    	    // The start becomes the character index of the first non-filler position found above.
    	    editState.start = adjustOffsetBackward(ctrl, pos);
    	        
    	    // At the end of the text the character is appended only if it fits; for example, with
    	    // output length 10 a wide character at position 9 needs 11 and is rejected.
    	    if (editState.start == editState.text.length()) {
    	      //Checks that written char fit in Buffer
    	      if ((pos + onShort) <= pic.getOutputLength()) {
    	        editState.text.append(toInsert);
    	      } else {
    	        return hsc;
    	      }
    	    } else {
    	      // With Japanese text, a start beyond the end of the text rejects the key.
    	      if (TextWidth.isJapanese() && editState.start > editState.text.length()) {
    	         return hsc;
    	      }
    	          
    	      boolean appendAtEnd;
    	      int adjustedStart = adjustOffsetForward(ctrl, editState.start);
    	      // freeCount is the length of the run starting at the caret, and afterEnd is that
    	      // run's end as an index into the text.
    	      int freeCount = pic.countMatchingChars(adjustedStart, editState.start, editState.text.toString());
    	      int afterEnd = adjustOffsetBackward(ctrl, adjustedStart + freeCount); //converts the widths to bytes for the String methods
    	          
    	      // When the run lies inside the text, its last position, or last two for a wide
    	      // character, must be blank; that blank is removed to make room, so text after the
    	      // run does not move.
    	      if (afterEnd <= editState.text.length()) {
    	        // the range must end with blanks that make room for the new character
    	        if (!japSizzle ? editState.text.charAt(afterEnd - 1) != ' ' || freeCount < 1
    	                : freeCount < 2 || editState.text.charAt(afterEnd - 1) != ' ' || editState.text.charAt(afterEnd - 2) != ' ') {
    	          return hsc;
    	        }
    	        appendAtEnd = false;
    	      } else {
    	        //Checks that written char fit in Buffer
    	        if ((adjustOffsetForward(ctrl, editState.text.length()) + onShort) > pic.getOutputLength()) {
    	          // When the run goes past the text end, the new character must still fit within
    	          // the output length.
    	          return hsc;
    	        }
    	        appendAtEnd = true;
    	      }

    	      if (!japSizzle) { 
    	       	//Regular case of inserting single-byte char
        	      if (freeCount > 1 ) {
        	        // The start is clamped to the text length here, so in the insert case padding
        	        // is never needed.
        	        if (editState.start > editState.text.length())
        	          editState.start = editState.text.length();
        	        
        	        if (appendAtEnd){ 
        	          if (editState.start > editState.text.length()) {
          	            int numToFill = editState.start - editState.text.length();
        	            for (int i = 0; i < numToFill; i++)
        	              editState.text.append(' ');
        	          }
        	          editState.text.insert(editState.start, toInsert);
        	        }
        	        else {
        	          // Insert mode drops one trailing blank of the run, then inserts at the
        	          // start; for example, run "AB  " with start 1 and key X becomes "AB " and
        	          // then "AXB ".
        	          editState.text.delete(afterEnd - 1, afterEnd);
        	          editState.text.insert(editState.start, toInsert);
        	        }
        	      } else {
        	        // Fill with space up to current position
        	        if (editState.start > editState.text.length())
        	        {
        	          // In overwrite mode a start past the text end is padded with blanks first,
        	          // and then the character at the start is replaced.
        	          int numToFill = editState.start - editState.text.length() + 1;
        	          for (int i = 0; i <= numToFill; i++)
        	            editState.text.append(' ');
        	        }
        	        
        	        editState.text.setCharAt(editState.start, toInsert);
        	      }
    	      } else  { //wide character insert
    	    	// A wide character is inserted only when the run has more than two positions;
    	    	// outside the append case two trailing blanks are removed for it.
    	    	if (freeCount > 2) {
    	            if (appendAtEnd) {
    	              if (editState.start < editState.text.length())
                      editState.text.insert(editState.start, toInsert);
    	              else { //Appends to the end of the string
    	                editState.text.insert(editState.text.length(), toInsert);
    	              }
    	            } else {
    	              editState.text.delete(afterEnd - 1, afterEnd);
    	              editState.text.delete(afterEnd - 2, afterEnd - 1);
    	              editState.text.insert(editState.start, toInsert);
    	            }
    	    	}
    	    	else { //wide character replacing char
    	    		// Otherwise the wide character replaces the character at the start, and one
    	    		// trailing blank is removed.
    	    		editState.text.delete(afterEnd - 1, afterEnd);
	                editState.text.setCharAt(editState.start, toInsert);
    	    	}
    	      }
    	    }
      }

      applyText(ctrl, new String(editState.text.toString().toCharArray()));
      // The start advances by one character after any successful write, and the selection
      // collapses there.
      editState.start++;
      editState.end = editState.start;
      hsc = true;
      return hsc;
	}
	
	private EditResult deleteChar(ControlProperty ctrl, EditState editState, boolean next)
	{
	    KeyEditHandler.EditResult result = EditResult.EDIT_CONTINUE;
	        	    
        // Without a list selection, or when initTextIfNeeded refuses, neither delete nor backspace
        // changes anything.
        if (!ctrl.hasListSelection())
            return result;
        
        if (!initTextIfNeeded(editState, ctrl))
            return result;

        // An empty working text is written back to the control as it is before the deletion logic
        // runs.
        if (editState.text == null)
            editState.text = new StringBuilder(getText(ctrl));
        else if (editState.text.length() == 0)
            applyText(ctrl, new String(editState.text.toString().toCharArray()));

        if (editState.start == editState.end) {
            if (next) {
              // With an empty selection, delete selects the character after the caret; at the end
              // of the text nothing is selected and nothing happens.
              if (editState.start < editState.text.length()) {
                editState.end = editState.start + 1;
              }
            } else {
              if (editState.start > 0) {
                // Backspace steps back over fillers to the previous non-filler character; for
                // example, in "12-34" with the dash a filler and the caret at 3, position 2 is
                // skipped and character 1 is selected.
                int pos = adjustOffsetForward(ctrl, editState.start - 1);
                
                while (pos >= 0 && ctrl.getFormat().isFilled(pos)) {
                  pos--;
                }
                // When only fillers lie before the caret, backspace does nothing.
                if (pos < 0)
                  return result;
                
                editState.start = adjustOffsetBackward(ctrl, pos);
                editState.end = editState.start + 1;
              }
            }
        }
      // Only a non-empty selection is cleared; next tells overwriteChars which way to move the
      // caret afterwards.
      if (editState.start != editState.end) {
          overwriteChars('\0', ctrl, editState, next);
      }
        
        return result;
	}

	private EditResult copySelection(ControlProperty ctrl)
  {
    KeyEditHandler.EditResult result = EditResult.EDIT_CONTINUE;
    if (ctrl.isRichEdit())
    {
      result = sendMappedKey(ctrl, 239);
    }
    else
    {
      // Non-rich-edit controls copy through ClientManager with a null second argument.
      ClientManager.copyToClipboard(ctrl, null);
    }

    return result;
  }
	
	private EditResult cutSelection(ControlProperty ctrl, EditState editState)
	{
		copySelection(ctrl);

	    // The cut part is queued as command 59, the delete key, at high priority, so removal
	    // happens when the command processor runs it rather than in this call.
	    if (editState.start != editState.end)
	      ClientManager.getCommandProcessor().addCommand(ctrl, 59, Priority.HIGH.getCode());

	    return EditResult.EDIT_CONTINUE;
	}

	// Pastes string text at the current caret or selection location. If there is a selection location then
	// typing "replaces" the characters therein, else a new insertion takes place.	
	private EditResult pasteText(ControlProperty ctrl, EditState editState, String insertText)
	{
	    KeyEditHandler.EditResult result = EditResult.EDIT_CONTINUE;
	    if (!ctrl.hasListSelection())
            return result;

        // Make sure no new lines or carriage returns are included.
	    if (!ctrl.isProp71Set())
        insertText = StringUtils.replaceEach(insertText, new String[]{"\n", "\r"}, new String[]{"", ""});

		// Text with a null display shown but not fully selected is not pasted into.
		if (!initTextIfNeeded(editState, ctrl)) {
        return result;
      }
        
        if (ctrl.isRichEdit()) {
        	// A rich-edit control only forwards ^V, and only when the current command is 240;
        	// other callers paste nothing into it here.
        	if (editState.command == 240) // ^V
          {
            result = sendMappedKey(ctrl, 240);
          }
        } else {
        // If editState.text isn't initialized, then put there control's text.
        if (editState.text == null)
            editState.text = new StringBuilder(getText(ctrl));

        Picture picture = ctrl.getFormat();
        // Blob pictures and alpha or Unicode pictures made only of fillers take the pasted text by
        // direct overwrite instead of typing it character by character.
        if (picture.isBlob() || (((picture.isAlpha() || picture.isUnicode()) && picture.isAllFiller()))) {
          // We want to perform simple overwrite if:
          // 1. Control's format consist of only filler characters
          // 2. This is blob picture
          int outputLength = picture.getOutputLength();
          int controlTextLength = editState.text.length();
          int maxInsertTextLength;
          if (picture.isBlob()) {
            // A blob takes the whole pasted text with no length limit.
            maxInsertTextLength = insertText.length();
          }  else if (TextWidth.isMultiByte() && picture.isAlpha()) {
             String editText = editState.text.toString();
             int pasteTextLength = TextWidth.displayWidth(insertText);
             int selStartTextLength  = (editState.start < editState.end) ? TextWidth.displayWidth(editText.substring(editState.start, editState.end)) : 0;
             // With multi-byte text, room is counted in display width: the output length minus the
             // width of the text outside the selection, capped at the paste width. For example,
             // output 10, text width 6 and selection width 2 give 6, so an 8-wide paste is cut to
             // 6.
             int freeSpaceLength = outputLength - (TextWidth.displayWidth(editText) - selStartTextLength);
             maxInsertTextLength =  (freeSpaceLength > pasteTextLength)? pasteTextLength : freeSpaceLength;
          } else {
            // calculate maximum length of text that can fit in control at current selection
            maxInsertTextLength = outputLength - (controlTextLength - (editState.end - editState.start));
            if (maxInsertTextLength > insertText.length()) {
              maxInsertTextLength = insertText.length();
            }
          }
          // When there is no room at all, nothing is pasted and the caret does not move.
          if (maxInsertTextLength > 0) {
        	Character [] trimChar = {' '};
        		int endPos;
          	if (TextWidth.isMultiByte() && picture.isAlpha()) {
              // leftByWidth cuts the paste to the allowed width, and the caret end position counts
              // the characters actually kept.
              String  addText = TextWidth.leftByWidth(insertText, maxInsertTextLength);
              endPos = editState.start + addText.length();
              String pre = editState.text.substring(0, editState.start);
          		//Setting the text to Picture's buffer
          		if (editState.end < editState.text.length()) {
                    // The text after the selection is trimmed of blanks before being joined back
                    // on.
                    String post = StringHelper.trim(editState.text.substring(editState.end), trimChar);
          	    	applyText(ctrl, pre + addText + post);
          		}
          		else {
          	    	applyText(ctrl, pre + addText);
          		}
            } else {
          	  endPos = editState.start + maxInsertTextLength;
          	  String post = StringHelper.trim(editState.text.substring(editState.end, editState.text.length()), trimChar);
              applyText(ctrl, editState.text.substring(0, editState.start) + insertText.substring(0, maxInsertTextLength) + post);
            }
              //Setting the cursor to the last position in the control
            ClientManager.setControlValues(ctrl, endPos, endPos, endPos);
          }
        } else {
          // Other pictures go through typeString, so fillers and per-position rules apply to each
          // pasted character.
          typeString(ctrl, editState, insertText);
        }
	    }
	        
	        return result;
	}
	
	
	private EditResult pasteClipboard(ControlProperty ctrl, EditState editState)
	{
		KeyEditHandler.EditResult result = EditResult.EDIT_CONTINUE;
		// The pasted text is taken from ClientManager.getStatusText(); a null or empty value
		// pastes nothing.
		String str = ClientManager.getStatusText();

		if (str != null && str.length() != 0)
		    result = pasteText(ctrl, editState, str);
		return result;
	}
	
	private EditResult selectAll(ControlProperty ctrl, EditState editState)
	{	    
		KeyEditHandler.EditResult result = EditResult.EDIT_CONTINUE;
	    // Read-only controls, controls that cannot be edited and controls without a list selection
	    // are left unchanged.
	    if (ctrl == null || ctrl.isReadOnly() || !ctrl.canEditWith(false, false) || !ctrl.hasListSelection())
	       return result;

        editState.start = 0;
        editState.end = 0;
        String str = null;

        if (!StringHelper.isNullOrEmpty(str))
            result = pasteText(ctrl, editState, str);

        return result;
	}
	
	private boolean typeString(ControlProperty ctrl, EditState editState, String str) {
	    boolean hsc = true;
	    Picture pic = ctrl.getFormat();
	    // The input is copied into a StringBuilder so countMatchingFillers can index it.
	    StringBuilder s = new StringBuilder(str);
	    
	    int index = 0;
	    int slen = str.length();
	    int pos = adjustOffsetForward(ctrl, editState.start);
	    boolean goodToComplete = true;
	    //If the first char in the string already exists and should be skipped, find first non colliding character
	    if (pic.isFilled(pos)) {
	      // When the caret is on a filler, leading input characters that match the picture's
	      // fillers are consumed; for example, pasting "-5" where position 2 is a '-' filler skips
	      // the dash instead of typing it.
	      int numToSkip = countMatchingFillers(pic, pos, s, 0);
	      if (numToSkip > 0) {
	        index += numToSkip;
	        editState.start += numToSkip;
	      } else { //If the first one does not match and also does not exist, do as regular import
	        // The first filler does not match, so later fillers are skipped silently instead of
	        // being compared with the input.
	        goodToComplete = false;
	      }
	    }
	    
	    // A non-empty selection is first cleared using the first character to be typed; if that
	    // fails, nothing is typed and false is returned.
	    if (!StringHelper.isNullOrEmpty(s.toString()) && editState.start != editState.end) {
	    	   if (!overwriteChars(s.charAt(index), ctrl, editState, true))
	    		   hsc = false;
	    
	    }
	    
	    if (hsc) {
	      // Typing stops at the picture's stored length or at the end of the input, whichever
	      // comes first.
	      final int maxSlen = pic.getStoredLength();
	      pos = adjustOffsetForward(ctrl, editState.start);

	      while (index < slen && pos < maxSlen) {  
	        // Control characters are dropped unless isProp71Set is true.
	        if (!ctrl.isProp71Set() && Character.isISOControl(s.charAt(index)))
	        {
	          ++index;
	          continue;
	        }
	        
	        //If first character is filler, do not type and skip that character until you find collision
	        if (goodToComplete && pic.isFilled(pos)) {
	          // While fillers in the input keep matching, they advance the input and the position
	          // together without typing.
	          int numToSkip = countMatchingFillers(pic, pos, s, index);
	          if (numToSkip > 0) {
	            index += numToSkip;
	            pos += numToSkip;
	            continue;
	          } else {
	            goodToComplete = false;
	          }
	        }
	        
	        // Remaining filler positions are skipped so each input character lands on a non-filler
	        // position.
	        while (pos < maxSlen && pic.isFilled(pos))
	          pos++;
	        if (pos < maxSlen) {
	          char skip = s.charAt(index);
	          index++;
	          editState.start = adjustOffsetBackward(ctrl, pos);
	          // Each character goes through typeChar, which moves the start past what it wrote;
	          // the first rejected character ends the loop.
	          hsc = typeChar(skip, ctrl, editState);
	          pos = adjustOffsetForward(ctrl, editState.start);
	        }
	        if (!hsc)
	          break;
	      }
	      
	      // The caret is placed after the last position reached, skipping any fillers that follow.
	      editState.start = adjustOffsetBackward(ctrl, pos);
	      moveSelectionForward(ctrl, pic, editState.start);
	    }
	    
	    return hsc;
	}

	// Counts how many characters of s, starting at index, match the filler characters of the picture
	// starting at pos. Returns 0 if any of them doesn't match.
	private int countMatchingFillers(Picture pic, int pos, StringBuilder s, int index)
	{
	    int count;
	    // The count stops at the first non-filler position, the stored length or the end of s, and
	    // a mismatch resets it to 0, so a partial match counts as none.
	    for (count = 0; pos < pic.getStoredLength() && index + count < s.length() && pic.isFilled(pos); count++, pos++) {
	      if (!pic.matchesAt(pos, s.charAt(index + count))) {
	        count = 0;
	        break;
	      }
	    }
	    return count;
	}

	private EditResult insertSeparator(ControlProperty ctrl, EditState editState)
	{
	    KeyEditHandler.EditResult result = EditResult.EDIT_CONTINUE;
	        
        // Without a list selection, or when initTextIfNeeded refuses, enter does nothing; a
        // rich-edit control instead forwards the key under its name.
        if (!ctrl.hasListSelection())
            return result;
        
        if (!initTextIfNeeded(editState, ctrl))
            return result;
        
        if (ctrl.isRichEdit()) {
        	 result = sendMappedKey(ctrl, editState.command);
        } else {
            // If editState.text isn't initialized, then put there control's text.
            if (editState.text == null)
                editState.text = new StringBuilder(getText(ctrl));
            
            // A selection is cleared first so the separator replaces it.
            if (editState.start != editState.end) {
                overwriteChars('\0', ctrl, editState, true);
            }
            
            // insert the line separator only if it fits in the control's data type
            if ((ctrl.getDataType() == FieldTypes.FieldType.BLOB) ||
                    ( ctrl.getFormat().getStoredLength() >= (adjustOffsetForBuffer(ctrl, editState, editState.text.length()) + 2) )) {
                // The separator is inserted only for blob data, or when the stored length has room
                // for two more positions; the caret then moves two positions forward over fillers.
                editState.text.insert(editState.start, DeviceInfo.LINE_SEPARATOR);
                applyText(ctrl, new String(editState.text.toString().toCharArray()));
                moveSelectionForward(ctrl, ctrl.getFormat(), editState.start + 2);
            }
        }
			
        return result;
	}

	private boolean initTextIfNeeded(EditState editState, ControlProperty ctrl)
	{
	    boolean ok = false;
	    DataField dataField = ctrl.getDataField();
	    // A pending control is already being edited, so its text is used as it is.
	    if (ctrl.isPending()) {
	        ok = true;
	    } else {
            // Otherwise, when the control shows the field's translated null display and the field
            // allows empty values accepted by its task, that display is replaced only if it is
            // fully selected from position 0.
            if (dataField != null && dataField.isEmptyAllowed() && ((TaskBase)dataField.getTask()).accepts((FieldBase) dataField) && dataField.getTranslatedNullDisplay() != null && getText(ctrl ).equals(ctrl.getDataField().getTranslatedNullDisplay())) {
                    if (editState.start > 0 || editState.end != ctrl.getDataField().getTranslatedNullDisplay().length())
                        return ok;

                    Picture pic = ctrl.getFormat();
                    // The working text becomes the picture's formatted empty value, selected from
                    // the first non-filler position to its end.
                    String fmt = FieldFormatter.getInstance().formatFieldBool(ctrl.getTypeName(), null, pic, false, ctrl.getManager().getProgramIndex(), false);
                    
                    editState.text = new StringBuilder(fmt);
                    editState.end = editState.text.length();

                    for (editState.start = 0; editState.start < editState.end && pic.isFilled(editState.start); editState.start ++);
            }

            ok = true;
	    }

	    return ok;

	}

	private boolean isAutoCompleteActive(ControlProperty ctrl) {
		boolean isActive = false;
	    DataField dataField = ctrl.getDataField();
		
        // Uses the same null-display test as initTextIfNeeded: the control is not pending and
        // still shows the field's translated null display.
        if (!ctrl.isPending() &&
        		dataField != null && dataField.isEmptyAllowed() && ((TaskBase)dataField.getTask()).accepts((FieldBase) dataField) &&
        		dataField.getTranslatedNullDisplay() != null && getText(ctrl).equals(ctrl.getDataField().getTranslatedNullDisplay())) {
        	isActive = true;
        }
		return isActive;
	}

	private EditResult checkAutoSkip(EditState editState, ControlProperty ctrl)
	{
	    KeyEditHandler.EditResult result = EditResult.EDIT_CONTINUE;
	    Picture pic = ctrl.getFormat();

	    // A caret at or past the output length always auto-skips.
	    int sel = adjustOffsetForward(ctrl, editState.start);
	    
	    if (sel >= pic.getOutputLength())
	        return EditResult.EDIT_AUTOSKIP;
	    else
	    {
	        // The result stays EDIT_AUTOSKIP only if every position from the caret to the output
	        // length is a filler.
	        result = EditResult.EDIT_AUTOSKIP;
	        // If the buffer doesn't contains any empty characters, then do automatic skipping.
	        for (; sel < pic.getOutputLength() && result == EditResult.EDIT_AUTOSKIP; sel++)
	            if (!pic.isFilled(sel))
	                result = EditResult.EDIT_CONTINUE;
	    }

	    if (result == EditResult.EDIT_AUTOSKIP)
	        return result;

	    if (pic.isBoolean())
	    {
	    	// A boolean picture validates its text: valid returns EDIT_RESTART, invalid returns
	    	// EDIT_AUTOSKIP.
	    	ValidationDetails val = ctrl.beginUpdate(null, new String(editState.text.toString().toCharArray()));
	        val.copy();
	        result = val.isValid() ? EditResult.EDIT_RESTART : EditResult.EDIT_AUTOSKIP;
	    }
	    else if (pic.isNumeric() && pic.getHasDecimal()) {
	      // A numeric picture with decimals auto-skips once the count from countSpecialChars
	      // reaches the number of fraction digits; a count of 0 keeps editing.
	      int numSpec = countSpecialChars(editState.text, pic, editState.start);
	      
	      if (numSpec <= 0)
	        return result;
	      
	      if ((numSpec >= pic.getFractionDigits())) {
	        return EditResult.EDIT_AUTOSKIP;
	      }
	    }

	    return result;
	}

	private int countSpecialChars(StringBuilder s, Picture pic, int end)
	{
		int numDecimalDigits = 0;
	    // The decimal separator comes from the environment settings, not from the picture.
	    char decimalPoint = ClientManager.getEnvSettings().getDecimalSeparator();
	    int dPos = -1;
	    
	    // Only positions before end that are decimal markers holding an ASCII digit are seen; the
	    // first such digit equal to the separator sets dPos, and each later one is counted.
	    for (int i = 0; i < end; i++)    
	        if (pic.isDecimalMarker(i) && TextWidth.isAsciiDigit(s.charAt(i)))
	          if (dPos >= 0)
	            ++numDecimalDigits;
	          else if (s.charAt(i) == decimalPoint)
	            dPos = i;
	    return numDecimalDigits;
	}

	private EditResult handleHome(ControlProperty ctrl)
	{	       
        // When editing on the client side or in case of an AutoComplete we will set control value to the beginning 
        // of the control
        if (ctrl.isRichEdit() || isAutoCompleteActive(ctrl)) {
          ClientManager.setControlValues(ctrl, 0, 0, 0);
        } else {
          // Other controls put the caret on the first non-filler position.
          moveSelectionForward(ctrl, ctrl.getFormat(), 0);
        }
       
        return EditResult.EDIT_CONTINUE;
	}
	
	private EditResult moveToEnd(ControlProperty ctrl)
	{	           
      	// The caret goes to the text length with no filler check, so trailing fillers are not
      	// skipped.
      	int endPoint = getText(ctrl).length(); 
     	ClientManager.setControlValues(ctrl, endPoint, endPoint, endPoint);
     
       	return EditResult.EDIT_CONTINUE;
	}
	
	private EditResult resetSelection(ControlProperty ctrl)
	{
  	    // Select nothing. We set start = 0 and end = -1 instead of equal values because we want that no characters will be selected.
		ClientManager.setControlValues(ctrl, 0, -1, -1);
     	
       	return EditResult.EDIT_CONTINUE;
	}
	
	private EditResult setSelection(ControlProperty ctrl, int start, int end)
	{
  	    // Select the range from start to end
		ClientManager.setControlValues(ctrl, start, end, -1);
     	
       	return EditResult.EDIT_CONTINUE;
	}	
	
	//This method returns the actual position in the control's text that includes wide chars
	//offset is received as number of characters and needs to be converted to a buffer position
	private int adjustOffsetForward(ControlProperty ctrl, int offset)
	{
	    // The offset is left unchanged when it is 0 or negative, when multi-byte text is off, or
	    // when the picture is not textual; otherwise it is measured against the current control
	    // text.
	    if ((offset > 0) && TextWidth.isMultiByte()) {
	      Picture pic = ctrl.getFormat();
	      if (pic.isTextual())
	        offset = TextWidth.truncatedLength(getText(ctrl), pic.getBuffer(), offset, false); 
	    }
	    
	    return offset;
	}

	private int adjustOffsetForBuffer(ControlProperty ctrl, EditState editState, int offset)
	{
	    // Same as adjustOffsetForward but measured against the working text, so it stays correct
	    // while that text differs from the control; a null working text leaves the offset
	    // unchanged.
	    if ((offset > 0) && TextWidth.isMultiByte()) {
	      Picture pic = ctrl.getFormat();
	      if (pic.isTextual() && editState.text != null)
	        offset = TextWidth.truncatedLength(new String(editState.text.toString().toCharArray()), pic.getBuffer(), offset, false); 
	    }
	    
	    return offset;
	}

	//This method returns the actual position in the control's text that includes wide chars
	//offset is received as buffer position and needs to be converted to number of displayed characters
	private int adjustOffsetBackward(ControlProperty ctrl, int offset)
	{
	    // The reverse of adjustOffsetForward: the picture buffer and control text swap places in
	    // truncatedLength, turning a buffer position into a character count.
	    if ((offset > 0) && TextWidth.isMultiByte()) {
	      Picture pic = ctrl.getFormat();
	      if (pic.isTextual())
	        offset = TextWidth.truncatedLength(pic.getBuffer(), getText(ctrl), offset, false); 
	    }
	    
	    return offset;
	}

	private int adjustOffsetBackwardBuffer(ControlProperty ctrl, EditState editState, int offset)
	{
	  // The reverse of adjustOffsetForBuffer, measured against the working text; with a null
	  // working text the offset is left unchanged.
	  if ((offset > 0) && TextWidth.isMultiByte()) {
	    Picture pic = ctrl.getFormat();
	    if (pic.isTextual() && editState.text != null)
	      offset = TextWidth.truncatedLength(pic.getBuffer(), new String(editState.text.toString().toCharArray()), offset, false); 
	      }
	    
	  return offset;
	}


	   /*
	   * This function checks if the given c is valid for the picture, taking into account
	   * the character under the first non-filler position of the edited text.
       */
	private boolean isCharAllowed(ControlProperty ctrl, EditState editState, char c, int start)
	{
		boolean status = true;
	    // With character validation turned off in the environment settings, every character is
	    // allowed.
	    if (!ClientManager.getEnvSettings().isCharValidationEnabled())
	    	return status;

	    Picture pic = ctrl.getFormat();
	    char nextChar = 0;
	    int textLength = editState.text.length();

		// use the local editState.text, which already contains the values generated during typing.
		// iterate through the text to find the first non-filler character
		if (textLength > 0) {
		  int pos;
		  // The first non-filler position in the picture is found; the character found there in
		  // the working text is passed to acceptsChar.
		  for (pos = 0; pic.isFilled(pos); pos++);
		  // get index of the character in editState.text corresponding to that position
		  int index = adjustOffsetForBuffer(ctrl, editState, pos);
		  // nextChar stays 0 when the working text is empty or too short to reach that position.
		  if (textLength > index)
			nextChar = editState.text.charAt(index);
		}
	    
	    status = pic.acceptsChar(c, nextChar, start);

		return status;
	}
	
	private String getText(ControlProperty ctrl) {
    String text = ClientManager.getControlText(ctrl);
    
    // For rich-edit controls escape sequences are processed first, so offsets are counted on the
    // processed text.
    if (ctrl.isRichEdit() && EscapeProcessor.needsProcessing(text)) {
      final EscapeProcessor processor = new EscapeProcessor();
      StringBuilder sb = new StringBuilder("");

      processor.process(text, sb);
      text = sb.toString();
    }
    return text;
  }
	
    private void dispatchHandler(ControlProperty ctrl, EditState editState, Totals totals)
    {
    }

    // Types the given text into the control at its current selection.
	public boolean sendText(ControlProperty ctrl, String s ) {
		IntPoint range = ClientManager.getControlRange(ctrl);
	    // The command is 0, and the working text is loaded right away, so typeString starts from
	    // the control's current content; its result is returned.
	    EditState editState = new EditState(range.x, range.y, 0);
	    editState.text = new StringBuilder(getText(ctrl));

	    return typeString(ctrl, editState, s);
	}
	
} // End of KeyEditHandler
