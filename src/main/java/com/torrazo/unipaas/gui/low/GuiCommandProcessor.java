/*
 * Queues GUI commands built by many post overloads and replays them, by command type, against
 * Android views and model objects. Callers pack their arguments into a Command whose fields are
 * reused differently for each command type. enqueueCommand adds the command to a SyncList; when it
 * is called off the GUI thread while a drain is running and more than 100 commands wait, it first
 * sleeps until the queue empties. start hands queueRunner to GuiThreadBridge. The runner polls
 * commands until the queue is empty, drops those rejected by isBlocked or isProcessable, and sends
 * the rest through one switch to handler methods. Handlers resolve their target through
 * ViewRegistry and keep open forms in CoreApplication's g_Forms list and g_FormNumber index.
 */
package com.torrazo.unipaas.gui.low;

import Controls.com.torrazo.Placement;
import Controls.com.torrazo.support.IBackColor;
import Controls.com.torrazo.support.IBorder;
import Controls.com.torrazo.support.IBorderFocus;
import Controls.com.torrazo.support.ICornerRadius;
import Controls.com.torrazo.support.IForeColor;
import Controls.com.torrazo.support.BackgroundOwner;
import Controls.com.torrazo.support.IPressable;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.prirara.java.elemnts.ContentAlignmentEnum;
import com.prirara.java.elemnts.Dimension;
import com.prirara.java.elemnts.Font;
import com.prirara.java.elemnts.Bounds;
import com.prirara.java.elemnts.StringHelper;
import com.torrazo.controls.AccessibleControl;
import com.torrazo.controls.MgButton;
import com.torrazo.controls.MgCheckBox;
import com.torrazo.controls.MgComboBox;
import com.torrazo.controls.MgLabel;
import com.torrazo.controls.MgLinkLabel;
import com.torrazo.controls.MgRadioButton;
import com.torrazo.controls.MgTabControl;
import com.torrazo.controls.MgTextBox;
import com.torrazo.controls.MgTwoStateButton;
import com.torrazo.controls.MgWebBrowser;
import com.torrazo.controls.MyForm;
import com.torrazo.controls.Subform;
import com.torrazo.controls.TabPage;
import com.torrazo.controls.TableControl;
import com.torrazo.core.CoreApplication;
import com.torrazo.core.EmptyWindow;
import com.torrazo.core.R;
import com.torrazo.core.startact;
import com.torrazo.richclient.SegmentedControl.MgRadioPanel;
import com.torrazo.richclient.files.SyncList;
import com.torrazo.support.TextWidth;
import com.torrazo.support.Logger;
import com.torrazo.support.MiscUtils;
import com.torrazo.unipaas.ClientEventHub;
import com.torrazo.unipaas.env.MgColor;
import com.torrazo.unipaas.env.Font2;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.gui.MenuContainer;
import com.torrazo.unipaas.management.gui.FieldValidator;
import com.torrazo.unipaas.management.gui.ControlProperty;
import com.torrazo.unipaas.management.gui.ControlUtils;
import com.torrazo.unipaas.management.gui.MgMenu;
import com.torrazo.unipaas.management.task.PeriodicTask;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Base for command processors; subclasses can override the public hooks (checkTarget,
 * isProcessable, shouldBlock, hasPendingSelection) and any public handler to change how a queued
 * command is filtered or applied.
 */
public abstract class GuiCommandProcessor {
    /**
     * Pending commands in posting order; stays null until initialize runs, so initialize must come
     * before any post or start, otherwise enqueueCommand and queueRunner dereference null.
     */
    private SyncList<Command> commandQueue;
    /**
     * True only while queueRunner is inside its drain loop; enqueueCommand reads it to decide
     * whether a background caller should wait for the queue to empty.
     */
    private boolean running = false;

    /**
     * Creates a fresh, empty queue; calling it again discards any commands still waiting in the
     * previous one.
     */
    public void initialize() {
        this.commandQueue = new SyncList<>();
    }

    public void createMenu(Command command) {
        ClientEventHub.logError("createMenu - Not Implemented Yet");
    }

    /**
     * Resolves the registered view object for a menu item and hands it to the six-argument
     * overload with useMenuItemMax set to true; nothing is created when the registry lookup yields
     * null.
     */
    public void createMenuItem(Command command) {
        Object context = null;
        // The target must be a ControlParent; any other non-null target fails this cast with a
        // ClassCastException before the context is examined.
        com.torrazo.richclient.control.ControlParent parent = (com.torrazo.richclient.control.ControlParent) command.target;
        // An MgMenu context first maps (parent, menuStyle) to a WindowRef, which is then looked
        // up; a WindowRef context is looked up directly; any other context, null included, is
        // reported through MiscUtils.assertTrue(false) and leaves context null.
        if (command.context instanceof MgMenu) {
            WindowRef menuItem = ((MgMenu) command.context).getItem(parent, command.menuStyle);
            MiscUtils.assertTrue(menuItem != null);
            context = ViewRegistry.getInstance().get(menuItem);
        } else if (command.context instanceof WindowRef) {
            context = ViewRegistry.getInstance().get(command.context);
        } else {
            MiscUtils.assertTrue(false);
        }

        // A null context here means the registry had nothing for the menu item, so the command is
        // dropped without reaching the creating overload.
        if (context != null) {
            createMenuItem(command.menuContainer, context, command.menuStyle, true, command.index, parent);
        }
    }

    public void createMenuItem(MenuContainer menu, Object menuResource, GuiEnums.MenuStyle menuItemStyle, boolean useMenuItemMax, int index, com.torrazo.richclient.control.ControlParent parent) {
        ClientEventHub.logError("createMenuItem - Not Implemented Yet");
    }

    public void setAllowDrop(Command command) {
        ClientEventHub.logError("setAllowDrop - Not Implemented Yet");
    }

    public void setAllowDrag(Command command) {
        ClientEventHub.logError("setAllowDrag - Not Implemented Yet");
    }

    public void setDataForDrag(Command command) {
        ClientEventHub.logError("setDataForDrag - Not Implemented Yet");
    }

    public void performDragDrop(Command command) {
        ClientEventHub.logError("performDragDrop - Not Implemented Yet");
    }

    /**
     * Mutable bag of arguments for one queued operation; which fields carry meaning depends on
     * type, and each post overload and its matching handler must agree on that mapping, e.g.
     * PROP_SET_MIN_WIDTH carries its size in width and PROP_SET_MIN_HEIGHT in height.
     */
    public class Command {
        public GuiEnums.ControlCommand type;
        /**
         * Optional second object, usually the parent or owning form; isBlocked checks it before
         * target, and createControl uses it to find the parent view.
         */
        public Object context;
        /**
         * The key the handlers pass to ViewRegistry; for START_TIMER, STOP_TIMER and
         * SET_GUI_TAB_ORDER it is used directly as the PeriodicTask or control list instead.
         */
        public Object target;
        /**
         * General integer slot; its meaning depends on type, e.g. sort state, row count, colour
         * id, font id or check state.
         */
        public int value;
        public int left;
        public int top;
        public int width;
        public int height;
        public String imageName;
        public String[] stringArray;
        public int style;
        public int intArg;
        public boolean flag;
        public boolean flag2;
        public GuiEnums.SelectionMode selectionMode;
        public MgColor color1;
        public MgColor color2;
        public String text;
        public String text2;
        /**
         * Position passed with target to ViewRegistry.getAt to pick one of several objects
         * registered under the same key; table handlers ignore it and always use 0.
         */
        public int index;
        public byte[] bytes;
        public ArrayList<Integer[]> reorderList;
        public ArrayList<Integer> list2;
        public MgMenu menuGui;
        public MenuContainer menuContainer;
        public GuiEnums.MenuStyle menuStyle;
        public int value2;
        public Font2 font;
        public GuiEnums.DockPosition dockPosition;
        public Object extra;
        public int value3;
        public int[] intArray;
        public ArrayList<String> items;
        public ArrayList<com.torrazo.richclient.control.Control> nodes;
        public Type dataType;
        public boolean skipFirst;
        public boolean skipSecond;

        /**
         * Every constructor ends here, so dockPosition starts as NONE and every other field keeps
         * its Java default (null, 0 or false) until a post overload fills it.
         */
        public Command(GuiEnums.ControlCommand type) {
            this.dockPosition = GuiEnums.DockPosition.NONE;
            this.type = type;
        }

        public Command(Object target, GuiEnums.ControlCommand type) {
            this(type);
            this.target = target;
        }

        /**
         * Chains through the target constructor, so target is set before context.
         */
        public Command(Object context, Object target, GuiEnums.ControlCommand type) {
            this(target, type);
            this.context = context;
        }
    }

    /**
     * Appends a command, applying back-pressure to producers on other threads so the queue does
     * not keep growing while the GUI thread is draining it.
     */
    private void enqueueCommand(Command command) {
        // Callers on the GUI thread never wait, because the drain they would wait for runs on that
        // same thread; when no drain is running nobody would empty the queue, so waiting is
        // skipped too.
        if (!MiscUtils.isGuiThread() && running) {
            // Waiting starts only above 100 queued commands, but once it starts it continues until
            // the queue is completely empty or the drain ends, not merely until the count drops
            // back to 100.
            if (commandQueue.size() > 100) {
                int sleepDelay = 10;
                long sleepTime = sleepDelay;
                // Each pass sleeps sleepTime milliseconds, then measures how many commands were
                // drained during that sleep.
                do {
                    int previousSize = commandQueue.size();
                    try {
						Thread.sleep(sleepTime);
					} catch (InterruptedException e) {
						e.printStackTrace();
					} catch (Exception e2) {
						e2.printStackTrace();
					}
                    int nextSize = commandQueue.size();
                    // The sleep time is tuned only when the queue actually shrank; if it grew or
                    // stayed the same, the previous sleepTime is reused.
                    if (previousSize > nextSize) {
                        int calc = 0;
                        if ((previousSize - nextSize) != 0) {
                            // Integer time per drained command: with sleepTime 10 and 20 commands
                            // drained, 10 / 20 gives 0; with 5 drained it gives 2.
                            calc = (int) (sleepTime / (previousSize - nextSize));
                        }
                        // Scales the per-command time by three quarters of what is left: 2 ms per
                        // command with 4 left gives 2 * 4 * 0.75 = 6, truncated to int.
                        calc = (int) ((float) calc * nextSize * 0.75);
                        if (calc > 0) {
                            // Only a positive estimate changes the sleep, capped at 10 ms: the
                            // estimate of 6 above becomes the next sleep, while a large queue such
                            // as 2 * 100 * 0.75 = 150 is capped back to 10, and an estimate of 0
                            // keeps the old value.
                            sleepTime = Math.min(10, calc);
                        }
                    }
                } while(running && commandQueue.size() > 0);
            }
        }
        // Reached either immediately or after the wait loop; the command always joins the end of
        // the queue, so commands run in posting order.
        commandQueue.add(command);
    }

    /***** Long List of posts **** */
    public void post(GuiEnums.ControlCommand type) {
        // The only overload that skips checkTarget, since the command has no target.
        enqueueCommand(new Command(type));
    }

    /**
     * Every target-carrying overload below except the two menu overloads calls checkTarget before
     * building the command, so an override sees each target before it is queued.
     */
    public void post(GuiEnums.ControlCommand type, Object target) {
        checkTarget(target);
        enqueueCommand(new Command(target, type));
    }

    /**
     * Carries a flag, a text and a second integer; openForm reads text for its log lines and
     * value2 as the form number, and closeForm reads flag to decide whether the previous startup
     * activity is finished too.
     */
    public void post(GuiEnums.ControlCommand type, Object target, boolean flag, String text, int value2) {
        checkTarget(target);
        Command command = new Command(target, type);
        command.flag = flag;
        command.text = text;
        command.value2 = value2;
        enqueueCommand(command);
    }

    public void post(GuiEnums.ControlCommand type, Object target, boolean flag) {
        checkTarget(target);
        Command command = new Command(target, type);
        command.flag = flag;
        enqueueCommand(command);
    }

    /**
     * Keeps both context and target; for PROP_SET_DEFAULT_BUTTON only index is added, because
     * context and target are already set by the constructor, while every other type also stores
     * intArg and style.
     */
    public void post(GuiEnums.ControlCommand type, Object context, Object target, int intArg, int index, int style) {
        checkTarget(target);
        Command command = new Command(context, target, type);
        command.index = index;
        // The reassignments in the default-button case repeat what the three-argument constructor
        // already did; intArg and style stay 0 for that type.
        switch (type) {
            case PROP_SET_DEFAULT_BUTTON:
                command.context = context;
                command.target = target;
                break;
            default:
                command.intArg = intArg;
                command.style = style;
                break;
        }
        enqueueCommand(command);
    }

    /**
     * Packs a start value and two integers for text selection or tree-node operations: param1 goes
     * to value, param2 to intArg and intArg to value2.
     */
    public void post(GuiEnums.ControlCommand type, Object target, int index, int param1, int param2, int intArg) {
        checkTarget(target);
        Command command = new Command(target, type);
        command.index = index;
        switch (type) {
            case SELECT_TEXT:
            case CREATE_TREE_NODE:
            case MOVE_TREE_NODE:
                command.value = param1;
                command.intArg = param2;
                command.value2 = intArg;
                break;
            // Any other type is reported through MiscUtils.assertTrue(false); if that call
            // returns, the command is still queued carrying only its target and index.
            default:
                MiscUtils.assertTrue(false);
                break;
        }
        enqueueCommand(command);
    }

    /**
     * Builds the CREATE_* commands consumed by createControl; parameters land in differently named
     * fields (dataType to value, skip1/skip2 to flag/flag2, type2 to dataType, intArg to value2,
     * fontId to value3), which createControl reads back in that mapping.
     */
    public void post(GuiEnums.ControlCommand type, Object context, Object target, int index, int style, ArrayList<String> items, ArrayList<com.torrazo.richclient.control.Control> nodes, int dataType, boolean skip1, boolean skip2, int intArg, Type type2, int fontId, Object extra) {
        checkTarget(target);
        Command command = new Command(context, target, type);
        command.index = index;
        command.style = style;
        command.items = items;
        command.nodes = nodes;
        command.value = dataType;
        command.flag = skip1;
        command.flag2 = skip2;
        command.dataType = type2;
        command.value2 = intArg;
        command.value3 = fontId;
        command.extra = extra;
        enqueueCommand(command);
    }

    /**
     * Convenience form that leaves flag2 false.
     */
    public void post(GuiEnums.ControlCommand type, Object target, int value, boolean flag) {
        post(type, target, value, flag, false);
    }

    /**
     * The single integer means value for the sort-mark and timer commands and index for every
     * other type, so a caller passing an index to a timer command would have it read as value
     * instead.
     */
    public void post(GuiEnums.ControlCommand type, Object target, int value, boolean flag, boolean flag2) {
        checkTarget(target);
        Command command = new Command(target, type);
        command.flag = flag;
        command.flag2 = flag2;
        switch (type) {
            case CHANGE_COLUMN_SORT_MARK:
            case START_TIMER:
            case STOP_TIMER:
                command.value = value;
                break;
            default:
                command.index = value;
                break;
        }
        enqueueCommand(command);
    }

    /**
     * Carries a rectangle for PROP_SET_BOUNDS and PROP_SET_PLACEMENT; setBounds treats any
     * coordinate equal to -999999 as leave unchanged, while setPlacement uses all four as given.
     */
    public void post(GuiEnums.ControlCommand type, Object target, int index, int left, int top, int width, int height, boolean skipFirst, boolean skipSecond) {
        checkTarget(target);
        Command command = new Command(target, type);
        command.index = index;
        command.flag = skipFirst;
        command.flag2 = skipSecond;
        command.left = left;
        command.top = top;
        command.width = width;
        command.height = height;
        enqueueCommand(command);
    }

    /**
     * Returns the queued Command, so a caller on the same thread can still inspect it; once queued
     * it may be read on the GUI thread at any time.
     */
    public Command post(GuiEnums.ControlCommand type, Object target, int index, int intArg) {
        checkTarget(target);
        Command command = new Command(target, type);
        command.index = index;
        // Routes intArg into the field its handler reads: style for gradient style and window
        // state, width or height for the minimum sizes, and value for everything else, including
        // border focus width.
        switch (type) {
            case PROP_SET_GRADIENT_STYLE:
            case SET_WINDOW_STATE:
                command.style = intArg;
                break;
            case PROP_SET_MIN_WIDTH:
                command.width = intArg;
                break;
            case PROP_SET_MIN_HEIGHT:
                command.height = intArg;
                break;
            // The selection mode is converted to its enum here, at post time, through
            // GuiEnums.SelectionMode.fromValue.
            case PROP_SET_SELECTION_MODE: {
                int selectionModeOrd = intArg;
                command.selectionMode = GuiEnums.SelectionMode.fromValue(selectionModeOrd);
                break;
            }
            default:
                command.value = intArg;
                break;
        }
        enqueueCommand(command);
        return command;
    }

