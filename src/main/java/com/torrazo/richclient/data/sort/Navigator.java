/*
 * Runs locate operations against one record source through a QueryRequest controller. initialize
 * stores the source and view and builds a composite range source from the listeners; findItemIndex
 * supplies the query builder, and applyLocate asks it for the controller, which must happen before
 * any method that uses getController. Each operation creates a ValueFactory command for the
 * controller and the view's state and returns the DbError from running it.
 */
package com.torrazo.richclient.data.sort;

import com.torrazo.richclient.argument.RecordSource;
import com.torrazo.richclient.dataview.ConfigParser;
import com.torrazo.richclient.dataview.RecordDataView;
import com.torrazo.richclient.j.d.model.AccessFlag;
import com.torrazo.richclient.j.d.model.ByteValue;
import com.torrazo.richclient.j.d.model.FieldValue;
import com.torrazo.richclient.j.d.model.FieldValueList;
import com.torrazo.richclient.datasource.definition.DbField;
import com.torrazo.richclient.j.d.connection.DbError;
import com.torrazo.richclient.data.command.ValueFactory;
import com.torrazo.richclient.j.d.query.QueryBuilder;
import com.torrazo.richclient.j.d.query.QueryRequest;
import com.torrazo.richclient.storage.sort.range.fields.LocateField;
import com.torrazo.richclient.storage.sort.range.sources.CompositeRangeSource;
import com.torrazo.richclient.storage.sort.range.sources.RangeSource;
import com.torrazo.richclient.storage.sort.range.items.SearchMode;
import com.torrazo.unipaas.management.data.RecordNavigator;

import java.util.EnumSet;

public class Navigator extends SortSegment {
	/**
	 * Holds the same request that applyLocate passes to setController.
	 */
	public QueryRequest locator;

	private RecordSource viewHolder;
	public final RecordSource getViewHolder() {
		return viewHolder;
	}

	private QueryBuilder fetcher;

	public final QueryBuilder getFetcher() {
		return fetcher;
	}

	/**
	 * @param sender
	 */
	public final void findItemIndex(QueryBuilder sender) {
		this.fetcher = sender;
	}

	private QueryRequest controller;

	/**
	 * @return Returns the controller.
	 */
	public final QueryRequest getController() {
		return controller;
	}

	/**
	 * @param sender The controller to set.
	 */
	public final void setController(QueryRequest sender) {
		this.controller = sender;
	}

	private RangeSource builder;

	/**
	 * @return Returns the builder.
	 */
	public final RangeSource getBuilder() {
		return builder;
	}

	/**
	 * @param sender The builder to set.
	 */
	public final void setBuilder(RangeSource sender) {
		this.builder = sender;
	}	

	@Override
	public FieldValueList getKeys() {
		// findFieldValue indexes this list with a column position taken from the view holder.
		return getController().getMetadata().getValueList();
	}

	/**
	 * @return
	 */
	public final ByteValue getRecordKey() {
		return getController().getRecord().getRecordKey();
	}

	public DbError saveWithCursor() {
	    // The key definition comes from the view holder's format, and key value and record key
	    // start as fresh ByteValue(true) instances before the reader runs.
	    getController().getRecord().key = getViewHolder().getFormat();
		getController().getRecord().setKeyValue(new ByteValue(true));
		getController().getRecord().setRecordKey(new ByteValue(true)); 
		return ValueFactory.createReader(getController(), getView().getState()).run();
	}

	public DbError getLocateIndex() {
		return ValueFactory.createWriter(getController(), getView().getState()).run();
	}

	/**
	 * @param direction
	 * @param answer
	 * @param modes
	 */
	public final DbError moveLocate(boolean direction, ByteValue answer, 
    		EnumSet<SearchMode> modes) {
		// The direction flag, start key and ranges filtered by the given search modes are all set
		// on the request before the group command runs.
		getController().getRecord().setFlag(AccessFlag.DIR_REVERSED, direction);
		getController().getRecord().setKeyValue(answer);		
		getController().getMetadata().setRanges(getBuilder().getRanges(modes));
		return ValueFactory.createGroup(getController(), getView().getState()).run();
	}

	/*
	 * moves the locate, then fetches details and rows, and returns the resulting record key
	 */
	public final ByteValue locateAndGetCache(boolean direction, ByteValue key, EnumSet<SearchMode> locateMode) {

		// The DbError results of the three steps are not inspected; the key returned is whatever
		// the record holds after the row fetch.
		moveLocate(direction, key, locateMode);

		getLocateDetails();
		getLocateRows();
        return getController().getRecord().getRecordKey();
	}

	/**
	 * @return
	 */
	public final DbError getLocateRows() {
		return ValueFactory.createCursor(getController(), getView().getState()).run();
	}

	/**
	 * @return
	 */
	public final DbError getLocateDetails() {
		return ValueFactory.createJoin(getController(), getView().getState()).run();
	}

	public final DbField getLocateItem(int index) {
		return (DbField) getViewHolder().getColumns().get(index);
	}

	/*
	 * @return null if the field is not one of the view holder's columns
	 */
	public final FieldValue findFieldValue(DbField searchField) {
		FieldValue value = null;
		int index = indexOfField(searchField);
		if (index >= 0) {
			value = (FieldValue) getKeys().getValues().get(index);
		} 
		return value;
	}

	/**
	 * Matches by field number rather than object identity and returns the first hit; for columns
	 * numbered 4, 7 and 9, a field numbered 7 gives 1, and a missing number gives -1.
	 */
	private int indexOfField(DbField searchField) {
		int index = 0; 
		for (Object column : getViewHolder().getColumns()) {
			DbField current = (DbField) column;
			if (current.getFieldNumber() == searchField.getFieldNumber()) {
				return index;
			}
			index++;
		}
		return -1;
	}

	@Override
	public DbError resetRecord(RecordNavigator record)  {
		DbError status = new DbError();
		// Keys are written and the superclass reset runs only when fetching details returns a root
		// status.
		status = getLocateDetails();
		if (status.isRoot()) {
			writeKeys(record);
			super.resetRecord(record);
		}
    	return status;
	}

    public final DbError getLocateState() {
    	ConfigParser table = getViewHolder().getTable();
        // Both this and createDefaultLocate work on the data source of the view holder's table
        // rather than on the controller.
        return ValueFactory.createSourceReader(table.getDataSource(), getView().getState()).run();
    }

    public final DbError createDefaultLocate() {
    	ConfigParser owner = getViewHolder().getTable(); 
    	return ValueFactory.createStringOperation(owner.getDataSource().getName(), owner.getDataSource(),
    			owner.getAccessMode(), getView().getState()).run();
	}

 	public final void applyLocate() {
 		// The fetcher must be set first; the same request is stored in both locator and
 		// controller.
 		setController(locator = getFetcher().fetchContext(this));
	}

	@Override
	public void addSortSegment(LocateField locate, int localIndex) {
	    super.addSortSegment(locate, localIndex);

	    // Registers the segment with the listeners under the key taken from indexKey at
	    // localIndex, after the superclass has added it.
	    getListeners().addItems(locate, indexKey.get(localIndex));
	}

	public void initialize(RecordSource owner, RecordDataView root) {
		viewHolder = owner;
		this.setView(root);
		// The range source is built from the listeners and their parent's view, so the listeners
		// must already have a parent.
		builder = new CompositeRangeSource(getListeners(), getListeners().getParent().getView());
	}

	@Override
	public DbError onLostRecord(RecordNavigator current) {
		// Goes straight to the superclass reset, skipping this class's detail fetch and key
		// writing.
		return super.resetRecord(current);
	}

}
