/*
 * Holds the GUI-side enumerations. Some are plain enums used by name or ordinal; most carry an int
 * code and can be turned back from that code. Each coded enum keeps a private static SparseArray
 * that its own constructor fills: as each constant is built during class initialization, it calls
 * getLookup(), which creates the table on first use, and then puts itself under its code.
 * fromValue reads that table, and any static call first triggers class initialization, which
 * builds every constant before the call proceeds. ControlProperty and ScreenOrientation parse
 * upper-cased strings with a NOVALUE fallback, TransitionAnimation maps constants to Android
 * animation resource ids, and GradientStyle maps a few constants to GradientDrawable orientations.
 */
package com.torrazo.unipaas.gui;

import android.graphics.drawable.GradientDrawable;
import android.util.SparseArray;

import com.torrazo.core.R;

/**
 * Serves only as a namespace: it declares no fields or methods of its own, only nested enums,
 * which Java makes implicitly static so they are reached as GuiEnums.X without an instance.
 */
public class GuiEnums {
	/**
	 * A two-way direction with no numeric code; its constants are compared by identity or by name.
	 */
	public enum ScrollDirection
	{
		SCROLL_FORWARD,
		SCROLL_BACKWARD;
	}
	/**
	 * Codes run 1 to 3 in declaration order. fromValue(2) gives MAXIMIZE, and fromValue(0) gives
	 * null because no constant registers 0.
	 */
	public enum WindowState
	{
		DEFAULT(1),
		MAXIMIZE(2),
		MINIMIZE(3);
		
		//	lookup table
		private static SparseArray<WindowState> lookup;
		
		//	lazily creates the reverse lookup table
		private static SparseArray<WindowState> getLookup() {
			// The table is created here rather than by a field initializer because the
			// constructors run first, during class initialization. Java forbids an enum
			// constructor from reading a non-constant static field directly. An initializer on
			// lookup would also run after all the constants and replace the filled table with an
			// empty one.
			if (lookup == null){
				// The lock is WindowState's own class object, so concurrent first calls for this
				// enum wait on one monitor.
				synchronized(WindowState.class){
					// The null test is repeated inside the lock so that a caller that waited on
					// the lock reuses the table the first caller created instead of making a
					// second one.
					if (lookup == null){
						lookup = new SparseArray<WindowState>(); 
					}
				}
			}
			return lookup; 
		}
		
	    // value associated with the enum
		private int value;
	  
	     // constructor
		private WindowState(final int value) {
	        // Each constant registers itself right after storing its code, so by the end of class
	        // initialization the table holds DEFAULT, MAXIMIZE and MINIMIZE under 1, 2 and 3.
	        this.value = value;
	        
	        //	make the value queryable...
	        getLookup().put(this.value, this);
	    }	    
	    
	    public static WindowState fromValue(int val){
			// SparseArray.get returns null for an absent key, so an unknown code gives the caller
			// null rather than an exception.
			return getLookup().get(val);
		}		
	}

	/**
	 * A plain enum with no code or lookup table. NONE is an ordinary first constant, so its
	 * ordinal is 0 and TOP's ordinal is 5.
	 */
	public enum DockPosition
	{
		NONE, 
		BOTTOM, 
		FILL, 
		LEFT, 
		RIGHT, 
		TOP;
	}
	
	
	/**
	 * A single-constant enum whose code is negative. SparseArray keys are plain ints, so -1 is
	 * stored like any other key.
	 */
	public enum SearchStatus
	{
		NOT_FOUND(-1);		
		
		//	lookup table
		private static SparseArray<SearchStatus> lookup;
		
		//	lazily creates the reverse lookup table
		private static SparseArray<SearchStatus> getLookup() {
			if (lookup == null){
				synchronized(SearchStatus.class){
					if (lookup == null){
						lookup = new SparseArray<SearchStatus>(); 
					}
				}
			}
			return lookup; 
		}
		
	    // value associated with the enum
		private int value;
	  
	     // constructor
		private SearchStatus(final int value) {
	        // Registers NOT_FOUND under -1; this is the only entry the table ever gets.
	        this.value = value;
	        
	        //	make the value queryable...
	        getLookup().put(this.value, this);
	    }
	    
	    /**
	     * Returns the code the constant was built with, so NOT_FOUND.getValue() returns -1.
	     */
	    public int getValue() {
	        return value;
	    }	    
	    
	 
	}
	
	/**
	 * Codes 1 to 4 are offset from WindowState: SHOW_MAXIMIZE is 3 while WindowState.MAXIMIZE is
	 * 2, so a code from one enum cannot be read through the other's fromValue.
	 */
	public enum WindowShowState 
	{
		SHOW_HIDE(1),
		SHOW_NORMAL(2),
		SHOW_MAXIMIZE(3),
		SHOW_MINIMIZE(4);
		
		//	lookup table
		private static SparseArray<WindowShowState> lookup;
		
		//	lazily creates the reverse lookup table
		private static SparseArray<WindowShowState> getLookup() {
			if (lookup == null){
				synchronized(WindowShowState.class){
					if (lookup == null){
						lookup = new SparseArray<WindowShowState>(); 
					}
				}
			}
			return lookup; 
		}
		
	    // value associated with the enum
		private int value;
	  
	     // constructor
		private WindowShowState(final int value) {
	        this.value = value;
	        
	        //	make the value queryable...
	        getLookup().put(this.value, this);
	    }	    
	    
	    public static WindowShowState fromValue(int val){
			// fromValue(1) gives SHOW_HIDE, fromValue(4) gives SHOW_MINIMIZE, and fromValue(5)
			// gives null.
			return getLookup().get(val);
		}		
	}
	/**
	 * Codes 1 to 3, turned from constant to code through getValue; for example,
	 * STUDIO_TBL.getValue() returns 3.
	 */
	public enum ResourceTableType
	{
		APPL_TBL(1), 
		RT_INT_TBL(2),
		STUDIO_TBL(3); 
		
		//	lookup table
		private static SparseArray<ResourceTableType> lookup;
		
		//	lazily creates the reverse lookup table
		private static SparseArray<ResourceTableType> getLookup() {
			if (lookup == null){
				synchronized(ResourceTableType.class){
					if (lookup == null){
						lookup = new SparseArray<ResourceTableType>(); 
					}
				}
			}
			return lookup; 
		}
		
	    // value associated with the enum
		private int value;
	  
	     // constructor
		private ResourceTableType(final int value) {
	        this.value = value;
	        
	        //	make the value queryable...
	        getLookup().put(this.value, this);
	    }
	    
	    public int getValue() {
	        return value;
	    }	    
	}
	/**
	 * Property keywords matched by constant name through parse. The names themselves are the
	 * accepted strings, so renaming a constant changes which input parses to it.
	 */
	public enum ControlProperty{
		CORRECTION,
		ORIENTATION,
		BORDERCOLOR,
		CORNERRADIUS,
		BORDERWIDTH, 
		BORDERFOCUSWIDTH ,
		BORDERFOCUSCOLOR,
		PICKER,
		POPUP,
		DEFAULTALIGNMENT,
		EDITDIALOG,
		ENTERANIMATION,
		EXITANIMATION,
		NAVIGATIONDRAWER,		
		HINT,
		NOVALUE,
		KEYBOARD,
		RETURNKEY,
		KEYBOARDAUTOCORRECTION,
		KEYBOARDAUTOCOMPLETE;
		;
		/**
		 * parse the str 
		 * @param aStr
		 * @return the ControlProperty that matches or NOVALUE if none was found.
		 */
		public static ControlProperty parse(String aStr)
		{
			ControlProperty res;
			try {
				// valueOf needs an exact name match, so the input is upper-cased first. "hint"
				// becomes "HINT" and yields HINT, while "Border Color" becomes "BORDER COLOR",
				// which matches no name, so valueOf throws IllegalArgumentException.
				res =  ControlProperty.valueOf(aStr.toUpperCase());
			} catch (Exception e) {
				// Any exception lands here, including the NullPointerException from calling
				// toUpperCase on a null string, so parse never throws. Null and unknown input both
				// yield NOVALUE, and so does the input "novalue", so the result cannot tell these
				// cases apart.
				res =  GuiEnums.ControlProperty.NOVALUE;
			}
			
			return res;
		}
	}
	/**
	 * Two orientations plus NOVALUE, the fallback that parse returns. NOVALUE is also a declared
	 * name, so parsing "novalue" reaches it directly.
	 */
	public enum ScreenOrientation{
		PORTRAIT,
		LANDSCAPE,
		NOVALUE;
		
