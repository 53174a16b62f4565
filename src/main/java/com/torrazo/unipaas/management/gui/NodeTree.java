/*
 * Keeps a forest of nodes in doubly linked sibling lists: each parent holds its first and last
 * child, the tree holds the first and last root, and nodesById maps registered ids to nodes.
 * addNode appends and insertChild inserts after a given sibling, both through insertNode, which
 * creates the node through the subclass, assigns its id and counts size. Display-order walks enter
 * a node's children only while its selected flag is set, and findRelative turns those walks into
 * row ids for the task's form. Visitors cover a node's subtree and, when started on a first child,
 * its later siblings too.
 */
package com.torrazo.unipaas.management.gui;

import com.torrazo.support.MiscUtils;
import com.torrazo.unipaas.management.task.TaskBase;

import java.util.Hashtable;

/** 
 * Base class for a tree of nodes registered by their ids
 */
public abstract class NodeTree {

  /**
   * Setting stopped ends a traversal; acceptAt checks it before entering a node, after its
   * children, after onExit and between siblings.
   */
  public abstract class NodeVisitor {
    public boolean stopped;

    public abstract void onEnter(TreeNode node, int depth);
    public abstract void onExit(TreeNode node, int depth);
  }

  public class TreeNode {

    public TreeNode parent;
    public TreeNode firstChild;
    public TreeNode lastChild;
    public TreeNode prevSibling;
    public TreeNode nextSibling;
    /**
     * selected decides whether the visible-row walks and findLastRoot step into children; this
     * class only stores and reports expanded.
     */
    public boolean selected;
    public boolean expanded;
    public int nodeId;

    protected NodeTree owner;

    /**
     * Links this node under parent, or among the roots when parent is null, right after prev, or
     * at the front when prev is null; prev must have the same parent. The first and last pointers
     * change when the node lands at either end.
     */
    public void insertInto(TreeNode parent, TreeNode prev) {
      this.parent = parent;

      if (parent != null) {

        if (parent.firstChild == null)
          parent.lastChild = parent.firstChild = this;
        else {
          MiscUtils.assertTrue(parent.lastChild != null);
          if (prev == null) {
            TreeNode oldFirst = parent.firstChild;
            parent.firstChild = this;
            setNextSibling(oldFirst);
          } else {
            TreeNode next = prev.nextSibling;
            prev.setNextSibling(this);
            if (next != null)
              setNextSibling(next);
            else
              parent.lastChild = this;
          }
        }
      } else { // insert root

        if (owner.rootFirst == null) {
          owner.rootLast = owner.rootFirst = this;
        } else if (prev == null) {
          setNextSibling(owner.rootFirst);
          owner.rootFirst = this;
        } else {
          MiscUtils.assertTrue(owner.rootLast != null);
          TreeNode next = prev.nextSibling;
          prev.setNextSibling(this);
          if (next != null)
            setNextSibling(next);
          else
            owner.rootLast = this;
        }
      }
    }

    public TreeNode(NodeTree owner, TreeNode parent, TreeNode prev) {
      this.owner = owner;
      insertInto(parent, prev);
    }

    /**
     * The node's own links and its map entry are kept.
     */
    public void unlink() {
      // NOTE: does not call onRemoved()
      if (parent != null) {
        if (prevSibling != null) {
          prevSibling.setNextSibling(nextSibling);
          if (nextSibling == null)
            parent.lastChild = prevSibling;
        } else {
          parent.firstChild = nextSibling;
          if (nextSibling == null)
            parent.lastChild = null;
          else
            nextSibling.prevSibling = prevSibling;
        }
      } else {
        if (prevSibling != null) {
          prevSibling.setNextSibling(nextSibling);
          if (nextSibling == null)
            owner.rootLast = prevSibling;
        } else {
          owner.rootFirst = nextSibling;
          if (nextSibling == null)
            owner.rootLast = null;
          else
            nextSibling.prevSibling = prevSibling;
        }
      }
    }

