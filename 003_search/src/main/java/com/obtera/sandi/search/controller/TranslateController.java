/*
 * Handles POST translation requests. It checks requestId and clientId, loads the client and
 * requires it to exist and be active, lets TranslationService.check reject the locales or texts,
 * and then delegates the translation. A client lookup failure gives 500; every other rejection
 * gives 400 with a TranslateResponse, and success gives 200 with the service's response.
 */
package com.obtera.sandi.search.controller;

import com.obtera.sandi.base.model.Client;
import com.obtera.sandi.base.service.ClientService;
import com.obtera.sandi.base.util.ClientException;
import com.obtera.sandi.search.model.TranslateRequest;
import com.obtera.sandi.search.model.TranslateResponse;
import com.obtera.sandi.search.service.TranslationService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/translate")
public class TranslateController {
	private static final Logger LOGGER = LoggerFactory.getLogger(TranslateController.class);

	@Autowired
	private ClientService clientService;
	@Autowired
	private TranslationService translationService;

	// Translate a list of texts between two locales
	// GET translation is not implemented
	@PostMapping
	public ResponseEntity<TranslateResponse> translate(@RequestBody TranslateRequest request) {
		String requestId = request.getRequestId();
		LOGGER.debug("[{}] Received translate request: {}", requestId, request);
		// Checks run in this order: requestId, clientId, client, then the service check. The first
		// failure decides the response.
		if (requestId == null || requestId.trim().isEmpty())
			return ResponseEntity.badRequest()
					.body(new TranslateResponse("MISSING", "ERROR", "RequestId is required"));
		if (request.getClientId() == null || request.getClientId().trim().isEmpty())
			return ResponseEntity.badRequest().body(new TranslateResponse(requestId, "ERROR", "ClientId is required"));

		Client client;
		try {
			// A ClientException from the lookup is the only path to a 500 in this method.
			client = clientService.getClient(request.getClientId());
		} catch (ClientException e) {
			LOGGER.error("[{}] Client: {} Error: {}", requestId, request.getClientId(), e.getMessage());
			return ResponseEntity.internalServerError().body(new TranslateResponse(requestId, "ERROR", "Client error"));
		}
		// Unknown and inactive clients share a single 400 message here, whereas the search
		// endpoint reports them separately.
		if (client == null || !client.isActive()) {
			LOGGER.warn("[{}] Client not found or inactive: {}", requestId, request.getClientId());
			return ResponseEntity.badRequest().body(new TranslateResponse(requestId, "ERROR", "Client not found or inactive"));
		}

		// check returns an error text or null. A non-null text is sent back unchanged in the 400
		// body.
		String error = translationService.check(request.getFrom(), request.getTo(), request.getTexts());
		if (error != null) {
			LOGGER.warn("[{}] Translate request rejected: {}", requestId, error);
			return ResponseEntity.badRequest().body(new TranslateResponse(requestId, "ERROR", error));
		}

		// The resolved Client object is passed on rather than its id, together with the same from,
		// to and texts that passed the check.
		TranslateResponse response = translationService.translate(requestId, client, request.getFrom(), request.getTo(),
				request.getTexts());
		LOGGER.debug("[{}] Translated {} texts from {} to {}", requestId, request.getTexts().size(), request.getFrom(),
				request.getTo());
		return ResponseEntity.ok(response);
	}
}
