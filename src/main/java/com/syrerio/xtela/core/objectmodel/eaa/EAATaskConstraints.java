package com.syrerio.xtela.core.objectmodel.eaa;

/**
 * The time constraints, in milliseconds, that the framework hands in with an EAA task.
 */
public interface EAATaskConstraints {

	public long getRoundTripTimeConstraint();

	public long getServiceTimeConstraint();

	public long getRenderTimeConstraint();
}