    /**
     * Two untyped values are cast per type, so a caller passing the wrong classes gets a
     * ClassCastException here, on the posting thread, rather than later in a handler; unknown
     * types keep only target and index.
     */
    public void post(GuiEnums.ControlCommand type, Object target, int index, Object value1, Object value2) {
        checkTarget(target);
        Command command = new Command(target, type);
        command.index = index;
        switch (type) {
            case PROP_SET_GRADIENT_COLOR:
                command.color1 = (MgColor) value1;
                command.color2 = (MgColor) value2;
                break;
            case INSERT_ROWS:
            case REMOVE_ROWS:
                command.value = (Integer) value1;
                command.value2 = (Integer) value2;
                break;
            case PROP_SET_CHECKED:
                command.index = index;
                command.value = (Integer) value1;
                command.flag = (Boolean) value2;
                break;
            // value1 becomes text through toString, and setSelection later parses it with
            // MiscUtils.parseIntArray and uses only the first element; value2 must be an int[] and
            // is stored in intArray.
            case PROP_SET_SELECTION:
                command.text = value1.toString();
                command.intArray = (int[]) value2;
                break;
            // The colour goes to color1 and the colour id to value, which applyStyleProperty
            // passes to GuiControl.setColorId for BACKGROUND_COLOR.
            case PROP_SET_BACKGOUND_COLOR:
                command.color1 = (MgColor) value1;
                command.value = (Integer) value2;
                break;
            case PROP_SET_FONT:
                command.font = (Font2) value1;
                command.value = (Integer) value2;
                break;
            default:
                break;
        }
        enqueueCommand(command);
    }

    /**
     * Stores both colours and an integer for the hovering and visited colour commands, whose
     * handlers convert color1 and color2 to ARGB and read value.
     */
    public void post(GuiEnums.ControlCommand type, Object target, int index, Object color1, Object color2, int intArg) {
        checkTarget(target);
        Command command = new Command(target, type);
        command.index = index;
        command.color1 = (MgColor) color1;
        command.color2 = (MgColor) color2;
        command.value = intArg;
        enqueueCommand(command);
    }

    /**
     * Stores one typed value per command type; types not listed keep only target and index.
     */
    public void post(GuiEnums.ControlCommand type, Object target, int index, Object value1) {
        checkTarget(target);
        Command command = new Command(target, type);
        command.index = index;
        switch (type) {
            case SET_ALIGNMENT:
            case PROP_SET_CHECK_BOX_CHECKED:
            case PROP_SET_STARTUP_POSITION:
                // For alignment, check-box state and startup position the value may be a
                // CheckState, a WindowPosition or an Integer; each is reduced to its integer code,
                // and any other class fails the Integer cast.
                if (value1 instanceof GuiEnums.CheckState) {
                    command.value = ((GuiEnums.CheckState) value1).getValue();
                } else if (value1 instanceof GuiEnums.WindowPosition) {
                    command.value = ((GuiEnums.WindowPosition) value1).getValue();
                } else {
                    command.value = (Integer) value1;
                }
                break;
            // A FormBorderStyle is reduced to its integer code in style; passing anything else
            // fails the cast.
            case PROP_SET_FORM_BORDER_STYLE:
                command.style = ((GuiEnums.FormBorderStyle) value1).getValue();
                break;
            case PROP_SET_ROW_HIGHLIGHT_FGCOLOR:
            case PROP_SET_ROW_HIGHLIGHT_BGCOLOR:
            case PROP_SET_FOREGROUND_COLOR:
            case PROP_SET_ALTENATING_COLOR:
            case PROP_SET_TITLE_BAR_COLOR_BACKGROUND:
            case PROP_SET_TITLE_BAR_COLOR_FOREGROUND:
            case PROP_SET_BORDER_COLOR:
            case PROP_SET_BORDER_FOCUS_COLOR:
            case PROP_SET_TITLE_COLOR_BGCOLOR:
            case PROP_SET_TITLE_COLOR_FGCOLOR:
            case PROP_SET_HINT_COLOR:
                command.color1 = (MgColor) value1;
                break;
            case PROP_SET_IMAGE_LIST_INDEXES:
                command.intArray = (int[]) value1;
                break;
            case SET_FRAMES_WIDTH:
            case SET_FRAMES_HEIGHT:
            case RESTORE_COLUMNS:
                command.list2 = (ArrayList) value1;
                break;
            case REORDER_COLUMNS:
                command.reorderList = (ArrayList) value1;
                break;
            case PROP_SET_CORNER_RADIUS:
            case PROP_SET_BORDER_WIDTH:
            case PROP_SET_TEXT_SIZE_LIMIT:
                command.value = (Integer) value1;
                break;
            case PROP_SET_KEYBOARD:
            case PROP_SET_RETURN_KEY:
            case PROP_SET_KEYBOARD_ALLOW_SUGGESTIONS:
                command.text = (String) value1;
                break;
            // Types without a case here, for example PROP_SET_TOOLTIP, queue only target and
            // index, and value1 is discarded.
            default:
                break;
        }
        enqueueCommand(command);
    }

    /**
     * Image commands keep the string as imageName plus style; drag data and raw image data keep
     * the string in text with style, and every other type keeps it in text only.
     */
    public void post(GuiEnums.ControlCommand type, Object target, int index, String imageName, int style) {
        checkTarget(target);
        Command cmd = new Command(target, type);
        cmd.index = index;
        switch (type) {
            case PROP_SET_ICON_FILE_NAME:
            case PROP_SET_WALLPAPER:
            case PROP_SET_IMAGE_FILE_NAME:
            case PROP_SET_IMAGE_LIST:
            case PROP_SET_MOBILE_IMAGE_LIST_FILE_NAME:
                cmd.imageName = imageName;
                cmd.style = style;
                break;
            // For PROP_SET_IMAGE_DATA the image itself travels in bytes through the byte[]
            // overload; this overload only fills the string and style.
            case SETDATA_FOR_DRAG:
            case PROP_SET_IMAGE_DATA:
                cmd.text = imageName;
                cmd.style = style;
                break;
            // PROP_SET_TEXT and similar text commands use this path, leaving style at 0.
            default:
                cmd.text = imageName;
                break;
        }
        enqueueCommand(cmd);
    }

    /**
     * setText reads text as the visible text and text2 as the value given to setPureValue.
     */
    public void post(GuiEnums.ControlCommand type, Object target, int index, String text, String text2) {
        checkTarget(target);
        Command cmd = new Command(target, type);
        cmd.index = index;
        cmd.text = text;
        cmd.text2 = text2;
        enqueueCommand(cmd);
    }

    /**
     * Raw bytes for PROP_SET_IMAGE_DATA; setImageData decodes them with GuiUtils.decodeDrawable.
     */
    public void post(GuiEnums.ControlCommand type, Object target, int index, byte[] data, int style) {
        checkTarget(target);
        Command cmd = new Command(target, type);
        cmd.index = index;
        cmd.bytes = data;
        cmd.style = style;
        enqueueCommand(cmd);
    }

    /**
     * Holds string lists such as the items for PROP_SET_ITEMS_LIST or the layer order for
     * SET_TAB_LAYER_LIST.
     */
    public void post(GuiEnums.ControlCommand type, Object target, int index, String[] stringArray) {
        checkTarget(target);
        Command cmd = new Command(target, type);
        cmd.stringArray = stringArray;
        cmd.index = index;
        enqueueCommand(cmd);
    }

    /**
     * Menu command without checkTarget; index is fixed at -1.
     */
    public void post(GuiEnums.ControlCommand type, Object target, com.torrazo.richclient.control.ControlParent parent, GuiEnums.MenuStyle style, MgMenu menu, boolean skipFirst, boolean skipSecond) {
        // The three-argument constructor is (context, target, type), so the object passed as
        // target ends up in context and parent ends up in target.
        Command cmd = new Command(target, parent, type);
        cmd.menuGui = menu;
        cmd.menuStyle = style;
        cmd.flag = skipFirst;
        cmd.index = -1;
        cmd.flag2 = skipSecond;
        enqueueCommand(cmd);
    }

    /**
     * A Boolean value goes to flag; any other value is cast to String and stored in text, so a
     * null value leaves text null and a non-String value throws ClassCastException.
     */
    public void post(GuiEnums.ControlCommand type, WindowRef target, MenuContainer menu, Object value) {
        Command cmd = new Command(target, type);
        cmd.menuContainer = menu;
        if (value instanceof Boolean) {
            cmd.flag = (Boolean) value;
        } else {
            cmd.text = (String) value;
        }
        enqueueCommand(cmd);
    }

    /**
     * Hook run on the target before most commands are built; this base version accepts everything.
     */
    public void checkTarget(Object target) {
    }

    // May be inherited
    public boolean isProcessable(Command cmd) {
        // queueRunner drops a command silently when this returns false; it is consulted only after
        // isBlocked has let the command through.
        return true;
    }

    /**
     * Schedules one drain of the queue; the runner stops once the queue is empty, so commands
     * posted after it finishes wait until start is called again.
     */
    public void start() {
        GuiThreadBridge.AppGate.getInstance().postToUiThread(queueRunner);
    }

