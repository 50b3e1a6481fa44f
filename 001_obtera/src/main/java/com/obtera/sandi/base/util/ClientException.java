/*
 * Checked exception that carries a message and, optionally, the text of what caused it.
 */
package com.obtera.sandi.base.util;

public class ClientException extends Exception {

    private static final long serialVersionUID = 6977615390174020898L;
    private String details;

    public ClientException(String msg) {
        super(msg);
    }

    public ClientException(String msg, Throwable e) {
        super(msg);
        // Only e.toString() is kept as details, and a null e throws NullPointerException here.
        this.details = e.toString();
    }

    public String getDetails() {
        return details;
    }

}
