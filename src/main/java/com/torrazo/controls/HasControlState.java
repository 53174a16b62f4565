package com.torrazo.controls;

/** Declares a means for the holder to expose its {@code ControlBorder}. */
public interface HasControlState {
  /**
   * Exposes the holder's ControlBorder. Implementations decide whether it can be null.
   */
  public ControlBorder getControlState();
}
