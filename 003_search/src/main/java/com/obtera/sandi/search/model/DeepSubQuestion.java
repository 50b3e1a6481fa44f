/*
 * Holds one step of a plan and what the run learns about it. The constructor scans the text for
 * bracketed numbers and keeps each distinct number once, in order of first appearance, as
 * dependsOn; text and template start out equal. dependsOn is computed only there, so setText and
 * setTemplate never recompute it. Status starts as OPEN, and the result lists and bindings start
 * empty rather than null.
 */
package com.obtera.sandi.search.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One step of a deep search plan. Its text may refer to the answer of an earlier step as [n]; those
 * numbers are its dependsOn, and the template keeps the text with the references in it. No
 * equals/hashCode: steps are told apart by identity.
 */
public class DeepSubQuestion implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final Pattern REFERENCE = Pattern.compile("\\[(\\d+)\\]");

	public enum SubQuestionStatus {
		OPEN,
		COVERED,
		EXHAUSTED,
		REJECTED
	}

	private String text;
	private String template;
	private SubQuestionStatus status = SubQuestionStatus.OPEN;
	private final List<Integer> dependsOn = new ArrayList<>();
	private List<String> attempts = new ArrayList<>();
	private int notes;
	private String answer;
	private List<List<String>> answers = new ArrayList<>();
	private List<DeepBranch> branches = new ArrayList<>();
	private Map<Integer, String> bindings = new LinkedHashMap<>();

	public DeepSubQuestion(String text) {
		this.text = text;
		this.template = text;
		// A null text is scanned as empty and gives no dependencies. For example, "How many hours
		// does the [1] battery last" gives [1], and "[2] then [1] then [2]" gives [2, 1].
		Matcher matcher = REFERENCE.matcher(text != null ? text : "");
		while (matcher.find()) {
			// A run of digits too long for an int makes Integer.valueOf throw
			// NumberFormatException out of the constructor.
			Integer ref = Integer.valueOf(matcher.group(1));
			if (!dependsOn.contains(ref)) {
				dependsOn.add(ref);
			}
		}
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getTemplate() {
		return template;
	}

	public void setTemplate(String template) {
		this.template = template;
	}

	public SubQuestionStatus getStatus() {
		return status;
	}

	public void setStatus(SubQuestionStatus status) {
		this.status = status;
	}

	public List<Integer> getDependsOn() {
		return dependsOn;
	}

	public List<String> getAttempts() {
		return attempts;
	}

	public void setAttempts(List<String> attempts) {
		this.attempts = attempts;
	}

	public int getNotes() {
		return notes;
	}

	public void setNotes(int notes) {
		this.notes = notes;
	}

	public String getAnswer() {
		return answer;
	}

	public void setAnswer(String answer) {
		this.answer = answer;
	}

	public List<List<String>> getAnswers() {
		return answers;
	}

	public void setAnswers(List<List<String>> answers) {
		this.answers = answers;
	}

	public List<DeepBranch> getBranches() {
		return branches;
	}

	public void setBranches(List<DeepBranch> branches) {
		this.branches = branches;
	}

	public Map<Integer, String> getBindings() {
		return bindings;
	}

	public void setBindings(Map<Integer, String> bindings) {
		this.bindings = bindings;
	}

	@Override
	public String toString() {
		return "DeepSubQuestion{" + "text='" + text + '\'' + " status='" + status + '\'' + '}';
	}
}
