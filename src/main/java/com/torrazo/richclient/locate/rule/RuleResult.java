/*
 * Outcome of one rule, exposed as a Node. isRoot is true exactly when the error is NO_ERROR, which
 * is how every rule reports success. The label and the key both come from the error.
 */
package com.torrazo.richclient.locate.rule;

import com.torrazo.richclient.files.Node;

/**
 * Result of a rule evaluation; succeeds when no error is set.
 */
public class RuleResult extends Node {
   private RuleError error;

   public RuleResult() {
      // NO_ERROR is the first declared constant, so a new result means success until setError
      // changes it.
      this.error = RuleError.values()[0];
   }

   @Override
   public boolean isRoot() {
      return (getError() == RuleError.NO_ERROR);
   }

   public final RuleError getError() {
      return error;
   }

   public final void setError(RuleError error) {
      this.error = error;
   }

   @Override
   public String getLabel() {
      return getError().toString();
   }

   @Override
   public Object getKey() {
      return getError();
   }
}
