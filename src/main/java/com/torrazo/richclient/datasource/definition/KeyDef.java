package com.torrazo.richclient.datasource.definition;

import android.util.SparseArray;

import java.util.ArrayList;

/**
 * The KeyDef class is used to hold information about a key that is used for
 * filter evaluation, or table sorting. This class holds information about the
 * key definition as sent by the Magic Server. Individual KeyDefSegment
 * instances hold definitions for each segment of the key.
 */
public class KeyDef implements Cloneable
{
    /**
     * the name of the KeyDef, as it appears in the ED
     * */

	private String name;
	/**
	 * the ordinality of the KeyDef
	 */
	private int number;
	/**
	 * A bit field holding the key flags.
	 */
	private int flags;
	/**
	 * The segments used to construct this key.
	 */
	public ArrayList<KeySegment> segments;
	
	/**
	 * Starts with no segments and flags 0, which reads as unique, two-way, quick range and real.
	 */
	public KeyDef()
		{
			segments = new ArrayList<KeySegment>();
		}
	
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public int getNumber()
	{
		return number;
	}

	public void setNumber(int number)
	{
		this.number = number;
	}

	/**
	 * Replaces the whole mask, including bits that setFlag can only set.
	 */
	public void setFlags(int flags)
	{
		this.flags = flags;
	}

	/**
	 * set a flag
	 */
	public void setFlag(KeyFlag flag)
	{
		// The enum values are not bit masks. Paired flags share one bit: duplicate and unique 0x1,
		// one-way and two-way 0x2, full and quick range 0x4, virtual and real 0x8. Setting one
		// clears its partner. The remaining flags can only be set here.
		switch (flag)
		{
			case DUPLICATE_KEY_MODE_MASK: flags |= 0x00000001; break;
			case UNIQUE_KEY_MODE_MASK: flags &= ~0x00000001; break;
			case ONE_WAY_KEY_MASK: flags |= 0x00000002; break;
			case TWO_WAY_KEY_MASK: flags &= ~0x00000002; break;
			case KEY_RANGE_FULL: flags |= 0x00000004; break;
			case KEY_RANGE_QUICK: flags &= ~0x00000004; break;
			case KEY_TYPE_VIRTUAL: flags |= 0x00000008; break;
			case KEY_TYPE_REAL: flags &= ~0x00000008; break;
			case KEY_CLUSTERED_MASK: flags |= 0x00000010; break;
			case KEY_DROP_REINDEX: flags |= 0x00000020; break;
			case KEY_HINT_MASK: flags |= 0x00000040; break;
			case KEY_SORT_MAGIC_MASK: flags |= 0x00000080; break;
			case KEY_VALID_MASK:  flags |= 0x00000100; break;
			case KEY_SORT_MASK: flags |= 0x00000200; break;
			case KEY_PRIMARY_MASK: flags |= 0x00000400; break;
			case KEY_SYSTEM_PRIMARY_MASK: flags |= 0x00000800; break;
			case MAGIC_KEY_MASK: flags |= 0x00001000; break;
		}
	}

	/**
	 * return the flag state
	 */
	public boolean hasFlag(KeyFlag flag)
	{
		boolean isSet = false;
		
		// Each pair reads as opposite states of its shared bit.
		switch (flag)
		{
			case DUPLICATE_KEY_MODE_MASK: isSet = (flags & 0x00000001) != 0; break;
			case UNIQUE_KEY_MODE_MASK: isSet = (flags & 0x00000001) == 0; break;
			case ONE_WAY_KEY_MASK: isSet = (flags & 0x00000002) != 0; break;
			case TWO_WAY_KEY_MASK: isSet = (flags & 0x00000002) == 0; break;
			case KEY_RANGE_FULL: isSet = (flags & 0x00000004) != 0; break;
			case KEY_RANGE_QUICK: isSet = (flags & 0x00000004) == 0; break;
			case KEY_TYPE_VIRTUAL: isSet = (flags & 0x00000008) != 0; break;
			case KEY_TYPE_REAL: isSet = (flags & 0x00000008) == 0; break;
			case KEY_CLUSTERED_MASK: isSet = (flags & 0x00000010) != 0; break;
			case KEY_DROP_REINDEX: isSet = (flags & 0x00000020) != 0; break;
			case KEY_HINT_MASK: isSet = (flags & 0x00000040) != 0; break; 
			case KEY_SORT_MAGIC_MASK: isSet = (flags & 0x00000080) != 0; break;
			case KEY_VALID_MASK: isSet = (flags & 0x00000100) != 0; break;
			case KEY_SORT_MASK: isSet = (flags & 0x00000200) != 0; break;
			case KEY_PRIMARY_MASK: isSet = (flags & 0x00000400) != 0; break;
			case KEY_SYSTEM_PRIMARY_MASK: isSet = (flags & 0x00000800) != 0; break;
			case MAGIC_KEY_MASK: isSet = (flags & 0x00001000) != 0; break; 
		}
		
		return isSet;
	}

	public Object copy() throws CloneNotSupportedException
	{
		// clone shares the name and copies number and flags. The segments are then copied in
		// order, each with a null field that the caller must link again.
		KeyDef keyDef = (KeyDef)this.clone();

		keyDef.segments = new ArrayList<KeySegment>();
		for (int i=0; i < segments.size(); i++)
		{
			KeySegment keySegment = (KeySegment)segments.get(i).copy();
			keyDef.segments.add(keySegment);
		}

		return keyDef;
	}
	
	/**
	 * The numbers passed in are keys for the lookup table, not the bits used in flags.
	 */
	public enum KeyFlag
	{
		DUPLICATE_KEY_MODE_MASK(0),
		UNIQUE_KEY_MODE_MASK(1),
		ONE_WAY_KEY_MASK(2),
		TWO_WAY_KEY_MASK(3),
		KEY_RANGE_FULL(4),
		KEY_RANGE_QUICK(5),
		KEY_TYPE_VIRTUAL(6),
		KEY_TYPE_REAL(7),
		KEY_CLUSTERED_MASK(8),
		KEY_DROP_REINDEX(9),
		KEY_HINT_MASK(10),
		KEY_SORT_MAGIC_MASK(11),
		KEY_VALID_MASK(12),
		KEY_SORT_MASK(13),
		KEY_PRIMARY_MASK(14),
		KEY_SYSTEM_PRIMARY_MASK(15),
		MAGIC_KEY_MASK(16);

		private int value;

		private KeyFlag(int value)
		{
			this.value = value;
			getLookup().put(value, this);
		}

		private static SparseArray<KeyFlag> lookup;

		// created lazily, as the constants register themselves before static fields are initialized
		private static SparseArray<KeyFlag> getLookup()
		{
			if (lookup == null)
			{
				synchronized(KeyFlag.class)
				{
					if (lookup == null)
						lookup = new SparseArray<KeyFlag>();
				}
			}

			return lookup;
		}
	}
}
