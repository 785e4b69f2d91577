/*
 * Supplies configured TraceService instances to the EAA classes. A static block loads the
 * EAAConfig resource bundle once. getTraceService reads the service class name and the switch
 * string from that bundle, falling back to defaults when the bundle or a key is missing. It then
 * loads the service, applies the switches and tags the service with the caller's class name.
 */
package com.syrerio.xtela.eaa.controller;

import com.syrerio.xtela.core.util.Trace;
import com.syrerio.xtela.core.util.TraceService;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class EAATraceService {

	private static final int SWITCHBASE = 1;

	/**
	 * Trace switches available for EAA
	 */
	public static final int LASTSWITCH = SWITCHBASE + 3;

	/**
	 * Switch values used as the level argument in trace calls: ENTRYEXIT is 1, THROWEXIT is 2 and
	 * EAA is 3.
	 */
	public static final int ENTRYEXIT = SWITCHBASE + 0;

	public static final int THROWEXIT = SWITCHBASE + 1;

	public static final int EAA = SWITCHBASE + 2;

	
	private static ResourceBundle fgEAAResources = null;

	/**
	 * Get the contents of the EAAConfig.properties as a resource bundle
	 */
	static {
		try {
			// A missing bundle is recorded as null rather than failing class initialization, so
			// getTraceService can still fall back to its defaults.
			fgEAAResources = ResourceBundle.getBundle("EAAConfig");
		} catch (MissingResourceException mre) {
			fgEAAResources = null;
		}
	}
    
    public static TraceService getTraceService(String className) {
        String traceService = null;
        String traceSwitch = null;
        
        if (fgEAAResources == null) {
            traceService =
                "com.syrerio.xtela.core.util.DefaultTraceService";
            // Evaluates to "1-4.0", because the int constants are concatenated into the string.
            traceSwitch = 
                SWITCHBASE + "-" + LASTSWITCH + ".0";
        } else {
            try {
                traceService = fgEAAResources.getString("trace.service");
            } catch (MissingResourceException e) {
                traceService =
                    "com.syrerio.xtela.core.util.DefaultTraceService";
            }
            try {
                traceSwitch = fgEAAResources.getString("trace.switches");
            } catch (MissingResourceException e) {
                traceSwitch = 
                    SWITCHBASE + "-" + LASTSWITCH + ".0";
            }
        }

        // Switches and class name are applied after loading, so each caller's service is
        // configured before it is returned.
        TraceService ts = Trace.loadService(traceService);
        ts.setSwitches(traceSwitch);
        ts.setClass(className);
        return ts;
    }
}
