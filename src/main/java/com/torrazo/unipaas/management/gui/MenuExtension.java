/*
 * Menu-specific control property type that adds nothing to ControlProperty.
 */
package com.torrazo.unipaas.management.gui;

public class MenuExtension extends ControlProperty {
}
