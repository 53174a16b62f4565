/*
 * Runs an inherited locate driven by the current record's cached key. execute fetches that key
 * into filter, builds a rule tree over it with CurrentRecordTreeBuilder, and stores the tree in
 * result so that getTableIterator hands it to the inherited execute that runs next.
 */
package com.torrazo.richclient.dataview.command;

import com.prirara.java.elemnts.Holder;
import com.torrazo.richclient.commands.Command;
import com.torrazo.richclient.data.sort.CacheKey;
import com.torrazo.richclient.files.Node;
import com.torrazo.richclient.files.ScopeNode;
import com.torrazo.richclient.locate.rule.CurrentRecordTreeBuilder;
import com.torrazo.richclient.locate.rule.RuleSet;
import com.torrazo.richclient.locate.rule.RuleTreeBuilder;
import com.torrazo.richclient.j.d.model.ByteValue;
import com.torrazo.unipaas.management.data.RecordNavigator;

public class DataViewRowBuilder extends LocateCommand{

	private Command context3;
	public void setContext(Command context){
		context3 = context;
	}
	/**
	 * Set by execute before super.execute, which reads it through getTableIterator; null until the
	 * first execute.
	 */
	RuleSet result;
	@Override
	protected RuleSet getTableIterator() {
		return result;
	}

	@Override
	protected ByteValue createRecordSet() {
		// When the cache lookup left filter null, the inherited createRecordSet supplies the
		// value, which is then kept for later calls.
		if (filter == null) {
			filter = super.createRecordSet();
		}
		return filter;
	}

	public DataViewRowBuilder(Command context) {
		super(context);
		setContext(context);
	}

	@Override
	public Node execute() {
		Node result = new ScopeNode();
		hasFilter();

		RuleTreeBuilder builder = new CurrentRecordTreeBuilder(createRecordSet());
		builder.setContext(getController());
		builder.setMetaData(getEngine());
		this.result = builder.buildRuleTree();

		
		result = super.execute();

		return result;
	}

	/**
	 * Looks up the record key for the navigator's current count in the record cache
	 */
	private void hasFilter(){
		// The cache is keyed by the current record's id; when the lookup leaves the holder unset,
		// filter becomes null.
		RecordNavigator nav = getCurrentState().getCurrentRecord();
		Holder<ByteValue> value = new Holder<ByteValue>(null);
		getNavigator().lookupCached(new CacheKey(nav.getId()), value);
		filter = value.value;
	}

}
