package com.torrazo.richclient.control;

import com.torrazo.support.FieldTypes.FieldType;
import com.torrazo.support.MiscUtils;
import com.torrazo.unipaas.gui.GuiEnums.ButtonStyle;
import com.torrazo.unipaas.gui.GuiEnums.CheckBoxKind;
import com.torrazo.unipaas.gui.GuiEnums.CheckBoxStyle;
import com.torrazo.unipaas.gui.GuiEnums.ControlType;
import com.torrazo.unipaas.gui.GuiEnums.ControlCommand;
import com.torrazo.unipaas.management.gui.ControlProperty;

/**
 * Every "control" in the GUI is an instance of this class or its derivatives. It is supposed to hold properties that are of
 * common interest to all types.<br> Types of controls include<br> GUI-controls (e.g., a button or an edit-field)<br> GUI-column
 * (e.g., a single column in a table) <br> statusBar<br> container<br> etc.<br><br>
 */

public abstract class Control {

	/**
	 * Type of the control. Can be set only once, while it still has its initial value.
	 */
	private ControlType controlType;

	private String controlName;
	/**
	 * Protected so derived controls can assign it. It is NONE until they do.
	 */
	protected FieldType dataType;
	
	/** Type of button: regular, image, hypertext */
	private ButtonStyle buttonType;
	
	/** Indexed state of the control */
	private boolean indexed;
	
	/** Index of the control, in range [{@link Integer#MIN_VALUE}, {@link Integer#MAX_VALUE}]<br>
	 *  {@link Integer#MIN_VALUE} indicates a simple control to which {@code _0} should be added. */
	private int index;
	
	/** Radio button kind of the control */
	private CheckBoxKind radioStyle;
	
	/** Checkbox style */
	private CheckBoxStyle checkboxStyle;

	/** Enabled state of the control */
	private boolean enabled = true;
	
	/** Parent of the control */
	private ControlParent parent;

	/**
	 * Starts with the type from value 0, which setControlType treats as "not set yet", so the type
	 * can be assigned once afterwards.
	 */
	public Control() {
		this.controlType = ControlType.fromValue(0);
		this.dataType = FieldType.NONE;
	}

	/**
	 * Gets the control type.
	 * @return The control type.
	 */
	public final ControlType getControlType() {
		return controlType;
	}

	/**
	 * Sets the control type.
	 * @param controlType Control type to set.
	 */
	public final void setControlType(ControlType controlType) {
		// Only the first assignment counts. A later call leaves the type unchanged and raises the
		// assertion. Assigning the value-0 type itself keeps the control open to another
		// assignment.
		if (this.controlType == ControlType.fromValue(0))
			this.controlType = controlType;
		else
			MiscUtils.assertTrue(false);
	}
	
	/** @return the data type of the control. */
	public final FieldType getDataType() {
		return dataType;
	}
	
	/** @return the button type. */
	public final ButtonStyle getButtonType() {
		return buttonType;
	}

	/** @param buttonType Button type to set. */
	public final void setButtonType(ButtonStyle buttonType) {
		this.buttonType = buttonType;
	}
	
	/** @return True if the control is indexed */
	public final boolean isIndexed() {
		return this.indexed;
	}

	/** Set the indexed property of the control */
	public final void setIndexed(boolean indexed) {
		this.indexed = indexed;
	}

	/** @return the index of the control (in range [Integer.MIN_VALUE..Integer.MAX_VALUE]) */
	public final int getIndex() {
		return this.index;
	}

	/**
	 * Set the index of the control<br>
	 * Index 	Meaning<br>
	 * Integer.MIN_VALUE 	No special index, name concatenated with '_0'<br> 
	 * otherwise            name concatenated with '_[index]'
	 */
	public final void setIndex(int index) {
		this.index = index;
	}
		
	/**
	 * Sets the checkbox style
	 * @param checkboxStyle Checkbox style to set.
	 */
	public final void setCheckboxStyle(CheckBoxStyle checkboxStyle) {
		this.checkboxStyle = checkboxStyle;
	}

	/** Sets the radio style */
	public final void setRadioStyle(CheckBoxKind radioStyle) {
		this.radioStyle = radioStyle;
	}

	/**
	 * @return True if the control is enabled.
	 */
	public final boolean isEnabled() {
		return enabled;
	}

	/**
	 * Sets the enabled state of the control.
	 * @param enabled New enabled state.
	 */
	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Gets the control's name.
	 * @return The control's name
	 */
	public final String getControlName() {
		return controlName;
	}

	/**
	 * Sets the control's name
	 * @param controlName Name to set
	 */
	public final void setControlName(String controlName) {
		this.controlName = controlName;
	}

	/**
	 * Sets the control's parent.
	 * @param parent Parent to set.
	 */
	public final void setParent(ControlParent parent) {
		this.parent = parent;
	}

	public boolean isContainer() {
		return controlType == ControlType.CTRL_TYPE_CONTAINER;
	}

