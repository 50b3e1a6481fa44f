/*
 * Records one point on which sources give competing answers. The group, label, question and
 * candidate list are fixed when it is built, while the outcome fields are set afterwards by
 * whatever settles it. The constructor copies the candidate list, so later changes to the caller's
 * list do not reach it. getCandidates, however, hands out that internal list itself, so edits made
 * through it do change this record.
 */
package com.obtera.sandi.search.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Sources that give competing answers to one step, and how the run settled them.
 */
public class DeepDisagreement implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String group;
	private final String label;
	private final String question;
	private final List<String> candidates;
	private String selected;
	private String cause;
	private String reason;
	/**
	 * The three flags are set independently. Nothing here keeps them consistent with each other or
	 * with selected.
	 */
	private boolean dropped;
	private boolean all;
	private boolean decided;

	public DeepDisagreement(String group, String label, String question, List<String> candidates) {
		this.group = group;
		this.label = label;
		this.question = question;
		this.candidates = new ArrayList<>(candidates);
	}

	public String getGroup() {
		return group;
	}

	public String getLabel() {
		return label;
	}

	public String getQuestion() {
		return question;
	}

	public List<String> getCandidates() {
		return candidates;
	}

	public String getSelected() {
		return selected;
	}

	public void setSelected(String selected) {
		this.selected = selected;
	}

	public String getCause() {
		return cause;
	}

	public void setCause(String cause) {
		this.cause = cause;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public boolean isDropped() {
		return dropped;
	}

	public void setDropped(boolean dropped) {
		this.dropped = dropped;
	}

	public boolean isAll() {
		return all;
	}

	public void setAll(boolean all) {
		this.all = all;
	}

	public boolean isDecided() {
		return decided;
	}

	public void setDecided(boolean decided) {
		this.decided = decided;
	}
}
