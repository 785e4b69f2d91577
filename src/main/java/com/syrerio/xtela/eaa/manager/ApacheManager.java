/*
 * Starts and stops an external server by launching configured commands, and checks whether it
 * answers by opening a connection to a target URL. The constructor loads the start command, stop
 * command, environment and target from a properties bundle, and the setters can then replace any
 * of them. start and stop launch their command with Runtime.exec, passing an environment array
 * only when one is set. isLive reports whether a connection can be opened. Missing settings
 * surface as ApacheManagementException only when the operation that needs them is called.
 */
package com.syrerio.xtela.eaa.manager;

import com.syrerio.xtela.core.util.TraceService;
import com.syrerio.xtela.eaa.controller.EAATraceService;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ApacheManager implements ApacheManagerMBean {
    private String startCommand;

    private String stopCommand;

    private String target;

    /**
     * Environment for the start command as name=value entries; when null, the launched process
     * inherits this JVM's environment.
     */
    private String[] envArray;

    // the stop command's environment; init gives it the same as the start command's
    private String[] stopEnvArray;

    private static final String eaaproperties = "EAAConfig";
    private static final String amproperties = "apachemanager";

    private static TraceService traceService = null;

    static {
        // Assigned in a static block so the logger exists before any constructor runs init.
        traceService = EAATraceService.getTraceService("EAAController");
    }


    public ApacheManager() {

        init();
    }

    // Reads the settings from the apachemanager bundle, falling back to EAAConfig.
    private void init() {
        ResourceBundle eaabundle = null;
        traceService.log(3, EAATraceService.ENTRYEXIT, "Entering init()");
        try {
            eaabundle = ResourceBundle.getBundle(amproperties, Locale.US);
            traceService.log(
                    3, EAATraceService.ENTRYEXIT,
                    "reading from apachemanager properties");
        }
        catch (MissingResourceException mre) {
            traceService.log(
                    3, EAATraceService.ENTRYEXIT,
                    "no apachemanager properties file found");
            try {
                eaabundle = ResourceBundle.getBundle(eaaproperties, Locale.US);
                traceService.log(
                        3, EAATraceService.ENTRYEXIT,
                        "reading from EAAConfig properties");
            }
            catch (MissingResourceException mre2) {
                traceService.log(
                        3, EAATraceService.ENTRYEXIT,
                        "no EAA properties file found");
                // With neither bundle found, every setting stays null, so start, stop and isLive()
                // throw until the setters supply values.
                return;
            }

        }
        // Each key is read in its own try, so a missing key leaves only that field null and the
        // other keys still load.
        try {
            startCommand = eaabundle.getString("startCommand");
            traceService.log(
                    3, EAATraceService.ENTRYEXIT,
                    "startCommand " + startCommand);
        }
        catch (MissingResourceException mre) {
            traceService.log(
                    3, EAATraceService.ENTRYEXIT, "no startCommand found");
        }
        try {
            stopCommand = eaabundle.getString("stopCommand");
            traceService.log(
                    3, EAATraceService.ENTRYEXIT, "stopCommand " + stopCommand);
        }
        catch (MissingResourceException mre) {
            traceService.log(
                    3, EAATraceService.ENTRYEXIT, "no stopCommand found");
        }
        try {
            // "env" holds one or two entries separated by '&'
            String env = eaabundle.getString("env");
            if (env != null) {
                // Only the first '&' splits: "A=1&B=2&C=3" yields {"A=1", "B=2&C=3"}, and a value
                // without '&' yields a one-element array.
                int delim = env.indexOf("&");
                if (delim > -1) {
                    envArray = new String[2];
                    envArray[1] = env.substring(delim + 1);
                    traceService.log(
                            3, EAATraceService.ENTRYEXIT,
                            "envArray[1] " + envArray[1]);
                    env = env.substring(0, delim);
                } else {
                    envArray = new String[1];
                }
                envArray[0] = env;
                // Both fields now refer to the same array object, so both commands run with the
                // same entries until setStartCommand or setStopCommand replaces one reference.
                stopEnvArray = envArray;
                traceService.log(
                        3, EAATraceService.ENTRYEXIT,
                        "envArray[0] " + envArray[0]);
            }
        }
        catch (MissingResourceException mre) {
            traceService.log(
                    3, EAATraceService.ENTRYEXIT, "no envArray found");
        }
        try {
            target = eaabundle.getString("target");
            traceService.log(
                    3, EAATraceService.ENTRYEXIT, "target " + target);
        }
        catch (MissingResourceException mre) {
            traceService.log(
                    3, EAATraceService.ENTRYEXIT, "no target found");
        }
    }

    /**
     * Replaces only the start environment; the stop environment keeps whatever it had. A null env
     * makes start inherit the JVM's environment.
     */
    public void setStartCommand(String command, String[] env) {
        envArray = env;
        startCommand = command;
    }

    public void setStopCommand(String command, String[] env) {
        stopEnvArray = env;
        stopCommand = command;
    }

    /**
     * Not parsed here; an invalid URL is reported only when isLive() is called.
     */
    public void setTarget(String url) {
        target = url;
    }

    /**
     * Launches the command without waiting for it and never checks an exit status, so success
     * means only that exec did not throw. exec(String) splits the command on whitespace, so an
     * argument containing spaces becomes several arguments.
     */
    public void start() throws ApacheManagementException {
        try {
            if (startCommand == null) {
                throw new ApacheManagementException("start command is null");
            }
            if (envArray == null) {
                Runtime.getRuntime().exec(startCommand);
                traceService.log(
                        3, EAATraceService.ENTRYEXIT,
                        "service started (no env)");
            } else {
                Runtime.getRuntime().exec(startCommand, envArray);
                traceService.log(
                        3, EAATraceService.ENTRYEXIT,
                        "service started (with env)");
            }
        }
        catch (IOException e) {
            throw new ApacheManagementException("start command failed with IOException");
        }
    }

    /**
     * Mirrors start, using stopCommand and stopEnvArray, and returns as soon as the process is
     * launched.
     */
    public void stop() throws ApacheManagementException {
        try {
            if (stopCommand == null) {
                throw new ApacheManagementException("stop command is null");
            }
            if (stopEnvArray == null) {
                Runtime.getRuntime().exec(stopCommand);
                traceService.log(
                        3, EAATraceService.ENTRYEXIT,
                        "service stopped (no env)");
            } else {
                Runtime.getRuntime().exec(stopCommand, stopEnvArray);
                traceService.log(
                        3, EAATraceService.ENTRYEXIT,
                        "service stopped (with env)");
            }
        }
        catch (IOException e) {
            throw new ApacheManagementException("stop command failed with IOException");
        }
    }


    /**
     * A null or malformed target raises ApacheManagementException, while an unreachable server
     * only returns false, so callers can tell configuration errors from a down server.
     */
    public boolean isLive() throws ApacheManagementException {
        URL target_url = null;
        if (target == null) {
            throw new ApacheManagementException("target is null");
        }
        traceService.log(
                3, EAATraceService.ENTRYEXIT, "target " + target);
        try {
            target_url = new URL(target);
        }
        catch (MalformedURLException mue) {
            throw new ApacheManagementException(
                    "MalformedURLException for " + target);
        }

        try {
            connect(target_url);
        }
        catch (IOException e) {
            traceService.log(
                    3, EAATraceService.ENTRYEXIT, "connect failed!");

            return false;
        }
        traceService.log(
                3, EAATraceService.ENTRYEXIT, "connect succeeded!");

        return true;
    }

    /**
     * Takes the URL directly, so there is no configuration check; a null url throws
     * NullPointerException from toString.
     */
    public boolean isLive(URL url) {
        traceService.log(
                3, EAATraceService.ENTRYEXIT, "target " + url.toString());
        try {
            connect(url);
        }
        catch (IOException e) {
            traceService.log(
                    3, EAATraceService.ENTRYEXIT, "connect failed!");
            return false;
        }
        traceService.log(
                3, EAATraceService.ENTRYEXIT, "connect succeeded!");
        return true;
    }


    // connects and, for http and https, closes the socket again
    private static void connect(URL url) throws IOException {
        URLConnection connection = url.openConnection();
        // Liveness is decided only by whether connect succeeds; the response status is never read,
        // so any endpoint that accepts the connection counts as live.
        connection.connect();
        if (connection instanceof HttpURLConnection) {
            ((HttpURLConnection) connection).disconnect();
        }
    }

    /**
     * Writes directly to standard output, bypassing traceService, and flushes so the line appears
     * at once.
     */
    private static void TRACE(String out) {
        System.out.println("TRACE: " + out);
        System.out.flush();
    }
}
