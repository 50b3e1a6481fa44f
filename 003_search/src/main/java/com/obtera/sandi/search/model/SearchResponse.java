/*
 * Carries the answer of a search call. Request id, status and message are fixed by the constructor
 * and have no setters; every other field stays null until the service sets it. In the tests the
 * status is SUCCESS for a plain search, SCHEDULED when a deep search is accepted, and COMPLETED or
 * CANCELLED when one ends. In the deep case, deep holds the run's progress and ragAnswer its
 * report.
 */
package com.obtera.sandi.search.model;

import java.util.List;

public class SearchResponse {

	private String requestId;
	private String status;
	private String message;
	/**
	 * Wildcard type, since a grouped search puts group entries, with their ngroups count, here
	 * instead of documents.
	 */
	private List<?> results;
	private Long foundResults;
	/**
	 * Offset of the first returned result: page 2 with a page size of 2 gives 2.
	 */
	private Long start;
	private Integer took;
	private Integer pageSize;
	private Integer maxResults;
	private Object facets;
	private String ragAnswer;
	private String dymQuery;
	private String debug;
	private DeepSearchProgress deep;

	public SearchResponse(String requestId, String status, String message) {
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

	public List<?> getResults() {
		return results;
	}

	public void setResults(List<?> results) {
		this.results = results;
	}

	public Long getFoundResults() {
		return foundResults;
	}

	public void setFoundResults(Long foundResults) {
		this.foundResults = foundResults;
	}

	public Long getStart() {
		return start;
	}

	public void setStart(Long start) {
		this.start = start;
	}

	public Integer getTook() {
		return took;
	}

	public void setTook(Integer took) {
		this.took = took;
	}

	public Integer getPageSize() {
		return pageSize;
	}

	public void setPageSize(Integer pageSize) {
		this.pageSize = pageSize;
	}

	public Integer getMaxResults() {
		return maxResults;
	}

	public void setMaxResults(Integer maxResults) {
		this.maxResults = maxResults;
	}

	public Object getFacets() {
		return facets;
	}

	public void setFacets(Object facets) {
		this.facets = facets;
	}

	public String getRagAnswer() {
		return ragAnswer;
	}

	public void setRagAnswer(String ragAnswer) {
		this.ragAnswer = ragAnswer;
	}

	public String getDymQuery() {
		return dymQuery;
	}

	public void setDymQuery(String dymQuery) {
		this.dymQuery = dymQuery;
	}

	public String getDebug() {
		return debug;
	}

	public void setDebug(String debug) {
		this.debug = debug;
	}

	public DeepSearchProgress getDeep() {
		return deep;
	}

	public void setDeep(DeepSearchProgress deep) {
		this.deep = deep;
	}
}
