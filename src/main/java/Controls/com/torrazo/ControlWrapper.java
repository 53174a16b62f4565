/*
 * Presents a control's position and size through Positionable by forwarding every Positionable
 * call to a delegate, which must be set before geometry is used. The wrapper itself keeps the
 * selection flag, z-order, placement and event handler.
 */
package Controls.com.torrazo;

import Controls.com.torrazo.Placement.PlaceKind;
import com.prirara.java.elemnts.Bounds;
import com.torrazo.richclient.event.EventHandler;

public class ControlWrapper implements Positionable {
	
	
	private boolean selected;		
	public Placement placement;
	private int zOrder;				
	public EventHandler handler;    
	/**
	 * Receives all geometry calls; only notifyChanged tolerates it being null.
	 */
	protected Positionable delegate;
        
    public int getZOrder(){return zOrder;}     
	public void setZOrder(int z){zOrder = z;}  
	
	public Positionable getDelegate() {
		return delegate;
	}

	public void setDelegate(Positionable delegate) {
		this.delegate = delegate;
	}

	@Override
	public int getLeft() {
		return delegate.getLeft();
	}
	
	@Override
	public void setLeft(int left) {
		delegate.setLeft(left);
	}

	@Override
	public int getTop() {
		return delegate.getTop();
	}
	
	@Override
	public void setTop(int top) {
		delegate.setTop(top);
	}

	@Override
	public int getHeight() {
		return delegate.getHeight();
	}
	
	@Override
	public void setHeight(int height) {
		delegate.setHeight(height);
	}

	@Override
	public int getWidth() {
		return delegate.getWidth();
	}
	
	@Override
	public void setWidth(int width) {
		delegate.setWidth(width);
	}
	
	@Override
	public Bounds getBounds() {
		return delegate.getBounds();
	}
        
        @Override
        public int resolvePlacement(PlaceKind kind) {
		return delegate.resolvePlacement(kind);
	}
	
	@Override
	public void setVisible(boolean visible) {
		delegate.setVisible(visible);
	}        
	
	@Override
	public void notifyChanged(boolean fullLayout) {
		// The null check lets setSelected run even when no delegate is attached.
		if (delegate != null)
		  delegate.notifyChanged(fullLayout);
	}
	
	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		// Notifies only when the value actually flips, and then always with a true flag, so
		// setting the same value twice is silent.
		boolean changed = this.selected != selected;
		this.selected = selected;
		if (changed)
		{
		  notifyChanged(changed);
		}
	}
	
}
