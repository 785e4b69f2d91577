package com.syrerio.xtela.core.util;

/**
 * Prints the trace calls of one class that its switches let through.
 */
public interface TraceService {

	/**
	 * @param level detail level of the call; higher levels are more detailed
	 * @param traceSwitch the trace switch the call belongs to
	 * @param text what to print
	 */
	public void log(int level, int traceSwitch, String text);

	/**
	 * @param switches the range of switches and the highest level to print, "FIRST-LAST.LEVEL"
	 */
	public void setSwitches(String switches);

	/**
	 * @param className the name that each printed line starts with
	 */
	public void setClass(String className);
}
