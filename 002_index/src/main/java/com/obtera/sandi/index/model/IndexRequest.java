/*
 * Carries the body of one /index call as a mutable bean, with each document in data held as a
 * field-to-value map; the setters store references as given, with no copy or check.
 */
package com.obtera.sandi.index.model;

import java.util.List;
import java.util.Map;

/**
 * Request body of /index: the client's JSON documents in data.
 */
public class IndexRequest {

	private String requestId;
	private String clientId;
	private List<Map<String, Object>> data;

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

	public List<Map<String, Object>> getData() {
		return data;
	}

	public void setData(List<Map<String, Object>> data) {
		this.data = data;
	}
}
