package com.torrazo.unipaas.gui.low;

import android.view.View;

import com.torrazo.controls.MyForm;
import com.torrazo.richclient.control.Control;
import com.torrazo.richclient.control.ControlParent;
import com.torrazo.support.MiscUtils;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * This class implements a repository of view objects, mapping each control to
 * the list of its views. Registered views are also bound to their control via
 * their tags.
 */
public class ViewRegistry implements Cloneable
{

  /**
   * This singleton instance is used to implement controls registration.
   */
  private static ViewRegistry instance = null;
  /**
   * Keys are Control or ControlParent. Each list is indexed by position and may hold null slots.
   */
  private Hashtable<Object,ArrayList<Object>> entries = new Hashtable<Object,ArrayList<Object>>();

  private ViewRegistry()
  {
    // No use, but with private constructor, we make sure no instantiations are
    // allowed.
  }

  /**
   * Gets the unique controls registry on which Magic views are expected.
   * 
   * @return Object of type ViewRegistry singleton.
   */
  public static ViewRegistry getInstance()
  {
    if (instance == null)
      instance = new ViewRegistry();
    return instance;
  }

  /**
   * Retrieves the view associated with the given control at the specified
   * index.
   * 
   * @param position
   *          The index in the registry for this control.
   * @param controlKey
   *          The control object we're looking for.
   * @return The view object found at the given index for the given control. If
   *         the position index corresponds to a valid slot, but no view was
   *         stored in that slot, {@code null} is returned.
   *         <p>
   *         If the control was not found in the registry or if the position
   *         index was outside the current range of positions for this control,
   *         {@code null} is also returned.
   */
  public Object getAt(Object controlKey, int position)
  {
    ArrayList<Object> arrayList = entries.get(controlKey);
    // Any position at or beyond the size returns null, and a negative position throws.
    if (arrayList == null || arrayList.size() <= position)
      return null;
    Object result = arrayList.get(position);
    return result;
  }

  /**
   * This call is equivalent to getAt(controlKey, 0).
   * 
   * @param controlKey
   *          The control object we're looking for.
   * @return The view object associated with the given control. If there is no
   *         such view object, {@code null} is returned.
   */
  public Object get(Object controlKey)
  {
    return getAt(controlKey, 0);
  }

  /**
   * Retrieves the views associated with the given control. Unlike getAt, which
   * returns a single object, this one returns a list.
   * 
   * @param controlKey
   *          The control object we're looking for.
   * @param iPosition
   *          The index in the registry for this control, or -1 if all rows are
   *          requested.
   * @return The list of view objects found for the given control. The list will
   *         contain either a single object, when the position argument is
   *         specified, or every registered instance, when position is -1.
   */
  public ArrayList<Object> getList(Object controlKey, int iPosition)
  {
    ArrayList<Object> result;
    // -1 returns the registry's own list, or null if the control is unregistered. Any other
    // position returns a new one-element list that may hold null.
    if (iPosition == -1)
      result = entries.get(controlKey);
    else {
      result = new ArrayList<Object>();
      result.add(getAt(controlKey, iPosition));
    }
    return result;
  }

  /**
   * Binds a new ControlKey for the given control (a form or a control at the
   * given position) to the tag of the given view.
   */
  public void bindView(Object ctrl, int iPosition, Object v)
  {
    // For a window, the position is ignored and v must be a MyForm. Either way, the view must
    // already carry an ItemViewTag. Controls registered with a non-View are not bound.
    if (ctrl instanceof ControlParent) {
      ControlKey innerKey = new ControlKey((ControlParent) ctrl);
      ItemViewTag innerTag = (ItemViewTag) ((MyForm)v).getTag();
      innerTag.setSecondaryItem(innerKey);
    } else if (ctrl instanceof Control && v instanceof View) {
      ControlKey innerKey = new ControlKey((Control) ctrl, iPosition);
      ItemViewTag innerTag = (ItemViewTag) ((View) v).getTag();
      innerTag.setSecondaryItem(innerKey);
    }
  }

