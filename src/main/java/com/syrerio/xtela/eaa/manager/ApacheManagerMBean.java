package com.syrerio.xtela.eaa.manager;

import java.net.URL;

/**
 * MBean for Apache management
 */

public interface ApacheManagerMBean {

    /**
     * Set management start command
     *
     * @param startCommand start command string
     * @param env environment string array
     */
    public void setStartCommand(String startCommand, String[] env);

    /**
     * Set management stop command
     *
     * @param stopCommand stop command string
     * @param env environment string array
     */
    public void setStopCommand(String stopCommand, String[] env);

    /**
     * Set target Apache server
     *
     * @param targetString target URL string
     */
    public void setTarget(String targetString);

    /**
     * Start target Apache server
     */
    public void start() throws ApacheManagementException;

    /**
     * Stop target Apache server
     */
    public void stop() throws ApacheManagementException;

    /**
     * Check if the target Apache server is live
     *
     * @return boolean representing whether or not the target is live
     */
    public boolean isLive() throws ApacheManagementException;

    public boolean isLive(URL url);
}
