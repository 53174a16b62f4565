/*
 * A nullable field value: an Object plus an explicit null flag, where printing, equality and
 * hashing treat the value as null when the flag is set or the Object is null. copy relies on
 * Object.clone, so the copy is shallow and shares the held Object.
 */
package com.torrazo.richclient.j.d.model;

public class FieldValue implements Cloneable  {
	
	private Object value;
	private boolean isNull;
	
	public Object getValue() {
		return value;
	}
	public void setValue(Object value) {
		this.value = value;
	}
	public boolean isNull() {
		return isNull;
	}
	public void setNull(boolean isNull) {
		this.isNull = isNull;
	}
	
	@Override
	public String toString() {
		return String.format("{{FieldValue: {%s}}}", (isNull() || getValue() == null ? "{NULL}" : getValue()));
	}
	@Override
	public boolean equals(Object object) {
		boolean flag = true;
		boolean check = (object != null && object instanceof FieldValue);
		if (check) {
			FieldValue fieldValue = (FieldValue)object;
			boolean otherNull = fieldValue.isNull() || fieldValue.getValue() == null;
			// So a value flagged null but holding 5 equals one holding null with the flag clear,
			// and both hash from 0.
			if (isNull() || getValue() == null) {
				flag = otherNull;
			} else { 
				flag = !otherNull && getValue().equals(fieldValue.getValue());
			}
		} else {
			flag = false;
		}
		return flag;		
	}
	@Override
	public int hashCode() {
		com.torrazo.support.HashBuilder hasher = new com.torrazo.support.HashBuilder();
		hasher.append(isNull() || getValue() == null ? 0 : getValue().hashCode());
		return hasher.getHash();
	}
	
	public FieldValue copy() {
		FieldValue result = null;
		
		try {
			// Object.clone only throws when the class is not Cloneable, which this class is; the
			// catch rethrows unchecked through sneakyThrow.
			result = (FieldValue) clone();
		} catch (CloneNotSupportedException e) {
			throw sneakyThrow(e);
		}
		
		return result;
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
