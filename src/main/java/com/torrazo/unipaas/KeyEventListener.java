/*
 * Receives each key press as a numeric key value and its character.
 */
package com.torrazo.unipaas;

public interface KeyEventListener {
	public void onKeyPressed(Long keyPressed, char charPressed);
}
