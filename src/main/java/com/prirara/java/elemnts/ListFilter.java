/*
 * Returns a new list of the elements that pass the predicate, in input order.
 */
package com.prirara.java.elemnts;

import com.torrazo.support.Predicate;

import java.util.ArrayList;
import java.util.List;

public class ListFilter {
	public static<T> List<T> filter(Predicate<T> predicate, List<T> elements) {
		List<T> filteredList = new ArrayList<T>();
		for (T element : elements) {
			if (predicate.test(element))
				filteredList.add(element);
		}
		return filteredList;
	}
}
