/*
 * Event command with code 387 that rolls back or cancels work in a task. buildArgs writes the task
 * id and the event. It adds rollbackType only when the type is not NONE, and the constructor sets
 * NONE as the default.
 */
package com.torrazo.richclient.command;

import android.util.SparseArray;
import com.prirara.java.elemnts.Holder;
import com.torrazo.support.MagicConstants.OpenMode;

public class RollbackCommand extends EventCommand {

	private RollbackType rollbackType;

	public RollbackType getRollbackType() {
		return rollbackType;
	}

	public void setRollbackType(RollbackType rollbackType) {
		this.rollbackType = rollbackType;
	}

	@Override
	protected String getCommandName() {
		return super.getCommandName();
	}

	public RollbackCommand() {
		super(387);
		setRollbackType(RollbackType.NONE);
	}

	@Override
	protected String buildArgs(Holder<Boolean> hasContent)
	{
		CommandXmlWriter writer = new CommandXmlWriter();
		writer.addTaskId(getTaskId());
		writer.addMagicEvent(getEventId());		
		if (getRollbackType() != RollbackType.NONE)
			writer.appendCharAttribute("rollbackType", (char) getRollbackType().getCode());
		return writer.toXml();
	}

	public enum RollbackType {

		NONE(32),
		CANCEL(67),
		ROLLBACK(82);

		private int code;
		private static SparseArray<RollbackType> codeLookup;

		/**
		 * The map is created lazily because enum constants are built before the other static
		 * fields are set. codeLookup is still null when each constructor calls put, so this method
		 * creates it on the first call.
		 */
		private static SparseArray<RollbackType> getCodeLookup() {
			if (codeLookup == null) {
				synchronized(OpenMode.class) {
					if (codeLookup == null) {
						codeLookup = new SparseArray<RollbackType>();
					}
				}
			}
			return codeLookup;
		}

		RollbackType(int code) {
			this.code = code;
			getCodeLookup().put(code, this);
		}

		public int getCode(){
			return this.code;
		}
	}
}
