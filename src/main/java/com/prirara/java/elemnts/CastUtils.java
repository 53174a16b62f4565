/*
 * Casts an object to a class, yielding null when it is not an instance.
 */
package com.prirara.java.elemnts;

public class CastUtils {

	public static <T> T safeCast(Class<T> clazz, Object object) {
		return clazz.isInstance(object) ? clazz.cast(object) : null;
	}
}
