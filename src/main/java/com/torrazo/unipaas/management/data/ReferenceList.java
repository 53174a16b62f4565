/*
 * Groups references so that a single perform disposes every contained Reference in list order.
 * copy builds a new list holding each item's own copy, in the same order.
 */
package com.torrazo.unipaas.management.data;

import com.torrazo.ResizableList;
import com.torrazo.richclient.files.Callback;

import java.util.Iterator;

public class ReferenceList implements Callback, Iterable<Reference>
{
  ResizableList items;

  /**
   * Cloning a ReferenceList is actually clonnong each reference contained in that list.
   */
  @Override
  public Object clone()
  {
    return copy();
  }

  public ReferenceList()
  {
    items = new ResizableList();
  }

  public Reference getItem(int index)
  {
    return (Reference) items.get(index);
  }

  public void addItem(Reference reference)
  {
    items.add(reference);
  }

  @Override
  public void perform()
  {
    // Each item is called through Callback, so every Reference's perform releases it from its
    // referent.
    for (int i = 0; i < items.size(); i++)
      ((Callback) items.get(i)).perform();
  }

  public ReferenceList copy()
  {
    ReferenceList refList = new ReferenceList();
    for (int i = 0; i < items.size(); i++)
      refList.addItem(getItem(i).copy());

    return refList;
  }

  @Override
  public Iterator<Reference> iterator()
  {
    return items.iterator();
  }

}
