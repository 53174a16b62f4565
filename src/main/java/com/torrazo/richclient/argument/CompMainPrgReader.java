package com.torrazo.richclient.argument;

import com.prirara.java.elemnts.StringHelper;
import com.torrazo.richclient.ClientManager;
import com.torrazo.support.Logger;
import com.torrazo.support.MiscUtils;
import com.torrazo.support.StringUtils;
import com.torrazo.markup.XmlCursor;

import java.util.ArrayList;

/**
 * Reads the comma-separated "val" attribute of the compmainprg tag from the shared text buffer and
 * returns the parts as integers.
 */
public class CompMainPrgReader
{
	private String	values[];

	// **************************************************************************
	// * XML parsing
	// **************************************************************************

	public void fillData()
	{
		XmlCursor buff = ClientManager.getInstance().getTextBuffer();

		// buff.position is the first char that still not used in last readTag of magic node

		int closePos = buff.getText().indexOf("/>", buff.getPosition());

		// closePos is the first "/>" at or after the cursor; when there is none, nothing is parsed
		// and the cursor is not moved.
		if (closePos != -1 && closePos < buff.getText().length())
		{
			// buff.position is the first char that still not used in last readTag of magic node
			// now <compmainprg parsed now buff.position point on ' '
			// parse attributes
			buff.advance(buff.readText(closePos).indexOf("compmainprg") + "compmainprg".length());

			// Splitting on the quote character yields alternating name and value tokens, which
			// parseAttributes reads in pairs.
			ArrayList<String> tokens = XmlCursor.splitTokens(
					buff.readText(closePos), "\"");
			Logger.getInstance().logDev(
					"in CompMainPrg.FillData: " + MiscUtils.collectionToString(tokens));
			parseAttributes(tokens);

			// put buff.position we successfully parsed <compmainprg tag
			buff.setPosition(closePos + "/>".length());
		}
		else
		{
			Logger.getInstance().error("in CompMainPrg.FillData() out of string bounds");
		}
	}

	/**
	 * parse all attributes of compmainprg tag
	 * 
	 * @param tokens
	 */
	private void parseAttributes(ArrayList<String> tokens)
	{
		// Expects an even token count, because every attribute name must be followed by its value.
		for (int i = 0; i < tokens.size(); i += 2)
		{
			String attrName = tokens.get(i);
			String attrVal = tokens.get(i + 1);

			if (attrName.equals("val"))
				setValues(StringUtils.trimDelimiter(attrVal, "\""));
			else
				Logger.getInstance()
						.errorWithTrace(
								String.format(
										"There is no such index in CompMainPrg. Add case to CompMainPrg.initElements for %s",
										attrName));
		}

		Logger.getInstance().logDev("End CompMainPrg ");
	}

	private void setValues(String val)
	{
		// A null or empty value leaves the earlier values unchanged. For example, "3,7" gives
		// {"3","7"} and "3" gives {"3"}.
		if (!StringHelper.isNullOrEmpty(val))
		{
			if (val.indexOf(",") != -1)
				values = StringUtils.splitLiteral(val, ",");
			else
			{
				values = new String[1];
				values[0] = val;
			}
		}
	}

	/**
	 * An index out of range returns -1. An element that is not a decimal integer makes parseInt
	 * throw.
	 */
	public int getValue(int i)
	{
		if (i < 0 || i >= getCount())
		{
			return -1;
		}

		return Integer.parseInt(values[i]);
	}

	/**
	 * Returns the position of the first element equal to val, or -1 if no element matches.
	 */
	public int indexOf(int val)
	{
		int returnValue = -1;

		for (int i = 0; i < getCount(); ++i)
		{
			if (val == getValue(i))
			{
				returnValue = i;
				break;
			}
		}

		return returnValue;
	}

	/**
	 * @return the number of values
	 */
	protected int getCount()
	{
		return values == null ? 0 : values.length;
	}
}
