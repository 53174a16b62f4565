/*
 * setChanged comes first because Observable notifies observers only after a change is marked.
 */
package Controls.com.torrazo.support;

import java.util.Observable;

public class ChangeNotifier extends Observable {
	public void notifyChanged() {
		setChanged();
		notifyObservers();
	}
}
