/*
 * Defines three enums whose constants each carry an int code. Each constant puts itself into its
 * enum's own SparseArray, keyed by that code, while it is being constructed, so the table is
 * filled as the enum class initializes. Only StepMode offers a lookup from a code back to its
 * constant.
 */
package com.torrazo.richclient.data;

import android.util.SparseArray;

public class ControlEnums {
	public enum SubformAction {
		NO_SUBFORM(-1),
		SET_FOCUS(0),
	    FIRST_TIME(1),
	    REFRESH(2);

	    private int value;
	    private SubformAction(int value) {
	        this.value = value;
	        // Enum constants are built before the enum's other static fields are initialized, so
	        // the table is created lazily through the getter. The instances field has no
	        // initializer, and that is what keeps the entries put there by earlier constants.
	        getInstances().put(value, this);
	    }
	    private static SparseArray<SubformAction> instances;
	    private static SparseArray<SubformAction> getInstances() {
	        if(instances == null) {
	            synchronized (SubformAction.class) {
	                if(instances == null) {
	                    instances = new SparseArray<SubformAction> ();
	                }
	            }
	        }
	        return instances;
	    }
	    public int getValue() {
	        return value;
	    }
	}
	
	public enum StepMode {
		NONE(0), STEP(1), FAST(2);
		
		private static SparseArray<StepMode> instances;
		
	    /**
	     * Returns the constant for an int code, for example 2 gives FAST; a code with no constant
	     * gives null, as SparseArray.get does for a missing key.
	     */
	    public static StepMode fromValue(int value) {
	        return getInstances().get(value);
	    }
	    
		private int value;

		private static SparseArray<StepMode> getInstances() {
			if (instances == null) {
				synchronized (StepMode.class) {
					if (instances == null) {
						instances = new SparseArray<StepMode>();
					}
				}
			}
			return instances;
		}
		
		private StepMode(int value) {
			this.value = value;
			getInstances().put(value, this);
		}
	}
	
	public enum Direction {
		BACK(-1), NONE(0), FORE(1);

		private int value;

		private static SparseArray<Direction> getInstances() {
			if (instances == null) {
				synchronized (Direction.class) {
					if (instances == null) {
						instances = new SparseArray<Direction>();
					}
				}
			}
			return instances;
		}

		private static SparseArray<Direction> instances;

		private Direction(int value) {
			this.value = value;
			getInstances().put(value, this);
		}
	}

}