	/**
	 * The plain container type is not included here; isContainer covers it on its own.
	 */
	public boolean isContainerLike() {
		return (controlType == ControlType.CTRL_TYPE_GROUP 
				|| controlType == ControlType.CTRL_TYPE_TABLE
				|| controlType == ControlType.CTRL_TYPE_COLUMN 
				|| controlType == ControlType.CTRL_TYPE_STATUS_BAR
				|| controlType == ControlType.CTRL_TYPE_SB_IMAGE
				|| controlType == ControlType.CTRL_TYPE_SB_LABEL
				|| controlType == ControlType.CTRL_TYPE_LINE
				);
	}

	public boolean isFrameForm() {
		return controlType == ControlType.CTRL_TYPE_FRAME_FORM;
	}

	public boolean isTable() {
		return controlType == ControlType.CTRL_TYPE_TABLE;
	}

	public boolean isTab() {
		return controlType == ControlType.CTRL_TYPE_TAB;
	}

	public boolean isLine() {
		return controlType == ControlType.CTRL_TYPE_LINE;
	}
	
	public boolean isDotnet() {
		return controlType == ControlType.CTRL_TYPE_DOTNET;
	}
	
	public boolean isTree() {
		return controlType == ControlType.CTRL_TYPE_TREE;
	}

	public boolean isTreeOrText() {
		return controlType == ControlType.CTRL_TYPE_TREE || controlType == ControlType.CTRL_TYPE_TEXT;
	}

	public boolean isRichEdit() {
		return controlType == ControlType.CTRL_TYPE_RICH_EDIT;
	}

	public boolean isImage() {
		return controlType == ControlType.CTRL_TYPE_IMAGE;
	}

	public boolean isSubform() {
		return controlType == ControlType.CTRL_TYPE_SUBFORM;
	}

	public boolean isRadio() {
		return controlType == ControlType.CTRL_TYPE_RADIO;
	}

	public boolean isCombo() {
		return controlType == ControlType.CTRL_TYPE_COMBO;
	}

	public boolean isList() {
		return controlType == ControlType.CTRL_TYPE_LIST;
	}

	public boolean isButton() {
		return controlType == ControlType.CTRL_TYPE_BUTTON;
	}

	public boolean isLabel() {
		return controlType == ControlType.CTRL_TYPE_LABEL;
	}

	public boolean isGroup() {
		return controlType == ControlType.CTRL_TYPE_GROUP;
	}

	public boolean isFrameSet() {
		return controlType == ControlType.CTRL_TYPE_FRAME_SET;
	}
	
	public boolean isRichText(){
		return controlType == ControlType.CTRL_TYPE_RICH_TEXT;
	}
	
	public boolean isComboOrList() {
		return controlType == ControlType.CTRL_TYPE_COMBO || controlType == ControlType.CTRL_TYPE_LIST;
	}

	public boolean hasItems() {
		return isComboOrList() || controlType == ControlType.CTRL_TYPE_TAB || controlType == ControlType.CTRL_TYPE_RADIO;
	}

	public boolean isText() {
		return controlType == ControlType.CTRL_TYPE_TEXT;
	}

	public boolean isBrowser() {
		return controlType == ControlType.CTRL_TYPE_BROWSER;
	}

	public boolean isCheckbox() {
		return controlType == ControlType.CTRL_TYPE_CHECKBOX;
	}

	public boolean isColumn() {
		return controlType == ControlType.CTRL_TYPE_COLUMN;
	}
	
	/**
	 * @return True if control is a tab, combo-box, list-box or radio-button.
	 */
	public boolean isSelectionControl() {
		// These are the same four types that hasItems accepts.
		switch (controlType) {
			case CTRL_TYPE_TAB: 
			case CTRL_TYPE_COMBO:
			case CTRL_TYPE_LIST: 
			case CTRL_TYPE_RADIO:
				return true;
			default:
				break;
		}

		return false;
	}

	/**
	 * @return True if control type indicates a parent.
	 */
	public boolean isParentControl() {
		// Tab, table, group and container are the parent types. A column or status bar is
		// container-like but not a parent.
		return (controlType == ControlType.CTRL_TYPE_TAB || 
				controlType == ControlType.CTRL_TYPE_TABLE || 
				controlType == ControlType.CTRL_TYPE_GROUP || 
				controlType == ControlType.CTRL_TYPE_CONTAINER); 
	}

	/** @return True if control is button, label, tab, group, styled checkbox or radio button */
	public boolean isCaptionControl() {
		// Checkboxes and radios count only when their style field says they are drawn as a button,
		// so the style must be set before this is asked.
		return isButton() || isLabel() || isTab() || isGroup() || isStyledCheckbox() || isRadioButton();
	}

	/** @return True if control is a button that is drawn with image */
	public boolean isImageButton() {
		// Until setButtonType is called the style is null, so all three button checks return
		// false.
		return isButton() && buttonType == ButtonStyle.CTRL_BUTTON_IMAGE;
	}

	/** @return True if control is a push button */
	public boolean isPushButton() {
		return isButton() && buttonType == ButtonStyle.CTRL_BUTTON_PUSH;
	}