    /**
     * Descendants stay linked under the node. size drops only when the node's id equals size:
     * after automatic ids 1 to 5, removing node 5 gives size 4, while removing node 3 keeps 5. A
     * parent left with no children is deselected, with its event.
     */
    public void remove() {
      unlink();
      unregister();

      if (nodeId == owner.size) {
        --owner.size;
        owner.updateCount();
      }

      if (parent != null && parent.firstChild == null) {
        parent.setSelected(false, true);
      }
    }

    public void unregister() {
      int id = nodeId;
      owner.nodesById.remove(id);
    }

    private void setNextSibling(TreeNode node) {
      nextSibling = node;
      if (node != null)
        node.prevSibling = this;
    }

    public void setSelected(boolean selected, boolean doEvent) {
      this.selected = selected;
      if (doEvent)
        onSelectedChanged();
    }

    public void onSelectedChanged() {
      return;
    }

    public void setExpanded(boolean expanded) {
      this.expanded = expanded;
      onExpandedChanged();
    }

    public void onExpandedChanged() {
      return;
    }

    public void onRemoved() {
      return;
    }

    /**
     * Returns the first child when this node is selected and has one; otherwise the next sibling,
     * or else the next sibling of the nearest ancestor that has one. Returns null past the last
     * row.
     */
    public TreeNode getNextVisible() {
      TreeNode sibling;
      if (selected && firstChild != null) {
        sibling = firstChild;
      } else {
        sibling = nextSibling;
        if (sibling == null) {
          TreeNode parent = this.parent;
          while (parent != null) {
            if (parent.nextSibling != null)
              return parent.nextSibling;
            parent = parent.parent;
          }
          return null;
        }
      }
      return sibling;
    }

    /**
     * From the previous sibling, descends through last children while each is selected; without a
     * previous sibling, the parent is the row above.
     */
    public TreeNode getPrevVisible() {
      TreeNode prev = prevSibling;
      if (prev != null) {
        while (prev.selected && prev.lastChild != null)
          prev = prev.lastChild;
      } else
        prev = parent;

      return prev;
    }

    public void accept(NodeVisitor visitor) {
      acceptAt(visitor, 0);
    }

    /**
     * rootVisit is fixed before any callback runs. Only a node that is first among its siblings
     * goes on to visit the later siblings, so accept on a first child covers the whole list with
     * their subtrees, and on any other node covers just its own subtree.
     */
    protected void acceptAt(NodeVisitor visitor, int depth) {
      boolean rootVisit = (parent != null && this == parent.firstChild) || this == owner.rootFirst;
      if (visitor.stopped)
        return;
      visitor.onEnter(this, depth);

      if (firstChild != null) {
        firstChild.acceptAt(visitor, depth + 1);
      }

      if (visitor.stopped)
        return;

      visitor.onExit(this, depth);

      if (visitor.stopped)
        return;

      if (rootVisit) {
        TreeNode sibling = nextSibling;
        while (sibling != null) {
          if (visitor.stopped)
            break;
          sibling.acceptAt(visitor, depth);
          sibling = sibling.nextSibling;
        }
      }
    }

    /**
     * Deletes this node and every sibling after it, each with its descendants.
     */
    public void deleteSubtree() {
      TreeNode node = this;

      while (node != null) {
        node = node.deleteAndGetNext();
      }
    }

    /**
     * The loop deletes the whole child chain in one pass; nextSibling is read before remove
     * unlinks this node.
     */
    public TreeNode deleteAndGetNext() {
      while (firstChild != null)
        firstChild.deleteSubtree();
      TreeNode nextSibling = this.nextSibling;
      remove();
      return nextSibling;
    }
  }

  public class UnregisterVisitor extends NodeVisitor {
    @Override
    public void onExit(TreeNode node, int depth) {
      node.unregister();
    }

    @Override
    public void onEnter(TreeNode node, int depth) {
    }
  }

