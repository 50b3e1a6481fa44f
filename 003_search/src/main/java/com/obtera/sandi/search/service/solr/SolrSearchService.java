/*
 * Runs document searches against Solr for a SearchRequest and turns the hits into a
 * SearchResponse. search() resolves collections and client filters and normalizes the query. It
 * writes these back onto the request, then sends raw queries to customSearch and all others to
 * sandiSearch. sandiSearch builds a keyword ("legacy") query, a vector query that scores parents
 * through k-nearest-neighbour matches on their chunk embeddings, or a union of both. For unsorted,
 * ungrouped hybrid requests it hands off to hybridSearch. hybridSearch runs both engines in
 * parallel, fuses the two id lists by reciprocal rank and fetches the page documents by id. The
 * request object carries state between steps (searchQuery, collections, filterList, type flags,
 * fieldList, needChunks), so setFields must run before anything reads needChunks or fieldList. The
 * static builders at the end turn the language-model keyword JSON into edismax, phrase, proximity
 * and pair clauses.
 */
package com.obtera.sandi.search.service.solr;

import com.obtera.sandi.base.model.Client;
import com.obtera.sandi.base.model.TextChunk;
import com.obtera.sandi.base.service.LanguageModelService;
import com.obtera.sandi.base.service.solr.SolrService;
import com.obtera.sandi.base.util.ClientException;
import com.obtera.sandi.base.util.Utils;
import com.obtera.sandi.search.model.SearchRequest;
import com.obtera.sandi.search.model.SearchResponse;
import com.obtera.sandi.search.model.SearchResult;
import com.obtera.sandi.search.service.SearchService;
import com.obtera.sandi.search.util.SearchCancelledException;
import com.obtera.sandi.search.util.SearchException;
import com.obtera.util.StringUtil;

