/*
 * For objects that can be marked selected or not.
 */
package Controls.com.torrazo.support;

public interface Selectable {
	void setSelected(boolean selected);
}
