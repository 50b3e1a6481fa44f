/*
 * Holds a serializable snapshot of a deep search's progress as plain fields with a getter and
 * setter for each. It carries identifiers, counters, timing and queue hints, a cancelling flag,
 * and the sub-questions, scope, contradictions, disagreements and noted sources. Stage is kept as
 * a String and every number or flag as a boxed type, so any value whose setter was never called
 * reads back as null rather than 0 or false.
 */
package com.obtera.sandi.search.model;

import java.io.Serializable;
import java.util.List;

public class DeepSearchProgress implements Serializable {

	private static final long serialVersionUID = 1L;

	private String deepId;
	private String stage;
	/**
	 * Boxed Integer fields start as null, so callers must null-check before unboxing; a null round
	 * means it was never set, not round 0.
	 */
	private Integer round;
	private Integer notes;
	private Integer documentsRead;
	private Long elapsedMs;
	private Integer retryAfterMs;
	private Integer queuePosition;
	private Boolean cancelling;
	/**
	 * List setters store the caller's list reference without copying, so later changes to that
	 * list show through the getter and in serialized output.
	 */
	private List<DeepSubQuestion> subQuestions;
	private String scope;
	private List<String> contradictions;
	private List<DeepDisagreement> disagreements;

	// The sources noted so far.
	private List<DeepNote> sources;

	public String getDeepId() {
		return deepId;
	}

	public void setDeepId(String deepId) {
		this.deepId = deepId;
	}

	public String getStage() {
		return stage;
	}

	public void setStage(String stage) {
		this.stage = stage;
	}

	public Integer getRound() {
		return round;
	}

	public void setRound(Integer round) {
		this.round = round;
	}

	public Integer getNotes() {
		return notes;
	}

	public void setNotes(Integer notes) {
		this.notes = notes;
	}

	public Integer getDocumentsRead() {
		return documentsRead;
	}

	public void setDocumentsRead(Integer documentsRead) {
		this.documentsRead = documentsRead;
	}

	public Long getElapsedMs() {
		return elapsedMs;
	}

	public void setElapsedMs(Long elapsedMs) {
		this.elapsedMs = elapsedMs;
	}

	public Integer getRetryAfterMs() {
		return retryAfterMs;
	}

	public void setRetryAfterMs(Integer retryAfterMs) {
		this.retryAfterMs = retryAfterMs;
	}

	public Integer getQueuePosition() {
		return queuePosition;
	}

	public void setQueuePosition(Integer queuePosition) {
		this.queuePosition = queuePosition;
	}

	public Boolean getCancelling() {
		return cancelling;
	}

	public void setCancelling(Boolean cancelling) {
		this.cancelling = cancelling;
	}

	public List<DeepSubQuestion> getSubQuestions() {
		return subQuestions;
	}

	public void setSubQuestions(List<DeepSubQuestion> subQuestions) {
		this.subQuestions = subQuestions;
	}

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	public List<String> getContradictions() {
		return contradictions;
	}

	public void setContradictions(List<String> contradictions) {
		this.contradictions = contradictions;
	}

	public List<DeepNote> getSources() {
		return sources;
	}

	public void setSources(List<DeepNote> sources) {
		this.sources = sources;
	}

	public List<DeepDisagreement> getDisagreements() {
		return disagreements;
	}

	public void setDisagreements(List<DeepDisagreement> disagreements) {
		this.disagreements = disagreements;
	}

	@Override
	public String toString() {
		// Only deepId, stage and round are printed, and round is quoted like a string; an unset
		// round prints as round='null'.
		return "DeepSearchProgress{" + "deepId='" + deepId + '\'' + " stage='" + stage + '\'' + " round='" + round + '\''
				+ '}';
	}
}
