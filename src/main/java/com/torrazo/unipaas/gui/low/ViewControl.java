/*
 * Wraps an Android view with a ControlGroup that holds its child control wrappers and a
 * ListeningViewWrapper renderer that carries the bound view. createView binds a GuiControl through
 * that renderer, and bindView runs the registry, refresh, listener and editability steps in a
 * fixed order.
 */
package com.torrazo.unipaas.gui.low;

import Controls.com.torrazo.ControlWrapper;

import android.graphics.Point;
import android.view.View;

import com.torrazo.ui.ListeningViewWrapper;
import com.torrazo.ui.ViewListener;

import java.util.ArrayList;

public class ViewControl extends ViewWrapper {

	 public Controls.com.torrazo.ControlGroup getController() {
	            return viewController;
	     }
	 public ArrayList<ControlWrapper>   getItems(){
	    	return viewController.getChildren(); 
	       }

	     Controls.com.torrazo.ControlGroup viewController;
	     
	     
	     public com.torrazo.ui.ListeningViewWrapper renderer;
	 	     
	    
	    
	     public ViewControl(View view ) {
	    	 
	    	 super(view);
	           viewController = new Controls.com.torrazo.ControlGroup(view);
	            renderer = new com.torrazo.ui.ListeningViewWrapper(this.view);
	       }

	  	 
	    
	         
	     
	     
		@Override
		public
	     void release() {
	       // Each child must be a GuiControl; release only unregisters their views.
	       if(getItems()!=null)
	     	 for(ControlWrapper control:getItems())
	     		 ((GuiControl)control).unregisterView();
	       }
		@Override
	     public com.torrazo.ui.ViewWrapper getDisposer(){
	         return renderer;
	     }
		/**
		 * returns a new empty point
		 */
	  	public Point createPoint(){         
	        	return new Point();	   
	        }
		public View createView(GuiControl  viewControl)
	        {
			 // The wrapped view's tag must be an ItemViewTag; its value is pointed at the
			 // renderer.
			 ItemViewTag tag = ((ItemViewTag)ViewHelper.asView(view).getTag());
	    
			 tag.value=renderer;


	            // A new view is built only when the renderer holds none yet; later calls reuse the
	            // renderer's view.
	            bindView(viewControl, renderer, renderer.getView() == null);
	           
	            return renderer.getView();
	        } 
				
	
		/**
	 * Binds a view to the given control through the given wrapper. A new view
	 * is created when createNew is set, otherwise the wrapper's view is used.
	 */
	    public void bindView(GuiControl   viewControl, ListeningViewWrapper wrapper, boolean createNew )
	    
	    {

	        View view;
	        if (createNew)
	        	view=  createView(viewControl.getControl());
	            else
	            	view = wrapper.getView();
	        	
	        
	        

	        // The view is registered with the control's z-order and handed to the wrapper before
	        // the control refreshes it; the wrapper's listener becomes the control's delegate,
	        // which must be a ViewListener, before checkView and applyEditable run.
	        ViewRegistry.getInstance().bindView(viewControl.getControl(), viewControl.getZOrder(),  view);
	        wrapper.setView( view);
	        viewControl.refreshView( view, true);
	        wrapper.listener =(ViewListener)  viewControl.getDelegate();
	       
	        wrapper.checkView();
	      
	        viewControl.applyEditable(view);
	    }

	 
			    
	    


	  
}
