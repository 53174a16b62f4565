/*
 * Copies records from a source data view, held as XML text in the client text buffer, into a
 * destination data source. The constructor resolves the destination task and data source
 * definition, and execute maps each source field's picture mask to a column of the destination
 * view before runUpdate opens the destination and inserts each rec element. When an insert reports
 * a duplicate key, the record is either reported and skipped, or located through the unique index
 * ranges and updated in place. A transaction is started, and later committed or aborted, only when
 * no update is already active. Error messages accumulate in the client manager's application URL
 * text, separated by CRLF.
 */
package com.torrazo.richclient.dataview.command;

import com.prirara.java.elemnts.Holder;
import com.prirara.java.elemnts.StringHelper;
import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.cache.DataView;
import com.torrazo.richclient.cache.FieldValueRecord;
import com.torrazo.richclient.command.DataViewCopyCommand;
import com.torrazo.richclient.data.MGDataRegistry;
import com.torrazo.richclient.files.Node;
import com.torrazo.richclient.files.ScopeNode;
import com.torrazo.richclient.dataview.UpdateController;
import com.torrazo.richclient.j.d.connection.DbError;
import com.torrazo.richclient.data.command.CommitCommand;
import com.torrazo.richclient.data.command.ValueFactory;
import com.torrazo.richclient.j.d.model.ByteValue;
import com.torrazo.richclient.j.d.model.ErrorCode;
import com.torrazo.richclient.j.d.model.FieldValue;
import com.torrazo.richclient.j.d.model.Range;
import com.torrazo.richclient.j.d.model.RangeType;
import com.torrazo.richclient.j.d.model.TransactionAction;
import com.torrazo.richclient.datasource.definition.DataSourceDef;
import com.torrazo.richclient.datasource.definition.DbField;
import com.torrazo.richclient.datasource.definition.KeyDef;
import com.torrazo.richclient.datasource.definition.KeySegment;
import com.torrazo.richclient.j.d.query.InsertQueryBuilder;
import com.torrazo.richclient.j.d.query.QueryRequest;
import com.torrazo.support.MagicConstants;
import com.torrazo.support.LabelKeys;
import com.torrazo.support.Logger;
import com.torrazo.unipaas.management.data.FieldBase;
import com.torrazo.unipaas.management.data.FieldsTable;
import com.torrazo.unipaas.management.task.TaskBase;

import java.util.ArrayList;
import java.util.HashMap;

public class DataViewDataSourceWriter extends Action {

	/**
	 * Source fields taken from the command; their picture masks key columnIndexes and decide which
	 * destination fields get values.
	 */
	private ArrayList<DbField> keySegments;
	/**
	 * Destination view columns, paired by position with keySegments in mapViewColumns.
	 */
	private ArrayList<FieldBase> viewColumns;
	/**
	 * Picture mask of a source field to its column index in the destination view's field table;
	 * filled by mapViewColumns before any record is read.
	 */
	private HashMap<String, Integer> columnIndexes;

	private DataViewCopyCommand sourceDefinition;
	/**
	 * Set by runUpdate only for a destination that is not treated as temporary; while null,
	 * fillRangeParams adds no ranges.
	 */
	private KeyDef uniqueIndex;
	private TaskBase destinationView;

	private DataSourceDef destination;

	public DataViewDataSourceWriter(DataViewCopyCommand context) {
		super(context);
		sourceDefinition = context;

		keySegments = sourceDefinition.getSourceFields();
		viewColumns = sourceDefinition.getDestFields();
		columnIndexes = new HashMap<String, Integer>();
		destinationView = (TaskBase) MGDataRegistry.getInstance()
		.findTaskByName(sourceDefinition.getTaskId());
		
		// The destination definition is looked up by the ctl index of the task found above and the
		// command's destination data source.
		destination = ClientManager.getInstance().getLayoutCache().getLocalResources().getDatabase()
				.getResourceSet(destinationView.getCtlIndex(), context.getDestDataSource());

	}

	@Override
	public Node execute() {
		Node result = new ScopeNode();

		// The column map has to exist before runUpdate, because fillSegmentValues and
		// fillRangeParams read it for every record.
		mapViewColumns(viewColumns);
		result = runUpdate();

		// isRoot marks success here; on failure a fixed message is appended to the accumulated
		// text, after a CRLF when text is already present.
		if (!result.isRoot()) {
			Logger.getInstance().errorWithTrace("DataViewToDataSource - Failed to update destination data source.");
			if (!StringHelper.isNullOrEmpty(ClientManager.getInstance().getApplicationUrl()))
				ClientManager.getInstance().setApplicationUrl(ClientManager.getInstance().getApplicationUrl() + "\r\n");
			ClientManager.getInstance().setApplicationUrl(ClientManager.getInstance().getApplicationUrl() + "DataViewToDataSource - Failed to update destination data source." ); 
		}

		return result;
	}

