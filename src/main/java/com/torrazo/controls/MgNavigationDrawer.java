/*
 * Shows the navigable items of a menu as a list in the left drawer and turns a tap on an item into
 * a menu-selected event. setNavigationDrawerMenu filters the menu into label, id and image
 * collections that share the same list positions, and both the list adapter and the click listener
 * look items up by that position. A tap stores the chosen item on this view's tag and closes the
 * drawer. The toggle's close callback then dispatches the event, but only if a tap happened since
 * the drawer last opened. Opening the drawer clears the window's isLocked flag, and closing it
 * sets the flag again.
 */
package com.torrazo.controls;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torrazo.core.EmptyWindow;
import com.torrazo.core.R;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.gui.MenuContainer;
import com.torrazo.unipaas.gui.low.ControlEventDispatcher;
import com.torrazo.unipaas.gui.low.GuiUtils;
import com.torrazo.unipaas.gui.low.ViewHelper;
import com.torrazo.unipaas.gui.low.ImageUtils;
import com.torrazo.unipaas.gui.low.ItemViewTag;
import com.torrazo.unipaas.gui.low.MenuEventHandler;
import com.torrazo.unipaas.management.gui.MenuItem2;
import com.torrazo.unipaas.management.gui.MgMenu;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MgNavigationDrawer extends DrawerLayout {

	private MyForm form;

	public MyForm getForm() {
		return form;
	}

	public void setForm(MyForm form) {
		this.form = form;
	}

	
	
	SparseIntArray menuItemIds = new SparseIntArray(); // maps positions in menuItemLabels to their corresponding items IDs
	/**
	 * Uses the same filtered positions as menuItemIds, but only rows that have an image get an
	 * entry, so the adapter reads null for rows without one.
	 */
	SparseArray<String> menuItemImages = new SparseArray<String>();
	MgNavigationDrawer self = null;
	ListView drawerList = null;
	ArrayList<String> menuItemLabels = new ArrayList<String>();
	private ActionBarDrawerToggle toggle = null;
	MgMenu menu = null;
	EmptyWindow window = null;
	boolean hasImages = false;

	/**
	 * Cleared each time the drawer opens and set by a list tap. onDrawerClosed reads it to tell a
	 * tap apart from a plain swipe or back-close, which must not fire the event.
	 */
	boolean itemSelected = false;

	public MgNavigationDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The context must be an EmptyWindow with a support action bar, or this cast and
		// setupDrawerToggle fail. The window is stored first because the toggle is built against
		// it.
		window = (EmptyWindow)context;
		// The click listener casts the tag to ItemViewTag, so the tag has to be initialized before
		// any tap.
		ViewHelper.initTag(this);
		setupDrawerToggle();
		self = this;
	}

	
	public ActionBarDrawerToggle getToggle(){
		return toggle;
	}
	
	
	public MgMenu getMenu(){
		return menu;
	}
	
	public void setupDrawerToggle() {
		toggle = new ActionBarDrawerToggle(window, this,
				R.string.empty,
				R.string.empty
				) {

			@Override
			public void onDrawerClosed(View drawerView) {
				
				if(GuiUtils.getActiveTableView()!=null){
					GuiUtils.getActiveTableView().requestFocus();
				}
				
				
				MgNavigationDrawer.this.window.isLocked = true;
				
				if(itemSelected){

					try {
						// The handler receives this drawer, and its tag carries the menu item
						// stored by MenuItemClickListener.
						MenuEventHandler.getInstance().handleEvent(ControlEventDispatcher.EventType.MENU_ITEM_SELECTED, self, null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				super.onDrawerClosed(drawerView);
			}

			@Override
			public void onDrawerOpened(View drawerView){
				 itemSelected = false;
				MgNavigationDrawer.this.window.isLocked = false;

				super.onDrawerOpened(drawerView);
			}

			@Override
			public void onDrawerStateChanged(int newState) {
				// Runs on every drag or settle state change. It requires setForm to have been
				// called with a form that is a View.
				GuiUtils.hideKeyboard((View)MgNavigationDrawer.this.form);
				super.onDrawerStateChanged(newState);
			}
		};

		window.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		window.getSupportActionBar().setHomeButtonEnabled(true);
		this.setDrawerListener(toggle);
	}

	public void setNavigationDrawerMenu(MgMenu menu){
		this.menu = menu;
		menuItemLabels.clear();
		menuItemIds.clear();
		menuItemImages.clear();

		Iterator<MenuItem2> itr = menu.itemIterator(); 

		// i counts only the items that pass isNavigable, so it matches the ListView position. For
		// example, items [A, separator, B] give menuItemIds {0: A's id, 1: B's id}.
		int i=0;

		while(itr.hasNext()){
			MenuItem2 item = itr.next();

			if(isNavigable(item)){
				menuItemLabels.add(ViewHelper.stripMnemonics(item.getText()));
				menuItemIds.append(i, item.getId());

				if(item.getImageName()!=null && !"".equals(item.getImageName())){
					menuItemImages.append(i, item.getImageName());
					hasImages = true;
				}

				i++;
			}
		}

		drawerList = (ListView) findViewById(R.id.left_drawer);
		drawerList.setOnItemClickListener(new MenuItemClickListener());
		// The adapter wraps the menuItemLabels list, which is cleared and refilled above on each
		// call.
		drawerList.setAdapter(new DrawerItemAdapter(window, R.layout.drawer_list_item, menuItemLabels));
	}
	
	private class MenuItemClickListener implements AdapterView.OnItemClickListener {
		
		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			
			// Maps the clicked position back to a menu item by scanning the whole menu for the id
			// stored at that position. The tag's item is reset first, so if no id matches, the tag
			// holds no item.
			Iterator<MenuItem2> itr = MgNavigationDrawer.this.getMenu().itemIterator(); 
			((ItemViewTag)self.getTag()).setLayout((MenuContainer)null); // reset the tag's menu-item (if any)
			 while(itr.hasNext()){ 
				MenuItem2 item = itr.next(); 
			
				// check each menuItemId until reaching the selected one
				if (item.getId() ==  menuItemIds.get(position)){
				
					((ItemViewTag)self.getTag()).setLayout(item);
					break;
				}
			}
			 // The event is not sent here; closing the drawer triggers onDrawerClosed, which sends
			 // it because of this flag.
			 itemSelected = true;
			 self.closeDrawers();
		}
		
	}

	/**
	 * Submenus and separators are left out, as are hidden or disabled items, so only items that
	 * can be selected directly get a row.
	 */
	private boolean isNavigable(MenuItem2 item){
		if(item.getStyle() != com.torrazo.unipaas.gui.MenuContainer.ItemKind.SEPARATOR && 
				item.getStyle() != com.torrazo.unipaas.gui.MenuContainer.ItemKind.MENU &&
				item.isVisible() &&
				item.isEnabled()){
			return true;
		}
		return false;
	}

	private class DrawerItemAdapter extends ArrayAdapter<String>{
		
		public DrawerItemAdapter(Context context, int resource, List<String> objects) {
			super(context, resource, objects);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Passing null instead of convertView builds a fresh row each time, so a recycled row
			// cannot keep another row's icon or extra padding.
			View item = super.getView(position, null, parent);
			
			String imageName = menuItemImages.get(position);
			int size = ImageUtils.dpToPx(30);
        
			if(imageName != null){
				// * load the item's image *
				Drawable d = ImageUtils.loadBitmap(imageName, true, size, size, GuiEnums.ImageStyle.CTRL_IMAGE_STYLE_SCALE_FIT, true);
				d.setBounds(0, 0, size, size);
				((TextView)item).setCompoundDrawables(d, null, null, null);
			} else if(hasImages && imageName==null){
				// * in case some menu items have images and others don't, indent the non-image items to align the text *
				((TextView)item).setPadding(size + item.getPaddingLeft() + ((TextView)item).getCompoundDrawablePadding() , item.getPaddingTop(), item.getPaddingRight(), item.getPaddingBottom());
			}
        
			return item; 
		}
    
	}
}
