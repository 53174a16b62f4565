package com.torrazo.unipaas.gui;

import android.location.Location;

/**
 * Location information
 *
 */
public class LocationInfo
{
	/**
	 * A unique name for the location.
	 */
	public String name;
	/**
	 * A hint describing where the location is found
	 */
	public String hint;
	/**
	 * Whether the location is enabled.
	 */
	public boolean enabled;
	/**
	 * Whether the location is visible.
	 */
	public boolean visible;
	/**
	 * Location type.
	 */
	public int type;

	/**
	 * Holder with public fields; nothing here fills or checks them, and status has no fixed range.
	 */
	public int status;

	/**
	 * Custom user defined data
	 */
	public Object tag;
	
	/**
	 * The Android location.
	 */
	public Location location;
}