		/**
		 * parse the str 
		 * @param aStr
		 * @return the ScreenOrientation that matches or NOVALUE if none was found.
		 */
		public static ScreenOrientation parse(String aStr)
		{
			ScreenOrientation res;
			
			try {
				// For example, "landscape" becomes "LANDSCAPE" and returns LANDSCAPE, while
				// "sideways" becomes "SIDEWAYS", which valueOf rejects with
				// IllegalArgumentException.
				res =  ScreenOrientation.valueOf(aStr.toUpperCase());
			} catch (Exception e) {
				// Null input also ends here, because the NullPointerException from toUpperCase is
				// an Exception.
				res = ScreenOrientation.NOVALUE;
			}
			
			return res;
		}
	}
	/**
	 * A plain enum naming shape attributes; it has no codes and no parse method, so it is
	 * identified only by name or ordinal.
	 */
	public enum ShapeProperty
	{
		BACKGROUND_COLOR,
		BORDER_COLOR,
		CORNER_RADIUS,
		BORDER_WIDTH,
		BORDER_FOCUS_WIDTH,
		BORDER_VISIBLE,
		BORDER_FOCUS_COLOR,
		GRADIENT_STYLE,
		GRADIENT_COLOR;
	}
	/**
	 * Codes 1 to 8 with a reverse lookup, plus getAnimResId, which maps a constant to an Android
	 * animation resource id or a marker value.
	 */
	public enum TransitionAnimation {
		DEFAULT(1), 
		LEFT(2),
		RIGHT(3),
		TOP(4),
		BOTTOM(5),
		FLIP(6),
		FADE(7),
		NONE(8);
		
		//lookup table
		private static SparseArray<TransitionAnimation> lookup;
		
		// lazily creates the reverse lookup table
		private static SparseArray<TransitionAnimation> getLookup() {
			if (lookup == null){
				synchronized(TransitionAnimation.class){
					if (lookup == null){
						lookup = new SparseArray<TransitionAnimation>(); 
					}
				}
			}
			return lookup; 
		}
		
		// value associated with the enum
		private int value;
	  
		// constructor
		private TransitionAnimation(final int value) {
			this.value = value;
	        
			// make the value queryable...
			getLookup().put(this.value, this);
		}
	    
	    /**
	     * fromValue(7) gives FADE, and fromValue(9) gives null.
	     */
	    public static TransitionAnimation fromValue(int val){
			return getLookup().get(val);
		}
	    //convert mg animation to android animation.
	    public static int getAnimResId(TransitionAnimation animation, boolean enter){
	    	// animId starts at 0, but every branch of both switches assigns it, so the starting
	    	// value is never what is returned. A null animation throws NullPointerException at the
	    	// switch, as any Java switch on an enum does.
	    	int animId = 0;
	    	// enter selects the enter or fade-in resources, and false selects the matching exit or
	    	// fade-out resources. For example, (LEFT, true) gives R.anim.left_enter and (LEFT,
	    	// false) gives R.anim.left_exit.
	    	if (enter)
	    		switch (animation) {
				case LEFT:
					animId = R.anim.left_enter;
					break;
				case TOP:
					animId = R.anim.top_enter;
					break;
				case RIGHT:
					animId = R.anim.right_enter;
					break;
				case BOTTOM:
					animId = R.anim.bottom_enter;
					break;
				case FADE:
					animId = R.anim.abc_fade_in;
					break;
				// DEFAULT and NONE return markers rather than resource ids: -1 for DEFAULT and 0
				// for NONE, so the two stay distinguishable.
				case DEFAULT:
					animId = -1;
					break;
				case NONE:
					animId = 0;
					break;
				// FLIP has no case of its own and falls here, so it returns -1, the same as
				// DEFAULT.
				default:
					animId = -1;
					break;
				}
	    	else{
	    		switch (animation) {
				case LEFT:
					animId = R.anim.left_exit;
					break;
				case TOP:
					animId = R.anim.top_exit;
					break;
				case RIGHT:
					animId = R.anim.right_exit;
					break;
				case BOTTOM:
					animId = R.anim.bottom_exit;
					break;
				case FADE:
					animId = R.anim.abc_fade_out;
					break;
				case DEFAULT:
					animId = -1;
					break;
				case NONE:
					animId = 0;
					break;
				// As on the enter side, FLIP falls through to -1 on exit.
				default:
					animId = -1;
					break;
				}
	    	}
	    	return animId;
	    }
	}
	/**
	 * Codes 1 to 3; fromValue(3) gives AUTO_FIT_AS_CALLED_FORM.
	 */
	public enum AutoFitMode {
		AUTO_FIT_NONE(1),
        AUTO_FIT_AS_CONTROL(2),
        AUTO_FIT_AS_CALLED_FORM(3);
		
		//	lookup table
		private static SparseArray<AutoFitMode> lookup;
		
		//	lazily creates the reverse lookup table
		private static SparseArray<AutoFitMode> getLookup() {
			if (lookup == null){
				synchronized(AutoFitMode.class){
					if (lookup == null){
						lookup = new SparseArray<AutoFitMode>(); 
					}
				}
			}
			return lookup; 
		}
		
	    // value associated with the enum
		private int value;
	  
	     // constructor
		private AutoFitMode(final int value) {
	        this.value = value;
	        
	        //	make the value queryable...
	        getLookup().put(this.value, this);
	    }
	    
	    public static AutoFitMode fromValue(int val){
			return getLookup().get(val);
		}
	}
	/**
	 * Codes 1 to 3, with BORDER_TYPE_NONE last at 3 rather than 0, so fromValue(0) gives null and
	 * not BORDER_TYPE_NONE.
	 */
	public enum BorderType {
        BORDER_TYPE_THIN (1),
        BORDER_TYPE_THICK (2),
        BORDER_TYPE_NONE (3);
        
		//	lookup table
		private static SparseArray<BorderType> lookup;
		
		//	lazily creates the reverse lookup table
		private static SparseArray<BorderType> getLookup() {
			if (lookup == null){
				synchronized(BorderType.class){
					if (lookup == null){
						lookup = new SparseArray<BorderType>(); 
					}
				}
			}
			return lookup; 
		}
		
	    // value associated with the enum
		private int value;
	  
	     // constructor
		private BorderType(final int value) {
	        this.value = value;
	        
	        //	make the value queryable...
	        getLookup().put(this.value, this);
	    }	    
	    public static BorderType fromValue(int val){
			return getLookup().get(val);
		}
	}	
	
