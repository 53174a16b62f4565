/*
 * Empty abstract type that Control stores as a control's parent.
 */
package com.torrazo.richclient.control;

public abstract class ControlParent {
}
