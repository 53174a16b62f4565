package Controls.com.torrazo.support;

public interface IPressable {
	void setPressEventPending(boolean pending);
}
