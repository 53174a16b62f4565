/*
 * Declares no members of its own, only a distinct SortSegment subtype.
 */
package com.torrazo.richclient.data.sort;

public class ExtendedLocator extends SortSegment {
}
