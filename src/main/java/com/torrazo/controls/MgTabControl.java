package com.torrazo.controls;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import Controls.com.torrazo.support.Selectable;
import Controls.com.torrazo.support.IBackColor;
import com.prirara.java.elemnts.ImageList;
import com.torrazo.core.EmptyWindow;
import com.torrazo.core.R;
import com.torrazo.support.ColorConstants;
import com.torrazo.unipaas.env.MgColor;
import com.torrazo.unipaas.gui.low.ControlLayoutHelper;
import com.torrazo.unipaas.gui.low.GuiUtils;
import com.torrazo.unipaas.gui.low.ImageUtils;
import com.torrazo.unipaas.gui.low.ItemViewTag;
import com.torrazo.unipaas.gui.low.TabHandler;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Tab strip (SlidingTabLayout) over a ViewPager. Each tab label is the 1-based number of the
 * TabPage it shows.
 */
public class MgTabControl extends LinearLayout implements Selectable, IBackColor {
	
	/**
	 * Size in dp, converted to pixels when the image list is set.
	 */
	private int imageSize = 30;
	boolean started = false;


	public boolean selectable = true;

	SlidingTabLayout slidingTabLayout = null;
	ArrayList<TabPage> tabPages = new ArrayList<TabPage>();

	private ImageList images = null;
	/**
	 * -1 means no index has been set.
	 */
	private int selectedIndex = -1;
	private int[] imageIndexes = null;
	
    // order of tabs for this tab control 
	String[] tabOrder = new String[0]; // to avoid null when isReady() is called
	boolean focusSuppressed = false; // set when the control is deselected; the next selection then skips focus handling
	
	
	public MgTabControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The context must be an EmptyWindow; its fragment manager backs the pager adapter.
		window = (EmptyWindow)context;
				
		setFocusable(true);
        setFocusableInTouchMode(true);
	}

	

	/**
	 * @return the slidingTabLayout
	 */
	public SlidingTabLayout getSlidingTabLayout() {
		return slidingTabLayout;
	}

	

	/**
	 * @return the tabPageAdapter
	 */
	public TabPagerAdapter getTabPageAdapter() {
		return tabPageAdapter;
	}

	
	
	/**
	 * @return the viewPager
	 */
	public ViewPager getViewPager() {
		return viewPager;
	}

	

	/**
	 * @return the tabPages
	 */
	public ArrayList<TabPage> getTabPages() {
		return tabPages;
	}

	
	/**
	 * @return the images
	 */
	public ImageList getImageList() {
		return images;
	}
		
	/**
	 * @return selectedIndex
	 */	 
	 public int getMagicSelectedIndex() {
		   return selectedIndex;
		}

	 /**
		* @param selectedIndex
		*/	
	public void setMagicSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}
	
		 
	
	/**
	 * @param imageList
	 */
	public void setImageList(ImageList imageList) {
		// imageList must be non-null and hold only BitmapDrawables. Its entries are replaced in
		// place by scaled copies, so the caller's list changes too.
		this.images = imageList;
		
		int sizeInPixels = ImageUtils.dpToPx(imageSize);
		
		for (int i=0;i<images.size();i++){
			// * resize the images in the image list *
			BitmapDrawable bd = (BitmapDrawable)images.get(i);		
			// With a 30dp size at 2x density, each image becomes 60x60 px. Filtering is off, so
			// scaling is nearest-neighbour.
			BitmapDrawable resized = new BitmapDrawable(Bitmap.createScaledBitmap(bd.getBitmap(), sizeInPixels, sizeInPixels, false));
			resized.setTargetDensity(resized.getBitmap().getDensity());
			images.set(i, resized);
		}
		
		// Reapplies the current order so the tabs pick up the resized images.
		setTabPageOrder(tabOrder); // notify adapter of changes
	}

	
	
	/**
	 * @return imageIndexes
	 */	 
	 public int[] getImageListIndexes() {
		   return imageIndexes;
		}

	 /**
	 * @param imageIndexes
	 */	
	public void setImageListIndexes(int[] imageIndexes) {
		this.imageIndexes = imageIndexes;
		
		// Indexes are applied only once an image list exists; setImageList reapplies the order
		// later.
		if (getImageList() != null){
			setTabPageOrder(tabOrder);
		}	
	}
	
	/**
	 * checks whether the tab control is 'ready' (with a layout and data).
	 * a TabControl is considered ready if it has tabs with titles or its ItemViewTag has data.
	 */
	public boolean isReady(){		
		// The tag must be an ItemViewTag, or this cast throws.
		return  !this.hasNoTitles() || ((ItemViewTag)(this.getTag())).getText() != null;
	}
	

	/**
	 * returns true if no tab in the tab order has a title.
	 */
	public boolean hasNoTitles(){
		for(int i=0; i<tabOrder.length; i++){
			// Every entry must be non-null. An empty order counts as having no titles.
			if(!tabOrder[i].equals("")){ // at least one tab has a title
				return false;
			}
		}
		
		return true;		
	}
	
	/**
	 * handles the focus when selected; moves the focus to the viewPager when deselected.
	 */	
	@Override
	public void setSelected(boolean selected) {
		if(selected){ 
			if(!this.focusSuppressed){
				// focus the control only if focus was not suppressed
				TabHandler.getInstance().gotFocus(this, null);
			}
			// Cleared on every selection, so a deselection suppresses focus handling for the next
			// selection only.
			this.focusSuppressed = false;
		} else { // deactivate the viewPager
			this.focusSuppressed = true;
			setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
			// viewPager is assigned in onFinishInflate, so this must not run before inflation
			// finishes.
			this.viewPager.requestFocus();
			setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
			
		}
	}

	