    /**
     * Drains the queue on the GUI thread and dispatches each command to its handler by type.
     */
    Runnable queueRunner = new Runnable() {
        @Override
        public void run() {
            // Set before the first poll, so background producers calling enqueueCommand from now
            // on may block until this drain empties the queue.
            running = true;
            try {
                Command cmd;

                // Loops until the queue is observed empty, so commands added by handlers or
                // producers during the drain are processed in the same run.
                while (!commandQueue.isEmpty()) {
                    cmd = (Command) commandQueue.poll();
                    // Blocked or unprocessable commands are consumed and discarded, not requeued;
                    // a type with no case in the switch is discarded the same way.
                    if (!isBlocked(cmd) && isProcessable(cmd)) {
                        switch (cmd.type) {
                            case PROP_SET_DEFAULT_BUTTON:
                                setDefaultButton(cmd);
                                break;
                            case SELECT_TEXT:
                                selectText(cmd);
                                break;
                            case CREATE_TREE_NODE:
                                createTreeNode(cmd);
                                break;
                            case MOVE_TREE_NODE:
                                moveTreeNode(cmd);
                                break;
                            case CHANGE_COLUMN_SORT_MARK:
                                changeColumnSortMark(cmd);
                                break;
                            case START_TIMER:
                                startTimer(cmd);
                                break;

                            case STOP_TIMER:
                                stopTimer(cmd);
                                break;
                            case PROP_SET_GRADIENT_STYLE:
                                applyStyleProperty(cmd, GuiEnums.ShapeProperty.GRADIENT_STYLE);
                                break;
                            case PROP_SET_MIN_WIDTH:
                                setMinWidth(cmd);
                                break;
                            case PROP_SET_MIN_HEIGHT:
                                setMinHeight(cmd);
                                break;
                            case PROP_SET_SELECTION_MODE:
                                setSelectionMode(cmd);
                                break;
                            case PROP_SET_GRADIENT_COLOR:
                                applyStyleProperty(cmd, GuiEnums.ShapeProperty.GRADIENT_COLOR);
                                break;
                            case INSERT_ROWS:
                                insertRows(cmd);
                                break;
                            case REMOVE_ROWS:
                                removeRows(cmd);
                                break;
                            case PROP_SET_CHECKED:
                                setRadioChecked(cmd);
                                break;
                            case PROP_SET_SELECTION:
                                setSelection(cmd);
                                break;
                            case PROP_SET_BACKGOUND_COLOR:
                                applyStyleProperty(cmd, GuiEnums.ShapeProperty.BACKGROUND_COLOR);
                                break;
                            case PROP_SET_FONT:
                                setFont(cmd);
                                break;
                            case SET_ALIGNMENT:
                                setAlignment(cmd);
                                break;
                            case PROP_SET_CHECK_BOX_CHECKED:
                                setCheckBoxChecked(cmd);
                                break;
                            case PROP_SET_STARTUP_POSITION:
                                setStartupPosition(cmd);
                                break;
                            case PROP_SET_FORM_BORDER_STYLE:
                                setFormBorderStyle(cmd);
                                break;
                            case PROP_SET_ROW_HIGHLIGHT_FGCOLOR:
                                setRowHighlightFgColor(cmd);
                                break;
                            case PROP_SET_ROW_HIGHLIGHT_BGCOLOR:
                                setRowHighlightBgColor(cmd);
                                break;
                            case PROP_SET_FOREGROUND_COLOR:
                                setForegroundColor(cmd);
                                break;
                            case PROP_SET_ALTENATING_COLOR:
                                setAlternatingColor(cmd);
                                break;
                            case PROP_SET_TITLE_BAR_COLOR_BACKGROUND:
                                setTitleBarColorBackground(cmd);
                                break;
                            case PROP_SET_TITLE_BAR_COLOR_FOREGROUND:
                                setTitleBarColorForeground(cmd);
                                break;
                            case PROP_SET_BORDER_COLOR:
                                applyStyleProperty(cmd, GuiEnums.ShapeProperty.BORDER_COLOR);
                                break;
                            case PROP_SET_BORDER_FOCUS_COLOR:
                                applyStyleProperty(cmd, GuiEnums.ShapeProperty.BORDER_FOCUS_COLOR);
                                break;
                            case PROP_SET_TITLE_COLOR_BGCOLOR:
                                setTitleColor(cmd, true);
                                break;
                            case PROP_SET_TITLE_COLOR_FGCOLOR:
                                setTitleColor(cmd, false);
                                break;
                            case PROP_SET_HINT_COLOR:
                                setHintColor(cmd);
                                break;
                            case PROP_SET_IMAGE_LIST_INDEXES:
                                setImageListIndexes(cmd);
                                break;
                            case REORDER_COLUMNS:
                                reorderColumns(cmd);
                                break;
                            case PROP_SET_CORNER_RADIUS:
                                applyStyleProperty(cmd, GuiEnums.ShapeProperty.CORNER_RADIUS);
                                break;
                            case PROP_SET_BORDER_WIDTH:
                                applyStyleProperty(cmd, GuiEnums.ShapeProperty.BORDER_WIDTH);
                                break;
                            case PROP_SET_KEYBOARD:
                                setKeyboard(cmd);
                                break;
                            case PROP_SET_RETURN_KEY:
                                setReturnKey(cmd);
                                break;
                            case PROP_SET_KEYBOARD_ALLOW_SUGGESTIONS:
                                setKeyboardAllowSuggestions(cmd);
                                break;
                            case PROP_SET_ICON_FILE_NAME:
                                setIconFileName(cmd);
                                break;
                            case PROP_SET_WALLPAPER:
                            case PROP_SET_IMAGE_FILE_NAME:
                                setBackgroundImage(cmd, false);
                                break;
                            case PROP_SET_IMAGE_LIST:
                                setImageList(cmd);
                                break;
                            case PROP_SET_MOBILE_IMAGE_LIST_FILE_NAME:
                                setImageList(cmd);
                                break;
                            case SETDATA_FOR_DRAG:
                                setDataForDrag(cmd);
                                break;
                            case PROP_SET_IMAGE_DATA:
                                setImageData(cmd);
                                break;
                            case OPEN_FORM:
                                openForm(cmd);
                                break;
                            case CREATE_PLACEMENT_LAYOUT:
                                createPlacementLayout(cmd);
                                break;
                            case TRIGGER_PLACEMENT_LAYOUT:
                                triggerPlacementLayout(cmd);
                                break;
                            case EXECUTE_LAYOUT:
                                executeLayout(cmd);
                                break;

                            case CREATE_LABEL:
                            case CREATE_EDIT:
                            case CREATE_DATE_PICKER:
                            case CREATE_COMBO_BOX:
                            case CREATE_BUTTON:
                            case CREATE_LIST_BOX:
                            case CREATE_RADIO_CONTAINER:
                            case CREATE_RADIO_BUTTON:
                            case CREATE_IMAGE:
                            case CREATE_CHECK_BOX:
                            case CREATE_TAB:
                            case CREATE_TABLE:
                            case CREATE_COLUMN:
                            case CREATE_SUB_FORM:
                            case CREATE_BROWSER:
                            case CREATE_GROUP:
                            case CREATE_TREE:
                            case CREATE_FRAME_SET:
                            case CREATE_FRAME_FORM:
                            case CREATE_CONTAINER:
                            case CREATE_STATUS_BAR:
                            case CREATE_RICH_EDIT:
                            case CREATE_RICH_TEXT:
                            case CREATE_LINE:
                            case CREATE_DOTNET:
                                createControl(cmd);
                                break;

                            case DISPOSE_OBJECT:
                                disposeObject(cmd);
                                break;
                            case MOVE_ABOVE:
                                moveAbove(cmd);
                                break;
                            case PROP_SET_ENABLE:
                                setEnable(cmd);
                                break;
                            case PROP_SET_TEXT_SIZE_LIMIT:
                                setTextSizeLimit(cmd);
                                break;
                            case PROP_SET_TEXT:
                                setText(cmd);
                                break;
                            case PROP_SET_READ_ONLY:
                                setReadOnly(cmd);
                                break;
                            case PROP_SET_ITEMS_LIST:
                                setItemsList(cmd);
                                break;
                            case PROP_SET_TOOLTIP:
                                setTooltip(cmd);
                                break;
                            case PROP_SET_BOUNDS:
                                setBounds(cmd);
                                break;
                            case PROP_SET_PLACEMENT:
                                setPlacement(cmd);
                                break;
                            case PROP_SET_HOVERING_COLOR:
                                setHoveringColor(cmd);
                                break;
                            case SET_TAG_DATA_LINK_VISITED:
                                setLinkVisited(cmd);
                                break;
                            case PROP_SET_VISITED_COLOR:
                                setVisitedColor(cmd);
                                break;
                            case PROP_SET_COLOR_BY:
                                setColorBy(cmd);
                                break;
                            case PROP_SET_VISIBLE:
                                setVisible(cmd);
                                break;
                            case SET_FOCUS:
                                setFocus(cmd);
                                break;
                            case UPDATE_TMP_EDITOR_INDEX:
                                updateTmpEditorIndex(cmd);
                                break;
                            case PROP_SET_RIGHT_TO_LEFT:
                                setRightToLeft(cmd);
                                break;
                            case CLOSE_FORM:
                                closeForm(cmd);
                                break;
                            case ACTIVATE_FORM:
                                activateForm(cmd);
                                break;
                            case REMOVE_SUBFORM_CONTROLS:
                                removeSubformControls(cmd);
                                break;
                            case BEEP:
                                beep();
                                break;
                            case PROP_SET_LINE_VISIBLE:
                                setLinesVisible(cmd);
                                break;
                            case PROP_SET_RESIZABLE:
                                setResizable(cmd);
                                break;
                            case PROP_SET_ROW_HEIGHT:
                                setRowHeight(cmd);
                                break;
                            case PROP_SET_TITLE_HEIGHT:
                                setTitleHeight(cmd);
                                break;
                            case PROP_SET_BOTTOM_POSITION_INTERVAL:
                                setBottomPositionInterval(cmd);
                                break;
                            case PROP_SET_SORTABLE_COLUMN:
                                setSortableColumn(cmd);
                                break;
                            case PROP_SET_COLUMN_PLACMENT:
                                setColumnPlacement(cmd);
                                break;
                            case SET_COLUMN_ORG_WIDTH:
                                setColumnOrgWidth(cmd);
                                break;
                            case SET_COLUMN_START_POS:
                                setColumnStartPos(cmd);
                                break;
                            case SET_TABLE_ITEMS_COUNT:
                                setTableItemsCount(cmd);
                                break;
                            case SET_TABLE_VIRTUAL_ITEMS_COUNT:
                                setTableVirtualItemsCount(cmd);
                                break;
                            case SET_TABLE_INCLUDES_FIRST:
                                setTableIncludesFirst(cmd);
                                break;
                            case SET_TABLE_INCLUDES_LAST:
                                setTableIncludesLast(cmd);
                                break;
                            case SET_TABLE_TOP_INDEX:
                                setTableTopIndex(cmd);
                                break;
                            case SET_SELECTION_INDEX:
                                setSelectionIndex(cmd);
                                break;
                            case REFRESH_TABLE:
                                refreshTable(cmd);
                                break;
                            case INVALIDATE_TABLE:
                                invalidateTable(cmd);
                                break;
                            case CREATE_TABLE_ROW:
                                createTableRow(cmd);
                                break;
                            case UNDO_CREATE_TABLE_ROW:
                                undoCreateTableRow(cmd);
                                break;
                            case SET_TABLE_ROW_VISIBILITY:
                                setTableRowVisibility(cmd);
                                break;
                            case VALIDATE_TABLE_ROW:
                                validateTableRow(cmd);
                                break;
                            case REFRESH_TMP_EDITOR:
                                refreshTmpEditor(cmd);
                                break;
                            case PROP_SET_URL:
                                setUrl(cmd);
                                break;
                            case PROP_SET_MENU:
                                setMenu(cmd);
                                break;
                            case PROP_RESET_MENU:
                                resetMenu(cmd);
                                break;
                            case CREATE_MENU:
                                createMenu(cmd);
                                break;
                            case REFRESH_MENU_ACTIONS:
                                refreshMenuActions(cmd);
                                break;
                            case CREATE_MENU_ITEM:
                                createMenuItem(cmd);
                                break;
                            case DELETE_MENU_ITEM:
                                deleteMenuItem(cmd);
                                break;
                            case UPDATE_MENU_VISIBILITY:
                                updateMenuVisibility(cmd);
                                break;
                            case DELETE_MENU:
                                deleteMenu(cmd);
                                break;
                            case CREATE_TOOLBAR:
                                createToolbar(cmd);
                                break;
                            case DELETE_TOOLBAR:
                                deleteToolbar(cmd);
                                break;
                            case CREATE_TOOLBAR_ITEM:
                                createToolbarItem(cmd);
                                break;
                            case DELETE_TOOLBAR_ITEM:
                                deleteToolbarItem(cmd);
                                break;
                            case PROP_SET_SB_PANE_WIDTH:
                                setSbPaneWidth(cmd);
                                break;
                            case CREATE_SB_IMAGE:
                            case CREATE_SB_LABEL:
                                createSbPane(cmd);
                                break;
                            case PROP_SET_MENU_ENABLE:
                                setMenuEnable(cmd);
                                break;
                            case SET_EXPANDED:
                                setExpanded(cmd);
                                break;
                            case SET_CHILDREN_RETRIEVED:
                                setChildrenRetrieved(cmd);
                                break;
                            case DELETE_TREE_NODE:
                                deleteTreeNode(cmd);
                                break;
                            case PROP_HORIZONTAL_PLACEMENT:
                                setHorizontalPlacement(cmd);
                                break;
                            case PROP_VERTICAL_PLACEMENT:
                                setVerticalPlacement(cmd);
                                break;
                            case SHOW_TMP_EDITOR:
                                showTmpEditor(cmd);
                                break;
                            case PROP_SET_TRANSLATOR:
                                // Translator commands take effect only when TextWidth.isJapanese()
                                // is true; otherwise they are consumed without effect.
                                if (TextWidth.isJapanese()) {
                                    setTranslator(cmd);
                                }
                                break;
                            case PROP_SET_HORIZANTAL_ALIGNMENT:
                                setHorizontalAlignment(cmd);
                                break;
                            case PROP_SET_VERTICAL_ALIGNMENT:
                                setVerticalAlignment(cmd);
                                break;
                            case PROP_SET_THREE_STATE:
                                setThreeState(cmd);
                                break;
                            case PROP_SET_MULTILINE:
                                setMultiline(cmd);
                                break;
                            case PROP_SET_PASSWORD_EDIT:
                                setPasswordEdit(cmd);
                                break;
                            case PROP_SET_MULTILINE_WORDWRAP_SCROLL:
                                setMultilineWordwrapScroll(cmd);
                                break;
                            case PROP_SET_MULTILINE_VERTICAL_SCROLL:
                                setMultilineVerticalScroll(cmd);
                                break;
                            case PROP_SET_MULTILINE_ALLOW_CR:
                                setMultilineAllowCr(cmd);
                                break;
                            case PROP_SET_STYLE_3D:
                                setStyle3d(cmd);
                                break;
                            case PROP_SET_CHECKBOX_MAIN_STYLE:
                                setCheckboxMainStyle(cmd);
                                break;
                            case PROP_SET_BORDER:
                                applyStyleProperty(cmd, GuiEnums.ShapeProperty.BORDER_VISIBLE);
                                break;
                            case PROP_SET_MINBOX:
                                setMinbox(cmd);
                                break;
                            case PROP_SET_MAXBOX:
                                setMaxbox(cmd);
                                break;
                            case PROP_SET_SYSTEM_MENU:
                                setSystemMenu(cmd);
                                break;
                            case PROP_SHOW_FULL_ROW:
                                showFullRow(cmd);
                                break;
                            case ORDER_MG_SPLITTER_CONTAINER_CHILDREN:
                                orderMgSplitterContainerChildren(cmd);
                                break;
                            case PROP_SHOW_BUTTONS:
                                showButtons(cmd);
                                break;
                            case PROP_HOT_TRACK:
                                hotTrack(cmd);
                                break;
                            case PROP_LINES_AT_ROOT:
                                linesAtRoot(cmd);
                                break;

                            case PROP_LINE_DIVIDER:
                                setLineDivider(cmd);
                                break;
                            case PROP_ROW_HIGHLITING_STYLE:
                                setRowHighlightingStyle(cmd);
                                break;
                            case PROP_SET_LINE_STYLE:
                                setLineStyle(cmd);
                                break;
                            case PROP_SET_LINE_WIDTH:
                                setLineWidth(cmd);
                                break;
                            case PROP_SET_LINE_DIRECTION:
                                setLineDirection(cmd);
                                break;
                            case PROP_TAB_CONTROL_SIDE:
                                setTabControlSide(cmd);
                                break;

                            case PROP_SET_TAB_SIZE_MODE:
                                setTabSizeMode(cmd);
                                break;
                            case PROP_SET_EXPANDED_IMAGEIDX:
                                setExpandedImageIdx(cmd);
                                break;
                            case PROP_SET_COLLAPSED_IMAGEIDX:
                                setCollapsedImageIdx(cmd);
                                break;
                            case PROP_SET_PARKED_IMAGEIDX:
                                setParkedExpandedImageIdx(cmd);
                                break;
                            case PROP_SET_PARKED_COLLAPSED_IMAGEIDX:
                                setParkedCollapsedImageIdx(cmd);
                                break;
                            case COMBO_DROP_DOWN:
                                comboDropDown(cmd);
                                break;
                            case SET_ACTIVETE_KEYBOARD_LAYOUT:
                                activateKeyboardLayout(cmd);
                                break;
                            case ALLOW_UPDATE:
                                allowUpdate(cmd);
                                break;
                            case BULLET:
                                setBullet(cmd);
                                break;
                            case INDENT:
                                setIndent(cmd);
                                break;
                            case UNINDENT:
                                setUnindent(cmd);
                                break;
                            case CHANGE_COLOR:
                                setChangeColor(cmd);
                                break;
                            case CHANGE_FONT:
                                setChangeFont(cmd);
                                break;
                            case PROP_SET_ALLOW_DRAG:
                                setAllowDrag(cmd);
                                break;
                            case PROP_SET_ALLOW_DROP:
                                setAllowDrop(cmd);
                                break;
                            case PERFORM_DRAGDROP:
                                performDragDrop(cmd);
                                break;
                            case SET_FORMSTATE_APPLIED:
                                setFormstateApplied(cmd);
                                break;
                            case BRING_PRINT_PREVIEW_FORM_TO_FRONT:
                                bringPrintPreviewFormToFront(cmd);
                                break;
                            case PROCESS_PRESS_EVENT:
                                processPressEvent(cmd);
                                break;
                            case PROP_SET_ORIENTATION:
                                setOrientation(cmd);
                                break;
                            case FORM_REQUEST_FOCUS:
                                requestFormFocus();
                                break;
                            case PROP_SET_BORDER_FOCUS_WIDTH:
                                applyStyleProperty(cmd, GuiEnums.ShapeProperty.BORDER_FOCUS_WIDTH);
                                break;
                            case PROP_USE_PICKER:
                                setUsePicker(cmd);
                                break;
                            case PROP_USE_EDITDIALOG:
                                setUseEditDialog(cmd);
                                break;
                            case PROP_HINT:
                                setHint(cmd);
                                break;
                            case PROP_ACCESSIBILITY_TEXT:
                                setAccessibilityText(cmd);
                                break;
                            case SET_FORM_VISIBLE:
                                setFormVisible(cmd);
                                break;
                            case DATE_PICKER_OPEN:
                                openDatePicker(cmd);
                                break;
                            case EDIT_DIALOG_OPEN:
                                openEditDialog(cmd);
                                break;
                            case SET_GUI_TAB_ORDER:
                                setGuiTabOrder(cmd);
                                break;
                            case SET_TAB_LAYER_LIST:
                                setTabLayerList(cmd);
                                break;
                            case SWIPE_REFRESH_START:
                                swipeRefreshStart(cmd);
                                break;
                            case VIEW_REFRESH_DONE:
                                viewRefreshDone(cmd);
                                break;
                            case PROP_SWIPE_REFRESH:
                                setSwipeRefresh(cmd);
                                break;
                            case RECALCULATE_TABLE_COLORS:
                                recalculateTableColors(cmd);
                                break;
                            case RECALCULATE_TABLE_FONTS:
                                recalculateTableFonts(cmd);
                                break;
                            case PROP_SET_ROW_PLACEMENT:
                                setRowPlacement(cmd);
                                break;
                            case SET_TABLE_ORG_ROW_HEIGHT:
                                setTableOrgRowHeight(cmd);
                                break;
                        }
                    }
                }
            } catch (Exception e) {
                // The catch is outside the loop, so an exception from any handler ends the whole
                // drain; the command that failed is already removed, and the remaining ones stay
                // queued until start runs again.
                e.printStackTrace();
            } finally {
                // Cleared even on failure, releasing any producer waiting in enqueueCommand.
                running = false;
            }
        }
    };

    /**
     * Context, when present, decides alone: with a non-null context whose shouldBlock is false the
     * command passes even if shouldBlock would reject its target; target is consulted only when
     * context is null, and a command with neither is never blocked.
     */
    public boolean isBlocked(Command command) {
        if (command.context != null) {
            return shouldBlock(command.context);
        }

        if (command.target != null) {
            return shouldBlock(command.target);
        }
        return false;
    }

    // May be inherited
    public boolean shouldBlock(Object target) {
        // Hook for subclasses; this version blocks nothing, so with the default isProcessable
        // every queued command reaches the switch.
        return false;
    }

    public void createSbPane(Command command) {
        ClientEventHub.logWarning("createSBPane - Not Implemented Yet");
    }

    public void createTreeNode(Command command) {
        ClientEventHub.logWarning("createTreeNode - Not Implemented Yet");
    }

    public void moveTreeNode(Command command) {
        ClientEventHub.logWarning("moveTreeNode - Not Implemented Yet");
    }

    public void deleteMenu(Command command) {
        ClientEventHub.logWarning("deleteMenu - Not Implemented Yet");
    }

    public void updateMenuVisibility(Command command) {
        ClientEventHub.logWarning("updateMenuVisibility - Not Implemented Yet");
    }

    public void deleteMenuItem(Command command) {
        ClientEventHub.logWarning("deleteMenuItem - Not Implemented Yet");
    }

    public void deleteToolbar(Command command) {
        ClientEventHub.logWarning("deleteToolbar - Not Implemented Yet");
    }

    public void deleteToolbarItem(Command command) {
        ClientEventHub.logWarning("deleteToolbarItem - Not Implemented Yet");
    }

    public void deleteTreeNode(Command command) {
        ClientEventHub.logWarning("deleteTreeNode - Not Implemented Yet");
    }

    public void executeLayout(Command command) {
        ClientEventHub.logWarning("executeLayout - Not Implemented Yet");
    }

    public void hotTrack(Command command) {
        ClientEventHub.logWarning("hotTrack - Not Implemented Yet");
    }

    public void linesAtRoot(Command command) {
        ClientEventHub.logWarning("linesAtRoot - Not Implemented Yet");
    }

    public void orderMgSplitterContainerChildren(Command command) {
        ClientEventHub.logWarning("orderMgSplitterContainerChildren - Not Implemented Yet");
    }

    public void resetMenu(Command command) {
        ClientEventHub.logWarning("resetMenu - Not Implemented Yet");
    }

    public void setChildrenRetrieved(Command command) {
        ClientEventHub.logWarning("setChildrenRetrieved - Not Implemented Yet");
    }

    public void setCollapsedImageIdx(Command command) {
        ClientEventHub.logWarning("setCollapsedImageIdx - Not Implemented Yet");
    }

