package Controls.com.torrazo.support;

public interface Checkable extends IPressable {

	public void setChecked(boolean checked);

	public boolean isChecked();

	/** the press is pending: the next long press goes on to Android (ControlEventDispatcher.handleLongPress) */
	public default void setPressEventPending(boolean pending) {
		// By default the pending flag and the checked state are one value.
		setChecked(pending);
	}
}
