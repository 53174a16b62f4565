/*
 * Collects form descriptions from an XML stream and later replays one into a task. loadForms must
 * run first, since it creates the list that the other methods read; showForm then swaps the chosen
 * form's text into the text buffer while the task attaches the target form.
 */
package com.torrazo.richclient.control;

import com.torrazo.ResizableList;
import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.data.DefaultControlHandler;
import com.torrazo.richclient.data.Task;
import com.torrazo.markup.XmlCursor;
import com.torrazo.unipaas.management.gui.BaseForm;

/**
 * Container for form descriptions received from the server.
 */
public class FormNavigator {

	protected ResizableList forms;

	private Task context;
	private BaseForm target;

	public int getFormCount() {
		return (this.forms.size());
	}

	public FormNavigator(Task context, BaseForm target) {
		this.context = context;
		this.target = target;
	}

	public void loadForms() {

		this.forms = new ResizableList();
		XmlCursor cursor = com.torrazo.unipaas.ClientManager.getDataStore();
		// Parse the XML from the current position
		while (parseForm(cursor.getTagName()))
			;
	}

	/**
	 * Out-of-range numbers fall back to form 1; with three forms, showForm(5) shows the first
	 * form, and with no forms nothing happens.
	 */
	public void showForm(int formNum) {
		String formCode = getForm(1);
		if (formNum > 0 && formNum <= getFormCount())
			formCode = getForm(formNum);

		if (formCode != null) {

			// Push and pop restore the buffer's earlier content around attachForm.
			ClientManager.getInstance().getTextBuffer().push();
			ClientManager.getInstance().getTextBuffer().reset(formCode);
			context.attachForm(target);
			ClientManager.getInstance().getTextBuffer().pop();
		}
	}

	private boolean parseForm(String tag) {
		if (tag != null) {
			XmlCursor cursor = com.torrazo.unipaas.ClientManager.getDataStore();
			if (tag.equals("forms"))
				cursor.setPosition(cursor.getText().indexOf(">", cursor.getPosition()) + 1);
			if (tag.equals("form")) {
				String form = ClientManager.getInstance().getTextBuffer().readElement();
				forms.add(form);
				return true;
			} else if (tag.equals("/form")) {
				cursor.skipTag();
				return true;
			} else if (tag.equals("/forms")) {
				// A failure here is printed, so the closing tag is still skipped and loading ends.
				try {
					refreshForms();
				} catch (Exception e) {
					e.printStackTrace();
				}
				cursor.skipTag();
				return false;
			}
			if (!tag.equals("forms"))
				cursor.skipTag();
			return true;
		}
		return false;
	}

	private void refreshForms() {
		if(context.getViewController() instanceof DefaultControlHandler) {
			context.selectStartupForm();
		}
	}
	
	/**
	 * @param formNum Number of form, in range [1..getFormCount()]
	 * @return Form with the specified number, or null if not found.
	 */
	public String getForm(int formNum) {
		// Form numbers are 1-based: number 1 reads list index 0.
		if (formNum > 0 && formNum <= getFormCount())
			return (String) forms.get(formNum - 1);
		return null;
	}

}
