/*
 * Scope node whose root flag, key and label are set only by the constructor that is chosen;
 * DEFAULT is a root node with an empty key.
 */
package com.torrazo.richclient.files;

import com.torrazo.richclient.ClientManager;

public class ScopeNode extends Node {

	public static ScopeNode DEFAULT = new ScopeNode();

	private boolean root;
	private String key;
	private String label = null;

	public ScopeNode() {
		root = true;
		key = "";
	}

	/**
	 * Copies the parent's root flag and label but leaves the key null.
	 */
	public ScopeNode(Node parent) {
		super(parent);
		root = parent.isRoot();
		label = parent.getLabel();
	}

	public ScopeNode(String key) {
		root = false;
		this.key = key;
		label = ClientManager.getInstance().getResourceString(key);
	}

	public ScopeNode(String label, Node parent) {
		super(parent);
		root = false;
		this.label = label;
	}

	@Override
	public boolean isRoot() {
		return root;
	}

	@Override
	public String getLabel() {
		return label;
	}

	@Override
	public Object getKey() {
		return key;
	}
}