  public class SelectedChangedVisitor extends NodeVisitor {
    @Override
    public void onEnter(TreeNode node, int depth) {
      node.onSelectedChanged();
    }

    @Override
    public void onExit(TreeNode node, int depth) {
    }
  }

  public class Span {
    public int start;
    public int end;

    public Span(int start, int end) {
      this.start = start;
      this.end = end;
    }
  }

  protected TreeNode rootFirst;
  protected TreeNode rootLast;

  /**
   * Counts inserted nodes. insertNode takes size + 1 as the next automatic id, and updateCount
   * clears row size + 1.
   */
  protected int size;
  public TreeNode current;
  protected Span selection;

  public TaskBase context;
  protected Hashtable<Integer, TreeNode> nodesById;

  protected abstract TreeNode createNode(TreeNode parent, TreeNode prev);

  /**
   * Registers the tree as the form's scroller when a form exists, and as the table info's screen.
   */
  public NodeTree(TaskBase context) {
    this.context = context;
    if (this.context.getForm() != null)
      this.context.getForm().setScroller(this);
    this.context.getTableInfo().setScreen(this);

    nodesById = new Hashtable<Integer, TreeNode>();
  }

  /**
   * Adds node to tree with given properties
   */
  public TreeNode addNode(TreeNode parent, boolean selected, boolean expanded, int id) {
    // Appends after the last child, or after the last root when parent is null. The flags are set
    // directly, so no change events fire.
    TreeNode node = insertNode(parent, parent == null ? rootLast : parent.lastChild, id);
    node.expanded = expanded;
    node.selected = selected;
    return node;
  }

  private TreeNode insertNode(TreeNode parent, TreeNode prev, int id) {
    TreeNode node = createNode(parent, prev);
    // With size 7, id -1 gives node 8; an explicit id is kept, and size still grows by one.
    node.nodeId = id == -1 ? size + 1 : id;
    ++size;
    int nodeId = node.nodeId;
    nodesById.put(nodeId, node);
    return node;

  }

  public void onStateChanged(boolean selected) {
    return;
  }

  public void refreshNode(int nodeId) {
    TreeNode node = getNode(nodeId);
    if (node == null)
      return;

    node.accept(new SelectedChangedVisitor());
  }

  public int getSize() {
    return size;
  }

  public void setNodeFlags(int nodeId, boolean selected, boolean force) {
    TreeNode node = getNode(nodeId);
    if (node != null)
      node.setSelected(selected, force);
  }

  /**
   * Returns the id of the node reached from relId, where 0 means the form's selected row, or -1 if
   * that start node is unknown. Mode 'E' moves by structure, 'P' by pages, 'R' by one visible row
   * and 'T' to the first or last visible row. A move that finds no node returns the start node's
   * id.
   */
  public int findRelative(char direction, char mode, int relId) {
    TreeNode result, rel;
    if (relId == 0) {
      rel = getNode(context.getForm().getSelectedRow());
    } else
      rel = getNode(relId);

    int resultId;

    if (rel != null) {
      int count = context.getForm().getVisibleRowCount();

      if (mode == 'E') {
        switch (direction) {
          case 'X':
            result = rel.nextSibling;
            break;
          case 'V':
            result = rel.prevSibling;
            break;
          case 'A':
            result = rel.parent;
            break;
          case 'F':
            result = rel.firstChild;
            break;
          default:
            MiscUtils.assertTrue(false);
            result = rel;
            break;
        }
      } else if (mode == 'P') {
        // The page starts at the scroll-offset row; curNo is the selected row's visible distance
        // below it, or -1.
        int curid = context.getForm().getScrollOffset();
        int curNo = indexInSiblings(curid); // current position in the page

        if (curid > 0) {
          switch (direction) {
            case 'P':
              if (curNo == 0) {
                result = walk(rel, direction, count); // the current node is the first from page
              } else {
                result = getNode(curid); // change current node - to be the first from the page
              }
              break;
            case 'N':
              // With 10 rows per page and the cursor on page row 3, 'N' goes to the page's last
              // row, 9 steps below its top; only from row 9 does it walk a full page forward.
              if (curNo == count - 1) { // the current node is the last one from this page
                result = walk(rel, direction, count);
              } else {
                result = walk(getNode(curid), 'N', count - 1); // position the cursor on the last from the page
              }
              break;
            case 'B':
              result = getNode(curid);
              break;
            case 'E':
              result = walk(getNode(curid), 'N', count - 1);
              break;
            default:
              result = rel;
              break;
          }
        } else
          result = rel;

      } else if (mode == 'R') {
        switch (direction) {
          case 'N':
            result = rel.getNextVisible();
            break;
          case 'P':
            result = rel.getPrevVisible();
            break;
          default:
            result = rel;
            break;
        }
      }

      else if (mode == 'T') {
        switch (direction) {
          case 'B':
            if (size>0)
              result = rootFirst;
            else
              result = rel;
            break;
          case 'E':
            result = findLastRoot();
            break;
          default:
            result = rel;
            break;
        }

      } else // invalid mode
        result = rel;

      resultId = result != null ? result.nodeId : rel.nodeId;
    } else
      resultId = -1;
    return resultId;
  }

