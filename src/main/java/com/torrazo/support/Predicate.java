package com.torrazo.support;

/**
 * Represents a predicate (boolean-valued function) of one argument.
 * Shortened version of Predicate as defined in java8
 * @param <T>
 */
public interface Predicate<T> {

	/**
	 * Evaluates this predicate on the given argument.
	 */
	boolean test(T t);

}
