/*
 * QueryBuilder variant that, in write mode, grants both insert and delete access on the built
 * settings instead of applying the base class's rules.
 */
package com.torrazo.richclient.j.d.query;

import com.torrazo.richclient.j.d.model.AccessFlag;
import com.torrazo.richclient.j.d.model.ViewSettings;
import com.torrazo.richclient.data.sort.SortedRecordTask;

public class InsertQueryBuilder extends QueryBuilder
{
    public InsertQueryBuilder(SortedRecordTask task)
    {
        super(task);
    }

    @Override
    protected void markInsert(ViewSettings record)
    {
        record.addAccess(AccessFlag.INSERT);
    }

    @Override
    protected void markDelete(ViewSettings record)
    {
        record.addAccess(AccessFlag.DELETE);
    }
}
