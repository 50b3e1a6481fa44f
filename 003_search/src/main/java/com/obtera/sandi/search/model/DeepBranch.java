package com.obtera.sandi.search.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One filled-in version of a dependent step, for one combination of earlier answers (bindings,
 * keyed by step number) and of disagreement candidates (choices, keyed by group).
 */
public class DeepBranch extends DeepSubQuestion {

	private static final long serialVersionUID = 1L;

	private final String label;
	private final Map<String, String> choices;
	private String reason;

	public DeepBranch(String label, String text, Map<Integer, String> bindings, Map<String, String> choices) {
		super(text);
		this.label = label;
		setBindings(new LinkedHashMap<>(bindings));
		this.choices = new LinkedHashMap<>(choices);
	}

	public String getLabel() {
		return label;
	}

	public Map<String, String> getChoices() {
		return choices;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}
}
