package com.torrazo.richclient.cache;

import com.torrazo.richclient.data.Task;
import com.torrazo.richclient.data.TaskQueue;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * Caches data views by position. The size total counts record total × record length per view, and
 * the pending list holds positions to be fetched again.
 */
public class ResultCache {
	private Task context;
	private Hashtable entries;
	private ArrayList<Long> pending;
	private long totalSize;

	public ResultCache(Task context) {
		this.context = context;
		this.entries = new Hashtable<Long, DataView>(100, 0.7f);
		this.pending = new ArrayList<Long>();
		this.totalSize = 0;
	}

	public boolean put(DataView data) {
		Long viewPos = data.getDvPosValue();
		// For example, 10 records of length 40 add 400 to the total.
		int dataLen = data.getTotal() * data.getCurrRecOrFail().getTotalLength();

		// Replacing a position first subtracts the old view's size, and it is not marked pending.
		if (this.entries.get(viewPos) != null)
			this.remove(viewPos, false);

		data.stampStartTime();
		data.setDataMode(this.context.getMode());

		data.clearRecords();
		this.entries.put(viewPos, data);
		// A stored position is no longer pending.
		this.pending.remove(viewPos);
		totalSize += dataLen;

		return true;
	}
	
	/**
	 * remove a single DataView from cache
	 * @param pos the position of the data view
	 * @param refresh whether to add the position to the pending list
	 * @return true if a data view was removed
	 */
	public boolean remove(long pos, boolean refresh) {
		// With refresh true, the removed position is added to the pending list.
		Long viewPos = pos;

		DataView data = (DataView) this.entries.get(viewPos);
		if (data != null) {
			long rContain = totalSize;
			int dataLen = data.getTotal();

			totalSize = rContain - (dataLen * data.getCurrRecOrFail().getTotalLength());
			if (refresh)
				pending.add(pos);

			this.entries.remove(viewPos);
			return true;
		}
		return false;
	}

	protected String keysAsString() {
		String res = "";
		// Pending positions are comma-separated, e.g. "3,7"; an empty list gives "".
		for (int i = 0; i < this.pending.size(); i++) {
			if (i != 0)
				res += ",";
			res += this.pending.get(i).toString();
		}
		return res;
	}

	protected void clearPending() {
		this.pending.clear();
	}

	/**
	 * @param pos the position of the data view
	 * @return a copy of the cached data view, or null if none is cached
	 */
	public DataView get(long pos) {
		Long viewPos = pos;
		DataView d = (DataView) this.entries.get(viewPos);
		// Callers get a subview copy, not the cached instance.
		return d != null ? d.copyForSubview() : d;
	}

	public void refresh() {
		// Every cached position becomes pending, and child task caches are refreshed the same way.
		long[] positions = new long[this.entries.size()];

		// copy the keys first, since entries are removed from the table below
		Iterator iter = this.entries.entrySet().iterator();
		for (int i = 0; iter.hasNext(); i++) {
			positions[i] = ((Long)((Map.Entry) iter.next()).getKey()).longValue();
		}

		for (int i = 0; i < positions.length; i++)
			this.remove(positions[i], true);

		if (this.context.hasSubTasks()) {
			TaskQueue children = this.context.getChildTasks();
			for (int i = 0; i < children.getSize(); i++) {
				children.getTask(i).getResultCache().refresh();
			}
		}
		// mark the task's data view as refreshing
		((DataView)this.context.getTableInfo()).setRefreshing(true);
	}

	protected boolean isPending(long pos) {
		// The long is boxed to Long, so it matches the stored values by equals.
		return this.pending.contains(pos);
	}
}