	/**
	 * Unlike most coded enums here, the codes start at 0: fromValue(0) gives FRAMESET_STYLE_NONE
	 * and fromValue(3) gives null.
	 */
	public enum FramesetStyle {
        FRAMESET_STYLE_NONE (0),
        FRAMESET_STYLE_VERTICAL (1),
        FRAMESET_STYLE_HORIZONTAL (2);
        
		//	lookup table
		private static SparseArray<FramesetStyle> lookup;
		
		//	lazily creates the reverse lookup table
		private static SparseArray<FramesetStyle> getLookup() {
			if (lookup == null){
				synchronized(FramesetStyle.class){
					if (lookup == null){
						lookup = new SparseArray<FramesetStyle>(); 
					}
				}
			}
			return lookup; 
		}
		
	    // value associated with the enum
		private int value;
	  
	     // constructor
		private FramesetStyle(final int value) {
	        this.value = value;
	        
	        //	make the value queryable...
	        getLookup().put(this.value, this);
	    }	    
	    
	    public static FramesetStyle fromValue(int val){
			return getLookup().get(val);
		}

	    
	}
	
	/**
	 * Codes 1 to 4. The comma after the last constant is legal Java and adds no constant.
	 */
	public enum SubformType {
        CTRL_SUBFORM_PROGRAM (1), //a program in a subform container
        CTRL_SUBFORM_SUBTASK (2), //a subtask in a subform container
        CTRL_SUBFORM_FORM    (3),
        CTRL_SUBFORM_NONE    (4),
        ;//empty subform.
        
		//	lookup table
		private static SparseArray<SubformType> lookup;
		
		//	lazily creates the reverse lookup table
		private static SparseArray<SubformType> getLookup() {
			if (lookup == null){
				synchronized(SubformType.class){
					if (lookup == null){
						lookup = new SparseArray<SubformType>(); 
					}
				}
			}
			return lookup; 
		}
		
	    // value associated with the enum
		private int value;
	  
	     // constructor
		private SubformType(final int value) {
	        this.value = value;
	        
	        //	make the value queryable...
	        getLookup().put(this.value, this);
	    }	    
	    
	    public static SubformType fromValue(int val){
			return getLookup().get(val);
		}
	}	

	
	
/**
 * Codes 1 to 5 in declaration order, registered in the table by the constructor like the other
 * coded enums.
 */
public enum MenuStyle {
        
        MENU_STYLE_PULLDOWN (1),
        MENU_STYLE_CONTEXT (2),
        MENU_STYLE_TOOLBAR (3),
        MENU_STYLE_NAVIGATION_DRAWER (4),
        MENU_STYLE_ACTION_BAR (5);
        
		//	lookup table
		private static SparseArray<MenuStyle> lookup;

		//	lazily creates the reverse lookup table
		private static SparseArray<MenuStyle> getLookup() {
			if (lookup == null){
				synchronized(MenuStyle.class){
					if (lookup == null){
						lookup = new SparseArray<MenuStyle>(); 
					}
				}
			}
			return lookup; 
		}

		// value associated with the enum
		private int value;

		// constructor
		private MenuStyle(final int value) {
			this.value = value;

			//	make the value queryable...
			getLookup().put(this.value, this);
		}	    
	}
	
	/**
	 * Codes 1 and 2, readable both ways: SINGLE.getValue() is 1 and fromValue(2) is MULTIPLE.
	 */
	public enum SelectionMode {
        SINGLE (1),
        MULTIPLE (2);
		
		//	lookup table
		private static SparseArray<SelectionMode> lookup;
		
		//	lazily creates the reverse lookup table
		private static SparseArray<SelectionMode> getLookup() {
			if (lookup == null){
				synchronized(SelectionMode.class){
					if (lookup == null){
						lookup = new SparseArray<SelectionMode>(); 
					}
				}
			}
			return lookup; 
		}
		
	    // value associated with the enum
		private int value;
	  
	     // constructor
		private SelectionMode(final int value) {
	        this.value = value;
	        
	        //	make the value queryable...
	        getLookup().put(this.value, this);
	    }
	    
	    public int getValue() {
	        return value;
	    }	    
	    
