/*
 * Lays out tab controls. On a placement-layout event, once the tab control's tag holds an adapter,
 * each tab page is laid out through the adapter in that page's own tag. Until the adapter appears,
 * the same event is posted back to this handler every 100 ms. All other events go to the general
 * event dispatcher.
 */
package com.torrazo.unipaas.gui.low;

import android.os.Handler;
import android.view.View;

import com.torrazo.controls.MgTabControl;
import com.torrazo.controls.TabPage;
import com.torrazo.support.MiscUtils;

public class TabHandler extends ControlEventDispatcher {
	private static TabHandler instance;
	
	public static TabHandler getInstance() {
		if (instance == null)
			instance = new TabHandler();
		return instance;
	}
	@Override
	public void handleEvent(final EventType eventType, Object control, final Object args) {
		switch (eventType) {
		case PLACEMENT_LAYOUT:
			MiscUtils.
			checkCondition("TabHandler was used for a non-tab control!", control instanceof MgTabControl);
			final MgTabControl tabControl = (MgTabControl)control;
			
			// Both the tab control and its pages must carry an ItemViewTag, or these casts throw.
			if (((ItemViewTag)((View)control).getTag()).getAdapter()!=null){
					for(TabPage tab: tabControl.getTabPages()){
						((ItemViewTag)tab.getTag()). getAdapter().layout(tab, args);
					}
			}
			else{
				// The tab control is not laid out properly the first time, so the layout is repeated later.
				Handler handler = new Handler();
				Runnable task = new Runnable() {
					@Override
					public void run() {
						// The retried event carries null args, so the layout call that finally
						// runs gets no arguments.
						TabHandler.getInstance().handleEvent(eventType, tabControl, null);						
					}
				};
				// The Handler is bound to the calling thread's Looper, so the retry runs on that
				// same thread.
				handler.postDelayed(task, 100);
			}
			break;
		default:
			EventDispatcher.getInstance().handleEvent(eventType, control, args);
		}
	}
}
