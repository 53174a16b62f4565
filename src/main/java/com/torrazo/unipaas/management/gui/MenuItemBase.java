/*
 * Empty class whose only role is implementing MenuMarker.
 */
package com.torrazo.unipaas.management.gui;

public class MenuItemBase implements MenuMarker {

}
