/*
 * Checked exception that carries a message and, optionally, the string form of the throwable that
 * caused it.
 */
package com.obtera.sandi.base.util;

public class ConfigurationException extends Exception {

    private static final long serialVersionUID = 874600600975891598L;
    private String details;

    public ConfigurationException(String msg) {
        super(msg);
    }

    public ConfigurationException(String msg, Throwable e) {
        super(msg);
        // Only the cause's toString() text is kept; the throwable itself is never passed to super.
        this.details = e.toString();
    }

    public String getDetails() {
        return details;
    }

}
