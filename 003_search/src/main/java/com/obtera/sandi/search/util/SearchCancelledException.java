package com.obtera.sandi.search.util;

/**
 * Search cancelled exception, unchecked so it unwinds through the search code
 *
 */
public class SearchCancelledException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Constructor
     * @param requestId the request id of the cancelled search
     */
    public SearchCancelledException(final String requestId) {
        super("Search cancelled: " + requestId);
    }
}
