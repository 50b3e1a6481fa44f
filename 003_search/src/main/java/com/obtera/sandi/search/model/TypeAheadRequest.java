/*
 * Carries the inputs of one type-ahead request as a serializable bean: request and client IDs, a
 * Client object, a search-collections string, the query text and a debug flag, filled through the
 * constructor or setters.
 */
package com.obtera.sandi.search.model;

import com.obtera.sandi.base.model.Client;

import java.io.Serializable;

public class TypeAheadRequest implements Serializable {

    private static final long serialVersionUID = -4676442358250919380L;

    private String requestId;
    private String clientId;
    private String searchCollections;
    private String query;
    /**
     * Starts as false, but setDebug accepts null, so isDebug can return null and unboxing that
     * result would throw.
     */
    private Boolean debug = false;

    /**
     * Left out of toString.
     */
    private Client client;

    public TypeAheadRequest() {
    }

    /**
     * Leaves searchCollections, query and client null and debug false.
     */
    public TypeAheadRequest(String requestId, String clientId) {
        this.requestId = requestId;
        this.clientId = clientId;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public Client getClient() {
        return client;
    }

    public void setClient(Client client) {
        this.client = client;
    }

    public String getSearchCollections() {
        return searchCollections;
    }

    public void setSearchCollections(String searchCollections) {
        this.searchCollections = searchCollections;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public Boolean isDebug() {
        return debug;
    }

    public void setDebug(Boolean debug) {
        this.debug = debug;
    }

    @Override
    public String toString() {
        // requestId is always printed, even as 'null'; the others appear only when non-null, e.g.
        // requestId "r1", query "ab" gives SearchRequest{requestId='r1' query='ab' debug='false'}.
        StringBuilder sb = new StringBuilder();
        sb.append("SearchRequest{");
        sb.append("requestId='").append(requestId).append('\'');
        if (clientId != null)
            sb.append(" clientId='").append(clientId).append('\'');
        if (searchCollections != null)
            sb.append(" searchCollections='").append(searchCollections).append('\'');
        if (query != null)
            sb.append(" query='").append(query).append('\'');
        if (debug != null)
            sb.append(" debug='").append(debug).append('\'');
        sb.append("}");
        return sb.toString();
    }

}
