/*
 * Holds the mutable positioning and query state of one database cursor, and initCursor resets it
 * for a record set. initCursor binds the state to its CursorHandler and fetches the table's column
 * info from the handler's tableInfos, keyed by the record set's data source. From that info it
 * chooses an optional unique key and sizes segmentKeys. It then clears clauses, names and most
 * cursor slots, zeroes segmentPositions for records that are not joined, and sets every bound and
 * end field to 9999 with new start and end keys.
 */
package com.torrazo.sql;

import java.util.ArrayList;

import com.prirara.java.elemnts.Holder;
import com.torrazo.richclient.datasource.definition.KeyDef;
import com.torrazo.richclient.j.d.model.ByteValue;
import com.torrazo.richclient.j.d.model.LinkType;
import com.torrazo.richclient.j.d.model.RecordSet;
import com.torrazo.support.Logger;

public class CursorState {
	  public String queryText,whereClause,orderClause,groupClause,havingClause,joinClause;  
	    public String tableName,indexName,keyName;
	    public ArrayList<Boolean> nullFlags;
	    public int pageBound,pageEnd;
	    public int rowBound,rowEnd;
	    public int keyBound,keyEnd;
	    public int segBound,segEnd;
	    public int blockBound,blockEnd;
	    public int lastBound,minBound,maxBound;
	    public int startBound,stopBound,cursorBound;
	    public int rowIndex,segIndex;
	    public int pageIndex,blockIndex,keyIndex,fieldIndex,rowCount;
	    public ByteValue startKey,endKey;
	    public String filterText;
	    public String sortKey;
	    public boolean isLocked,atStart,atEnd;
	    public String alias,prefix;
	    public byte[] blobData;
	    public ArrayList<String> keyNames;
	    public ArrayList<Integer> keyIndexes;
	    public ArrayList<Integer> segmentSizes;
	    public ArrayList<Integer> segmentPositions;
	    public ArrayList<String> segmentKeys;
	    public String suffix,hint,extra;
	    public boolean hasRows,isDirty,isValid,isActive,isNewRecord;
	    public Sqlda startCursor,endCursor,leftCursor,rightCursor,savedCursor,tempCursor,parentCursor,childCursor,nextCursor;
	    public KeyDef cursorSource;
	    public ArrayList<Integer> sortIndexes;
	    public int fetchCount,fetchLimit,fetchOffset,joinStatus,lastIndex,extraSortColumns;
	    public String cursorName;
	    public byte[] keyBytes;
	    
	    /**
	     * Handler passed to the latest initCursor call.
	     */
	    private CursorHandler owner;
	    
		    
	    /**
	     * Expects owner, rec's definition and its data source to be non-null. Fields not assigned
	     * here, such as rowCount, nullFlags and the fetch counters, keep their earlier values when
	     * a state is reused.
	     */
	    public final void initCursor(RecordSet rec,CursorHandler owner) {
	        ColumnInfo tabDef;

	        cursorSource=null;
	        isActive = true;
	        rowIndex = 0;
	        segIndex = 0;
	        this.owner = owner;

	        // When tableInfos gives null for this data source, tabDef is null. That skips both the
	        // unique-key lookup and the segmentKeys setup, so segmentKeys keeps its earlier list.
	        Holder<ColumnInfo> tinfHolder = new Holder<ColumnInfo>(null);
			tinfHolder.value = owner.tableInfos.get(rec.getDefinition().dataSource);
	        tabDef = tinfHolder.value;

	        Logger.getInstance().logDev("CrsrInit(): >>>>> GTWY cursor cnt = %d",owner.cursorStates.size());
	        startCursor=null;
	        endCursor=null;
	        // Only the left and right cursors get new Sqlda objects bound to the owner; every
	        // other cursor slot is set to null.
	        leftCursor=new Sqlda(owner);
	        rightCursor=new Sqlda(owner);
	        savedCursor=null;
	        tempCursor=null;
	        parentCursor=null;
	        childCursor=null;
	        nextCursor=null;
	        queryText=null;
	        // only a table without rowid is positioned by a unique key
	        cursorSource=tabDef!=null && tabDef.nullable ? owner.findUniqueKey(rec.getDefinition().dataSource) : null;

	        onInit(rec);

			if (tabDef!=null) 
	        {
	        	int segCount;
	        	// The count is the record key's segments plus one, otherwise the unique key's
	        	// segments, otherwise 1. For example, a two-segment record key gives 3 null slots.
	        	if (rec.getDefinition().key!=null)
	                segCount=rec.getDefinition().key.segments.size()+1;
	        	else if (cursorSource!=null)
	        		segCount=cursorSource.segments.size();
	        	else
	        		segCount=1;
	            Logger.getInstance().logDev("CrsrInit(): segs in startpos = %1$s",segCount);
	            segmentKeys=new ArrayList<String>(segCount);
	            for (int i=0;i<segCount;i++)
	              	segmentKeys.add(null);
	        }
	 
	        // ***** initialise all strings & lists
	        whereClause=null;  
	        orderClause=null;
	        groupClause=null;
	        havingClause=null;   
	        joinClause=null;
	        tableName=null;
	        indexName=null;
	        keyName=null;
	        filterText=null;
	        sortKey=null;
	        isLocked=false;  
	        alias=null;
	        prefix=null;
	        keyNames=null;
	        keyIndexes=null; 
	        suffix=null;
	        hint=null;
	        extra=null;
	        prefix=null;
	        suffix=null;
	        hint=null;
	        extra=null;
		    isNewRecord=false;
		    	 
		    // segment positions are not kept for joined records
		    if (rec.getLinkType()!=LinkType.JOIN)
		    {
		    	segmentPositions = new ArrayList<Integer>();
		    	for (int i = 0; i < rec.getDefinition().dataSource.fields.size(); i++)
		    		segmentPositions.add(i, 0);
		    }
		 
		    /******* boundaries *******/
		    pageBound=9999;
		    pageEnd=9999;
		    rowBound=9999;
		    rowEnd=9999;
		    keyBound=9999;
		    keyEnd=9999;
		    segBound=9999;
		    segEnd=9999;
		    blockBound=9999;
		    blockEnd=9999;
		    lastBound=9999;
		    minBound=9999;
		    maxBound=9999;
		    startBound=9999;
		    stopBound=9999;
		    cursorBound=9999;
		    startKey=new ByteValue(true);
		    endKey=new ByteValue(true);
		 
	        Logger.getInstance().logDev("CrsrInit(): <<<<< ");
	    }
	    /**
	     * An empty final hook, called from initCursor after cursorSource is chosen and before the
	     * clauses and bounds are reset.
	     */
	    public final void onInit(RecordSet rec) {}
}
