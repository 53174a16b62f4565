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
	 * one for each data control (data_ctrl) of the form with a &lt;SourceTable&gt;, over that table's key (prop 445), its
	 * display field (prop 443) and its link field (prop 444, the display field when absent), each counted from 1 in the
	 * table, 0 for none; the result index is the control's index in the form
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
			int display = propertyInt(control, 443) - 1;
			if (table != null && display >= 0)
				sources.add(new LocateResult(new ConfigParser(table, AccessMode.READ), propertyInt(control, 445) - 1,
						propertyInt(control, 444) - 1, display, i));
		}
		return sources;
	}

	private static int propertyInt(ControlProperty control, int id) {
		return control.peekProperty(id) != null ? control.peekProperty(id).getValueInt() : 0;
	}
}
