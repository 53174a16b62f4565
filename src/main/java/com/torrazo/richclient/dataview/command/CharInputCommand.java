/*
 * Handles typed characters for an incremental search on one field. execute first edits the
 * controller's view name: it replaces or clears it in insert mode, and otherwise appends to it or
 * drops its last character. It then builds ranges from that text, trimming one character at a time
 * until a range yields a record set. When one does, it runs the inherited first-chunk logic,
 * writes the surviving text back and, for alpha or unicode fields, moves the key buffer position
 * to the text's length. Otherwise it only repaints the fields.
 */
package com.torrazo.richclient.dataview.command;

import com.prirara.java.elemnts.StringHelper;
import com.torrazo.richclient.commands.Command;
import com.torrazo.richclient.command.SearchCommand;
import com.torrazo.richclient.files.Node;
import com.torrazo.richclient.j.d.connection.DbError;
import com.torrazo.support.FieldTypes.FieldType;

public class CharInputCommand extends FirstChunkCommand
{
	
	/**
	 * Copied from the search command's reset flag: true replaces the view name with the typed
	 * text, false edits the existing view name.
	 */
	private boolean insertMode;
	
	/**
	 * Search field id, used to index the engine segments when reading the field's data type.
	 */
	int position;
	String text;
	SearchCommand field;
	
	@Override
	public Command getCommand()
	{
		return getField();
	}

	/**
	 * @return the text
	 */
	public String getText()
	{
		return text;
	}

	/**
	 * @param text the text to set
	 */
	public void setText(String text)
	{
		this.text = text;
	}

	/**
	 * @return the field
	 */
	public SearchCommand getField()
	{
		return field;
	}

	public boolean isInsertMode()
	{
		return insertMode;
	}

	public void setInsertMode(boolean insertMode)
	{
		this.insertMode = insertMode;
	}

	public CharInputCommand(SearchCommand command)
	{
		super(command);
		// Clearing the record flag stops the inherited BaseRecordCommand execute from reloading
		// data before the locate runs.
		setRecordFlag(false);
		this.position= command.getSearchFieldId();
		this.text = command.getSearchString();
		setInsertMode(command.isResetSearch());
		this.field = command;
	}

	@Override
	public Node execute()
	{
		Node scope = new DbError();
		
		// a leading 0xFF character clears the text (insert mode) or removes its last character
		if (isInsertMode())
		{
			if (StringHelper.isNullOrEmpty(getText()) == false && getText().charAt(0) == '\u00ff')
				getController().setViewName("");
			else
				getController().setViewName(getText());
		}
		else
		{
			if (StringHelper.isNullOrEmpty(getText()) == false && getText().charAt(0) == '\u00ff')
			{
				// With an empty view name there is nothing to remove, so the marker character is
				// ignored.
				if(getController().getViewName().length() > 0)
				{
					int k=getController().getViewName().length()-1;
					getController().setViewName(getController().getViewName().substring(0, k));
				}
			}
			else
			{
				String innerText = getController().getViewName(); 
				innerText +=getText();
				getController().setViewName(innerText);
			}
		}
		// From here on, the working text is the whole edited view name, not only the characters
		// just typed.
		setText(getController().getViewName()); 
			
	
		// shorten the text until a range built from it yields a record set
		do
		{
			buildFilter(getText());
			if (filter != null)
				break;
			
			// Example: for "abc" the loop tries "abc", then "ab", then "a". If none yields a
			// filter, the text ends empty, the loop stops and filter stays null.
			setText(getText().substring(0,getText().length()-1));
		}
		while (StringHelper.isNullOrEmpty(getText()) == false);
		
		
		if (filter != null)
		{
			scope = super.execute();
			// The view name is set to the trimmed text, so trailing characters that matched
			// nothing are dropped from it.
			getController().setViewName(getText());
		
			applyAlphaLength(text);

		
		}
		else
		{
			((com.torrazo.richclient.cache.DataView)getScreen().getTableInfo()).repaintFields();
		}

			
		return scope;
	}

	private void applyAlphaLength(String text2)
	{
		FieldType type = getEngine().getSegments().get(position).getDataType();
		
		if (type == FieldType.ALPHA || type == FieldType.UNICODE)
		{
			getScreen().keyBuffer.setPosition(text2.length());
		}
	}

	private void buildFilter(String text2)
	{
		RangeCommand rangeCmd = new RangeCommand(getField(), text2);
		
		rangeCmd.setContext(getController());
		rangeCmd.setSession(getSession());
		
		rangeCmd.execute();
		
		// filter takes the range's filter set, which may be null; the trimming loop in execute
		// depends on that null check.
		filter = rangeCmd.getFilterSet();
	}


}
