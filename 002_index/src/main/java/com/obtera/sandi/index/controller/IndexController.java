/*
 * Handles POST /index by checking the request ids, resolving the client and passing the request's
 * list of JSON documents to the indexer service. Unknown or inactive clients and empty payloads
 * are rejected with a 400. On success the count returned by the indexer is reported as the indexed
 * total in a SUCCESS response, and any exception becomes a 500 ERROR response carrying the
 * exception message.
 */
package com.obtera.sandi.index.controller;

import com.obtera.sandi.base.model.Client;
import com.obtera.sandi.base.service.ClientService;
import com.obtera.sandi.index.model.IndexRequest;
import com.obtera.sandi.index.model.IndexResponse;
import com.obtera.sandi.index.service.IndexerService;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/index")
public class IndexController {
    private static final Logger LOGGER = LoggerFactory.getLogger(IndexController.class);

    @Autowired
    private ClientService clientService;
    
    @Autowired
    private IndexerService indexerService;

    @PostMapping
    public ResponseEntity<IndexResponse> indexJsonDocuments(@RequestBody IndexRequest request) {
        String requestId = request.getRequestId();
        String clientId = request.getClientId();
        
        LOGGER.debug("[{}] Received JSON index request: clientId={}", requestId, clientId);
        
        // Null means both ids are present and non-blank; otherwise the ready-made ERROR response
        // is returned as a 400 before any client lookup.
        IndexResponse validationError = validateRequest(request);
        if (validationError != null) {
            return ResponseEntity.badRequest().body(validationError);
        }
        
        try {
        	Client client = clientService.getClient(clientId);
            
            if (client == null) {
                LOGGER.warn("[{}] Client not found: {}", requestId, clientId);
                IndexResponse response = new IndexResponse(requestId, "ERROR", "Client not found");
                return ResponseEntity.badRequest().body(response);
            }
            
            if (!client.isActive()) {
                LOGGER.warn("[{}] Client is inactive: {}", requestId, clientId);
                IndexResponse response = new IndexResponse(requestId, "ERROR", "Client is inactive");
                return ResponseEntity.badRequest().body(response);
            }
            
            // Checked after the client checks, so an empty payload for an unknown client reports
            // the client error first; a null list and a zero-length list are treated alike.
            if (request.getData() == null || request.getData().isEmpty()) {
                LOGGER.warn("[{}] No document data provided for JSON indexing", requestId);
                IndexResponse response = new IndexResponse(requestId, "ERROR", "No document data provided");
                return ResponseEntity.badRequest().body(response);
            }
            
            List<Map<String, Object>> data = request.getData();
            
            LOGGER.debug("[{}] Converting and indexing {} JSON document(s)", requestId, data.size());
            
            // Index the JSON documents
            int docCount = indexerService.processDocuments(client, data, true);
            
            // docCount is the value returned by processDocuments, so the indexed figure is
            // whatever the indexer reports, not necessarily data.size().
            IndexResponse response = new IndexResponse(requestId, "SUCCESS", "JSON indexing completed successfully");
            response.setIndexed(docCount);
            
            LOGGER.info("[{}] JSON indexing successful: clientId={}, collection={}", requestId, clientId, client.getCollection());
            return ResponseEntity.ok(response);
            
        } catch (Exception e) {
            // Covers failures in both the client lookup and the indexing call; the exception
            // message is echoed to the caller in the response text.
            LOGGER.error("[{}] JSON indexing failed: {}", requestId, e.getMessage(), e);
            IndexResponse response = new IndexResponse(requestId, "ERROR", "JSON indexing failed: " + e.getMessage());
            return ResponseEntity.internalServerError().body(response);
        }
    }

    /**
     * Requires requestId and clientId to be non-blank after trimming, the same rule as the delete
     * endpoint's validator, with MISSING used as the response id when requestId is absent.
     */
    private IndexResponse validateRequest(IndexRequest request) {
        if (request.getRequestId() == null || request.getRequestId().trim().isEmpty()) {
            LOGGER.warn("JSON index request missing requestId");
            return new IndexResponse("MISSING", "ERROR", "RequestId is required");
        }

        if (request.getClientId() == null || request.getClientId().trim().isEmpty()) {
            LOGGER.warn("JSON index request missing clientId");
            return new IndexResponse(request.getRequestId(), "ERROR", "ClientId is required");
        }

        return null; // No validation errors
    }
}
