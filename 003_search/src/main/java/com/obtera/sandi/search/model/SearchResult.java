package com.obtera.sandi.search.model;

import com.obtera.sandi.base.model.TextChunk;

import java.util.List;

import org.apache.solr.common.SolrDocument;

/**
 * One search hit while the results are processed: the Solr document, its rank, its score after
 * reranking and the text chunks matched in it.
 */
public class SearchResult {

	private final String id;
	private final int rank;
	private final SolrDocument solrDocument;
	private double score;
	private List<TextChunk> chunks;

	public SearchResult(String id, int rank, SolrDocument solrDocument) {
		this.id = id;
		this.rank = rank;
		this.solrDocument = solrDocument;
	}

	public String getId() {
		return id;
	}

	public SolrDocument getSolrDocument() {
		return solrDocument;
	}

	public double getScore() {
		return score;
	}

	public void setScore(double score) {
		this.score = score;
	}

	public List<TextChunk> getChunks() {
		return chunks;
	}

	public void setChunks(List<TextChunk> chunks) {
		this.chunks = chunks;
	}
}
