/*
 * Fills ClientEventHub's static callback slots so that GUI events from forms, controls and menus
 * become requests to ClientManager's command processor. The constructor binds the callbacks before
 * calling the subclass's initialize, and a second handler replaces the callbacks of the first.
 * Callbacks cast their Control or ControlParent to ControlProperty or BaseForm, and many catch and
 * print exceptions, returning false or null where a value is expected. Menu lookups go to the form
 * or control that sent the event, and GUI activation is forwarded to ClientManager's MenuManager.
 */
package com.torrazo.unipaas;

import com.torrazo.richclient.control.Control;
import com.torrazo.richclient.control.ControlParent;
import com.torrazo.support.MiscUtils;
import com.torrazo.support.Totals;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.gui.MenuContainer;
import com.torrazo.unipaas.gui.MenuItemMap;
import com.torrazo.unipaas.management.gui.BaseForm;
import com.torrazo.unipaas.management.gui.ControlProperty;
import com.torrazo.unipaas.management.gui.MgMenu;

/**
 * Subclasses supply initialize and may override handleControlAction and handleControlEvent, the
 * two protected methods the callbacks reach.
 */
public abstract class FormEventHandler {
	public FormEventHandler() {
		bindCallbacks();
		initialize();
	}

	/**
	 * Called from the base constructor, so it runs before any subclass field initializers and must
	 * not rely on them.
	 */
	abstract protected void initialize();

	private void bindCallbacks() {		
		// The close predicate answers true to keep a form from closing.
		ClientEventHub.controlPredicate = new ClientEventHub.ControlPredicate() {
            @Override
            public boolean test(ControlParent formParent) {
                return canCloseForm(formParent);
            }
        };		
        // If handleControlAction throws, the validator reports false.
        ClientEventHub.controlValidator = new ClientEventHub.ControlValidator() {
            @Override
            public boolean validate(ControlParent p, Control c, GuiEnums.KeyModifier mod, int a, int b,
                    int cc, String s, Totals rowsUsed, boolean flag, String f2, boolean f3) {
                try {
                    return handleControlAction(p, c, mod, a, b, cc, s, rowsUsed, flag, f2, f3);
                } catch (Exception ex) { ex.printStackTrace(); }
                return false;
            }
        };
        ClientEventHub.itemRefresher = new ClientEventHub.ItemRefresher() {
            @Override
            public void refresh(Control c) {
                try { handleControlEvent(c); } catch (Exception ex) { ex.printStackTrace(); }
            }
        };
        ClientEventHub.controlInvoker = new ClientEventHub.ControlInvoker() {
            @Override
            public void invoke(ControlParent p, Control c, Object[] a, boolean b, int i) {
                try { handleButtonAction(p, c, a, b, i); } catch (Exception ex) { ex.printStackTrace(); }
            }
        };
		// The three menu resolvers return null when their lookup throws, including a failed cast
		// of the sender.
		ClientEventHub.objectGuiResolver = new ClientEventHub.ObjectGuiResolver() {
            @Override public MenuItemMap resolve(Object sender) {
                try { return getMenuFromObject(sender); } catch (Exception ex) { ex.printStackTrace(); }
                return null;
            }
        };
        ClientEventHub.controlGuiResolver = new ClientEventHub.ControlGuiResolver() {
            @Override public MenuItemMap resolve(Object sender) {
                try { return getFormMenu(sender); } catch (Exception ex) { ex.printStackTrace(); }
                return null;
            }
        };
        ClientEventHub.componentGuiResolver = new ClientEventHub.ComponentGuiResolver() {
            @Override public MenuItemMap resolve(Object sender) {
                try { return getFormContextMenu(sender); } catch (Exception ex) { ex.printStackTrace(); }
                return null;
            }
        };		
		ClientEventHub.guiActivator = new ClientEventHub.GuiActivator() {
            @Override
            public void activate(MenuContainer cont, ControlParent p, boolean b) {
                forwardEvent(cont, p, b);
            }
        };
        ClientEventHub.itemStringSetter = new ClientEventHub.ItemStringSetter() {
            @Override
            public void setString(Control c, int index, String value) {
                try { sendTextCommand(c, index, value); } catch (Exception ex) { ex.printStackTrace(); }
            }
        };		
		ClientEventHub.controlHandler = new ClientEventHub.ControlHandler() {
            @Override
            public void handle(ControlParent p) {
                try { notifyFormEvent(p); } catch (Exception ex) { ex.printStackTrace();}
            }
        };
		ClientEventHub.guiBinder = new ClientEventHub.GuiBinder() {
            @Override
            public void bind(MenuItemMap item, ControlParent p) {
                handleMenuAction(item, p);
            }
        };
		ClientEventHub.itemIndexListener = new ClientEventHub.ItemIndexListener() {
            @Override
            public void handle(Control c, int index) {
                applyPropertyChange(c, index);
            }
        };
        ClientEventHub.itemIndexHandler = new ClientEventHub.ItemIndexHandler() {
            @Override
            public void handle(Control c, int index) {
                applyRefresh(c, index);
            }
        };
        ClientEventHub.itemIntNotifier = new ClientEventHub.ItemIntNotifier() {
            @Override
            public void notify(Control c, int index) {
                applyRepaint(c, index);
            }
        };		
	}

