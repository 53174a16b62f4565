/*
 * Empty interface; ListeningViewWrapper holds one in its public listener field.
 */
package com.torrazo.ui;

public interface ViewListener {
	
}
