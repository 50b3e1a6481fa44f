/*
 * Exposes the search HTTP API. POST and GET searches both build a SearchRequest and funnel it into
 * performSearch, which validates ids and paging, loads and checks the client, and then either
 * submits a deep search, answered with 202 and polled through /search/deep, or runs a synchronous
 * search. A synchronous search is registered with the cancel service only while it runs, so
 * /search/cancel can find it by requestId and clientId. Configured limits lower oversized page
 * sizes and cut off results past a total count. An optional X-Request-Id header must agree with
 * the requestId on every endpoint except the deep-search poll.
 */
package com.obtera.sandi.search.controller;

import com.obtera.sandi.base.model.Client;
import com.obtera.sandi.base.service.ClientService;
import com.obtera.sandi.base.util.ClientException;
import com.obtera.sandi.search.model.DeepSearchRun;
import com.obtera.sandi.search.model.SearchRequest;
import com.obtera.sandi.search.model.SearchResponse;
import com.obtera.sandi.search.service.DeepSearchService;
import com.obtera.sandi.search.service.SearchCancelService;
import com.obtera.sandi.search.service.SearchService;
import com.obtera.sandi.search.util.SearchCancelledException;
import com.obtera.sandi.search.util.SearchException;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/search")
public class SearchController {
	private static final Logger LOGGER = LoggerFactory.getLogger(SearchController.class);
	
	@Autowired
	private ClientService clientService;
	@Autowired
	private SearchService searchService;
	@Autowired
	private DeepSearchService deepSearchService;
	@Autowired
	private SearchCancelService searchCancelService;

	/**
	 * When present and non-blank, this header must equal the requestId, or the call gets 400 (see
	 * checkHeader).
	 */
	public static final String REQUEST_ID_HEADER = "X-Request-Id";

	// Search results page size limit
	@Value("${sandi.search.results.page.max:100}")
	private int resultsPageMax = 100;

	// Search results total limit
	@Value("${sandi.search.results.total.max:1000}")
	private int resultsTotalMax = 1000;

	// POST search
	@PostMapping
	public ResponseEntity<SearchResponse> searchPost(@RequestBody SearchRequest request, 
			@RequestHeader(value = REQUEST_ID_HEADER, required = false) String headerRequestId) {
		LOGGER.debug("[{}] Received POST request: {}", request.getRequestId(), request);
		
		// The header check runs before validation. If the body has no requestId but a header is
		// sent, the error is still returned and carries "MISSING" as its id.
		SearchResponse error = checkHeader(headerRequestId, request.getRequestId());
		if (error != null)
			return ResponseEntity.badRequest().body(error);

		ResponseEntity<SearchResponse> resp = performSearch(request);
		LOGGER.debug("[{}] POST search response: status={}", request.getRequestId(), resp.getStatusCode());
		return resp;
	}

