package com.obtera.sandi.index.model;

/**
 * A type-ahead N-gram and its count, the summed weights of the fields it was found in.
 */
public class TypeAheadEntry {

	private String ngram;
	private int count;

	public TypeAheadEntry(String ngram, int weight) {
		this.ngram = ngram;
		this.count = weight;
	}

	public String getNgram() {
		return ngram;
	}

	public int getCount() {
		return count;
	}

	public void addCount(int weight) {
		count += weight;
	}
}
