/*
 * Keeps the given BaseForm in a package-visible field of a MenuMarker implementation.
 */
package com.torrazo.unipaas.management.gui;

public class PropTableAdapter 
	implements MenuMarker {
	      BaseForm			  form; 

	public PropTableAdapter(BaseForm form) {
	    this.form = form; 
	}
}
