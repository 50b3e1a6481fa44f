package com.obtera.sandi.base.util;

/**
 * Checked exception that carries a message and, optionally, the string form of a causing
 * throwable.
 */
public class SynonymException extends Exception {

    private static final long serialVersionUID = 874600600975891593L;
    private String details;

    public SynonymException(String msg) {
        super(msg);
    }

    public SynonymException(String msg, Throwable e) {
        super(msg);
        // The details hold only e.toString(), and getDetails returns null for the one-argument
        // constructor.
        this.details = e.toString();
    }

    public String getDetails() {
        return details;
    }

}
