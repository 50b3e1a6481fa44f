package com.obtera.sandi.index.model;

/**
 * Response body of /delete: requestId, status, message and a deleted count.
 */
public class DeleteResponse extends AdminResponse {

	private int deleted;

	public DeleteResponse(String requestId, String status, String message) {
		super(requestId, status, message);
	}

	public int getDeleted() {
		return deleted;
	}

	public void setDeleted(int deleted) {
		this.deleted = deleted;
	}
}
