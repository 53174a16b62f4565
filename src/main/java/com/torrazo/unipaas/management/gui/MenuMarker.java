package com.torrazo.unipaas.management.gui;

/**
 * marker interface for menu entries
 */
public interface MenuMarker {
}