	/**
	 * The three index callbacks differ only in the command sent to removeItem, 560, 2020 or 2021,
	 * each with the item index; failures are printed.
	 */
	private void applyPropertyChange(Control c, int index) {
		ControlProperty control = (ControlProperty) c;

		try {
			ClientManager.getCommandProcessor().removeItem(control, 560, index);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void applyRefresh(Control c, int index) {
		ControlProperty control = (ControlProperty) c;

		try {
			ClientManager.getCommandProcessor().removeItem(control, 2020, index);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void applyRepaint(Control c, int index) {
		ControlProperty control = (ControlProperty) c;

		try {
			ClientManager.getCommandProcessor().removeItem(control, 2021, index);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true, meaning the event is consumed, when the control's run context is built and a
	 * is not 27. Text, rich edit and qualifying combo or list controls return false without a call
	 * when isActionAllowed agrees, and every other case goes to createControl with command 2003
	 * and returns false.
	 */
	protected boolean handleControlAction(ControlParent formParent, Control c, GuiEnums.KeyModifier mod, int a, int b,
			int cc, String s, Totals rowsUsed, boolean flag, String f2, boolean f3) {
		ControlProperty control = (ControlProperty) c;
		BaseForm form = (BaseForm) formParent;
		boolean consumed;

		if ((control != null) && (control.getRunContext() != null) && control.getRunContext().isBuilt() && (a != 27)) {
			consumed = true;
		} else if (control != null
				&& (control.isText() || control.isRichEdit()
						|| (control.isCombo() && f3) || (control.isComboOrList() && !f2.equals("-1")))
				&& isActionAllowed(form, control, mod, a, f2)) {
			consumed = false;
		} else {
			ClientManager.getCommandProcessor().createControl(form, control, mod, a, b, cc, s, rowsUsed, flag, f2, 2003);
			consumed = false;
		}

		return consumed;
	}

	/**
	 * Reached through the item refresher, which catches anything this throws; sends command 544
	 * with index 0.
	 */
	protected void handleControlEvent(Control c) {
		ControlProperty control = (ControlProperty) c;

		ClientManager.getCommandProcessor().removeItem(control, 544, 0);
	}

	/**
	 * An MDI frame sends command 28 and an unbuilt form command 13 to its task, and both may
	 * close. A built, locked form stays open, and any exception lets the form close.
	 */
	private boolean canCloseForm(ControlParent formParent) {
		BaseForm form = (BaseForm) formParent;
		boolean stopClose = false;

		try {
			if (form.isMdiFrame()) {
				ClientManager.getCommandProcessor().bindTarget(form.getTaskContext(), 28);
			} else if (!form.isBuilt()) {
				ClientManager.getCommandProcessor().bindTarget(form.getTaskContext(), 13);
			} else if (form.isLocked()) {
				stopClose = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return stopClose;
	}

	/**
	 * Reached through the control handler callback, which catches anything this throws.
	 */
	private void notifyFormEvent(ControlParent formParent) {
		BaseForm form = (BaseForm) formParent;

		ClientManager.getCommandProcessor().bindTarget(form.getTaskContext(), 249);
	}

	/**
	 * With no control, the sender must be a form whose task gets command 245, and a control with a
	 * list selection opens its editor. Any other control gets command 242 if it accepts input,
	 * and, when b is set and it is neither a button nor a checkbox, command 302 with the argument
	 * array.
	 */
	private void handleButtonAction(ControlParent sender, Control c, Object[] a, boolean b, int i) {
		ControlProperty control = (ControlProperty) c;
		if (control == null) {
			MiscUtils.assertTrue(sender != null);

			BaseForm form = (BaseForm) sender;

			ClientManager.getCommandProcessor().bindTarget(form.getTaskContext(), 245);

		} else if (control.hasListSelection()) {
			control.openEditor();
		} else {
			if (control.canAcceptInput(b)) {

				ClientManager.getCommandProcessor().removeItem(control, 242, i);
			}

			if (b && (control.getControlType() != GuiEnums.ControlType.CTRL_TYPE_BUTTON) && 
					(control.getControlType() != GuiEnums.ControlType.CTRL_TYPE_CHECKBOX)) {
				ClientManager.getCommandProcessor().updateItemArgs(control, 302, i, a);
			}
		}
	}

	private void sendTextCommand(Control c, int index, String text) {
		ControlProperty control = (ControlProperty) c;
		ClientManager.getCommandProcessor().updateItemText(control, index, text);
	}

	/**
	 * A null menu is ignored; otherwise its events are updated for the sending form, and
	 * exceptions are printed.
	 */
	private void handleMenuAction(MenuItemMap menuObject, ControlParent sender) {
		MgMenu menu = (MgMenu) menuObject;
		BaseForm form = (BaseForm) sender; 

		if (menu != null) {
			try {
				menu.updateEvents(form);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private boolean isActionAllowed(BaseForm form, ControlProperty control, GuiEnums.KeyModifier mod, int a, String f2) {
		boolean shouldAllow = false;
		return shouldAllow;
	}

	/**
	 * A control builds its context menu and a form creates its own; any other sender gets null.
	 */
	private MenuItemMap getMenuFromObject(Object sender) {
		MgMenu contextMenu = null;
		
		if (sender instanceof ControlProperty) {
			contextMenu = ((ControlProperty)sender).buildContextMenu(true);
		} else if (sender instanceof BaseForm) {
			contextMenu = ((BaseForm)sender).createContextMenu(true);
		}
		
		return contextMenu;
	}

	/**
	 * This and getFormContextMenu assume the sender is a BaseForm; any other type fails the cast,
	 * and the resolver turns that into null.
	 */
	private MenuItemMap getFormMenu(Object sender) {
		return ((BaseForm)sender).createSecondaryMenu();
	}

	private MenuItemMap getFormContextMenu(Object sender) {
		return ((BaseForm)sender).createMainMenu();
	}
	
	private void forwardEvent(MenuContainer cont, ControlParent sender, boolean b) {
		ClientManager.getEventHandler().handleGuiEvent(cont, sender, b);
	}	
}
