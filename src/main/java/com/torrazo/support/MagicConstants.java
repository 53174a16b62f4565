/*
 * Groups the program's coded enumerations. Most of them pair each constant with an int code,
 * KeyType with a char, and register each constant in a private per-enum static map as it is
 * constructed, so the enums that declare fromCode can turn a stored code back into its constant.
 * Lookups of unregistered codes return null. Registration runs during enum class initialization,
 * which completes before any static method of that enum can run, so each map is full when fromCode
 * is first called. AppState and SyncResult carry no codes.
 */
package com.torrazo.support;

import android.util.SparseArray;

import java.util.HashMap;

public class MagicConstants {
    public enum AccessMode {
        NOACCESS(32), READ(82), WRITE(87);

        /**
         * Enum constructors may not read their enum's non-constant static fields directly, so
         * registration goes through this static method; the first constructor to run finds codeMap
         * null and creates it.
         */
        private static SparseArray<AccessMode> getCodeMap() {
            if (codeMap == null) {
                synchronized (AccessMode.class) {
                    if (codeMap == null)
                        codeMap = new SparseArray<>();
                }
            }
            return codeMap;
        }

        /**
         * Must stay without an initializer: enum constants are built before the other static
         * fields are initialized, so an initializer here would run after registration and replace
         * the filled map.
         */
        private static SparseArray<AccessMode> codeMap;
        private int code;

        AccessMode(int code) {
            this.code = code;
            // Codes must be distinct within one enum, because SparseArray.put replaces an existing
            // key and a repeated code would leave only the later constant findable.
            getCodeMap().put(code, this);
        }

        /**
         * fromCode(82) returns READ; fromCode(0) returns null because no constant registered 0.
         */
        public static AccessMode fromCode(int code) {
            return AccessMode.getCodeMap().get(code);
        }
    }

    /**
     * Has no codes and no lookup map; only the constants, their names and ordinals identify
     * values.
     */
    public enum AppState {
        INITIALIZING, EXECUTING, TERMINATING, HANDELING_LOGS
    }

    /**
     * Codes 1 to 3 follow declaration order; getCode reads a constant's code, but unlike
     * AccessMode there is no static lookup from code to constant.
     */
    public enum DeploymentMode {
        OPTIMIZED(1), CLIENT(2), SERVER(3);
        private static SparseArray<DeploymentMode> codeMap;
        private int code;

        DeploymentMode(int code) {
            this.code = code;
            getCodeMap().put(code, this);
        }

