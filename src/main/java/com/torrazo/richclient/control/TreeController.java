/*
 * Keeps a tree of a task's records on top of NodeTree, where each node created here is a TreeNode
 * carrying a record id and a table maps each record id to the node ids that hold it. insertNode
 * and addNode set the record id and register the node in that table, and TreeNode.unregister takes
 * it out again. The path methods walk from a node up to the root and report, root first, record
 * ids or control states. Selecting, searching and collapsing go through the task's run context
 * cast to FormControl, and copy and findLastRoot rebuild the nodes into another controller by a
 * depth-first visit with a stack of parents.
 */
package com.torrazo.richclient.control;

import com.torrazo.richclient.cache.Field;
import com.torrazo.richclient.event.CommandProcessor;
import com.torrazo.support.FieldTypes;
import com.torrazo.support.LabelKeys;
import com.torrazo.support.Logger;
import com.torrazo.support.MiscUtils;
import com.torrazo.unipaas.ClientManager;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.management.data.RecordBoundException;
import com.torrazo.unipaas.management.gui.NodeTree;
import com.torrazo.unipaas.management.task.TaskBase;
import com.torrazo.unipaas.management.task.TaskInfo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Stack;

/**
 * Manages tree elements
 */
public class TreeController extends NodeTree {
  /**
   * Record id to the node ids registered under it, in insertion order; getFirstChildId reads the
   * first entry of a list, and TreeNode.unregister drops a list once it is empty.
   */
  private Hashtable<Integer, ArrayList<Integer>> childIdsByParent;

  public TreeController(TaskBase context) {
    super(context);

    childIdsByParent = new Hashtable<Integer, ArrayList<Integer>>();
  }

  /** a copy of the tree for a copy of its data view; the form and the data view keep this tree */
  public TreeController copy() {
    final TreeController copy = new TreeController(context);
    if (context.getForm() != null)
      context.getForm().setScroller(this);
    context.getTableInfo().setScreen(this);
    if (rootFirst != null) {
      // Depth-first visit: onEnter adds each node under the copy of its parent, found on top of
      // the stack, and onExit pops it, so the copy keeps the same shape, node ids, flags and
      // record ids.
      rootFirst.accept(new NodeVisitor() {
        private final Stack<NodeTree.TreeNode> parents = new Stack<NodeTree.TreeNode>();

        @Override
        public void onEnter(NodeTree.TreeNode node, int depth) {
          NodeTree.TreeNode added = copy.addNode(parents.isEmpty() ? null : parents.peek(), node.selected, node.expanded, node.nodeId);
          ((TreeNode) added).recordId = ((TreeNode) node).recordId;
          parents.push(added);
        }

        @Override
        public void onExit(NodeTree.TreeNode node, int depth) {
          parents.pop();
        }
      });
    }
    // Each list goes into a new ArrayList, so adding or removing ids in one tree leaves the other
    // tree's lists unchanged.
    for (Integer parentId : childIdsByParent.keySet())
      copy.childIdsByParent.put(parentId, new ArrayList<Integer>(childIdsByParent.get(parentId)));
    // current is mapped by looking up the same node id in the copy, and selection becomes a new
    // Span of the copy with the same bounds.
    copy.current = current != null ? copy.getNode(current.nodeId) : null;
    copy.selection = selection != null ? copy.new Span(selection.start, selection.end) : null;
    return copy;
  }

  public void addChildId(int id, int parentId) {
    ArrayList<Integer> children;
    Integer key = new Integer(parentId);

    children = childIdsByParent.get(key);
    if (children == null) {
      children = new ArrayList<Integer>();
      childIdsByParent.put(key, children);
    }

    children.add(new Integer(id));
  }

  /**
   * Adds the node through the base class, stores recordId on it and registers its node id under
   * that record id, so TreeNode.unregister can remove it later.
   */
  public NodeTree.TreeNode insertNode(NodeTree.TreeNode parent, int recordId, boolean hasChildren, boolean expanded, int nodeId) {
    NodeTree.TreeNode node = super.addNode(parent, hasChildren, expanded, nodeId);

    ((TreeNode) node).recordId = recordId;
    addChildId(node.nodeId, recordId);
    return node;
  }

