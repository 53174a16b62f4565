/*
 * Two code-keyed enums, one for event kinds and one for interaction levels. Each constant
 * registers itself in its enum's own SparseArray while it is being constructed, so an int code can
 * be mapped back to its constant without scanning values().
 */
package com.torrazo.richclient.event;

import android.util.SparseArray;

public class EventConstants {
	public enum EventKind {
		NONE                  ('N'), // None
		EDITING               ('E'), // Non data control event
		CONTROL               ('C'), // Data Control Events
		RECORD_PRE_UPDATE     ('R'), // Record (scope) Pre update
		RECORD_POST_UPDATE    ('P');// Record (scope)Post Update

        private int code;
        private static SparseArray<EventKind> instances;

        /**
         * The map is reached through this method rather than a field initializer because enum
         * constants are constructed before the enum's other static fields are set. Since instances
         * has no initializer, the map filled by the constructors is kept.
         */
        private static SparseArray<EventKind> getInstances() {
            if (instances == null) {
                synchronized(EventKind.class) {
                    if (instances == null) {
                        instances =  new SparseArray<EventKind>();
                    }
                }
            }
        	return instances;
        }

        /** Constructed with event code.*/
        EventKind(int code) {
        	this.code = code;
        	getInstances().put(code, this);
        }

        /** Returns event type associated with the give code.*/
        public static EventKind fromCode(int code) {
        	// Char codes widen to ints, so fromCode('R') gives RECORD_PRE_UPDATE, while a code
        	// that no constant uses gives null.
        	return getInstances().get(code);
        }
	}
	public enum InteractionLevel {
		NONE              (0),//0 - none
		NON_INTERACTIVE   (1),//1 - non-interactive
		ALL               (2);// 2 - all

        private int code;
        private static SparseArray<InteractionLevel> instances;

        private static SparseArray<InteractionLevel> getInstances() {
            if (instances == null) {
                synchronized(InteractionLevel.class) {
                    if (instances == null) {
                		instances =  new SparseArray<InteractionLevel>();
                    }
                }
            }
        	return instances;
        }

        /** Constructed with event code.*/
        InteractionLevel(int code) {
        	this.code = code;
        	getInstances().put(code, this);
        }
	}
}
