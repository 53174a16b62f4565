/*
 * Describes the outcome of a database operation as a Node keyed by its ErrorCode, where the code
 * ANY means success. A static table maps each code to a resource label key. getLabel resolves that
 * key through ClientManager's resource strings and falls back to generated text naming the code
 * when the result is null or empty. Optional arguments append two values to the message.
 * isSuccess, next and isRoot all test the same condition, so a new instance counts as success
 * until setErrorCode changes it.
 */
package com.torrazo.richclient.j.d.connection;

import com.prirara.java.elemnts.StringHelper;
import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.j.d.model.ErrorCode;
import com.torrazo.richclient.files.Node;
import com.torrazo.support.LabelKeys;

public class DbError extends Node {
    /**
     * Label key shared by the codes that get no dedicated message text.
     */
    private static String emptyMessage = "";
    /**
     * Filled once in the static block; findMessage returns null for any code missing from it.
     */
    private static java.util.HashMap<ErrorCode, String> messages = new java.util.HashMap<ErrorCode, String>();

    static {
        // Several codes share a key: STRING_BAD_NAME uses BAD_NAME's text, and FILE_NOT_EXIST uses
        // NOT_EXIST's.
        DbError.messages.put(ErrorCode.BAD_INI, LabelKeys.ERR_BAD_INI);
        DbError.messages.put(ErrorCode.BAD_NAME, LabelKeys.ERR_BAD_NAME);
        DbError.messages.put(ErrorCode.BAD_CREATE, LabelKeys.ERR_BAD_CREATE);
        DbError.messages.put(ErrorCode.DAMAGED, LabelKeys.ERR_DAMAGED);
        DbError.messages.put(ErrorCode.RECORD_LOCKED, LabelKeys.ERR_RECORD_LOCKED);
        DbError.messages.put(ErrorCode.RECORD_LOCKED_NOW,
                LabelKeys.ERR_RECORD_LOCKED_NOW);

        DbError.messages.put(ErrorCode.RECORD_LOCKED_NO_BUF,
                LabelKeys.ERR_RECORD_LOCKED_NO_BUF);
        DbError.messages.put(ErrorCode.UNLOCKED, LabelKeys.ERR_UNLOCKED);
        DbError.messages.put(ErrorCode.BAD_OPEN, LabelKeys.ERR_BAD_OPEN);
        DbError.messages.put(ErrorCode.BAD_CLOSE, LabelKeys.ERR_BAD_CLOSE);
        DbError.messages.put(ErrorCode.FILE_LOCKED, LabelKeys.ERR_FILE_LOCKED);
        DbError.messages.put(ErrorCode.RESOURCE_LOCKED, LabelKeys.ERR_RESOURCE_LOCKED);
        DbError.messages.put(ErrorCode.NO_DEF, LabelKeys.ERR_NO_DEF);
        DbError.messages.put(ErrorCode.DUPLICATE_KEY, LabelKeys.ERR_DUPLICATE_KEY);
        DbError.messages.put(ErrorCode.READ_ONLY, LabelKeys.ERR_READ_ONLY);
        DbError.messages.put(ErrorCode.DEAD_LOCK, LabelKeys.ERR_DEAD_LOCK);
        DbError.messages
                .put(ErrorCode.TRANSACTION_COMMIT, LabelKeys.ERR_TRANSACTION_COMMIT);
        DbError.messages.put(ErrorCode.TRANSACTION_OPEN,
                LabelKeys.ERR_TRANSACTION_OPEN);
        DbError.messages.put(ErrorCode.BAD_DEF, LabelKeys.ERR_BAD_DEF);
        DbError.messages.put(ErrorCode.INVALID_OWNER, LabelKeys.ERR_INVALID_OWNER);
        DbError.messages.put(ErrorCode.CLEAR_OWNER_FAIL,
                LabelKeys.ERR_CLEAR_OWNER_FAIL);
        DbError.messages.put(ErrorCode.ALTER_TABLE, LabelKeys.ERR_ALTER_TABLE);
        DbError.messages.put(ErrorCode.SORT_TABLE, LabelKeys.ERR_SORT_TABLE);
        DbError.messages.put(ErrorCode.CANNOT_REMOVE, LabelKeys.ERR_CANNOT_REMOVE);
        DbError.messages.put(ErrorCode.CANNOT_RENAME,
                LabelKeys.ERR_CANNOT_RENAME);
        DbError.messages.put(ErrorCode.BAD_SQL_COMMAND,
                LabelKeys.ERR_BAD_SQL_COMMAND);
        DbError.messages.put(ErrorCode.BAD_QUERY, LabelKeys.ERR_BAD_QUERY);
        DbError.messages.put(ErrorCode.STOP, LabelKeys.ERR_STOP);
        DbError.messages.put(ErrorCode.EXEC_SQL, LabelKeys.ERR_STOP);
        DbError.messages.put(ErrorCode.UPDATE_FAIL,
                LabelKeys.ERR_UPDATE_FAIL);
        DbError.messages.put(ErrorCode.INSERT_FAIL,
                LabelKeys.ERR_INSERT_FAIL);
        DbError.messages.put(ErrorCode.DELETE_FAIL,
                LabelKeys.ERR_DELETE_FAIL);
        DbError.messages.put(ErrorCode.NOT_EXIST, LabelKeys.ERR_NOT_EXIST);
        DbError.messages.put(ErrorCode.WARN_CACHE_TOO_BIG,
                LabelKeys.ERR_WARN_CACHE_TOO_BIG);
        DbError.messages.put(ErrorCode.NO_ROWS_AFFECTED,
                LabelKeys.ERR_NO_ROWS_AFFECTED);
        DbError.messages.put(ErrorCode.TARGET_FILE_EXIST,
                LabelKeys.ERR_TARGET_FILE_EXIST);
        DbError.messages.put(ErrorCode.FILE_IS_VIEW, LabelKeys.ERR_FILE_IS_VIEW);
        DbError.messages.put(ErrorCode.FILE_NOT_EXIST,
                LabelKeys.ERR_NOT_EXIST);
        DbError.messages.put(ErrorCode.CANNOT_COPY, LabelKeys.ERR_CANNOT_COPY);
        DbError.messages.put(ErrorCode.STRING_BAD_NAME,
                LabelKeys.ERR_BAD_NAME);
        DbError.messages.put(ErrorCode.MAX_CONNECTION,
                LabelKeys.ERR_MAX_CONNECTION);
        DbError.messages.put(ErrorCode.CONSTRAINT_FAIL,
                LabelKeys.ERR_CONSTRAINT_FAIL);
        DbError.messages.put(ErrorCode.TRIGGER_FAIL,
                LabelKeys.ERR_TRIGGER_FAIL);
        DbError.messages.put(ErrorCode.MODIFY_WITHIN_TRANSACTION, LabelKeys.ERR_MODIFY_WITHIN_TRANSACTION);
        DbError.messages.put(ErrorCode.LOGIN_PASSWORD,
                LabelKeys.ERR_LOGIN_PASSWORD);
        // From here most codes map to the shared emptyMessage key rather than a dedicated one.
        // GET_USER_PASSWORD, DATASOURCE_OPEN and DATASOURCE_NOT_EXIST are the exceptions.
        DbError.messages.put(ErrorCode.RECORD_UPDATED, emptyMessage);
        DbError.messages.put(ErrorCode.UNMAPPED, emptyMessage);
        DbError.messages.put(ErrorCode.WARN_RETRY, emptyMessage);
        DbError.messages.put(ErrorCode.RECORD_LOCKED_MAGIC, emptyMessage);
        DbError.messages.put(ErrorCode.WARN_CREATED, emptyMessage);
        DbError.messages.put(ErrorCode.CAPACITY, emptyMessage);
        DbError.messages.put(ErrorCode.TRANSACTION_ABORT, emptyMessage);
        DbError.messages.put(ErrorCode.WARN_LOG_ACTIVE, emptyMessage);
        DbError.messages.put(ErrorCode.INSERT_INTO_ALL, emptyMessage);
        DbError.messages.put(ErrorCode.FILTER_AFTER_INSERT, emptyMessage);
        DbError.messages.put(ErrorCode.GET_USER_PASSWORD_DST, emptyMessage);
        DbError.messages.put(ErrorCode.LOST_RECORD, emptyMessage);
        DbError.messages.put(ErrorCode.INDEX_CREATE_FAIL, emptyMessage);
        DbError.messages.put(ErrorCode.CONNECT_FAIL, emptyMessage);
        DbError.messages.put(ErrorCode.FATAL, emptyMessage);
        DbError.messages.put(ErrorCode.IN_ERROR_ZONE, emptyMessage);
        DbError.messages.put(ErrorCode.NO_RECORD, emptyMessage);
        DbError.messages.put(ErrorCode.GET_USER_PASSWORD, LabelKeys.ERR_GET_USER_PASSWORD);
        DbError.messages.put(ErrorCode.WARN_CANCEL, emptyMessage);
        DbError.messages.put(ErrorCode.NOT_SUPPORTED_FUNCTION,
                emptyMessage);
        DbError.messages.put(ErrorCode.DATASOURCE_OPEN, LabelKeys.ERR_DATASOURCE_OPEN);
        DbError.messages.put(ErrorCode.DATASOURCE_NOT_EXIST, LabelKeys.ERR_DATASOURCE_NOT_EXIST);
        // ANY is both the success code and the default the constructor sets.
        DbError.messages.put(ErrorCode.ANY, emptyMessage);
    }