	    public static SelectionMode fromValue(int val){
			return getLookup().get(val);
		}
	}
	
	
	/**
	 * A plain enum with no codes. Its only numeric identity is ordinal(), which is fixed by
	 * declaration position. Inserting a constant before others shifts the ordinal of every later
	 * one, while names and valueOf stay unchanged.
	 */
	public enum ControlCommand
	{		
		OPEN_FORM,
		CREATE_PLACEMENT_LAYOUT,
		EXECUTE_LAYOUT,
		SUSPEND_LAYOUT,
		TRIGGER_PLACEMENT_LAYOUT,
		CREATE_LABEL,
		CREATE_EDIT,
		CREATE_DATE_PICKER,
		CREATE_BUTTON,
		CREATE_COMBO_BOX,
		CREATE_LIST_BOX,
		CREATE_RADIO_CONTAINER,
		CREATE_RADIO_BUTTON,
		CREATE_IMAGE,
		CREATE_CHECK_BOX,
		CREATE_TAB,
		CREATE_TABLE,
		CREATE_COLUMN,
		CREATE_SUB_FORM,
		CREATE_BROWSER,
		CREATE_GROUP,
		CREATE_RICH_EDIT,
		CREATE_RICH_TEXT,
		CREATE_LINE,
		CREATE_DOTNET,
		DISPOSE_OBJECT,
		CREATE_FRAME_FORM,
		CREATE_CONTAINER,
		PROP_SET_TEXT,
		PROP_SET_READ_ONLY,
		PROP_SET_TEXT_SIZE_LIMIT,
		PROP_SET_ITEMS_LIST,
		PROP_SET_IMAGE_FILE_NAME,
		PROP_SET_IMAGE_DATA,
		PROP_SET_IMAGE_LIST,
		PROP_SET_DEFAULT_BUTTON,
		PROP_SET_FONT,
		PROP_SET_BACKGOUND_COLOR,
		PROP_SET_FOREGROUND_COLOR,
		PROP_SET_ALTENATING_COLOR,
		PROP_SET_COLOR_BY,
		PROP_SET_TOOLTIP,
		PROP_SET_VISIBLE,
		PROP_SET_ENABLE,
		PROP_SET_MENU_ENABLE,
		PROP_SET_VISIBLE_LINES,
		PROP_SET_WALLPAPER,
		PROP_SET_PLACEMENT,
		PROP_SET_BOUNDS,
		PROP_SET_MIN_WIDTH,
		PROP_SET_MIN_HEIGHT,
		PROP_SET_RIGHT_TO_LEFT,
		PROP_SET_CHECKED,
		PROP_SET_SELECTION,
		PROP_SET_LAYOUT_NUM_COLUMN,
		PROP_SET_LINE_VISIBLE,
		PROP_SET_RESIZABLE,
		PROP_SET_ROW_HEIGHT,
		PROP_SET_TITLE_HEIGHT,
		PROP_SET_BOTTOM_POSITION_INTERVAL,
		PROP_SET_ALLOW_REORDER,
		PROP_SET_SORTABLE_COLUMN,
		PROP_SET_COLUMN_PLACMENT,
		PROP_SET_ICON_FILE_NAME,
		SET_WINDOW_STATE,
		SET_COLUMN_ORG_WIDTH,
		SET_COLUMN_START_POS,
		SET_TABLE_ITEMS_COUNT,
		SET_TABLE_VIRTUAL_ITEMS_COUNT,
		SET_TABLE_VSCROLL_THUMB_POS,
		SET_TABLE_INCLUDES_FIRST,
		SET_TABLE_INCLUDES_LAST,
		SET_TABLE_TOP_INDEX,
		SET_SELECTION_INDEX,
		INVALIDATE_TABLE,
		REFRESH_TABLE,
		REFRESH_TMP_EDITOR,
		UPDATE_TMP_EDITOR_INDEX,
		CREATE_TABLE_ROW,
		UNDO_CREATE_TABLE_ROW,
		SET_TABLE_ROW_VISIBILITY,
		VALIDATE_TABLE_ROW,
		INSERT_ROWS,
		REMOVE_ROWS,
		CLEAR_TABLE_COLUMNS_SORT_MARK,
		PROP_SET_URL,
		PROP_SET_ROW_HIGHLIGHT_BGCOLOR,
		PROP_SET_ROW_HIGHLIGHT_FGCOLOR,
		PROP_SET_GRADIENT_COLOR,
		PROP_SET_GRADIENT_STYLE,
		SELECT_TEXT,
		MOVE_ABOVE,
		SET_FOCUS,
		WRITE_TO_MESSAGE_BOX,
		CLOSE_FORM,
		REMOVE_SUBFORM_CONTROLS,
		START_TIMER,
		STOP_TIMER,
		BEEP,
		PROP_SET_MENU,
		PROP_RESET_MENU,
		CREATE_MENU,
		REFRESH_MENU_ACTIONS,
		CREATE_MENU_ITEM,
		DELETE_MENU_ITEM,
		DELETE_MENU,
		CREATE_TOOLBAR,
		DELETE_TOOLBAR,
		CREATE_TOOLBAR_ITEM,
		DELETE_TOOLBAR_ITEM,
		CREATE_STATUS_BAR,
		PROP_SET_SB_PANE_WIDTH,
		CREATE_SB_LABEL,
		CREATE_SB_IMAGE,
		PROP_SET_AUTO_WIDE,
		CREATE_TREE,
		CREATE_TREE_NODE,
		MOVE_TREE_NODE,
		SET_EXPANDED,
		SET_CHILDREN_RETRIEVED,
		DELETE_TREE_NODE,
		CREATE_FRAME_SET,
		PROP_HORIZONTAL_PLACEMENT,
		PROP_VERTICAL_PLACEMENT,
		SHOW_TMP_EDITOR,
		PROP_SET_TRANSLATOR,
		PROP_SET_HORIZANTAL_ALIGNMENT,
		PROP_SET_VERTICAL_ALIGNMENT,
		PROP_SET_MULTILINE_WORDWRAP_SCROLL,
		PROP_SET_MULTILINE_VERTICAL_SCROLL,
		PROP_SET_MULTILINE_ALLOW_CR,
		PROP_SET_MULTILINE,
		PROP_SET_PASSWORD_EDIT,
		PROP_SET_STYLE_3D,
		PROP_SET_CHECKBOX_MAIN_STYLE,
		PROP_SET_BORDER,
		PROP_SET_MINBOX,
		PROP_SET_MAXBOX,
		PROP_SET_SYSTEM_MENU,
		PROP_SET_FORM_BORDER_STYLE,
		ORDER_MG_SPLITTER_CONTAINER_CHILDREN,
		PROP_SHOW_FULL_ROW,
		PROP_HOT_TRACK,
		PROP_SHOW_BUTTONS,
		PROP_LINES_AT_ROOT,
		PROP_SHOW_LINES,
		PROP_SHOW_SCROLLBAR,
		PROP_COLUMN_DIVIDER,
		PROP_LINE_DIVIDER,
		PROP_ROW_HIGHLITING_STYLE,
		PROP_SET_LINE_STYLE,
		PROP_SET_LINE_WIDTH,
		PROP_SET_LINE_DIRECTION,
		SET_ENV_ACCESS_TEST,
		PROP_TAB_CONTROL_SIDE,
		PROP_SET_STARTUP_POSITION,
		PROP_SET_RADIO_BUTTON_APPEARANCE,
		PROP_SET_THREE_STATE,
		PROP_SET_CHECK_BOX_CHECKED,
		PROP_SET_HOVERING_COLOR,
		PROP_SET_VISITED_COLOR,
		PROP_SET_EXPANDED_IMAGEIDX,
		PROP_SET_COLLAPSED_IMAGEIDX,
		PROP_SET_PARKED_IMAGEIDX,
		PROP_SET_PARKED_COLLAPSED_IMAGEIDX,
		PROP_SET_IMAGE_LIST_INDEXES,
		PROP_SET_TAB_SIZE_MODE,
		COMBO_DROP_DOWN,
		SET_ACTIVETE_KEYBOARD_LAYOUT,
		SET_TAG_DATA_LINK_VISITED,
		UPDATE_MENU_VISIBILITY,
		ALLOW_UPDATE,
		SET_ALIGNMENT,
		BULLET,
		INDENT,
		UNINDENT,
		CHANGE_COLOR,
		CHANGE_FONT,
		CHANGE_COLUMN_SORT_MARK,
		SET_CURRENT_CURSOR,
		SET_FRAMES_WIDTH,
		SET_FRAMES_HEIGHT,
		SET_WINDOWSTATE,
		REORDER_COLUMNS,
		RESTORE_COLUMNS,
		PROP_SET_ALLOW_DRAG,
		PROP_SET_ALLOW_DROP,
		SETDATA_FOR_DRAG,
		PERFORM_DRAGDROP,
		SET_FORMSTATE_APPLIED,
		ACTIVATE_FORM,
		SUSPEND_PAINT,
		RESUME_PAINT,
		PROP_SET_SELECTION_MODE,		
		LOCK_WINDOW_UPDATE,
		BRING_PRINT_PREVIEW_FORM_TO_FRONT,
		PROCESS_PRESS_EVENT,
		PROP_SET_ORIENTATION,
		FORM_REQUEST_FOCUS,
		PROP_SET_TITLE_BAR_COLOR_BACKGROUND,
		PROP_SET_TITLE_BAR_COLOR_FOREGROUND,
		PROP_SET_BORDER_COLOR,
		PROP_SET_CORNER_RADIUS,
		PROP_SET_BORDER_WIDTH,
		PROP_SET_BORDER_FOCUS_WIDTH,
		PROP_SET_BORDER_FOCUS_COLOR,
		PROP_USE_PICKER,
		PROP_USE_EDITDIALOG,
		PROP_HINT,
		PROP_SET_HINT_COLOR,
		PROP_SET_ROW_PLACEMENT,
		SET_TABLE_ORG_ROW_HEIGHT,
		SET_FORM_VISIBLE,
		DATE_PICKER_OPEN,
		EDIT_DIALOG_OPEN,
		SET_GUI_TAB_ORDER,
		SET_TAB_LAYER_LIST,
		PROP_SET_KEYBOARD,
		PROP_SET_RETURN_KEY,
		PROP_SET_KEYBOARD_ALLOW_SUGGESTIONS,
		PROP_SET_MOBILE_IMAGE_LIST_FILE_NAME,
		PROP_SET_TITLE_COLOR_BGCOLOR,
		PROP_SET_TITLE_COLOR_FGCOLOR,
		VIEW_REFRESH_DONE,
		PROP_SWIPE_REFRESH,
		RECALCULATE_TABLE_COLORS,
		RECALCULATE_TABLE_FONTS,
		PROP_ACCESSIBILITY_TEXT,
		SWIPE_REFRESH_START;
		
	}


	

/**
 * fromValue compares exact ints, so case matters: 'C' (67) returns MODIFIER_CTRL, while 'c' (99)
 * matches no constant and returns null.
 */
public enum KeyModifier {
        
        
        MODIFIER_ALT (65), //ascii value of 'A',
        MODIFIER_CTRL (67),//ascii value of 'C',
        MODIFIER_SHIFT (83),//ascii value of 'S',
        MODIFIER_NONE (32),//ascii value of ' ' (space)
        MODIFIER_SHIFT_CTRL (88), //ascii value of 'X',
        MODIFIER_ALT_CTRL (89),//ascii value of 'Y',
        MODIFIER_ALT_SHIFT (90);//ascii value of 'Z'
         
     
      //	lookup table
        private static SparseArray<KeyModifier> lookup;
        
