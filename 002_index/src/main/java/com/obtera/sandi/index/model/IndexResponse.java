package com.obtera.sandi.index.model;

/**
 * Response body of /index: requestId, status, message and how many documents were indexed.
 */
public class IndexResponse extends AdminResponse {

	private int indexed;

	public IndexResponse(String requestId, String status, String message) {
		super(requestId, status, message);
	}

	public int getIndexed() {
		return indexed;
	}

	public void setIndexed(int indexed) {
		this.indexed = indexed;
	}
}