	/** @return True if control is a hypertext button */
	public boolean isHypertextButton() {
		return isButton() && buttonType == ButtonStyle.CTRL_BUTTON_HYPERTEXT;
	}

	/** @return True if control is a checkbox displayed as button */
	public boolean isStyledCheckbox() {
		return isCheckbox() && checkboxStyle == CheckBoxStyle.CHECKBOX_MAIN_STYLE_BUTTON;
	}

	/** @return True if control is a radio displayed as button */
	public boolean isRadioButton() {
		return isRadio() && radioStyle == CheckBoxKind.BUTTON;
	}

	/**
	 * Uses the argument, not the index field. For name "btn": not indexed gives "btn"; 3 gives
	 * "btn_3"; Integer.MIN_VALUE gives "btn_0"; -2 gives "btn_-2".
	 */
	public String getIndexedName(int uniqueId) {
		return !this.indexed ? controlName
				: uniqueId > Integer.MIN_VALUE ? controlName + "_" + uniqueId : controlName + "_" + 0;
	}

	/**
	 * Types with no case raise the assertion and still return CREATE_EDIT, the initial value.
	 */
	public ControlCommand getCreateType() {
		ControlCommand ret = ControlCommand.CREATE_EDIT;

		switch (controlType) {
			case CTRL_TYPE_TAB:
				ret = ControlCommand.CREATE_TAB;
				break;
			case CTRL_TYPE_COMBO:
				ret = ControlCommand.CREATE_COMBO_BOX;
				break;
			case CTRL_TYPE_LIST:
				ret = ControlCommand.CREATE_LIST_BOX;
				break;
			case CTRL_TYPE_RADIO:
				ret = ControlCommand.CREATE_RADIO_CONTAINER;
				break;
			case CTRL_TYPE_TABLE:
				ret = ControlCommand.CREATE_TABLE;
				break;
			case CTRL_TYPE_GROUP:
				ret = ControlCommand.CREATE_GROUP;
				break;
			case CTRL_TYPE_CONTAINER:
				ret = ControlCommand.CREATE_CONTAINER;
				break;
			case CTRL_TYPE_TREE:
				ret = ControlCommand.CREATE_TREE;
				break;
			case CTRL_TYPE_BUTTON:
				ret = ControlCommand.CREATE_BUTTON;
				break;
			case CTRL_TYPE_CHECKBOX:
				ret = ControlCommand.CREATE_CHECK_BOX;
				break;
			case CTRL_TYPE_TEXT:
				// Text is the only type that consults isDatePicker, so an override matters only
				// for text controls.
				ret = isDatePicker() ? ControlCommand.CREATE_DATE_PICKER : ControlCommand.CREATE_EDIT;
				break;
			case CTRL_TYPE_COLUMN:
				ret = ControlCommand.CREATE_COLUMN;
				break;
			case CTRL_TYPE_IMAGE:
				ret = ControlCommand.CREATE_IMAGE;
				break;
			case CTRL_TYPE_SUBFORM:
				ret = ControlCommand.CREATE_SUB_FORM;
				break;
			case CTRL_TYPE_FRAME_SET:
				ret = ControlCommand.CREATE_FRAME_SET;
				break;
			case CTRL_TYPE_LABEL:
				ret = ControlCommand.CREATE_LABEL;
				break;
			case CTRL_TYPE_FRAME_FORM:
				ret = ControlCommand.CREATE_FRAME_FORM;
				break;
			case CTRL_TYPE_BROWSER:
				ret = ControlCommand.CREATE_BROWSER;
				break;
			case CTRL_TYPE_STATUS_BAR:
				ret = ControlCommand.CREATE_STATUS_BAR;
				break;
			case CTRL_TYPE_SB_LABEL:
				ret = ControlCommand.CREATE_SB_LABEL;
				break;
			case CTRL_TYPE_SB_IMAGE:
				ret = ControlCommand.CREATE_SB_IMAGE;
				break;
			case CTRL_TYPE_RICH_EDIT:
				ret = ControlCommand.CREATE_RICH_EDIT;
				break;
			case CTRL_TYPE_RICH_TEXT:
				ret = ControlCommand.CREATE_RICH_TEXT;
				break;
			case CTRL_TYPE_LINE:
				ret = ControlCommand.CREATE_LINE;
				break;
			case CTRL_TYPE_DOTNET:
				ret = ControlCommand.CREATE_DOTNET;
				break;				
			default:
				MiscUtils.assertTrue(false);
				break;
		}

		return ret;
	}
	
	/** This method should be overridden in derived classes that can be Date field Picker. */
	public boolean isDatePicker() {
		return false;
	}

	/**
	 * @return the two state button style if property 676 is set on the control, otherwise the checkbox style
	 */
	public CheckBoxStyle resolveCheckboxStyle(){
		// Casts this to ControlProperty, so it works only on instances of that class. Property 676
		// replaces any stored checkbox style.
		CheckBoxStyle style = checkboxStyle;
		if(((ControlProperty)this).hasProperty(676)){
			style = CheckBoxStyle.CHECKBOX_MAIN_STYLE_TWO_STATE_BUTTON;
		}
		return style;
	}
}
