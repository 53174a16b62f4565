package com.torrazo.richclient.data.sort;

import com.torrazo.richclient.argument.LinkNode;
import com.torrazo.richclient.data.Task;
import com.torrazo.richclient.data.sorting.SortParser;
import com.torrazo.richclient.files.ClassIdKey;
import com.torrazo.richclient.files.ClassIdKeys;
import com.torrazo.richclient.j.d.connection.DbError;
import com.torrazo.richclient.j.d.model.ByteValue;
import com.torrazo.richclient.datasource.definition.DataSourceId;
import com.torrazo.richclient.storage.sort.range.fields.LocateField;
import com.torrazo.richclient.storage.sort.range.items.SearchMode;
import com.torrazo.richclient.locate.rule.RecordIndexRule;
import com.torrazo.richclient.locate.rule.RuleSet;
import com.torrazo.support.MiscUtils;
import com.torrazo.unipaas.management.data.DcValues;
import com.torrazo.unipaas.management.data.DcValuesLoader;
import com.torrazo.unipaas.management.data.RecordNavigator;
import com.torrazo.unipaas.management.data.RowOperation;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Hashtable;
import java.util.TreeMap;

/**
 * Represents the sorting model responsible for orchestrating a set of data blocks.
 * <p>
 * Aggregates segments, configures primary and secondary blocks, and manages plans for sorting operations.
 * Handles blocks, header data, and container metadata.
 * Provides logic for validation, data refresh, record operations, and cascading updates.
 * Supports both ascending and descending plans, and determines if refreshing is needed.
 * </p>
 */
public class DataViewModel {
	/** Shared */
	private ArrayList<LocateField> segments = new ArrayList<LocateField>();

	/** Blocks */
	private SortedRecordTask primaryBlock;
	private ContainerSortSegment containerBlock;
	private ExtendedLocator headerBlock;

	private Task presentation;

	/** Sort segment features */
	private ArrayList<SortSegment> blocks = new ArrayList<SortSegment>();
	private Hashtable<Integer, LocateSearch> blockMap = new Hashtable<Integer, LocateSearch>();

	/** Record navigation */
	private ArrayList<Navigator> childBlocks = new ArrayList<Navigator>();

	private RuleSet ascendingPlan;
	private RuleSet descendingPlan;
	private boolean changed;

	public final ArrayList<LocateField> getSegments() {
		return segments;
	}

	public final SortedRecordTask getPrimaryBlock() {
		return primaryBlock;
	}

	public final Hashtable<Integer, LocateSearch> getBlockMap() {
		return blockMap;
	}

	public final ContainerSortSegment getContainerBlock() {
		return containerBlock;
	}

	public final ExtendedLocator getHeaderBlock() {
		return headerBlock;
	}

	public final Task getPresentation() {
		return presentation;
	}

	public final void setPresentation(Task presentation) {
		this.presentation = presentation;
	}

	public final ArrayList<SortSegment> getBlocks() {
		return blocks;
	}

	public final ArrayList<Navigator> getChildBlocks() {
		return childBlocks;
	}

	public final RuleSet getAscendingPlan() {
		return ascendingPlan;
	}

	public final RuleSet getDescendingPlan() {
		return descendingPlan;
	}

	final public boolean needsRefresh() {
		// Nothing triggers a refresh unless the presentation is interactive. When it is, any one
		// of these is enough: changes in the primary block, changes in the container block,
		// property 634, or an explicit refresh request. Presentation must already be set.
		return ((getPrimaryBlock() != null && getPrimaryBlock().hasChanges())
				|| (getContainerBlock() != null && getContainerBlock().hasChanges())
				|| (presentation.hasProperty(634) || presentation.isRefreshRequested()))
				&& (presentation.isInteractive());
	}

	public boolean isChanged() {
		return this.changed;
	}

	public void setChanged(boolean val) {
		this.changed = val;
	}

	/**
	 * Initializes the block assignment for all sort segments. Each segment is
	 * mapped to a specific block and added to that block's key and index lists.
	 */
	public final void initBlocks() {
		for (int idx = 0; idx < getSegments().size(); idx++) {
			LocateField segment = getSegments().get(idx);
			SortSegment block = blockFor(segment);
			// The segment's position in getSegments becomes its key index inside the chosen block.
			block.addSortSegment(segment, idx);
		}
	}