    public void setDefaultButton(Command command) {
        ClientEventHub.logWarning("setDefaultButton - Not supported in the CF");
    }

    public void setExpanded(Command command) {
        ClientEventHub.logWarning("setExpanded - Not Implemented Yet");
    }

    public void setExpandedImageIdx(Command command) {
        ClientEventHub.logWarning("setExpandedImageIdx - Not Implemented Yet");
    }

    public void setHorizontalPlacement(Command command) {
        ClientEventHub.logWarning("setHorizontalPlacement - Not Implemented Yet");
    }

    public void setIconFileName(Command command) {
        ClientEventHub.logWarning("setIconFileName - Not Implemented Yet");
    }

    public void setImageListIndexes(Command command) {
        // Only MgTabControl targets react; any other object found at target and index, or null,
        // leaves the command without effect.
        Object _targetCtrl = ViewRegistry.getInstance().getAt(command.target, command.index);

        if (_targetCtrl instanceof com.torrazo.controls.MgTabControl) {
            ((com.torrazo.controls.MgTabControl) _targetCtrl).setImageListIndexes(command.intArray);
        }
    }

    public void setLinesVisible(Command command) {
        ClientEventHub.logWarning("setLinesVisible - Not Implemented Yet");
    }

    public void setMenu(Command command) {
        ClientEventHub.logWarning("setMenu - Not Implemented Yet");
    }

    public void setMenuEnable(Command command) {
        ClientEventHub.logWarning("setMenuEnable - Not Implemented Yet");
    }

    public void setMinSize(View view, int minSize, boolean useMinWidth, boolean keepMinWidthProperty) {
        ClientEventHub.logWarning("setMinSize - Not Implemented Yet");
    }

    public void setParkedCollapsedImageIdx(Command command) {
        ClientEventHub.logWarning("setParkedCollapsedImageIdx - Not Implemented Yet");
    }

    public void setParkedExpandedImageIdx(Command command) {
        ClientEventHub.logWarning("setParkedExpandedImageIdx - Not Implemented Yet");
    }

    public void allowUpdate(Command command) {
        ClientEventHub.logWarning("allowUpdate - Not Implemented Yet");
    }

    public void setSbPaneWidth(Command command) {
        ClientEventHub.logWarning("setSBPaneWidth - Not Implemented Yet");
    }

    public void setStartupPosition(Command command) {
        ClientEventHub.logWarning("setStartupPosition - Not supported in the CF");
    }

    public void setSystemMenu(Command command) {

    }

    public void setTabSizeMode(Command command) {
        ClientEventHub.logWarning("setTabSizeMode - Not supported in the CF");
    }

    public void setTooltip(Command command) {
        ClientEventHub.logWarning("setTooltip - Not Implemented Yet");
    }

    public void setVerticalPlacement(Command command) {
        ClientEventHub.logWarning("setVerticalPlacement - Not Implemented Yet");
    }

    public void showButtons(Command command) {
        ClientEventHub.logWarning("showButtons - Not Implemented Yet");
    }

    public void showFullRow(Command command) {
        ClientEventHub.logWarning("showFullRow - Not Implemented Yet");
    }

    public void showTmpEditor(Command command) {
        ClientEventHub.logWarning("showTmpEditor - Not Implemented Yet");
    }

    public void activateKeyboardLayout(Command command) {
        ClientEventHub.logWarning("activateKeyboardLayout - Not Implemented Yet");
    }

    public void createToolbar(Command command) {
        ClientEventHub.logWarning("createToolbar - Not Implemented Yet");
    }

    public void createToolbarItem(Command command) {
        ClientEventHub.logWarning("createToolbarItem - Not Implemented Yet");
    }

    public void setAlignment(Command command) {
        ClientEventHub.logWarning("setAlignment - Not Implemented Yet");
    }

    public void setBullet(Command command) {
        ClientEventHub.logWarning("setBullet - Not Implemented Yet");
    }

    public void setIndent(Command command) {
        ClientEventHub.logWarning("setIndent - Not Implemented Yet");
    }

    public void setUnindent(Command command) {
        ClientEventHub.logWarning("setUnindent - Not Implemented Yet");
    }

    public void setChangeColor(Command command) {
        ClientEventHub.logWarning("setChangeColor - Not Implemented Yet");
    }

    public void setChangeFont(Command command) {
        ClientEventHub.logWarning("setChangeFont - Not Implemented Yet");
    }

    /**
     * Looks the column up by target alone, ignoring index, and passes the sort state from value,
     * which post(type, target, value, flag[, flag2]) fills for CHANGE_COLUMN_SORT_MARK; a missing
     * registration gives null and fails on the call.
     */
    public void changeColumnSortMark(Command cmd) {
        TableColumn column = (TableColumn) ViewRegistry.getInstance().get(cmd.target);
        column.setSortState(cmd.value);
    }

    public void beep() {
    }

    /**
     * Create a new control.
     */
    private void createControl(Command cmd) {
        // The parent view comes from the command's context; getViewForObject casts whatever the
        // registry holds for it to View.
        View parentView = getViewForObject(cmd.context);
        // For example a target with index 2 under a tab control is added to getTabPages().get(1),
        // while index 0 keeps the tab control itself as parent.
        if (parentView instanceof MgTabControl && ((com.torrazo.richclient.control.Control) cmd.target).getIndex() > 0) // a tab's child goes on its layer's page
            parentView = ((MgTabControl) parentView).getTabPages().get(((com.torrazo.richclient.control.Control) cmd.target).getIndex() - 1);
        GuiEnums.ControlCommand controlType = cmd.type;
        // Neither flag nor flag2 set selects the legacy creation path; both flags are also passed
        // on unchanged.
        boolean legacy = !cmd.flag && !cmd.flag2;
        Object newControl = GuiUtils.createControlWithOptions(
                controlType, cmd.style, parentView,
                (com.torrazo.richclient.control.Control) cmd.target,
                cmd.items, cmd.nodes, cmd.value, cmd.flag,
                cmd.flag2, cmd.dataType, cmd.value3, cmd.extra,
                legacy, cmd.dockPosition);

        // The creating command is stored on the view under R.id.MgForm, so its position, style and
        // other fields stay reachable from the view.
        if (newControl instanceof View) {
            ((View) newControl).setTag(R.id.MgForm, cmd);
        }
        // Registration is keyed by target and index, which every later getAt lookup for this
        // control uses; a null result leaves any earlier registration in place.
        if (newControl != null) {
            ViewRegistry.getInstance().putAt(cmd.target, cmd.index, newControl);
        }
    }

    /**
     * Closes the form registered for target: the current activity is finished when its FormNumber
     * extra matches g_FormNumber; otherwise the form at g_FormNumber is marked as finishing and,
     * unless it belongs to a subform task, removed from g_Forms.
     */
    private void closeForm(Command command) {
        Object formControl = ViewRegistry.getInstance().get(command.target);

        boolean doNavigate = command.flag;
        View activeForm = ViewHelper.castToForm(formControl);

        if (!ViewHelper.isNullView(activeForm)) {
            try {
                // getIntExtra falls back to 0 when the intent has no FormNumber, so an activity
                // started without that extra matches only while g_FormNumber is 0.
                if (CoreApplication.getInstance().currentActivity.getIntent().getIntExtra("FormNumber",0) == CoreApplication.getInstance().g_FormNumber) {
                    CoreApplication.getInstance().currentActivity.finish();

                    if (CoreApplication.getInstance().currentActivity instanceof EmptyWindow) {
                        EmptyWindow currentActivity = (EmptyWindow) CoreApplication.getInstance().currentActivity;
                        // With flag set and a startact behind the EmptyWindow, the filter from
                        // CoreApplication is stopped and that startup activity is finished as
                        // well.
                        if (currentActivity.previousActivity instanceof startact && doNavigate) {
                            CoreApplication.getInstance().getFilter().stop();
                            currentActivity.previousActivity.finish();
                        }
                    }
                } else {
                    // The form picked here is the one at g_FormNumber, not the form found for
                    // target; openForm checks its finishing flag after showing a form and finishes
                    // the activity straight away.
                    ArrayList<MyForm> gForms = CoreApplication.getInstance().g_Forms;
                    MyForm chidlForm = gForms.get(CoreApplication.getInstance().g_FormNumber);
                    chidlForm.finishing = true;
                    // Subform tasks keep their list entry and the counter; for other forms the
                    // counter drops by one before the entry is removed, so it points at the
                    // previous form again, e.g. three forms with g_FormNumber 2 leave two forms
                    // and number 1.
                    if (!((com.torrazo.richclient.control.FormControl) command.target).getTask().isSubForm()) {
                        CoreApplication.getInstance().g_FormNumber--;
                        if (chidlForm.getChildCount() > 0)
                            chidlForm.removeAllViews();
                        gForms.remove(chidlForm);
                        FormEventHandler.getInstance().handleEvent(ControlEventDispatcher.EventType.DISPOSED, chidlForm, null);
                    }
                }
            } catch (Exception e) {
                // Any failure while closing is printed and swallowed, so the drain continues with
                // the next command.
                e.printStackTrace();
            }
        }

    }

    private void activateForm(Command command) {

    }

    /**
     * The registry value must be a View or null; any other class fails this cast with a
     * ClassCastException.
     */
    public View getViewForObject(Object svObject) {
        Object vo = ViewRegistry.getInstance().get(svObject);
        return ViewHelper.asView((View)vo);
    }

    /**
     * Applies a rectangle to whatever is registered at target and index; any coordinate equal to
     * -999999 is left as it is, e.g. left 10, top -999999, width 200, height -999999 changes only
     * the left margin and the width.
     */
    private void setBounds(Command command) {
        Object vo = ViewRegistry.getInstance().getAt(command.target, command.index);
        // Tab controls are skipped in this branch, so their size comes only from
        // createPlacementLayout.
        if (vo instanceof View && !(vo instanceof MgTabControl)) {
            View control = vo instanceof Subform ? ((Subform) vo).getContainerView() : (View) vo; // a subform's container is what its parent places
            // Resizing a ViewGroup that is already attached to a parent sets
            // GuiUtils.getInstance().dirty.
            if (control instanceof ViewGroup && ((ViewGroup) control).getParent() != null) {
                GuiUtils.getInstance().dirty = true;
            }

            if (control != null) {
                ViewGroup.LayoutParams _currentLayoutParams = control.getLayoutParams();
                if (_currentLayoutParams != null) {
                    if (_currentLayoutParams instanceof ViewGroup.MarginLayoutParams) {
                        // Left and top are applied only when the layout params support margins;
                        // width and height are applied to any params.
                        if (command.left != -999999) {
                            ((ViewGroup.MarginLayoutParams) _currentLayoutParams).leftMargin = command.left;
                        }
                        if (command.top != -999999) {
                            ((ViewGroup.MarginLayoutParams) _currentLayoutParams).topMargin = command.top;
                        }
                    }
                    if (command.width != -999999) {
                        _currentLayoutParams.width = command.width;
                    }
                    if (command.height != -999999) {
                        _currentLayoutParams.height = command.height;
                    }

                    // A table's swipe-refresh layout must carry LinearLayout params, and it gets
                    // the same width and height so it follows the table's size.
                    if (control instanceof TableControl) {
                        control.setLayoutParams(_currentLayoutParams);

                        TableControl tableView = (TableControl) control;
                        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tableView.getSwipeRefreshLayout().getLayoutParams();
                        lp.width = _currentLayoutParams.width;
                        lp.height = _currentLayoutParams.height;
                        tableView.getSwipeRefreshLayout().setLayoutParams(lp);
                    } else {
                        if (vo instanceof Subform) // the parent places the subform's container, the subform fills it
                            ViewHelper.applyLayoutParams((Subform) vo, new Rect(0, 0, _currentLayoutParams.width, _currentLayoutParams.height));
                        // Only top-level forms keep their margins; a nested form is always placed
                        // at 0,0 inside its container, whatever left and top arrived.
                        if (control instanceof MyForm) {
                            if (!(((MyForm) control).isTopLevel())) {
                                // We do not need to apply the -99999 settings.
                                ((ViewGroup.MarginLayoutParams) _currentLayoutParams).leftMargin = 0;
                                ((ViewGroup.MarginLayoutParams) _currentLayoutParams).topMargin = 0;
                            }
                        }

                        control.setLayoutParams(_currentLayoutParams);
                    }
                }
            }
        } else if (vo instanceof TableColumn) {
            // Columns respond only to width; left, top and height are ignored.
            if (command.width != -999999) {
                TableColumn column = (TableColumn) vo;
                column.resize(command.width, true, true);
            }
        } else if (vo instanceof LineControl) {
            // Line controls take height as their bottom, width as their right edge, and left and
            // top as their start point.
            if (command.height != -999999) {
                ((LineControl) vo).setBottom(command.height);
            }
            if (command.width != -999999) {
                ((LineControl) vo).setRight(command.width);
            }
            if (command.left != -999999) {
                ((LineControl) vo).setLeft2(command.left);
            }
            if (command.top != -999999) {
                ((LineControl) vo).setTop2(command.top);
            }
        } else if (vo instanceof GuiControl) {
            // Non-view controls get each coordinate that is not -999999 through their own setters.
            GuiControl control = ((GuiControl) vo);

            if (command.left != -999999) {
                control.setLeft(command.left);
            }
            if (command.top != -999999) {
                control.setTop(command.top);
            }
            if (command.width != -999999) {
                control.setWidth(command.width);
            }
            if (command.height != -999999) {
                control.setHeight(command.height);
            }
        }
    }

    private void setPlacement(Command command) {
        Object vo = ViewRegistry.getInstance().getAt(command.target, command.index);

        // No -999999 handling here: all four values are stored as given in the new Placement.
        Bounds bounds = new Bounds( command.left,command.top, command.width, command.height);
        if (vo instanceof View) {
            // A View target must carry an ItemViewTag as its tag, otherwise the cast fails; a null
            // tag leads to a NullPointerException on the next line.
            ItemViewTag tag = (ItemViewTag) ((View) vo).getTag();
            tag.placement = new Placement(bounds);
        } else if (vo instanceof GuiControl) {
            ((GuiControl) vo).placement = new Placement(bounds);
        }
    }