  // runs a NodeSelector over the given node, keeping the selection state of the run context
  public void indexInSiblings(int index) {
    // The selected row is saved here and restored through FormControl after the NodeSelector run,
    // which calls setRecordSelected for each node it visits.
    onStateChanged(false);
    int springSelectionState = context.getRunContext().getSelectedRow();

    updateCount();

    NodeTree.TreeNode parent = getNode(index);

    if (parent != null) {
      NodeSelector delItems = new NodeSelector(this);
      parent.accept(delItems);
    }

    ((FormControl) context.getRunContext()).restoreState(springSelectionState);
    onStateChanged(true);
  }

  public void collapseNode(int recordId) {
    NodeTree.TreeNode node = getNode(recordId);

    if (node != null) {
      if (node.firstChild != null) {
        indexInSiblings(node.firstChild.nodeId);
        setNodeFlags(recordId, true, true);
      }
    }

    // current is cleared on every call, also when no node was found or it had no children.
    current = null;
  }

  public int getRecordPosition(int nodeId) {
    TreeNode node = (TreeNode) getNode(nodeId);

    return (node == null ? GuiEnums.SearchStatus.NOT_FOUND.getValue() : context.getTableInfo().getFieldIndex(node.recordId));
  }

  /*
   * get the id of the first child of the given node
   * 
   * @param nodeId - the id of the given node
   * 
   * @returns the node's first child's id, or 0 if there is none
   */
  public int getFirstChildId(int nodeId) {
    int firstChildId = 0;
    // The key is the id of the field tab the table info gives for nodeId; 0 is returned when there
    // is no list under that key or it is empty.
    int parentRecID = context.getTableInfo().getFieldTab(nodeId).getId();

    ArrayList<Integer> children = childIdsByParent.get(parentRecID);
    if (children != null && children.size() > 0) {
      firstChildId = children.get(0);
    }
    return firstChildId;
  }

  // inserts a child node holding the given record id and returns its node id
  public int addNode(int parentId, int index, int value) {
    TreeNode node = (TreeNode) super.insertChild(parentId, index, true);

    node.recordId = value;
    addChildId(node.nodeId, value);
    return node.nodeId;
  }

  /*
   * walks up the parents of the given record until one is found in the control; that one is selected and
   * the node below it is deleted
   * 
   * @param recordId current recordid
   * 
   * @returns true - if such a parent was found
   */
  public boolean ensureRecordSelected(int recordId) {
    boolean found = false;
    int index = GuiEnums.SearchStatus.NOT_FOUND.getValue();
    int currentRecordId = getParentId(recordId);

    while (currentRecordId != -1) {
      index = ((FormControl) context.getRunContext()).getControlIndex(currentRecordId);
      if (index != GuiEnums.SearchStatus.NOT_FOUND.getValue()) {

        try {
          ((FormControl) context.getRunContext()).setRecordSelected(currentRecordId, true, true);
          context.setRenderMode('F');
          context.prepareLayout();
          deleteNode(recordId);
        } catch (RecordBoundException e) {
          Logger.getInstance().error(e);
          throw sneakyThrow(new Exception("in handleNoRecordException() invalid exception"));
        }
        found = true;
        break;
      }
      // recordId trails one level below currentRecordId, so the node deleted is the one on the
      // path just below the ancestor found. Example: record 7 with parent 5 and grandparent 3,
      // where only 3 is in the control: the first pass misses 5, then recordId becomes 5 and
      // currentRecordId 3, so 3 is selected and node 5 deleted.
      recordId = currentRecordId;
      currentRecordId = getParentId(currentRecordId);
    }

    // no parent of the record was found in the control
    if (currentRecordId == -1) {
      // the table is empty
      if (context.getTableInfo().isEmptyDataview()) {
        // Reached only when the walk ended without a match, since a match breaks out with
        // currentRecordId not -1; for an empty data view node 1 is deleted.
        deleteNode(1);
      }
      else {
        // empty table allowed: mark the table as empty
        if (context.getBoolProperty(463, true)) {
          context.getTableInfo().setEmptyDataview(true);
        }
        // we don't allow empty table - show error message
        else {
          ((CommandProcessor) ClientManager.getCommandProcessor()).showMessage((TaskInfo) context,
              LabelKeys.EMPTY_TABLE_NOT_ALLOWED);
        }
      }
    }

    return found;
  }

