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
}