  /**
   * Registers the given view with the specified control. If the registry
   * already contains a value for the specified slot, it will be overwritten. If
   * the passed in slot is beyond the current size, then the registry will be
   * extended so as to accommodate the insertion. The view is also bound to the
   * control via its tag.
   * 
   * @param controlKey
   *          The control object we're binding.
   * @param position
   *          The index in the registry for this control.
   * @param v
   *          The instance to register.
   */
  public void putAt(Object controlKey, int position, Object v)
  {
    /* ensure object type */MiscUtils
        .assertTrue(controlKey instanceof ControlParent || controlKey instanceof Control);

    ArrayList<Object> arrayList = entries.get(controlKey);
    if (arrayList == null) {
      arrayList = new ArrayList<Object>();
      entries.put(controlKey, arrayList);
    }

    int currentSize = arrayList.size();
    // Pads with nulls so set() is in range. For example, size 2 and position 4 add slots 2, 3 and
    // 4.
    if (position >= currentSize) {
      for (int i = currentSize; i <= position; i++) {
        arrayList.add(null);
      }
    }

    arrayList.set(position, v);

    // Bind view to control
    bindView(controlKey, position, v);
  }

  /**
   * This call is equivalent to putAt(controlKey, 0, view).
   * 
   * @param controlKey
   *          The control object we're binding.
   * @param view
   *          The instance of the view to register.
   */
  public void put(Object controlKey, Object view)
  {
    putAt(controlKey, 0, view);
  }

  /**
   * Removes the view associated with the given control at the specified index.
   * Trailing empty slots are removed, and if the associated list becomes empty,
   * the entry is removed from the registry.
   * 
   * @param controlKey
   *          The control object we're unbinding.
   * @param position
   *          The index in the registry for this control.
   */
  public void removeAt(Object controlKey, int position)
  {
    ArrayList<Object> entry = entries.get(controlKey);
    int size = entry.size();

    /* sanitize arguments */
    MiscUtils.assertTrue((entry != null) && (size > position));

    // Removing a middle slot leaves a null hole. Removing the last slot also drops the nulls
    // before it, so [a, null, b] with position 2 becomes [a].
    entry.set(position, null);

    // clean-up the trailing 'nulls' when the last element is removed
    if (position == size - 1) {
      for (int i = size - 1; i >= 0 && entry.get(i) == null; i--) {
        entry.remove(i);
      }
    }

    // remove the entry once its list is empty
    if (entry.size() == 0) {
      entries.remove(controlKey);
    }
  }

  /**
   * Removes the entry of the given control from the registry. The binding tag
   * associated with the given control object is not modified.
   * 
   * @param controlKey
   *          The control object we're looking for.
   */
  public void remove(Object controlKey)
  {
    // The view tags keep their binding, so getBinding still returns the old key.
    MiscUtils.assertTrue(entries.get(controlKey) != null);
    entries.remove(controlKey);
  }

  /**
   * Returns the ControlKey bound to the tag of the given object, or
   * {@code null} if the object is not a view with such a tag.
   */
  public ControlKey getBinding(Object v)
  {
    // Accepts any object. Non-views and views whose tag is not an ItemViewTag yield null.
    ControlKey result = null;
    ItemViewTag tag = null;

    /* extract the relevant tag; only views are supported */
    if (v instanceof View)
      tag = (ItemViewTag) ((((View) v).getTag() instanceof ItemViewTag) ? ((View) v).getTag()
          : null);

    if (tag != null) {
      result = tag.getSecondaryItem();
    }

    return result;
  }

  /**
   * This routine implements support from higher-level code to query the
   * controlKey associated with the given view object. It relies on tag reading.
   */
  public ControlKey getViewBinding(View v)
  {
    ControlKey result = null;
    ItemViewTag tag = null;

    /* extract the relevant tag; return null if not determinable */
    tag = (ItemViewTag) ((v.getTag() instanceof ItemViewTag) ? v.getTag() : null);

    if (tag != null) {
      result = tag.getSecondaryItem();
    }

    return result;
  }

  /**
   * Removes the ControlKey bound to the tag of the given view.
   * 
   * @param v
   *          The view whose binding is cleared.
   */
  public void clearBinding(View v)
  {
    // The tag must be an ItemViewTag; a view with a null tag throws here.
    ItemViewTag tag = (ItemViewTag) (v.getTag());
    tag.setSecondaryItem(null);
  }

  @Override
  public String toString()
  {
    return MiscUtils.collectionToString(entries.values());
  }
}
