/*
 * Checked exception that carries a message and, optionally, a text description of its cause.
 */
package com.obtera.sandi.base.util;

public class CollectionException extends Exception {

    private static final long serialVersionUID = 2536713239720310029L;
    private String details;

    public CollectionException(String msg) {
        super(msg);
    }

    public CollectionException(String msg, Throwable e) {
        super(msg);
        // The cause is stored only as its toString() text; with the one-argument constructor,
        // getDetails returns null.
        this.details = e.toString();
    }

    public String getDetails() {
        return details;
    }

}
