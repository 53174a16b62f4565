/*
 * Groups two Task references and a FormControl into one value object with no setters; the
 * no-argument constructor leaves all three null, and each getter returns its field as given.
 */
package com.torrazo.richclient.data;

import com.torrazo.richclient.control.FormControl;

public class ControlBinding {

	private Task first;
	private Task second;
	private FormControl control;
	
	public ControlBinding() {
		first = null;
		second = null;
		control = null;
	}

	
	public ControlBinding(Task first, Task second, FormControl control) {
		this.first = first;
		this.second = second;
		this.control = control;
	}


	public Task getFirst() {
		return first;
	}


	public Task getSecond() {
		return second;
	}


	public FormControl getControl() {
		return control;
	}

	
}
