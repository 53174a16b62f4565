/*
 * Lets callers read and set a corner radius.
 */
package Controls.com.torrazo.support;

public interface ICornerRadius {

	int CornerRadius();

	void setCornerRadius(int value);
}