import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.response.GroupResponse;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SolrSearchService extends SearchService {

	private static final Logger LOGGER = LoggerFactory.getLogger(SolrSearchService.class);

	@Autowired
	private SolrService solrService;

	/**
	 * Upper bound on ids per Solr query in searchDocuments and searchChunks; for example 1200 ids
	 * are sent as batches of 500, 500 and 200.
	 */
	private static final int IDS_BATCH_SIZE = 500;

	/**
	 * Shared by every request, and used only for the legacy half of hybridSearch. The cached pool
	 * grows with the number of concurrent hybrid searches, and its daemon threads do not keep the
	 * JVM alive.
	 */
	private final ExecutorService hybridExecutor = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "hybrid-search");
		t.setDaemon(true);
		return t;
	});

	@PreDestroy
	public void shutdown() {
		// Interrupts legacy queries still running in the pool when the container destroys the
		// bean.
		hybridExecutor.shutdownNow();
	}

	@Override
	public SearchResponse search(SearchRequest searchRequest) throws SearchException {

		// Start time for the "took" value, so it includes collection resolution, keyword analysis
		// and every Solr round trip.
		long timeStart = System.currentTimeMillis();

		String requestId = searchRequest.getRequestId();
		String query = searchRequest.getQuery();
		String searchQuery = searchRequest.getSearchQuery();
		String filterQuery = searchRequest.getFilterQuery();

		// init runs outside the try block, so anything it throws is neither logged nor wrapped
		// into a SearchException here.
		init(searchRequest);

		try {
			// Parse SearchRequest parameters
			List<String> searchCollections = Utils.stringToList(searchRequest.getSearchCollections(), false);

			List<String> searchClientIds = Utils.stringToList(searchRequest.getSearchClients(), false);

			// Explicit collections win; otherwise the collections of the listed clients are used,
			// else the request client's own collection.
			String collections = getCollections(searchRequest, searchCollections, searchClientIds);

			// The client restriction is always one of the filters, so every later query is limited
			// to the current client or the listed clients.
			List<String> filterList = getFilters(searchRequest, filterQuery, searchClientIds);

			LOGGER.debug("[{}] Searching for: '{}' with filter query: '{}' in collections: '{}' with filters: '{}'",
					requestId, searchQuery, filterQuery, collections, filterList);

			// A missing query, or one that cleans down to nothing, becomes "*". sandiSearch treats
			// "*" as match-all and forces the legacy path for it.
			if (searchQuery == null) {
				searchQuery = "*";
			} else {
				searchQuery = cleanSearchQuery(searchQuery); // Remove special chars
				if (searchQuery.isEmpty()) {
					searchQuery = "*";
				}
			}
			// Written back because sandiSearch and the query builders read the cleaned query, the
			// collections and the filters from the request rather than from locals.
			searchRequest.setSearchQuery(searchQuery);

			searchRequest.setCollections(collections);

			searchRequest.setFilterList(filterList);

			// Cancellation is checked between the expensive steps; checkCancelled throws
			// SearchCancelledException, which the first catch passes on unchanged.
			checkCancelled(searchRequest);

			SearchResponse searchResponse;
			// A raw Solr query in "query" bypasses keyword analysis, embeddings and
			// post-processing entirely.
			if (query == null) {
				searchResponse = sandiSearch(searchRequest);
			} else {
				searchResponse = customSearch(searchRequest);
			}

			checkCancelled(searchRequest);

			long timeFinish = System.currentTimeMillis();
			// Elapsed wall time in milliseconds, narrowed to int.
			searchResponse.setTook((int) (timeFinish - timeStart));

			return searchResponse;

		} catch (SearchCancelledException e) {
			LOGGER.info("[{}] Search cancelled", requestId);
			throw e;
		} catch (Exception e) {
			LOGGER.error("[{}] Search failed for query '{}': {}", requestId, searchQuery, e.getMessage());
			throw new SearchException(e.getMessage());
		}
	}
	

	// Documents search
	public SearchResponse sandiSearch(final SearchRequest searchRequest)
			throws SolrServerException, IOException, SearchException {

		// Builds one Solr query for the request type, runs it, optionally fetches chunk texts for
		// the hits, and post-processes flat or grouped results. Hybrid requests without an
		// explicit sort or grouping leave early for hybridSearch.
		String searchQuery = searchRequest.getSearchQuery();
		String requestId = searchRequest.getRequestId();
		LOGGER.debug("[{}] Search query: {}", requestId, searchQuery);

		SolrQuery solrQuery = new SolrQuery();
		// Must run first: it fixes "fl", stores the requested field list and sets needChunks,
		// which the chunk lookup and the field trimming below rely on.
		setFields(requestId, searchRequest, solrQuery);

		// Match-all turns off expansion, reranking and RAG and forces the legacy type. setFields
		// has already read the rerank and RAG flags, so needChunks may still be true.
		if ("*".equals(searchQuery)) {
			searchRequest.setType("legacy");
			searchRequest.setExpand(false);
			searchRequest.setRerank(false);
			searchRequest.setRag(false);
		}

		// Reciprocal rank fusion cannot respect a sort or grouping, so such hybrid requests fall
		// through to the union query instead.
		if (isHybrid(searchRequest) && !isSortedOrGrouped(searchRequest)) {
			return hybridSearch(searchRequest, solrQuery.get("fl"));
		}

		// The returned embedding drives the chunk search; it stays null for match-all, which makes
		// searchChunkBatch fall back to first chunks only.
		String queryEmbedding;
		if (isLegacy(searchRequest)) {
			queryEmbedding = setLegacySearchQuery(searchRequest, solrQuery);
		} else if (isHybrid(searchRequest)) {
			queryEmbedding = setUnionSearchQuery(searchRequest, solrQuery);
		} else { // not legacy
			queryEmbedding = setVectorSearchQuery(searchRequest, solrQuery);
		}

		// Asks Solr for the two-pass distributed retrieval, where stored fields are fetched in a
		// separate phase after ranking.
		solrQuery.set("distrib.singlePass", false);

		setPagination(requestId, searchRequest, solrQuery);

		setSorting(requestId, searchRequest, solrQuery);

		setGroups(requestId, searchRequest, solrQuery);

		setFacets(requestId, searchRequest, solrQuery);

		// Highlighting comes after setFields because it may append _id to the "fl" that setFields
		// wrote.
		setHighlight(requestId, searchRequest, solrQuery);

		if (searchRequest.isDebug()) {
			solrQuery.setParam("debugQuery", "true");
		}

		LOGGER.debug("[{}] Final Solr query: {}", requestId, solrQuery);

		checkCancelled(searchRequest);
		
		// Sent as POST so the long parameter set, including the embedding vector, travels in the
		// request body.
		QueryResponse response = solrService.getSolrClient()
				   .query(searchRequest.getCollections(), solrQuery, SolrRequest.METHOD.POST);
		LOGGER.debug("[{}] Searching collections: {} took {} ms", requestId, searchRequest.getCollections(), response.getQTime());
		
		Map<String, List<SolrDocument>> chunkMap = null;

		SearchResponse searchResponse;
		GroupResponse groupResponse = response.getGroupResponse();
		// No group response means flat results; grouping is only requested by setGroups when group
		// fields are given.
		if (groupResponse == null) {
			SolrDocumentList solrDocuments = response.getResults();
			if (solrDocuments.size() > 0 && searchRequest.isNeedChunks()) {
				checkCancelled(searchRequest);
				chunkMap = searchChunks(requestId, searchRequest.getCollections(), queryEmbedding, solrDocuments, searchResultsChunksMax);
			}
			searchResponse = processSearchResults(searchRequest, response, solrDocuments, chunkMap);
		} else { // Grouped results
			// The grouped overload of searchChunks returns null, so grouped results never carry
			// chunks.
			if (groupResponse.getValues().size() > 0 && searchRequest.isNeedChunks()) {
				checkCancelled(searchRequest);
				chunkMap = searchChunks(requestId, searchRequest.getCollections(), queryEmbedding, groupResponse, searchResultsChunksMax);
			}
			searchResponse = processGroupResults(searchRequest, response, groupResponse, chunkMap);
		}
		// The start offset is echoed from the query that setPagination filled in.
		searchResponse.setStart((long)solrQuery.getStart());
		
		LOGGER.debug("[{}] Search returned {} document(s) out of {} found", requestId, searchResponse.getResults().size(), searchResponse.getFoundResults());

		return searchResponse;
	}

	// Test if documents are low quality matches
	private boolean isLowScore(final SolrDocumentList solrDocuments, final double threshold) {
		// An empty list is never judged low, so no "no great matches" message appears when nothing
		// was found.
		if (solrDocuments.size() == 0) {
			return false;
		}
		// Only the first document is judged, so the verdict reflects the best match only when
		// results are ordered by score. The cast needs a score field, which setFields and
		// hybridSearch both supply. Example: with a threshold of 0.5, a top score of 0.3 returns
		// true.
		SolrDocument solrDocument = solrDocuments.get(0);
		Float score = (Float)solrDocument.getFieldValue("score");
		if (score < threshold) {
			return true;
		}
		return false;
	}
	
	private double lowScore(final SearchRequest searchRequest) {
		// Union and hybrid searches use the vector threshold here; only the legacy type uses the
		// legacy one.
		return isLegacy(searchRequest) ? searchScoreResultsLowLegacy : searchScoreResultsLowVector;
	}

	// Number of rows to fetch; falls back to the page size when unset.
	private static int rows(final SearchRequest searchRequest) {
		// Rows may differ from the page size; the page size still defines the start offset in
		// setPagination and hybridSearch.
		Integer rows = searchRequest.getRows();
		return rows != null ? rows : searchRequest.getPageSize();
	}

	private boolean isLegacy(final SearchRequest searchRequest) {
		return "legacy".equals(searchRequest.getType());
	}

	private boolean isHybrid(final SearchRequest searchRequest) {
		return "hybrid".equals(searchRequest.getType());
	}

	// Hybrid blending ranks results by reciprocal rank, so it cannot honor explicit
	// sort or group fields; such requests use a single combined query instead.
	private boolean isSortedOrGrouped(final SearchRequest searchRequest) {
		// Any group field counts, whatever the sort. Otherwise only a sort of nothing, "score" or
		// "score desc" leaves relevance order intact; "score asc", "date desc" or "score desc,
		// date asc" all return true.
		if (searchRequest.getGroupFields() != null) {
			return true;
		}

		String sortFields = searchRequest.getSortFields();
		if (sortFields == null) {
			return false;
		}

		sortFields = StringUtil.cleanSpaces(sortFields);
		if (sortFields.isEmpty() || "score".equals(sortFields) || "score desc".equals(sortFields)) {
			return false;
		}

		return true;
	}
	
	// Adds a vector search clause so documents matching either retrieval engine are candidates.
	private String setUnionSearchQuery(final SearchRequest searchRequest, final SolrQuery solrQuery) throws IOException {
		// The legacy clauses are built into a scratch query first and the vector clauses into the
		// real one. Each builder makes its own keyword and embedding calls, and only the vector
		// builder's embedding is returned.
		SolrQuery legacyQuery = new SolrQuery();
		setLegacySearchQuery(searchRequest, legacyQuery);

		String queryEmbedding = setVectorSearchQuery(searchRequest, solrQuery);

		// The legacy clauses go under their own names, so the vector query's vq and pq do not
		// replace them.
		if (legacyQuery.get("pq") != null) {
			// The scratch query's filter queries are not copied over; the vector builder has
			// already set fq on the real query.
			solrQuery.set("lvq", legacyQuery.get("vq"));
			// Both "$vq" references inside the legacy boost are renamed, so lpq boosts lvq rather
			// than the vector query's own vq.
			solrQuery.set("lpq", legacyQuery.get("pq").replace("$vq", "$lvq"));
		}
		// The legacy query "{!bool should=$pq}" becomes "{!bool should=$lpq}", and documents
		// matching either side become candidates.
		solrQuery.setQuery("(" + legacyQuery.getQuery().replace("$pq", "$lpq") + ") OR " + solrQuery.getQuery());
		return queryEmbedding;
	}
	
	// Hybrid retrieval runs the legacy and vector searches in parallel and fuses
	// the two ranked id lists with reciprocal rank fusion.
	private SearchResponse hybridSearch(final SearchRequest searchRequest, final String fields)
			throws SolrServerException, IOException, SearchException {

		// Ranks ids with both engines, fuses them, slices the requested page from the fused order
		// and fetches full documents only for that page.
		String requestId = searchRequest.getRequestId();
		String collections = searchRequest.getCollections();
		int pageSize = searchRequest.getPageSize();
		// Example: page 3 with page size 10 gives start 20.
		int start = (searchRequest.getPageNumber() - 1) * pageSize;
		int rows = rows(searchRequest);

		// Each engine must rank enough candidates to feed both the requested page and the fusion depth
		int depth = Math.max(start + rows, rrfDepth);

		SolrQuery legacyQuery = new SolrQuery();
		setLegacySearchQuery(searchRequest, legacyQuery);
		// Facets and debug output go on the legacy query only, because processSearchResults reads
		// them from the legacy response.
		setFacets(requestId, searchRequest, legacyQuery);
		if (searchRequest.isDebug()) {
			legacyQuery.setParam("debugQuery", "true");
		}

		SolrQuery vectorQuery = new SolrQuery();
		String queryEmbedding = setVectorSearchQuery(searchRequest, vectorQuery);

		// The ranking queries fetch only _id and score from the top, which keeps the candidate
		// lists small; stored fields come later from searchDocuments.
		for (SolrQuery solrQuery : Arrays.asList(legacyQuery, vectorQuery)) {
			solrQuery.set("fl", "_id,score");
			solrQuery.set("distrib.singlePass", false);
			solrQuery.setStart(0);
			solrQuery.setRows(depth);
		}

		LOGGER.debug("[{}] Hybrid legacy Solr query: {}", requestId, legacyQuery);
		LOGGER.debug("[{}] Hybrid vector Solr query: {}", requestId, vectorQuery);

		checkCancelled(searchRequest);
		
		// The legacy query runs on the shared pool while the vector query runs on the calling
		// thread. Checked exceptions are wrapped because the supplier cannot throw them.
		CompletableFuture<QueryResponse> legacyFuture = CompletableFuture.supplyAsync(() -> {
			try {
				return solrService.getSolrClient().query(collections, legacyQuery, SolrRequest.METHOD.POST);
			} catch (SolrServerException | IOException e) {
				throw new CompletionException(e);
			}
		}, hybridExecutor);

		QueryResponse vectorResponse = solrService.getSolrClient().query(collections, vectorQuery, SolrRequest.METHOD.POST);

		QueryResponse legacyResponse;
		try {
			// join waits for the legacy query; its checked causes are unwrapped below so callers
			// see the exception types the method declares.
			legacyResponse = legacyFuture.join();
		} catch (CompletionException e) {
			Throwable cause = e.getCause();
			if (cause instanceof SolrServerException) {
				throw (SolrServerException)cause;
			} else if (cause instanceof IOException) {
				throw (IOException)cause;
			} else if (cause instanceof RuntimeException) {
				throw (RuntimeException)cause;
			}
			// Causes that are neither Solr, I/O nor runtime exceptions, such as an Error, surface
			// as the CompletionException itself.
			throw e;
		}

		SolrDocumentList legacyDocuments = legacyResponse.getResults();
		SolrDocumentList vectorDocuments = vectorResponse.getResults();
		LOGGER.debug("[{}] Hybrid search in collections: {} legacy found {} in {} ms, vector found {} in {} ms", requestId, collections, legacyDocuments.getNumFound(), legacyResponse.getQTime(), vectorDocuments.getNumFound(), vectorResponse.getQTime());

		// Match quality is judged by the vector results, or by the legacy results when vector found none

		boolean noGreatMatches = vectorDocuments.size() > 0 ? isLowScore(vectorDocuments, searchScoreResultsLowVector) : isLowScore(legacyDocuments, searchScoreResultsLowLegacy);
		
		// Reciprocal rank fusion with final scores sorted descending
		
		Map<String, Double> scores = joinResults(vectorDocuments, legacyDocuments);
		// Key order is the fused ranking, best first.
		List<String> ids = new ArrayList<>(scores.keySet());

		// Clamped on both ends. Example: 37 fused ids with start 30 and rows 10 give ids 30 to 36;
		// a start past the end gives an empty page.
		List<String> pageIds = ids.subList(Math.min(start, ids.size()), Math.min(start + rows, ids.size()));

		Map<String, Map<String, List<String>>> highlighting = new HashMap<>();
		// Highlights use the legacy parent query; vq is absent only for match-all, which never
		// reaches this method.
		Map<String, SolrDocument> documents = searchDocuments(searchRequest, fields, pageIds, legacyQuery.get("vq"), highlighting);

		SolrDocumentList solrDocuments = new SolrDocumentList();
		// The fused list is capped by the depth, so the engines' own totals usually exceed it.
		// Example: legacy 120, vector 80 and 50 fused ids report 120.
		solrDocuments.setNumFound(Math.max(ids.size(), Math.max(legacyDocuments.getNumFound(), vectorDocuments.getNumFound())));
		solrDocuments.setStart(start);
		for (String id : pageIds) {
			SolrDocument solrDocument = documents.get(id);
			// Ids the fetch did not return are skipped, so a page can hold fewer documents than
			// rows.
			if (solrDocument != null) {
				// Replaces Solr's score with the fused reciprocal rank score.
				solrDocument.setField("score", scores.get(id).floatValue());
				solrDocuments.add(solrDocument);
			}
		}
		
		Map<String, List<SolrDocument>> chunkMap = null;
		
		if (solrDocuments.size() > 0 && searchRequest.isNeedChunks()) {
			checkCancelled(searchRequest);
			chunkMap = searchChunks(requestId, collections, queryEmbedding, solrDocuments, searchResultsChunksMax);
		}

		// QTime, facets and the debug map come from the legacy response; highlighting comes from
		// the batched id fetches.
		SearchResponse searchResponse = processSearchResults(searchRequest, legacyResponse, solrDocuments, chunkMap, noGreatMatches, highlighting);
		searchResponse.setStart((long)start);

		LOGGER.debug("[{}] Hybrid search returned {} document(s) out of {} found", requestId, searchResponse.getResults().size(), searchResponse.getFoundResults());

		return searchResponse;
	}
	
	// Reciprocal rank fusion: each document scores the sum of 1/(k + rank) over the
	// result lists, so documents ranked by both engines rise to the top.
	private Map<String, Double> joinResults(final SolrDocumentList vectorDocuments, final SolrDocumentList legacyDocuments) {
		// Example with rrfK 60: a document ranked 1st by vector and 3rd by legacy scores 1/61 +
		// 1/63 ≈ 0.0323. A document ranked 1st by legacy alone scores 1/61 ≈ 0.0164.
		Map<String, Double> fused = new LinkedHashMap<>();
		for (SolrDocumentList solrDocuments : Arrays.asList(vectorDocuments, legacyDocuments)) {
			int rank = 0;
			// Rank counts every returned document in list order, starting at 1.
			for (SolrDocument solrDocument : solrDocuments) {
				String id = (String)solrDocument.getFieldValue("_id");
				rank++;
				fused.merge(id, 1.0 / (rrfK + rank), Double::sum);
			}
		}

		List<Map.Entry<String, Double>> entries = new ArrayList<>(fused.entrySet());
		// List.sort is stable, so tied scores keep first-seen order: vector hits come before
		// legacy-only hits.
		entries.sort((e1, e2) -> Double.compare(e2.getValue(), e1.getValue()));

		Map<String, Double> scores = new LinkedHashMap<>();
		for (Map.Entry<String, Double> entry : entries) {
			scores.put(entry.getKey(), entry.getValue());
		}
		return scores;
	}
	
	/**
	 * Fetches stored fields and highlights for the given ids, at most IDS_BATCH_SIZE per query. No
	 * filter queries are set here; the ids come from the two filtered ranking queries.
	 */
	private Map<String, SolrDocument> searchDocuments(final SearchRequest searchRequest, final String fields, final List<String> ids, final String highlightQuery, final Map<String, Map<String, List<String>>> highlighting)
			throws SolrServerException, IOException {
		String requestId = searchRequest.getRequestId();
		Map<String, SolrDocument> documents = new HashMap<>();
		for (int from = 0; from < ids.size(); from += IDS_BATCH_SIZE) {
			List<String> batch = ids.subList(from, Math.min(from + IDS_BATCH_SIZE, ids.size()));

			StringBuilder sb = new StringBuilder();
			for (String id : batch) {
				if (sb.length() > 0) {
					sb.append(" ");
				}
				// Ids are quoted and escaped, so characters that Lucene treats as syntax stay
				// literal.
				sb.append(quoteId(id));
			}

			SolrQuery solrQuery = new SolrQuery("_id:(" + sb + ")");
			solrQuery.set("fl", fields);
			setHighlight(requestId, searchRequest, solrQuery);
			if (searchRequest.getHighlightFields() != null && highlightQuery != null) {
				// Highlight with the legacy parent query, not with the id query
				solrQuery.set("hl.q", highlightQuery);
			}

			// The result map is keyed by _id, so the field must be fetched even when the caller
			// did not ask for it.
			List<String> fieldList = Arrays.asList(solrQuery.get("fl").split(","));
			if (!fieldList.contains("_id") && !fieldList.contains("*")) {
				solrQuery.set("fl", solrQuery.get("fl") + ",_id");
			}
			// Rows equal the batch size so every matching id comes back; the order is whatever
			// Solr returns, and the caller restores the fused order.
			solrQuery.setRows(batch.size());

			LOGGER.debug("[{}] Hybrid documents Solr query: {}", requestId, solrQuery);

			checkCancelled(searchRequest);

			QueryResponse response = solrService.getSolrClient().query(searchRequest.getCollections(), solrQuery, SolrRequest.METHOD.POST);
			for (SolrDocument solrDocument : response.getResults()) {
				documents.put((String)solrDocument.getFieldValue("_id"), solrDocument);
			}
			if (response.getHighlighting() != null) {
				// Highlights from each batch are merged into the caller's map, keyed by document
				// id.
				highlighting.putAll(response.getHighlighting());
			}
		}
		return documents;
	}

	// Custom solr query
	public SearchResponse customSearch(final SearchRequest searchRequest) throws SolrServerException, IOException {

		// Sends the raw query string as q with the request filters as fq. Only these parameters
		// are set, so Solr's defaults decide rows, fields and sort, and the call uses the client's
		// default HTTP method.
		String requestId = searchRequest.getRequestId();
		String query = searchRequest.getQuery();
		
		String collections = searchRequest.getCollections();
		
		searchRequest.getFilterList();

		LOGGER.debug("[{}] Custom search query: {}", requestId, query);

		SolrQuery solrQuery = new SolrQuery();
		solrQuery.setQuery(query);
		setFilters(searchRequest, solrQuery);

		LOGGER.debug("[{}] Final solr query: {}", requestId, solrQuery);

		QueryResponse response = solrService.getSolrClient().query(collections, solrQuery);

		SearchResponse searchResponse = new SearchResponse(requestId, "SUCCESS", "Search completed. Solr query time: " + response.getQTime() + " ms");

		GroupResponse groupResponse = response.getGroupResponse();
		// Grouped responses return the group values without a found count; flat responses return
		// the Solr document list and its numFound.
		if (groupResponse != null) {
			searchResponse.setResults(groupResponse.getValues());
		} else {
			SolrDocumentList solrResults = response.getResults();
			searchResponse.setFoundResults(solrResults.getNumFound());
			searchResponse.setResults(solrResults);
		}
		// Always reports start 0, because no paging is applied here.
		searchResponse.setStart(0L);

		return searchResponse;
	}

	// Returns the solr documents
	SearchResponse processSearchResults(final SearchRequest searchRequest, final QueryResponse response, final SolrDocumentList solrDocuments, final Map<String, List<SolrDocument>> chunkMap) {
		// Flat-result entry point for sandiSearch: judges low quality from the first document and
		// takes highlighting from the same Solr response.
		return processSearchResults(searchRequest, response, solrDocuments, chunkMap, isLowScore(solrDocuments, lowScore(searchRequest)), response.getHighlighting());
	}

	/**
	 * Builds the response in a fixed order: DYM suggestion, SearchResult wrappers, chunks, rerank,
	 * low-match or RAG answer, highlights, then field trimming. The low-quality flag and the
	 * highlight map come in as parameters so hybridSearch can supply its own.
	 */
	SearchResponse processSearchResults(final SearchRequest searchRequest, final QueryResponse response, final SolrDocumentList solrDocuments, final Map<String, List<SolrDocument>> chunkMap, final boolean noGreatMatches, final Map<String, Map<String, List<String>>> highlighting) {
		SearchResponse searchResponse = new SearchResponse(searchRequest.getRequestId(), "SUCCESS", "Solr took " + response.getQTime() + " ms searching for query: " + searchRequest.getSearchQuery());
		searchResponse.setFoundResults(solrDocuments.getNumFound());
		// JSON facet output comes back under "facets" in the Solr response; it is null when
		// setFacets added no json.facet.
		searchResponse.setFacets(response.getResponse().get("facets"));

		LOGGER.debug("[{}] Processing flat results. Found docs: {}", searchRequest.getRequestId(), searchResponse.getFoundResults());

		checkCancelled(searchRequest);
		
		setDymQuery(searchRequest, searchResponse);

		List<SearchResult> searchResults = new ArrayList<>(solrDocuments.size());

		if (solrDocuments.size() > 0) {
			// Create list of search result objects
			for (int i = 0; i < solrDocuments.size(); i++) {
				SolrDocument solrDocument = solrDocuments.get(i);
				String id = (String)solrDocument.getFieldValue("_id");
				// Rank is 1-based and follows the Solr, or fused, order before any reranking.
				SearchResult searchResult = new SearchResult(id, i + 1, solrDocument);
				searchResults.add(searchResult);
			}

			// Add text chunks to search results
			if (chunkMap != null) {
				// Chunks are attached before reranking and answer generation, which receive the
				// same SearchResult objects.
				addTextToSearchResults(searchRequest, searchResults, chunkMap);
			}

			// Rerank search results
			if (searchRequest.isRerank()) {
				checkCancelled(searchRequest);
				// The results list below is rebuilt from searchResults, so whatever order
				// rerankSearchResults leaves is the order returned.
				rerankSearchResults(searchRequest, searchResults);
				for (SearchResult searchResult : searchResults) {
					SolrDocument solrDocument = searchResult.getSolrDocument();
					// Each document gets its post-rerank score as "rscore"; the trimming step
					// below removes it unless it was requested or "*" was.
					solrDocument.put("rscore", searchResult.getScore());
				}
			}

			// A low top score takes precedence over RAG; this message is set even when RAG is off
			// and on any page.
			if (noGreatMatches) { // No great matches found
				searchResponse.setRagAnswer("It looks like there aren't many great matches for your search");
			} else if (searchRequest.isRag() && searchRequest.getPageNumber() == 1) {
				// Generate RAG answer
				checkCancelled(searchRequest);
				String ragAnswer = getRagAnswer(searchRequest, searchResults);
				searchResponse.setRagAnswer(ragAnswer);
			}

			// Add solr highlights to result document as _highlight field
			if (searchRequest.getHighlightFields() != null) {
				for (SearchResult searchResult : searchResults) {
					SolrDocument solrDocument = searchResult.getSolrDocument();
					Object idObject = solrDocument.getFieldValue("_id");
					if (idObject != null) {
						String id = idObject.toString();
						if (highlighting != null) {
							Map<String, List<String>> highlightDocument = highlighting.get(id);
							if (highlightDocument != null && highlightDocument.size() > 0) {
								solrDocument.put("_highlight", highlightDocument);
							}
						}
					}
				}
			}

			// Remove unwanted result fields, but not highlight
			List<String> fieldList = searchRequest.getFieldList();
			if (fieldList != null && !fieldList.contains("*")) {				
				for (SolrDocument solrDocument : solrDocuments) {
					// Field names are copied to an array first, so removing fields does not
					// disturb the iteration.
					for (Object field : solrDocument.getFieldNames().toArray()) {
						if (!fieldList.contains(field) && !"_highlight".equals(field)) {
							solrDocument.remove(field);
						}
					}
				}
			}
		}
		
		List<SolrDocument> results = new ArrayList<>(searchResults.size());
		for (SearchResult searchResult : searchResults) {
			results.add(searchResult.getSolrDocument());
		}
		searchResponse.setResults(results);

		// Get solr query debug info
		if (searchRequest.isDebug()) {
			// The debug map is present only when debugQuery was set on the query behind this
			// response.
			Map<String, Object> debugInfo = response.getDebugMap();
			if (debugInfo != null) {
				searchResponse.setDebug(debugInfo.toString());
			}
		}

		return searchResponse;
	}
	
	private void setDymQuery(final SearchRequest searchRequest, final SearchResponse searchResponse) {
		
		// Suggestions are made only when DYM is on and for the first page; a null page number
		// counts as the first page here.
		Integer pageNumber = searchRequest.getPageNumber();
		if (!searchRequest.isDym() || (pageNumber != null && pageNumber > 1)) {
			return;
		}
		
		// A corrected query already on the request is used as is, and spellCheck runs only without
		// one. A null result leaves no suggestion.
		String correctedQuery = searchRequest.getCorrectedQuery();
		
		if (correctedQuery == null) {
			correctedQuery = spellCheck(searchRequest.getClient(), searchRequest.getSearchQuery());
		}
		
		if (correctedQuery != null) {
			searchResponse.setDymQuery(correctedQuery);
		}		
	}

	// Returns the solr groups
	SearchResponse processGroupResults(final SearchRequest searchRequest, final QueryResponse response, final GroupResponse groupResponse, Map<String, List<SolrDocument>> chunkMap) {
		// Returns the Solr group values as results with facets and a DYM suggestion; no found
		// count is set, and the chunk map is not used.
		SearchResponse searchResponse = new SearchResponse(searchRequest.getRequestId(), "SUCCESS", "Search completed. (" + response.getQTime() + " ms)");
		searchResponse.setResults(groupResponse.getValues());
		searchResponse.setFacets(response.getResponse().get("facets"));

		checkCancelled(searchRequest);
		
		setDymQuery(searchRequest, searchResponse);
		
		LOGGER.debug("[{}] Processing group results. Found docs: {}", searchRequest.getRequestId(), searchResponse.getFoundResults());

		return searchResponse;
	}

	String setLegacySearchQuery(final SearchRequest searchRequest, final SolrQuery solrQuery) throws IOException {
		// Builds a keyword-only query: q is "{!bool should=$pq}", where pq boosts the parent query
		// vq with a saturating factor. The embedding is still computed and returned, for the chunk
		// search.
		String searchQuery = searchRequest.getSearchQuery();
		
		// Adds each filter as its own fq; for real queries setFilterQueries below replaces them
		// with one combined fq.
		setFilters(searchRequest, solrQuery);

		String query = "";
		String queryEmbedding = null;
		if ("*".equals(searchQuery)) {
			query = "*:*";
		} else {
			String cleanSearchQuery = cleanSearchQuery(searchQuery);

			checkCancelled(searchRequest);			
			// Keyword analysis returns a JSON object whose "words" array holds objects with
			// "text", "type" and optional "weight" and "synonyms"; every builder below reads it.
			JSONObject keywords = getQueryKeywords(searchRequest.getClient(), cleanSearchQuery, searchKeywordsLlm);
			JSONArray queryKeywords = keywords.getJSONArray("words");

			String expandedSearchQuery = null;
			if (searchRequest.isExpand()) {
				// Only entity, keyword and number words steer the expansion.
				List<String> mainWords = getMainWords(queryKeywords);
				checkCancelled(searchRequest);				
				expandedSearchQuery = languageModelService.expandSearchQuery(searchRequest.getClient(), searchQuery, mainWords);
			}

			if (searchRequest.isSynonyms()) {
				processSynonyms(searchRequest, cleanSearchQuery, queryKeywords);
			}

			// The text to embed and the phrase text leave out excluded words; the expansion, when
			// present, is appended as " OR " plus its own non-excluded words.
			String embedQuery = getNonExcludedQuery(queryKeywords);

			String phraseQuery = embedQuery;

			JSONArray expandedKeywords = null;
			if (expandedSearchQuery != null && expandedSearchQuery.length() > 0) {
				String cleanExpandQuery = cleanSearchQuery(expandedSearchQuery);
				checkCancelled(searchRequest);				
				expandedKeywords = getQueryKeywords(searchRequest.getClient(), cleanExpandQuery, searchKeywordsLlm).getJSONArray("words");
				if (searchRequest.isSynonyms()) {
					processSynonyms(searchRequest, cleanExpandQuery, expandedKeywords);
				}
				expandedSearchQuery = getNonExcludedQuery(expandedKeywords);
				embedQuery = embedQuery + " OR " + expandedSearchQuery;
			}
			
			checkCancelled(searchRequest);
			queryEmbedding = languageModelService.getQueryEmbeddingString(searchRequest.getClient(), embedQuery);
			
			List<String> filters = searchRequest.getFilterList();
			String filterQuery = getFilterQuery(filters);
			// The single fq is the filters ANDed together; getFilters always adds a client
			// restriction, so it is never empty.
			solrQuery.setFilterQueries(filterQuery);

			String mainQuery = "";

			// Example: quoted "red car" and included "fast" give _text_content:("red car") AND
			// _text_content:(fast).
			String quotedQuery = getSubQuery(queryKeywords, "_text_content", new String[] { "quoted" }, "AND");
			if (quotedQuery.length() > 0) {
				if (mainQuery.length() > 0) {
					mainQuery = mainQuery + " AND ";
				}
				mainQuery = mainQuery + quotedQuery;
			}

			String includedQuery = getSubQuery(queryKeywords, "_text_content", new String[] { "included" }, "AND");

			if (includedQuery.length() > 0) {
				if (mainQuery.length() > 0) {
					mainQuery = mainQuery + " AND ";
				}
				mainQuery = mainQuery + includedQuery;
			}

			String excludedQuery = getSubQuery(queryKeywords, "_text_content", new String[] { "excluded" }, "OR");
			if (excludedQuery.length() > 0) {
				if (mainQuery.length() > 0) {
					mainQuery = mainQuery + " AND ";
				}
				// Excluded words are ORed inside the NOT, so a document with any of them is
				// rejected.
				mainQuery = mainQuery + " NOT (" + excludedQuery + ")";
			}

			if (mainQuery.length() > 0) {
				filterQuery = filterQuery + " AND " + mainQuery;
			}

			String andQuery;
			String orQuery;
			// High precision requires all entity, top, keyword and number words; otherwise only
			// entities and the top word are ANDed.
			if ("high".equals(searchRequest.getPrecision())) {
				andQuery = getHighAndQuery(queryKeywords, expandedKeywords, false);
				orQuery = getSubQuery(queryKeywords, "_text_content", new String[] { "entity", "topword" }, "AND");
				if (expandedKeywords != null) {
					String expandedKeywordsQuery = getSubQuery(expandedKeywords, "_text_content", new String[] { getTopType(expandedKeywords) }, "AND");
					if (expandedKeywordsQuery.length() > 0) {
						if (orQuery.length() > 0) {
							orQuery = "(" + orQuery + ") OR (" + expandedKeywordsQuery + ")";
						} else {
							orQuery = expandedKeywordsQuery;
						}
					}
				}
			} else {
				andQuery = getSubQuery(queryKeywords, "_text_content", new String[] { "entity", "topword" }, "AND");
				orQuery = getSubQuery(queryKeywords, "_text_content", new String[] { "entity" }, "OR");
				if (expandedKeywords != null) {
					String expandedKeywordsQuery = getSubQuery(expandedKeywords, "_text_content", new String[] { getTopType(expandedKeywords) }, "OR");
					if (expandedKeywordsQuery.length() > 0) {
						if (andQuery.length() > 0) {
							andQuery = "(" + andQuery + ") OR (" + expandedKeywordsQuery + ")";
						} else {
							andQuery = expandedKeywordsQuery;
						}
					}
				}
			}

			if (orQuery.equals(andQuery)) {
				orQuery = "";
			}
			
			String shouldQuery = "";
			
			// The parent query uses the legacy weights; vector search builds the same shape with
			// its own weights.
			String parentQuery = getParentQuery(mainQuery, phraseQuery, keywords, weightLegacyHigh, weightLegacyLow, weightLegacyContent);
			// In high precision a weighted AND of all main words is added as a required clause on
			// top of the parent query.
			if ("high".equals(searchRequest.getPrecision()) && andQuery.length() > 0) {
				parentQuery = parentQuery + " AND (" + getHighAndQuery(queryKeywords, expandedKeywords, true) + ")";
			}
			solrQuery.set("vq", parentQuery);
			
			LOGGER.debug("[{}] Solr parent query: {}", searchRequest.getRequestId(), parentQuery);
			
			// Multiplies the parent score s by 2/(s + S), where S is weightLegacySaturation,
			// giving 2s/(s + S). With S = 1, s = 1 stays 1 and s = 9 becomes 1.8, so strong
			// matches flatten out below 2.
			solrQuery.set("pq", "{!boost b='div(2,add(query($vq,0)," + weightLegacySaturation + "))' v=$vq}");

			shouldQuery = shouldQuery + " should=$pq";

			query = "{!bool" + shouldQuery + "}";
		}
		solrQuery.setQuery(query);

		LOGGER.debug("[{}] Solr legacy query: {}", searchRequest.getRequestId(), query);
		
		return queryEmbedding;
	}
	
	protected String setVectorSearchQuery(final SearchRequest searchRequest, final SolrQuery solrQuery) throws IOException {
		// Shares the keyword, expansion and main-query preparation with the legacy builder, then
		// combines up to three should clauses: two kNN searches over child chunk embeddings,
		// joined back to their parents, and the boosted keyword parent query. A document matching
		// several clauses gets their scores summed.
		String searchQuery = searchRequest.getSearchQuery();

		String query = "";
		String queryEmbedding = null;
		if ("*".equals(searchQuery)) {
			query = "*:*";
		} else {
			String cleanSearchQuery = cleanSearchQuery(searchQuery);

			checkCancelled(searchRequest);			
			JSONObject keywords = getQueryKeywords(searchRequest.getClient(), cleanSearchQuery, searchKeywordsLlm);
			JSONArray queryKeywords = keywords.getJSONArray("words");

			String expandedSearchQuery = null;
			if (searchRequest.isExpand()) {
				List<String> mainWords = getMainWords(queryKeywords);
				checkCancelled(searchRequest);				
				expandedSearchQuery = languageModelService.expandSearchQuery(searchRequest.getClient(), searchQuery, mainWords);
			}

			if (searchRequest.isSynonyms()) {
				processSynonyms(searchRequest, cleanSearchQuery, queryKeywords);
			}

			String embedQuery = getNonExcludedQuery(queryKeywords);

			String phraseQuery = embedQuery;

			JSONArray expandedKeywords = null;
			if (expandedSearchQuery != null && expandedSearchQuery.length() > 0) {
				String cleanExpandQuery = cleanSearchQuery(expandedSearchQuery);
				checkCancelled(searchRequest);				
				expandedKeywords = getQueryKeywords(searchRequest.getClient(), cleanExpandQuery, searchKeywordsLlm).getJSONArray("words");
				if (searchRequest.isSynonyms()) {
					processSynonyms(searchRequest, cleanExpandQuery, expandedKeywords);
				}
				expandedSearchQuery = getNonExcludedQuery(expandedKeywords);
				embedQuery = embedQuery + " OR " + expandedSearchQuery;
			}

			checkCancelled(searchRequest);
			queryEmbedding = languageModelService.getQueryEmbeddingString(searchRequest.getClient(), embedQuery);
			// Both kNN clauses reference this embedding through $vector.
			solrQuery.set("vector", queryEmbedding);
			
			List<String> filters = searchRequest.getFilterList();
			String filterQuery = getFilterQuery(filters);
			// fq is set before filterQuery gains the quoted, included and excluded constraints
			// below, so those constraints reach only the kNN prefilters.
			solrQuery.setFilterQueries(filterQuery);

			String mainQuery = "";

			String quotedQuery = getSubQuery(queryKeywords, "_text_content", new String[] { "quoted" }, "AND");
			if (quotedQuery.length() > 0) {
				if (mainQuery.length() > 0) {
					mainQuery = mainQuery + " AND ";
				}
				mainQuery = mainQuery + quotedQuery;
			}

			String includedQuery = getSubQuery(queryKeywords, "_text_content", new String[] { "included" }, "AND");

			if (includedQuery.length() > 0) {
				if (mainQuery.length() > 0) {
					mainQuery = mainQuery + " AND ";
				}
				mainQuery = mainQuery + includedQuery;
			}

			String excludedQuery = getSubQuery(queryKeywords, "_text_content", new String[] { "excluded" }, "OR");
			if (excludedQuery.length() > 0) {
				if (mainQuery.length() > 0) {
					mainQuery = mainQuery + " AND ";
				}
				mainQuery = mainQuery + " NOT (" + excludedQuery + ")";
			}

			if (mainQuery.length() > 0) {
				filterQuery = filterQuery + " AND " + mainQuery;
			}

			String andQuery;
			String orQuery;
			if ("high".equals(searchRequest.getPrecision())) {
				andQuery = getHighAndQuery(queryKeywords, expandedKeywords, false);
				orQuery = getSubQuery(queryKeywords, "_text_content", new String[] { "entity", "topword" }, "AND");
				if (expandedKeywords != null) {
					String expandedKeywordsQuery = getSubQuery(expandedKeywords, "_text_content", new String[] { getTopType(expandedKeywords) }, "AND");
					if (expandedKeywordsQuery.length() > 0) {
						if (orQuery.length() > 0) {
							orQuery = "(" + orQuery + ") OR (" + expandedKeywordsQuery + ")";
						} else {
							orQuery = expandedKeywordsQuery;
						}
					}
				}
			} else {
				andQuery = getSubQuery(queryKeywords, "_text_content", new String[] { "entity", "topword" }, "AND");
				orQuery = getSubQuery(queryKeywords, "_text_content", new String[] { "entity" }, "OR");
				if (expandedKeywords != null) {
					String expandedKeywordsQuery = getSubQuery(expandedKeywords, "_text_content", new String[] { getTopType(expandedKeywords) }, "OR");
					if (expandedKeywordsQuery.length() > 0) {
						if (andQuery.length() > 0) {
							andQuery = "(" + andQuery + ") OR (" + expandedKeywordsQuery + ")";
						} else {
							andQuery = expandedKeywordsQuery;
						}
					}
				}
			}

			// Equal queries would repeat the same prefilter. Example: a single entity in normal
			// precision makes both "_text_content:(paris)", so the second prefilter keeps only the
			// filters.
			if (orQuery.equals(andQuery)) {
				orQuery = "";
			}
			
			String shouldQuery = "";
			if (andQuery.length() > 0) {
				// Only parents passing the filters, the main query and the AND clause can
				// contribute chunks to the first kNN search.
				String firstQuery = filterQuery + " AND (" + andQuery + ")";
				// The block-join child parser turns the matching parents (documents with _uuid)
				// into their child chunks, so kNN only considers chunk vectors of qualifying
				// parents.
				String prefilter1 = "{!child of='_uuid:*'} " + firstQuery;
				solrQuery.set("prefilter1", prefilter1);
				// Each kNN clause returns at most 100 nearest chunks from the prefiltered set.
				String vectorQuery1 = "{!knn f=_emb topK=100 preFilter=$prefilter1 v=$vector}";
				solrQuery.set("knn1", vectorQuery1);
				// score=max gives each parent the similarity of its best chunk among the kNN hits.
				solrQuery.set("vq1", "{!parent which=\"_uuid:*\" score=max v=$knn1}");
				// A constant multiplier; for example weights 0.5 and 2.0 give b=1.0.
				solrQuery.set("pq1", "{!boost b=" + (weightVectorQuery * weightVectorQuery1) + " v=$vq1}");
				shouldQuery = shouldQuery + " should=$pq1";
			}

			String secondQuery = filterQuery;
			if (orQuery.length() > 0) {
				secondQuery = secondQuery + " AND (" + orQuery + ")";
			}
			// The second kNN search always runs, limited by the filters and, when present, the OR
			// clause.
			String prefilter2 = "{!child of='_uuid:*'} " + secondQuery;
			solrQuery.set("prefilter2", prefilter2);
			String vectorQuery2 = "{!knn f=_emb topK=100 preFilter=$prefilter2 v=$vector}";
			solrQuery.set("knn2", vectorQuery2);
			solrQuery.set("vq2", "{!parent which=\"_uuid:*\" score=max v=$knn2}");
			solrQuery.set("pq2", "{!boost b=" + (weightVectorQuery * weightVectorQuery2) + " v=$vq2}");
			shouldQuery = shouldQuery + " should=$pq2";
			
			String parentQuery = getParentQuery(mainQuery, phraseQuery, keywords, weightVectorHigh, weightVectorLow, weightVectorContent);
			if ("high".equals(searchRequest.getPrecision()) && andQuery.length() > 0) {
				parentQuery = parentQuery + " AND (" + getHighAndQuery(queryKeywords, expandedKeywords, true) + ")";
			}
			solrQuery.set("vq", parentQuery);
			
			LOGGER.debug("[{}] Solr parent query: {}", searchRequest.getRequestId(), parentQuery);
			
			// As in the legacy builder, but scaled by weightLegacyQuery. Example: weight 0.3,
			// saturation 1 and parent score 9 give 0.3 × 1.8 = 0.54.
			solrQuery.set("pq", "{!boost b='mul(" + weightLegacyQuery + ",div(2,add(query($vq,0)," + weightLegacySaturation + ")))' v=$vq}");

			shouldQuery = shouldQuery + " should=$pq";

			query = "{!bool" + shouldQuery + "}";

		}
		solrQuery.setQuery(query);
		
		return queryEmbedding;
	}

	private String getNonExcludedQuery(final JSONArray queryKeywords) {
		// Keeps query order and joins with single spaces. Example: cheap (keyword), flights
		// (keyword) and boats (excluded) give "cheap flights".
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < queryKeywords.length(); i++) {
			JSONObject keyword = queryKeywords.getJSONObject(i);
			String word = keyword.getString("text");
			String type = keyword.getString("type"); 
			if (!"excluded".equals(type)) {
				if (sb.length() > 0) {
					sb.append(" ");
				}
				sb.append(word);
			}
		}
		return sb.toString();
	}

	private List<String> getMainWords(final JSONArray queryKeywords) {
		// Duplicates are dropped by exact text, and the first occurrence keeps its place.
		List<String> mainWords = new ArrayList<>();
		for (int i = 0; i < queryKeywords.length(); i++) {
			JSONObject keyword = queryKeywords.getJSONObject(i);
			String word = keyword.getString("text");
			String type = keyword.getString("type");
			if (("entity".equals(type) || "keyword".equals(type) || "number".equals(type)) && !mainWords.contains(word)) {
				mainWords.add(word);
			}
		}
		return mainWords;
	}
	
	private List<String> getEntityWords(final JSONArray queryKeywords) {
		// Same as getMainWords, restricted to entity words.
		List<String> entityWords = new ArrayList<>();
		for (int i = 0; i < queryKeywords.length(); i++) {
			JSONObject keyword = queryKeywords.getJSONObject(i);
			String word = keyword.getString("text");
			String type = keyword.getString("type");
			if ("entity".equals(type) && !entityWords.contains(word)) {
				entityWords.add(word);
			}
		}
		return entityWords;
	}

	private static String getTopType(final JSONArray queryKeywords) {
		// "entity" when any word is an entity; otherwise "topword", which getSubQuery resolves to
		// the best keyword.
		for (int i = 0; i < queryKeywords.length(); i++) {
			JSONObject keyword = queryKeywords.getJSONObject(i);
			if ("entity".equals(keyword.getString("type"))) {
				return "entity";
			}
		}
		return "topword";
	}

	private String getParentQuery(final String mainQuery, final String searchQuery, final JSONObject keywords, final double weightHigh, final double weightLow, final double weightContent) {
		// Builds the parent-document clause: the whole phrase on _text_high, per-word clauses on
		// _text_high and _text_low, and the phrase on _text_content. It is all made conditional on
		// the edismax keyword query and the main query when they are present.
		JSONArray queryKeywords = keywords.getJSONArray("words");
		String noQuotesQuery = Utils.removeQuotes(searchQuery);
		String matchQuery = "\"" + noQuotesQuery + "\"";
		double queryWeight = queryWeight(queryKeywords);
		
		// The full phrase in the high field weighs most. Example: weightHigh 2 and queryWeight 0.8
		// give ^16.
		String parentQuery = "_text_high:(" + matchQuery + ")" + boost(weightHigh * 10 * queryWeight);
		
		String highQuery = getSubQuery(queryKeywords, "_text_high", new String[] { "included", "quoted", "entity", "keyword", "number" }, "OR", true);
		// getSubQuery returns "" or a full field clause, so this length test only rejects empty
		// results.
		if (highQuery.length() > 2) {
			parentQuery = parentQuery + " OR (" + highQuery + ")" + boost(weightHigh);
		}

		String lowQuery = getSubQuery(queryKeywords, "_text_low", new String[] { "included", "quoted", "entity", "keyword", "number" }, "OR", true);
		if (lowQuery.length() > 2) {
			parentQuery = parentQuery + " OR (" + lowQuery + ")" + boost(weightLow);
		}
		
		// Grows with the square of the keyword count, excluded words included. Example: 3 keywords
		// give 0.9, and 5 give 2.5.
		double wPhrase = 0.1 * queryKeywords.length() * queryKeywords.length();
		
		String exactQuery = "\"" + noQuotesQuery + "\"";
		parentQuery = parentQuery + " OR _text_content:(" + exactQuery + ")" + boost(weightContent * wPhrase * queryWeight);
		
		String keywordQuery = buildKeywordQuery("_text_content", queryKeywords);
		if (keywordQuery.length() > 0) {
			// Turns the earlier clauses into optional ranking clauses; only the keyword query is
			// required.
			parentQuery = "+(" + keywordQuery + ")" + boost(weightContent) + " (" + parentQuery + ")";
		}

		if (mainQuery.length() > 0) {
			// The main query's quoted, included and excluded constraints must hold as well.
			parentQuery = "(" + mainQuery + ")" + boost(weightContent) + " AND (" + parentQuery + ")";
		} else {
			parentQuery = "(" + parentQuery + ")";
		}
		return parentQuery;
	
	}

	// Highest weighted keyword, or null if no keyword is a top word
	static JSONObject bestKeyword(final JSONArray queryKeywords) {
		// Considers only "keyword" words. A tie on weight goes to a top word, and null is returned
		// when no word in the whole array is a top word. Example: top entity paris with keywords
		// hotel 0.7 and cheap 0.4 returns hotel.
		JSONObject best = null;
		double bestWeight = -1;
		boolean hasTopWord = false;
		for (int i = 0; i < queryKeywords.length(); i++) {
			JSONObject keyword = queryKeywords.getJSONObject(i);
			hasTopWord = hasTopWord || LanguageModelService.isTopWord(keyword);
			if (!"keyword".equals(keyword.getString("type"))) {
				continue;
			}
			double weight = wordWeight(keyword);
			// wordWeight is at least 0.1, so the first keyword always beats -1; best is therefore
			// non-null before any tie check reads it.
			if (weight > bestWeight || weight == bestWeight && LanguageModelService.isTopWord(keyword) && !LanguageModelService.isTopWord(best)) {
				best = keyword;
				bestWeight = weight;
			}
		}
		return hasTopWord ? best : null;
	}

	private String getFilterQuery(final List<String> filters) {
		// Example: ["type:pdf", "_clientId:\"7\""] gives (type:pdf) AND (_clientId:"7"); empty
		// strings are skipped.
		StringBuilder filterQuery = new StringBuilder();
		for (String filter : filters) {
			if (filter.length() > 0) {
				if (filterQuery.length() > 0) {
					filterQuery.append(" AND ");
				}
				filterQuery.append("(");
				filterQuery.append(filter);
				filterQuery.append(")");
			}
		}
		return filterQuery.toString();
	}

	private String getSubQuery(final JSONArray queryKeywords, final String field, final String[] keywordTypes, final String operator) {
		// Same as the weighted overload, without per-word boosts.
		return getSubQuery(queryKeywords, field, keywordTypes, operator, false);
	}
	
	private String getSubQuery(final JSONArray queryKeywords, final String field, final String[] keywordTypes, final String operator, final boolean weighted) {
		// Emits field:(word synonym …) for each keyword of a requested type, joined by the
		// operator. Words and synonyms already used by an earlier keyword are skipped, and a
		// keyword left with none is omitted. Example: paris with synonym "paris france", OR on
		// _text_content, gives _text_content:(paris "paris france").
		List<String> types = Arrays.asList(keywordTypes);
		
		// When "topword" is requested, the best keyword is included too
		JSONObject bestKeyword = types.contains("topword") ? bestKeyword(queryKeywords) : null;
		
		StringBuilder subQuery = new StringBuilder();
		Set<String> added = new HashSet<>();
		for (int i = 0; i < queryKeywords.length(); i++) {
			JSONObject keyword = queryKeywords.getJSONObject(i);
			String word = keyword.getString("text");
			JSONArray synonyms = keyword.optJSONArray("synonyms");
			String type = keyword.getString("type");
			// An identity comparison is enough because bestKeyword returns an object taken from
			// this same array.
			if (types.contains(type) || keyword == bestKeyword) {
				StringBuilder words = new StringBuilder();
				addQueryWord(words, word, added);
				if (synonyms != null) {
					for (Object object : synonyms) {
						addQueryWord(words, (String)object, added);
					}
				}
				if (words.length() != 0) {
					if (subQuery.length() > 0) {
						subQuery.append(" ");
						subQuery.append(operator);
						subQuery.append(" ");
					}
					subQuery.append(field);
					subQuery.append(":(");
					subQuery.append(words);
					subQuery.append(")");
					if (weighted) {
						// Weighted clauses carry the keyword's own weight as a boost; weight 1
						// adds no boost.
						subQuery.append(boost(wordWeight(keyword)));
					}
				}
			}
		}
		return subQuery.toString();
	}

	private String getHighAndQuery(final JSONArray queryKeywords, final JSONArray expandedKeywords, final boolean weighted) {
		// All main word types are ANDed. An expansion adds an alternative AND group, so the
		// original words and the expanded words each form one way to match.
		String[] types = new String[] { "entity", "topword", "keyword", "number" };
		String andQuery = getSubQuery(queryKeywords, "_text_content", types, "AND", weighted);
		if (expandedKeywords != null) {
			String expandedKeywordsQuery = getSubQuery(expandedKeywords, "_text_content", types, "AND", weighted);
			if (expandedKeywordsQuery.length() > 0) {
				if (andQuery.length() > 0) {
					andQuery = "(" + andQuery + ") OR (" + expandedKeywordsQuery + ")";
				} else {
					andQuery = expandedKeywordsQuery;
				}
			}
		}
		return andQuery;
	}

	// Add word or phrase to query words if not already added
	private void addQueryWord(final StringBuilder words, final String text, final Set<String> added) {
		
		// Bare AND, OR and NOT are lowercased so Lucene reads them as words, not operators.
		String word = text.trim();
		
		if ("AND".equals(word) || "OR".equals(word) || "NOT".equals(word)) {
			word = word.toLowerCase();
		} else if (word.contains(" ")) {
			// Multi-word text becomes a quoted phrase; for example New York becomes "New York".
			word = "\"" + Utils.removeQuotes(word) + "\"";
		}
		
		// Empty words are dropped; the shared set keeps a word from appearing twice across one
		// sub-query.
		if (word.isEmpty() || !added.add(word)) {
			return;
		}
		
		if (words.length() > 0) {
			words.append(" ");
		}
		
		words.append(word);
	}

	private String getSpanQuery(final JSONArray queryKeywords) {
		// Builds an edismax query over the main word types with mm=60%. Example: 5 words need 3
		// matches, since the percentage rounds down.
		StringBuilder subQuery = new StringBuilder();		
		for (int i = 0; i < queryKeywords.length(); i++) {
			JSONObject keyword = queryKeywords.getJSONObject(i);
			String word = keyword.getString("text");
			String type = keyword.getString("type");
			if ("entity".equals(type) || "topword".equals(type) || "keyword".equals(type) || "number".equals(type)) {
				subQuery.append(" ");
				subQuery.append(word);
			}
		}
		if (subQuery.length() == 0) {
			return "";
		}
		return "{!edismax qf=_text_content mm=60%}" + subQuery.toString();
	}
	
	// For flat results, search the chunks in batches of document ids
	@Override
	public Map<String, List<SolrDocument>> searchChunks(final String requestId, final String collections, final String queryEmbedding, final SolrDocumentList solrDocuments, final int chunksMax) throws SolrServerException, IOException {
		// Chunks arrive in Solr's relevance order and are grouped by parent id in that order,
		// which is the ranking sortChunks truncates by.
		Map<String, List<SolrDocument>> chunkMap = new HashMap<>();
		for (int from = 0; from < solrDocuments.size(); from += IDS_BATCH_SIZE) {
			List<SolrDocument> batch = solrDocuments.subList(from, Math.min(from + IDS_BATCH_SIZE, solrDocuments.size()));
			for (SolrDocument chunkDocument : searchChunkBatch(requestId, collections, queryEmbedding, batch)) {
				chunkMap.computeIfAbsent(chunkDocumentId(chunkDocument), k -> new ArrayList<>()).add(chunkDocument);
			}
		}
		sortChunks(chunkMap, chunksMax);
		return chunkMap;
	}
	
	private SolrDocumentList searchChunkBatch(final String requestId, final String collections, final String queryEmbedding, final List<SolrDocument> solrDocuments) throws SolrServerException, IOException {
		// Finds chunks for a batch of parents: each parent's first chunk with a constant score of
		// 1.0, plus, when an embedding exists, chunks of these parents whose vector similarity
		// reaches searchScoreChunksMin.
		StringBuilder sbIds = new StringBuilder();
		StringBuilder sbFirstIds = new StringBuilder();
		for (SolrDocument solrDocument : solrDocuments) {
			String id = (String)solrDocument.getFieldValue("_id");
			if (sbIds.length() > 0) {
				sbIds.append(" ");
				sbFirstIds.append(" ");
			}
			sbIds.append(quoteId(id));
			sbFirstIds.append(quoteId(firstChunkId(id)));
		}
		 	
		LOGGER.debug("[{}] Searching chunks for ids: ({})", requestId, sbIds);

		SolrQuery solrQuery = new SolrQuery();
		solrQuery.set("fl", "_root_,_id,_text");
		
		// ^=1.0 gives every first chunk the same constant score, whatever its text.
		String firstQuery = "{!lucene}_id:(" + sbFirstIds + ")^=1.0";
		
		if (queryEmbedding == null || queryEmbedding.isEmpty()) {
			solrQuery.set("q", firstQuery);
		} else {			
			String vectorSimilarityQuery = "{!vectorSimilarity f=_emb minReturn=" + searchScoreChunksMin + " preFilter=$knnPreFilter v=$knnEmb}";
			solrQuery.set("q", "{!bool should=$vectorQuery should=$firstQuery}");
			solrQuery.set("vectorQuery", vectorSimilarityQuery);
			solrQuery.set("firstQuery", firstQuery);
			// Restricts vector candidates to chunks whose _root_ is one of the batch's parents.
			solrQuery.set("knnPreFilter", "_root_:(" + sbIds + ")");
			solrQuery.set("knnEmb", queryEmbedding);
		}
		
		// The limit applies to the whole batch, not per parent. Example: searchResultsTopK 20 and
		// 10 parents give 30 rows, room for 20 similar chunks plus one first chunk each.
		solrQuery.set("rows", searchResultsTopK + solrDocuments.size());		
		
		LOGGER.debug("[{}] Final chunk query: {}", requestId, solrQuery);

		QueryResponse response = solrService.getSolrClient().query(collections, solrQuery, SolrRequest.METHOD.POST);
		SolrDocumentList chunkDocuments = response.getResults();
		LOGGER.debug("[{}] Found {} chunks in collections: {} Search took {} ms", requestId, chunkDocuments.getNumFound(), collections, response.getQTime());
		
		return chunkDocuments;
	}
	
	private static String quoteId(final String id) {
		// The backslash is escaped first, so the backslashes added for quotes are not doubled.
		// Example: a"b\c becomes "a\"b\\c".
		return "\"" + id.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
	
	// Id of the first chunk of document [id]
	private static String firstChunkId(final String id) {
		// Example: doc-123 gives doc-123/_embs#0.
		return id + "/_embs#0";
	}
	
	// Parent document id of a chunk, e.g. doc-123/_embs#3 -> doc-123
	private static String chunkDocumentId(final SolrDocument chunk) {
		String id = String.valueOf(chunk.getFieldValue("_id"));
		int i = id.lastIndexOf("/_embs#");
		// Ids without the marker, or starting with it, fall back to _root_, which searchChunkBatch
		// fetches for this case.
		return i > 0 ? id.substring(0, i) : (String)chunk.getFieldValue("_root_");
	}
		
	// Retains the [chunksMax] top-ranked chunks per document, put back in document order
	private void sortChunks(final Map<String, List<SolrDocument>> chunkMap, final int chunksMax) {
		// At least one chunk is kept even when chunksMax is 0 or negative.
		int keep = Math.max(1, chunksMax);
		for (Map.Entry<String, List<SolrDocument>> entry : chunkMap.entrySet()) {
			List<SolrDocument> chunks = entry.getValue();
			if (chunks.size() > keep) {
				// The sublist is copied, not kept as a view of the longer list.
				chunks = new ArrayList<>(chunks.subList(0, keep));
				entry.setValue(chunks);
			}
			for (SolrDocument chunk : chunks) {
				chunk.setField("_chunk_number", chunkNumber(chunk));
			}
			// Example: relevance order #7, #2, #9 with 2 kept becomes #7, #2, then #2, #7 in
			// document order.
			chunks.sort(Comparator.comparingInt(c -> (Integer)c.getFieldValue("_chunk_number")));
		}
	}
	
	// Chunk number from an id like doc-123/_embs#3; chunks without a number sort last
	private static int chunkNumber(final SolrDocument chunk) {
		String id = String.valueOf(chunk.getFieldValue("_id"));
		String prefix = "/_embs#";
		int i = id.lastIndexOf(prefix);
		if (i < 0) {
			// Integer.MAX_VALUE pushes chunks with no marker, or a suffix that is not a number,
			// after all numbered chunks.
			return Integer.MAX_VALUE;
		}
		try {
			return Integer.parseInt(id.substring(i + prefix.length()));
		} catch (NumberFormatException e) {
			return Integer.MAX_VALUE;
		}
	}


	// Chunks are not searched for grouped results
	public Map<String, List<SolrDocument>> searchChunks(final String requestId, final String collections, final String queryEmbedding, final GroupResponse groupResponse, final int chunksMax) throws SolrServerException, IOException {
		// Returning null makes the grouped path in sandiSearch skip chunk attachment.
		return null;
	}

	protected void setPagination(final String requestId, final SearchRequest searchRequest, final SolrQuery solrQuery) {
		// Rows can differ from the page size. Example: page 2, page size 10 and rows 25 give start
		// 10 and 25 rows.
		int start = (searchRequest.getPageNumber() - 1) * searchRequest.getPageSize();		
		int rows = rows(searchRequest);		
		solrQuery.setStart(start);
		solrQuery.setRows(rows);
		LOGGER.debug("[{}] Search pagination: start={}, rows={}", requestId, start, rows);
	}

	protected void setFields(final String requestId, final SearchRequest searchRequest, final SolrQuery solrQuery) {
		
		// The list is stored on the request, so processSearchResults later trims the helper fields
		// added here.
		List<String> queryFieldList = Utils.stringToList(searchRequest.getResultFields(), false);
		searchRequest.setFieldList(queryFieldList);
		
		List<String> fieldList = new ArrayList<>();
		
		// Add result fields
		if (queryFieldList != null) {
			fieldList.addAll(queryFieldList);
		}
		
		// No requested fields means only _id; any "*" collapses the list to "*" alone.
		if (fieldList.size() == 0) {
			fieldList = new ArrayList<>();
			fieldList.add("_id");
		} else if (fieldList.contains("*")) {
			fieldList = new ArrayList<>();
			fieldList.add("*");
		}
		
		// Add the score field
		if (!fieldList.contains("score")) {
			fieldList.add("score");
		}
		
		// Whether chunks are needed for the results
		boolean needChunks = searchRequest.isRerank() || fieldList.contains("_chunks") || fieldList.contains("*") || (searchRequest.isRag() && searchRequest.getPageNumber() == 1);  		
		
		// Add other fields required for chunks, those are not added in the final response fields list
		if (needChunks) {
			
			if (!fieldList.contains("_root_")) {
				fieldList.add("_root_");
			}
			
			if (!fieldList.contains("_id")) {
				fieldList.add("_id");
			}
			
			searchRequest.setNeedChunks(true);
		}
		
		solrQuery.set("fl", Utils.listToString(fieldList));
		
		LOGGER.debug("[{}] Search result fields: {}", requestId, fieldList);
	}

	protected void setFilters(final SearchRequest searchRequest, final SolrQuery solrQuery) {

		// Each filter becomes its own fq clause.
		List<String> filters = searchRequest.getFilterList(); 
		if (filters != null) {
			for (String filter : filters) {
				solrQuery.addFilterQuery(filter);
				LOGGER.debug("[{}] Added filter: {}", searchRequest.getRequestId(), filter);
			}
		}
	}
	
	// Search collections
	public String getCollections(SearchRequest searchRequest, List<String> collectionList, List<String> clientIds) throws ClientException {
		// Explicit collections win. Otherwise each listed client's collection is added once, and
		// an unknown client id throws ClientException. Example: clients a and b sharing "docs"
		// give "docs". With neither, the request client's own collection is used.
		if (collectionList == null) {
			collectionList = new ArrayList<>();
		}
		if (collectionList.size() == 0 && clientIds != null) {
			// If no collections are specified search all provided clients 
			for (String clientId : clientIds) {
				Client client = clientService.getClient(clientId);
				if (client == null) {
					throw new ClientException("Unknown client " + clientId);
				}
				String collection = client.getCollection();
				if (!collectionList.contains(collection)) {
					collectionList.add(collection);
				}
			}
		}
		
		if (collectionList.size() == 0) {
			// If no collections are specified use the client own collection 
			collectionList.add(searchRequest.getClient().getCollection());
		}

		// Convert to comma separated list
		StringBuilder sb = new StringBuilder();
		// The comma-joined list lets a single Solr request span several collections.
		for (String collection : collectionList) {
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(collection);
		}
		return sb.toString();
	}
	
	// Search filters
	public List<String> getFilters(SearchRequest searchRequest, String filterQuery, List<String> clientIds) {
		List<String> filters = new ArrayList<>();

		// A blank filter query is ignored.
		if (filterQuery != null && filterQuery.trim().length() > 0) {
			filters.add(filterQuery);
		}

		if (clientIds == null || clientIds.size() == 0) {
			// Without listed clients, the search is limited to the request's own client id, quoted
			// like any other value.
			filters.add("_clientId:" + quoteId(String.valueOf(searchRequest.getClientId())));  // Restrict search to current client
		} else {
			StringBuilder sb = new StringBuilder();
			for (String clientId : clientIds) {
				if (sb.length() > 0) {
					sb.append(" ");
				}
				// Example: clients 3 and 8 give _clientId:("3" "8"); the standard parser's default
				// OR operator matches either.
				sb.append(quoteId(clientId));
			}
			if (sb.length() > 0) {
				filters.add("_clientId:(" + sb.toString() + ")");  // Restrict search to supplied clients
			}
		}
	
		return filters;
	}
	
	protected void setSorting(String requestId, SearchRequest searchRequest, SolrQuery solrQuery) throws SearchException {
		
    	// Each comma-separated entry is "field" or "field order", added in the given order. score
    	// defaults to desc and any other field to asc. Example: "date, score" sorts by date asc,
    	// then score desc; "date desc x" throws SearchException.
    	String fields = searchRequest.getSortFields();
    	if (fields != null) {
    		
    		fields = StringUtil.cleanSpaces(fields);
    		
    		List<String> fieldList = Utils.stringToList(fields, false);
    		
    		for (String sortField : fieldList) {    			
    			String[] array = sortField.split(" ");
    			
    			String field;
    			String order;
    			
				if (array.length == 1) {
					field = array[0];
					if ("score".equals(field)) {
						order = "desc"; // By default score is sorted desc
					} else {
						order = "asc"; // The rest of the fields are sorted asc
					}
				} else if (array.length == 2) {
					field = array[0];
					order = array[1];
				} else {
					throw new SearchException("Invalid sorting parameter");
				}
	    		
				if ("asc".equals(order)) {
		        	solrQuery.addSort(field, SolrQuery.ORDER.asc);
				} else if ("desc".equals(order)) {
		        	solrQuery.addSort(field, SolrQuery.ORDER.desc);
				} else {
					throw new SearchException("Invalid sort order parameter");
				}
    		}
        }

	}
	
	protected void setFacets(final String requestId, final SearchRequest searchRequest, final SolrQuery solrQuery) throws SearchException {
		
		// Return facets
		// Solr JSON facet API format: {"category": {"type": "terms", "field": "cat", "limit": 10}}
		
		if (searchRequest.getFacetFields() == null) {
			// Raw JSON in braces is passed through unchanged. Otherwise each comma-separated entry
			// is "field" or "field limit" and becomes a terms facet keyed by the field name.
			// Example: "cat 5, brand" gives
			// {"cat":{"type":"terms","field":"cat","limit":5},"brand":{"type":"terms","field":"brand"}}.
			return;
		}
		
		JSONObject jsonFacet;
		String fields = searchRequest.getFacetFields();
		
		if (fields.startsWith("{") && fields.endsWith("}")) {
						
			// Malformed JSON makes the org.json parser throw, and search() wraps that into a
			// SearchException.
			jsonFacet = new JSONObject(fields);
			
		} else {
			
			jsonFacet = new JSONObject();
			
    		List<String> fieldList = Utils.stringToList(fields, false);
    		
    		for (String facetField : fieldList) {    			
    			String[] array = facetField.split(" ");
    			
    			String field;
    			int limit;
    			
				if (array.length == 1) {
					field = array[0];
					limit = -1;
				} else if (array.length == 2) {
					field = array[0];
					try {
						limit = Integer.parseInt(array[1]);
					} catch (NumberFormatException e) {
						throw new SearchException("Invalid facet limit parameter");
					}
				} else {
					throw new SearchException("Invalid facet parameter");
				}

				JSONObject facet = new JSONObject(); 
				facet.put("type", "terms");
				facet.put("field", field);
				// A negative limit is left out, so Solr's default facet limit applies.
				if (limit >= 0) {
					facet.put("limit", limit);
				}
				
				jsonFacet.put(field, facet);
    		}
		}
		solrQuery.set("json.facet", jsonFacet.toString());
	}
	
	protected void setGroups(final String requestId, final SearchRequest searchRequest, final SolrQuery solrQuery) {
        // Group results
        if (searchRequest.getGroupFields() != null) {
            // Each field becomes a repeated group.field parameter; group.ngroups asks Solr to
            // count the distinct groups.
            List<String> fieldList = 
                Utils.stringToList(searchRequest.getGroupFields(), false);
            if (fieldList.size() > 0) {
                solrQuery.set("group", "true");
                for (String field : fieldList) {
                    solrQuery.add("group.field", field);
                }
                // Collapse adds group.main, which asks Solr for the grouped documents as a single
                // flat list.
                if (searchRequest.isCollapse()) {
                    solrQuery.add("group.main", "true");
                }
                solrQuery.add("group.ngroups", "true");
                LOGGER.debug("[{}] Group results by: {}", requestId, searchRequest.getGroupFields());
            }
        }
	}
		
	protected void setHighlight(final String requestId, final SearchRequest searchRequest, final SolrQuery solrQuery) {
        // Highlight
        if (searchRequest.getHighlightFields() != null) {
            String highlightFields = searchRequest.getHighlightFields();
            String highlightTags = searchRequest.getHighlightTags();
            LOGGER.debug("[{}] Highlighting fields: {}", requestId, highlightFields);
            // Uses Solr's unified highlighter with the simple formatter.
            solrQuery.set("hl", true);
            solrQuery.set("hl.fl", highlightFields);
            solrQuery.set("hl.method", "unified");
    		solrQuery.set("hl.formatter", "simple");
            if (highlightTags != null) {
            	// Tags apply only as exactly two comma-separated values, for example "<b>,</b>";
            	// any other count keeps Solr's default tags.
            	String[] tags = highlightTags.split(",");
            	if (tags.length == 2) {
            		solrQuery.set("hl.tag.pre", tags[0]);
            		solrQuery.set("hl.tag.post", tags[1]);
            	}
            }
            // _id field needed to join results with highlights
    		// Add id field to result fields if needed       
    		String fields = solrQuery.get("fl");
    		List<String> fieldList;
    		if (fields != null) {
    			fieldList = Arrays.asList(fields.split(","));
    		} else {
    			fieldList = Collections.emptyList();
    		}
    		
    		// Without _id the highlight map could not be matched to result documents.
    		if (!fieldList.contains("_id") && !fieldList.contains("*")) {
    			solrQuery.set("fl", fields != null ? fields + ",_id" : "_id");
    		}
        }	
	}
    
	private void addTextToSearchResults(final SearchRequest searchRequest, final List<SearchResult> searchResults, final Map<String, List<SolrDocument>> chunkMap) {

		List<String> fieldList = searchRequest.getFieldList();
		// _chunks is written into the document only when requested or when "*" is requested;
		// TextChunk objects are attached in every case.
		boolean addChunks = fieldList != null && (fieldList.contains("_chunks") || fieldList.contains("*"));
		
		for (SearchResult searchResult : searchResults) {
			// Results without chunks are left untouched.
			List<SolrDocument> chunkList = chunkMap.get(searchResult.getId());
			if (chunkList == null) {
				continue;
			}
			
			List<TextChunk> chunks = new ArrayList<>(chunkList.size());
			List<String> texts = new ArrayList<>(chunkList.size());
			for (SolrDocument solrChunk : chunkList) {
				// Only the first _text value is used, and chunks without text are skipped.
				Object text = solrChunk.getFirstValue("_text");
				if (text != null) {
					TextChunk textChunk = new TextChunk();
					textChunk.setText(text.toString());
					chunks.add(textChunk);
					texts.add(text.toString());
				}
			}

			searchResult.setChunks(chunks);
			
			if (addChunks) {
				searchResult.getSolrDocument().setField("_chunks", texts);
			}
		}
	}

	// Lower limits of keyword weights, so the weakest keyword still matters
	static final double MIN_WEIGHT = 0.1;

	// Boost factor of the window and pair combination clauses
	private static final double COMBINATION_KEYWORD_WEIGHT = 2.0; 

	// Slop added to the word count for phrase queries to allow for small differences in the order of the words
	private static final int SLOP_INCREMENT = 1; 

	// Edismax query of the unique main words; the top word and the words of the
	// required entity are mandatory, the other words are optional and help ranking.
	public static String buildKeywordQuery(final String field, final JSONArray queryKeywords) {

		// Gather unique main words in query order
		
		List<JSONObject> words = new ArrayList<>();
		// Quote-stripped texts dedupe the words. The first top word among the main types, plus
		// every word sharing the required entity key, gets a "+"; the rest stay optional. Example:
		// top entity paris (entity index 0) with hotel 0.8 and cheap 0.4 gives v='+"paris"
		// "hotel"^0.8 "cheap"^0.4'.
		Set<String> texts = new HashSet<>();

		JSONObject top = null;
		for (int i = 0; i < queryKeywords.length(); i++) {
			JSONObject keyword = queryKeywords.getJSONObject(i);
			if (!MAIN_TYPES.contains(keyword.getString("type"))) {
				continue;
			}
			if (top == null && LanguageModelService.isTopWord(keyword)) {
				top = keyword;
			}
			if (texts.add(Utils.removeQuotes(keyword.getString("text")))) {
				words.add(keyword);
			}
		}
		if (words.isEmpty()) {
			return "";
		}

		// The top word and the words of the required entity are required.
		// All other words are optional.
		
		Set<String> required = new HashSet<>();
		if (top != null) {
			required.add(Utils.removeQuotes(top.getString("text")));
		}
		String entity = requiredEntity(words, top);
		for (JSONObject word : words) {
			if (entity != null && entity.equals(entityKey(word))) {
				required.add(Utils.removeQuotes(word.getString("text")));
			}
		}
		
		List<String> queryWords = new ArrayList<>();
		for (JSONObject word : words) {
			String text = Utils.removeQuotes(word.getString("text"));
			queryWords.add((required.contains(text) ? "+" : "") + "\"" + text + "\"" + boost(wordWeight(word)));
		}
		
		// mm=-50% lets up to half of the optional words be missing
		String value = String.join(" ", queryWords).replace("\\", "\\\\").replace("'", "\\'");
		return String.format("{!edismax qf=%s mm=-50%% v='%s'}", field, value);
	}
	
	// Entity grouping key of a word: its entity index, or the text of an entity word;
	// null for numbers and other words
	private static String entityKey(final JSONObject word) {
		// Words of one multi-word entity share the key "entity:i". An entity word without an index
		// is keyed by its own text, while numbers and other words get null.
		String type = word.getString("type");
		if ("number".equals(type)) {
			return null;
		}
		int index = LanguageModelService.entityIndex(word);
		if (index >= 0) {
			return "entity:" + index;
		}
		return "entity".equals(type) ? "text:" + Utils.removeQuotes(word.getString("text")) : null;
	}
	
	// Entity required in a good match: the top-word entity when it is an entity,
	// else the most important entity word, else none (all optional)
	static String requiredEntity(final List<JSONObject> words, final JSONObject top) {
		// Without a top-word entity, the key with the highest word weight wins. Weights are
		// combined per key by maximum, and ties go to the key seen first. Returns null when no
		// word has an entity key.
		String topEntity = top == null ? null : entityKey(top);
		if (topEntity != null) {
			return topEntity;
		}
		Map<String, Double> weights = new LinkedHashMap<>();
		for (JSONObject word : words) {
			String key = entityKey(word);
			if (key != null) {
				weights.merge(key, wordWeight(word), Math::max);
			}
		}
		String best = null;
		double bestWeight = -1;
		for (Map.Entry<String, Double> entry : weights.entrySet()) {
			if (entry.getValue() > bestWeight) {
				best = entry.getKey();
				bestWeight = entry.getValue();
			}
		}
		return best;
	}
	
	// Alternative keyword query: each top-type, included or quoted word is ANDed with the other words
	public static String buildAlternativeKeywordQuery(final String field, final JSONArray queryKeywords) {
		// Example with entities paris and louvre plus keyword ticket: (field:("paris") AND
		// (field:("louvre" "ticket" ))) OR (field:("louvre") AND (field:("paris" "ticket" ))).
		List<String> queryWords = new ArrayList<>();
		for (int i = 0; i < queryKeywords.length(); i++) {
			JSONObject keyword = queryKeywords.getJSONObject(i);
			String word = keyword.getString("text");
			String type = keyword.getString("type");
			if ("entity".equals(type) || "topword".equals(type) || "keyword".equals(type) || "number".equals(type) || "included".equals(type) || "quoted".equals(type)) {
				queryWords.add("\"" + word + "\"");
			}
		}
		
		// No words give "", one word a single clause, and two words a plain AND of both.
		if (queryWords.size() < 1) {
			return "";
		}

		if (queryWords.size() == 1) {
			return String.format("%s:(%s)", field, queryWords.get(0));
		}

		if (queryWords.size() == 2) {
			String phrase = String.join(" AND ", queryWords);
			return String.format("%s:(%s)", field, phrase);
		}
		
		// Get distinct entities or topword
		
		List<String> queryEntities = new ArrayList<>();
		String topType = getTopType(queryKeywords);
		for (int i = 0; i < queryKeywords.length(); i++) {
			JSONObject keyword = queryKeywords.getJSONObject(i);
			String word = keyword.getString("text");
			String type = keyword.getString("type");
			// Only the top type, which is entity when any exists, plus included and quoted words
			// serve as anchors; each anchor text is used once.
			if ((topType.equals(type) || "included".equals(type) || "quoted".equals(type)) && !queryEntities.contains("\"" + word + "\"")) {
				queryEntities.add("\"" + word + "\"");
			}
		}

		StringBuilder sb = new StringBuilder();
		sb.append("(");

		for (String entity : queryEntities) {
			if (sb.length() > 1) {
				sb.append(") OR (");
			}
			sb.append(field);			
			sb.append(":(");
			sb.append(entity);
			sb.append(") AND (");
			sb.append(field);
			sb.append(":(");
			for (String word : queryWords) {
				// The anchor is left out of its own optional list by a case-insensitive match on
				// its quoted text.
				if (!word.equalsIgnoreCase(entity)) {
					sb.append(word);
					sb.append(" ");
				}
			}
			sb.append("))");
		}

		sb.append(")");
		return sb.toString();
	}
	
	// Combination queries of the search query keywords: phrase clauses, proximity
	// clauses for word windows, and a clause pairing the top word with entity units
	public static List<String> buildCombinationQueries(final String field, final JSONObject keywords, final double weightContent) {		
		
		// One set is shared by all three builders, so a text already emitted as a phrase is not
		// repeated as a window or pair clause. The earlier builders take precedence.
		Set<String> added = new HashSet<>();
		
		// Exact phrases, boosted by the weights of the phrases themselves
		List<String> clauses = new ArrayList<>(buildPhraseQueries(field, keywords, weightContent, added));

		// Word window combinations for lucene proximity
		clauses.addAll(buildWindowQueries(field, keywords, weightContent, added));
		
		// Top word pair combinations
		String pairQuery = buildPairQuery(field, keywords, weightContent, added);
		if (!pairQuery.isEmpty()) {
			clauses.add(pairQuery);
		}
		
		return clauses;
	}
	
	// Exact phrase clauses for the query phrases with a positive weight and for the
	// entities that span more than one word, at least one of them a main word.
	// Phrase weight is boosted by the weight of the phrase itself
	static List<String> buildPhraseQueries(final String field, final JSONObject keywords, final double weightContent, final Set<String> added) {
		// Phrases from the "phrases" array and multi-word entities containing a main word both
		// qualify. Empty texts, non-positive weights and repeats (compared in lowercase) are
		// skipped. Example: "new york" with weight 0.6 and weightContent 2 gives (field:"new
		// york")^1.2.
		List<String> texts = new ArrayList<>();
		List<Double> weights = new ArrayList<>();
		
		JSONArray phrases = keywords.optJSONArray("phrases");
		for (int p = 0; phrases != null && p < phrases.length(); p++) {
			JSONObject phrase = phrases.optJSONObject(p);
			if (phrase != null) {
				texts.add(phrase.optString("text", ""));
				weights.add(phrase.optDouble("weight", 0));
			}
		}
		
		JSONArray words = keywords.getJSONArray("words");
		
    	JSONArray entities = keywords.optJSONArray("entities");
		for (int e = 0; entities != null && e < entities.length(); e++) {
			JSONObject entity = entities.optJSONObject(e);
			int count = 0;
			boolean holdsMain = false;
			for (int i = 0; i < words.length(); i++) {
				JSONObject word = words.getJSONObject(i);
				// Counts how many words of this entity appear and whether any of them is a main
				// type; single-word entities are left to the keyword query.
				if (LanguageModelService.entityIndex(word) == e) {
					count++;
					holdsMain = holdsMain || MAIN_TYPES.contains(word.getString("type"));
				}
			}
			if (entity != null && count > 1 && holdsMain) {
				texts.add(entity.optString("text", ""));
				weights.add(entity.optDouble("weight", 0));
			}
		}

		// Build clause for each unique phrase.
		
		List<String> clauses = new ArrayList<>();
		for (int i = 0; i < texts.size(); i++) {
			String text = Utils.removeQuotes(texts.get(i)).trim();
			double weight = weights.get(i);
			if (text.isEmpty() || weight <= 0 || !added.add(text.toLowerCase())) {
				continue;
			}
			
			clauses.add(String.format("(%s:\"%s\")%s", field, escapePhrase(text), boost(weightContent * Math.max(MIN_WEIGHT, weight))));
		}
		return clauses;
	}

	// Keyword types that count as main words
	private static final Set<String> MAIN_TYPES = Set.of("entity", "keyword", "number", "included", "quoted");
	
	// One proximity clause per window of entity units of the main words,
	// boosted by the highest word weight in the window
	static List<String> buildWindowQueries(final String field, final JSONObject keywords, final double weightContent, final Set<String> added) {
		// Fewer than two entity units leaves no combination to build.
		List<String> clauses = new ArrayList<>();

		List<JSONObject> words = mainWords(keywords.getJSONArray("words"));

		List<int[]> units = LanguageModelService.entityUnits(words);
		if (units.size() < 2) {
			return clauses;
		}

		for (int[] window : LanguageModelService.chunkWindows(units.size())) {
			// A window names its first and last unit, so the clause spans the words from the first
			// unit's start to the last unit's end. Example: "eiffel tower tickets" with top weight
			// 0.8 and weightContent 1 gives (field:"eiffel tower tickets"~4)^1.6.
			List<JSONObject> parts = words.subList(units.get(window[0])[0], units.get(window[1])[1] + 1);

			String text = combinationText(parts);
			if (!added.add(text.toLowerCase())) {
				continue; // already added
			}

			double weight = 0;
			for (JSONObject part : parts) {
				weight = Math.max(weight, wordWeight(part));
			}

			clauses.add(String.format("(%s:\"%s\"~%d)%s", field, escapePhrase(text), slop(text), boost(weightContent * COMBINATION_KEYWORD_WEIGHT * weight)));
		}
		return clauses;
	}

	// Proximity clauses pairing the top word with each entity unit that does not
	// contain it. Several pairs are combined with maxscore and a tie breaker.
	static String buildPairQuery(final String field, final JSONObject keywords, final double weightContent, final Set<String> added) {
		// The top word is searched in all keywords; its position is then looked up among the main
		// words, and a top word outside the main words gives "".
		JSONArray queryKeywords = keywords.getJSONArray("words");
		List<JSONObject> words = mainWords(queryKeywords);

		// Text of the first top word
		String topText = null;
		for (int i = 0; i < queryKeywords.length() && topText == null; i++) {
			if (LanguageModelService.isTopWord(queryKeywords.getJSONObject(i))) {
				topText = Utils.removeQuotes(queryKeywords.getJSONObject(i).getString("text")).trim();
			}
		}
		
		// Position of the top word in the main words
		int top = -1;
		for (int i = 0; i < words.size() && top < 0 && topText != null; i++) {
			if (topText.equals(Utils.removeQuotes(words.get(i).getString("text")).trim())) {
				top = i;
			}
		}
		if (top < 0) {
			return "";
		}

		List<String> pairs = new ArrayList<>();
		List<Double> weights = new ArrayList<>();
		for (int[] unit : LanguageModelService.entityUnits(words)) {
			// Units whose first word has no entity index are not entities and are skipped.
			if (LanguageModelService.entityIndex(words.get(unit[0])) < 0) {
				continue;
			}
			if (unit[0] <= top && top <= unit[1]) {
				continue; // the unit holds the top word itself
			}
			List<JSONObject> parts = new ArrayList<>();
			double weight = 0;
			for (int i = unit[0]; i <= unit[1]; i++) {
				parts.add(words.get(i));
				weight = Math.max(weight, wordWeight(words.get(i)));
			}
			// The top word goes before or after the unit, following query order. Example: tickets
			// after unit "eiffel tower" gives "eiffel tower tickets"~4. Each pair's weight is the
			// top word's weight times the unit's highest weight.
			parts.add(top < unit[0] ? 0 : parts.size(), words.get(top));
			String text = combinationText(parts);
			if (added.add(text.toLowerCase())) {
				pairs.add(String.format("%s:\"%s\"~%d", field, escapePhrase(text), slop(text)));
				weights.add(wordWeight(words.get(top)) * weight);
			}
		}
		if (pairs.isEmpty()) {
			return "";
		}
		if (pairs.size() == 1) {
			// A single pair is simple: plain phrase clause with the content boost
			return "(" + pairs.get(0) + ")" + boost(weightContent * COMBINATION_KEYWORD_WEIGHT * weights.get(0));
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < pairs.size(); i++) {
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(pairs.get(i)).append(boost(weights.get(i)));
		}
		String value = sb.toString().replace("\\", "\\\\").replace("'", "\\'");
		// maxscore scores a document by its best pair plus 0.1 times the other matching pairs. The
		// outer boost applies weightContent × 2 to the whole clause.
		return "({!maxscore tie=0.1 v='" + value + "'})" + boost(weightContent * COMBINATION_KEYWORD_WEIGHT);
	}
	
	private static List<JSONObject> mainWords(final JSONArray queryKeywords) {
		// Like getMainWords, but over all main types, with quote-stripped text, dropping empty
		// texts and returning the keyword objects.
		List<JSONObject> words = new ArrayList<>();
		Set<String> texts = new HashSet<>();
		for (int i = 0; i < queryKeywords.length(); i++) {
			JSONObject keyword = queryKeywords.getJSONObject(i);
			String type = keyword.getString("type");
			String text = Utils.removeQuotes(keyword.getString("text")).trim();
			if (MAIN_TYPES.contains(type) && !text.isEmpty() && texts.add(text)) {
				words.add(keyword);
			}
		}
		return words;
	}
	
	// Combination text joined with single spaces (quotes would break lucene phrases)
	private static String combinationText(final List<JSONObject> words) {
		// Example: words "Eiffel" and "tower" give "Eiffel tower".
		List<String> parts = new ArrayList<>();
		for (JSONObject word : words) {
			parts.add(Utils.removeQuotes(word.getString("text")).trim());
		}
		return String.join(" ", parts);
	}
	
	// Slop for a proximity clause of [text]: its word count plus SLOP_INCREMENT, 1 for empty text
	static int slop(final String text) {
		String trimmed = text.trim();
		// Example: "eiffel tower" gives 2 + 1 = 3, and an empty text gives 1.
		return trimmed.isEmpty() ? 1 : trimmed.split("\\s+").length + SLOP_INCREMENT;
	}
		
	private static String escapePhrase(final String text) {
		// Escapes backslashes before quotes, so the text can sit inside a double-quoted Lucene
		// phrase.
		return text.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	// Highest weight of the non-excluded keywords, 1 when there is none
	public static double queryWeight(final JSONArray queryKeywords) {
		// Excluded words are ignored. Example: weights 0.4 and 0.9 plus an excluded 1.5 give 0.9.
		// Since wordWeight is at least 0.1, 1 is returned only when no word is left.
		double weight = 0;
		for (int i = 0; i < queryKeywords.length(); i++) {
			JSONObject keyword = queryKeywords.getJSONObject(i);
			if (!"excluded".equals(keyword.getString("type"))) {
				weight = Math.max(weight, wordWeight(keyword));
			}
		}
		return weight > 0 ? weight: 1;
	}
	
	public static double wordWeight(final JSONObject keyword) {
		// A missing weight means 1; a present weight is floored at MIN_WEIGHT, so 0.02 becomes
		// 0.1.
		if (!keyword.has("weight")) {
			return 1.0;
		}
		return Math.max(MIN_WEIGHT, keyword.optDouble("weight", 1));
	}
	
	// "^weight" solr boost with at most two decimals, empty for weight 1
	static String boost(final double boost) {
		// Rounds half up to two decimals. Anything that rounds to 1 (1.004, say) gives "". 2.50
		// gives "^2.5", and toPlainString keeps 10.00 as "^10" rather than exponent form.
		BigDecimal rounded = BigDecimal.valueOf(boost).setScale(2, RoundingMode.HALF_UP);
		if (rounded.compareTo(BigDecimal.ONE) == 0) {
			return "";
		}
		return "^" + rounded.stripTrailingZeros().toPlainString();
	}
}
