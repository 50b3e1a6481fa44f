/*
 * Holds one note with its fixed marker, document id, URI and text, plus a growing list of the
 * sub-questions it serves. That list changes only through the synchronized addSubQuestion, which
 * ignores null and repeats. The constructor goes through it as well, so a null sub-question gives
 * an empty list.
 */
package com.obtera.sandi.search.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A note taken from one source, cited in the report by its marker (S1, S2 ...), with the
 * sub-questions it was taken for.
 */
public class DeepNote implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String marker;
	private final String documentId;
	private final String uri;
	private final String text;
	private final List<String> subQuestions = new ArrayList<>();

	public DeepNote(String marker, String documentId, String uri, String subQuestion, String text) {
		this.marker = marker;
		this.documentId = documentId;
		this.uri = uri;
		this.text = text;
		addSubQuestion(subQuestion);
	}

	public String getMarker() {
		return marker;
	}

	public String getDocumentId() {
		return documentId;
	}

	public String getUri() {
		return uri;
	}

	public String getText() {
		return text;
	}

	/**
	 * Copies the list under the lock, so a caller can iterate it while other threads keep adding.
	 */
	public synchronized List<String> getSubQuestions() {
		return new ArrayList<>(subQuestions);
	}

	public synchronized void addSubQuestion(String subQuestion) {
		if (subQuestion != null && !subQuestions.contains(subQuestion)) {
			subQuestions.add(subQuestion);
		}
	}
}