	// GET search
	@GetMapping
	public ResponseEntity<SearchResponse> searchGet(
			@RequestParam String requestId,
			@RequestParam String clientId,
			@RequestParam(required = false) String searchClients,
			@RequestParam(required = false) String searchCollections,
			@RequestParam(required = false) String resultFields,
			@RequestParam(required = false) Integer pageNumber,
			@RequestParam(required = false) Integer pageSize,
			@RequestParam(required = false) String sortFields,
			@RequestParam(required = false) String groupFields,
			@RequestParam(required = false) String facetFields,
			@RequestParam(required = false) String query,
			@RequestParam(required = false) String searchQuery,
			@RequestParam(required = false) String filterQuery,
			@RequestParam(required = false) String highlightFields,
			@RequestParam(required = false) String highlightTags,
			@RequestParam(required = false) String precision,
			@RequestParam(required = false) Boolean exact,
			@RequestParam(required = false) String type,
			@RequestParam(required = false) Boolean synonyms,
			@RequestParam(required = false) Boolean dym,
			@RequestParam(required = false) Boolean expand,
			@RequestParam(required = false) Boolean rerank,
			@RequestParam(required = false) Boolean rag,
			@RequestParam(required = false) Boolean deep,
			@RequestHeader(value = REQUEST_ID_HEADER, required = false) String headerRequestId) {
		// requestId and clientId are required query parameters, so Spring rejects a call missing
		// either before this method runs. The remaining values may be null; validateRequest
		// supplies the paging defaults.
		LOGGER.debug("[{}] Received GET request: clientId={}", requestId, clientId);

		SearchResponse error = checkHeader(headerRequestId, requestId);
		if (error != null)
			return ResponseEntity.badRequest().body(error);

		SearchRequest request = new SearchRequest(requestId, clientId);
		request.setSearchClients(searchClients);
		request.setSearchCollections(searchCollections);
		request.setResultFields(resultFields);
		request.setPageNumber(pageNumber);
		request.setPageSize(pageSize);
		request.setSortFields(sortFields);
		request.setGroupFields(groupFields);
		request.setFacetFields(facetFields);
		request.setQuery(query);
		request.setSearchQuery(searchQuery);
		request.setFilterQuery(filterQuery);
		request.setHighlightFields(highlightFields);
		request.setHighlightTags(highlightTags);
		// The flags arrive as nullable Booleans. Boolean.TRUE.equals maps both null and false to
		// false.
		request.setExact(Boolean.TRUE.equals(exact));
		request.setPrecision(precision);
		request.setType(type);
		request.setSynonyms(Boolean.TRUE.equals(synonyms));
		request.setDym(Boolean.TRUE.equals(dym));
		request.setExpand(Boolean.TRUE.equals(expand));
		request.setRerank(Boolean.TRUE.equals(rerank));
		request.setRag(Boolean.TRUE.equals(rag));
		request.setDeep(Boolean.TRUE.equals(deep));

		ResponseEntity<SearchResponse> resp = performSearch(request);
		LOGGER.debug("[{}] GET search response: status={}", requestId, resp.getStatusCode());
		return resp;
	}

	// Poll the status of a deep search
	@GetMapping("/deep")
	public ResponseEntity<SearchResponse> deepSearchStatus(@RequestParam String requestId, @RequestParam String deepId) {
		// A null run, for an unknown or no longer held deepId, gives 404. No client check is made
		// on this poll.
		DeepSearchRun run = deepSearchService.getRun(requestId, deepId);
		if (run == null) {
			LOGGER.warn("[{}] Deep search not found: deepId={}", requestId, deepId);
			SearchResponse res = new SearchResponse(requestId, "ERROR", "Deep search not found or expired");
			return ResponseEntity.status(404).body(res);
		}
		// The run's current status and stage are converted into the polling response.
		SearchResponse res = deepSearchService.toResponse(run);
		LOGGER.trace("[{}] Deep search status: deepId={} status={} stage={}", 
				run.getRequestId(), deepId, run.getStatus(), run.getStage());
		return ResponseEntity.ok(res);
	}

	// Cancel running searches by requestId
	// POST /search/cancel { "requestId": "...", "clientId": "..." }
	@PostMapping("/cancel")
	public ResponseEntity<SearchResponse> cancel(@RequestBody SearchRequest request,
			@RequestHeader(value = REQUEST_ID_HEADER, required = false) String headerRequestId) {
		// Cancelling needs only the two ids, so paging validation is not applied. Here the ids are
		// checked before the header, unlike on the search endpoints.
		String requestId = request.getRequestId();
		if (requestId == null || requestId.trim().isEmpty()) {
			SearchResponse err = new SearchResponse("MISSING", "ERROR", "RequestId is required");
			return ResponseEntity.badRequest().body(err);
		}
		if (request.getClientId() == null || request.getClientId().trim().isEmpty()) {
			SearchResponse err = new SearchResponse(requestId, "ERROR", "ClientId is required");
			return ResponseEntity.badRequest().body(err);
		}

		SearchResponse error = checkHeader(headerRequestId, requestId);
		if (error != null)
			return ResponseEntity.badRequest().body(error);

		// The result says whether anything matched and how many plain and deep searches were
		// stopped. found=false gives 404.
		SearchCancelService.Result result = searchCancelService.cancel(requestId, request.getClientId());
		if (!result.isFound())
			return ResponseEntity.status(404).body(new SearchResponse(requestId, "ERROR", "Nothing running under this request id"));

		return ResponseEntity.ok(new SearchResponse(requestId, "CANCELLED", "Cancelled " + result.getSearches() + " search(es) and " + result.getDeepSearches() + " deep search(es)"));
	}

