/*
 * Handles POST /delete by validating the request ids, looking up the client and removing documents
 * from the client's collection through the indexer service. Documents can be selected by a single
 * id, a list of ids, a query, or any mix of these. Bad input, an unknown client or an inactive
 * client gets a 400 ERROR response, and an exception from any step gets a 500.
 */
package com.obtera.sandi.index.controller;

import com.obtera.sandi.base.model.Client;
import com.obtera.sandi.base.service.ClientService;
import com.obtera.sandi.index.model.DeleteRequest;
import com.obtera.sandi.index.model.DeleteResponse;
import com.obtera.sandi.index.service.IndexerService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/delete")
public class DeleteController {
    private static final Logger LOGGER = LoggerFactory.getLogger(DeleteController.class);

    @Autowired
    private ClientService clientService;

    @Autowired
    private IndexerService indexerService;

    @PostMapping
    public ResponseEntity<DeleteResponse> deleteDocuments(@RequestBody DeleteRequest request) {
        String requestId = request.getRequestId();
        String clientId = request.getClientId();

        // Logged before validation, so requestId and clientId may still be null or blank at this
        // point.
        LOGGER.debug("[{}] Received delete request: clientId={}", requestId, clientId);

        // validateRequest returns null on success; otherwise its ERROR response goes back as a 400
        // and the client service is never called.
        DeleteResponse validationError = validateRequest(request);
        if (validationError != null) {
            return ResponseEntity.badRequest().body(validationError);
        }

        try {
            Client client = clientService.getClient(clientId);

            if (client == null) {
                LOGGER.warn("[{}] Client not found: {}", requestId, clientId);
                DeleteResponse response = new DeleteResponse(requestId, "ERROR", "Client not found");
                return ResponseEntity.badRequest().body(response);
            }

            if (!client.isActive()) {
                LOGGER.warn("[{}] Client is inactive: {}", requestId, clientId);
                DeleteResponse response = new DeleteResponse(requestId, "ERROR", "Client is inactive");
                return ResponseEntity.badRequest().body(response);
            }

            boolean deleted = false;
            // Term-query local-params string that matches only documents whose _clientId field
            // equals this client's id, for example c1 gives {!term f=_clientId}c1. The list and
            // query deletes take it to stay within the client's documents.
            String clientFilter = "{!term f=_clientId}" + client.getClientId();

            // The three delete modes are independent: every one that is present runs, in the order
            // id, ids, query. The single-id call receives the raw clientId rather than the filter
            // string.
            if (request.getId() != null && !request.getId().isEmpty()) {
                indexerService.deleteDocument(client.getCollection(), request.getId(), clientId);
                deleted = true;
            }

            if (request.getIds() != null && !request.getIds().isEmpty()) {
                indexerService.deleteDocuments(client.getCollection(), clientFilter, request.getIds());
                deleted = true;
            }

            if (request.getQuery() != null && !request.getQuery().isEmpty()) {
                indexerService.deleteDocumentsByQuery(client.getCollection(), request.getQuery(), clientFilter);
                deleted = true;
            }

            // Reached when id, ids and query were all null or empty; a request that names nothing
            // is reported as a 400 rather than as a successful no-op.
            if (!deleted) {
                LOGGER.warn("[{}] Nothing to delete for clientId={}, collection={}", requestId, clientId, client.getCollection());
                return ResponseEntity.badRequest().body(new DeleteResponse(requestId, "ERROR", "Nothing to delete"));
            }
            DeleteResponse response = new DeleteResponse(requestId, "SUCCESS", "Delete completed successfully");

            LOGGER.info("[{}] Delete successful: clientId={}, collection={}", requestId, clientId, client.getCollection());
            response.setDeleted(0);
            return ResponseEntity.ok(response);

        } catch (Exception e) {
            // An exception from the lookup or from any delete call lands here as a 500; deletes
            // already issued earlier in the sequence are not reversed by this method.
            LOGGER.error("[{}] Delete failed: {}", requestId, e.getMessage(), e);

            DeleteResponse response = new DeleteResponse(requestId, "ERROR", "Delete failed: " + e.getMessage());

            return ResponseEntity.internalServerError().body(response);
        }
    }

    /**
     * Requires requestId and clientId to be non-blank after trimming; a missing requestId is
     * reported under the placeholder id MISSING, since there is none to echo.
     */
    private DeleteResponse validateRequest(DeleteRequest request) {
        if (request.getRequestId() == null || request.getRequestId().trim().isEmpty()) {
            LOGGER.warn("JSON index request missing requestId");
            return new DeleteResponse("MISSING", "ERROR", "RequestId is required");
        }

        if (request.getClientId() == null || request.getClientId().trim().isEmpty()) {
            LOGGER.warn("JSON index request missing clientId");
            return new DeleteResponse(request.getRequestId(), "ERROR", "ClientId is required");
        }

        return null; // No validation errors
    }
}
