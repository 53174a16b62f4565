/*
 * Base class for data commands. A command needs its cursor or data source and its application
 * context set before execute, which callers reach through run. The connection, the record
 * definition and the record position are looked up from that context on first use and then cached.
 * Shared helpers copy cursor values into a record, check access, and turn a failed gateway result
 * into error arguments.
 */
package com.torrazo.richclient.data.command;

import com.prirara.java.elemnts.Holder;
import com.prirara.java.elemnts.StringHelper;
import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.communication.CacheManager;
import com.torrazo.richclient.offline.OfflineContext;
import com.torrazo.richclient.offline.RuntimeContext;
import com.torrazo.richclient.j.d.connection.DbConnection;
import com.torrazo.richclient.j.d.connection.DbError;
import com.torrazo.richclient.j.d.model.AccessFlag;
import com.torrazo.richclient.j.d.model.ErrorCode;
import com.torrazo.richclient.j.d.model.FieldValueList;
import com.torrazo.richclient.j.d.model.RecordSet;
import com.torrazo.richclient.datasource.definition.DataSourceDef;
import com.torrazo.richclient.datasource.definition.DataSourceId;
import com.torrazo.richclient.datasource.definition.DbField;
import com.torrazo.richclient.datasource.definition.FieldMeta;
import com.torrazo.richclient.datasource.definition.FieldValue;
import com.torrazo.richclient.j.d.query.QueryRequest;

/**
 * Encapsulates data request.
 */
public abstract class Command {
	private DataSourceDef dataSource;
	private DataSourceId sortOrder;
	private QueryRequest cursor;
	private OfflineContext appContext;
	private FieldMeta currentRecord;
	/**
	 * -1 means unset; getRecordPosition then derives the value.
	 */
	private int recordPosition = -1;
	private DbConnection rowSet;
	private boolean autoCommit;

	/**
	 * When true, field and range values pass through unchanged instead of being parsed or
	 * converted by the connection's SQL store.
	 */
	protected boolean serverMode;

	/**
	 * Auto-commit starts on, which makes resolveRecordText rewrite record descriptions.
	 */
	public Command() {
      setAutoCommit(true);
	}
	
	  public final DataSourceDef getDataSource() {
	     return dataSource;
	  }
	     

	  public final void setDataSource(DataSourceDef value) {
	     this.dataSource = value;
	    // Keeps the sort order in step with the data source id; a null data source clears it.
	    setSortOrder(value == null ? null : value.getDataSourceId());
	  }
	  
	public void setServerMode(boolean value) {
		serverMode = value;
	}

	  public final void setSortOrder(DataSourceId value) {
	    this.sortOrder = value;  
	  }

	public final QueryRequest getCursor() {
		return cursor;
	}

	/**
	 * The value must be non-null, since its record is read at once.
	 */
	public final void setCursor(QueryRequest value) {
		cursor = value;
		// the data source of the cursor's record, when present, becomes the command's data source
		if (cursor.getRecord().dataSource != null)
			setDataSource(cursor.getRecord().dataSource);
	}
	
	public final void setQueryRequest(QueryRequest value) {
		setCursor(value);
	}

	public final void setController(QueryRequest value) {
		setCursor(value);
	}

	public final void setState(OfflineContext value) {
		setAppContext(value);
	}

	public final OfflineContext getAppContext() {
      return appContext;
   }

	   public final void setAppContext(OfflineContext value) {
	     appContext = value;
	   }

	  public final RuntimeContext getApplication() {
	     return getAppContext().getContext();
	  }

	    /**
	     * Gets the record definition of the data source, looked up on first use.
	     */
	    protected final FieldMeta getCurrentRecord() {
	      // Cached after the first lookup, so a later change of data source does not refresh it.
	      // The lookup needs the context and the data source set.
	      if (currentRecord == null) {
	        currentRecord = getApplication().getDataDefinitions().getRecordDefinition(getDataSource().getLocation());
	      }

	      return currentRecord;
	    }
	    
	    /**
	     * Gets the position used to select the connection; when not set it is taken
	     * from the record definition of the data source.
	     */
	    public final int getRecordPosition() {
	      if (recordPosition == -1) {
	        // This also overwrites the cached record definition; the position is the definition's
	        // max length.
	        currentRecord = getApplication().getDataDefinitions().getRecordDefinition(getDataSource().getLocation());
	        recordPosition = currentRecord.getMaxLength();
	      }

	      return recordPosition;
	    }

	   /**
	    * See {@link #getRecordPosition()}
	    */
	   public final void setRecordPosition(int recordPosition) {
	      this.recordPosition = recordPosition;
	   }
	   