        //	lazily creates the reverse lookup table
        private static SparseArray<KeyModifier> getLookup() {
                if (lookup == null){
                        synchronized(KeyModifier.class){
                                if (lookup == null){
                                        lookup = new SparseArray<KeyModifier>(); 
                                }
                        }
                }
                return lookup; 
        }
        
       // value associated with the enum
        private int value;
     
        // constructor
        private KeyModifier(final int value) {
           // The seven codes are distinct, so each constant keeps its own entry; a repeated code
           // would make SparseArray.put keep only the later constant.
           this.value = value;
           
           //       make the value queryable...
           getLookup().put(this.value, this);
       }
       
       /**
        * This is the inverse of fromValue; for example, MODIFIER_ALT_SHIFT.getValue() returns 90.
        */
       public int getValue() {
           return value;
       }                
       
       public static KeyModifier fromValue(int value){
                       return getLookup().get(value);
               }
}
	
	
/**
 * Codes 1 to 14 in declaration order; fromValue(7) gives IBEAM, and codes outside that range give
 * null.
 */
public enum CursorType {        
        ARROW (1),
        WAITCURSOR (2),
        HAND (3),
        APPSTARTING (4),
        CROSS (5),
        HELP (6),
        IBEAM (7),
        NO (8),
        SIZEALL (9),
        SIZENESW (10),
        SIZENS (11),
        SIZENWSE (12),
        SIZEWE (13),
        UPARROW (14);
        
					//	lookup table
					private static SparseArray<CursorType> lookup;
					
					//	lazily creates the reverse lookup table
					private static SparseArray<CursorType> getLookup() {
							if (lookup == null){
									synchronized(CursorType.class){
											if (lookup == null){
													lookup = new SparseArray<CursorType>(); 
											}
									}
							}
							return lookup; 
					}
					
		        // value associated with the enum
					private int value;
					
		        // constructor
					private CursorType(final int value) {
		           this.value = value;
		           
		           //       make the value queryable...
		           getLookup().put(this.value, this);
		       }
		       
		       public int getValue() {
		           return value;
		       }                
		       
					public static CursorType fromValue(int value){
							return getLookup().get(value);
					}                                       	
					
}
	
	
	/**
	 * Codes 1 to 4; fromValue(4) gives CTRL_BUTTON_TEXT_ON_IMAGE.
	 */
	public enum ButtonStyle {
		CTRL_BUTTON_PUSH (1),
		CTRL_BUTTON_IMAGE (2),
		CTRL_BUTTON_HYPERTEXT (3),
		CTRL_BUTTON_TEXT_ON_IMAGE (4);
		
		//	lookup table
		private static SparseArray<ButtonStyle> lookup;
		
		//	lazily creates the reverse lookup table
		private static SparseArray<ButtonStyle> getLookup() {
			if (lookup == null){
				synchronized(ButtonStyle.class){
					if (lookup == null){
						lookup = new SparseArray<ButtonStyle>(); 
					}
				}
			}
			return lookup; 
		}
		
	    // value associated with the enum
		private int value;
	  
	     // constructor
		private ButtonStyle(final int value) {
	        this.value = value;
	        
	        //	make the value queryable...
	        getLookup().put(this.value, this);
	    }
	    
	    public static ButtonStyle fromValue(int val){
			return getLookup().get(val);
		}
	}
	
	/**
	 * Two codes: 1 for RADIO and 2 for BUTTON. Any other code gives null from fromValue.
	 */
	public enum CheckBoxKind {
		RADIO (1),
		BUTTON (2);
		
		//	lookup table
		private static SparseArray<CheckBoxKind> lookup;
		
		//	lazily creates the reverse lookup table
		private static SparseArray<CheckBoxKind> getLookup() {
			if (lookup == null){
				synchronized(CheckBoxKind.class){
					if (lookup == null){
						lookup = new SparseArray<CheckBoxKind>(); 
					}
				}
			}
			return lookup; 
		}
		
	    // value associated with the enum
		private int value;
	  
	     // constructor
		private CheckBoxKind(final int value) {
	        this.value = value;
	        
	        //	make the value queryable...
	        getLookup().put(this.value, this);
	    }
	    
	    public static CheckBoxKind fromValue(int val){
			return getLookup().get(val);
		}
	}
	
	/**
	 * Codes 1 to 3, top to bottom. CENTER shares code 2 with HorizontalAlignment.CENTER, but the
	 * two enums keep separate tables, so each fromValue returns its own type.
	 */
	public enum VerticalAlignment {        
		TOP (1),
        CENTER (2),
        BOTTOM (3);
        
					//	lookup table
					private static SparseArray<VerticalAlignment> lookup;
					
					//	lazily creates the reverse lookup table
					private static SparseArray<VerticalAlignment> getLookup() {
							if (lookup == null){
									synchronized(VerticalAlignment.class){
											if (lookup == null){
													lookup = new SparseArray<VerticalAlignment>(); 
											}
									}
							}
							return lookup; 
					}
					
		        // value associated with the enum
					private int value;
					
		        // constructor
					private VerticalAlignment(final int value) {
		           this.value = value;
		           
		           //       make the value queryable...
		           getLookup().put(this.value, this);
		       }
		       
		       public int getValue() {
		           return value;
		       }                
		       
					public static VerticalAlignment fromValue(int value){
						return getLookup().get(value);
					}                                       	
					
	}

/**
 * fromValue(1) gives LEFT and fromValue(3) gives RIGHT, while 0 or 4 give null.
 */
public enum HorizontalAlignment {        
	LEFT (1),
    CENTER (2),
    RIGHT (3);
    
				//	lookup table
				private static SparseArray<HorizontalAlignment> lookup;
				
				//	lazily creates the reverse lookup table
				private static SparseArray<HorizontalAlignment> getLookup() {
						if (lookup == null){
								synchronized(HorizontalAlignment.class){
										if (lookup == null){
												lookup = new SparseArray<HorizontalAlignment>(); 
										}
								}
						}
						return lookup; 
				}
				
	        // value associated with the enum
				private int value;
				
	        // constructor
				private HorizontalAlignment(final int value) {
	           this.value = value;
	           
	           //       make the value queryable...
	           getLookup().put(this.value, this);
	       }
	       
	       public int getValue() {
	           return value;
	       }                
	       
				public static HorizontalAlignment fromValue(int value){
					return getLookup().get(value);
				}                                       	
				
}	
	

