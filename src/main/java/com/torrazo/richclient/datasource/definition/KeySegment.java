package com.torrazo.richclient.datasource.definition;

import android.util.SparseArray;

/**
 * The KeyDefSegment class is used to hold information about a single segment
 * of a key that is used for table sorting. This class provides the relationship
 * between the ordinality of the field within the Transaction Level and Database
 * Layer, so are retrieve field's from within the current record.
 */
public class KeySegment implements Cloneable
{
	/**
	 * The absolute position of the field within the Database Layer table
	 */

	private int position;
	/**
	 * The DBField instance for the field at the given position
	 */

	private DbField field;
	/**
	 || A bit field used to denote the key orientation, etc. By default the
	 || segment is ascending. The bit masks used by this value are:-
	 ||
	 ||	SEG_DIR_ASC_BIT_MASK (0x00000000)
	 || SEG_DIR_DESC_BIT_MASK (0x00000001)
	 */
	private int flags;

	/**
	 * set the flags bits mask
	 */
	public void setFlags(int flags)
	{
		// Replaces every bit at once.
		this.flags = flags;
	}

	/**
	 * set a flag
	 */
	public void setFlag(SegmentFlag flag)
	{
		// Ascending and descending share bit 0x1, with ascending as the cleared state, so a new
		// segment is ascending. SEG_LEN_FIELD and SEG_LEN_CHANGED share bit 0x2 in the same way.
		switch (flag)
		{
			case SEG_DIR_ASCENDING_MASK: flags &= ~0x00000001; break;
			case SEG_DIR_DESCENDING_MASK:  flags |= 0x00000001; break;
			case SEG_LEN_FIELD_MASK: flags |= 0x00000002; break;
			case SEG_LEN_CHANGED: flags &= ~0x00000002; break;
		}
	}

	/**
	 * return the flag state
	 */
	public boolean hasFlag(SegmentFlag flag)
	{
		boolean isSet = false;

		// With flags 0, SEG_DIR_ASCENDING and SEG_LEN_CHANGED read true.
		switch (flag)
		{
			case SEG_DIR_ASCENDING_MASK: isSet = (flags & 0x00000001) == 0; break;
			case SEG_DIR_DESCENDING_MASK: isSet = (flags & 0x00000001) != 0; break;
			case SEG_LEN_FIELD_MASK: isSet = (flags & 0x00000002) != 0; break;
			case SEG_LEN_CHANGED: isSet = (flags & 0x00000002) == 0; break;
		}

		return isSet;
	}

	public int getPosition()
	{
		return position;
	}

	public void setPosition(int position)
	{
		this.position = position;
	}

	public DbField getField()
	{
		return field;
	}

	public void setField(DbField field)
	{
		this.field = field;
	}

	public Object copy() throws CloneNotSupportedException
	{
		// Position and flags carry over unchanged.
		KeySegment keySegment = (KeySegment)this.clone();

		// do not clone the field, it should be assigned by the caller

		keySegment.setField(null);

		return keySegment;
	}
	
	/**
	 * The enum numbers do not follow the bits: SEG_DIR_DESCENDING is 0, yet descending sets bit
	 * 0x1.
	 */
	public enum SegmentFlag
	{
		SEG_DIR_DESCENDING_MASK(0),
		SEG_DIR_ASCENDING_MASK(1),
		SEG_LEN_FIELD_MASK(2),
		SEG_LEN_CHANGED(3);

		private int value;

		private SegmentFlag(int value)
		{
			this.value = value;
			getLookup().put(value, this);
		}

		private static SparseArray<SegmentFlag> lookup;

		// created lazily, as the constants register themselves before static fields are initialized
		private static SparseArray<SegmentFlag> getLookup()
		{
			if (lookup == null)
			{
				synchronized(SegmentFlag.class)
				{
					if (lookup == null)
						lookup = new SparseArray<SegmentFlag>();
				}
			}

			return lookup;
		}
	}

}
