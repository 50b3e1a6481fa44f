/*
 * Holds one search request as a mutable, serializable bean of query text, paging, field lists,
 * filters and feature flags, with a getter and setter per field. Two runtime-only values, a
 * cancellation probe and a row depth, are transient and marked @JsonIgnore, so neither Java
 * serialization nor Jackson JSON carries them. isCancelled polls the probe on each call.
 * DeepSearchRun copies requestId and clientId from a request when it is constructed, so setting
 * them afterwards does not change the run. toString builds a compact log line that includes only
 * fields that are set.
 */
package com.obtera.sandi.search.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.obtera.sandi.base.model.Client;

import java.io.Serializable;
import java.util.List;
import java.util.function.BooleanSupplier;

public class SearchRequest implements Serializable {

	/**
	 * With an explicit serialVersionUID, adding or removing fields does not change the stream
	 * class id, so older serialized forms still load, with fields missing from the stream left at
	 * their defaults.
	 */
	private static final long serialVersionUID = -4676442358150919388L;

	private String requestId;
	private String clientId;
	private String searchClients;
	private String searchCollections;
	private String resultFields;
	private Integer pageNumber;
	private Integer pageSize;
	private String sortFields;
	private String groupFields;
	private String facetFields;
	private String query;
	private String searchQuery;
	private String filterQuery;
	private String highlightFields;
	private String highlightTags;
	private String precision;
	/**
	 * Primitive boolean flags default to false and cannot express "unset"; toString prints them
	 * only when true.
	 */
	private boolean exact;
	private boolean collapse;
	private String type;
	private boolean synonyms;
	private boolean dym;
	private boolean expand;
	// Second-stage rerank
	private boolean rerank;
	private boolean rag;
	// Deep search flag
	private boolean deep;
	private boolean debug;
	/**
	 * Client is not transient, so Java-serializing a request also serializes the Client it refers
	 * to.
	 */
	private Client client;

	// Transient runtime fields — not serialized, their accessors are @JsonIgnore
	private transient BooleanSupplier cancelCheck;
	private transient Integer rows;

	private List<String> fieldList;
	/**
	 * Kept separate from searchCollections; neither field's accessors read or write the other.
	 */
	private String collections;
	private List<String> filterList;
	private String queryNLPObject;
	private String expandedQuery;
	private String correctedQuery;

	// NeedChunks is a flag that indicates if the search should return the document only or the chunks as well
	private boolean needChunks;

	/**
	 * Leaves every field at its Java default: null references, false flags.
	 */
	public SearchRequest() {
	}

