/*
 * A mutable box with one public value that callers can read or replace.
 */
package com.prirara.java.elemnts;

public final class Holder<T> {
	public T value;
	public Holder(T value)
	{
		this.value = value;
	}
}
