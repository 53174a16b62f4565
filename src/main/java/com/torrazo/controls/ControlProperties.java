package com.torrazo.controls;

/**
 * This interface declares the API used to set various properties and states of
 * controls in their most generic form.
 */
public interface ControlProperties {
  
  /** Sets the flag property of the control at the given index. */
  public void setFlag(int index, boolean value);
  
  public int getRowIndex();
  
  public int getColumnCount();
  
  public boolean isActive();
  
  public int getItemCount();
  
  public boolean isScrollable();

  /** Gets the {@code TableColumn} of the control. */
  public TableColumn getColumn();
  
  public int getSortOrder();

}