	/**
	 * Sets only the two ids; all other fields stay at their defaults until their setters are
	 * called.
	 */
	public SearchRequest(String requestId, String clientId) {
		this.requestId = requestId;
		this.clientId = clientId;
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

	public Integer getPageSize() {
		return pageSize;
	}

	public void setPageSize(Integer pageSize) {
		this.pageSize = pageSize;
	}

	public Integer getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(Integer pageNumber) {
		this.pageNumber = pageNumber;
	}

	public String getSearchQuery() {
		return searchQuery;
	}

	public void setSearchQuery(String searchQuery) {
		this.searchQuery = searchQuery;
	}

	public String getFilterQuery() {
		return filterQuery;
	}

	public void setFilterQuery(String filterQuery) {
		this.filterQuery = filterQuery;
	}

	public Client getClient() {
		return client;
	}

	/**
	 * Cancellation probe; never serialized.
	 */
	@JsonIgnore
	public BooleanSupplier getCancelCheck() {
		return cancelCheck;
	}

	/**
	 * Annotating the setter as well keeps Jackson from filling the probe from incoming JSON.
	 */
	@JsonIgnore
	public void setCancelCheck(BooleanSupplier cancelCheck) {
		this.cancelCheck = cancelCheck;
	}

	/**
	 * Stage-local result depth; never serialized.
	 */
	@JsonIgnore
	public Integer getRows() {
		return rows;
	}

	@JsonIgnore
	public void setRows(Integer rows) {
		this.rows = rows;
	}

	/**
	 * True when the cancel probe reports the run was cancelled.
	 */
	@JsonIgnore
	public boolean isCancelled() {
		// The null check short-circuits, so a request without a probe is never cancelled; with a
		// probe, the supplier is evaluated on every call, so the answer tracks its current state
		// rather than a cached value.
		return cancelCheck != null && cancelCheck.getAsBoolean();
	}

	public void setClient(Client client) {
		this.client = client;
	}

	public String getSearchClients() {
		return searchClients;
	}

	public void setSearchClients(String searchClients) {
		this.searchClients = searchClients;
	}

	public String getSearchCollections() {
		return searchCollections;
	}

	public void setSearchCollections(String searchCollections) {
		this.searchCollections = searchCollections;
	}

	public String getResultFields() {
		return resultFields;
	}

	public void setResultFields(String resultFields) {
		this.resultFields = resultFields;
	}

	public String getSortFields() {
		return sortFields;
	}

	public void setSortFields(String sortFields) {
		this.sortFields = sortFields;
	}

	public String getGroupFields() {
		return groupFields;
	}

	public void setGroupFields(String groupFields) {
		this.groupFields = groupFields;
	}

	public String getFacetFields() {
		return facetFields;
	}

	public void setFacetFields(String facetFields) {
		this.facetFields = facetFields;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public String getHighlightFields() {
		return highlightFields;
	}

	public void setHighlightFields(String highlightFields) {
		this.highlightFields = highlightFields;
	}

	public String getHighlightTags() {
		return highlightTags;
	}

	public void setHighlightTags(String highlightTags) {
		this.highlightTags = highlightTags;
	}

	public String getPrecision() {
		return precision;
	}

	public void setPrecision(String precision) {
		this.precision = precision;
	}

	public boolean isExact() {
		return exact;
	}

	public void setExact(boolean exact) {
		this.exact = exact;
	}

	public boolean isCollapse() {
		return collapse;
	}

	public void setCollapse(boolean collapse) {
		this.collapse = collapse;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isSynonyms() {
		return synonyms;
	}

	public void setSynonyms(boolean synonyms) {
		this.synonyms = synonyms;
	}

	public boolean isDym() {
		return dym;
	}

	public void setDym(boolean dym) {
		this.dym = dym;
	}

	public boolean isExpand() {
		return expand;
	}

	public void setExpand(boolean expand) {
		this.expand = expand;
	}

	public boolean isRerank() {
		return rerank;
	}

	public void setRerank(boolean rerank) {
		this.rerank = rerank;
	}

	public boolean isRag() {
		return rag;
	}

	public void setRag(boolean rag) {
		this.rag = rag;
	}

	public boolean isDeep() {
		return deep;
	}

	public void setDeep(boolean deep) {
		this.deep = deep;
	}

	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public List<String> getFieldList() {
		return fieldList;
	}

	public void setFieldList(List<String> fieldList) {
		this.fieldList = fieldList;
	}

	public String getCollections() {
		return collections;
	}

	public void setCollections(String collections) {
		this.collections = collections;
	}

	public List<String> getFilterList() {
		return filterList;
	}

	public void setFilterList(List<String> filterList) {
		this.filterList = filterList;
	}

	public String getQueryNLPObject() {
		return queryNLPObject;
	}

	public void setQueryNLPObject(String queryNLPObject) {
		this.queryNLPObject = queryNLPObject;
	}

	public String getExpandedQuery() {
		return expandedQuery;
	}

	public void setExpandedQuery(String expandedQuery) {
		this.expandedQuery = expandedQuery;
	}

	public String getCorrectedQuery() {
		return correctedQuery;
	}

	public void setCorrectedQuery(String correctedQuery) {
		this.correctedQuery = correctedQuery;
	}

	public boolean isNeedChunks() {
		return needChunks;
	}

	public void setNeedChunks(boolean needChunks) {
		this.needChunks = needChunks;
	}

	@Override
	public String toString() {
		// requestId is always printed, even when null (requestId='null'); other references appear
		// only when non-null and flags only when true. For example, requestId "r1" with deep set
		// and nothing else gives SearchRequest{requestId='r1' deep='true'}. client, fieldList,
		// collections, filterList, queryNLPObject, expandedQuery, correctedQuery, needChunks, rows
		// and cancelCheck are never printed.
		StringBuilder sb = new StringBuilder();
		sb.append("SearchRequest{");
		sb.append("requestId='");
		sb.append(requestId);
		sb.append('\'');
		if (clientId != null) {
			sb.append(" clientId='");
			sb.append(clientId);
			sb.append('\'');
		}
		if (searchClients != null) {
			sb.append(" searchClients='");
			sb.append(searchClients);
			sb.append('\'');
		}
		if (searchCollections != null) {
			sb.append(" searchCollections='");
			sb.append(searchCollections);
			sb.append('\'');
		}
		if (resultFields != null) {
			sb.append(" resultFields='");
			sb.append(resultFields);
			sb.append('\'');
		}
		// Integer values are appended through their decimal form and quoted like the strings, e.g.
		// pageNumber='2'.
		if (pageNumber != null) {
			sb.append(" pageNumber='");
			sb.append(pageNumber);
			sb.append('\'');
		}
		if (pageSize != null) {
			sb.append(" pageSize='");
			sb.append(pageSize);
			sb.append('\'');
		}
		if (sortFields != null) {
			sb.append(" sortFields='");
			sb.append(sortFields);
			sb.append('\'');
		}
		if (groupFields != null) {
			sb.append(" groupFields='");
			sb.append(groupFields);
			sb.append('\'');
		}
		if (facetFields != null) {
			sb.append(" facetFields='");
			sb.append(facetFields);
			sb.append('\'');
		}
		if (query != null) {
			sb.append(" query='");
			sb.append(query);
			sb.append('\'');
		}
		if (searchQuery != null) {
			sb.append(" searchQuery='");
			sb.append(searchQuery);
			sb.append('\'');
		}
		if (filterQuery != null) {
			sb.append(" filterQuery='");
			sb.append(filterQuery);
			sb.append('\'');
		}
		if (highlightFields != null) {
			sb.append(" highlightFields='");
			sb.append(highlightFields);
			sb.append('\'');
		}
		if (highlightTags != null) {
			sb.append(" highlightTags='");
			sb.append(highlightTags);
			sb.append('\'');
		}
		if (precision != null) {
			sb.append(" precision='");
			sb.append(precision);
			sb.append('\'');
		}
		// Because a flag is printed only when true, its quoted value in the output is always
		// 'true'.
		if (exact) {
			sb.append(" exact='");
			sb.append(exact);
			sb.append('\'');
		}
		if (collapse) {
			sb.append(" collapse='");
			sb.append(collapse);
			sb.append('\'');
		}
		if (type != null) {
			sb.append(" type='");
			sb.append(type);
			sb.append('\'');
		}
		if (synonyms) {
			sb.append(" synonyms='");
			sb.append(synonyms);
			sb.append('\'');
		}
		if (dym) {
			sb.append(" dym='");
			sb.append(dym);
			sb.append('\'');
		}
		if (expand) {
			sb.append(" expand='");
			sb.append(expand);
			sb.append('\'');
		}
		if (rerank) {
			sb.append(" rerank='");
			sb.append(rerank);
			sb.append('\'');
		}
		if (rag) {
			sb.append(" rag='");
			sb.append(rag);
			sb.append('\'');
		}
		// The deep flag appears here only when set, which makes deep requests easy to spot in
		// logs.
		if (deep) {
			sb.append(" deep='");
			sb.append(deep);
			sb.append('\'');
		}
		if (debug) {
			sb.append(" debug='");
			sb.append(debug);
			sb.append('\'');
		}
		// Each field is appended with a leading space, so no separator is needed before the
		// closing brace.
		sb.append("}");
		return sb.toString();
	}
}
