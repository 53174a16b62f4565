package com.torrazo.ui;

import android.view.View;

/**
 * Holds a view and its root view. After destroy, isDestroyed stays true; nothing resets it.
 */
public abstract class ViewWrapper implements Disposer, ViewProvider {

	protected View view;
	protected View rootView;
	private boolean destroyed;

	
	
	


	/**
	 * @return the view
	 */
	public View getView() {
		return view;
	}

	
	
	/**
	 * @param view the view to set
	 */
	public void setView(View view) {
		this.view = view;
	}





	/**
	 * @return whether the wrapper was destroyed
	 */
	public boolean isDestroyed() {
		return destroyed;
	}
	
	
	
	
	
	public ViewWrapper(View rootView) {
		this.rootView = rootView;
	}
	
	
	
	


	public void  checkView(){
		if (getView() != null && !isDestroyed()){
			
		}
	}

	/**
	 * Only the view is cleared; rootView is kept.
	 */
	public void destroy() {
		if (view != null) {
			view = null;
		}

		destroyed = true;
	}

	
}
