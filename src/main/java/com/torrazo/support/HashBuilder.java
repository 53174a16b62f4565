/*
 * Folds values into a running int hash: each append multiplies the hash by the multiplier and adds
 * the value's hashCode, with null counting as 0.
 */
package com.torrazo.support;

public class HashBuilder {
	int hash;
	int multiplier;

	public int getHash() {
		return hash;
	}

	public HashBuilder() {
		this(17, 37);
	}

	public HashBuilder(int initialNonZeroOddNumber, int multiplierNonZeroOddNumber) {
		hash = initialNonZeroOddNumber;
		multiplier = multiplierNonZeroOddNumber;
	}

	public HashBuilder append(Object object) {
		int next = object != null ? object.hashCode() : 0;

		// With the defaults 17 and 37, appending null then 5 gives 17*37+0 = 629, then 629*37+5 =
		// 23278; larger inputs overflow and wrap silently.
		hash = next + (multiplier * hash);
		return this;
	}
	
	@Override
	public int hashCode()
	{
		throw new IllegalAccessError();
	}

}
