package com.obtera.sandi.index.model;

/**
 * Response body of /index: requestId, status, message and how many documents were indexed.
 */
public class IndexResponse {

	private String requestId;
	private String status;
	private String message;
	private int indexed;

	public IndexResponse(String requestId, String status, String message) {
		this.requestId = requestId;
		this.status = status;
		this.message = message;
	}

	public String getRequestId() {
		return requestId;
	}

	public String getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}

	public int getIndexed() {
		return indexed;
	}

	public void setIndexed(int indexed) {
		this.indexed = indexed;
	}
}