	// Validate and submit a deep search, returning the status handle
	private ResponseEntity<SearchResponse> startDeepSearch(SearchRequest request) {
		// By this point validateRequest has already defaulted a null page number to 1, so only
		// pages past the first are rejected.
		if (request.getPageNumber() != null && request.getPageNumber() > 1) {
			SearchResponse error = new SearchResponse(request.getRequestId(), "ERROR", "Deep search runs on the first page only");
			return ResponseEntity.badRequest().body(error);
		}
		// If the cancel service reports this requestId and clientId as cancelled, nothing is
		// submitted and 200 CANCELLED is returned.
		if (searchCancelService.wasCancelled(request.getRequestId(), request.getClientId())) {
			LOGGER.info("[{}] Deep search not started: cancelled", request.getRequestId());
			return ResponseEntity.ok(new SearchResponse(request.getRequestId(), "CANCELLED", "Search cancelled"));
		}
		try {
			// The response carries a deep handle whose deepId the caller uses with GET
			// /search/deep. 202 Accepted marks the search as started, not finished.
			SearchResponse res = deepSearchService.submit(request);
			LOGGER.info("[{}] Deep search initiated: deepId={}", request.getRequestId(), res.getDeep().getDeepId());
			return ResponseEntity.accepted().body(res);
		} catch (SearchException e) {
			LOGGER.warn("[{}] Deep search not started: {}", request.getRequestId(), e.getMessage());
			SearchResponse error = new SearchResponse(request.getRequestId(), "ERROR", e.getMessage());
			return ResponseEntity.status(503).body(error);
		}
	}

	// Validate search request basics and clamp paging
	private SearchResponse validateRequest(SearchRequest request) {
		// Checks run in this order: requestId, page size, page number, then clientId. The first
		// failure is returned, so paging errors appear before a missing clientId.
		if (request.getRequestId() == null || request.getRequestId().trim().isEmpty()) {
			LOGGER.warn("Search request missing requestId");
			return new SearchResponse("MISSING", "ERROR", "RequestId is required");
		}

		// Default page size to 10 when not provided, lower large page sizes to page size limit
		Integer pageSize = request.getPageSize();
		// Examples with the default limit: null becomes 10, -5 is rejected, 0 passes, and 250 is
		// lowered to 100. The value is written back so the offset math and setPaging use the
		// clamped size.
		if (pageSize == null) {
			pageSize = 10;
		} else if (pageSize < 0) {
			LOGGER.warn("[{}] Invalid page size: {}", request.getRequestId(), pageSize);
			return new SearchResponse(request.getRequestId(), "ERROR", "Invalid page size");
		}
		if (pageSize > resultsPageMax) {
			LOGGER.debug("[{}] Page size {} lowered to {}", request.getRequestId(), pageSize, resultsPageMax);
			pageSize = resultsPageMax;
		}
		request.setPageSize(pageSize);

		// Validate and default page number to 1
		Integer pageNumber = request.getPageNumber();
		// A missing page number is stored as 1. Zero or a negative number is rejected by the check
		// that follows.
		if (pageNumber == null) {
			pageNumber = 1;
			request.setPageNumber(pageNumber);
		}
		if (pageNumber < 1) {
			LOGGER.warn("[{}] Invalid page number: {}", request.getRequestId(), pageNumber);
			return new SearchResponse(request.getRequestId(), "ERROR", "Invalid page number");
		}

		if (request.getClientId() == null || request.getClientId().trim().isEmpty()) {
			LOGGER.warn("[{}] Search request missing clientId", request.getRequestId());
			return new SearchResponse(request.getRequestId(), "ERROR", "ClientId is required");
		}

		// Null signals that the request is valid.
		return null;
	}

	// Load client info, validate active status, and attach to request
	private SearchResponse validateClient(SearchRequest request) throws ClientException {
		LOGGER.debug("[{}] Validating client: {}", request.getRequestId(), request.getClientId());
		// A ClientException is not caught here; performSearch turns it into a 500.
		Client client = clientService.getClient(request.getClientId());
		if (client == null) {
			LOGGER.warn("[{}] Client not found: {}", request.getRequestId(), request.getClientId());
			return new SearchResponse(request.getRequestId(), "ERROR", "Client not found");
		}
		if (!client.isActive()) {
			LOGGER.warn("[{}] Client is inactive: {}", request.getRequestId(), request.getClientId());
			return new SearchResponse(request.getRequestId(), "ERROR", "Client is inactive");
		}
		// The loaded client is stored on the request, which is then handed to the search services.
		request.setClient(client);

		return null;
	}

