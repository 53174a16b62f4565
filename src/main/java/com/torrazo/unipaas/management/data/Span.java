/*
 * Holds an offset and start and end flag bytes, with no behavior.
 */
package com.torrazo.unipaas.management.data;

public class Span
{
  protected int offset;
  protected byte startFlag;
  protected byte endFlag;
  
  public Span()
  {
  }

}
