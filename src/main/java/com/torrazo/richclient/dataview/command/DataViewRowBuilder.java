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

public class DataViewRowBuilder extends Identifiable{

	private Command context3;
	public void setContext(Command context){
		context3 = context;
	}
	RuleSet result;
	@Override
	protected RuleSet getTableIterator() {
		return result;
	}

	@Override
	protected ByteValue createRecordSet() {
		if (recordKey == null) {
			recordKey = super.createRecordSet();
		}
		return recordKey;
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
		builder.setContext(getRecordContext());
		builder.setMetaData(getMetaData());
		this.result = builder.buildRuleTree();

		
		super.execute();

		return result;
	}

	/**
	 * Looks up the record key for the navigator's current count in the record cache
	 */
	private void hasFilter(){
		RecordNavigator nav = getDataView().getNavigator();
		Holder<ByteValue> value = new Holder<ByteValue>(null);
		getDataView().getCache().getRecordCache().lookup(new CacheKey(nav.getCount()), value);
		recordKey = value.value;
	}

}
