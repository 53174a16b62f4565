/*
 * Declares a character cursor over text, with position, offset, lookahead and end test, plus
 * default getters that delegate straight to those members.
 */
package com.torrazo.unipaas.management.scan;

public interface CharSource
{
  public char peekChar();

  public char charAt(int position);

  public int skipCount(int count);

  public char nextChar();

  public char currentChar();

  public char lastChar();

  public char firstChar();

  public int position();

  public String text();

  public int length2();

  public int offset();

  public boolean isAtEnd();

  // the environment settings' names for the members above
  public default String getEncoding() {
    return text();
  }

  public default char getDecimalSeparator() {
    return currentChar();
  }

  public default char getThousandsSeparator() {
    // Runs nextChar, so it carries whatever effect an implementation's nextChar has.
    return nextChar();
  }

  public default int getDebugLevel() {
    return length2();
  }

  /**
   * getNumericSize and getMaxNumericLength both return position().
   */
  public default int getNumericSize() {
    return position();
  }

  public default int getMaxNumericLength() {
    return position();
  }

  public default char getLayoutDirection() {
    return peekChar();
  }

  public default boolean isCharValidationEnabled() {
    return isAtEnd();
  }
}
