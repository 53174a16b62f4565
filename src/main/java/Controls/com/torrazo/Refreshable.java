/*
 * Change notification carrying a flag, plus a visibility setter.
 */
package Controls.com.torrazo;

public interface Refreshable {
	void notifyChanged(boolean full);
    void setVisible(boolean value);	
}
