package Controls.com.torrazo.support;

public interface Checkable {

	public void setChecked(boolean checked);

	public boolean isChecked();
}