    /**
     * Forms are looked up through ViewHelper.castToForm first; when that yields null the
     * registered object itself is used.
     */
    private void setText(Command command) {
        Object targetControl = ViewRegistry.getInstance().getAt(command.target, command.index);
        Object control = ViewHelper.castToForm(targetControl);
        if (control == null) {
            control = targetControl;
        }

        // For GuiControl and MgTextBox the value in text2 is stored with setPureValue before the
        // visible text is set.
        if (control instanceof GuiControl) {
            ((GuiControl) control).setPureValue(command.text2);
            ((GuiControl) control).setText(command.text);
        } else if (control instanceof MgTextBox) {
            ((MgTextBox) control).setPureValue(command.text2);
        }
        // Any View, a text box included, then gets text through ViewHelper.setText; an exception
        // there is printed and does not stop the drain.
        if (control instanceof View) {
            try {
                ViewHelper.setText((View) control, command.text);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void setFont(Command command) {
        Object vo = ViewRegistry.getInstance().getAt(command.target, command.index);

        // The font comes from FontCache by the command's Font2, so commands with the same font
        // share one cached object.
        Font font = FontCache.getInstance().getOrCreate(command.font);

        // Columns take the font through their own setter; every GuiControl also records the font
        // id from value.
        if (vo instanceof GuiControl) {
            if (vo instanceof TableColumn) {
                ((TableColumn) vo).setFont(font);
            } else {
                ((GuiControl) vo).setFont(font);
            }
            ((GuiControl) vo).setFontId(command.value);
        }

        // Then apply the font to view
        else {
            // Anything that is not a GuiControl is treated as a View; a different class fails the
            // cast.
            ViewHelper.applyFont((View) vo, font);
        }
    }

    /**
     * Only objects implementing IForeColor react; everything else is left unchanged.
     */
    private void setForegroundColor(Command command) {
        Object vo = ViewRegistry.getInstance().getAt(command.target, command.index);

        if (vo instanceof IForeColor) {
            ((IForeColor) vo).setForeColor(command.color1);
        }

    }

    /**
     * flag marks the link as visited: MgLinkLabel goes through ViewHelper.setLinkEnabledState,
     * LinkLabelControl through setUnderlined; any other target is reported through
     * MiscUtils.assertTrue(false).
     */
    private void setLinkVisited(Command command) {
        Object vo = ViewRegistry.getInstance().getAt(command.target, command.index);

        boolean isLinkVisitedValue = command.flag;

        if (vo instanceof MgLinkLabel) {
            ViewHelper.setLinkEnabledState((MgLinkLabel) vo, isLinkVisitedValue);
        } else if (vo instanceof LinkLabelControl) {
            ((LinkLabelControl) vo).setUnderlined(isLinkVisitedValue);
        } else {
            MiscUtils.assertTrue(false);
        }
    }

    /**
     * Both colours are converted to ARGB ints, color1 with false and color2 with true as toArgb's
     * second argument, before being handed to the link control.
     */
    private void setVisitedColor(Command command) {
        Object vo = ViewRegistry.getInstance().getAt(command.target, command.index);

        MgColor color1 = command.color1;
        MgColor color2 = command.color2;

        int color1Int = ViewHelper.toArgb(color1, false);
        int color2Int = ViewHelper.toArgb(color2, true);

        // MgLinkLabel receives the pair through ViewHelper.setHoverColors; a LinkLabelControl
        // receives color1 through setRightOffset, color2 through setBottomOffset and value through
        // setLinkOffset.
        if (vo instanceof MgLinkLabel) {
            ViewHelper.setHoverColors((MgLinkLabel) vo, color1Int, color2Int);
        } else if (vo instanceof LinkLabelControl) {
            ((LinkLabelControl) vo).setRightOffset(color1Int);
            ((LinkLabelControl) vo).setBottomOffset(color2Int);
            ((LinkLabelControl) vo).setLinkOffset(command.value);
        } else {
            MiscUtils.assertTrue(false);
        }
    }

    /**
     * Same conversion as setVisitedColor; MgLinkLabel gets the pair through
     * ViewHelper.setLinkColors, while a LinkLabelControl gets color1 through setLeftOffset, color2
     * through setTopOffset and value through setTextStart.
     */
    private void setHoveringColor(Command command) {
        Object vo = ViewRegistry.getInstance().getAt(command.target, command.index);
        MgColor color1 = command.color1;
        MgColor color2 = command.color2;

        // This code handles Hovering Color for Label.
        int color1Int = ViewHelper.toArgb(color1, false);
        int color2Int = ViewHelper.toArgb(color2, true);

        if (vo instanceof MgLinkLabel) {
            ViewHelper.setLinkColors((MgLinkLabel) vo, color1Int, color2Int);
        } else if (vo instanceof LinkLabelControl) {
            ((LinkLabelControl) vo).setLeftOffset(color1Int);
            ((LinkLabelControl) vo).setTopOffset(color2Int);
            ((LinkLabelControl) vo).setTextStart(command.value);
        } else {
            MiscUtils.assertTrue(false);
        }
    }

    /**
     * Stores the click style: on Mg button views and radio panels through ViewHelper.setTagIndex,
     * on a ButtonControl only when its underlying control isButton, through its mode field.
     */
    private void applyClickStyle(Object vo, int style) {
        if (vo instanceof MgButton || vo instanceof MgTwoStateButton || vo instanceof MgRadioPanel) {
            ViewHelper.setTagIndex(style, (View) vo);
        } else if (vo instanceof ButtonControl && ((GuiControl) vo).getControl().isButton()) {
            ((ButtonControl) vo).mode = style;
        }
    }

    /**
     * An empty image name is skipped; otherwise the tag index is the integer ratio of width to
     * height, e.g. a 300 by 100 image gives 3 and a 50 by 100 image gives 0.
     */
    private void applyTabImage(Object vo, String imageName) {
        if (vo instanceof MgTabControl && imageName.equals("") == false) {
            View tabView = (View) vo;
            Dimension imageSize = GuiUtils.getImageSize(imageName);
            ViewHelper.setTagIndex(imageSize.getWidth() / imageSize.getHeight(), tabView);
        }
    }

    /**
     * Records the image name and fill style on the target and draws the image once a size is
     * known.
     */
    public void setBackgroundImage(Command command, Boolean setImgList) {
        Object vo = ViewRegistry.getInstance().getAt(command.target, command.index);

        GuiEnums.ImageStyle fillStyle = GuiEnums.ImageStyle.fromValue(command.style);
        // The image name and style are stored through ViewHelper.setTagDrawable before any size
        // check, even when no bitmap can be built yet.
        ViewHelper.setTagDrawable(vo, null, command.imageName, fillStyle);
        Dimension imageSize = new Dimension(0, 0);

        // A View supplies its current size; a view not yet laid out reports 0 and gets no bitmap
        // here, only the stored tag data.
        if (vo instanceof View) {
            imageSize.setWidth(((View) vo).getWidth());
            imageSize.setHeight(((View) vo).getHeight());
            if (imageSize.getWidth() != 0 && imageSize.getHeight() != 0) {
                // The bitmap is loaded at exactly the view's current width and height with the
                // chosen fill style.
                BitmapDrawable bitmap = ViewHelper.loadBitmap(command.imageName, imageSize.getWidth(), imageSize.getHeight(), fillStyle, true);
                setBackgroundImage(command, setImgList, bitmap);
            }
        } else if (vo instanceof GuiControl) {
            // Non-view controls get a null bitmap and the image name, leaving drawing to
            // ViewHelper.applyImage.
            setBackgroundImage(command, setImgList, null);
        }
    }

    /**
     * Looks the object up again by target and index, so the bitmap must belong to the same
     * registration the caller used.
     */
    public void setBackgroundImage(Command command, Boolean setImgList, BitmapDrawable bitmap) {
        Object vo = ViewRegistry.getInstance().getAt(command.target, command.index);
        GuiEnums.ImageStyle fillStyle = GuiEnums.ImageStyle.fromValue(command.style);
        // Both checks are evaluated; objects that are neither GuiControl nor View, including null,
        // get nothing.
        if (vo instanceof GuiControl | vo instanceof View) {
            ViewHelper.applyImage(bitmap, command.imageName, setImgList, vo, fillStyle);
        }
    }

    /**
     * Buttons and radio panels record style as their click style, tab controls compute a tag from
     * the image proportions, and every target then goes through setBackgroundImage with setImgList
     * true.
     */
    public void setImageList(Command command) {
        Object vo = ViewRegistry.getInstance().getAt(command.target, command.index);
        if (vo instanceof MgButton || vo instanceof ButtonControl || vo instanceof MgTwoStateButton || vo instanceof MgRadioPanel) {
            applyClickStyle(vo, command.style);
        } else if (vo instanceof MgTabControl) {
            applyTabImage(vo, command.imageName);
        }
        setBackgroundImage(command, true);
    }

    // May be inherited
    public boolean hasPendingSelection(Command cmd, View combo) {
        // Hook consulted only for MgComboBox targets; returning true leaves the combo's selection
        // untouched.
        return false;
    }

    /**
     * All three branches use only the first entry of the array parsed from text; intArray is not
     * read here.
     */
    public void setSelection(Command cmd) {
        int text = 0;
        Object vo = ViewRegistry.getInstance().getAt(cmd.target, cmd.index);

        if (vo instanceof MgComboBox) {
            if (!hasPendingSelection(cmd, (View) vo)) {
                // MiscUtils.parseIntArray runs only on this path, after the pending check, so a
                // combo with a pending selection never parses the text.
                text = MiscUtils.parseIntArray(cmd.text)[0];
                ViewHelper.setSelectedIndex((MgComboBox) vo, text);
            }
        } else if (vo instanceof MgTabControl) {
            text = MiscUtils.parseIntArray(cmd.text)[0];
            GuiUtils.selectTab(text, (MgTabControl) vo);
        } else if (vo instanceof ComboBoxControl) {
            text = MiscUtils.parseIntArray(cmd.text)[0];
            ((ComboBoxControl) vo).setSelectedIndex(text);
        }
    }

    /**
     * A null stringArray leaves the items unchanged; otherwise the list replaces the items of the
     * registered control.
     */
    public void setItemsList(Command command) {
        Object vo = ViewRegistry.getInstance().getAt(command.target, command.index);

        if (command.stringArray != null) {
            if (vo instanceof MgRadioPanel) {
                // The target is read as a ControlProperty: when property 303 is absent and
                // property 676 is present, the radio panel is switched to image buttons without
                // text before its items are set.
                if (((ControlProperty) command.target).peekProperty(303) == null
                        && ((ControlProperty) command.target).peekProperty(676) != null) {
                    ((MgRadioPanel) vo).setIsImageButtonWithoutText(true);
                }
                ViewHelper.setItems((View) vo, command.stringArray);
            }
            else if (vo instanceof ComboBoxControl) {
                ((ComboBoxControl) vo).setItems(command.stringArray);
            } else {
                // Any target other than the radio panel and ComboBoxControl is cast to View; a
                // different class fails with ClassCastException.
                ViewHelper.setItems((View) vo, command.stringArray);
            }
        }
    }

    /**
     * Attaches a ControlLayoutHelper with the control's bounds to the view's ItemViewTag, then
     * finishes the layout according to the kind of view.
     */
    public void createPlacementLayout(Command command) {
        View vo = (View) ViewRegistry.getInstance().get(command.target);

        Rect rect = ViewHelper.getLayoutBounds(vo);
        // A positive coordinate already present in the view's layout bounds is preferred, e.g.
        // layout left 20 keeps 20 while layout left 0 takes command.left such as 15; width and
        // height always come from the command.
        int left = rect.left > 0 ? rect.left : command.left;
        int top = rect.top > 0 ? rect.top : command.top;

        Bounds boundsF = new Bounds(left, top, command.width, command.height);

        ItemViewTag viewTag = (ItemViewTag) vo.getTag();
        // flag is passed to the helper for the main view; tab pages get false.
        ControlLayoutHelper layoutHelper = new ControlLayoutHelper(vo, boundsF.toRect(), command.flag);
        viewTag.setAdapter(layoutHelper);
        if (!(vo instanceof MyForm)) {
            if (vo instanceof Subform) {
                Subform subform = ((Subform) vo);
                // A subform waiting for this helper clears its pending mark first and then runs
                // triggerLayout, so a later command does not lay it out twice.
                if (subform.layoutPending) {
                    subform.layoutPending = false;
                    subform.triggerLayout();
                }
            }
            else if (vo instanceof MgTabControl)
            {
                MgTabControl tabControl = (MgTabControl) vo;
                ViewHelper.applyLayoutParams(tabControl, boundsF.toRect()); // setBounds leaves the tab control to its placement layout's bounds
                // Each page gets its own helper with the tab control's bounds, so pages are laid
                // out against the full control rectangle.
                for (TabPage page : tabControl.getTabPages())
                {
                    viewTag = (ItemViewTag)page.getTag();
                    layoutHelper = new ControlLayoutHelper(page, boundsF.toRect(), false);
                    viewTag.setAdapter(layoutHelper);
                }
            }
        } else
            viewTag.setBounds(boundsF.toRect()); // the form's own size: its layout params fill the window
    }

    /**
     * Converts value to a CheckState and then to a boolean through ViewHelper.isChecked.
     */
    public void setCheckBoxChecked(Command command) {
        Object vo = ViewRegistry.getInstance().getAt(command.target, command.index);

        boolean checked = ViewHelper.isChecked(GuiEnums.CheckState.fromValue(command.value));

        View control = null;
        // A GuiControl target is cast to ButtonControl; the model state is set first, then its
        // item view, if one exists, is updated too.
        if (vo instanceof View) {
            control = (View) vo;
        } else if (vo instanceof GuiControl) {
            ((ButtonControl) vo).setChecked(checked);
            control = ((ButtonControl) vo).findItemView();
        }

        if(control != null) {
            // The view to update must be a CompoundButton; ViewHelper.setCheckedSilently is used
            // to change it.
            MiscUtils.assertTrue(control instanceof CompoundButton);

            ViewHelper.setCheckedSilently((CompoundButton)control, checked);
        }
    }

    public void setCheckboxMainStyle(Command command) {

    }

    public void setEnable(Command command) {
        // getList returns every object registered under target and index, so the enabled state
        // reaches each of them; a null list changes nothing.
        ArrayList<Object> vo = ViewRegistry.getInstance().getList(command.target, command.index);
        if (vo != null) {
            for (int targetIdx = 0; targetIdx < vo.size(); targetIdx++) {
                Object targetCtrl = vo.get(targetIdx);
                if (targetCtrl instanceof View) {
                    ViewHelper.setViewEnabled((View) targetCtrl, command.flag);
                } else if (targetCtrl instanceof GuiControl) {
                    ((GuiControl) targetCtrl).setEnabled(command.flag);
                }
            }
        }
    }

    public void setFormBorderStyle(Command command) {
    }

    public void setMultilineWordwrapScroll(Command command) {
    }

    public void setMinbox(Command command) {

    }
    public void setMaxbox(Command command) {
    }

    /**
     * Converts value to a VerticalAlignment and merges it into each matching control's content
     * alignment through ViewHelper.getAlignmentForVertical.
     */
    public void setVerticalAlignment(Command command) {
        Object vo = ViewRegistry.getInstance().getAt(command.target, command.index);

        GuiEnums.VerticalAlignment verticalAlignment = GuiEnums.VerticalAlignment.fromValue(command.value);

        // An object may match several blocks below, e.g. an MgLabel is handled here and again in
        // its own block.
        if (vo instanceof MgLinkLabel || vo instanceof MgButton
                || vo instanceof MgLabel || vo instanceof MgCheckBox
                || vo instanceof MgRadioButton
                || vo instanceof GuiControl || vo instanceof  MgTwoStateButton) {
            ContentAlignmentEnum.ContentAlignment align = ViewHelper.getAlignmentForVertical(vo, verticalAlignment);
            ViewHelper.setContentAlignment(vo, align);
            // Anything other than center-vertical left alignment turns single line off
            if (vo instanceof MgCheckBox || vo instanceof MgRadioButton || vo instanceof MgTwoStateButton) {
                // For example TOP combined with LEFT gives vertical TOP, which is not
                // CENTER_VERTICAL, so alignmentSet is true and single line is turned off;
                // CENTER_VERTICAL with LEFT leaves single line as it was.
                int gravity = align.getGravity();
                int vertical = gravity & Gravity.VERTICAL_GRAVITY_MASK;
                int horizontal = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
                boolean alignmentSet = !(vertical == Gravity.CENTER_VERTICAL && horizontal == Gravity.LEFT);

            if (alignmentSet)
                    ((CompoundButton) vo).setSingleLine(false);
            }
        }
        // Text boxes get only the gravity of the merged alignment.
        if (vo instanceof MgTextBox) {
            // Extract the "Vertical Alignment" part from control's "ContentAlignment" property
            ContentAlignmentEnum.ContentAlignment align = ViewHelper.getAlignmentForVertical(vo, verticalAlignment);

            ((MgTextBox) vo).setGravity(align.getGravity());
        }
        // Labels also keep the merged alignment in their R.id.ContentAlignment tag, next to the
        // gravity.
        if(vo instanceof MgLabel){
            // Extract the "Vertical Alignment" part from control's "ContentAlignment" property
            ContentAlignmentEnum.ContentAlignment align = ViewHelper.getAlignmentForVertical(vo, verticalAlignment);

            ((MgLabel) vo).setGravity(align.getGravity());
            ((MgLabel) vo).setTag(R.id.ContentAlignment, align);

        }
        // Radio panels take the merged alignment through their own setter.
        if (vo instanceof MgRadioPanel) {
            ContentAlignmentEnum.ContentAlignment align = ViewHelper.getAlignmentForVertical(vo, verticalAlignment);
            ((MgRadioPanel) vo).setVerticalContentAlignment(align);
        }
    }

    /**
     * GuiControl is checked before View, so an object that is both uses its own setVisible.
     */
    public void setVisible(Command command) {
        Object vo = ViewRegistry.getInstance().getAt(command.target, command.index);
        if (vo instanceof GuiControl) {
            ((GuiControl) vo).setVisible(command.flag);
        } else if (vo instanceof View) {
            ViewHelper.setViewVisible((View) vo,command.flag);
        }
    }

    public void setMultilineVerticalScroll(Command command) {
    }

    /**
     * flag goes to GuiControl.setPressed for non-view controls and to ViewHelper.setSingleLineMode
     * for views.
     */
    public void setMultiline(Command command) {
        Object vo = ViewRegistry.getInstance().getAt(command.target, command.index);

        if (vo instanceof GuiControl) {
            ((GuiControl) vo).setPressed(command.flag);
        } else if (vo instanceof View) {
            ViewHelper.setSingleLineMode((View) vo, command.flag);
        }
    }

    /**
     * Only an MgWebBrowser with non-empty text loads anything; a null target returns at once.
     */
    public void setUrl(Command command) {
        Object vo = ViewRegistry.getInstance().getAt(command.target, command.index);

        if (vo == null) {
            return;
        }

        if (vo instanceof MgWebBrowser && !StringHelper.isNullOrEmpty(command.text)) {
            StringBuilder fullPath = new StringBuilder();
            // A text starting with "/" gets the client's protocol, "://" and server prepended; any
            // other text is used unchanged.
            if (command.text.startsWith("/")) {
                fullPath.append(com.torrazo.richclient.ClientManager.getInstance().getProtocol() + "://" + com.torrazo.richclient.ClientManager.getInstance().getServer());
            }
            fullPath.append(command.text);
            try {
                ((MgWebBrowser) vo).setPendingUrl(fullPath.toString());
                // The address is stored as pending first and loaded from there only when the
                // browser reports a pending URL; failures are printed and swallowed.
                if (((MgWebBrowser) vo).hasPendingUrl())
                    ((MgWebBrowser) vo).loadUrl(((MgWebBrowser) vo).getPendingUrl());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Moves focus to the object registered at target and index and records it in the enclosing
     * form's ItemViewTag; other kinds of object leave focus unchanged.
     */
    public void setFocus(Command command) {
        TableManager columnControl = null;
        GuiControl tableControl = null;

        View targetViewGroup = null;
        // A negative command index falls back to index 0
        int index = command.index >= 0 ? command.index : 0;
        // The lookup uses the clamped index, so a command posted with -1 resolves the control
        // registered at index 0.
        Object vo = ViewRegistry.getInstance().getAt(command.target, index);
        View targetView;
        if (vo instanceof View) {
            targetViewGroup = ViewHelper.findEnclosingForm((View) vo);
            // isFrameTarget is false for disabled controls and for targets that are not Controls,
            // and in those cases the form's children are cleared first.
            if (!isFrameTarget(command)) {
                ViewWrapper.clearChildren((ViewGroup) targetViewGroup);
            }
            targetView = (View) vo;
        } else if (vo instanceof GuiControl) {
            tableControl = (GuiControl) vo;
            ViewWrapper container = tableControl.getContainer();

            // For a GuiControl the form is found from its container's view, and its children are
            // cleared unless the control reports isCurrentView.
            targetViewGroup = ViewHelper.findEnclosingForm(container.view);

            if (!tableControl.isCurrentView()) {
                ViewWrapper.clearChildren((ViewGroup) targetViewGroup);
            }

            if (container instanceof TableManager) {
                columnControl = (TableManager) container;
            }


            // Line-type controls get a view built for this call, through the table manager when
            // the container is one and otherwise through the container cast to ViewControl; other
            // controls use their existing item view, styled when present.
            if (ViewHelper.isLineType(tableControl.getControl())) {
                if (columnControl != null) {
                    targetView = columnControl.bindItemView(tableControl);
                } else {
                    targetView = ((ViewControl) container).createView(tableControl);
                }
            } else {
                targetView = tableControl.findItemView();

                if (targetView != null) {
                    tableControl.applyStyle(targetView, true, true);
                }
            }

            // When focus moves within a table from one text box to another that is not current,
            // the new box inherits the next-pressed state of the previously focused one.
            if (tableControl instanceof TextBoxControl && (!tableControl.isCurrentView()) && columnControl != null && (columnControl.getFocusedItem() != null) &&
                    (columnControl.getFocusedItem() instanceof TextBoxControl)) {
                MgTextBox curTextboxView = (MgTextBox) ((TextBoxControl) columnControl.getFocusedItem()).findItemView();
                if (curTextboxView != null && targetView != null) {
                    ((MgTextBox)targetView).setNextPressed(curTextboxView.getNextPressed());
                }
            }
        } else {
            targetView = null;
            targetViewGroup = null;
            return;
        }

        // For targets outside table text boxes, the next-pressed state moves from the active table
        // text box to the new one, and the old box's flag is cleared.
        if (targetView instanceof MgTextBox && !(vo instanceof TextBoxControl) &&
                (GuiUtils.getActiveTableView() != null) && (GuiUtils.getActiveTableView() instanceof MgTextBox)) {
            // Transfer the "next pressed" state from the currently active text box
            MgTextBox currentView = (MgTextBox) GuiUtils.getActiveTableView();
            MgTextBox targetControl = (MgTextBox) targetView;
            targetControl.setNextPressed(currentView.getNextPressed());
            currentView.setNextPressed(false);
        }

        // True when the view becoming focused differs from the one the form's tag recorded; a text
        // box gets this as its focusAllowed flag.
        boolean bChangedCurrentView = ((ItemViewTag) targetViewGroup.getTag()).getView() != targetView;

        if (targetView instanceof MgTextBox) {
            ((MgTextBox) targetView).focusAllowed = bChangedCurrentView;
        }
        ItemViewTag viewTag = (ItemViewTag) targetViewGroup.getTag();
        viewTag.setView(targetView);

        // targetView can be null only on the GuiControl path, when no item view exists; the form
        // then remembers the control and its z-order as a ControlKey instead of a view.
        if (targetView == null) {
            viewTag.setTagItem(new ControlKey(tableControl.getControl(), tableControl.getZOrder()));
        } else {
            Context context = targetView instanceof MgTextBox ? ((MgTextBox) targetView).getContextCompat() : targetView.getContext();
            MiscUtils.assertTrue(targetView != null);

            // First clear focus from the previously focused control of the form
            releaseFocus(targetViewGroup);
            // releaseFocus above must run before setTagItem, because it reads the previously
            // focused key from the same tag that is overwritten here.
            ControlKey tag = ViewRegistry.getInstance().getBinding(targetView);

            viewTag = (ItemViewTag) targetViewGroup.getTag();
            viewTag.setTagItem(tag);
            // Pending table changes are flushed with false before focus is requested.
            if (columnControl != null) {
                columnControl.flushPending(false);
            }

            ViewHelper.requestFocusSafe(targetView);

            // After focus is requested, an EmptyWindow context is marked as locked.
            if (context instanceof EmptyWindow) {
                ((EmptyWindow) context).isLocked = true;
            }
        }
    }

    /**
     * Returns the target Control's enabled state; any other kind of target counts as false.
     */
    private static boolean isFrameTarget(Command command) {
        if (command.target instanceof com.torrazo.richclient.control.Control) {
            return ((com.torrazo.richclient.control.Control) command.target).isEnabled();
        }
        return false;
    }

    /**
     * Deactivates the control recorded as focused in the form's tag, found again by its control
     * and position.
     */
    private void releaseFocus(View view) {
        ControlKey focusedControlKey = ((ItemViewTag) view.getTag()).getTagItem();
        // No recorded key, or a key without a control, leaves everything as it is.
        if (focusedControlKey != null && focusedControlKey.getControl() != null) {
            Object focusedObject = ViewRegistry.getInstance()
                    .getAt(focusedControlKey.getControl(), focusedControlKey.getPosition());
            GuiControl oldControl = focusedObject instanceof GuiControl ? (GuiControl) focusedObject : null;

            // Only a GuiControl that currently has an item view is deactivated.
            if (oldControl != null && oldControl.findItemView() != null) {
                oldControl.setActivated(false);
            }
        }
    }

    public void setLineDirection(Command command) {

    }

    /**
     * The registered object must be a LineControl; value becomes its thickness in the control
     * state.
     */
    public void setLineWidth(Command command) {
        LineControl vo = (LineControl) ViewRegistry.getInstance().getAt(command.target, command.index);
        vo.getControlState().setThickness(command.value);
    }

    /**
     * value is converted to a LineStyle and stored as the line's dash style.
     */
    public void setLineStyle(Command command) {
        LineControl vo = (LineControl) ViewRegistry.getInstance().getAt(command.target, command.index);
        vo.getControlState().setDashStyle(GuiEnums.LineStyle.fromValue(command.value));
    }

    /**
     * Applies the 3D dimension style through ViewHelper.setDimStyle when a target exists, then
     * shows or hides the border to match.
     */
    public void setStyle3d(Command command) {
        Object targetCtrl = ViewRegistry.getInstance().getAt(command.target, command.index);

        if (targetCtrl != null) {
            ViewHelper.setDimStyle(targetCtrl, command.value);
        }

        // Only CTRL_DIM_NO_BORDER hides the border; every other dimension value shows it,
        // overwriting whatever flag the command arrived with.
        if (GuiEnums.ControlDimension.fromValue(command.value) == GuiEnums.ControlDimension.CTRL_DIM_NO_BORDER) {
            command.flag = false;
            applyStyleProperty(command, GuiEnums.ShapeProperty.BORDER_VISIBLE);
        } else {
            command.flag = true;
            applyStyleProperty(command, GuiEnums.ShapeProperty.BORDER_VISIBLE);
        }
    }

    public void moveAbove(Command command) {
    }

    public void selectText(Command command) {
    }

    /**
     * Passes width with useMinWidth and keepMinWidthProperty both true; the target is looked up by
     * target alone, ignoring index.
     */
    public void setMinWidth(Command command) {
        setMinSize((View) ViewRegistry.getInstance().get(command.target), command.width, true, true);
    }

    /**
     * Passes height with both flags false.
     */
    public void setMinHeight(Command command) {
        setMinSize((View) ViewRegistry.getInstance().get(command.target), command.height, false, false);
    }

    /**
     * GuiControl is checked first and gets setClipped with the inverted flag; a text box gets
     * ViewHelper.setTextBoxReadOnly with flag.
     */
    public void setReadOnly(Command command) {
        Object vo = ViewRegistry.getInstance().getAt(command.target, command.index);
        if (vo instanceof GuiControl) {
            ((GuiControl) vo).setClipped(!command.flag);
        } else if (vo instanceof MgTextBox) {
            ViewHelper.setTextBoxReadOnly((MgTextBox) vo, command.flag);
        }
    }

    public void setTextSizeLimit(Command command) {
        Object vo = ViewRegistry.getInstance().getAt(command.target, command.index);
        if (vo instanceof MgTextBox) {
            // A single LengthFilter replaces any input filters set earlier on the text box; value
            // is the maximum character count.
            InputFilter[] filterArray = new InputFilter[1];
            filterArray[0] = new InputFilter.LengthFilter(command.value);
            ((MgTextBox) vo).setFilters(filterArray);
            // When ControlUtils.allowsSuggestions is false for the box's control,
            // ViewHelper.setTextBoxReadOnly is called with true, the same call
            // setKeyboardAllowSuggestions makes for "N".
            if (!ControlUtils.allowsSuggestions(ControlUtils.getMgControl((MgTextBox) vo))) {
                ViewHelper.setTextBoxReadOnly((MgTextBox) vo, true);
            }
        }
    }

    /**
     * Chooses a keyboard type from the script code in value and applies it only to text boxes that
     * have no explicit keyboard type yet.
     */
    public void setTranslator(Command command) {
        Object vo = ViewRegistry.getInstance().getAt(command.target, command.index);
        int script = command.value;
        String keyboard = "default";
        if (vo != null) {
            // Script codes 8, 9 and 15 select "ime_force_off"; every other code keeps "default".
            if (script == 8 || script == 9 || script == 15)
                keyboard = "ime_force_off";
            if (vo instanceof MgTextBox) {
                MgTextBox mgTextBox = (MgTextBox) vo;
                // An explicitly set keyboard type on the view wins, and the chosen type is
                // skipped.
                if (!mgTextBox.getIsKeyboardTypeSet()) {
                    GuiUtils.setKeyboardType(mgTextBox, keyboard);
                }
            } else if (vo instanceof TextBoxControl) {
                TextBoxControl textBox = (TextBoxControl) vo;

                // For non-view text controls only an empty or "default" keyboard type, in any
                // letter case, is replaced.
                if (textBox.getKeyboardType().equalsIgnoreCase("") || textBox.getKeyboardType().equalsIgnoreCase("default"))
                    textBox.setKeyboardType(keyboard);
            }
        }
    }

    /**
     * flag goes to ViewHelper.setTextBoxFlag for text box views and to setWordWrap for other
     * controls.
     */
    public void setMultilineAllowCr(Command command) {
        Object vo = ViewRegistry.getInstance().getAt(command.target, command.index);
        if (vo instanceof MgTextBox) {
            ViewHelper.setTextBoxFlag((MgTextBox) vo, command.flag);
        } else if (vo instanceof GuiControl) {
            ((GuiControl) vo).setWordWrap(command.flag);
        }
    }

    /**
     * Converts value to a HorizontalAlignment and merges it into each matching control's content
     * alignment; a null target does nothing.
     */
    public void setHorizontalAlignment(Command command) {
        Object vo = ViewRegistry.getInstance().getAt(command.target, command.index);
        if (vo != null) {
            GuiEnums.HorizontalAlignment horizontalAlignmentVal = GuiEnums.HorizontalAlignment.fromValue(command.value);
            if (vo instanceof MgLinkLabel || vo instanceof MgLabel
                    || vo instanceof MgButton || vo instanceof GuiControl || vo instanceof MgTextBox) {
                ViewHelper.setContentAlignment(vo, ViewHelper.getAlignmentForHorizontal(vo, horizontalAlignmentVal));
            }

            // Check boxes, radio buttons and two-state buttons take the same merged alignment as
            // the controls above.
            if (vo instanceof MgCheckBox || vo instanceof MgRadioButton || vo instanceof MgTwoStateButton) {
                ViewHelper.setContentAlignment(vo, ViewHelper.getAlignmentForHorizontal(vo, horizontalAlignmentVal));
            }

            // Radio panels take the merged alignment through their own setter.
            if (vo instanceof MgRadioPanel) {
                ContentAlignmentEnum.ContentAlignment align = ViewHelper.getAlignmentForHorizontal(vo, horizontalAlignmentVal);
                ((MgRadioPanel) vo).setHorizontalContentAlignment(align);
            }
        }
    }

    /**
     * Decodes the image bytes with GuiUtils.decodeDrawable and applies the resulting bitmap with
     * setImgList false.
     */
    public void setImageData(Command command) {
        BitmapDrawable bitmap = GuiUtils.decodeDrawable(command.bytes);
        setBackgroundImage(command, false, bitmap);
    }

    /**
     * Text box views remember the flag in passwordEdit, which setKeyboard and
     * setKeyboardAllowSuggestions read later, before password mode is applied; other controls pass
     * flag to setEditable.
     */
    public void setPasswordEdit(Command command) {
        Object vo = ViewRegistry.getInstance().getAt(command.target, command.index);

        if (vo instanceof MgTextBox) {
            ((MgTextBox) vo).passwordEdit = command.flag;
            ViewHelper.setPassword((MgTextBox) vo, command.flag);
        } else if (vo instanceof GuiControl) {
            ((GuiControl) vo).setEditable(command.flag);
        }
    }

    public void setThreeState(Command command) {
    }

    public void setRightToLeft(Command command) {
    }

    public void setTabControlSide(Command command) {
    }

    /**
     * Builds a MyForm for the given parent, attaches it to the current EmptyWindow when
     * appropriate, registers it in ViewRegistry and appends it to g_Forms; it is called directly
     * and has no queued command.
     */
    public void createForm(com.torrazo.richclient.control.ControlParent _parent, boolean _forOpenForm, boolean waitForChildren) {
        ClientEventHub.logDebug("Creating form");
        boolean isInternalForm = ((com.torrazo.richclient.control.FormControl) _parent).getTask().isSubForm();
        boolean ck = ((com.torrazo.richclient.control.FormControl) _parent).getTask().isFormAttached();

        // Subform tasks and attached tasks both create the form in empty-window mode.
        boolean isEmptyWindowMode = ck || isInternalForm;
        MyForm form = new MyForm(
                CoreApplication.getInstance().currentActivity,
                isEmptyWindowMode);

        // The current EmptyWindow takes this form when it is a subform, attached, or the window
        // has no form yet, and the form's empty-window mode is then reset to _forOpenForm.
        if (CoreApplication.getInstance().currentActivity instanceof EmptyWindow) {
            if ((isInternalForm == true) || (ck == true) ||
                    ((EmptyWindow) CoreApplication.getInstance().currentActivity).getForm() == null) {
                ((EmptyWindow) CoreApplication.getInstance().currentActivity).setForm(form);
                form.setEmptyWindowMode(_forOpenForm);
            }
        }

        // The form fills its parent in both directions.
        form.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        form.initialize();
        form.setFocusable(true);
        form.setFocusableInTouchMode(true);

        ArrayList<MyForm> gForms = CoreApplication.getInstance().g_Forms;
        // The first form creates the list and starts the index at 0; later forms advance the
        // index, and an emptied list resets it to 0, e.g. two forms with index 1 give index 2,
        // matching the position where the new form is added.
        if (gForms == null) {
            gForms = new ArrayList<MyForm>();
            CoreApplication.getInstance().g_Forms = gForms;
            CoreApplication.getInstance().g_FormNumber = 0;
        } else {
            CoreApplication.getInstance().g_FormNumber++;
            if (CoreApplication.getInstance().g_Forms.size() ==
                    0)
                CoreApplication.getInstance().g_FormNumber =
                        0;
        }
        // The tag is initialised before registration and listener attachment, so handlers that
        // read the form's ItemViewTag find one.
        ViewHelper.initTag(form);
        ViewRegistry.getInstance().put(_parent, form);
        FormEventHandler.getInstance().attachListeners(form);
        ViewControl guiControl = new ViewControl(form);

        gForms.add(form);
        ClientEventHub.logDebug("Form created");

    }

    /**
     * Shows the form registered for target in its EmptyWindow, using value2 as the form number.
     */
    public void openForm(Command command) {
        ClientEventHub.logDebug("Opening form :" + command.text);
        MyForm form = (MyForm) ViewRegistry.getInstance().get(command.target);

        EmptyWindow activity = (EmptyWindow) form.getContext();
        CoreApplication.getInstance().g_openForms++;
        // value2 comes from post(type, target, flag, text, value2); text is used only in the log
        // lines.
        activity.setFormNumber(command.value2);
        activity.showForm();

        ClientEventHub.logDebug("Form " + command.text + " opened");

        // When closeForm marked the form as finishing before it was shown, its activity is
        // finished at once.
        if (form.finishing) {
            EmptyWindow aw = (EmptyWindow) form.getContext();
            aw.finish();
        }
    }

    private void refreshTmpEditor(Command command) {
    }

    /**
     * The target itself is the PeriodicTask; no registry lookup is done.
     */
    private void startTimer(Command command) {
        PeriodicTask timer = (PeriodicTask) command.target;

        timer.start();
    }

    /**
     * The target itself is the PeriodicTask to stop.
     */
    private void stopTimer(Command command) {
        PeriodicTask timer = (PeriodicTask) command.target;

        timer.stop();
    }

    /**
     * Table row commands always look up index 0 under the target and ignore command.index; a
     * missing table is skipped.
     */
    public void createTableRow(Command command) {
        TableControl tableControl = (TableControl) ViewRegistry.getInstance().getAt(command.target, 0);
        if (tableControl != null) {
            TableManager model = ViewHelper.getTableModel(tableControl);
            model.buildRowItems(command.value);
        }

    }

    /**
     * Clears the row numbered by value in the table model.
     */
    public void undoCreateTableRow(Command command) {
        TableControl tableControl = (TableControl) ViewRegistry.getInstance().getAt(command.target, 0);
        if (tableControl != null) {
            TableManager model = ViewHelper.getTableModel(tableControl);
            model.clearRow(command.value);
        }
    }

    /**
     * Passes the row index and flag to the model's setRowSelected.
     */
    public void setTableRowVisibility(Command command) {
        TableControl tableControl = (TableControl) ViewRegistry.getInstance().getAt(command.target, 0);
        if (tableControl != null) {
            TableManager model = ViewHelper.getTableModel(tableControl);
            model.setRowSelected(command.index, command.flag);
        }
    }

    /**
     * color1 is forwarded to the table model's setBackColor; non-table targets are ignored.
     */
    public void setRowHighlightFgColor(Command command) {
        Object targetCtrl = ViewRegistry.getInstance().getAt(command.target, command.index);
        if (targetCtrl instanceof TableControl) {
            TableControl tableControl = (TableControl) targetCtrl;
            TableManager model = ViewHelper.getTableModel(tableControl);
            model.setBackColor(command.color1);
        }
    }

    /**
     * color1 is forwarded to the table model's setHighlightColor.
     */
    public void setRowHighlightBgColor(Command command) {
        Object targetCtrl = ViewRegistry.getInstance().getAt(command.target, command.index);
        if (targetCtrl instanceof TableControl) {
            TableControl tableControl = (TableControl) targetCtrl;
            TableManager model = ViewHelper.getTableModel(tableControl);
            model.setHighlightColor(command.color1);
        }
    }

    /**
     * color1 is forwarded to the table model's setSelectedColor.
     */
    public void setAlternatingColor(Command command) {
        Object targetCtrl = ViewRegistry.getInstance().getAt(command.target, command.index);
        if (targetCtrl instanceof TableControl) {
            TableControl tableControl = (TableControl) targetCtrl;
            TableManager model = ViewHelper.getTableModel(tableControl);
            model.setSelectedColor(command.color1);
        }
    }

    /**
     * value is forwarded to the model's setDisplayType; any non-table target is reported through
     * MiscUtils.assertTrue(false).
     */
    public void setColorBy(Command command) {
        Object targetCtrl = ViewRegistry.getInstance().getAt(command.target, command.index);
        if (targetCtrl instanceof TableControl) {
            TableControl tableControl = (TableControl) targetCtrl;
            TableManager model = ViewHelper.getTableModel(tableControl);
            model.setDisplayType(command.value);
        } else {
            MiscUtils.assertTrue(false);
        }

    }

    /**
     * Asks the table model to save its focused item.
     */
    public void updateTmpEditorIndex(Command command) {
        TableControl tableControl = (TableControl) ViewRegistry.getInstance().getAt(command.target, 0);
        if (tableControl != null) {
            TableManager model = ViewHelper.getTableModel(tableControl);
            model.saveFocusedItem();
        }
    }

    /**
     * flag is forwarded to the model's setResizable; non-table objects are ignored.
     */
    public void setResizable(Command command) {
        Object targetCtrl = ViewRegistry.getInstance().getAt(command.target, 0);
        if (targetCtrl instanceof TableControl) {
            TableControl tableControl = (TableControl) targetCtrl;
            TableManager model = ViewHelper.getTableModel(tableControl);
            model.setResizable(command.flag);
        }
    }

    /**
     * No null check: the table must be registered at index 0, and value goes to the model's
     * setHeaderOffset.
     */
    public void setRowHeight(Command command) {
        TableControl tableControl = (TableControl) ViewRegistry.getInstance().getAt(command.target, 0);
        TableManager model = ViewHelper.getTableModel(tableControl);
        model.setHeaderOffset(command.value);
    }

    /**
     * No null check: value goes to the model's setFirstRow.
     */
    public void setTitleHeight(Command command) {
        TableControl tableControl = (TableControl) ViewRegistry.getInstance().getAt(command.target, 0);
        TableManager model = ViewHelper.getTableModel(tableControl);
        model.setFirstRow(command.value);

    }

    /**
     * Sets the model's view mode from value, then lays the table out again with the bounds kept in
     * its tag.
     */
    public void setBottomPositionInterval(Command command) {
        TableControl tableControl = (TableControl) ViewRegistry.getInstance().getAt(command.target, 0);
        TableManager model = ViewHelper.getTableModel(tableControl);
        model.setViewMode(GuiEnums.RowSizeMode.fromValue(command.value));

        ItemViewTag tag = (ItemViewTag) tableControl.getTag();
        // A table whose tag has no bounds yet is not laid out here.
        if (tag.getBounds() !=
                null) {
            ViewHelper.layoutView(tableControl, tag.getBounds(), true);
        }

    }


    /**
     * value is passed to the model's onBindRow.
     */
    private void setTableItemsCount(Command command) {
        TableControl tableControl = (TableControl) ViewRegistry.getInstance().getAt(command.target, 0);
        if (tableControl != null) {
            TableManager model = ViewHelper.getTableModel(tableControl);
            model.onBindRow(command.value);
        }
    }

    /**
     * value is passed to the model's onUnbindRow.
     */
    private void setTableVirtualItemsCount(Command command) {
        TableControl tableControl = (TableControl) ViewRegistry.getInstance().getAt(command.target, 0);
        if (tableControl != null) {
            TableManager model = ViewHelper.getTableModel(tableControl);
            model.onUnbindRow(command.value);
        }
    }

    /**
     * value and value2 come from post(type, target, index, value1, value2) for INSERT_ROWS and are
     * passed in that order; a missing table is reported and then skipped.
     */
    private void insertRows(Command command) {
        TableControl tableControl = (TableControl) ViewRegistry.getInstance().getAt(command.target, 0);
        MiscUtils.assertTrue(tableControl != null);
        if (tableControl != null) {
            TableManager model = ViewHelper.getTableModel(tableControl);
            model.insertRows(command.value, command.value2);
        }
    }

    /**
     * Same argument order and checks as insertRows, calling the model's removeRows.
     */
    private void removeRows(Command command) {
        TableControl tableControl = (TableControl) ViewRegistry.getInstance().getAt(command.target, 0);
        MiscUtils.assertTrue(tableControl != null);
        if (tableControl != null) {
            TableManager model = ViewHelper.getTableModel(tableControl);
            model.removeRows(command.value, command.value2);
        }
    }

    /**
     * The table model must be a TableRefreshController; flag is passed to its setFixed.
     */
    public void setTableIncludesFirst(Command command) {
        TableControl tableControl = (TableControl) ViewRegistry.getInstance().getAt(command.target, 0);
        if (tableControl != null) {
            TableManager model = ViewHelper.getTableModel(tableControl);
            MiscUtils.assertTrue(model instanceof TableRefreshController);
            TableRefreshController dataTableModel = (TableRefreshController) model;
            dataTableModel.setFixed(command.flag);
        }
    }

    /**
     * The model must be a TableRefreshController; flag is passed to its setHighlightMode.
     */
    public void setTableIncludesLast(Command command) {
        TableControl tableControl = (TableControl) ViewRegistry.getInstance().getAt(command.target, 0);
        if (tableControl != null) {
            TableManager model = ViewHelper.getTableModel(tableControl);
            MiscUtils.assertTrue(model instanceof TableRefreshController);
            TableRefreshController dataTableModel = (TableRefreshController) model;
            dataTableModel.setHighlightMode(command.flag);
        }
    }

    /**
     * value becomes the model's scroll position.
     */
    public void setTableTopIndex(Command command) {
        TableControl tableControl = (TableControl) ViewRegistry.getInstance().getAt(command.target, 0);
        MiscUtils.assertTrue(tableControl != null);
        if (tableControl != null) {
            TableManager model = ViewHelper.getTableModel(tableControl);
            model.setScrollPosition(command.value);
        }
    }

    /**
     * flag is passed to the model's flushPending.
     */
    public void refreshTable(Command command) {
        TableControl tableControl = (TableControl) ViewRegistry.getInstance().getAt(command.target, 0);
        MiscUtils.assertTrue(tableControl != null);
        if (tableControl != null) {
            TableManager model = ViewHelper.getTableModel(tableControl);
            model.flushPending(command.flag);
        }
    }

    /**
     * Calls the model's clearChanged.
     */
    public void invalidateTable(Command command) {
        TableControl tableControl = (TableControl) ViewRegistry.getInstance().getAt(command.target, 0);
        MiscUtils.assertTrue(tableControl != null);
        if (tableControl != null) {
            TableManager model = ViewHelper.getTableModel(tableControl);
            model.clearChanged();
        }
    }

    /**
     * Marks the row numbered by value as dirty in the model.
     */
    public void validateTableRow(Command command) {
        TableControl tableControl = (TableControl) ViewRegistry.getInstance().getAt(command.target, 0);
        MiscUtils.assertTrue(tableControl != null);
        if (tableControl != null) {
            TableManager model = ViewHelper.getTableModel(tableControl);
            model.markDirty(command.value);
        }
    }

    /**
     * No null check: the table registered at index 0 must exist.
     */
    public void setLineDivider(Command command) {
        TableControl tableControl = (TableControl) ViewRegistry.getInstance().getAt(command.target, 0);
        tableControl.setShowLineDividers(command.flag);
    }

    /**
     * value is converted to a RowHighlightStyle and set as the model's paint mode.
     */
    public void setRowHighlightingStyle(Command command) {
        TableControl tableControl = (TableControl) ViewRegistry.getInstance().getAt(command.target, 0);
        MiscUtils.assertTrue(tableControl != null);
        if (tableControl != null) {
            TableManager model = ViewHelper.getTableModel(tableControl);
            model.setPaintMode(GuiEnums.RowHighlightStyle.fromValue(command.value));
        }
    }


    /**
     * Column commands look the column up by target alone, without index, and do not check for
     * null.
     */
    public void setColumnOrgWidth(Command command) {
        TableColumn column = (TableColumn) ViewRegistry.getInstance().get(command.target);
        column.setOrgWidth(command.value);
    }

    /**
     * value becomes the column's start position.
     */
    public void setColumnStartPos(Command command) {
        TableColumn column = (TableColumn) ViewRegistry.getInstance().get(command.target);
        column.setStartPos(command.value);
    }

    /**
     * flag is passed to the column's setColumnPlacement.
     */
    public void setColumnPlacement(Command command) {
        TableColumn column = (TableColumn) ViewRegistry.getInstance().get(command.target);
        column.setColumnPlacement(command.flag);
    }

    /**
     * Writes the column's sortable field directly from flag.
     */
    public void setSortableColumn(Command command) {
        TableColumn column = (TableColumn) ViewRegistry.getInstance().get(command.target);
        column.sortable = command.flag;
    }


    /**
     * value is passed to the table adapter's setSelectedIndex.
     */
    public void setSelectionIndex(Command command) {
        View tableControl = (View) ViewRegistry.getInstance().getAt(command.target, 0);
        if (tableControl != null) {
            ViewHelper.getTableAdapter(tableControl).setSelectedIndex(command.value);
        }
    }

    /**
     * A ComboBoxControl is replaced by its item view before the check; when no item view exists,
     * nothing happens.
     */
    public void comboDropDown(Command command) {
        Object vo = ViewRegistry.getInstance().getAt(command.target, command.index);
        if(vo instanceof ComboBoxControl) {
            vo = ((ComboBoxControl) vo).findItemView();
        }
        if (vo instanceof MgComboBox) {
            ((MgComboBox) vo).performClick();
        }
    }

    public void disposeObject(Command command) {
        Object vo = ViewRegistry.getInstance().get(command.target);
        if (vo instanceof View) {
        }
    }

    /**
     * Removes the subform's children, dispatching DISPOSED for each, then releases the subform's
     * tag data and turns scrolling off.
     */
    public void removeSubformControls(Command command) {
        Object targetCtrl = ViewRegistry.getInstance().get(command.target);

        if (targetCtrl instanceof Subform) {
            Subform subform = (Subform) targetCtrl;
            // Runs from the last child down to index 1, so the child at index 0 stays, e.g. four
            // children remove 3, 2 and 1; going backwards keeps the remaining indices valid while
            // views are removed.
            for (int i = subform.getChildCount() - 1; i > 0; i--) {
                View vo = (View) subform.getChildAt(i);
                ControlEventDispatcher.dispatchEvent(ControlEventDispatcher.EventType.DISPOSED, vo, null);
                subform.removeView(vo);
            }

            // Tag data is released only after every removed child got its DISPOSED event.
            ViewHelper.getTagData(subform).release();
            ViewControl guiControl = new ViewControl(subform);

            ItemViewTag viewTag = (ItemViewTag) subform.getTag();
            viewTag.setScrollable(false);
        }
    }

    /**
     * Looked up by target alone; only radio panels react, selecting the index held in value.
     */
    public void setRadioChecked(Command command) {
        Object subformKey = ViewRegistry.getInstance().get(command.target);
        Object targetCtrl = subformKey;
        if (targetCtrl instanceof MgRadioPanel) {
            ViewHelper.setRadioSelectedIndex((MgRadioPanel) targetCtrl, command.value);
        }
    }

    /**
     * Only a Subform reacts; it is laid out again through triggerLayout.
     */
    public void triggerPlacementLayout(Command command) {
        Object vo = ViewRegistry.getInstance().getAt(command.target, command.index);
        if (vo instanceof Subform) {
            ((Subform) vo).triggerLayout();
        }
    }


    /**
     * Each list entry is a pair: element 0 is a visible index and element 1 a position, e.g. [[2,
     * 0], [0, 1]] gives visibleIndexes {2, 0} and pos {0, 1}.
     */
    private void reorderColumns(Command cmd) {
        ArrayList<Integer[]> list = cmd.reorderList;
        TableControl tableControl = (TableControl) ViewRegistry.getInstance().get(cmd.target);
        TableManager columnControl = ViewHelper.getTableModel(tableControl);
        int[] visibleIndexes = new int[list.size()];
        int[] pos = new int[list.size()];

        for (int index = 0; index < list.size(); index++) {
            visibleIndexes[index] = ((Integer[]) list.get(index))[0];
            pos[index] = ((Integer[]) list.get(index))[1];
        }

        // Both arrays are written to the table model before the column widths are rebuilt from
        // ViewHelper.getSelectedRowIds.
        ViewHelper.setSelectedRows(columnControl, visibleIndexes);
        ViewHelper.selectRows(columnControl, pos);
        tableControl.setColumnWidths(ViewHelper.getSelectedRowIds(columnControl));
    }

    private void setFormstateApplied(Command command) {

    }

    private void setSelectionMode(Command command) {
    }

    private void bringPrintPreviewFormToFront(Command command) {

    }

    /**
     * The context must be a BaseForm and menuGui non-null; the menu's events are updated for that
     * form.
     */
    public void refreshMenuActions(Command command) {
        command.menuGui.updateEvents((com.torrazo.unipaas.management.gui.BaseForm) command.context);
    }

    /**
     * A GuiControl is replaced by its item view; the resulting object must be both an IPressable
     * and a View.
     */
    private void processPressEvent(Command command) {
        Object vo = ViewRegistry.getInstance().getAt(command.target, command.index);
        if(vo instanceof GuiControl) {
            vo = ((GuiControl) vo).findItemView();
        }

        ((IPressable) vo).setPressEventPending(true);

        //simulate longclick
        ((View)vo).performLongClick();
    }

    /**
     * Only nested forms react: a top-level form ignores orientation changes, and a text that fails
     * to parse is printed and skipped.
     */
    private void setOrientation(Command command) {
        Object vo = ViewRegistry.getInstance().getAt(command.target, command.index);
        Object targetObject = ViewHelper.castToForm(vo);

        if(targetObject == null){
           targetObject = vo;
        }
        if (targetObject instanceof MyForm && !((MyForm) targetObject).isTopLevel()) {
            try {
                GuiEnums.ScreenOrientation orient = GuiEnums.ScreenOrientation.parse(command.text);
                ViewHelper.setFormOrientation((MyForm) targetObject, orient);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Focuses the form at g_FormNumber in g_Forms; the command's target is not used.
     */
    private void requestFormFocus() {
        MyForm currForm = CoreApplication.getInstance().g_Forms.get(CoreApplication.getInstance().g_FormNumber);
        currForm.requestFocus();
    }

    /**
     * A MyForm target's context must be an EmptyWindow; color1 becomes its title bar colour.
     */
    private void setTitleBarColorBackground(Command command) {
        Object currentView = ViewRegistry.getInstance().getAt(command.target, command.index);
        if(currentView instanceof  MyForm)
            ((EmptyWindow)((MyForm)currentView).getContext()).setTitleBarColor(command.color1);
    }

    /**
     * color1 becomes the EmptyWindow's title text colour.
     */
    private void setTitleBarColorForeground(Command command) {
        Object currentView = ViewRegistry.getInstance().getAt(command.target, command.index);
        if(currentView instanceof  MyForm)
            ((EmptyWindow)((MyForm)currentView).getContext()).setTitleTextColor(command.color1);
    }

    /**
     * Applies one shape property to the object at target and index, through whichever styling
     * interface it implements; objects without that interface are left unchanged.
     */
    private void applyStyleProperty(Command command, GuiEnums.ShapeProperty property) {
        // get the target control by index
        Object vo = ViewRegistry.getInstance().getAt(command.target, command.index);

        switch (property) {

            // An object can receive both calls: the colour through IBackColor, then the colour id
            // from value and a colour refresh as a GuiControl.
            case BACKGROUND_COLOR:
                if (vo instanceof IBackColor) {
                    ((IBackColor) vo).setBackColor(command.color1);
                }
                if (vo instanceof GuiControl) {
                    ((GuiControl) vo).setColorId(command.value);
                    ((GuiControl) vo).updateColors(true);
                }
                break;
            case BORDER_COLOR:
                if (vo instanceof IBorder) {
                    ((IBorder) vo).setBorderColor(command.color1);
                }
                break;
            case CORNER_RADIUS:
                if (vo instanceof ICornerRadius) {
                    ((ICornerRadius) vo).setCornerRadius(command.value);
                }
                break;
            case BORDER_WIDTH:
                if (vo instanceof IBorder) {
                    ((IBorder) vo).setBorderWidth(command.value);
                }
                break;
            case BORDER_VISIBLE:
                if (vo instanceof IBorder) {
                    ((IBorder) vo).setBorderVisible(command.flag);
                }
                break;
            case BORDER_FOCUS_COLOR:
                if (vo instanceof IBorderFocus) {
                    ((IBorderFocus) vo).setFocusColor(command.color1);
                }
                break;
            case BORDER_FOCUS_WIDTH:
                if (vo instanceof IBorderFocus) {
                    ((IBorderFocus) vo).setFocusBorderWidth(command.value);
                }
                break;
            // Gradient style reads style, which post(type, target, index, intArg) fills for
            // PROP_SET_GRADIENT_STYLE.
            case GRADIENT_STYLE:
                if (vo instanceof BackgroundOwner) {
                    GuiEnums.GradientStyle gradientStyle = GuiEnums.GradientStyle.fromValue(command.style);
                    ((BackgroundOwner) vo).getBackgroundController().setGradientType(gradientStyle);
                }
                break;
            case GRADIENT_COLOR:
                if (vo instanceof BackgroundOwner) {
                    ((BackgroundOwner) vo).getBackgroundController().setColors(command.color1, command.color2);
                }
                break;
        }
    }

    /**
     * Only value 0 does anything: it turns the date-time picker off on a text box view; other
     * values leave the picker setting as it was.
     */
    private void setUsePicker(Command command) {
        Object vo = ViewRegistry.getInstance().getAt(command.target, command.index);
        if (command.value == 0 && vo instanceof MgTextBox) {
            ((MgTextBox) vo).setUseDateTimePicker(false);
        }
    }

    /**
     * Any non-zero value enables the edit dialog and 0 disables it, for views and non-view text
     * controls alike.
     */
    private void setUseEditDialog(Command command) {
        Object vo = ViewRegistry.getInstance().getAt(command.target, command.index);
        if (vo instanceof MgTextBox) {
            ((MgTextBox) vo).setEditDialogEnabled(command.value != 0);
        } else if (vo instanceof TextBoxControl) {
            ((TextBoxControl) vo).setEditDialogEnabled(command.value != 0);
        }
    }

    /**
     * text becomes the hint of a text box view or a non-view text control.
     */
    private void setHint(Command command) {
        Object vo = ViewRegistry.getInstance().getAt(command.target, command.index);
        if (vo instanceof  MgTextBox) {
            ((MgTextBox) vo).setHint(command.text);
        } else if (vo instanceof TextBoxControl) {
            ((TextBoxControl) vo).setHint(command.text);
        }
    }

    /**
     * Only AccessibleControl implementations receive the text.
     */
    private void setAccessibilityText(Command command) {
        Object vo = ViewRegistry.getInstance().getAt(command.target, command.index);
        if (vo instanceof AccessibleControl) {
           ((AccessibleControl) vo).setAccessibilityText(command.text);
        }
    }

    private void setHintColor(Command command) {
        Object vo = ViewRegistry.getInstance().getAt(command.target, command.index);
        if (vo instanceof  MgTextBox) {
            // A null or transparent colour leaves the current hint colour; otherwise color1 is
            // converted with toArgb(..., true).
            if (command.color1!=null &&!command.color1.isTransparent()) {
                ((MgTextBox) vo).setHintTextColor(ViewHelper.toArgb(command.color1, true));
            }

        }
    }

    /**
     * Forms fade in: a 400 ms AlphaAnimation from 0 to 1 with a decelerating interpolator is
     * attached before the form is made visible.
     */
    private void setFormVisible(Command command) {
        Object vo = ViewRegistry.getInstance().getAt(command.target, command.index);
        if (vo instanceof MyForm) {
            Logger.getInstance().logDev("GuiCommandQueue::setFormVisible  setting VIEW VISIBLE");
            Animation anim = new AlphaAnimation(0.0f, 1.0f);
            anim.setInterpolator(new DecelerateInterpolator());
            anim.setDuration(400);
            ((MyForm) vo).setAnimation(anim);

            ((MyForm) vo).setVisibility(View.VISIBLE);
        }
    }

    /**
     * A TextBoxControl is replaced by its item view; otherwise the target itself must be an
     * MgTextBox, and a missing view fails on the picker call.
     */
    public void openDatePicker(Command command) {
        Object targetCtrl = ViewRegistry.getInstance().getAt(command.target, command.index);
        MgTextBox editControl;
        if(targetCtrl instanceof  TextBoxControl)
            editControl = (MgTextBox)((TextBoxControl) targetCtrl).findItemView();
        else
            editControl = (MgTextBox)targetCtrl;
        editControl.getDateTimePickerManager().showPicker(FieldValidator.getFieldType(editControl));
    }

    public void openEditDialog(Command command) {
        Object targetCtrl = ViewRegistry.getInstance().getAt(command.target, command.index);
        MgTextBox editControl;
        if(targetCtrl instanceof  TextBoxControl)
            editControl = (MgTextBox)((TextBoxControl) targetCtrl).findItemView();
        else
            editControl = (MgTextBox)targetCtrl;
        // The dialog is obtained for the originally registered object, while the field type comes
        // from the text box view.
        editControl.getEditDialogFor(targetCtrl).show(FieldValidator.getFieldType(editControl));
    }

    /**
     * Sets the soft keyboard's Next and Done actions for the text boxes listed in target, in list
     * order.
     */
    private void setGuiTabOrder(Command cmd) {
        int id = cmd.index;
        // The target is a list of ControlNode objects, and the command's index is used as the
        // registry index for each of them.
        ArrayList<?> controls = (ArrayList<?>) cmd.target;
        ArrayList<MgTextBox> textBoxes = new ArrayList<>();
        ArrayList<Integer> rowPositions = new ArrayList<>();
        for (int i=0; i < controls.size(); i++) {
            com.torrazo.richclient.control.ControlNode node = (com.torrazo.richclient.control.ControlNode)controls.get(i);
            Object targetCtrl = ViewRegistry.getInstance().getAt(node, id);
            if(targetCtrl instanceof MgTextBox) {
                textBoxes.add((MgTextBox)targetCtrl);
                rowPositions.add(node.getCurrentRow(false)); // the row the control is shown in (0 on the form)
            }
        }
        // Boxes with an explicit return key are skipped; for the others Next leads to the
        // following box on the same row, and anything else gets Done, e.g. A and B on row 0 and C
        // on row 1 give A Next to B, B Done, C Done.
        for (int i=0; i < textBoxes.size(); i++) {
            if (!textBoxes.get(i).getIsReturnKeySet()) {
                // Rows are compared with equals because the list holds boxed Integers.
                if(i < textBoxes.size()-1 && rowPositions.get(i).equals(rowPositions.get(i+1))) {
                    textBoxes.get(i).setImeOptions(EditorInfo.IME_ACTION_NEXT);
                    textBoxes.get(i).setNextFocusDownId(textBoxes.get(i + 1).getId());
                }
                else
                    textBoxes.get(i).setImeOptions(EditorInfo.IME_ACTION_DONE);
            }
        }
    }

    /**
     * The target must be an MgTabControl; stringArray gives the new layer order.
     */
    private void setTabLayerList(Command command) {
        Object vo = ViewRegistry.getInstance().getAt(command.target, command.index);
        MiscUtils.assertTrue(vo instanceof MgTabControl);
        ((MgTabControl)vo).setLayerOrder(command.stringArray);
    }

    /**
     * Applies the keyboard type named in text to a text box view, or stores it on a non-view text
     * control.
     */
    private void setKeyboard(Command command) {
        Object vo = ViewRegistry.getInstance().getAt(command.target, command.index);
        String keyType = command.text;

        if (vo instanceof MgTextBox) {
            MgTextBox editTextView = (MgTextBox) vo;
            GuiUtils.setKeyboardType(editTextView, keyType);
            // For password boxes, password mode is applied again after the keyboard type, so
            // ViewHelper.setPassword is the last call made on them.
            if(editTextView.passwordEdit)
            {
                ViewHelper.setPassword(editTextView,true);
            }
        } else if (vo instanceof TextBoxControl) {
            ((TextBoxControl) vo).setKeyboardType(keyType);
        }
    }

    private void setReturnKey(Command command) {
        Object vo = ViewRegistry.getInstance().getAt(command.target, command.index);
        String returnType = command.text;

        // "default" in any letter case leaves the return key as it is.
        if (returnType.equalsIgnoreCase("default"))
            return;

        // Only single-line text box views get the IME action.
        if ((vo instanceof MgTextBox) && (((MgTextBox) vo).isSingleLine())) {
            MgTextBox editTextView = (MgTextBox) vo;
            GuiUtils.setImeAction(editTextView, returnType);
        }
    }

    private void setKeyboardAllowSuggestions(Command command) {
        Object vo = ViewRegistry.getInstance().getAt(command.target, command.index);
        String suggestionsType = command.text;

        // Password text box views are skipped; for the others "N" in any letter case calls
        // ViewHelper.setTextBoxReadOnly with true, and other values change nothing.
        if ((vo instanceof MgTextBox) && (!((MgTextBox) vo).passwordEdit)) {
            MgTextBox editTextView = (MgTextBox) vo;
            // Non-view text controls store the setting as a boolean: true only for "N".
            if (suggestionsType.equalsIgnoreCase("N")) {
                ViewHelper.setTextBoxReadOnly(editTextView, true);
            }
        } else if (vo instanceof TextBoxControl) {
            ((TextBoxControl) vo).setSuggestionsDisabled(suggestionsType.equalsIgnoreCase("N"));
        }
    }

    /**
     * Tables take the background as header colour and the foreground as item text colour; tab
     * controls take them as back colour and fore colour.
     */
    private void setTitleColor(Command cmd, Boolean isBackgroundColor) {
        Object targetCtrl = ViewRegistry.getInstance().getAt(cmd.target, cmd.index);
        if (targetCtrl instanceof TableControl) {
            if (isBackgroundColor) {
                ((TableControl) targetCtrl).setHeaderColor(cmd.color1);
            } else {
                ((TableControl) targetCtrl).setItemTextColor(cmd.color1);
            }
        } else  if(targetCtrl instanceof MgTabControl) {
            if (isBackgroundColor) {
                ((MgTabControl)targetCtrl).setBackColor(cmd.color1);
            } else {
                ((MgTabControl)targetCtrl).applyForeColor(cmd.color1);
            }
        }
    }


    /**
     * The application filter's refreshing state is set even when no table is registered for the
     * target.
     */
    private void swipeRefreshStart(Command command) {
        CoreApplication.getInstance().getFilter().setRefreshing(true);
        TableControl tableControl = (TableControl) ViewRegistry.getInstance().getAt(command.target, 0);
        if (tableControl != null){
            tableControl.getSwipeRefreshLayout().setRefreshing(true);
        }
    }

    /**
     * Clears the filter's refreshing state first, then the table's swipe indicator when a table
     * exists.
     */
    private void viewRefreshDone(Command command) {
        CoreApplication.getInstance().getFilter().setRefreshing(false);
        TableControl tableControl = (TableControl) ViewRegistry.getInstance().getAt(command.target, 0);
        if (tableControl != null){
            tableControl.getSwipeRefreshLayout().setRefreshing(false);
        }
    }

    /**
     * Only value 1 on a table enables its swipe-refresh layout; other values leave it as it is.
     */
    private void setSwipeRefresh(Command command) {
        Object targetCtrl = ViewRegistry.getInstance().getAt(command.target, command.index);
        if (command.value == 1 && targetCtrl instanceof TableControl) {
            TableControl tableControl = (TableControl) targetCtrl;
            tableControl.getSwipeRefreshLayout().setMagicEnabled(true);
        }
    }

    /**
     * Asks the table model to refresh all items.
     */
    private void recalculateTableColors(Command command) {
        TableControl tableControl = (TableControl) ViewRegistry.getInstance().getAt(command.target, 0);
        if (tableControl != null) {
            TableManager model = ViewHelper.getTableModel(tableControl);
            model.refreshAllItems();
        }
    }

    /**
     * Asks the table model to refresh everything through refreshAll.
     */
    private void recalculateTableFonts(Command command) {
        TableControl tableControl = (TableControl) ViewRegistry.getInstance().getAt(command.target, 0);
        if (tableControl != null) {
            TableManager model = ViewHelper.getTableModel(tableControl);
            model.refreshAll();
        }
    }

    /**
     * No null check: flag is written to the table's heightLocked field.
     */
    private void setRowPlacement(Command command) {
        TableControl tableControl = (TableControl) ViewRegistry.getInstance().getAt(command.target, 0);
        tableControl.heightLocked = command.flag;
    }

    /**
     * value is written to the table's orgRowHeight field.
     */
    private void setTableOrgRowHeight(Command command) {
        TableControl tableControl = (TableControl) ViewRegistry.getInstance().getAt(command.target, 0);
        tableControl.orgRowHeight = command.value;
    }
}
