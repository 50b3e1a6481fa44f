/*
 * Answer of a type-ahead call. It is built either empty and filled by setters, or with request id,
 * status and message at once. Message has no setter, so the empty form keeps it null; results
 * holds the suggestions in the order they are returned.
 */
package com.obtera.sandi.search.model;

import java.util.List;

public class TypeAheadResponse {

	private String requestId;
	private String status;
	private String message;
	private List<String> results;
	private Integer took;

	public TypeAheadResponse() {
	}

	public TypeAheadResponse(String requestId, String status, String message) {
		this.requestId = requestId;
		this.status = status;
		this.message = message;
	}

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public List<String> getResults() {
		return results;
	}

	public void setResults(List<String> results) {
		this.results = results;
	}

	public Integer getTook() {
		return took;
	}

	public void setTook(Integer took) {
		this.took = took;
	}
}