	/**
	 * The codes are neither contiguous nor in declaration order: CTRL_TYPE_TABLE is 65 while
	 * CTRL_TYPE_BUTTON, declared first, is 66, and the status-bar codes 49 to 51 sit well below
	 * the rest. fromValue(1) therefore gives null. A new constant needs a code no other constant
	 * uses, because SparseArray.put replaces an existing key.
	 */
	public enum ControlType
	{
		CTRL_TYPE_BUTTON (66),
		CTRL_TYPE_CHECKBOX (67),
		CTRL_TYPE_RADIO (82),
		CTRL_TYPE_COMBO (68),
		CTRL_TYPE_LIST (69),
		CTRL_TYPE_TEXT (84),
		CTRL_TYPE_GROUP (71),
		CTRL_TYPE_TAB (74),
		CTRL_TYPE_TABLE (65),
		CTRL_TYPE_COLUMN (75),
		CTRL_TYPE_LABEL (76),
		CTRL_TYPE_IMAGE (73),
		CTRL_TYPE_SUBFORM (70),
		CTRL_TYPE_BROWSER (87),
		CTRL_TYPE_STATUS_BAR (49),
		CTRL_TYPE_SB_LABEL (50),
		CTRL_TYPE_SB_IMAGE (51),
		CTRL_TYPE_TREE (78),
		CTRL_TYPE_FRAME_SET (80),
		CTRL_TYPE_CONTAINER (81),
		CTRL_TYPE_FRAME_FORM (85),
		CTRL_TYPE_RICH_EDIT (83),
		CTRL_TYPE_RICH_TEXT (86),
		CTRL_TYPE_LINE (88),
		CTRL_TYPE_DOTNET (89);
		
	     //	lookup table
		private static SparseArray<ControlType> lookup;
		
		//	lazily creates the reverse lookup table
		private static SparseArray<ControlType> getLookup() {
			// The table is created on the first constructor call, CTRL_TYPE_BUTTON's, while the
			// enum class is still being initialized.
			if (lookup == null){
				synchronized(ControlType.class){
					if (lookup == null){
						lookup = new SparseArray<ControlType>(); 
					}
				}
			}
			return lookup; 
		}
		
	    // value associated with the enum
		private int value;
	  
	     // constructor
		private ControlType(final int value) {
	        // Registration follows declaration order. Since all 25 codes differ, the table ends up
	        // with 25 entries, one for each constant.
	        this.value = value;
	        
	        //	make the value queryable...
	        getLookup().put(this.value, this);
	    }
	    
	    public static ControlType fromValue(int val){
			return getLookup().get(val);
		}
	}

	/**
	 * Codes 1 to 11 run in order and then jump to 97 and 98, so fromValue(12) through
	 * fromValue(96) give null.
	 */
	public enum WindowType
   {
       DEFAULT (1),
       SDI (2),
       CHILD_WINDOW (3),
       SPLITTER_CHILD_WINDOW (4),
       FLOATING (5),
       MODAL (6),
       APPLICATION_MODAL (7),
       TOOL (8),
       FIT_TO_MDI (9),
       MDI_CHILD (10),
       MDI_FRAME (11),
       LOGON_APPLICATION_WINDOW (97),
       TK_DOCK_CHILD (98);
       
       private int val;

       /**
        * This field has no initializer, so its position relative to val and getLookup does not
        * matter; it stays null until the first constructor calls getLookup.
        */
       private static SparseArray<WindowType> lookup;

       // constructor
       private WindowType(final int value) {
           // Calls getLookup, which is declared below; methods can be called regardless of their
           // textual position.
           this.val = value;
           
           //       make the value queryable...
           getLookup().put(this.val, this);
       }
       
       private static SparseArray<WindowType> getLookup() {
           if (lookup == null) {
               synchronized (WindowType.class) {
                   if (lookup == null) {
                       lookup = new SparseArray<WindowType>();
                   }
               }
           }
           return lookup;
       }
       
       public int getValue() {
           return val;
       }
       
       /**
        * fromValue(97) gives LOGON_APPLICATION_WINDOW, and fromValue(11) gives MDI_FRAME.
        */
       public static WindowType fromValue(int val) {
           return getLookup().get(val);
       }
   }
	
	/**
	 * Codes 1 to 6, readable both ways; WIN_POS_DEFAULT.getValue() is 2, and fromValue(6) gives
	 * WIN_POS_WINDOWS_DEFAULT_LOCATION.
	 */
	public enum WindowPosition
	{
		WIN_POS_CUSTOMIZED (1),
		WIN_POS_DEFAULT (2),
		WIN_POS_CENTERED_TO_PARENT (3),
		WIN_POS_CENTERED_TO_MAGIC (4),
		WIN_POS_CENTERED_TO_DESKTOP (5),
		WIN_POS_WINDOWS_DEFAULT_LOCATION (6);
		
		//	lookup table
		private static SparseArray<WindowPosition> lookup;
		
		//	lazily creates the reverse lookup table
		private static SparseArray<WindowPosition> getLookup() {
			if (lookup == null){
				synchronized(WindowPosition.class){
					if (lookup == null){
						lookup = new SparseArray<WindowPosition>(); 
					}
				}
			}
			return lookup; 
		}
		
	    // value associated with the enum
		private int value;
	  
	     // constructor
		private WindowPosition(final int value) {
	        this.value = value;
	        
	        //	make the value queryable...
	        getLookup().put(this.value, this);
	    }
	    
	    public int getValue() {
	        return value;
	    }
	    
	    public static WindowPosition fromValue(int val){
			return getLookup().get(val);
		}
	}
	/**
	 * Codes 1 to 7, where 1 is FORM_BORDER_STYLE_NONE. getValue turns a constant into its code.
	 */
	public enum FormBorderStyle {
   
	   FORM_BORDER_STYLE_NONE (1),
	   FORM_BORDER_STYLE_FIXED_SINGLE (2),
	   FORM_BORDER_STYLE_FIXED_3D (3),
	   FORM_BORDER_STYLE_FIXED_DIALOG (4),
	   FORM_BORDER_STYLE_SIZABLE (5),
	   FORM_BORDER_STYLE_FIXED_TOOL_WINDOW (6),
	   FORM_BORDER_STYLE_SIZABLE_TOOL_WINDOW (7);
	   
	   
	   //	lookup table
	   private static SparseArray<FormBorderStyle> lookup;
	   
	   //	lazily creates the reverse lookup table
	   private static SparseArray<FormBorderStyle> getLookup() {
	           if (lookup == null){
	                   synchronized(FormBorderStyle.class){
	                           if (lookup == null){
	                                   lookup = new SparseArray<FormBorderStyle>(); 
	                           }
	                   }
	           }
	           return lookup; 
	   }
	   
	   
	   // value associated with the enum
	    private int value;
	 
	    // constructor
	    private FormBorderStyle(final int value) {
	      this.value = value;
	      
	      //       make the value queryable...
	      getLookup().put(this.value, this);
	  }
	  
	  public int getValue() {
	      return value;
	  }                
	  
	  }
	
	/**
	 * Codes 1 to 4; fromValue(3) gives CHECKBOX_MAIN_STYLE_SWITCH.
	 */
	public enum CheckBoxStyle {
		CHECKBOX_MAIN_STYLE_BOX (1),
		CHECKBOX_MAIN_STYLE_BUTTON (2),
		CHECKBOX_MAIN_STYLE_SWITCH (3),
		CHECKBOX_MAIN_STYLE_TWO_STATE_BUTTON (4);
		
		//	lookup table
		private static SparseArray<CheckBoxStyle> lookup;
		
		//	lazily creates the reverse lookup table
		private static SparseArray<CheckBoxStyle> getLookup() {
			if (lookup == null){
				synchronized(CheckBoxStyle.class){
					if (lookup == null){
						lookup = new SparseArray<CheckBoxStyle>(); 
					}
				}
			}
			return lookup; 
		}
		
	    // value associated with the enum
		private int value;
	  
	     // constructor
		private CheckBoxStyle(final int value) {
	        this.value = value;
	        
	        
	        //	make the value queryable...
	        getLookup().put(this.value, this);
	    }
	  
	    public int getValue() {
	        return value;
	    }	    
	    