	// Validate, execute, and respond to a search request
	private ResponseEntity<SearchResponse> performSearch(SearchRequest request) {
		// Deep searches return before the total-limit and cancel-registration steps below, so
		// neither applies to them.
		SearchResponse error = validateRequest(request);
		if (error != null)
			return ResponseEntity.badRequest().body(error);

		try {
			error = validateClient(request);
			if (error != null)
				return ResponseEntity.badRequest().body(error);
		} catch (ClientException e) {
			LOGGER.error("[{}] Client: {} Error: {}", request.getRequestId(), request.getClientId(), e.getMessage());
			SearchResponse res = new SearchResponse(request.getRequestId(), "ERROR", "Client error");
			return ResponseEntity.internalServerError().body(res);
		}

		// Start deep search and return the status handle for polling
		if (Boolean.TRUE.equals(request.isDeep()))
			return startDeepSearch(request);

		// Only return results up to the results total limit, fetching at most the limit's remaining room
		long start = (long) (request.getPageNumber() - 1) * request.getPageSize();
		if (start >= resultsTotalMax) {
			LOGGER.info("[{}] Page {} is past the {} results returned", request.getRequestId(),
					request.getPageNumber(), resultsTotalMax);
			SearchResponse empty = new SearchResponse(request.getRequestId(), "SUCCESS",
					"Results beyond " + resultsTotalMax + " are not returned");
			empty.setResults(new ArrayList<>());
			empty.setStart(start);
			setPaging(request, empty);
			return ResponseEntity.ok(empty);
		}
		// Rows are trimmed to the room left under the total limit. Page 34 of size 30 starts at
		// 990, so rows = min(30, 10) = 10. The int cast is safe because the result never exceeds
		// the page size.
		request.setRows((int) Math.min(request.getPageSize(), resultsTotalMax - start));

		// Registration happens before the search and unregistration in finally, so the entry
		// exists only while the search runs, whatever the outcome.
		SearchCancelService.Running running = searchCancelService.register(request);
		try {
			SearchResponse response = searchService.search(request);
			setPaging(request, response);
			List<?> results = response.getResults();
			LOGGER.info("[{}] Search completed. Documents={}/{}", request.getRequestId(), results.size(),
					response.getFoundResults());
			return ResponseEntity.ok(response);
		} catch (SearchCancelledException e) {
			LOGGER.info("[{}] Search cancelled", request.getRequestId());
			return ResponseEntity.ok(new SearchResponse(request.getRequestId(), "CANCELLED", "Search cancelled"));
		} catch (Exception e) {
			LOGGER.error("[{}] Search failed: {}", request.getRequestId(), e.getMessage(), e);
			SearchResponse res = new SearchResponse(request.getRequestId(), "ERROR",
					"Search failed: " + e.getMessage());
			return ResponseEntity.internalServerError().body(res);
		} finally {
			searchCancelService.unregister(running);
		}
	}

	// Echo the page size and the results total limit in the response
	private void setPaging(SearchRequest request, SearchResponse response) {
		// Called for both normal results and the empty past-limit page, so clients always see the
		// clamped page size and the total limit.
		response.setPageSize(request.getPageSize());
		response.setMaxResults(resultsTotalMax);
	}

	// Ensure optional X-Request-Id header matches body requestId
	private static SearchResponse checkHeader(String headerRequestId, String requestId) {
		// An absent or blank header skips the check. The header is trimmed before the comparison,
		// while requestId is compared exactly as given.
		if (headerRequestId != null && !headerRequestId.trim().isEmpty() && !headerRequestId.trim().equals(requestId)) {
			LOGGER.warn("[{}] X-Request-Id does not match: {}", requestId, headerRequestId);
			return new SearchResponse(requestId != null ? requestId : "MISSING", "ERROR", "X-Request-Id does not match requestId");
		}
		return null;
	}
}
