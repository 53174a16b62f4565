/*
 * Implemented by objects that expose the BackgroundController managing their background.
 */
package Controls.com.torrazo.support;

public interface BackgroundOwner {
	BackgroundController getBackgroundController();
}