	     /**
	     * Gets the connection of this command, resolved from the record position on first use.
	     */
	    protected final DbConnection getRowSet() {
	      // Once cached, the connection no longer follows setRecordPosition, so a position must be
	      // set before first use.
	      if (rowSet == null) {
	        rowSet = getAppContext().getRequests().getConnection(getRecordPosition());
	      }

	      return rowSet;
	    }
	    
		   public boolean isAutoCommit() {
		      return autoCommit;
		   }

		   /**
		    * See {@link #isAutoCommit()}
		    */
		   public void setAutoCommit(boolean value) {
		      autoCommit = value;
		   }
	    
	    
	    /**
	     * Copies the cursor's metadata values into the record by index, driven by the record's
	     * value count. Client mode expects each raw value to be a String; it trims the trailing
	     * characters and lets the SQL store parse the value for the field. Server mode stores raw
	     * values and wraps blobs in a new FieldValue.
	     */
	    protected final void fillValues(RecordSet record) {
	        FieldValueList recordValues = record.getValues();
	        FieldValueList cursorValues = getCursor().getMetadata().getValues();

	        for (int i = 0; i < recordValues.size(); i++) {
				recordValues.getValue(i).setNull(cursorValues.isNull(i));
	       
	          // a null value is stored as SQL NULL
	          if (recordValues.getValue(i).isNull()) {
	        	  recordValues.getValue(i).setValue(null);
	          }
	          else {
		          DbField dbField = record.getDefinition().getFields().get(i);
					if (serverMode) {
						if (dbField.isBlob()) {
							FieldValue fv = new FieldValue();
							fv.value = cursorValues.getRawValue(i);
							recordValues.getValue(i).setValue(fv);
						} else
							recordValues.getValue(i).setValue(cursorValues.getRawValue(i));

					} else {
		 	           String strVal = (String)cursorValues.getRawValue(i);
		 	           strVal = StringHelper.trimTrailing(strVal, new Character[0]);
	 	                recordValues.getValue(i).setValue(getRowSet().getSqlStore().parseValue(dbField, strVal));
					}
	          }
	        }
	      }

	public abstract DbError execute();

	/**
	 * Single entry point for callers; it only forwards to execute.
	 */
	public final DbError run() {
		return execute();
	}

	protected final void beforeExecute() {
	}

	protected final void afterExecute() {
	}

	  /**
	   * When access is granted, the new error is returned unchanged. Otherwise it carries
	   * READ_ONLY with the data source name and an empty second argument.
	   */
	  protected DbError checkAccess(AccessFlag mode) {
	      DbError err = new DbError();
	      
	      if (!getCursor().getRecord().hasAccess(mode)) {
		          err.setErrorCode(ErrorCode.READ_ONLY);
		          err.setArguments(new String[] { getCursor().getRecord().dataSource.getName(), ""});
		      }

		      return err;	
	  }
	
	  /**
	   * On failure, asks the gateway for error details about a clone of the record definition. It
	   * then sets the arguments to the data source name and the reported field name. A failed
	   * clone or resolve is printed, and a null record is passed on.
	   */
	  protected void handleResult(DbError err) {
		    if (!err.isSuccess()) {
		      FieldMeta record = null;
		      
		      try {
		    	   record = (FieldMeta) getCurrentRecord().clone();
		    	   resolveRecordText(record);
		    	    }
		    	    catch (Exception e) {
		    	      e.printStackTrace();
		    	    }

			    Holder<Integer> column = new Holder<Integer>(0);
			    Holder<String> name = new Holder<String>("");
			    
			    // get the error details from the gateway
			    getRowSet().getGateway().getErrorInfo(record, false, column, name);
		      
		      int col = column.value;
		      String fldName = name.value;
		        
		      err.setArguments(new Object[] { getDataSource().getName(), fldName });
		    }
		  }

	  /**
	   * Only with auto-commit: the description is translated by the paint manager. It is cleared
	   * when the result is null or empty; otherwise it is replaced by the path from
	   * CacheManager.getEncryptedFilePath.
	   */
	  protected void resolveRecordText(FieldMeta record) {	
		  if (isAutoCommit()) {
			  String path = ClientManager.getInstance().getPaintManager().translate(record.getDescription());
			  
			  if (StringHelper.isNullOrEmpty(path))
				  record.setDescription(null);
			  else {
				       path = CacheManager.getEncryptedFilePath(path);
				       record.setDescription(path);
			  }
		  }
	  }

}
