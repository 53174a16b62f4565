/*
 * Collects boundary references from parsed markup: as an XmlParser callback, each "boundary"
 * element becomes a BoundaryRef built from its fld, min and max attributes, appended in document
 * order and exposed through getBoundaries.
 */
package com.torrazo.richclient.argument;

import com.prirara.java.elemnts.NameValueList;
import com.torrazo.richclient.files.XmlParser;

import java.util.ArrayList;

public class BoundaryTable extends XmlParser
{
	ArrayList<BoundaryRef>	boundaries;

	@Override
	public void pushElement(String tag, NameValueList attributes)
	{
		if ("boundary".equals(tag))
		{
			BoundaryRef br = new BoundaryRef();
			br.setOrdinal(Integer.parseInt(attributes.getValues("fld")));
			br.setLowerRef(Integer.parseInt(attributes.getValues("min")));
			br.setUpperRef(Integer.parseInt(attributes.getValues("max")));
			boundaries.add(br);
		}
	}

	public BoundaryTable()
	{
		boundaries = new ArrayList<BoundaryRef>();
	}

	public Iterable<BoundaryRef> getBoundaries()
	{
		return boundaries;
	}
}