        private static SparseArray<DeploymentMode> getCodeMap() {
            if (codeMap == null) {
                synchronized (DeploymentMode.class) {
                    if (codeMap == null)
                        codeMap = new SparseArray<>();
                }
            }
            return codeMap;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Codes are not in declaration order, so a constant's position says nothing about its code:
     * fromCode(80) returns PROGRAM and fromCode(84) SUB_TASK.
     */
    public enum ExecutionType {
        PROGRAM(80),
        SUB_TASK(84),
        BY_EXP(69),
        BY_NAME(66),
        REMOTE(82),
        COM(67),
        OS_COMMAND(79),
        UDP(85),
        WEB_S(87),
        WEB_S_LITE(76),
        DOT_NET(46);

        /**
         * The outer if has no braces, but the synchronized block is its only statement, so this
         * behaves like the other getters.
         */
        private static SparseArray<ExecutionType> getCodeMap() {
            if (codeMap == null)
                synchronized (ExecutionType.class) {
                    if (codeMap == null)
                        codeMap = new SparseArray<>();
                }
            return codeMap;
        }

        private static SparseArray<ExecutionType> codeMap;
        private int code;

        ExecutionType(int code) {
            this.code = code;
            getCodeMap().put(code, this);
        }

        public static ExecutionType fromCode(int code) {
            return ExecutionType.getCodeMap().get(code);
        }


    }

    /**
     * Codes 0 to 4 follow declaration order, so here each constant's code equals its ordinal();
     * neither getCode nor fromCode is declared.
     */
    public enum ExitCode {
        NORMAL(0), CANCEL_WITH_NO_ROLLBACK(1), CANCEL_IS_QUIT(2), RT_REFRESH_VIEW_USE_CURRENT_ROW(
                3), EXIT_DUE_TO_ERROR(4);

        private static SparseArray<ExitCode> codeMap;
        private int code;

        ExitCode(int code) {
            this.code = code;
            getCodeMap().put(code, this);
        }

        private static SparseArray<ExitCode> getCodeMap() {
            if (codeMap == null) {
                synchronized (ExitCode.class) {
                    if (codeMap == null)
                        codeMap = new SparseArray<>();
                }
            }
            return codeMap;
        }

    }

    /**
     * Code and position drift apart midway: NUMERIC_CISAM is ordinal 13 with code 14,
     * NUMERIC_EXT_FLOAT is ordinal 14 with code 30, and BOOLEAN_INTEGER is ordinal 15 with code
     * 15, so lookups must go through fromCode, not values()[code - 1].
     */
    public enum FieldType {
        ALPHA_STRING(1), ALPHA_LSTRING(2), ALPHA_ZSTRING(3), NUMERIC_SIGNED(4), NUMERIC_UNSIGNED(
                5), NUMERIC_FLOAT(6), NUMERIC_FLOAT_MS(7), NUMERIC_FLOAT_DEC(8), NUMERIC_PACKED_DEC(
                9), NUMERIC_NUMERIC(10), NUMERIC_CHAR_DEC(11), NUMERIC_STRING(12), NUMERIC_MAGIC(
                13), NUMERIC_CISAM(14), NUMERIC_EXT_FLOAT(30), BOOLEAN_INTEGER(15), BOOLEAN_DBASE(
                16), DATE_INTEGER(17), DATE_INTEGER_1901(18), DATE_STRING(19), DATE_YYMD(20), DATE_MAGIC(
                21), DATE_MAGIC_1901(22), TIME_INTEGER(23), TIME_STRING(24), TIME_HMSH(
                25), TIME_MAGIC(26), MEMO_STRING(27), MEMO_MAGIC(28), BLOB(29), UNICODE_STRING(
                31), UNICODE_ZSTRING(32), ANSI_BLOB(33), UNICODE_BLOB(34);
        private static SparseArray<FieldType> codeMap;
        private int code;

        FieldType(int code) {
            this.code = code;
            getCodeMap().put(code, this);
        }

        private static SparseArray<FieldType> getCodeMap() {
            if (codeMap == null) {
                synchronized (FieldType.class) {
                    if (codeMap == null)
                        codeMap = new SparseArray<>();
                }
            }
            return codeMap;
        }

        /**
         * Codes 1 through 34 are all registered, so any value in that range yields a constant and
         * anything else, such as 0 or 35, yields null.
         */
        public static FieldType fromCode(int code) {
            return FieldType.getCodeMap().get(code);
        }
    }

    /**
     * Only codes 1 and 2 resolve; fromCode returns null for any other value, so callers must
     * handle a missing kind.
     */
    public enum ValueKind {
        STRING(1), NORMAL(2);
        private static SparseArray<ValueKind> codeMap;
        private int code;

        ValueKind(int code) {
            this.code = code;
            getCodeMap().put(code, this);
        }

        private static SparseArray<ValueKind> getCodeMap() {
            if (codeMap == null) {
                synchronized (ValueKind.class) {
                    if (codeMap == null)
                        codeMap = new SparseArray<>();
                }
            }
            return codeMap;
        }

        public static ValueKind fromCode(int code) {
            return ValueKind.getCodeMap().get(code);
        }
    }

    /**
     * Exposes each constant's code through getCode but declares no reverse lookup.
     */
    public enum FileType {
        XML(88), CLIENT_FILE(67);

        private static SparseArray<FileType> codeMap;
        private int code;

        FileType(int code) {
            this.code = code;
            getCodeMap().put(code, this);
        }

        private static SparseArray<FileType> getCodeMap() {
            if (codeMap == null) {
                synchronized (FileType.class) {
                    if (codeMap == null)
                        codeMap = new SparseArray<>();
                }
            }
            return codeMap;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Codes are chars, so constants go into a HashMap keyed by boxed Character instead of a
     * SparseArray; 'R', 'D' and 'U' register RowId, Default and UniqueKey.
     */
    public enum KeyType {
        RowId('R'), Default('D'), UniqueKey('U');

        private static HashMap<Character, KeyType> charMap;
        private char code;

        public char getCode() {
            return code;
        }

        KeyType(char code) {
            this.code = code;
            getCharMap().put(code, this);
        }

        /**
         * Lazily created for the same reason as the SparseArray getters: the constructor cannot
         * touch charMap directly.
         */
        private static HashMap<Character, KeyType> getCharMap() {
            if (charMap == null) {
                synchronized (KeyType.class) {
                    if (charMap == null)
                        charMap = new HashMap<>();
                }
            }
            return charMap;
        }

    }

    /**
     * Registers three codes but exposes neither getCode nor fromCode, and both fields are private,
     * so outside the enum only the constants themselves are usable.
     */
    public enum ObjectType {
        Table(84), View(86), Undefined(85);

        private static SparseArray<ObjectType> codeMap;
        private int code;

        ObjectType(int code) {
            this.code = code;
            getCodeMap().put(code, this);
        }

        private static SparseArray<ObjectType> getCodeMap() {
            if (codeMap == null) {
                synchronized (ObjectType.class) {
                    if (codeMap == null)
                        codeMap = new SparseArray<>();
                }

            }
            return codeMap;
        }

    }

    ;

    /**
     * Uses the same codes as AccessMode for READ and WRITE, and NOSHARE matches NOACCESS; each
     * enum has its own map, so equal codes resolve independently.
     */
    public enum ShareMode {

        NOSHARE(32), WRITE(87), READ(82), NONE(78);
        private static SparseArray<ShareMode> codeMap;
        private int code;

        ShareMode(int code) {
            this.code = code;
            getCodeMap().put(code, this);
        }

        private static SparseArray<ShareMode> getCodeMap() {
            if (codeMap == null) {
                synchronized (ShareMode.class) {
                    if (codeMap == null)
                        codeMap = new SparseArray<>();
                }
            }
            return codeMap;
        }

    }

    /**
     * Three codes with no public accessor or lookup.
     */
    public enum DisplayMode {
        BOX(66), STATUS(83), NONE(78);

        private static SparseArray<DisplayMode> codeMap;
        private int code;


        DisplayMode(int code) {
            this.code = code;
            getCodeMap().put(code, this);
        }

        private static SparseArray<DisplayMode> getCodeMap() {
            if (codeMap == null) {
                synchronized (DisplayMode.class) {
                    if (codeMap == null)
                        codeMap = new SparseArray<>();
                }
            }
            return codeMap;
        }

    }

    /**
     * Like AppState it has no codes, so name() and ordinal() are its only built-in identifiers.
     */
    public enum SyncResult {
        SUCCESS, UNSYNCHRONIZED_META_DATA, INACCESSIBLE_WEB_SERVER, REQUEST_NOT_SERVERD_BY_SERVER, UNAVAILABLE_CONTEXT, INVALID_DEPLOYMENT_MODE, SKIPPED_CONNECTION_TO_SERVER
    }

    /**
     * Codes run 48 to 51 in declaration order, so code minus 48 equals the ordinal; with both
     * getCode and fromCode, fromCode(ANSI.getCode()) returns ANSI.
     */
    public enum TextEncoding {

        UNKNOWN(48),
        ANSI(49),
        UNICODE(50),
        BINARY(51);
        private static SparseArray<TextEncoding> codeMap;
        private int code;

        TextEncoding(int code) {
            this.code = code;
            getCodeMap().put(code, this);
        }

        private static SparseArray<TextEncoding> getCodeMap() {
            if (codeMap == null) {
                synchronized (TextEncoding.class) {
                    if (codeMap == null)
                        codeMap = new SparseArray<>();
                }
            }
            return codeMap;
        }

        public int getCode() {
            return code;
        }

        public static TextEncoding fromCode(int code) {
            return getCodeMap().get(code);
        }
    }

    ;

    /**
     * fromCode(74) returns IJOIN and fromCode(79) OJOIN; no getCode is declared, so
     * constant-to-code conversion is not offered here.
     */
    public static enum OpenMode {
        QUERY(82), WRITE(87), CREATE(65), IJOIN(74), OJOIN(79);
        private static SparseArray<OpenMode> codeMap;
        private int code;

        OpenMode(int code) {
            this.code = code;
            getCodeMap().put(code, this);
        }

        private static SparseArray<OpenMode> getCodeMap() {
            if (codeMap == null) {
                synchronized (OpenMode.class) {
                    if (codeMap == null)
                        codeMap = new SparseArray<>();
                }
            }
            return codeMap;
        }

        public static OpenMode fromCode(int code) {
            return getCodeMap().get(code);
        }
    }

    ;

    /**
     * The trailing comma and the semicolon after it end the constant list, which Java requires
     * before fields and methods; fromCode(1) returns CONTAINER.
     */
    public static enum FocusTarget {
        CONTAINER(1), TASK_IN_FOCUS(2),

        ;

        private static SparseArray<FocusTarget> codeMap;
        private int code;

        FocusTarget(int code) {
            this.code = code;
            getCodeMap().put(code, this);
        }

        private static SparseArray<FocusTarget> getCodeMap() {
            if (codeMap == null) {
                synchronized (FocusTarget.class) {
                    if (codeMap == null)
                        codeMap = new SparseArray<>();
                }
            }
            return codeMap;
        }

        public static FocusTarget fromCode(int code) {
            return getCodeMap().get(code);
        }
    }

    ;

    /**
     * NONE takes code 0, so fromCode(0) returns NONE rather than null; null still marks any
     * unregistered value.
     */
    public static enum LocateMode {
        NONE(0), CURRENT_LOCATION(1), USE_TASK_LOCATE(2),FIRST_RECORD(3);
        private static SparseArray<LocateMode> codeMap;
        private int code;

        LocateMode(int code) {
            this.code = code;
            getCodeMap().put(code, this);
        }

        private static SparseArray<LocateMode> getCodeMap() {
            if (codeMap == null) {
                synchronized (LocateMode.class) {
                    if (codeMap == null)
                        codeMap = new SparseArray<>();
                }
            }
            return codeMap;
        }

        public int getCode() {
            return code;
        }

        public static LocateMode fromCode(int code) {
            return getCodeMap().get(code);
        }
    }

    ;

    /**
     * Codes rise from LOWEST at 1 to HIGH at 3; only getCode is exposed, with no reverse lookup.
     */
    public static enum Priority {

        LOWEST(1), LOW(2),

        HIGH(3),      ;

        private static SparseArray<Priority> codeMap;
        private int code;

        Priority(int code) {
            this.code = code;
            getCodeMap().put(code, this);
        }

        private static SparseArray<Priority> getCodeMap() {
            if (codeMap == null) {
                synchronized (Priority.class) {
                    if (codeMap == null)
                        codeMap = new SparseArray<>();
                }
            }
            return codeMap;
        }

        public int getCode() {
            return code;
        }
    }

    ;

    /**
     * Two constants with codes 1 and 2; no accessor or lookup is declared.
     */
    public static enum ItemLimit {      LimitedItems(1), UnlimitedItems(2),      ;

        private static SparseArray<ItemLimit> codeMap;
        private int code;

        ItemLimit(int code) {
            this.code = code;
            getCodeMap().put(code, this);
        }

        private static SparseArray<ItemLimit> getCodeMap() {
            if (codeMap == null) {
                synchronized (ItemLimit.class) {
                    if (codeMap == null)
                        codeMap = new SparseArray<>();
                }
            }
            return codeMap;
        }

    }

    ;

    /**
     * fromCode(65) returns ASCENDING and fromCode(68) DESCENDING; other values give null.
     */
    public static enum SortOrder{
        ASCENDING(65),
        DESCENDING(68);
        private static SparseArray<SortOrder> codeMap;
        private int code;

        SortOrder(int code) {
            this.code = code;
            getCodeMap().put(code, this);
        }

        private static SparseArray<SortOrder> getCodeMap() {
            if (codeMap == null) {
                synchronized (SortOrder.class) {
                    if (codeMap == null)
                        codeMap = new SparseArray<>();
                }
            }
            return codeMap;
        }

        public static SortOrder fromCode(int code) {
            return getCodeMap().get(code);
        }
    }

    ;

    /**
     * ACCORDING_TO_INDEX shares its code with SortOrder.ASCENDING, but each enum's own map keeps
     * the lookups apart.
     */
    public static enum IndexOrder{
        ACCORDING_TO_INDEX(65),
        UNIQUE(85);

        private static SparseArray<IndexOrder> codeMap;
        private int code;

        IndexOrder(int code) {
            this.code = code;
            getCodeMap().put(code, this);
        }

        private static SparseArray<IndexOrder> getCodeMap() {
            if (codeMap == null) {
                synchronized (IndexOrder.class) {
                    if (codeMap == null)
                        codeMap = new SparseArray<>();
                }
            }
            return codeMap;
        }

        public static IndexOrder fromCode(int code) {
            return getCodeMap().get(code);
        }
    }

    ;

    /**
     * fromCode resolves only RECORD and TASK and returns null for anything else.
     */
    public static enum LocateScope {

        RECORD(82), TASK(84),      ;

        private static SparseArray<LocateScope> codeMap;
        private int code;

        LocateScope(int code) {
            this.code = code;
            getCodeMap().put(code, this);
        }

        private static SparseArray<LocateScope> getCodeMap() {
            if (codeMap == null) {
                synchronized (LocateScope.class) {
                    if (codeMap == null)
                        codeMap = new SparseArray<>();
                }
            }
            return codeMap;
        }

        public static LocateScope fromCode(int code) {
            return getCodeMap().get(code);
        }
    }

    ;

    /**
     * Offers both getCode and fromCode, so a constant survives a round trip through its code:
     * PHYSICAL gives 80 and fromCode(80) gives PHYSICAL back.
     */
    public static enum TransactionType {

        DEFERRED(68), NESTED_DEFFERED(78),

        PHYSICAL(80), WITHIN_ACTIVE_TRANS(87), NONE(79),      ;

        private static SparseArray<TransactionType> codeMap;
        private int code;

        TransactionType(int code) {
            this.code = code;
            getCodeMap().put(code, this);
        }

        private static SparseArray<TransactionType> getCodeMap() {
            if (codeMap == null) {
                synchronized (TransactionType.class) {
                    if (codeMap == null)
                        codeMap = new SparseArray<>();
                }
            }
            return codeMap;
        }

        public int getCode() {
            return code;
        }

        public static TransactionType fromCode(int code) {
            return getCodeMap().get(code);
        }
    }

    ;

    /**
     * Four registered codes with no accessor; NORMAL's code matches NONE in other enums, but only
     * within this enum's own map.
     */
    public static enum RepairMode {
        NORMAL(78), FAST(70), DAMAGED(68), REINDEX(82),      ;

        private static SparseArray<RepairMode> codeMap;
        private int code;

        RepairMode(int code) {
            this.code = code;
            getCodeMap().put(code, this);
        }

        private static SparseArray<RepairMode> getCodeMap() {
            if (codeMap == null) {
                synchronized (RepairMode.class) {
                    if (codeMap == null)
                        codeMap = new SparseArray<>();
                }
            }
            return codeMap;
        }

    }

    ;

    /**
     * Codes 1 to 3 follow declaration order; fromCode(2) returns PORTRAIT.
     */
    public static enum  ScreenOrientation{	NO(1),	PORTRAIT(2),	LANDSCAPE(3), ;
        private static SparseArray<ScreenOrientation> codeMap;
        private int code;

        ScreenOrientation(int code) {
            this.code = code;
            getCodeMap().put(code, this);
        }

        private static SparseArray<ScreenOrientation> getCodeMap() {
            if (codeMap == null) {
                synchronized (DeploymentMode.class) {
                    if (codeMap == null)
                        codeMap = new SparseArray<>();
                }
            }
            return codeMap;
        }

        public static ScreenOrientation fromCode(int code) {
            return getCodeMap().get(code);
        }
    }

    ;
    /**
     * fromCode maps 1 to DEFAULT, 2 to YES and 3 to NO, and anything else to null.
     */
    public static enum DefaultYesNo {	DEFAULT(1),	YES(2),	NO(3), ;
        private static SparseArray<DefaultYesNo> codeMap;
        private int code;

        DefaultYesNo(int code) {
            this.code = code;
            getCodeMap().put(code, this);
        }

        private static SparseArray<DefaultYesNo> getCodeMap() {
            if (codeMap == null) {
                synchronized (DeploymentMode.class) {
                    if (codeMap == null)
                        codeMap = new SparseArray<>();
                }
            }
            return codeMap;
        }

        public static DefaultYesNo fromCode(int code) {
            return getCodeMap().get(code);
        }
    }

    /**
     * Codes 1 to 7 follow declaration order, so within that range fromCode(code) matches
     * values()[code - 1], while outside it fromCode returns null instead of throwing.
     */
    ;public static enum KeyboardType {
        DEFAULT(1),
        NUMERIC(2),
        URL(3),
        NUMBERPAD(4),
        PHONEPAD(5),
        NAMEPHONEPAD(6),
        EMAIL(7);

        private static SparseArray<KeyboardType> codeMap;
        private int code;

        KeyboardType(int code) {
            this.code = code;
            getCodeMap().put(code, this);
        }

        private static SparseArray<KeyboardType> getCodeMap() {
            if (codeMap == null) {
                synchronized (DeploymentMode.class) {
                    if (codeMap == null)
                        codeMap = new SparseArray<>();
                }
            }
            return codeMap;
        }

        public static KeyboardType fromCode(int code) {
            return getCodeMap().get(code);
        }
    }

    /**
     * Codes 1 to 6 follow declaration order; fromCode(6) returns DONE and fromCode(7) null.
     */
    public static enum ImeAction {
        DEFAULT(1),
        GO(2),
        NEXT(3),
        PREVIOUS(4),
        SEARCH(5),
        DONE(6);
        private static SparseArray<ImeAction> codeMap;
        private int code;

        ImeAction(int code) {
            this.code = code;
            getCodeMap().put(code, this);
        }

        private static SparseArray<ImeAction> getCodeMap() {
            if (codeMap == null) {
                synchronized (DeploymentMode.class) {
                    if (codeMap == null)
                        codeMap = new SparseArray<>();
                }
            }
            return codeMap;
        }

        public static ImeAction fromCode(int code) {
            return getCodeMap().get(code);
        }
    }
}
