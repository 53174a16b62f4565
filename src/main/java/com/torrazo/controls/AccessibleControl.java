package com.torrazo.controls;

/** A control that takes an accessibility text. */
public interface AccessibleControl {
  /**
   * The text is handed to the control for accessibility use. Each implementation decides how to
   * store it.
   */
  public void setAccessibilityText(String text);
}