/**
 * An empty order relabels the existing pages "1".."n". For example, 3 pages get "1", "2", "3".
 */
public void setLayerOrder(String[] tabOrder) {
		if(tabOrder.length == 0){
			// it is possible the tabOrder property has never been set. then we need to initialize tabOrder.
			
			getTabPageAdapter().tabLabels.clear();
			for(int i=0; i<getTabPages().size(); i++){
				getTabPageAdapter().tabLabels.add(String.valueOf(i+1));
			}
			getTabPageAdapter().notifyDataSetChanged();
			// it is possible a TabControl has no titles and we need to synchronize pages labels with the internal order (the real one)
	    	if(this.tabOrder.length > 0){
	    		slidingTabLayout.applyTabOrder(this.tabOrder);
	    	}
		} else {
			// Labels must parse as integers, because TabPageFragment turns each one into a page
			// number with Integer.valueOf.
			getTabPageAdapter().setTabLabels(tabOrder);
			getTabPageAdapter().notifyDataSetChanged();
			// it is possible a TabControl has no titles and we need to synchronize pages labels with the internal order (the real one)
	    	if(this.tabOrder.length > 0){
	    		slidingTabLayout.applyTabOrder(this.tabOrder);
	    	}
		}
	}
/**
	 * method will display a new tab pages.
	 */	
	public void setTabPageOrder(String tabPageOrder[]) {
		// Stored before isReady is called, because isReady reads this.tabOrder.
		this.tabOrder = tabPageOrder;
		
		if(!isReady()){
			this.slidingTabLayout.setVisibility(View.GONE);
		} else { // hidden or non-hidden
			// insure it is visible again
			this.slidingTabLayout.setVisibility(View.VISIBLE);
		}
		
		// instantiate TabPages until there's a TabPage for each tabPageOrder element
		 while(getTabPages().size() < tabPageOrder.length){
			// Pages are only ever added here. A shorter order leaves the extra TabPages in place.
			TabPage page = new TabPage(getContext(), this);
			getTabPages().add(page);
			((ItemViewTag)page.getTag()).setAdapter(new ControlLayoutHelper(page, new Rect(),false));
			
			// add a blank label for each added fragment label in the tab pager adapter, its order will later be rearranged.
			if(getTabPageAdapter().tabLabels.size() < getTabPages().size()){
				// The label is the new page count, so the third page added gets "3".
				getTabPageAdapter().tabLabels.add(String.valueOf(getTabPages().size()));
				// This may run off the main thread, so the adapter is notified through
				// notifyPagerChanged.
				notifyPagerChanged();
			} 
		 }
		 
		 slidingTabLayout.applyTabOrder(this.tabOrder);
		
	}


	/**
	 * this method notifies the TabPagerAdapter in the UI thread about
	 * a change in the number of fragments.
	 */
	private void notifyPagerChanged(){
		// The adapter must be notified on the main thread. From any other thread the call is
		// posted, so the new count takes effect later.
		Runnable runnable = new Runnable(){
		    @Override
		    public void run() {
		    	getTabPageAdapter().notifyDataSetChanged();
		    }
		};
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();
		} else {
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(runnable);
		}
	}
	 
	
	/**
	 * Does nothing.
	 */
	public void setSelectedNavigationItem(int pageIndex){
	}
	
	
	////////////////// UI ////////////////////

	private ViewPager viewPager;
	private TabPagerAdapter tabPageAdapter;
	final EmptyWindow window;

	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		// Created here, so getTabPageAdapter returns null until inflation finishes.
		this.tabPageAdapter = new TabPagerAdapter(window.getSupportFragmentManager());
		
		slidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
		slidingTabLayout.setMgTabControl(this);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(this.getTabPageAdapter());
        slidingTabLayout.setViewPager(viewPager);
        // The strip stays gray until a back color is applied.
        GuiUtils.setBackgroundCompat(slidingTabLayout, new ColorDrawable(ColorConstants.GRAY_COLOR)); // in case the title has no color
        
	}

	
	MgColor backColor;

	public MgColor getBackColor() {
		return backColor;
	}

	public void setBackColor(MgColor backColor) {
		if (backColor != null){
			// Transparent is treated like a system color. The default background is shown and the
			// backColor field is left unchanged.
			if(backColor.isSystemColorSet() || backColor.isTransparent() ){
				// * set default color *
				GuiUtils.setBackgroundCompat(slidingTabLayout, getDefaultBackground());
			}
			else {
				this.backColor = backColor;
				this.applyBackColor();
			}
		}
	}

	/**
	 * applies the color in 'backColor' member variable.
	 */
	public void applyBackColor(){
		if (this.getBackColor() != null){
			GuiUtils.setBackgroundCompat(slidingTabLayout,
     		new ColorDrawable(Color.argb(backColor.getAlpha(), backColor.getRed(), backColor.getGreen(), backColor.getBlue())));
		 }	
	}

	
	/**
	 * Default background: the title bar color if it's set, otherwise the default gray color
	 */
	public Drawable getDefaultBackground(){
		// The context must be an EmptyWindow. The title bar color is used unless it is null or a
		// system color.
		MgColor titleBarColor = ((EmptyWindow)this.getContext()).getTitleBarColor();
		
		if (titleBarColor != null && !titleBarColor.isSystemColorSet()){
			return new ColorDrawable(Color.argb(titleBarColor.getAlpha(), titleBarColor.getRed(), titleBarColor.getGreen(), titleBarColor.getBlue()));
		}
		else 
			return new ColorDrawable(ColorConstants.GRAY_COLOR); 
	}
	
	
	
	public MgColor getForeColor() {
		return foreColor;
	}

	MgColor foreColor;
	
	public void applyForeColor(MgColor foreColor) {
		int globalColor;
			
		// A null or system color falls back to the default fore color.
		if (foreColor != null && !foreColor.isSystemColorSet()) {
			globalColor=  Color.argb(foreColor.getAlpha(), foreColor.getRed(), foreColor.getGreen(), foreColor.getBlue());
		} else{
			globalColor = getDefaultForeColors().getDefaultColor();
		}
		
		   // Get the color which is used by default for the foreground of activated views 
        // The value in global is a #AARRGGBB value, so we need to extract only the RGB values.
		TypedValue global = new TypedValue();
		getContext().getTheme().resolveAttribute(android.R.attr.colorForeground, global, true);
		// resolveAttribute is called with resolveRefs true, so data holds the resolved ARGB value.
		final int accentColor = global.data;
		
		slidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
			
			// Captured when this method is called. Each later call installs a new colorizer.
			final int indicatorColor = globalColor; 

			@Override
			public int getIndicatorColor(int position) {
				return indicatorColor;
			}
			
			/* by default use the accentColor, which is defined globally (in theme)
			 * and has transparency of 15%
			 */
			@Override
			public int getTabBackgroundColor(int position) {
				return Color.argb(38, Color.red(accentColor), Color.green(accentColor), Color.blue(accentColor)); // transparency set to 15% (255 * 0.15)
			}
		});
		
		// set the titles color
		slidingTabLayout.setTabsForegroundColor(globalColor);
	
	}

	
	/**
	 * All four states get the same color, so the state does not change it. The color is black when
	 * the window has no title text color.
	 */
	public ColorStateList getDefaultForeColors(){
		//Foreground Android default color if it's not set: BLACK otherwise titleBarTextColor color
		MgColor titleBarTextColor = ((EmptyWindow)this.getContext()).getTitleTextColor();
			
		// get default color for each state 
		int [] [] states = new int [] [] {
		    new int [] {android.R.attr.state_enabled}, // enabled
		    new int [] {-android.R.attr.state_enabled}, // disabled
		    new int [] {-android.R.attr.state_checked}, // unchecked
		    new int [] { android.R.attr.state_pressed  }  // pressed
		};
		
		int globalColor = Color.BLACK; // default
		
		if (titleBarTextColor != null){ // get from outside :the title bar color scheme
			  globalColor =  Color.argb(titleBarTextColor.getAlpha(), titleBarTextColor.getRed(), titleBarTextColor.getGreen(), titleBarTextColor.getBlue());
		} 
			
			int [] colors = new int [] {globalColor, globalColor, globalColor, globalColor };
			
			return new ColorStateList(states, colors);
	}
	
    /**
     * A basic {@link android.support.v4.app.FragmentStatePagerAdapter} with one fragment
     * for each label in 'tabLabels'.
     */
    public static class TabPagerAdapter extends FragmentStatePagerAdapter {
    	
    	/**
    	 * Each entry is a page number as text. The list size is the page count.
    	 */
    	private ArrayList<String> tabLabels = new ArrayList<String>();

    	
    	/**
		 * @return the tabLabels
		 */
		public ArrayList<String> getTabLabels() {
			return tabLabels;
		}


		/**
		 * @param tabLabels labels to set
		 */
		public void setTabLabels(String[] tabLabels) {
			// the labels should be the page numbers
			this.tabLabels = new ArrayList<String>(Arrays.asList(tabLabels));
		}


		public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
        	TabPageFragment fragment = new TabPageFragment();
        	
        	// place the position in the adapter inside the fragment
        	Bundle bundle = new Bundle();
        	// The key must match the one read in TabPageFragment.onCreateView.
        	bundle.putInt("TAB_INDEX", position);
        	fragment.setArguments(bundle);
        	
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // the title will be placed in the tab manually
        	
        	return "";
        }
        
        /**
         * Returning POSITION_NONE makes the pager recreate every fragment on each
         * notifyDataSetChanged, so each page re-reads its label.
         */
        @Override
        public int getItemPosition(Object object) {
        	// tell the pager to redraw all its pages.
        	return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return tabLabels.size();
        }
    }
    

    
    /**
     * Shows the TabPage whose 1-based number is the label at the fragment's adapter position.
     */
    public static class TabPageFragment extends Fragment {
    	
    	private int tabIndex;
    	private int pageNumber;
		MgTabControl owner;


		/**
		 * @return the pageNumber
		 */
		public int getPageNumber() {
			return pageNumber;
		}
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    		Bundle savedInstanceState) {
    	Bundle args = getArguments();
    	this.owner = (MgTabControl)container.getParent(); // parent is always MgTabControl
    		    	
    	tabIndex = args.getInt("TAB_INDEX"); // position in adapter
    	// The label must parse as an integer of at least 1. For example, the label "5" selects
    	// index 4 in getTabPages().
    	pageNumber = Integer.valueOf((owner.getTabPageAdapter().tabLabels.get(tabIndex))); // each page sets its own label (page number) from the ArrayList
    	
    	int pageNo = pageNumber - 1;
    	
    	// add pages if there is a gap between the current 'pageNo' and the last page in getTabPages()
    	// this happens when updating pages by page number:
    	// e.g. initialized to tab1, and we jump and add tab 5, if we wouldn't have extended the array
    	// the page would have appeared in the first page
    	while(owner.getTabPages().size() < pageNo +  1){
    		TabPage tab = new TabPage(owner.getContext(), owner);
			owner.getTabPages().add(tab);
			((ItemViewTag)tab.getTag()).setAdapter(new ControlLayoutHelper(tab, new Rect(),false));
    	}
    	
    	FrameLayout rootView = new FrameLayout(owner.getContext()); 

        // The container view must have no parent here, or addView throws IllegalStateException;
        // onDestroy detaches it for that reason.
        rootView.addView((owner.getTabPages().get(pageNo)).getContainerView()); 
        return rootView;
    }
    
    @Override
    public void onDestroy() {

    	// detach the page's container view so it can be added again later
    	FrameLayout parent = (FrameLayout) (owner.getTabPages().get(getPageNumber()-1)).getContainerView().getParent();
 
    	// Relies on owner and pageNumber having been set in onCreateView.
    	parent.removeView((owner.getTabPages().get(getPageNumber()-1)).getContainerView());
    	if(parent.getParent() != null){ // also view containers need to be removed and they will be added again when view in tab is accessed       		
    		((ViewGroup)parent.getParent()).removeAllViews();
    	}
    	
    	// release resource
    	this.owner = null;
    	
        super.onDestroy();
    }
   
}
}
