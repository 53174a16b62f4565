/*
 * Base for flags: holds the enabled state, off by default.
 */
package com.torrazo.flags;

public abstract class FlagBase {

	protected boolean enabled = false;
}
