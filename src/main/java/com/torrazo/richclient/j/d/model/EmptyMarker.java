/*
 * Declares an empty class with no fields or methods; RecordSet keeps an instance in its public
 * marker field.
 */
package com.torrazo.richclient.j.d.model;

public class EmptyMarker {
}
