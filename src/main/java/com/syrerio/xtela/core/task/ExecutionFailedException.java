package com.syrerio.xtela.core.task;

/**
 * A task could not do its work.
 */
public class ExecutionFailedException extends Exception {

	public ExecutionFailedException(String message) {
		super(message);
	}
}
