package com.syrerio.xtela.core.objectmodel.eaa;

import com.syrerio.xtela.core.task.ConstrainedTask;
import com.syrerio.xtela.core.task.Task;

/**
 * Base of the EAA tasks. The framework that loads a task hands in its name, IDs, constraints and
 * parameters through these fields; a field it leaves unset keeps its initial value.
 */
public abstract class EAAAbstractTask implements Task, ConstrainedTask {

	protected EAATaskConstraints m_taskConstraints;
	protected EAATaskParameters m_taskParameters;
	protected String m_name;
	protected String m_taskID = "";
	protected String m_taskConstraintsID;
	protected String m_endPointID;

	public EAAAbstractTask() {
	}

	public EAAAbstractTask(String name) {
		m_name = name;
	}

	public String getName() {
		return m_name;
	}

	public String getTaskID() {
		return m_taskID;
	}

	public String getTaskConstraintsID() {
		return m_taskConstraintsID;
	}

	public String getEndPointID() {
		return m_endPointID;
	}

	public EAATaskConstraints getTaskConstraints() {
		return m_taskConstraints;
	}

	public EAATaskParameters getParameters() {
		return m_taskParameters;
	}
}
