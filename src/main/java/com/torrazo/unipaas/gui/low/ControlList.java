/*
 * A list of control wrappers with a public scroll position and dirty flag.
 */
package com.torrazo.unipaas.gui.low;

import java.util.ArrayList;

public class ControlList extends ArrayList<Controls.com.torrazo.ControlWrapper> {
  public int     scrollPosition;
  public boolean dirty;
}
