/*
 * Groups the column rules of one data set and searches that data set for a record they all accept.
 * evaluate tries locateRecord unless the link mode is CREATE or the data set has no results. If no
 * record was located, it asks the context to assign one. When checkRange is set, it checks the
 * children's range bounds. It always finishes with applyRecord, passing whether a record was
 * located.
 */
package com.torrazo.richclient.locate.rule;

import com.torrazo.richclient.j.d.connection.DbError;
import com.torrazo.richclient.data.sort.LocateSearch;
import com.torrazo.richclient.storage.sort.range.items.SearchMode;
import com.torrazo.richclient.j.d.model.ByteValue;
import com.torrazo.support.MagicConstants.OpenMode;
import com.torrazo.unipaas.management.data.RecordNavigator;

import java.util.ArrayList;
import java.util.EnumSet;

/**
 * Locates a record of a single data set which satisfies a group of column
 * rules.
 */

public class GroupRule extends GroupRuleBase {
    private LocateSearch dataSet;
    /**
     * Holds only ColumnRule; addRule casts, so adding any other Rule type throws
     * ClassCastException.
     */
    private ArrayList<ColumnRule> children = new ArrayList<ColumnRule>();
    
    public final LocateSearch getDataSet() {
        return dataSet;
    }

    public final void setDataSet(LocateSearch dataSet) {
        this.dataSet = dataSet;
    }

    public RuleResult evaluate(RecordNavigator navigator, boolean checkRange, boolean chkEndOfRange, boolean isCurrentRec) {
        boolean evaluated = false;
        RuleResult result = new RuleResult();

        // The search is skipped for CREATE mode or an empty result set, so evaluated stays false
        // and the fallback assignment runs.
        if (getDataSet().checkModifyAllowed().getLinkMode() != OpenMode.CREATE && getDataSet().hasResults()) {
            evaluated = locateRecord(navigator, chkEndOfRange);
        }
        if (!evaluated) {
            getContext().assignRecord(getDataSet().checkModifyAllowed(), navigator);
        }
        if (checkRange) {
            result = evaluateNext(navigator);
        }

        // Called on both paths; the evaluated flag tells the context whether the record came from
        // a successful search.
        getContext().applyRecord(getDataSet().checkModifyAllowed(), navigator, evaluated, chkEndOfRange);

        return result;
    }

    /** Steps through the data set until a record satisfies all child rules */
    private boolean locateRecord(RecordNavigator navigator, boolean chkEndOfRange) {
        DbError err = new DbError();
        RuleResult result = new RuleResult();

        // moveLocate is called once; the loop then runs while resetRecord keeps succeeding.
        err = getDataSet().moveLocate(false,  new ByteValue(true), EnumSet.of(SearchMode.LOCATE));
        while (err.isSuccess()) {
            err = getDataSet().resetRecord(navigator);
            if (err.isSuccess()) {
                result = evaluateChildren(navigator, chkEndOfRange);
                // Leaving by break keeps err successful, so the method returns true only when
                // every child accepted a record; a failing resetRecord ends the loop and returns
                // false.
                if (result.isRoot()) {
                    break;
                }
            }
        }
        getDataSet().getLocateRows();

        return err.isSuccess();
    }

    private RuleResult evaluateChildren(RecordNavigator navigator, boolean chkEndOfRange) {
        RuleResult result = new RuleResult();

        for (int i = 0; i < children.size() && result.isRoot(); i++) {
            // Children run with checkRange and isCurrentRec false. Each one therefore refreshes
            // its column unless its range is active, and skips its own range check.
            result = children.get(i).evaluate(navigator, false, chkEndOfRange, false);
        }

        return result;
    }

    private RuleResult evaluateNext(RecordNavigator navigator) {
        RuleResult result = new RuleResult();

        for (int i = 0; i < children.size() && result.isRoot(); i++) {
            // Calls checkRangeBounds directly, bypassing the refresh and locate steps of
            // ColumnRule.evaluate; the loop stops at the first failure.
            result = children.get(i).checkRangeBounds();
        }

        return result;
    }

    public void addRule(Rule rule) {
        children.add((ColumnRule)rule);
        // The child receives the group's current context, so the group must already have its
        // context, as RuleSet.putRule gives it, before children are added.
        rule.setContext(getContext());
    }
}
