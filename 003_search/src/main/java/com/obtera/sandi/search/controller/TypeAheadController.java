/*
 * Serves a GET type-ahead endpoint. Query parameters are packed into a request object, which then
 * passes a clientId presence check and a client lookup before it reaches the search service. The
 * lookup must find an active client and attaches it to the request. Each failing stage returns an
 * ERROR body with a message: rejected input gives 400, while exceptions from the client lookup or
 * the search give 500.
 */
package com.obtera.sandi.search.controller;

import com.obtera.sandi.base.model.Client;
import com.obtera.sandi.base.service.ClientService;
import com.obtera.sandi.base.util.ClientException;
import com.obtera.sandi.search.model.TypeAheadRequest;
import com.obtera.sandi.search.model.TypeAheadResponse;
import com.obtera.sandi.search.service.TypeAheadService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/typeahead")
public class TypeAheadController {

	private static final Logger LOGGER = LoggerFactory.getLogger(TypeAheadController.class);

	@Autowired
	private ClientService clientService;

	@Autowired
	private TypeAheadService typeAheadService;
	
	/**
	 * Spring rejects a call with no clientId parameter before this method runs, because that
	 * parameter is required. A whitespace-only value such as "  " still gets through and is caught
	 * by validateRequest.
	 */
	@GetMapping
	public ResponseEntity<TypeAheadResponse> searchGet(
			@RequestParam (required=false) String requestId, 
			@RequestParam String clientId, 
			@RequestParam (required=false) String searchCollections, 
			@RequestParam (required=false) String query
	) {

		LOGGER.debug("[{}] Received GET request: clientId={}", requestId, clientId);
		TypeAheadRequest request = new TypeAheadRequest(requestId, clientId);
		request.setSearchCollections(searchCollections);
		request.setQuery(query);
		ResponseEntity<TypeAheadResponse> response = performSearch(request);
		LOGGER.debug("[{}] GET search response: status={}", requestId, response.getStatusCode());
		return response;
	}

	/**
	 * A null result means the request passed and performSearch may go on; otherwise the error body
	 * is returned. The requestId is optional, so the response falls back to "MISSING" when none
	 * was given.
	 */
	private TypeAheadResponse validateRequest(TypeAheadRequest request) {
		
		if ((request.getClientId() == null) || request.getClientId().trim().isEmpty()) {
			LOGGER.warn("[{}] Search request missing clientId", request.getRequestId());
			return new TypeAheadResponse(request.getRequestId() != null ? request.getRequestId() : "MISSING", "ERROR", "ClientId is required");
		}
		return null;
	}

	/**
	 * Follows the same rule, where null means the client passed. The not-found check must come
	 * before isActive, since calling isActive on a null client would throw.
	 */
	private TypeAheadResponse validateClient(TypeAheadRequest request) throws ClientException {
		LOGGER.debug("[{}] Validating client: {}", request.getRequestId(), request.getClientId());
		Client client = clientService.getClient(request.getClientId());
		if (client == null) {
			LOGGER.warn("[{}] Client not found: {}", request.getRequestId(), request.getClientId());
			return new TypeAheadResponse(request.getRequestId(), "ERROR", "Client not found");
		}
		if (!client.isActive()) {
			LOGGER.warn("[{}] Client is inactive: {}", request.getRequestId(), request.getClientId());
			return new TypeAheadResponse(request.getRequestId(), "ERROR", "Client is inactive");
		}
		// The Client is stored only after both checks pass, so the search service receives it
		// through the request object.
		request.setClient(client);
		return null;
	}

	private ResponseEntity<TypeAheadResponse> performSearch(TypeAheadRequest request) {
		TypeAheadResponse response = validateRequest(request);
		if (response != null) {
			return ResponseEntity.badRequest().body(response);
		}
		try {
			response = validateClient(request);
			if (response != null) {
				return ResponseEntity.badRequest().body(response);
			}
		} catch (ClientException e) {
			LOGGER.error("[{}] Client: {} Error: {}", request.getRequestId(), request.getClientId(), e.getMessage());
			response = new TypeAheadResponse(request.getRequestId(), "ERROR", "Client error");
			return ResponseEntity.internalServerError().body(response);
		}
		try {
			response = this.typeAheadService.search(request);
			List<?> results = response.getResults();
			LOGGER.debug("[{}] Type Ahead search completed. Results={}", request.getRequestId(), results.size());
			return ResponseEntity.ok(response);
		} catch (Exception e) {
			LOGGER.error("[{}] Search failed: {}", request.getRequestId(), e.getMessage(), e);
			response = new TypeAheadResponse(request.getRequestId(), "ERROR",
					"Search failed: " + e.getMessage());
			return ResponseEntity.internalServerError().body(response);
		}
	}

}
