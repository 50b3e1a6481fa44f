/*
 * Answer of a translation call. Request id and status are fixed, while the message can be replaced
 * once the work is done, and texts holds the results in request order. The failed list is final,
 * starts empty and is only added to through getFailed.
 */
package com.obtera.sandi.search.model;

import java.util.ArrayList;
import java.util.List;

public class TranslateResponse {

	private String requestId;
	private String status;
	private String message;
	private List<String> texts;
	/**
	 * Indexes of the texts that could not be translated; the service adds to it.
	 */
	private final List<Integer> failed = new ArrayList<>();

	public TranslateResponse(String requestId, String status, String message) {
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

	public void setMessage(String message) {
		this.message = message;
	}

	public List<String> getTexts() {
		return texts;
	}

	public void setTexts(List<String> texts) {
		this.texts = texts;
	}

	public List<Integer> getFailed() {
		return failed;
	}
}