	private Node runUpdate() {
		boolean startedTransaction = false;

		// A translated name from the command wins; the definition's own name is the fallback when
		// the translation is null or empty.
		String destinationName = ClientManager.getInstance().getPaintManager().translate(sourceDefinition.getDestDataSourceName());
		if (StringHelper.isNullOrEmpty(destinationName)) {
			destinationName = destination.getName();
		}
		
		// when this check fails, no unique index is required and duplicate records are only reported
		boolean tempDS = !ValueFactory.createNumberField(destinationName, destination, ClientManager.getInstance().getLayoutCache()).execute().isSuccess();

		// For a non-temporary destination a unique index must exist and every one of its segments
		// must be among the source fields, because duplicates are resolved by locating the record
		// through that index.
		if (!tempDS) {
			uniqueIndex = findUniqueIndex();
			if (uniqueIndex == null) {
				final String errMsg = "DataViewToDataSource - When using the DataViewtoDataSource function, a unique index must be defined in the destination data source .";
				Logger.getInstance().errorWithTrace(errMsg);
				ClientManager.getInstance().setApplicationUrl(errMsg);
				return new ScopeNode(LabelKeys.ERROR);
			}
			if (!hasAllUniqueSegments()) {
				final String errMsg = "DataViewToDataSource - When using the DataViewtoDataSource function, all the segments of the unique index must be selected.";
				Logger.getInstance().errorWithTrace(errMsg);
				ClientManager.getInstance().setApplicationUrl(errMsg);
				return new ScopeNode(LabelKeys.ERROR);
			}
		}

		// Opens the destination for writing; the failure branches at the end replace the
		// application URL text with the error message instead of appending to it.
		DbError result = ValueFactory.createStringOperation(destinationName, destination, MagicConstants.AccessMode.WRITE, ClientManager.getInstance().getLayoutCache()).execute();
		if (result.isSuccess()) {

			QueryRequest request = new InsertQueryBuilder(null).fetchContextFor(destination, MagicConstants.AccessMode.WRITE);

			request.getRecord().setFlagValue(new ByteValue(true));
			request.getRecord().setValue(new ByteValue(true));

			result = ValueFactory.createReader(request, ClientManager.getInstance().getLayoutCache()).execute();
			if (result.isSuccess()) {
				// A transaction is started only when UpdateController reports no active updates,
				// and startedTransaction records this so that only the code that began it issues
				// the commit or abort.
				if (UpdateController.activeCount == 0) {
					result = ValueFactory.createQueue(ClientManager.getInstance().getLayoutCache()).execute();
					startedTransaction = true;
				}

				if (result.isSuccess()) {
					// Moves the text buffer past the opening dataview tag so the first nextRecord
					// call sees the first rec element.
					prepareView();

					FieldValueRecord record = nextRecord();
					while (record != null) {
						// Every destination field is either flagged and filled from the record or
						// flagged off and set null before the insert is tried.
						fillSegmentValues(request, record);

						result = ValueFactory.createFlaggedFilter(request, ClientManager.getInstance().getLayoutCache(), true).execute();
						if (!result.isSuccess()) {
							// Duplicate keys are handled record by record; any other error appends
							// its message and leaves the loop with a failed result, which turns
							// the end of the transaction into an abort.
							if (result.getErrorCode() == ErrorCode.DUPLICATE_KEY) {
								if (tempDS) {
									if (!StringHelper.isNullOrEmpty(ClientManager.getInstance().getApplicationUrl())) {
										ClientManager.getInstance().setApplicationUrl(ClientManager.getInstance().getApplicationUrl() + "\r\n");
									}
									ClientManager.getInstance().setApplicationUrl(ClientManager.getInstance().getApplicationUrl() + result.getMessage());
									record = nextRecord();
									continue;
								} else {
									// the record exists: locate it by the unique index and update it
									fillRangeParams(record, request);

									// The range reader positions on the existing record using the
									// equality ranges just built from the unique index segments.
									result = ValueFactory.createRangeReader(request, ClientManager.getInstance().getLayoutCache(), true).execute();
									if (result.isSuccess()) {
										result = ValueFactory.createHandler(request, ClientManager.getInstance().getLayoutCache()).execute();
										// Segment values are filled again after the handler step,
										// so the cursor step below writes this record's values.
										fillSegmentValues(request, record);

										if (result.isSuccess()) {
											result = ValueFactory.createCursor(request, ClientManager.getInstance().getLayoutCache(), true).execute();
										} else {
											if (!StringHelper.isNullOrEmpty(ClientManager.getInstance().getApplicationUrl()))
												ClientManager.getInstance().setApplicationUrl(ClientManager.getInstance().getApplicationUrl() + "\r\n");
											ClientManager.getInstance().setApplicationUrl(ClientManager.getInstance().getApplicationUrl() + result.getMessage());
										}

										// The join step runs after every successful locate,
										// whether or not the update itself succeeded.
										ValueFactory.createJoin(request, ClientManager.getInstance().getLayoutCache()).execute();
									} else {
										if (!StringHelper.isNullOrEmpty(ClientManager.getInstance().getApplicationUrl()))
											ClientManager.getInstance().setApplicationUrl(ClientManager.getInstance().getApplicationUrl() + "\r\n");
										ClientManager.getInstance().setApplicationUrl(ClientManager.getInstance().getApplicationUrl() + result.getMessage());
									}
								}
							} else {
								if (!StringHelper.isNullOrEmpty(ClientManager.getInstance().getApplicationUrl()))
									ClientManager.getInstance().setApplicationUrl(ClientManager.getInstance().getApplicationUrl() + "\r\n");
								ClientManager.getInstance().setApplicationUrl(ClientManager.getInstance().getApplicationUrl() + result.getMessage());
								break;
							}
						}
						// Reached after a successful insert or after an update attempt; update
						// errors are appended but do not stop the loop.
						record = nextRecord();
					}

					// The outcome follows the result of the last step in the loop: for example, a
					// non-duplicate error on the second record breaks out with a failure and the
					// transaction is aborted.
					if (startedTransaction) {
						CommitCommand c = ValueFactory.createBuffer(ClientManager.getInstance().getLayoutCache());
						if (result.isSuccess()) {
							c.setMode(TransactionAction.COMMIT);
						} else {
							c.setMode(TransactionAction.ABORT);
						}
						c.execute();
					}
					// The writer and literal steps run after the loop whatever its outcome.
					ValueFactory.createWriter(request, ClientManager.getInstance().getLayoutCache()).execute();
					ValueFactory.createLiteralOperation(destination, ClientManager.getInstance().getLayoutCache()).execute();
					return result;
				}
				// Reached only when starting the transaction failed.
				ClientManager.getInstance().setApplicationUrl(result.getMessage());
			} else {
				ClientManager.getInstance().setApplicationUrl(result.getMessage());
			}
		} else {
			ClientManager.getInstance().setApplicationUrl(result.getMessage());
		}

		return result;
	}

