package Controls.com.torrazo;

/**
 * Tag interface without members.
 */
public interface Marker {
	
}
