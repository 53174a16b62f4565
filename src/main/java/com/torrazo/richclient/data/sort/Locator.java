/*
 * Contract with one method that locates a given record and reports the outcome as a DbError.
 */
package com.torrazo.richclient.data.sort;

import com.torrazo.richclient.j.d.connection.DbError;
import com.torrazo.unipaas.management.data.RecordNavigator;

public interface Locator {
    /**
     * 
     * @param record
     * @return
     */
    DbError locate(RecordNavigator record);
}
