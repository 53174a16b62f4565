/*
 * Holds control properties in fixed slots and finds them by id, where an entry's id is read as its
 * minimum width.
 */
package Controls.com.torrazo;

import com.torrazo.controls.ControlProperties;
import com.torrazo.support.MiscUtils;
import com.torrazo.unipaas.gui.low.TableColumn;

import java.util.ArrayList;

public class ControlList {      
	private ArrayList<ControlProperties> controls = new ArrayList<>();
	
		public ArrayList<ControlProperties> getControls(){return controls;} 
	public int size(){return getControls().size();}
	
	public ControlList(int capacity ) {
	    // Fills every slot with null so that setAt can replace any index below the capacity.
	    for ( int i=0; i < capacity; i++)
	      controls.add( null);
	  }	
	public int getValueById(int id) {
		MiscUtils.assertTrue(id < controls.size());
		int value = findById(id).getValue();
		return value;
	}
	
	public com.torrazo.controls.TableColumn getInfoById (int id){
		com.torrazo.controls.TableColumn controlInfo = findById(id).getInfo();
		return controlInfo;
	}
	public ControlProperties findById(int id){		
		for (int i = 0; i < size(); i++) {
			// Linear scan that skips empty slots; the first match wins, and null is returned when
			// no entry matches.
			if ((controls.get(i) != null) && (((TableColumn)controls.get(i)).getMinWidth()  == id))
				return (TableColumn)controls.get(i);
		}
	    return null;
	}
	public ControlProperties getAt(int index){
		MiscUtils.assertTrue(index < controls.size());
		return (TableColumn)controls.get(index);
	};
	
	public void setAt(ControlProperties value, int index, boolean isControls) {
		controls.set(index, value);
	}
	
}
