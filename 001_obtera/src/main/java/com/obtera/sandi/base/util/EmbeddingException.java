/*
 * Checked exception that carries a message and, optionally, the text form of an underlying cause.
 */
package com.obtera.sandi.base.util;

public class EmbeddingException extends Exception {

    private static final long serialVersionUID = 428725858117433328L;
    private String details;

    public EmbeddingException(String msg) {
        super(msg);
    }

    public EmbeddingException(String msg, Throwable e) {
        super(msg);
        // Only e.toString() is stored, so getDetails stays null when the one-argument constructor
        // is used.
        this.details = e.toString();
    }

    public String getDetails() {
        return details;
    }

}