	    public static CheckBoxStyle fromValue(int val){
			return getLookup().get(val);
		}                                   
	    
	}
/**
 * Two codes: 1 for COLUMN and 2 for TABLE.
 */
public enum ItemScope {
	COLUMN (1),
	TABLE (2);
	
	
	//	lookup table
	private static SparseArray<ItemScope> lookup;
	
	//	lazily creates the reverse lookup table
	private static SparseArray<ItemScope> getLookup() {
		if (lookup == null){
			synchronized(ItemScope.class){
				if (lookup == null){
					lookup = new SparseArray<ItemScope>(); 
				}
			}
		}
		return lookup; 
	}
	
	
	// value associated with the enum
	private int value;
	
	// constructor
	private ItemScope(final int value) {
		this.value = value;
		
		//       make the value queryable...
		getLookup().put(this.value, this);
	}
	
	public static ItemScope fromValue(int val){
		return getLookup().get(val);
	}                
	
}
	
	/**
	 * Codes 1 to 7; fromValue(7) gives CTRL_DIM_NO_BORDER, and fromValue(0) gives null.
	 */
	public enum ControlDimension {
		CTRL_DIM_2D (1),
		CTRL_DIM_3D (2),
		CTRL_DIM_3D_SUNKEN (3),
		CTRL_DIM_WINDOWS_3D (4),
		CTRL_DIM_WINDOWS (5),
		CTRL_DIM_EMBOSS (6),
		CTRL_DIM_NO_BORDER (7);
		
		private static SparseArray<ControlDimension> lookup;
		
		/**
		 * This is the same lazy table as in the other coded enums; CTRL_DIM_2D's constructor is
		 * the first to call it.
		 */
		private static SparseArray<ControlDimension> getLookup() {
			if (lookup == null){
				synchronized(ControlDimension.class){
					if (lookup == null){
						lookup = new SparseArray<ControlDimension>(); 
					}
				}
			}
			return lookup; 
		}
		
	    // value associated with the enum
		private int value;
	  
	     // constructor
		private ControlDimension(final int value) {
	        this.value = value;
	        
	        //	make the value queryable...
	        getLookup().put(this.value, this);
	    }
	    
	    public static ControlDimension fromValue(int val){
	    	return getLookup().get(val);
		}
	}

	/**
	 * Codes 1 to 16. NONE is 1, so fromValue(0) gives null rather than NONE.
	 */
	public enum GradientStyle {
		NONE (1),
		HORIZONTAL (2),
		HORIZONTAL_SYMMETRIC (3),
		HORIZONTAL_WIDE (4),
		VERTICAL (5),
		VERTICAL_SYMMETRIC (6),
		VERTICAL_WIDE (7),
		DIAGONAL_LEFT (8),
		DIAGONAL_LEFT_SYMMETRIC (9),
		DIAGONAL_RIGHT (10),
		DIAGONAL_RIGHT_SYMMETRIC (11),
		CORNER_TOP_LEFT (12),
		CORNER_TOP_RIGHT (13),
		CORNER_BOTTOM_LEFT (14),
		CORNER_BOTTOM_RIGHT (15),
		CENTER (16);
	
		private static SparseArray<GradientStyle> lookup;
		
		private static SparseArray<GradientStyle> getLookup() {
			if (lookup == null){
				synchronized(GradientStyle.class){
					if (lookup == null){
						lookup = new SparseArray<GradientStyle>(); 
					}
				}
			}
			return lookup; 
		}
		
	    // value associated with the enum
		private int value;
	  
	     // constructor
		private GradientStyle(final int value) {
	        this.value = value;
	        
	        //	make the value queryable...
	        getLookup().put(this.value, this);
	    }
	    
	    public static GradientStyle fromValue(int val){
	    	return getLookup().get(val);
		}
	    
		// only the simple linear styles map to an orientation; others give null
		public static GradientDrawable.Orientation toOrientation(GradientStyle gradientStyle){
	    	// Starts as null and stays null unless one of the four cases below matches. A null
	    	// gradientStyle throws NullPointerException at the switch.
	    	GradientDrawable.Orientation orientation = null;
	    	switch (gradientStyle) {
			// HORIZONTAL maps to TOP_BOTTOM and VERTICAL to LEFT_RIGHT, so a HORIZONTAL style
			// shades from top to bottom, giving bands of equal color that lie horizontally.
			case HORIZONTAL:
				orientation = GradientDrawable.Orientation.TOP_BOTTOM;
				break;
			case VERTICAL:
				orientation = GradientDrawable.Orientation.LEFT_RIGHT;
				break;
			case DIAGONAL_LEFT:
				orientation = GradientDrawable.Orientation.TL_BR;
				break;
			case DIAGONAL_RIGHT:
				orientation = GradientDrawable.Orientation.TR_BL;
				break;
			// For example, fromValue(3) gives HORIZONTAL_SYMMETRIC, and passing that here reaches
			// this branch and returns null, as NONE and the wide, corner and center styles do.
			default:
				break;
			}
	    	
	    	return orientation;
	    	
	    }

	}
	
	
/**
 * Codes 1 to 5; fromValue(5) gives CTRL_IMAGE_STYLE_DISTORTED.
 */
public enum ImageStyle {
		
		CTRL_IMAGE_STYLE_TILED (1),
		CTRL_IMAGE_STYLE_COPIED (2),
		CTRL_IMAGE_STYLE_SCALE_FIT (3),
		CTRL_IMAGE_STYLE_SCALE_FILL (4),
		CTRL_IMAGE_STYLE_DISTORTED (5);
		
		private static SparseArray<ImageStyle> lookup;
		
		private static SparseArray<ImageStyle> getLookup() {
			if (lookup == null){
				synchronized(ImageStyle.class){
					if (lookup == null){
						lookup = new SparseArray<ImageStyle>(); 
					}
				}
			}
			return lookup; 
		}
		
		// value associated with the enum
		private int value;
		  
		// constructor
		private ImageStyle(final int value) {
			this.value = value;
			        
			//	make the value queryable...
			getLookup().put(this.value, this);
		}
		    
		public static ImageStyle fromValue(int val){
		    return getLookup().get(val);
		}
	}
	/**
	 * Codes 1 to 3, read through getValue; for example, MARK_SELECTION_TEXT.getValue() is 3.
	 */
	public enum TextSelectionAction {
		MARK_ALL_TEXT (1), 		
	    UNMARK_ALL_TEXT (2),		
		MARK_SELECTION_TEXT (3);
		
		private static SparseArray<TextSelectionAction> lookup;
		
		private static SparseArray<TextSelectionAction> getLookup() {
			if (lookup == null){
				synchronized(TextSelectionAction.class){
					if (lookup == null){
						lookup = new SparseArray<TextSelectionAction>(); 
					}
				}
			}
			return lookup; 
		}
		
	    // value associated with the enum
		private int value;
	  
	     // constructor
		private TextSelectionAction(final int value) {
	        this.value = value;
	        
	        //	make the value queryable...
	        getLookup().put(this.value, this);
	    }
	    
	    public int getValue() {
	        return value;
	    }	    
	 
	}
	/**
	 * Codes 1 to 3, read through getValue; for example, HORIZONTAL_SCROLL_BAR_WORD_WRAP.getValue()
	 * is 3.
	 */
	public enum ScrollBarMode {	    	
		HORIZONTAL_SCROLL_BAR_YES (1),			
	    HORIZONTAL_SCROLL_BAR_NO (2),
	    HORIZONTAL_SCROLL_BAR_WORD_WRAP (3);
		