	/**
	 * Creates mapping between indeces of key segment columns and columns in
	 * destination data view
	 */
	private void mapViewColumns(ArrayList<FieldBase> pViewColumns) {

		// Pairs keySegments and pViewColumns by position, so pViewColumns needs at least as many
		// entries as keySegments. For each source field, the first view field with the same var
		// name gives the index stored under that field's picture mask; with no match nothing is
		// stored. Example: masks A, B with columns x, y, where y is field 3 of the view, store B →
		// 3.
		int index = 0;

		FieldsTable viewFields = ((DataView) destinationView.getTableInfo())
				.getFieldsTab2();

		for (DbField f : keySegments) {
			FieldBase column = pViewColumns.get(index++);

			for (int i = 0; i < viewFields.getFieldCount(); i++) {
				if (column.getVarName().equals(
						viewFields.getField(i).getVarName())) {
					columnIndexes.put(f.getPictureMask(), i);
					break;
				}
			}
		}
	}

	/**
	 * Set current position to beginning of records
	 */
	private void prepareView() {
		ClientManager.getInstance().getTextBuffer().setText(sourceDefinition.getSourceDataView());

		// The position is the index of the first "dataview" plus its length plus one for the
		// closing bracket: for text starting with "<dataview>" that is 1 + 8 + 1 = 10, the
		// character just after '>'.
		String sToken = "dataview";
		int endTagIndex = ClientManager.getInstance().getTextBuffer().getText()
				.indexOf(sToken)
				+ sToken.length() + ">".length();

		ClientManager.getInstance().getTextBuffer().setPosition(endTagIndex);
	}

	/**
	 * Returns next record from data view or null if no more records exist
	 */
	private FieldValueRecord nextRecord() {

		// The source task is looked up again on each call. A record is parsed only when the
		// buffer's current tag is rec; any other tag, or none, returns null and ends the loop in
		// runUpdate.
		TaskBase src = (TaskBase) MGDataRegistry.getInstance()
				.findTaskByName(sourceDefinition.getTaskId());

		FieldValueRecord record = null;

		String type = ClientManager.getInstance().getTextBuffer().getTagName();
		if (type != null && type.equals("rec")) {
			DataView view = (DataView) src.getTableInfo();
			// Records are built over the source view with keySegments and parsed in XML form,
			// matching the XML text loaded by prepareView.
			record = new FieldValueRecord(view, keySegments);
			record.xmlFormat = true;
			record.parseRecord();
		}

		return record;
	}

