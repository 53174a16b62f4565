/*
 * Gives a layout access to a host's controls, row height, scroll offset, weight distributor and
 * active state.
 */
package Controls.com.torrazo;

public interface LayoutHost {
	public void setIndex(int index);
	public boolean isActive();
	public ControlList getControls();
	
	public int getRowHeight();
	public WeightDistributor getLayout();
	public int getScrollOffset();
}
