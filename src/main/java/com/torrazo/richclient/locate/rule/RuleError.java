package com.torrazo.richclient.locate.rule;

import android.util.SparseArray;

/**
 * Defines types of the evaluation errors.
 * 
 */
public enum RuleError {
    /** No error */
    NO_ERROR(0),

    /** Current record fails search conditions */
    LOCATE_FAILED(1),

    /** Notifies current record is not within defined range */
    RANGE_FAILED(2);

    private int code;
    static private SparseArray<RuleError> instances;

    /**
     * The map is created lazily because enum constants are built before other static fields. An
     * initializer on this field would run after them and discard their entries.
     */
    static private SparseArray<RuleError> getInstances() {
        if (instances == null) {
            synchronized (RuleError.class) {
                if (instances == null) {
                    instances = new SparseArray<RuleError>();
                }
            }
        }
        return instances;
    }

    RuleError(int code) {
        this.code = code;
        // Codes must be unique. A repeated code replaces the earlier entry.
        getInstances().put(code, this);
    }
}
