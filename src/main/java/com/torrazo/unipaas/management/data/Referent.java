package com.torrazo.unipaas.management.data;

/**
 * Reference counting used by Reference: one addReference per construction and one removeReference
 * per first release.
 */
public interface Referent
{
  void addReference();

  void removeReference();

  /**
   * Return true only if references were added (via the addReference method) but were not removed (via the removeReference method).
   * If repetitive calls to addReference and removeReference were made but all of these add/remove actions neutralize each other so that in the
   * end a zero reference count results, then false is returned.
   */
  boolean hasReferences();
}
