/*
 * Signals that navigation stopped because a record went past the top or bottom bound of a data
 * view, or because a record suffix failed.
 */
package com.torrazo.unipaas.management.data;

@SuppressWarnings("serial")
public class RecordBoundException extends Exception
{

  public enum BoundReason
    {
      TOP,
      BOTTOM, 
      REC_SUFFIX_FAILED,
      NONE
    }
  
  private BoundReason reason = BoundReason.NONE;
  
  public RecordBoundException(BoundReason reason)
  {
    // Any reason other than TOP or REC_SUFFIX_FAILED, including NONE, gets the bottom-bound
    // message.
    super(
      reason == BoundReason.REC_SUFFIX_FAILED
      ? 
        "Record Suffix Failed"
      :
        "Record out of the " + ((reason==BoundReason.TOP)?"top":"bottom") + " bound of the Data View"
      );
    this.reason = reason;
  }

  public final boolean isBoundViolation()
  {
    // Only TOP and BOTTOM count as violations.
    return (this.reason == BoundReason.TOP || this.reason == BoundReason.BOTTOM);
  }
}
