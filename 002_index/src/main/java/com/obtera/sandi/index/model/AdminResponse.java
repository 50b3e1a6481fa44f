package com.obtera.sandi.index.model;

/**
 * Response body of the /admin calls: the requestId echoed, a status (SUCCESS or ERROR) and a message.
 * The /index, /delete and /schedule responses add their own fields to it.
 */
public class AdminResponse {

	private String requestId;
	private String status;
	private String message;

	public AdminResponse(String requestId, String status, String message) {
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
}
