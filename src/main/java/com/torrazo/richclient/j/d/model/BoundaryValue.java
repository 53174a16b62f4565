/*
 * One end of a Range: a RangeType, a FieldValue holding the bound, and one boolean that the alias
 * methods expose as inclusive, discarded, partial or flagged. Both constructors create a
 * FieldValue, so value is non-null unless setValue(null) is called.
 */
package com.torrazo.richclient.j.d.model;

public class BoundaryValue {
	private RangeType type;
	private FieldValue value;
	private boolean inclusive;

	public RangeType getType() {
		return type;
	}

	public void setType(RangeType type) {
		this.type = type;
	}

	public FieldValue getValue() {
		return value;
	}

	public void setValue(FieldValue value) {
		this.value = value;
	}

	public boolean isInclusive() {
		return inclusive;
	}

	public void setInclusive(boolean inclusive) {
		this.inclusive = inclusive;
	}

	// the callers' other names for the value and the discard (inclusive) mark
	public FieldValue getBoundValue() {
		return value;
	}

	public FieldValue getValueHolder() {
		return value;
	}

	public FieldValue getBound() {
		return value;
	}

	/**
	 * Writes through to the held FieldValue, so value must be non-null here.
	 */
	public void setNull(boolean isNull) {
		value.setNull(isNull);
	}

	public boolean isDiscarded() {
		return inclusive;
	}

	public void setDiscarded(boolean discarded) {
		inclusive = discarded;
	}

	public boolean isPartial() {
		return inclusive;
	}

	public void setPartial(boolean partial) {
		inclusive = partial;
	}

	public boolean isFlagged() {
		return inclusive;
	}

	public void setFlag(boolean flag) {
		inclusive = flag;
	}

	public BoundaryValue() {
		value = new FieldValue();
	}
	
	/**
	 * range and its value must be non-null; the new FieldValue gets the same Object reference and
	 * null flag, so later setValue or setNull on either side leaves the other alone, while the
	 * Object itself stays shared.
	 */
	public BoundaryValue(BoundaryValue range) {
		type = range.type;
		value = new FieldValue();
		value.setValue(range.value.getValue());
		value.setNull(range.value.isNull());
		inclusive = range.inclusive;
	}

	@Override
	public String toString() {
		return String.format("{{BoundaryValue: {%s}, {%s}}}", getType(), getValue());
	}
	
	@Override
	public boolean equals(Object object) {
		boolean flag = false;
		boolean check = object != null && object instanceof BoundaryValue;
		if (check) {
			BoundaryValue boundaryValue = (BoundaryValue)object;
			// Compares the flag first, then the type by identity (enum constants), then the value
			// through FieldValue.equals, so two ends flagged null are equal whatever Objects they
			// hold.
			if (isInclusive() != boundaryValue.isInclusive()) {
				flag = false;
			} else if (getType() != boundaryValue.getType()) {
				flag = false;
			} else if (!getValue().equals(boundaryValue.getValue())) {
				flag = false;
			} else {
				flag = true;
			}
		} else {
			flag = false;
		}
		
		return flag;
	}
	
	@Override
	public int hashCode() {
		com.torrazo.support.HashBuilder hasher = new com.torrazo.support.HashBuilder();
		// Hashes the same three parts equals compares, mapping the flag to 1 or 2; getType() must
		// be non-null, which a freshly constructed BoundaryValue is not until setType is called.
		hasher.append(isInclusive() ? 1 : 2).append(getType().getValue()).append(getValue() == null ? 0 : getValue().hashCode());
		return hasher.getHash();
	}	

}
