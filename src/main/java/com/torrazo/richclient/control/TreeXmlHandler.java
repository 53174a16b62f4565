/*
 * Builds a task's tree from parsed XML: a tree element finds the task by its taskid and uses the
 * task's existing TreeController or a new one, and each nested node element is inserted under the
 * node on top of a parent stack. Closing a node pops it, and closing the tree pops the current
 * node pushed at its start, then calls initRoot.
 */
package com.torrazo.richclient.control;

import com.prirara.java.elemnts.NameValueList;
import com.torrazo.richclient.data.MGDataRegistry;
import com.torrazo.richclient.data.Task;
import com.torrazo.richclient.files.XmlParser;
import com.torrazo.unipaas.management.gui.NodeTree;

import java.util.Stack;

/**
 * parser for the tree data
 */
public class TreeXmlHandler extends XmlParser {
  private TreeController tree;
  private Stack nodeStack;

  public TreeXmlHandler() {
    nodeStack = new Stack();
  }

  @Override
  public void pushElement(String tag, NameValueList values) {
    if (tag.equals("tree")) {
      String taskId = values.getValues("taskid");
      Task task = (Task) MGDataRegistry.getInstance().findTaskByName(taskId);
      // re-use the tree controller of the task, if it has one
      tree = (TreeController) task.getRunContext().getScroller() != null
          ? (TreeController) task.getRunContext().getScroller() : new TreeController(task);

      // The task's current node, if any, becomes the parent of the top-level node elements.
      NodeTree.TreeNode root = tree.getCurrent();

      if (root != null)
        nodeStack.push(root);
    } else if (tag.equals("node")) {
      NodeTree.TreeNode parentNode = nodeStack.size() == 0 ? null : (NodeTree.TreeNode) nodeStack.peek();

      int id = parseIntAttribute(values, "id");
      boolean hasChildren = "1".equalsIgnoreCase(values.getValues("children_retrieved"));
      boolean selected = "1".equalsIgnoreCase(values.getValues("expand"));

      // Only "1", in any case, sets children_retrieved or expand; every node is given -1 as its
      // node id.
      NodeTree.TreeNode node = tree.insertNode(parentNode, id, selected, hasChildren, -1);
      // add it to the stack for the adoptions of the inner nodes.
      nodeStack.push(node);
    }
  }

  @Override
  public void popElement(String tag, String s) {
    if (tag.equals("node")) {
      nodeStack.pop();
    } else if (tag.equals("tree")) {
      // remove the node that we place before
      if (nodeStack.size() != 0)
        nodeStack.pop();

      tree.initRoot();
    }
  }

  private static int parseIntAttribute(NameValueList attributes, String name) {
    String s = attributes.getValues(name);
    // A missing attribute gives 0; a non-numeric one throws NumberFormatException.
    return (s != null) ? Integer.parseInt(s) : 0;
  }
}