	private SortSegment blockFor(LocateField segment) {
		SortSegment block = null;

		if (segment.isReadOnly()) {
			// Read-only segments always go to the container block, so setContainerBlock must run
			// before initBlocks.
			block = getContainerBlock();
		} else {
			// For writable segments, the length is compared as a link id. The lookup order is the
			// primary block's link id, then the secondary block map, then the header block as the
			// fallback.
			int rootId = segment.getLength();
			if (getPrimaryBlock() != null && ((LinkNode) getPrimaryBlock().getViewHolder()).getId() == rootId) {
				block = getPrimaryBlock();
			} else if (getBlockMap().containsKey(rootId))
				block = getBlockMap().get(rootId);
			else
				block = getHeaderBlock();
		}

		return block;
	}

	/**
	 * Writes modifications for all blocks.
	 * 
	 * @return a {@link DbError} representing the result of the validation
	 *         operation
	 */
	public final DbError validateAll() {
		// The primary block's range rows are refreshed before anything is saved, so the save sees
		// the current rows.
		refreshBlocks();
		// write the main blocks
		for (SortSegment block : getBlocks()) {
			// Only Navigator blocks are saved, so the container block is skipped. The first
			// failure is returned at once, and later blocks and all child blocks stay unsaved.
			if (!(block instanceof Navigator))
				continue;
			DbError status = ((Navigator) block).saveWithCursor();
			if (!status.isSuccess())
				return status;
		}

		// then the child blocks
		for (Navigator block : getChildBlocks()) {
			DbError status = block.saveWithCursor();
			if (!status.isSuccess()) {
				return status;
			}
		}

		// A default DbError is the success result.
		return new DbError();
	}

	/**
	 * Triggers index and state synchronization for all blocks and child blocks.
	 * This method ensures that each {@link SortSegment} and its corresponding
	 * {@link Navigator} refresh their index or locate state.
	 */
	public final void refreshAll() {
		for (SortSegment block : getBlocks()) {
			if (!(block instanceof Navigator))
				continue;
			Navigator nav = (Navigator) block;
			nav.getLocateIndex();
		}

		for (Navigator block : getChildBlocks())
			block.getLocateIndex();
	}

	public void refreshChildren() {
		for (Navigator block : getChildBlocks())
			block.getLocateState();
	}

	/**
	 * Attempts to fetch records using the associated range filters, if any.
	 * <p>
	 * If range information is found in the cache store, it is applied before
	 * invoking {@code moveLocate} with {@link SearchMode#RANGE}. The final
	 * result is returned as a {@link DbError}, or success if no primary block
	 * is present.
	 * </p>
	 *
	 * @param cachedMode
	 *            passed on to {@code moveLocate}
	 * @param oldRecord
	 *            passed on to {@code moveLocate}
	 * @return the result of the fetch operation with range support
	 */
	public final DbError fetchWithRange(boolean cachedMode, ByteValue oldRecord) {
		DbError status = new DbError();
		if (getPrimaryBlock() != null) {
			/*
			 * Apply the sort range of the active block, if any.
			 */
			SortParser range = getActiveBlock().getView().getCacheStore();
			if (range != null && range.getSortCount() > 0) {
				applyRange(range);
				// The tracker takes the sort order of the override key that was just applied. The
				// cursor is then rebuilt and saved on that order.
				getPrimaryBlock().getController().getTracker().sortOrder = getPrimaryBlock().getViewHolder()
						.getSortOrder();
				getPrimaryBlock().getLocateIndex(); // the cursor is released and prepared again on the sort's key
				getPrimaryBlock().saveWithCursor();
			}

			// moveLocate runs whether or not a range was applied.
			status = getPrimaryBlock().moveLocate(cachedMode, oldRecord, EnumSet.of(SearchMode.RANGE));
		}

		return status;
	}

	/**
	 * Calls {@code getLocateRows()} on the primary block. This operation is
	 * safe to call when no primary block exists (no-op).
	 */
	public final void releaseBlock() {
		if (getPrimaryBlock() != null)
			getPrimaryBlock().getLocateRows();

	}

	/*
	 * SortSegment API to allow 'Region' API to forward insert and update rows
	 */
	/**
	 * Fetches the current record of the primary block and writes its key
	 * values into the given {@link RecordNavigator}.
	 * <p>
	 * The key values are written only if the fetch succeeds. If no primary
	 * block exists, the default {@link DbError} is returned.
	 * </p>
	 *
	 * @param record
	 *            the record navigator that receives the key values
	 * @return the {@link DbError} representing the result of the operation
	 */
	public final DbError findRecord(RecordNavigator record) {
		DbError status = new DbError();
		if (getPrimaryBlock() != null) {
			status = getPrimaryBlock().resetRecord(record);
		}

		return status;
	}