    private ErrorCode errorCode;

    public final ErrorCode getErrorCode() {
        return this.errorCode;
    }

    public final void setErrorCode(ErrorCode value) {
        this.errorCode = value;
    }

    /**
     * Extra message values; when set, getLabel reads indexes 0 and 1, so the array needs at least
     * two elements.
     */
    private Object[] arguments;

    public final Object[] getArguments() {
        return this.arguments;
    }

    public final void setArguments(Object[] value) {
        this.arguments = value;
    }

    /**
     * Writes into the existing array, so setArguments must first have supplied one large enough
     * for the index.
     */
    public final void setArgument(Object value, int index) {
        this.arguments[index] = value;
    }

    public DbError() {
        this.setErrorCode(ErrorCode.ANY);
    }

    /**
     * Success means the root state, which isRoot defines as the code ANY.
     */
    public final boolean isSuccess() {
        return this.isRoot();
    }

    /** true while a fetch loop may go on: the last operation succeeded */
    public final boolean next() {
        return this.isRoot();
    }

    public final String getMessage() {
        return this.getLabel();
    }

    public final String getErrorMessage() {
        return this.getLabel();
    }

    @Override
    public boolean isRoot() {
        // Only an error whose code is ANY counts as the root, and every success check depends on
        // this.
        return this.getErrorCode() == ErrorCode.ANY;
    }

    @Override
    public Object getKey() {
        // The node key is the error code itself, so two errors with the same code share a key.
        return this.errorCode;
    }

    @Override
    public String getLabel() {

        // With arguments, the format puts a space, the first argument, a space, CRLF, a space and
        // the second argument after the message. For example, text "Bad query" with arguments "T1"
        // and "x" gives "Bad query T1 \r\n x ".
        return (this.getArguments() == null) ? this.lookupMessage(): String.format(
                "%1$s %2$s \r\n %3$s ", this.lookupMessage(),
                this.getArguments()[0], this.getArguments()[1]);
    }

    private String lookupMessage() {
        // Two-step lookup: the static table turns the code into a label key, then the client
        // manager's resources turn the key into text.
        String message = ClientManager.getInstance().getResourceString(
                this.findMessage(this.getErrorCode()));

        // Null or empty text is replaced by a sentence that names the code through its toString.
        return StringHelper.isNullOrEmpty(message) ? ("No error string defined for error " + this.getErrorCode().toString()) : message;
    }

    private String findMessage(ErrorCode code) {
        return DbError.messages.get(code);
    }
}
