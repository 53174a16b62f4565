package com.torrazo.richclient.data.sort;

import com.torrazo.richclient.argument.IndexedLink;
import com.torrazo.richclient.argument.LinkNode;
import com.torrazo.richclient.argument.RecordSource;
import com.torrazo.richclient.data.Task;
import com.torrazo.richclient.dataview.RecordDataView;
import com.torrazo.richclient.j.d.query.InsertQueryBuilder;
import com.torrazo.richclient.j.d.query.QueryBuilder;
import com.torrazo.richclient.storage.sort.range.fields.ControlAdapterLoader;
import com.torrazo.richclient.locate.rule.LocateTreeBuilder;
import com.torrazo.richclient.locate.rule.RuleSet;
import com.torrazo.richclient.locate.rule.RuleTreeBuilder;

import java.util.ArrayList;

public class DataViewFactory {

	private RecordDataView getViewRoot() {
		return presentation.getDataSender().getDataView();
	}

	/** Task the model is built for */
	private Task presentation;

	/** Model support */
	private ControlAdapterLoader blockConfig;

	public final ControlAdapterLoader getBlockConfig() {
		return blockConfig;
	}

	public final void setBlockConfig(ControlAdapterLoader range) {
		this.blockConfig = range;
	}

	public final DataViewModel buildModel(Task task) {
		DataViewModel model = new DataViewModel();

		// set the presentation
		presentation = task;
		model.setPresentation(task);

		/* collect the segments and create the container and header blocks */
		model.getSegments().addAll(getBlockConfig().collectControls(task));
		model.setContainerBlock(createContainer());
		model.setHeaderBlock(createHeader());
		/*
		 * Create the primary and secondary blocks from the links
		 */
		linkBlocks(model);
		// Blocks must be linked before initBlocks. Otherwise blockFor finds no primary or
		// secondary block, and every writable segment falls to the header block.
		finishBlocks(model);
		model.initBlocks();

		/*
		 * Build the ascending and descending plans
		 */
		model.setAscendingPlan(createAscendingPlan(model));
		model.setDescendingPlan(createDescendingPlan(model));

		/* Without a primary block, flag the chunk loader of the view. */
		if (model.getPrimaryBlock() == null) {
			getViewRoot().getChunkLoader().setEnabled(true);
			getViewRoot().getChunkLoader().setModified(true);
		}

		return model;
	}

	private void linkBlocks(DataViewModel model) {
		// Each indexed link becomes one block. The root link becomes the primary block, and
		// setPrimaryBlock asserts there is only one. Every other link is created as a
		// LocateSearch, which makes the cast below hold.
		for (LinkNode join : (ArrayList<LinkNode>) (ArrayList) presentation.getLinks().getAllOfType(IndexedLink.class)) {
			SortedRecordTask master = null;
			if (join.isRoot()) {
				master = createPrimaryBlock(join);
				model.setPrimaryBlock(master);
			} else {
				master = createSecondaryBlock(join);
				model.addSecondaryBlock(join.getId(), (LocateSearch) master);
			}

		}
	}

	/**
	 * Applies the locate settings of every sorted block, then sets up the
	 * initial sort order of the primary block.
	 * 
	 * @param model
	 *            the model whose blocks are finished
	 */
	private void finishBlocks(DataViewModel model) {
		for (SortSegment block : model.getBlocks())
			if (block instanceof SortedRecordTask)
				((SortedRecordTask) block).applyLocate();
		if (model.getPrimaryBlock() != null)
			model.getPrimaryBlock().initSortOrder();
	}

	public final SortedRecordTask createPrimaryBlock(LinkNode join) {
		// create block with insert query builder
		SortedRecordTask block = new SortedRecordTask();
		// The primary block is the only one built with an InsertQueryBuilder. Secondary and child
		// blocks use a plain QueryBuilder.
		block.findItemIndex(new InsertQueryBuilder(block));

		// connect to the view
		attachChild(block, join);

		return block;
	}

	public final SortedRecordTask createSecondaryBlock(LinkNode join) {
		// create block for normal query handling
		SortedRecordTask block = new LocateSearch();
		block.findItemIndex(new QueryBuilder(block));

		// connect to the view
		attachChild(block, join);

		return block;
	}

	public final Navigator createChildBlock(RecordSource slave) {
		Navigator block = new Navigator();
		attachChild(block, slave);
		block.findItemIndex(new QueryBuilder(block));
		// The slave must be a LocateResult, or this cast throws ClassCastException.
		if (((LocateResult) slave).getSortInfo() != null) // else the block keeps the range source it was attached with
			block.setBuilder(((LocateResult) slave).getSortInfo());
		return block;
	}

	private void attachChild(Navigator block, RecordSource join) {
		block.initialize(join, getViewRoot());
	}

	public final ContainerSortSegment createContainer() {
		ContainerSortSegment containerBlock = new ContainerSortSegment();
		// Only the container block gets a view here. Its hasChanges and hasKeyColumn both call
		// getView().
		containerBlock.setView(getViewRoot());
		return containerBlock;
	}

	public final ExtendedLocator createHeader() {
		return new ExtendedLocator();
	}

	private RuleSet createAscendingPlan(DataViewModel stategy) {
		RuleTreeBuilder builder = new RuleTreeBuilder();
		builder.setContext(getViewRoot());
		builder.setMetaData(stategy);
		return builder.buildRuleTree();
	}

	private RuleSet createDescendingPlan(DataViewModel stategy) {
		LocateTreeBuilder builder = new LocateTreeBuilder();
		builder.setContext(getViewRoot());
		builder.setMetaData(stategy);
		return builder.buildRuleTree();
	}

}