  public String getPathIds(int parentId) {
    TreeNode parentNode = (TreeNode) getNode(parentId);
    String res = "";

    if (parentNode != null) {
      Stack<TreeNode> stack = buildPathStack(parentNode);

      // The path starts with Integer.MIN_VALUE and adds each record id from the root down; a root
      // with record 10 and its child with record 20 give "-2147483648,10,20" for the child, while
      // an unknown id gives "".
      res = String.valueOf(Integer.MIN_VALUE);
      while (stack.size() != 0) {
        res += ",";
        res += String.valueOf(((TreeNode) stack.pop()).recordId);
      }
    }
    return res;
  }

  /**
   * Pushes the node and then each parent up to the root, so the root is on top and popping walks
   * down to the given node.
   */
  private Stack buildPathStack(NodeTree.TreeNode treeNode) {
    NodeTree.TreeNode node = treeNode;
    Stack<NodeTree.TreeNode> stack = new Stack<NodeTree.TreeNode>();

    while (node != null) {
      stack.push(node);
      node = node.parent;
    }
    return stack;
  }

  public String getPathNames(int parentId) {
    TreeNode parentNode = (TreeNode) getNode(parentId);
    String res = "";

    if (parentNode != null) {
      Stack stack = buildPathStack(parentNode);

      // The string starts with what setParentIndex returns for rootFirst's field index, then adds
      // for each node from the root down a comma and hasFlag of its field index as "true" or
      // "false".
      res = ((ControlNode) context.getRunContext().getDefaultControl())
          .setParentIndex(context.getTableInfo().getFieldIndex(((TreeNode) rootFirst).recordId));
      while (stack.size() != 0) {
        res += ",";
        res += String.valueOf(((ControlNode) context.getRunContext().getDefaultControl()).hasFlag(context.getTableInfo()
            .getFieldIndex(((TreeNode) stack.pop()).recordId)));
      }
    }
    return res;
  }

  /*
   * for each of the records (nodes) in the path of the given node, return wether it is currently marked
   * ("expanded") or not. in addition, true/false is returned for the 1st line (title)
   */
  public String getPathFlags(int nodeId) {
    NodeTree.TreeNode node = getNode(nodeId);
    String res = "";

    if (node != null) {
      Stack<NodeTree.TreeNode> stack = buildPathStack(node);

      // One digit from loadItems(1), then one per node from the root down via checkItem, so the
      // child of a root gives three digits, such as "101".
      res += ((ControlNode) context.getRunContext().getDefaultControl()).loadItems(1) ? "1" : "0";

      while (stack.size() != 0) {
        node = stack.pop();
        res += (((ControlNode) context.getRunContext().getDefaultControl()).checkItem(node.nodeId)) ? "1" : "0";
      }
    }

    return res;
  }

  // copies the tree; the nodes of the copy are rebuilt from rootFirst
  public NodeTree findLastRoot() {
    TreeController other;

    try {
      // When cloning is not supported a new controller on the same context is used; either way the
      // node fields are reset below, since the clone's fields could still refer to this tree's
      // nodes and tables and the rebuild must not write into them.
      other = (TreeController) clone();
    } catch (CloneNotSupportedException cant) {
      other = new TreeController(context);
    }

    other.rootFirst = null;
    other.nodesById = new Hashtable<>();
    other.childIdsByParent = new Hashtable<Integer, ArrayList<Integer>>();
    other.size = 0;
    other.current = null;
    other.selection = selection;
    other.rootLast = null;
    other.rootFirst = null;

    if (rootFirst != null) {
      // ParentTracker adds through insertNode, so each node's record id and its childIdsByParent
      // entry are set as the node is added.
      ParentTracker tracker = new ParentTracker(other);
      rootFirst.accept(tracker);
    }
    other.current = current != null ? other.getNode(current.nodeId) : null;

    return other;
  }

  private class ParentTracker extends NodeVisitor {
    private TreeController owner;
    private Stack parents;

    public ParentTracker(TreeController owner) {
      this.owner = owner;
      parents = new Stack();
    }

    @Override
    public void onEnter(NodeTree.TreeNode node, int level) {
      NodeTree.TreeNode parent = parents.size() == 0 ? null : (NodeTree.TreeNode) parents.peek();
      NodeTree.TreeNode copy = owner.insertNode(parent, ((TreeNode) node).recordId, node.selected, node.expanded,
          node.nodeId);

      parents.push(copy);
    }