	private boolean hasAllUniqueSegments() {
		if (uniqueIndex != null) {

			// Each index segment needs a source field with the same picture mask, and the search
			// stops at the first missing one. The result is the flag of the last segment checked,
			// so it is true only when all matched; an index with no segments gives false because
			// the flag starts false.
			boolean bSegmentFound = false;
			for (KeySegment s : uniqueIndex.segments) {
				bSegmentFound = false;
				for (DbField i : keySegments) {
					if (i.getPictureMask().equals(s.getField().getPictureMask())) {
						bSegmentFound = true;
						break;
					}
				}
				if (!bSegmentFound)
					break;
			}

			return bSegmentFound;
		}

		return false;
	}

	/**
	 * Finds the data view column index mapped to a source field
	 * 
	 * @param sQualifier
	 *            Picture mask of the source field
	 * @param index
	 *            Receives the column index when found
	 * @return true if a mapping exists
	 */
	public final boolean findColumnIndex(String sQualifier, Holder<Integer> index) {
		// When the mask is absent the holder is left unchanged; callers here pass a holder
		// starting at 0, so an unmapped field reads column 0.
		boolean found = false;
		if (columnIndexes.containsKey(sQualifier)) {
			index.value = columnIndexes.get(sQualifier);
			found = true;
		}

		return found;
	}

	/**
	 * Finds the unique index of the destination: its primary key when the
	 * version is positive, otherwise the last key flagged as unique
	 * @return Unique index definition
	 */
	private KeyDef findUniqueIndex() {

		KeyDef uniqueIndex = null;

		if (destination != null) {
			// For version zero or below the loop keeps overwriting, so with keys 1 and 3 flagged
			// unique, key 3 is returned; with none flagged, or no destination, the result is null.
			if (destination.getVersion() <= 0) {
				for (KeyDef key : destination.keys) {
					if (key.hasFlag(KeyDef.KeyFlag.UNIQUE_KEY_MODE_MASK)) {
						uniqueIndex = key;
					}
				}
			} else {
				uniqueIndex = destination.getPrimaryKey();
			}
		}

		return uniqueIndex;
	}

	private void fillSegmentValues(QueryRequest request,
			FieldValueRecord record) {
		// Walks destination fields by position i, which has to line up with the request's set
		// flags and metadata columns. A field counts as present when a source field has the same
		// picture mask; a null value in a non-nullable field is replaced by the field's default
		// and marked non-null, while a nullable field stays null.
		for (int i = 0; i < destination.fields.size(); i++) {
			DbField f = destination.fields.get(i);

			boolean found = false;
			for (DbField j : keySegments) {
				if (f.getPictureMask().equals(j.getPictureMask())) {
					found = true;
					break;
				}
			}

			if (found) {
				request.getRecord().getSetFlags().set(i, true);
				Holder<Integer> index = new Holder<Integer>(0);
				findColumnIndex(f.getPictureMask(), index);

				request.getMetadata().getColumns().get(i).setNull(record.isNull(index.value));
				if (record.isNull(index.value)) {
					if (!f.isNullable()) {
						request.getMetadata().getColumns().get(i).setNull(false);
						request.getMetadata().getColumns().get(i).setValue(f.getDefaultValueField());

					}
				} else {
					request.getMetadata().getColumns().get(i).setValue(record.getValue(index.value));
				}
			} else {
				request.getRecord().getSetFlags().set(i, false);
				request.getMetadata().getColumns().get(i).setNull(true);
			}
		}
	}

	private void fillRangeParams(FieldValueRecord record, QueryRequest request) {
		// Replaces any earlier ranges, then adds one range per unique index segment whose from and
		// to share one value, an exact match taken from the record through the column map.
		// Segments are matched to source fields with equals here, not by picture mask as in
		// hasAllUniqueSegments.
		Holder<Integer> index1 = new Holder<Integer>(0);
		if (uniqueIndex != null) {
			request.getMetadata().setRanges(new ArrayList<Range>());

			for (KeySegment s : uniqueIndex.segments) {

				for (int i = 0; i < keySegments.size(); i++) {
					DbField f = keySegments.get(i);
					if (f.equals(s.getField())) {
						// add locate clause
						Range range = new Range();
						// The range is indexed by the source field's position.
						range.setIndex(f.getPosition());
						range.getTo().setType(RangeType.RANGE_PARAM);
						range.getTo().setNull(false);
						range.getFrom().setType(RangeType.RANGE_PARAM);
						range.getFrom().setNull(false);

						FieldValue value = new FieldValue();

						findColumnIndex(f.getPictureMask(), index1);
						value.setValue(record.getValue(index1.value));

						range.getTo().setValue(value);
						range.getFrom().setValue(value);

						request.getMetadata().getRanges().add(range);

						break;
					}
				}

			}
		}
	}
}
