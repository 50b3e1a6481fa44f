package com.obtera.sandi.index.model;

import java.util.List;

/**
 * Request body of /delete: one id, a list of ids or a query; each one given is applied.
 */
public class DeleteRequest {

	private String requestId;
	private String clientId;
	private String id;
	private List<String> ids;
	private String query;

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

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public List<String> getIds() {
		return ids;
	}

	public void setIds(List<String> ids) {
		this.ids = ids;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}
}
