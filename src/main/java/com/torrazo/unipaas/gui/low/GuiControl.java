/*
 * Holds a control's display state (text, font, colors, alignment and flags) and pushes it either
 * onto a Canvas or onto a bound Android view. Most setters store the value and pass to
 * notifyChanged whether it differed from the old one. Canvas drawing runs draw2 → drawWithBounds →
 * drawFill, then drawCaption. View styling runs applyStyle → onViewAttached → applyViewState →
 * applyColors. The static create picks a subclass from the command and attaches a delegate: a
 * ControlLayout when the view's tag data is a TableManager, otherwise a FocusHelper. For table
 * cells, findItemView finds the live child view by scanning row tags for this control.
 */
package com.torrazo.unipaas.gui.low;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import Controls.com.torrazo.ControlWrapper;
import Controls.com.torrazo.Marker;
import Controls.com.torrazo.Placement;
import Controls.com.torrazo.support.BackgroundTarget;
import Controls.com.torrazo.support.ColorHolder;
import Controls.com.torrazo.support.ObservableState;
import com.prirara.java.elemnts.Bounds;
import com.prirara.java.elemnts.ContentAlignmentEnum;
import com.prirara.java.elemnts.Font;
import com.prirara.java.elemnts.StringHelper;
import com.torrazo.controls.AccessibleControl;
import com.torrazo.controls.MgButton;
import com.torrazo.controls.MgTextBox;
import com.torrazo.controls.TableControlUnlimitedItems;
import com.torrazo.richclient.control.Control;
import com.torrazo.support.MiscUtils;
import com.torrazo.unipaas.ClientManager;
import com.torrazo.unipaas.env.Font2;
import com.torrazo.unipaas.env.MgColor;
import com.torrazo.unipaas.gui.GuiEnums;

