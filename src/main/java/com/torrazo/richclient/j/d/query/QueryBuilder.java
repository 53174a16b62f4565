/*
 * Builds query requests for a record view. createQueryFrom assembles a ViewSettings holding the
 * data source, key, columns, sort order and access flags. createQuery fills those arguments from
 * the navigator's session and table. buildContext wraps a ViewSettings in a QueryRequest with a
 * sequence number and key metadata sized to its column count. The public fetch and cursor methods
 * choose which ViewSettings to wrap, and the sorted variants then set the sort order on the
 * wrapped record.
 */
package com.torrazo.richclient.j.d.query;

import com.torrazo.richclient.argument.RecordSource;
import com.torrazo.richclient.dataview.ConfigParser;
import com.torrazo.richclient.j.d.model.AccessFlag;
import com.torrazo.richclient.j.d.model.ExecMode;
import com.torrazo.richclient.j.d.model.FieldValue;
import com.torrazo.richclient.j.d.model.FieldValueList;
import com.torrazo.richclient.j.d.model.ViewSettings;
import com.torrazo.richclient.datasource.definition.DataSourceDef;
import com.torrazo.richclient.datasource.definition.DbField;
import com.torrazo.richclient.datasource.definition.KeyDef;
import com.torrazo.richclient.data.sort.Navigator;
import com.torrazo.support.MagicConstants.AccessMode;
import com.torrazo.support.MagicConstants.SortOrder;
import com.torrazo.support.Sequencer;

import java.util.ArrayList;

public class QueryBuilder {
    /**
     * Static, so every QueryBuilder draws request numbers from this one sequence.
     */
    private static Sequencer sharedHelper = new Sequencer();
    private Navigator provider;

    private RecordSource getSession() {
        return this.provider.getViewHolder();
    }

    public QueryBuilder(Navigator provider) {
        this.provider = provider;
    }

    protected final ConfigParser getState() {
        return this.getSession().getTable();
    }

    /**
     * The record is set before the metadata is built because buildMetadata sizes its lists from
     * the record's column count.
     */
    private final QueryRequest buildContext(ViewSettings record) {
        QueryRequest request = new QueryRequest();
        request.setHashValue(QueryBuilder.sharedHelper.next());
        request.setRecord(record);
        request.setMetadata(this.buildMetadata(request.getRecord()));
        return request;
    }

    public QueryRequest fetchContext(Navigator provider) {
        return this.buildContext(this.createQuery());
    }

    public QueryRequest fetchContextFor(DataSourceDef dataSource,
            AccessMode accessMode) {
        // Uses no key, ascending order, no key check and every field the definition lists.
        return this.buildContext(this.createQueryFrom(dataSource, null,
                SortOrder.ASCENDING, false, dataSource.fields, accessMode));
    }

    public final QueryRequest fetchContextSorted(Navigator provider,
            SortOrder sortOrder) {
        QueryRequest request = this.fetchContext(provider);
        // Safe to set after wrapping, since the metadata depends only on the column count and not
        // on the order.
        request.getRecord().setSortOrder(sortOrder);
        return request;
    }

    public final QueryRequest createCursor(Navigator provider, SortOrder sortOrder) {
        return this.fetchContextSorted(provider, sortOrder);
    }

    public final ViewSettings createQuery() {
        return this.createQueryFrom(this.getState().getDataSource(),
                this.getSession().getFormat(), this.getSession().getMode(),
                true,
                this.getColumnList(this.getSession().getFormat()),
                this.getState().getAccessMode());
    }

    public ViewSettings createQueryFrom(DataSourceDef dataSource, KeyDef key,
            SortOrder sortOrder,
            boolean keyCheck, ArrayList<DbField> columns,
            AccessMode accessMode) {
        // Starts with ONLINE lock info and START_POS; KEY_CHECK and write permissions are layered
        // on below.
        ViewSettings record = new ViewSettings();

        record.dataSource = dataSource;
        record.key = key;
        record.setColumns(columns);
        record.setColumnFlags(new ArrayList<Boolean>());
        record.setKeyFlags(new ArrayList<Boolean>());

        // Fills both flag lists in step with the columns, all false. For three columns, each list
        // ends up as three false entries; an empty column list leaves both lists empty.
        for (int i = 0; i < record.getColumns().size(); i++) {
            record.getColumnFlags().add(false);
            record.getKeyFlags().add(false);
        }

        record.sortOrder = sortOrder;
        record.setLockInfo(ExecMode.ONLINE);
        record.setFlag(AccessFlag.START_POS);

        if (keyCheck) {
            record.addAccess(AccessFlag.KEY_CHECK);
        }

        // Only WRITE mode touches INSERT, DELETE and UPDATE; other modes keep just the flags set
        // above.
        if (accessMode == AccessMode.WRITE) {
            this.markInsert(record);
            this.markDelete(record);
            record.addAccess(AccessFlag.UPDATE);
        }

        return record;
    }

    protected void markInsert(ViewSettings record) {
        if (this.getSession().isReadOnly()) {
            record.addAccess(AccessFlag.INSERT);
        } else {
            record.removeAccess(AccessFlag.INSERT);
        }
    }

    protected void markDelete(ViewSettings record) {
        // Even in write mode, DELETE ends up removed from the record.
        record.removeAccess(AccessFlag.DELETE);
    }

    private java.util.ArrayList<DbField> getColumnList(KeyDef key) {
        // A new list is returned, so later changes to the record's columns do not alter the
        // session's list.
        return new ArrayList<DbField>(this.getSession().getColumns());
    }

    private RequestMetadata buildMetadata(ViewSettings record) {
        RequestMetadata metadata = new RequestMetadata();
        metadata.setPrimaryKeys(new FieldValueList());
        metadata.setSortKeys(new FieldValueList());

        // Adds one empty primary-key slot and one empty sort-key slot per column, keeping indexes
        // aligned with the columns.
        for (int i = 0; i < record.getColumns().size(); i++) {
            metadata.getPrimaryKeys().add(new FieldValue());
            metadata.getSortKeys().add(new FieldValue());
        }

        return metadata;
    }
}
