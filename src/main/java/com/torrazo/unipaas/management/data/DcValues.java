package com.torrazo.unipaas.management.data;

import com.torrazo.support.FieldTypes.FieldType;
import com.torrazo.support.StringUtils;

public class DcValues implements Referent
{
	private int refCount;
	private int flags = 0;
	private String[] values;				// original values
	private Boolean[] boolValues;
	private String[] displayValues;			// display values
	private FieldType type;
	private NumericValue [] dcValueObjects;
	private boolean numeric;

	public DcValues(boolean isDefaultValue, boolean hold) {
		if (isDefaultValue) {
			flags = -2;
		}
		numeric = false;
	}
	
	final public void setType(FieldType type) {
		this.type = type;
		if (this.type == FieldType.MEMO)   // convert memo to alpha
			this.type = FieldType.ALPHA;
		if (this.type == FieldType.NUMERIC
				|| this.type == FieldType.DATE
				|| this.type == FieldType.TIME) {
			numeric = true;
		}
	}
	
	public void setFlags(int f) {
		this.flags = f;
	}
	
	public void setDisplayValues(String[] displayValues) {
		if (displayValues != null)
			this.displayValues = (String[]) displayValues.clone();
		else
			this.displayValues = null;
	}
	
	public void setValues(String[] values) {
		if (values != null)
			this.values = (String[]) values.clone();
		else
			this.values = null;
		
		buildValueObjects();
	}
	
	final public void setBoolValues(Boolean[] boolValues) {
		if (boolValues != null)
			this.boolValues = (Boolean[]) boolValues.clone();
		else
			this.boolValues = null;
	}
	

	final private void buildValueObjects() {
		if (numeric && values != null) {	
			dcValueObjects = new NumericValue[values.length];
			for (int i = 0; i < values.length; i++) {
				dcValueObjects[i] = new NumericValue(values[i]);
			}
		}
		else {
			dcValueObjects = null;
		}
	}
	
	/**
	 * Returns the flags.
	 * @return int
	 */
	final public int getFlags() {
		return flags;
	}

	/**
	 * Returns the display values.
	 * @return String[]
	 */
	final public String[] getDisplayValues() {
		return displayValues;
	}

	/**
	 * Returns the original values.
	 * @return String[]
	 */
	public String[] getValues() {
		return values;
	}

	/**
	 * Returns the indices of the DC values which match given values.
	 * 
	 * @param values -
	 *            text of a possible DcValue string, may hold several values
	 *            (if extractWithSpaces = true)
	 * @param extractWithSpaces -
	 *            parse the text as a vector of values instead of splitting it by commas
	 * @param isBool -
	 *            return the index of the first true boolean value
	 * @param displayValues -
	 *            texts searched before the original values
	 * @param displayNumericValues -
	 *            numeric values searched before the original value objects
	 * @param trimSpaces -
	 *            split the text by commas
	 * @return the matched indices; -999999 where nothing matched
	 */
	final public int[] findIndices(String values, boolean extractWithSpaces, boolean isBool,
			String[] displayValues, NumericValue[] displayNumericValues, boolean trimSpaces) {
		int[] rslt = null;

		if (isBool) {
			rslt = new int[1];
			rslt[0] = -999999;
			for (int nIndex = 0; (boolValues != null && nIndex < boolValues.length); nIndex++) {
				if (boolValues[nIndex].booleanValue()) {
					rslt[0] = nIndex;
					break;				
				}
			}
			return rslt;
		} 
		
		String[] vals;

		if (!extractWithSpaces) {
			if (trimSpaces) {
				vals = values.split("[,]", -1);
			} 
			else	 {
				// Try to match using original string
				vals = new String[1];
				vals[0] = values;  
			}
		} 
		else {
			vals = new VectorType(values).getValues();
		}
			

		int[] indices = new int[vals.length];
		
		NumericValue[] dcVals = null;
		String[] texts = null;
		
		for (int i = 0; i < vals.length; i++) {
			String val = vals[i];
			int j =  -999999;
			int partial = -999999;		// best partially matched index
			int last = -1;			// length of that partial match
			int tmpl;
			String strippedVal;
			NumericValue nval = null;
			
			if (numeric == true || displayNumericValues != null) {
				try {
					nval = new NumericValue(val);
					strippedVal = val;
				} catch (IndexOutOfBoundsException e) {
					rslt = new int[1];
					rslt[0] = -999999;
					return rslt;
				}
			}
			else {
				strippedVal = StringUtils.trimTrailingSpaces(val);
			}

			for (int innerLoop = 0; innerLoop < 2 && j == -999999; innerLoop++) {
				int offset = 0;
				switch(innerLoop) {
					case 0:
						// First loop is using displayValues variable for 
						// comparison and holds the index of displays
						dcVals = displayNumericValues;
						texts = displayValues;
						break;

					case 1:
						// Second loop is using values variable for comparison and holds the index of values
						// in case they were not found in display values
						if (!(numeric || dcVals != null) ) {
							offset = (dcVals != null) ? dcVals.length : ((texts != null) ? texts.length : 0);
						} else {
							offset = (dcVals != null) ? dcVals.length : 0;
						}
						dcVals = dcValueObjects;
						texts = this.values;
						break;
					default:
						break;
				}

				if (texts != null) {
					for (int k = 0; k < texts.length && j == -999999; k++) {
						if (numeric || dcVals != null) {
							if (NumericValue.compare(nval, dcVals[k]) == 0 || (val == texts[k])  || val.equals(texts[k])) {
								j = k + offset; // the indices of the values follow the indices of the display values
							} 
						} else
							if (texts[k].equals(val)  
								|| strippedVal.length() > 0 && StringUtils.trimTrailingSpaces(texts[k]).equals(strippedVal)
								) {
								j = k + offset;
							}
							else if ((strippedVal.length() == 0) && (StringUtils.trimTrailingSpaces(texts[k]).length() == 0)) {
								j = k + offset;
							}
							else if (j == -999999 && strippedVal.length() > 0) {
								tmpl = Math.min(strippedVal.length(), texts[k].length());
								String valToMatch = strippedVal.substring(0, tmpl);
								if (valToMatch.length() > 0 &&
										texts[k].startsWith(valToMatch) && tmpl > last) {
									// could be partialy matched value, keep searching for a full match
									last = tmpl;
									partial = k + offset;
								}
							}
					}
				}
			}
						
			if (j == -999999) {
				j = partial;
			}

			indices[i] = j;
		}

		return indices;
	}
	
	/**
	 * Returns the value of a given index.
	 * @param index
	 * @return String
	 */
	final public String getValue(int index) {
		return values != null ? values[index] : null;
	}
	
	final public boolean getBool(int i) {
		return boolValues == null ? false : boolValues[i].booleanValue();
	}
	
	@Override
	final public void addReference() {
		++refCount;
	}
	
	@Override
	final public void removeReference() {
		
		--refCount;
		if (refCount < 0) {
			throw sneakyThrow(new Exception("in dcVals.decrease() references count is less than zero" ));
		}
	}
	
	// true if there are references left
	@Override
	final public boolean hasReferences() {
		return (refCount > 0);
	}

	@Override
	public String toString() {
		return String.format("{{DCValues %s, %d refs}}", Integer.toHexString(flags), refCount);
	}

	// throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
