/*
 * Turns menu events from views into client actions through a singleton that is created lazily. On
 * menu opening, it opens the enclosing form's menu when the hub's filter accepts the bound control
 * and position. On item selection, it resolves the sender's form view and activates the tag's menu
 * container on that form's bound window. When a bound form is disposed, it unrenders the context
 * items of the menus resolved from the form's data.
 */
package com.torrazo.unipaas.gui.low;

import android.view.View;

import com.torrazo.controls.MgNavigationDrawer;
import com.torrazo.controls.MyForm;
import com.torrazo.core.EmptyWindow;
import com.torrazo.richclient.control.ControlParent;
import com.torrazo.unipaas.ClientEventHub;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.gui.MenuContainer;
import com.torrazo.unipaas.management.gui.BaseForm;
import com.torrazo.unipaas.management.gui.MenuItem2;
import com.torrazo.unipaas.management.gui.MgMenu;

import java.util.Iterator;

/**
 * Handles the menu events of views.
 */
public class MenuEventHandler extends ControlEventDispatcher {
	private static MenuEventHandler instance;

	public static MenuEventHandler getInstance() {
		if (instance == null) {
			instance = new MenuEventHandler();
		}
		return instance;
	}
	@Override
	public void handleEvent(EventType eventType, Object sender, Object receiver) {
		switch (eventType) {
		case MENU_OPENING:
			ControlKey controlKey =  ViewRegistry.getInstance().getBinding((View) sender);
			if(controlKey != null && ClientEventHub.filterItem(controlKey.getControl(), controlKey.getPosition()))
				GuiUtils.openMenu(ViewHelper.findEnclosingForm((View) sender));
			break;
		case MENU_ITEM_SELECTED:
			showContextMenu(sender);
			break;
		case DISPOSED:
			ViewRegistry vectorBinder = ViewRegistry.getInstance();
			ControlKey value = vectorBinder.getBinding(sender);
			if (value != null) {
				// Only forms get menu cleanup; other bound senders pass through untouched.
				if(sender instanceof MyForm){
					EmptyWindow window = (EmptyWindow) (((MyForm)sender)).getContext(); 
					MgMenu menu = (MgMenu) ClientEventHub.resolveGui((Object) window.getFormData());
					MgMenu menu2 = (MgMenu) ClientEventHub.resolveControlGui((Object) window.getFormData());
					MgMenu menu3 = (MgMenu) ClientEventHub.resolveComponentGui((Object) window.getFormData());
					if (menu != null) {
						Iterator<MenuItem2> it = menu.itemIterator();
						while (it.hasNext()) {
							MenuItem2 item = it.next();
							item.unrender(window.getFormData(), GuiEnums.MenuStyle.MENU_STYLE_CONTEXT);
						}
						// After unrendering, hasMenuFor is called for the form with a null style.
						menu.hasMenuFor((BaseForm)window.getFormData(), (GuiEnums.MenuStyle) null);
					}

					// menu2 is skipped when it is the same object as menu, so those items are not
					// unrendered twice.
					if (menu2 != null && menu2 != menu) {
						Iterator<MenuItem2> it = menu2.itemIterator();
						while (it.hasNext()) {
							MenuItem2 item = it.next();
							item.unrender(window.getFormData(), GuiEnums.MenuStyle.MENU_STYLE_CONTEXT);
						}
						menu2.hasMenuFor((BaseForm)window.getFormData(), (GuiEnums.MenuStyle) null);
					}

					if (menu3 != null && (menu3 != menu || menu3 != menu2)) {
						Iterator<MenuItem2> it = menu3.itemIterator();
						while (it.hasNext()) {
							MenuItem2 item = it.next();
							item.unrender(window.getFormData(), GuiEnums.MenuStyle.MENU_STYLE_CONTEXT);
						}
						menu3.hasMenuFor((BaseForm)window.getFormData(), (GuiEnums.MenuStyle) null);
					}
				}				
				boolean removeBinding = false;
				if (removeBinding && vectorBinder.get((Object) null) != null) {
					vectorBinder.remove((Object) null);
				}
			}
			break;
		default:
			break;
		}
	}
	
	private View resolveView(Object sender){
		View senderView = null;
		// A form is its own view, a navigation drawer gives its form, other views give their
		// parent, and non-view senders go through the binding's window ref to the parent of the
		// registered window view.
		if(sender instanceof MyForm){
			senderView = (View) sender;
		}
		else if(sender instanceof MgNavigationDrawer)
			senderView = ((MgNavigationDrawer)sender).getForm();
		else if(sender instanceof View){
			senderView = (View) ((View) sender).getParent();
		}else{
			ViewRegistry viewRegistry = ViewRegistry.getInstance();
			ControlKey value = viewRegistry.getBinding(sender);
			senderView = (View) viewRegistry.get(value.getRef().getWindow());
			senderView = (View) senderView.getParent();
		}
		return senderView;
	}
	private void showContextMenu(Object sender){
		// The sender must be a View tagged with an ItemViewTag. Without a menu container nothing
		// happens.
		ItemViewTag t = (ItemViewTag) ((View)sender).getTag();
		MenuContainer menuContainer = t.getLayout();
		if(menuContainer != null){
			View formView  = resolveView(sender);
			// The window comes from the registry binding of the resolved form view.
			ClientEventHub.activateGui(menuContainer, ViewRegistry.getInstance().getViewBinding(formView).getWindow(), false);
		}
		
	}
}
