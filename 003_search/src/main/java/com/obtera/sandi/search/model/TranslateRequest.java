/*
 * Body of a translation call, filled through the no-argument constructor and the setters. from and
 * to are language codes, and texts holds the strings to translate, in order.
 */
package com.obtera.sandi.search.model;

import java.util.List;

public class TranslateRequest {

	private String requestId;
	private String clientId;
	private String from;
	private String to;
	private List<String> texts;

	public TranslateRequest() {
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

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public List<String> getTexts() {
		return texts;
	}

	public void setTexts(List<String> texts) {
		this.texts = texts;
	}

	@Override
	public String toString() {
		// Logs only how many texts there are, or null when none were set, never the texts
		// themselves.
		return "TranslateRequest{" + "requestId='" + requestId + '\'' + " clientId='" + clientId + '\'' + " from='"
				+ from + '\'' + " to='" + to + '\'' + " texts='" + (texts != null ? texts.size() : null) + '\'' + '}';
	}
}