	/**
	 * Dispatches the given {@link RecordNavigator} operation to the data blocks.
	 * <p>
	 * If the cursor indicates a delete operation, dependent sort segments are
	 * deleted first via {@code deleteCascade(vd)}. Each registered block in
	 * {@code blocks} is then processed in order; if it is a
	 * {@link SortedRecordTask}, the operation is dispatched. Processing stops
	 * early when a block signals an error.
	 * </p>
	 *
	 * @param vd
	 *            the record navigator to dispatch
	 * @return a {@link DbError} summarizing the outcome; returns success if all
	 *         blocks complete without error
	 */
	public final DbError dispatchOperation(RecordNavigator vd) {
		DbError status = new DbError();
		// The delete cascade runs before any block sees the operation. If it fails, the loop below
		// never starts.
		if (vd.getCursor() == RowOperation.DELETE)
			status = deleteCascade(vd);
		for (int idx = 0; idx < getBlocks().size() && status.isSuccess(); idx++)
			status = (getBlocks().get(idx) instanceof SortedRecordTask)
					? ((SortedRecordTask) getBlocks().get(idx)).dispatchOperation(vd)
					: status;

		return status;
	}

	private DbError deleteCascade(RecordNavigator vd) {
		DbError status = new DbError();
		// The map is copied into a TreeMap so secondary blocks are visited in ascending link id
		// order. Hashtable order is unspecified. The loop stops at the first failure.
		for (LocateSearch triggre : new TreeMap<Integer, LocateSearch>(getBlockMap()).values()) {
			if (!status.isSuccess())
				break;
			status = triggre.onLostRecord(vd);
		}

		return status;
	}

	public final void queueUpdates(RecordNavigator vd) {
		for (SortSegment block : getBlocks())
			if (block instanceof SortedRecordTask) {
				SortedRecordTask smartSender = (SortedRecordTask) block;
				smartSender.queueUpdate(vd);
			}
	}

	public boolean applyRange(SortParser range) {
		// Without a primary block, no range is applied and the result is false.
		return primaryBlock != null ? primaryBlock.applySortRange(range) : false;
	}

	/**
	 * Refreshes the sort state of the primary block, if present.
	 */
	public void refreshBlocks() {
		if (getPrimaryBlock() != null)
			getPrimaryBlock().refreshSortState();
	}

	public final SortSegment getActiveBlock() {
		return getPrimaryBlock() != null ? getPrimaryBlock() : getContainerBlock();
	}

	public final void setPrimaryBlock(SortedRecordTask primaryBlock) {
		MiscUtils.assertTrue(getPrimaryBlock() == null);
		this.primaryBlock = primaryBlock;
		// The blocks list keeps insertion order. buildModel adds the container block first, then
		// the primary and secondary blocks in link order. That order drives validateAll,
		// dispatchOperation and queueUpdates.
		getBlocks().add(primaryBlock);
	}

	public final void addSecondaryBlock(int id, LocateSearch triggers) {
		// A repeated id replaces the map entry, while the blocks list keeps both entries.
		getBlockMap().put(id, triggers);
		getBlocks().add(triggers);
	}

	public final void setContainerBlock(ContainerSortSegment containerBlock) {
		MiscUtils.assertTrue(getContainerBlock() == null);
		this.containerBlock = containerBlock;
		getBlocks().add(containerBlock);
	}

	public final DbError addChildAndRun(Navigator joined, DcValuesLoader currentState) {
		getChildBlocks().add(joined);
		/*
		 * Setup rules for locating this record from values generated by the
		 * specified block.
		 */
		int rootId = ((LocateResult) joined.getViewHolder()).getIndex();
		DataSourceId bufDef = joined.getViewHolder().getRecordSource().getDataSource().getDataSourceId();

		RecordIndexRule rule = new RecordIndexRule(rootId, currentState, joined.getBuilder(), bufDef);
		ClassIdKey key = ClassIdKeys.create(DcValues.class, rootId);
		getAscendingPlan().putRule(key, rule);

		/* Execute retrieval */
		DbError status = joined.createDefaultLocate();
		// applyLocate runs even when the default locate failed. Only the save depends on success.
		// The returned status is the one from createDefaultLocate.
		joined.applyLocate();
		if (status.isSuccess()) {
			joined.saveWithCursor();
		}

		return status;
	}

	public final void setHeaderBlock(ExtendedLocator headerBlock) {
		MiscUtils.assertTrue(getHeaderBlock() == null);
		// The header block is never added to the blocks list, so it is never saved or dispatched.
		this.headerBlock = headerBlock;
	}

	public final void setAscendingPlan(RuleSet ascendingPlan) {
		MiscUtils.assertTrue(getAscendingPlan() == null);
		this.ascendingPlan = ascendingPlan;
	}

	public final void setDescendingPlan(RuleSet descendingPlan) {
		MiscUtils.assertTrue(getDescendingPlan() == null);
		this.descendingPlan = descendingPlan;
	}

}