  protected TreeNode getNode(int nodeId) {
    return nodesById.get(nodeId);
  }

  /**
   * Finds the last visible row: the last root, then its last child, and so on while each node is
   * selected.
   */
  private TreeNode findLastRoot() {
    TreeNode last = rootLast;

    while (last != null && last.selected) {
      if (last.lastChild == null)
        break;
      last = last.lastChild;
    }
    return last;
  }

  // moves the given number of visible steps; stops at the last node reached
  protected TreeNode walk(TreeNode node, char direction, int steps) {

    // result1 leads and result trails by one step; once result1 runs off the end, the last real
    // node is kept. From A, with only B after it, 3 steps give B.
    TreeNode result = node, result1 = node;

    for (int i = 0; i < steps; i++) {
      TreeNode next;
      if (result1 != null) {
        if (direction == 'N')
          next = result1.getNextVisible();
        else if (direction == 'P')
          next = result1.getPrevVisible();
        else{
          MiscUtils.assertTrue(false);
          next = result1;
        }
      } else {
        next = result1;
        result1 = result;
      }

      result = result1;
      result1 = next;
    }

    if (result1 != null)
      return result1;
    else
      return result;
  }

  // Position of the current node counted from the given node, or -1
  private int indexInSiblings(int nodeId) {

    TreeNode node = getNode(nodeId);
    TreeNode currNode = getNode(context.getForm().getSelectedRow());

    int i = 0;

    // Looks at most one page plus one row ahead, so a selected row beyond that gives -1.
    for (i = 0; i < context.getForm().getVisibleRowCount() + 1;) {
      if (node == null)
        return -1;
      if (node == currNode)
        return i;
      node = node.getNextVisible();
      i++;
    }
    return -1;
  }

  public int getDepth(int nodeId) {
    TreeNode current = getNode(nodeId);
    int result = 0;
    while (current != null && current.parent != null) {
      current = current.parent;
      ++result;
    }
    return result;
  }

  public boolean isAncestor(int parentId, int childId) {
    TreeNode child = getNode(childId);
    while (child != null && child.parent != null) {
      child = child.parent;
      if (child.nodeId == parentId)
        return true;
    }
    return false;
  }

  public boolean isExpanded(int nodeId) {
    TreeNode node = getNode(nodeId);
    return node.expanded;
  }

  public void setExpanded(int nodeId, boolean expanded) {
    getNode(nodeId).setExpanded(expanded);
  }

  public int getParentId(int nodeId) {
    TreeNode node = getNode(nodeId);
    return node != null && node.parent != null ? node.parent.nodeId : -1;
  }

