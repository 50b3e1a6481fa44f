package com.obtera.sandi.search.util;

/**
 * Search exception
 *
 */
public class SearchException extends Exception {
    private static final long serialVersionUID = -4063381832461120494L;

    /**
     * Details of the exception cause
     */
    private String details;

    /**
     * Constructor
     * @param message exception message
     */
    public SearchException(final String message) {
        super(message);
    }
    
    /**
     * Constructor
     * @param message exception message
     * @param cause original cause
     */
    public SearchException(final String message, final Throwable cause) {
        super(message, cause);
        details = cause.toString();
    }
    
    /**
     * Get details of the cause
     * @return details of the cause
     */
    public String getDetails() {
        return details;
    }
}
