package com.torrazo.richclient.data;

import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.argument.RecordSource;
import com.torrazo.richclient.data.sort.LocateResult;
import com.torrazo.richclient.datasource.definition.DataSourceDef;
import com.torrazo.richclient.datasource.definition.DataSourceId;
import com.torrazo.richclient.dataview.ConfigParser;
import com.torrazo.support.MagicConstants.AccessMode;
import com.torrazo.unipaas.link.ObjectRef;
import com.torrazo.unipaas.management.gui.BaseForm;
import com.torrazo.unipaas.management.gui.ControlProperty;

import java.util.ArrayList;

/** Lists that the data view commands build from a task. */
public class ListUtils {

	/**
	 * the record sources of the task's data control views (DataViewModel.addChildAndRun reads them as LocateResult):
	 * one for each data control (data_ctrl) of the form with a &lt;SourceTable&gt;, over that table's key (prop 140, the
	 * key's index), its display field (prop 141) and its link field (prop 142, the display field when absent), both
	 * field numbers of the table; the result index is the control's index in the form
	 */
	public static ArrayList<RecordSource> toList(Task task) {
		ArrayList<RecordSource> sources = new ArrayList<RecordSource>();
		BaseForm form = task.getForm();
		for (int i = 0; form != null && i < form.getControlCount(); i++) {
			ControlProperty control = form.getControl(i);
			ObjectRef ref = control.getPictureDef();
			if (!control.isDataCtrl() || ref == null)
				continue;
			DataSourceDef table = ClientManager.getInstance().getLayoutCache().getSession().getDataSources()
					.getDefinition(new DataSourceId(ref.getIsn(), ref.getCtlIdx()));
			int display = segmentOf(table, control, 141);
			if (display != -1)
				sources.add(new LocateResult(new ConfigParser(table, AccessMode.READ), propertyInt(control, 140),
						segmentOf(table, control, 142), display, i));
		}
		return sources;
	}

	private static int propertyInt(ControlProperty control, int id) {
		return control.peekProperty(id) != null ? control.peekProperty(id).getValueInt() : 0;
	}

	/** the index in the table's segments of the field whose number the property gives, or -1 */
	private static int segmentOf(DataSourceDef table, ControlProperty control, int id) {
		for (int i = 0; table != null && control.peekProperty(id) != null && i < table.segments.size(); i++)
			if (table.segments.get(i).getField().getFieldNumber() == propertyInt(control, id))
				return i;
		return -1;
	}
}
