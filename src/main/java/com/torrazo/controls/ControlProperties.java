package com.torrazo.controls;

/**
 * This interface declares the API used to set various properties and states of
 * controls in their most generic form.
 */
public interface ControlProperties {
  
  /** Sets the size of the control; refresh applies it to the view at once. */
  public void setSize(int size, boolean refresh);
  
  /**
   * Weight, size and extent are plain ints whose units are fixed by each implementing control.
   */
  public int getWeight();
  
  public int getSize();
  
  public boolean isResizable();
  
  public int getExtent();
  
  public boolean isItemSelected();

  /** Gets the {@code TableColumn} of the control. */
  public TableColumn getInfo();
  
  public int getValue();

}
