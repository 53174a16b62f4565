/*
 * Base for tree nodes that hold an optional parent link; the no-argument constructor leaves the
 * parent null.
 */
package com.torrazo.richclient.files;

public abstract class Node {
	
	private Node	parent;

	public Node getParent() {
		return parent;
	}

	public Node(Node father) {
		parent = father;
	}

	public Node() {		
	}

	public abstract boolean isRoot();

	public abstract Object getKey();

	public abstract String getLabel();
}