  /**
   * A parentId or prevId of 0 or less means none, which gives a root or a front position. When
   * selected is true, the parent is selected and the new node deselected, both with events. The
   * node is then marked expanded and the row count is refreshed.
   */
  public TreeNode insertChild(int parentId, int prevId, boolean selected) {
    TreeNode parent = null, prev = null;

    if (parentId > 0) {
      parent = getNode(parentId);
    }
    if (prevId > 0) {
      prev = getNode(prevId);
      MiscUtils.assertTrue(prev.parent == parent);
    }

    TreeNode node = insertNode(parent, prev, -1);
    node.onRemoved(); // actually inserted

    if (selected) {
      if (parent != null) {
        parent.setSelected(true, true);
      }
      node.setSelected(false, true);
    }
    node.setExpanded(true);
    updateCount();

    return node;
  }

  protected void updateCount() {
    context.getForm().getDefaultControl().clearRow(size + 1);
  }

  /**
   * Descendants are only unregistered; they stay linked under the removed node and are not
   * subtracted from size.
   */
  public void removeNode(int id) {
    TreeNode node = getNode(id);

    if (node.firstChild != null) {
      node.firstChild.accept(new UnregisterVisitor());
    }
    node.remove();
  }

  public int getPrevId(int nodeId) {
    TreeNode node = getNode(nodeId), prev;
    int result = 0;

    if (node != null) {
      prev = node.getPrevVisible();
      if (prev != null)
        result = prev.nodeId;
    }
    return result;
  }

  public boolean hasChildren(int parentId) {
    TreeNode parent = getNode(parentId);
    return parent != null && parent.firstChild != null;
  }

  /**
   * With reverse, tries the next sibling, then the previous one, then the parent; otherwise the
   * previous sibling, the parent, then the next. Returns -1 if there is none.
   */
  public int getSiblingId(boolean reverse, int nodeId) {
    TreeNode cur = getNode(nodeId), result;

    if (reverse) {
      result = cur.nextSibling;
      if (result == null)
        result = cur.prevSibling;
      if (result == null)
        result = cur.parent;
    } else {
      result = cur.prevSibling;
      if (result == null)
        result = cur.parent;
      if (result == null)
        result = cur.nextSibling;
    }

    return result == null ? -1 : result.nodeId;
  }

  public int getSiblingOfCurrent(boolean reverse) {
    return getSiblingId(reverse, context.getForm().getSelectedRow());
  }

  public void setCurrent(int nodeId) {
    current = getNode(nodeId);
  }

  public TreeNode getCurrent() {
    return current;
  }

  public void deleteChildren(int nodeId) {
    TreeNode node = getNode(nodeId);

    if (node != null && node.firstChild != null) {
      node.firstChild.deleteSubtree();
    }
  }

  public void deleteNode(int nodeId) {
    TreeNode node = getNode(nodeId);
    if (node != null)
      node.deleteAndGetNext();
  }

  public void clearAll() {
    // Each pass deletes the current first root with its descendants, so the next root becomes
    // first.
    while (rootFirst != null)
      deleteNode(rootFirst.nodeId);

    size = 0;
    updateCount();
    rootFirst = rootLast = null;

    // These assertions require current and selection to be null already, since nothing above
    // clears them.
    MiscUtils.assertTrue(current == null);
    current = null;

    MiscUtils.assertTrue(selection == null);
    selection = null;
  }

  /**
   * Walks upward and selects, with events, each ancestor not yet selected; the node itself is left
   * unchanged.
   */
  public void selectDescendants(int nodeId) {
    TreeNode node = getNode(nodeId);

    while (node != null) {
      if (node.parent != null) {
        node = node.parent;
        if (!node.selected)
          node.setSelected(true, true);
      } else
        node = null;
    }
  }

  public boolean isSelected(int nodeId) {
    TreeNode node = getNode(nodeId);
    if (node == null)
      return false;
    else
      return node.selected;
  }
}
