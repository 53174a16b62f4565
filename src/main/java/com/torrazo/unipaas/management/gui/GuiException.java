/*
 * Checked exception that keeps its detail text in its own field, read through getDetail(); super()
 * gets no message, so getMessage() stays null.
 */
package com.torrazo.unipaas.management.gui;

import com.torrazo.support.LabelKeys;

public class GuiException extends Exception {
  private String message;

  public GuiException() {
    super();
    message = LabelKeys.defaultMessage;
  }

  public GuiException(String message) {
    super();
    this.message = message;
  }

  public String getDetail() {
    return message;
  }
  
}
