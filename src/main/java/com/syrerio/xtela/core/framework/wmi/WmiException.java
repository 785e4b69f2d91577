package com.syrerio.xtela.core.framework.wmi;

/**
 * The event dispatcher refused an event.
 */
public class WmiException extends Exception {

	public WmiException(String message) {
		super(message);
	}
}
