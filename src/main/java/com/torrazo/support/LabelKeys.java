package com.torrazo.support;

/**
 * Keys of the messages and labels the client shows, with their default (English) texts.
 * A key is looked up in the language data, where the server's error codes may replace the default text.
 */
public final class LabelKeys {

    public static final class Message {
        public final String key;
        public final String value;

        Message(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    public static final String APPLY_CHANGES_FAILED = "APPLY_CHANGES_FAILED";
    public static final String CACHE_SIZE_EXCEEDED = "CACHE_SIZE_EXCEEDED";
    public static final String CANNOT_RUN_TASK = "CANNOT_RUN_TASK";
    public static final String CONNECTION_FAILED = "CONNECTION_FAILED";
    public static final String CREATE_NOT_ALLOWED = "CREATE_NOT_ALLOWED";
    public static final String DAY_NAMES = "DAY_NAMES";
    public static final String DB_INTERNAL_EXCEPTION = "DB_INTERNAL_EXCEPTION";
    public static final String DB_POST_OPERATION_FAILED = "DB_POST_OPERATION_FAILED";
    public static final String DOUBLE_WIDTH_NOT_ALLOWED = "DOUBLE_WIDTH_NOT_ALLOWED";
    public static final String EMPTY_TABLE_NOT_ALLOWED = "EMPTY_TABLE_NOT_ALLOWED";
    public static final String ERROR = "ERROR";
    public static final String ERROR_CAPTION = "ERROR_CAPTION";
    public static final String ERR_ALTER_TABLE = "ERR_ALTER_TABLE";
    public static final String ERR_BAD_CLOSE = "ERR_BAD_CLOSE";
    public static final String ERR_BAD_CREATE = "ERR_BAD_CREATE";
    public static final String ERR_BAD_DEF = "ERR_BAD_DEF";
    public static final String ERR_BAD_INI = "ERR_BAD_INI";
    public static final String ERR_BAD_NAME = "ERR_BAD_NAME";
    public static final String ERR_BAD_OPEN = "ERR_BAD_OPEN";
    public static final String ERR_BAD_QUERY = "ERR_BAD_QUERY";
    public static final String ERR_BAD_SQL_COMMAND = "ERR_BAD_SQL_COMMAND";
    public static final String ERR_CANNOT_COPY = "ERR_CANNOT_COPY";
    public static final String ERR_CANNOT_REMOVE = "ERR_CANNOT_REMOVE";
    public static final String ERR_CANNOT_RENAME = "ERR_CANNOT_RENAME";
    public static final String ERR_CLEAR_OWNER_FAIL = "ERR_CLEAR_OWNER_FAIL";
    public static final String ERR_CONSTRAINT_FAIL = "ERR_CONSTRAINT_FAIL";
    public static final String ERR_DAMAGED = "ERR_DAMAGED";
    public static final String ERR_DATASOURCE_NOT_EXIST = "ERR_DATASOURCE_NOT_EXIST";
    public static final String ERR_DATASOURCE_OPEN = "ERR_DATASOURCE_OPEN";
    public static final String ERR_DEAD_LOCK = "ERR_DEAD_LOCK";
    public static final String ERR_DELETE_FAIL = "ERR_DELETE_FAIL";
    public static final String ERR_DUPLICATE_KEY = "ERR_DUPLICATE_KEY";
    public static final String ERR_FILE_IS_VIEW = "ERR_FILE_IS_VIEW";
    public static final String ERR_FILE_LOCKED = "ERR_FILE_LOCKED";
    public static final String ERR_GET_USER_PASSWORD = "ERR_GET_USER_PASSWORD";
    public static final String ERR_INSERT_FAIL = "ERR_INSERT_FAIL";
    public static final String ERR_INVALID_OWNER = "ERR_INVALID_OWNER";
    public static final String ERR_LOGIN_PASSWORD = "ERR_LOGIN_PASSWORD";
    public static final String ERR_MAX_CONNECTION = "ERR_MAX_CONNECTION";
    public static final String ERR_MODIFY_WITHIN_TRANSACTION = "ERR_MODIFY_WITHIN_TRANSACTION";
    public static final String ERR_NOT_EXIST = "ERR_NOT_EXIST";
    public static final String ERR_NO_DEF = "ERR_NO_DEF";
    public static final String ERR_NO_ROWS_AFFECTED = "ERR_NO_ROWS_AFFECTED";
    public static final String ERR_READ_ONLY = "ERR_READ_ONLY";
    public static final String ERR_RECORD_LOCKED = "ERR_RECORD_LOCKED";
    public static final String ERR_RECORD_LOCKED_NOW = "ERR_RECORD_LOCKED_NOW";
    public static final String ERR_RECORD_LOCKED_NO_BUF = "ERR_RECORD_LOCKED_NO_BUF";
    public static final String ERR_RESOURCE_LOCKED = "ERR_RESOURCE_LOCKED";
    public static final String ERR_SORT_TABLE = "ERR_SORT_TABLE";
    public static final String ERR_STOP = "ERR_STOP";
    public static final String ERR_TARGET_FILE_EXIST = "ERR_TARGET_FILE_EXIST";
    public static final String ERR_TRANSACTION_COMMIT = "ERR_TRANSACTION_COMMIT";
    public static final String ERR_TRANSACTION_OPEN = "ERR_TRANSACTION_OPEN";
    public static final String ERR_TRIGGER_FAIL = "ERR_TRIGGER_FAIL";
    public static final String ERR_UNLOCKED = "ERR_UNLOCKED";
    public static final String ERR_UPDATE_FAIL = "ERR_UPDATE_FAIL";
    public static final String ERR_WARN_CACHE_TOO_BIG = "ERR_WARN_CACHE_TOO_BIG";
    public static final String FORM_EDITING = "FORM_EDITING";
    public static final String HTTP_REQUEST_FAILED = "HTTP_REQUEST_FAILED";
    public static final String IDENTITY_FIELD_READ_ONLY = "IDENTITY_FIELD_READ_ONLY";
    public static final String IDENTITY_RECORD_NOT_FOUND = "IDENTITY_RECORD_NOT_FOUND";
    public static final String ILLEGAL_CHARACTER = "ILLEGAL_CHARACTER";
    public static final String INCOMPATIBLE_SOURCES = "INCOMPATIBLE_SOURCES";
    public static final String INTERNAL_ERROR = "INTERNAL_ERROR";
    public static final String INTERNAL_MESSAGE = "INTERNAL_MESSAGE";
    public static final String INVALID_ARGUMENT_TYPE = "INVALID_ARGUMENT_TYPE";
    public static final String INVALID_CHARACTER = "INVALID_CHARACTER";
    public static final String INVALID_RETURN_TYPE = "INVALID_RETURN_TYPE";
    public static final String INVALID_SOURCES = "INVALID_SOURCES";
    public static final String INVALID_TIME = "INVALID_TIME";
    public static final String INVALID_VALUE = "INVALID_VALUE";
    public static final String LICENSE_KEY = "LICENSE_KEY";
    public static final String LOCATE_NOT_FOUND = "LOCATE_NOT_FOUND";
    public static final String LOGIN_FAILED = "LOGIN_FAILED";
    public static final String MENU_INTERNAL_EVENT = "MENU_INTERNAL_EVENT";
    public static final String MESSAGE_TITLE = "MESSAGE_TITLE";
    public static final String MESSAGE_TITLES = "MESSAGE_TITLES";
    public static final String MIXED_WIDTH_NOT_ALLOWED = "MIXED_WIDTH_NOT_ALLOWED";
    public static final String MODE_LABELS = "MODE_LABELS";
    public static final String MODIFY_NOT_ALLOWED = "MODIFY_NOT_ALLOWED";
    public static final String MONTH_NAMES = "MONTH_NAMES";
    public static final String NEXT_IDENTITY_FAILED = "NEXT_IDENTITY_FAILED";
    public static final String NUMERIC_DIGITS_EXCEEDED = "NUMERIC_DIGITS_EXCEEDED";
    public static final String OPERATION_FAILED = "OPERATION_FAILED";
    public static final String OUT_OF_RANGE = "OUT_OF_RANGE";
    public static final String PIPE_ERROR_MESSAGE = "PIPE_ERROR_MESSAGE";
    public static final String PROGRAM_NOT_AVAILABLE = "PROGRAM_NOT_AVAILABLE";
    public static final String PROJECT_NAME = "PROJECT_NAME";
    public static final String RECORD_MISSING = "RECORD_MISSING";
    public static final String RECORD_MODIFY_NOT_ALLOWED = "RECORD_MODIFY_NOT_ALLOWED";
    public static final String RECORD_ROUTINE_FAILED = "RECORD_ROUTINE_FAILED";
    public static final String SAVE_FILE_FAILED = "SAVE_FILE_FAILED";
    public static final String SAVE_ROUTINE_FAILED = "SAVE_ROUTINE_FAILED";
    public static final String SERVER_URL = "SERVER_URL";
    public static final String SESSION_ID = "SESSION_ID";
    public static final String SET_PATH_PARSE_FAILED = "SET_PATH_PARSE_FAILED";
    public static final String SINGLE_WIDTH_NOT_ALLOWED = "SINGLE_WIDTH_NOT_ALLOWED";
    public static final String SQL_STATEMENT_FAILED = "SQL_STATEMENT_FAILED";
    public static final String TABLES_INCOMPATIBLE = "TABLES_INCOMPATIBLE";
    public static final String TAB_INDEX_ZERO = "TAB_INDEX_ZERO";
    public static final String TAB_NOT_ON_FORM = "TAB_NOT_ON_FORM";
    public static final String TAB_STRUCTURE_MIXED = "TAB_STRUCTURE_MIXED";
    public static final String TASK_HIDDEN = "TASK_HIDDEN";
    public static final String TASK_MODE_CODES = "TASK_MODE_CODES";
    public static final String WRONG_ARGUMENT_COUNT = "WRONG_ARGUMENT_COUNT";

    /** the key a validation error reports when it names no other */
    public static final String defaultMessage = INVALID_VALUE;

    public static final Message[] defaultMessages = {
        new Message(APPLY_CHANGES_FAILED, "Failed to apply the changes to the local data sources."),
        new Message(CACHE_SIZE_EXCEEDED, "The application cache exceeds the cache size."),
        new Message(CANNOT_RUN_TASK, "You are not authorized to run this program."),
        new Message(CONNECTION_FAILED, "Failed to establish connection."),
        new Message(CREATE_NOT_ALLOWED, "Creating records is not allowed."),
        // seven names, ten characters each
        new Message(DAY_NAMES, "Sunday    Monday    Tuesday   Wednesday Thursday  Friday    Saturday  "),
        new Message(DB_INTERNAL_EXCEPTION, "Database internal exception."),
        new Message(DB_POST_OPERATION_FAILED, "Database post operation failed."),
        new Message(DOUBLE_WIDTH_NOT_ALLOWED, "Double-width characters are not allowed."),
        new Message(EMPTY_TABLE_NOT_ALLOWED, "An empty table is not allowed."),
        new Message(ERROR, "An error occurred."),
        new Message(ERROR_CAPTION, "Error"),
        new Message(ERR_ALTER_TABLE, "Failed to alter the table."),
        new Message(ERR_BAD_CLOSE, "Failed to close the data source."),
        new Message(ERR_BAD_CREATE, "Failed to create the data source."),
        new Message(ERR_BAD_DEF, "Invalid data source definition."),
        new Message(ERR_BAD_INI, "Invalid database settings."),
        new Message(ERR_BAD_NAME, "Invalid data source name."),
        new Message(ERR_BAD_OPEN, "Failed to open the data source."),
        new Message(ERR_BAD_QUERY, "Invalid query."),
        new Message(ERR_BAD_SQL_COMMAND, "Invalid SQL command."),
        new Message(ERR_CANNOT_COPY, "Failed to copy the data source."),
        new Message(ERR_CANNOT_REMOVE, "Failed to remove the data source."),
        new Message(ERR_CANNOT_RENAME, "Failed to rename the data source."),
        new Message(ERR_CLEAR_OWNER_FAIL, "Failed to clear the data source owner."),
        new Message(ERR_CONSTRAINT_FAIL, "A constraint was violated."),
        new Message(ERR_DAMAGED, "The data source is damaged."),
        new Message(ERR_DATASOURCE_NOT_EXIST, "The data source does not exist."),
        new Message(ERR_DATASOURCE_OPEN, "Failed to open the data file."),
        new Message(ERR_DEAD_LOCK, "A deadlock was detected."),
        new Message(ERR_DELETE_FAIL, "Failed to delete the record."),
        new Message(ERR_DUPLICATE_KEY, "Duplicate index key."),
        new Message(ERR_FILE_IS_VIEW, "The data source is a view."),
        new Message(ERR_FILE_LOCKED, "The data source is locked."),
        new Message(ERR_GET_USER_PASSWORD, "Failed to get the user password."),
        new Message(ERR_INSERT_FAIL, "Failed to insert the record."),
        new Message(ERR_INVALID_OWNER, "Invalid data source owner."),
        new Message(ERR_LOGIN_PASSWORD, "Failed to log on to the database."),
        new Message(ERR_MAX_CONNECTION, "The maximum number of connections was reached."),
        new Message(ERR_MODIFY_WITHIN_TRANSACTION, "Failed to modify while acting within a transaction."),
        new Message(ERR_NOT_EXIST, "The object does not exist."),
        new Message(ERR_NO_DEF, "The data source has no definition."),
        new Message(ERR_NO_ROWS_AFFECTED, "No rows were affected."),
        new Message(ERR_READ_ONLY, "The data source is read-only."),
        new Message(ERR_RECORD_LOCKED, "The record is locked."),
        new Message(ERR_RECORD_LOCKED_NOW, "The record is locked by another user."),
        new Message(ERR_RECORD_LOCKED_NO_BUF, "The record is locked and no buffer is available."),
        new Message(ERR_RESOURCE_LOCKED, "The resource is locked."),
        new Message(ERR_SORT_TABLE, "Failed to sort the table."),
        new Message(ERR_STOP, "The operation was stopped."),
        new Message(ERR_TARGET_FILE_EXIST, "The target data source already exists."),
        new Message(ERR_TRANSACTION_COMMIT, "Failed to commit the transaction."),
        new Message(ERR_TRANSACTION_OPEN, "Failed to open the transaction."),
        new Message(ERR_TRIGGER_FAIL, "A trigger failed."),
        new Message(ERR_UNLOCKED, "The record is not locked."),
        new Message(ERR_UPDATE_FAIL, "Failed to update the record."),
        new Message(ERR_WARN_CACHE_TOO_BIG, "The cache is too big."),
        new Message(FORM_EDITING, "The form is being edited."),
        new Message(HTTP_REQUEST_FAILED, "The HTTP request failed."),
        new Message(IDENTITY_FIELD_READ_ONLY, "You cannot change the value of an identity field."),
        new Message(IDENTITY_RECORD_NOT_FOUND, "No identity record was found in the database."),
        new Message(ILLEGAL_CHARACTER, "Illegal character."),
        new Message(INCOMPATIBLE_SOURCES, "The local database table structures are incompatible with the sources."),
        new Message(INTERNAL_ERROR, "Internal error."),
        new Message(INTERNAL_MESSAGE, "Internal message."),
        new Message(INVALID_ARGUMENT_TYPE, "Invalid argument type"),
        new Message(INVALID_CHARACTER, "Invalid character."),
        new Message(INVALID_RETURN_TYPE, "Invalid return type"),
        new Message(INVALID_SOURCES, "The sources are inconsistent."),
        new Message(INVALID_TIME, "Invalid time."),
        new Message(INVALID_VALUE, "Invalid value."),
        new Message(LICENSE_KEY, "License key"),
        new Message(LOCATE_NOT_FOUND, "No record was found."),
        new Message(LOGIN_FAILED, "Login failed: invalid user name or password."),
        new Message(MENU_INTERNAL_EVENT, "An internal event menu entry cannot be activated."),
        new Message(MESSAGE_TITLE, "Message"),
        // comma separated: the error title, then the warning title
        new Message(MESSAGE_TITLES, "Error,Warning"),
        new Message(MIXED_WIDTH_NOT_ALLOWED, "Mixed single- and double-width characters are not allowed."),
        // one label for each of the modes M,C,D,E,L,R,K,S,O,N; the letter after '&' is the mnemonic
        new Message(MODE_LABELS, "&Modify,&Create,&Delete,Qu&ery,&Locate,&Range,&Key,&Sort,&Options,As Pare&nt"),
        new Message(MODIFY_NOT_ALLOWED, "Modification is not allowed."),
        // twelve names, ten characters each
        new Message(MONTH_NAMES, "January   February  March     April     May       June      July      August    September October   November  December  "),
        new Message(NEXT_IDENTITY_FAILED, "Failed to retrieve next identity."),
        new Message(NUMERIC_DIGITS_EXCEEDED, "Too many digits for the numeric field."),
        new Message(OPERATION_FAILED, "The operation failed."),
        new Message(OUT_OF_RANGE, "The value is out of range."),
        new Message(PIPE_ERROR_MESSAGE, "The request pipe was closed. Pipe:"),
        new Message(PROGRAM_NOT_AVAILABLE, "The program is not available offline."),
        new Message(PROJECT_NAME, "Project name"),
        new Message(RECORD_MISSING, "The current record is missing."),
        new Message(RECORD_MODIFY_NOT_ALLOWED, "Modifying the record is not allowed."),
        new Message(RECORD_ROUTINE_FAILED, "Failed to execute record routine."),
        new Message(SAVE_FILE_FAILED, "Failed to save file."),
        new Message(SAVE_ROUTINE_FAILED, "Failed to execute save routine."),
        new Message(SERVER_URL, "Server URL"),
        new Message(SESSION_ID, "Session ID"),
        new Message(SET_PATH_PARSE_FAILED, "Failed to parse setPath."),
        new Message(SINGLE_WIDTH_NOT_ALLOWED, "Single-width characters are not allowed."),
        new Message(SQL_STATEMENT_FAILED, "Failed to execute sql statement."),
        new Message(TABLES_INCOMPATIBLE, "The local table versions are incompatible with the server."),
        new Message(TAB_INDEX_ZERO, "The tab index cannot be zero."),
        new Message(TAB_NOT_ON_FORM, "The tab control is not on the form."),
        new Message(TAB_STRUCTURE_MIXED, "The tab structure is mixed."),
        new Message(TASK_HIDDEN, "The task is hidden."),
        // one label for each of the modes M,C,D,E,P,L,R,K,S,O,N,B; the letter after '&' is the mnemonic
        new Message(TASK_MODE_CODES, "&Modify,&Create,&Delete,Qu&ery,&Prompt,&Locate,&Range,&Key,&Sort,&Options,As Pare&nt,&Browse"),
        new Message(WRONG_ARGUMENT_COUNT, "Wrong number of arguments"),
        // the labels of the message box buttons
        new Message("OK", "OK"), new Message("Cancel", "Cancel"), new Message("Yes", "Yes"), new Message("No", "No"),
        new Message("Abort", "Abort"), new Message("Retry", "Retry"), new Message("Ignore", "Ignore"),
    };

    private LabelKeys() {
    }
}
