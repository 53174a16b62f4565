/*
 * Holds rules in insertion order and can also index them by ClassIdKey. evaluate runs the rules in
 * order and stops at the first failure. It then always marks the navigator's record changed, and
 * on failure also calls setRecord. evaluateRule runs one keyed rule with fixed flags and drops its
 * result. The context must be set before rules are added.
 */
package com.torrazo.richclient.locate.rule;

import com.torrazo.richclient.files.ClassIdKey;
import com.torrazo.richclient.data.sort.LocateController;
import com.torrazo.support.MiscUtils;
import com.torrazo.unipaas.management.data.RecordNavigator;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Composite class holding the rules of the evaluation tree
 */
public class RuleSet
{
   private LocateController context;
   private ArrayList<Rule> rules = new ArrayList<Rule>();
   private Hashtable<ClassIdKey,  Rule> ruleByKey = new Hashtable<ClassIdKey,  Rule>();

   public final LocateController getContext()
   {
      return context;
   }

   public final void setContext(LocateController context)
   {
      this.context = context;
   }

   public final void addRule(Rule rule)
   {
      rules.add(rule);
      // The context is copied when a rule is added, so calling setContext on the set later does
      // not reach rules already in it.
      rule.setContext(getContext());
   }

   public final void putRule(ClassIdKey blockId, Rule rule)
   {
      addRule(rule);
      // The rule is already in the list by the time the key is asserted non-null.
      MiscUtils.assertTrue(blockId != null);
      ruleByKey.put(blockId, rule);
   }

   public final RuleResult evaluate(RecordNavigator navigator, boolean checkRange, boolean chkEndOfRange,
                                    boolean isCurrentRec)
   {
      // An empty set returns this NO_ERROR result.
      RuleResult result = new RuleResult();

      for (Rule r : rules)
      {
         result = r.evaluate(navigator, checkRange, chkEndOfRange, isCurrentRec);

         if (!result.isRoot())
         {
            break;
         }
      }
      // Runs on both success and failure, before a failing record is passed to setRecord.
      getContext().markRecordChanged(navigator);

      if (!result.isRoot())
      {
         getContext().setRecord(navigator);
      }
      return result;
   }

   public final void evaluateRule(ClassIdKey file, RecordNavigator navigator)
   {
      // The key must have been registered through putRule; otherwise Hashtable.get returns null
      // and the call throws NullPointerException.
      ruleByKey.get(file).evaluate(navigator, false, true, true);
   }

}
