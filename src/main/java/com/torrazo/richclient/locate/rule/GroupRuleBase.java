package com.torrazo.richclient.locate.rule;

/**
 * Base class of rules that evaluate a group of fields.
 */
public abstract class GroupRuleBase extends Rule {}
