/*
 * Compares two lists item by item with null-aware equals, and hashes a list from its size and
 * items through HashBuilder, so lists that compare equal hash equally.
 */
package com.torrazo.support;

import java.util.List;

public class ListEquality<T extends List<?>> {

	public boolean sameItems(T list1, T list2) {
		boolean ans = false;
		if (list1 == null) {
			// Two null lists count as equal, and one null list never equals a non-null one.
			ans = (list2 == null) ? true : false;
		} else {
			if (list2 == null || list1.size() != list2.size())
				ans = false;
			else {
				boolean same = true;
				for (int i = 0; i < list1.size(); i++) {
					if (list1.get(i) == null ? list2.get(i) == null
							: list1.get(i).equals(list2.get(i))) {
						;
					} else {
						same = false;
						break;
					}
				}
				ans = same;
			}
		}
		return ans;
	}

	public int hashItems(T list) {
		HashBuilder hb = new HashBuilder();
		// The list must not be null; the size goes in first, so an empty list still hashes
		// differently from a seed-only builder.
		hb.append(list.size());
		for (Object item : list) {
			hb.append(item);
		}
		return hb.getHash();
	}
}
