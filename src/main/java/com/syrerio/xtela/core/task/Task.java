package com.syrerio.xtela.core.task;

/**
 * A task and the time constraints its results are checked against, in milliseconds.
 */
public interface Task {

	public void setServiceTimeConstraint(long timeInMillis) throws IllegalArgumentException;

	public long getServiceTimeConstraint();

	public void setRenderTimeConstraint(long timeInMillis) throws IllegalArgumentException;

	public long getRenderTimeConstraint();

	public void setRoundTripTimeConstraint(long timeInMillis) throws IllegalArgumentException;

	public long getRoundTripTimeConstraint();
}
