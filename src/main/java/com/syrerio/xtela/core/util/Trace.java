package com.syrerio.xtela.core.util;

/**
 * Creates trace services by class name.
 */
public class Trace {

	/**
	 * Creates the named TraceService, or a DefaultTraceService when that class can't be loaded.
	 */
	public static TraceService loadService(String className) {
		try {
			return (TraceService) Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			return new DefaultTraceService();
		}
	}
}