public abstract class GuiControl extends ControlWrapper implements Marker, BackgroundTarget,
		ColorHolder, AccessibleControl {

	private String	text;
	protected String accessibilityText;
	private Font	font;
	private ContentAlignmentEnum.ContentAlignment	contentAlignment;
	/**
	 * Only clickable is initialized here. The constructor turns enabled and visible on, while
	 * wordWrap, clipped, editable, focused and pressed stay false until they are set.
	 */
	private boolean	enabled, wordWrap, clipped, editable, clickable = true;
	private boolean	focused, visible, pressed;
	private int position;
	private GuiEnums.ControlDimension borderStyle = GuiEnums.ControlDimension.CTRL_DIM_NO_BORDER;

	private com.torrazo.richclient.control.Control control;
	private int colorId, fontId;
	/**
	 * Read by getDrawColor, where a selected, transparent, line-type control draws with a fully
	 * transparent color.
	 */
	public boolean transparent = false;
	private BitmapDrawable backgroundBitmap;
	private String resourceName;
	private GuiEnums.ImageStyle resourceType;
	protected String pureValue;
	protected Drawable background2;
	protected Marker delegate2;
	protected View view;
	public ObservableState stateHolder;


	public GuiControl(com.torrazo.richclient.control.Control ctrl, View view) {
		control = ctrl;
		this.view = view;
		// Defaults go through the normal setters, so alignment, visible and enabled each report a
		// change. stateHolder is created only after those calls.
		placement = new Placement(new Bounds());
		applyDefaultAlignment();
		setVisible(true);
		setEnabled(true);
		text = null;
		setPosition(-1);
		this.stateHolder = new ObservableState();
		
	}
	public Drawable getImage() {
		return image;
	}
	public void setImage(Drawable drawable) { image = drawable;}
	public com.torrazo.richclient.control.Control getControl() {
		return control;
	}
	public BitmapDrawable getBackgroundBitmap() {
		return backgroundBitmap;
	}
	public String getResourceName() {
		return resourceName;
	}

	public GuiEnums.ImageStyle getResourceType() {
		return resourceType;
	}

	/**
	 * Starts at 0 and is the color getDrawColor returns in every case except the transparent-line
	 * case.
	 */
	private int foreColorArgb = 0;

	/**
	 * foreColor is what getBackgroundColor returns and setBackgroundColor2 sets. backColor is what
	 * getColor returns and setColor2 sets.
	 */
	MgColor foreColor, backColor;

	public Drawable getBackground2(){
		return background2;
	}
	public void setPureValue(String value) {
		pureValue = value;
	}
	public int getColorId() {
		return colorId;
	}

	public void setColorId(int colorId) {
		this.colorId = colorId;
	}
	
	public int getFontId() {
		return fontId;
	}

	public void setFontId(int fontId) {
		this.fontId = fontId;
	}

	/**
	 * The bitmap is stored only when no resource name is given; with a name, the earlier bitmap is
	 * kept and only the name and type change. The change is always notified.
	 */
	public void setBackground(String resourceName, BitmapDrawable backgroundBitmap, GuiEnums.ImageStyle resourceType) {
		if (resourceName == null)
			this.backgroundBitmap = backgroundBitmap;
		this.resourceName = resourceName;
		this.resourceType = resourceType;
		notifyChanged(true);
	}

	protected Drawable image;

	public void onUpdate() {

	}
	
	/**
	 * Uses the control's own bounds, the selected-state draw color and the ARGB form of
	 * getColor().
	 */
	public void draw2(Canvas canvas){
		drawWithBounds(canvas, getBounds(), getDrawColor(true),ViewHelper.toArgb(getColor(), false), true);
	}

	public void drawWithBounds(Canvas canvas, Bounds bound, int drawColor, int color, boolean isSelected){
		Paint fillPaint = new Paint();
		fillPaint.setColor(drawColor);
		Rect rect;
		// Rect takes right and bottom edges, so width and height are added to left and top: left
		// 10 with width 50 gives right 60.
		if(bound !=null)
			rect = new Rect(bound.getLeft(),bound.getTop(),bound.getLeft() + bound.getWidth(), bound.getTop() + bound.getHeight());
		else // take the control bound
		{
			rect = new Rect();
			rect.left = getLeft();
			rect.top = getTop();
			rect.right = getLeft() + getWidth();
			rect.bottom = getTop() + getHeight();
		}
		drawFill(canvas,rect, drawColor, color, isSelected);
		drawCaption(canvas,rect, color);
	}
	public void drawFill(Canvas canvas, Rect rect, int drawColor, int color, boolean isSelected){
		// A selected caption control gets the full ViewHelper background with its border style,
		// and the flat fill below is skipped.
		if(control.isCaptionControl() && isSelected)
		{
			ViewHelper.drawBackground(canvas, rect,drawColor,color,this.getBorderStyle(), 
					true,false,0, 0,GuiEnums.GradientStyle.NONE);
			return;
		}
		Paint fillPaint = new Paint();
		fillPaint.setColor(drawColor);
		// Save, clip and restore confine the clip to this fill, so later drawing on the same
		// canvas is not clipped.
		canvas.save();
		canvas.clipRect(rect);
		canvas.drawRect(rect, fillPaint);
		canvas.restore();
	}

	public void drawCaption(Canvas canvas, Rect rect, int drawColor){
		String text = getText();
		// Null or empty text draws nothing. Otherwise the text goes through drawText in the given
		// color.
		if(!StringHelper.isNullOrEmpty(text)){
			Paint fillPaint = new Paint();
			if(font != null)
				fillPaint.setTypeface(font.getTypeface());
			fillPaint.setColor(drawColor); 
			drawText(canvas, rect, drawColor, text);
		}
	}

	/**
	 * The container is the wrapper kept in the view's tag data. Its runtime type (TableManager,
	 * ViewControl or TableRefreshController) chooses the path taken in several methods below.
	 */
	public ViewWrapper getContainer() {
		return ViewHelper.getTagData(view);
	}

	public int getForeColorArgb() {
		return foreColorArgb;
	}

	public void setForeColorArgb(int value) {
		// Like the other setters, this reports only a real change; for object values such as fonts
		// the comparison is by reference.
		boolean changed = (foreColorArgb != value);
		foreColorArgb = value;
		notifyChanged(changed);
	}
	
	public Font getFont() {
		return font;
	}
	
	public void setFont(Font value) {
		boolean changed = (font != value);
		font = value;
		notifyChanged(changed);
	}

	public View findItemView() {
		if (delegate2 instanceof ControlLayout) { // a table row's cell (a form's control has a FocusHelper)
			// The casts assume the container is a TableRefreshController whose table is a
			// TableControlUnlimitedItems.
			ListView listView = ((TableControlUnlimitedItems) ((TableRefreshController) getContainer()).table).getListView();
			if (listView == null)
				return null;
			// The z-order serves as the row index in the list.
			int pos = getZOrder();
			// Rows outside the visible range give null, but the +1 still admits the row just past
			// the last visible one: with first 3 and last 9, rows 3 to 10 pass.
			if (pos > listView.getLastVisiblePosition() + 1 || pos < listView.getFirstVisiblePosition()) {
				return null;
			}
			// Child indexes count from the first visible row, so row 7 with first visible row 3 is
			// child 4.
			View rowView = listView.getChildAt(pos - listView.getFirstVisiblePosition());
			// When no child exists there, as for the row just past the end, the adapter builds the
			// row view.
			if (rowView == null) {
				rowView = listView.getAdapter().getView(getZOrder(), rowView, null);
			}
			if ((rowView instanceof RelativeLayout)) {
				int index = 0;
				boolean found = false;
				RelativeLayout layout = (RelativeLayout)rowView;
				// Looks for the child whose tag's secondary item wraps this control. Each break
				// comes before the increment, so index is left on the matching child.
				for (index = 0; index < layout.getChildCount(); index++) {
					if (found) {
						break;
					}
					ItemViewTag itemTag = (ItemViewTag) layout.getChildAt(index).getTag();					
					if (itemTag != null && itemTag.getSecondaryItem() != null && itemTag.getSecondaryItem().getControl() == control) {
						found = true;
					}
					
					if (found) {
						break;
					}
				}
				// Rows that are not RelativeLayouts, and rows with no matching child, give null.
				return (found == true ? layout.getChildAt(index) : null);
			}
		}
		return null;
	}

	public void applyStyle(View itemView, boolean currentView, boolean fillContent) {
		int drawColor = 0, color = 0;
		TableManager manager = (getContainer() instanceof TableManager ? (TableManager) getContainer() : null);
		// In a table the manager supplies the fore color and drawColor stays 0. Elsewhere both
		// come from this control's own colors.
		if(manager != null)
		{
			color = manager.getItemForeColor(this, currentView, itemView);
		} else {
			drawColor = getDrawColor(false);
			color = ViewHelper.toArgb(getColor(), false);
		}
		// onViewAttached is an empty hook here. It runs before the state is applied so that
		// subclasses can prepare the view first.
		onViewAttached(itemView);
		applyViewState(itemView,drawColor, color);
	}

	public void refreshView(View newView, boolean isSameForm) {
		// The delegate is hidden before the new view is styled. isSameForm becomes applyStyle's
		// currentView flag.
		delegate.setVisible(false);
		applyStyle(newView, isSameForm, true);
	}

    public void applyViewState(View view, int drawColor, int color){
		if(view != null){
			// The enabled state is reapplied only when the view's enabled flag or its tag's
			// focusable flag disagrees with it. The view's tag must be an ItemViewTag.
			if (view.isEnabled() != enabled	|| ((ItemViewTag) view.getTag()).isFocusable() != enabled) {
				ViewHelper.setViewEnabled(view, isEnabled());
			}
			// In a table, the column at the delegate's index is looked up; elsewhere item stays
			// null.
			TableColumn item = getContainer() instanceof TableManager ? ((TableManager) getContainer()).getItemAt(((ControlLayout) getDelegate()).getIndex()) : null;
			// The view shows only while this control is selected (setVisible drives that state)
			// and, in a table, while its column is selected too.
			boolean showElement = (isSelected() && (item == null || item.isSelected())) ? true : false;
			// Visibility changes only when it differs, and uses INVISIBLE rather than GONE, so the
			// view keeps its layout space.
			if(view.getVisibility() != (showElement ? View.VISIBLE : View.INVISIBLE)) {
				ViewHelper.setViewVisible(view, showElement);
			}
			Typeface typeface = null;
			if(view instanceof TextView)
				typeface = ((TextView)view).getTypeface();
			// A null font always re-applies. Otherwise the font is re-applied when it does not
			// equal the TextView's current typeface.
			if(getFont() ==null || !getFont().equals(typeface))
				ViewHelper.applyFont(view, getFont());
			applyColors(view, color);
		}
    }

	public void onViewAttached(View view){
	}

	protected void applyColors(View view, int color){
		if(view instanceof ColorHolder)
		{
			// Builds an MgColor from the RGB channels only, dropping alpha. The value -2 sets the
			// system-color flag.
			MgColor mgColor = new MgColor();
			mgColor.setBlue(Color.blue(color));
			mgColor.setGreen(Color.green(color));
			mgColor.setRed(Color.red(color));
			if(color == -2)
				mgColor.setSystemColorSet(true);
			((ColorHolder)view).setColor2(mgColor);
		}
		
		boolean imgButton = false;
		// Only a ButtonControl whose control is an image button counts here.
		if(this instanceof ButtonControl && ((ButtonControl)this).getControl().isImageButton())
			imgButton = true;
		// Use the rendered image as background unless the fore color is a system
		// color or this is an image button; otherwise use the view's own drawable
		if (getBackgroundColor() != null && !getBackgroundColor().isSystemColorSet() && !imgButton) {
			GuiUtils.setBackgroundCompat(view, getImage());
		} else {
			if(view instanceof BackgroundTarget && !(view instanceof  MgButton))
				GuiUtils.setBackgroundCompat(view, ((BackgroundTarget) view).getDrawable());
		}
		// Text boxes get 3-pixel top and bottom padding, while their left and right padding is
		// kept.
		if (view instanceof MgTextBox) {
			MgTextBox textBox = (MgTextBox) view;
			textBox.setPadding(textBox.getPaddingLeft(), 3, textBox.getPaddingRight(), 3);
		}
	}

	public boolean isEnabled() {
		return enabled;
	}
	
	public void setEnabled(boolean value) {
		boolean changed = (enabled != value);
		enabled = value;
		notifyChanged(changed);
	}
	
	public boolean getEnabled() {
		return enabled;
	}

	public boolean isPressed() {
		return pressed;
	}
	
	public void setPressed(boolean value) {
		boolean changed = (pressed != value);
		pressed = value;		
		notifyChanged(changed);
	}

	public boolean isWordWrap() {
		return wordWrap;
	}

	public void setWordWrap(boolean value) {
		boolean changed = (wordWrap != value);
		wordWrap = value;
		notifyChanged(changed);
	}
	
	public void setVisible(boolean value) {
		boolean changed = (visible != value);
		visible = value;
		super.setSelected(value); // a table's cells and columns are shown by their selected state
		notifyChanged(changed);
	}

	public boolean isVisible() {
		return visible;
	}

	public void setActivated(boolean value) {
		// Only acts when this cell's item view can be found; otherwise the call does nothing.
		View itemView = findItemView();
		if (itemView != null)
			itemView.setActivated(value);
	}
	
	public ContentAlignmentEnum.ContentAlignment getContentAlignment() {
		return contentAlignment;
	}
	
	public void setContentAlignment(ContentAlignmentEnum.ContentAlignment value) {
		boolean changed = (contentAlignment != value);
		contentAlignment = value;
		notifyChanged(changed);
	}

	public String getText() {
		return text;
	}

	public void setText(String newText) {
		// The comparison is by reference, so an equal but distinct string still counts as a
		// change.
		boolean changed = (text != newText);

		text = newText;

		// For text controls whose item view is a TextView, the text goes straight into the view
		// and the method returns without notifyChanged. Exceptions from setText are printed and
		// ignored.
		if (control.isText()) {
			View itemView = findItemView();
			if ((itemView instanceof TextView)) {
				try {
					ViewHelper.setText(itemView,text);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return;
			}
		}
		notifyChanged(changed);
	}

	/**
	 * Stores the text without touching any view and without a change notification.
	 */
	public void setTextQuietly(String text) {
		this.text = text;
	}

	public void setPosition(int value) {
		position = value;
	}

	public boolean isClipped() {
		return clipped;
	}

	public void setClipped(boolean value) {
		boolean changed = (clipped != value);
		clipped = value;
		notifyChanged(changed);
	}

	public GuiEnums.ControlDimension getBorderStyle() {
		return borderStyle;
	}

	public void setBorderStyle(GuiEnums.ControlDimension borderStyle) {
		boolean changed = (this.borderStyle != borderStyle);
		this.borderStyle = borderStyle;
		notifyChanged(changed);
	}
	
	public boolean isEditable() {
		return editable;
	}
	
	public void setEditable(boolean value) {
		boolean changed = (editable != value);
		editable = value;
		notifyChanged(changed);
	}

	public boolean isClickable() {
		return clickable;
	}
	
	public void setClickable(boolean value) {
		boolean changed = (clickable != value);
		clickable = value;
		notifyChanged(changed);
	}
	
	public boolean isFocused() {
		return focused;
	}
	

	public void invalidate(boolean parentIsRoot){
		if (getContainer() instanceof ViewControl) {
			ViewControl vController = (ViewControl) getContainer();
			if (vController != null ) {
					// With a root parent the whole view is invalidated. Otherwise only this
					// control's bounds are invalidated, shifted by the controller's point: bounds
					// at (5,5) with offset (20,40) start at (25,45).
					if (parentIsRoot) {
						view.invalidate();
					} else {
						Point offset = vController.createPoint();
						Bounds bounds = this.getBounds();
						if(bounds != null){
							bounds.offset(offset.x, offset.y);
							Rect rect = new Rect();
							rect.left = bounds.getLeft();
							rect.top = bounds.getTop();
							rect.right = bounds.getLeft() + bounds.getWidth();
							rect.bottom = bounds.getTop() + bounds.getHeight();
							view.invalidate(rect);
						}
					}
				}
		} else if (getContainer() instanceof TableManager) {
			// In a table the bounds are used without any shift.
			view.invalidate(getBounds().toRect());
		}
	}

	
	public int getDrawColor(boolean selected){
		// Returns fully transparent only for a selected, transparent, line-type control; every
		// other case gets foreColorArgb.
		return selected && transparent && ViewHelper.isLineType(control)? Color.argb(0, 0, 0, 0) :  getForeColorArgb();
	}

	public String getDisplayText() {
		String val = null;
		// Prefers the text of the live item view when one is found, and falls back to
		// getPlainText.
		View itemView = findItemView();
		if(itemView != null){
			val = ViewHelper.getControlText(itemView);
		}else{
			val = getPlainText();
		}
		return val;
	}

	/**
	 * Returns the plain text value.
	 */
	public String getPlainText() {
		return getText();
	}
	
	public void bindTextBox(MgTextBox textBox) {
		if (textBox == null)
			return;
		// Copies alignment as gravity, the text, the pure value when one is set, and clipped as
		// the border flag.
		textBox.setGravity(getContentAlignment().getGravity());
		updateTextBox(textBox, getText());
		if(pureValue != null) 
			textBox.setPureValue(pureValue);
		textBox.setBorderVisible(isClipped());
	}

	@Override
	public void setAccessibilityText(String text) {
		accessibilityText = text;
	}
	
	public String getAccessibilityText() {
		return accessibilityText;
	}
	
	protected void applyDefaultAlignment() {
		setContentAlignment(ContentAlignmentEnum.ContentAlignment.MiddleLeft);
	}

	public void drawText(Canvas canvas,Rect rect, int color, String text){
		// The font's typeface, or null without a font, is forwarded together with the pressed
		// state and the alignment.
		ViewHelper.drawText(canvas, rect,color, this.getFont() != null ? this.getFont().getTypeface() : null,text,isPressed(), getContentAlignment(), false, false, true, false, false );
	}

    //check if this widget view is the current view (find is by Form view)
    public boolean isCurrentView(){
        View formView = ViewHelper.findEnclosingForm(view);
        // The enclosing form's tag must be an ItemViewTag whose value wraps the form's view.
        ItemViewTag itemViewTag = (ItemViewTag) formView.getTag();
        com.torrazo.ui.ViewWrapper tagData = itemViewTag.value;

        if(tagData != null && (tagData instanceof com.torrazo.ui.ViewWrapper)){
            com.torrazo.ui.ViewWrapper viewWrapper = (com.torrazo.ui.ViewWrapper)tagData;
            View viewWrapperView = viewWrapper.getView();
            if(viewWrapperView != null && !ViewHelper.isNullView(viewWrapperView)){
                ControlKey binding = ViewRegistry.getInstance().getBinding(viewWrapperView);

                // The control is current when the registry binds that view to this same control at
                // this control's z-order.
                if(binding != null  && (control == binding.getControl()) &&  getZOrder() == binding.getPosition()){
                    return true;
                }
            }
        }
        return false;
    }
	protected void updateTextBox(MgTextBox textBox, String buffer) {
		if (textBox == null)
			return;
		if (textBox.isSingleLine() != !isPressed())
			ViewHelper.setSingleLineMode(textBox, isPressed());
		// Word wrap is reapplied when the tag's checked flag differs from it. After that, the
		// tag's pressed flag follows focus.
		if (((ItemViewTag) textBox.getTag()).checked != wordWrap)
			ViewHelper.setTextBoxFlag(textBox, isWordWrap());
		
		((ItemViewTag) textBox.getTag()).setPressed(isFocused());
		// A null buffer leaves the text as it is, and equal text is not set again.
		if (buffer != null) {
			CharSequence charSeq = textBox.getText();
			if (!charSeq.toString().equals(buffer)) {
				try {
					ViewHelper.setText(textBox,buffer);
				} catch (Exception e) {
					e.printStackTrace();

				}
			}
		}
	}
	public void unregisterView() {
		// Removes the registry entry keyed by this control and its z-order.
		ViewRegistry.getInstance().removeAt(control, getZOrder());
	}
	
	public static GuiControl create(GuiEnums.ControlCommand action, Control control, View view, int task, int item) {
		GuiControl result = createControl(action, control, view);
		// The task argument becomes the z-order, which the table code above uses as the row index.
		result.setZOrder(task);
		ViewWrapper data = ViewHelper.getTagData(view);

		// Table containers get a ControlLayout for the item; view groups or ViewControl data get a
		// FocusHelper. The same object fills both delegate fields, and any other combination fails
		// the assertion.
		if(data instanceof TableManager){
			ControlLayout layout = new ControlLayout((TableManager)data, result, item);
			result.delegate = layout;
			result.delegate2 = layout;
		}else if((view instanceof ViewGroup) || (data instanceof ViewControl))
		{
			FocusHelper helper = new FocusHelper(result);
			result.delegate = helper;
			result.delegate2 = helper;
		}else
			MiscUtils.assertTrue(false);
		return result;
	}

	private static GuiControl createControl(GuiEnums.ControlCommand action, Control control, View view) {
		GuiControl result = null;
		switch(action){
			case CREATE_BUTTON:
			case CREATE_CHECK_BOX:
				// Buttons and check boxes share a class, except hypertext buttons, which become
				// link labels.
				result = control.isHypertextButton() ? new LinkLabelControl(control, view) : new ButtonControl(control, view);
				break;
			case CREATE_COMBO_BOX:
				result = new ComboBoxControl(control, view);
				break;
			case CREATE_EDIT:
				result = new TextBoxControl(control, view);
				break;
			case CREATE_IMAGE:
				result = new BorderedControl(control, view);
				break;
			case CREATE_LABEL:
				result = new RoundedBorderControl(control, view);
				break;
			case CREATE_LINE:
				result = new LineControl(control, view);
				break;
			// An unknown command fails the assertion and leaves result null.
			default:
				MiscUtils.assertTrue(false);
				break;
		}
		return result;
	}

	public void applyEditable(View view){
		MgTextBox textBox;
		textBox = view instanceof MgTextBox ? (MgTextBox) view : null;
		// Only text boxes are affected, and the editable flag is passed as the password setting.
		if(textBox != null)
			ViewHelper.setPassword(textBox,isEditable());
	}

	public MgColor getBackgroundColor() {
		return foreColor;
	}

	@Override
	public void setBackgroundColor2(MgColor color) {
		// A null color is ignored. Otherwise the color becomes what getBackgroundColor returns,
		// and refresh runs.
		if (color != null) {
			this.foreColor = color;
			refresh();
		}
	}

	@Override
	public void refresh() {
		// Notifies only while a background color is set.
		if (getBackgroundColor() != null) {
			notifyChanged(true);
		}
	}

	public Drawable renderBackground() {
		Drawable result = null;
		if (getBackgroundColor() != null) {
			// Forces the color transparent and refreshes, reads getImage, then restores the
			// earlier flag and refreshes again, so the color ends with its original transparency.
			boolean transparent = getBackgroundColor().isTransparent();
			getBackgroundColor().setTransparent(true);
			refresh();
			
			result = getImage();
			getBackgroundColor().setTransparent(transparent);
			refresh();
		}
		return result;
	}

	@Override
	public MgColor getColor() {
		return backColor;
	}

	@Override
	public void setColor2(MgColor color) {
		boolean changed = (backColor!= color);
		backColor = color;
		notifyChanged(changed);
	}

	@Override
	public Drawable getDrawable() {
		return backgroundDrawable;
	}
	protected Drawable backgroundDrawable = null;
	public void updateColors(boolean resolve){
    	// A colorId of 0 skips every update.
    	if(this.getColorId() != 0) {
			int foreColorArgb = resolveColor(colorId, true);
			setForeColorArgb(foreColorArgb);

			int backColorArgb = resolveColor(colorId, false);
			// setBackgroundColor2 receives the fore color just set, and setColor2 receives the
			// resolved background color, matching the swapped fields above.
			setBackgroundColor2(new MgColor(Color.alpha(this.getForeColorArgb()),Color.red(this.getForeColorArgb()), Color.green(this.getForeColorArgb()),
					Color.blue(this.getForeColorArgb()), MgColor.SystemColor.UNDEFINED,false));
			this.setColor2(new MgColor(Color.alpha(backColorArgb),Color.red(backColorArgb),
					Color.green(backColorArgb), Color.blue(backColorArgb),MgColor.SystemColor.UNDEFINED,false));

			// With resolve, a found item view is recolored with the background ARGB.
			if(resolve){
				View itemView = findItemView();
				if(itemView != null)
					applyColors(itemView, backColorArgb);
			}
		}
	}

	public void updateFont() {
		// A fontId of 0 keeps the current font. Otherwise the environment font is passed through
		// FontCache and applied to any found item view.
		if (this.getFontId() != 0) {
			Font2 font = ClientManager.getEnvironment().getFont(fontId);
			this.setFont(FontCache.getInstance().getOrCreate(font));
			View itemView = findItemView();
			if(itemView != null)
				ViewHelper.applyFont(itemView, this.getFont());
		}
	}
	protected int resolveColor(int colorId, boolean isFgColor) {
		// Reads the application table's foreground or background entry for colorId and converts it
		// to ARGB.
		return ViewHelper.toArgb(isFgColor ? ClientManager.getApplTable().getForegroundColor(colorId) : ClientManager.getApplTable().getBackgroundColor(colorId), false);
	}
}
