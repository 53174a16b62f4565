/*
 * Represents one counted hold on a Referent. The constructor adds a reference, and either perform
 * (explicit disposal) or finalization removes it. The disposed flag makes the second of those
 * paths do nothing. Duplicates come from the subclass's copy, which clone delegates to.
 */
package com.torrazo.unipaas.management.data;

import com.torrazo.richclient.files.Callback;
import com.torrazo.support.Logger;

public abstract class Reference implements Callback
{
  static int instanceCount = 0;

  /**
   * Each instance takes the next value of a shared static counter, so ids start at 1.
   */
  int referenceId = ++instanceCount;
  boolean disposed = false; // used for both finalizer and for dispose
  private Referent referent;

  /**
   * Cloning a Reference results with the cloned object playing Reference role for the same Referent.
   */
  @Override
  public Object clone()
  {
    return copy();
  }

  public Referent getReferent()
  {
    return referent;
  }

  protected Reference(Referent referent)
  {
    this.referent = referent;

    if (Logger.getInstance().getLevel().ordinal() >= Logger.LogLevel.DEVELOPMENT.ordinal())
      Logger.getInstance().logDev("Creating " + toString());

    referent.addReference();
  }

  @Override
  protected void finalize()
      throws Throwable
  {
    Logger.getInstance().logDev("Finalizing " + toString());
    release(false);
    super.finalize();
  }

  /**
   * Releases this reference from its referent.
   */
  @Override
  public void perform()
  {
    Logger.getInstance().logDev("Disposing " + toString());
    release(true);
  }

  private void release(boolean dispose)
  {
    try
    {
      if (!disposed)
      {
        // When the referent already reports no references, removeReference is skipped. The
        // exception thrown here is caught just below, only to print its stack trace.
        if (getReferent().hasReferences() == false)
        {
    		  if (Logger.getInstance().getLevel().ordinal() >= Logger.LogLevel.DEVELOPMENT.ordinal())
    			  Logger.getInstance().logSupport(false, "Referent does not have any more references: " + getReferent(), new Object[0]);
    		  
          throw new Exception("Referent does not have any more references. See DEV level log.");
        }
        getReferent().removeReference();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    // This is set even when the release failed, so any later dispose or finalize does nothing.
    disposed = true;
  }

  @Override
  public String toString()
  {
    return "{Reference " + referenceId + " to: " + getReferent().toString() + "}";
  }

  public abstract Reference copy();

}