		private static SparseArray<ScrollBarMode> lookup;
		
		private static SparseArray<ScrollBarMode> getLookup() {
			if (lookup == null){
				synchronized(ScrollBarMode.class){
					if (lookup == null){
						lookup = new SparseArray<ScrollBarMode>(); 
					}
				}
			}
			return lookup; 
		}
		
	    // value associated with the enum
		private int value;
	  
	     // constructor
		private ScrollBarMode(final int value) {
	        this.value = value;
	        
	        //	make the value queryable...
	        getLookup().put(this.value, this);
	    }
	    
	    public int getValue() {
	        return value;
	    }	    
	 
	}

/**
 * CHECKED here has code 1, while CheckState.CHECKED has code 2. The two enums keep unrelated
 * tables and cannot be converted into each other by code.
 */
public enum MenuItemState {	    	
	CHECKED (1),			
   DISABLED (2),
   NORMAL (3);
	
	private static SparseArray<MenuItemState> lookup;
	
	private static SparseArray<MenuItemState> getLookup() {
		if (lookup == null){
			synchronized(CheckState.class){
				if (lookup == null){
					lookup = new SparseArray<MenuItemState>(); 
				}
			}
		}
		return lookup; 
	}
	
   // value associated with the enum
	private int value;
  
    // constructor
	private MenuItemState(final int value) {
       this.value = value;
       
       //	make the value queryable...
       getLookup().put(this.value, this);
   } 
   
}       
	/**
	 * Codes 1 to 3, readable both ways: UNCHECKED.getValue() is 1, and fromValue(3) gives
	 * INDETERMINATE.
	 */
	public enum CheckState { 
		UNCHECKED (1),
		CHECKED (2),
		INDETERMINATE (3);
		
		private static SparseArray<CheckState> lookup;
		
		private static SparseArray<CheckState> getLookup() {
			if (lookup == null){
				synchronized(CheckState.class){
					if (lookup == null){
						lookup = new SparseArray<CheckState>(); 
					}
				}
			}
			return lookup; 
		}
		
	    // value associated with the enum
		private int value;
	  
	     // constructor
		private CheckState(final int value) {
	        this.value = value;
	        
	        //	make the value queryable...
	        getLookup().put(this.value, this);
	    }
	    
	    public int getValue() {
	        return value;
	    }	    
	    
	    public static CheckState fromValue(int val){
			return getLookup().get(val);
		}
	}

	

	/**
	 * Codes 1 and 2: ASC.getValue() is 1 and DES.getValue() is 2.
	 */
	public enum SortOrder {              
	    ASC (1),
	    DES (2);
	
		//	lookup table
		private static SparseArray<SortOrder> lookup;
		
		//	lazily creates the reverse lookup table
		private static SparseArray<SortOrder> getLookup() {
			if (lookup == null){
				synchronized(SortOrder.class){
					if (lookup == null){
						lookup = new SparseArray<SortOrder>(); 
					}
				}
			}
			return lookup; 
		}
		
	    // value associated with the enum
		private int value;
	  
	     // constructor
		private SortOrder(final int value) {
	        this.value = value;
	        
	        //	make the value queryable...
	        getLookup().put(this.value, this);
	    }
	    
	    public int getValue() {
	        return value;
	    }	    
	    
		}


	/**
	 * Codes 1 to 5 in declaration order; fromValue(1) gives NORMAL and fromValue(4) gives DASHDOT.
	 */
	public enum LineStyle {
	    NORMAL (1),
	    DASH (2),
	    DOT (3),
	    DASHDOT (4),
	    DASHDOTDOT (5);
		
					//	lookup table
					private static SparseArray<LineStyle> lookup;
					
					//	lazily creates the reverse lookup table
					private static SparseArray<LineStyle> getLookup() {
							if (lookup == null){
									synchronized(LineStyle.class){
											if (lookup == null){
													lookup = new SparseArray<LineStyle>(); 
											}
									}
							}
							return lookup; 
					}
					
		        // value associated with the enum
					private int value;
					
		        // constructor
					private LineStyle(final int value) {
		           this.value = value;
		           
		           //       make the value queryable...
		           getLookup().put(this.value, this);
		       }			  		  

				public static LineStyle fromValue(int value){
						return getLookup().get(value);
				}
		}
		
		
    /**
     * A nested enum is static whether or not it is declared so. The constants use mixed case, so
     * their exact names are None and RowHeight, with codes 1 and 2.
     */
    public static enum RowSizeMode  {          
    	None(1),
    	RowHeight(2);
        
			//	lookup table
			private static SparseArray<RowSizeMode> lookup;
		    
			//	lazily creates the reverse lookup table
			private static SparseArray<RowSizeMode> getLookup() {
					if (lookup == null){
							synchronized(RowSizeMode.class){
									if (lookup == null){
											lookup = new SparseArray<RowSizeMode>(); 
									}
							}
					}
					return lookup; 
			}
			
		    // value associated with the enum
			private int value;
		  
		     // constructor
			private RowSizeMode(final int value) {
		        this.value = value;
		        
		        //	make the value queryable...
		        getLookup().put(this.value, this);
		    }
		    

		    public static RowSizeMode fromValue(int value){
		                    return getLookup().get(value);
		    }                                       
    } 
	
	/**
	 * Codes 1 to 4; fromValue(1) gives HIGHLIGHT_NONE and fromValue(4) gives
	 * HIGHLIGHT_BACKGROUND_CONTROLS.
	 */
	public enum RowHighlightStyle  {  

		HIGHLIGHT_NONE (1),				
	    HIGHLIGHT_FRAME (2),	
	     HIGHLIGHT_BACKGROUND (3),	
	     HIGHLIGHT_BACKGROUND_CONTROLS (4)	;
        
			//	lookup table
			private static SparseArray<RowHighlightStyle> lookup;
		    
			// lazily creates the reverse lookup table
			private static SparseArray<RowHighlightStyle> getLookup() {
					if (lookup == null){
							synchronized(RowHighlightStyle.class){
									if (lookup == null){
											lookup = new SparseArray<RowHighlightStyle>(); 
									}
							}
					}
					return lookup; 
			}
			
		    // value associated with the enum
			private int value;
		  
		     // constructor
			private RowHighlightStyle(final int value) {
		        this.value = value;
		        
		        //	make the value queryable...
		        getLookup().put(this.value, this);
		    }
		    

		    public static RowHighlightStyle fromValue(int value){
		                    return getLookup().get(value);
		    }                                       
    } 

	/**
	 * Codes 1 to 4; fromValue(4) gives PIXELS, and fromValue(5) gives null.
	 */
	public enum MeasureUnit {
    	 DIALOG_UNITS (1),         ///< Dialog units
    	 MILLIMETERS (2),          ///< Millimeters units
    	 INCHES (3),               ///< Inches units
    	 PIXELS (4);               ///< Pixel units
	
		
	     //	lookup table
		private static SparseArray<MeasureUnit> lookup;
		
		//	lazily creates the reverse lookup table
		private static SparseArray<MeasureUnit> getLookup() {
			if (lookup == null){
				synchronized(MeasureUnit.class){
					if (lookup == null){
						lookup = new SparseArray<MeasureUnit>(); 
					}
				}
			}
			return lookup; 
		}
		
	    // value associated with the enum
		private int value;
	  
	     // constructor
		private MeasureUnit(final int value) {
	        this.value = value;
	        
	        //	make the value queryable...
	        getLookup().put(this.value, this);
	    }
	    
	    public static MeasureUnit fromValue(int val){
			return getLookup().get(val);
		}
	    
	}

}
