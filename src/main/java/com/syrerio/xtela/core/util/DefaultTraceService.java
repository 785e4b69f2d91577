package com.syrerio.xtela.core.util;

/**
 * Prints "<class>: <text>" to standard output for each call whose switch lies in FIRST..LAST and
 * whose level is at most LEVEL, as set by the switch string "FIRST-LAST.LEVEL".
 */
public class DefaultTraceService implements TraceService {

	private int firstSwitch;
	private int lastSwitch;
	private int maxLevel;
	private String className;

	public void log(int level, int traceSwitch, String text) {
		if (firstSwitch <= traceSwitch && traceSwitch <= lastSwitch && level <= maxLevel) {
			System.out.println(className + ": " + text);
		}
	}

	public void setSwitches(String switches) {
		int dash = switches.indexOf('-');
		int dot = switches.indexOf('.');
		firstSwitch = Integer.parseInt(switches.substring(0, dash).trim());
		lastSwitch = Integer.parseInt(switches.substring(dash + 1, dot).trim());
		maxLevel = Integer.parseInt(switches.substring(dot + 1).trim());
	}

	public void setClass(String className) {
		this.className = className;
	}
}
