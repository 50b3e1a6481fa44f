package com.obtera.sandi.index.model;

/**
 * Response body of /delete: requestId, status, message and a deleted count.
 */
public class DeleteResponse {

	private String requestId;
	private String status;
	private String message;
	private int deleted;

	public DeleteResponse(String requestId, String status, String message) {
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

	public int getDeleted() {
		return deleted;
	}

	public void setDeleted(int deleted) {
		this.deleted = deleted;
	}
}
