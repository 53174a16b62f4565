/*
 * Observable that marks itself changed before notifying, since observers are told only of marked
 * changes.
 */
package Controls.com.torrazo.support;

import java.util.Observable;

public class ObservableState extends Observable {
	public void notifyChanged() {
		setChanged();
		notifyObservers();
	}
}
