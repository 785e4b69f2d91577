/*
 * Checked exception carrying a message about a failed server-management step.
 */
package com.syrerio.xtela.eaa.manager;

public class ApacheManagementException extends Exception {
    public ApacheManagementException(String str) {
        super(str);
    }
}
