package com.torrazo.richclient.locate.rule;

import com.torrazo.richclient.data.sort.LocateController;
import com.torrazo.unipaas.management.data.RecordNavigator;

/**
 * Base class of the rule evaluation tree. Each rule evaluates the current
 * record and reports the outcome as a <code>RuleResult</code>.
 */
public abstract class Rule {

   /**
    * This stays null until a RuleSet or GroupRule adds the rule.
    */
   private LocateController context;

   public final LocateController getContext() {
      return context;
   }

   public final void setContext(LocateController context) {
      this.context = context;
   }

   /**
    * checkRange asks for range bounds to be enforced, and isCurrentRec tells whether the navigator
    * is on the current record.
    */
   public abstract RuleResult evaluate(RecordNavigator navigator, boolean checkRange, boolean chkEndOfRange,
         boolean isCurrentRec);
}