    @Override
    public void onExit(NodeTree.TreeNode node, int level) {
      parents.pop();
    }

  }

  /**
   * Updates the count when there is no current node yet.
   */
  public void initRoot() {
    if (current == null) {
      updateCount();
      context.setRenderMode('R');
    }
  }

  public void setRange(int first, int last) {
    selection = new NodeTree.Span(first, last);
  }

  public void clearRange() {
    selection = null;
  }

  public boolean hasRange() {
    return selection != null;
  }

  /**
   * Requires a selection; its start is passed as the parent id and its end as the index of
   * addNode, with value as the new node's record id, and the new node id is returned.
   */
  public int findInRange(int value) {
    MiscUtils.assertTrue(selection != null);

    return addNode(selection.start, selection.end, value);
  }

  // find the node whose record matches the text to search for; -1 if there is none
  public int searchRecord(String str, boolean includeRangeEnd, FieldTypes.FieldType fieldType) {
    RecordFinder find = new RecordFinder(this, str, includeRangeEnd, fieldType);

    if (rootFirst != null)
      rootFirst.accept(find);
    return find.foundKey;
  }

  // create tree node
  @Override
  protected NodeTree.TreeNode createNode(NodeTree.TreeNode parent, NodeTree.TreeNode next) {
    // Every node created through createNode is a TreeNode, which the casts to TreeNode throughout
    // this class depend on.
    return new TreeNode(this, parent, next);
  }

  // throws a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  public class TreeNode extends NodeTree.TreeNode {
    private int recordId;

    public TreeNode(NodeTree owner, NodeTree.TreeNode parent, NodeTree.TreeNode next) {
      super(owner, parent, next);
    }

    @Override
    public void unregister() {
      super.unregister();
      // Integer.valueOf makes remove take the node id as a value, not as a list position; the list
      // is dropped when this was its last id.
      Integer parentKey = new Integer(recordId);
      ArrayList<Integer> siblings = ((TreeController) owner).childIdsByParent.get(parentKey);
      siblings.remove(Integer.valueOf(nodeId));
      if (siblings.size() == 0) {
        ((TreeController) owner).childIdsByParent.remove(parentKey);
      }
    }
  }

  /**
   * Used by indexInSiblings: each node entered gets onRemoved and onExpandedChanged, then its
   * record is deselected through FormControl and the default control redrawn; a
   * RecordBoundException is printed and the walk goes on.
   */
  public class NodeSelector extends NodeVisitor {
    private NodeTree owner;

    public NodeSelector(NodeTree list) {
      this.owner = list;
    }

    @Override
    public void onEnter(NodeTree.TreeNode node, int level) {
      node.onRemoved();
      node.onExpandedChanged();

      try {
        ((FormControl) owner.context.getRunContext()).setRecordSelected(node.nodeId, false, true);

        owner.context.getRunContext().getDefaultControl().updateDisplay(true);
      } catch (RecordBoundException ex) {
        MiscUtils.printException(ex, System.err);
      }
    }

    @Override
    public void onExit(NodeTree.TreeNode node, int l) {
    }
  }

  public class RecordFinder extends NodeVisitor {
    private NodeTree owner;
    private String text;
    private boolean forward;
    private FieldTypes.FieldType fldType;
    private int foundKey;
    private Field fldToSearch;

    public RecordFinder(NodeTree owner, String text, boolean forward, FieldTypes.FieldType fType) {
      this.owner = owner;
      this.text = text;
      this.forward = forward;
      this.fldType = fType;
      foundKey = -1;

      fldToSearch = (Field) owner.context.getRunContext().getDefaultControl().getDataField();
    }

    @Override
    public void onEnter(NodeTree.TreeNode node, int level) {
      int index = ((FormControl) owner.context.getRunContext()).getControlIndex(node.nodeId);

      // A node matches when the control has an index for its id and the field accepts the text at
      // that index; setting stopped ends the walk, so foundKey holds the first match.
      if (index != GuiEnums.SearchStatus.NOT_FOUND.getValue() && fldToSearch.isValidFor(text, forward, fldType, index)) {
        foundKey = node.nodeId;
        stopped = true;
      }
    }

    @Override
    public void onExit(NodeTree.TreeNode node, int level) {
    }
  }

}
