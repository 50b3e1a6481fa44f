/*
 * Spring MVC controller under /admin that lets an operator list, read, create, update and delete
 * clients, collections, configurations and synonym sets, and query, start or stop type-ahead
 * indexing. Every handler first passes its requestId to validateRequest and returns a bodiless 400
 * if it is blank, then delegates to one injected service and maps the outcome to an HTTP status.
 * The mappings are 200 with data or an AdminResponse, 404 when the service reports nothing found
 * or deleted, and 500 carrying the exception message when a handler's try block catches.
 * saveClient also runs validateClient before saving. Beyond the injected services, no state is
 * shared between requests, and the type-ahead start endpoint runs indexing on a separate thread.
 */
package com.obtera.sandi.index.controller;

import com.obtera.sandi.base.model.Client;
import com.obtera.sandi.base.model.Collection;
import com.obtera.sandi.base.service.ClientService;
import com.obtera.sandi.base.service.CollectionService;
import com.obtera.sandi.base.service.ConfigurationService;
import com.obtera.sandi.base.service.SynonymService;
import com.obtera.sandi.index.model.AdminResponse;
import com.obtera.sandi.index.model.ClientRequest;
import com.obtera.sandi.index.service.TypeAheadIndexerService;
import com.obtera.util.StringUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/admin")
public class AdminController {
	/**
	 * Log lines from the handlers start with "[requestId]" so entries from one admin call can be
	 * correlated.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(AdminController.class);

	/**
	 * Services are injected by Spring into fields; the controller keeps no other mutable state, so
	 * concurrent requests share only these beans.
	 */
	@Autowired
	private ClientService clientService;

	@Autowired
	private CollectionService collectionService;

	@Autowired
	private ConfigurationService configurationService;

	@Autowired
	private SynonymService synonymService;


	@Autowired
	private TypeAheadIndexerService typeAheadIndexerService;
	
	
	private boolean validateRequest(String requestId) {
		if (requestId == null || requestId.trim().isEmpty()) {
			LOGGER.warn("Admin request missing requestId");
			return false;
		}
		return true;
	}



	@GetMapping("/clients")
	@ResponseBody
	public ResponseEntity<List<Client>> listClients(	@RequestParam String requestId) {
		// This early rejection carries no body, unlike the later validation failures, which return
		// an AdminResponse explaining the error.
		if (!validateRequest(requestId)) {
			return ResponseEntity.badRequest().build();
		}
		
		LOGGER.debug("[{}] Received get all clients request", requestId);
		
		try {
			// Any exception from the service, including one thrown while sizing the list for the
			// log, is caught below and turned into a bodiless 500.
			List<Client> clients = clientService.listClients();
			LOGGER.debug("[{}] Returning {} clients via admin API", requestId, clients.size());
			return ResponseEntity.ok(clients);
			
		} catch (Exception e) {
			LOGGER.error("[{}] Failed to retrieve clients via admin interface: error={}", 
						requestId, e.getMessage(), e);
			return ResponseEntity.internalServerError().build();
		}
	}

	/**
	 * Looks up one client by the path id; a null result from the service becomes 404 and an
	 * exception becomes 500, neither with a body.
	 */
	@GetMapping("/clients/{clientId}")
	@ResponseBody
	public ResponseEntity<Client> getClient(
			@PathVariable String clientId,
			@RequestParam String requestId) {
		if (!validateRequest(requestId)) {
			return ResponseEntity.badRequest().build();
		}
		
		LOGGER.debug("[{}] Received get client request: clientId={}", requestId, clientId);
		
		try {
			Client client = clientService.getClient(clientId);
			
			// Null is the only not-found signal checked here; the service is not asked separately
			// whether the client exists.
			if (client != null) {
				LOGGER.debug("[{}] Client found via admin API: clientId={}, name='{}'", 
							requestId, clientId, client.getName());
				return ResponseEntity.ok(client);
			} else {
				LOGGER.warn("[{}] Client not found via admin API: clientId={}", requestId, clientId);
				return ResponseEntity.notFound().build();
			}
			
		} catch (Exception e) {
			LOGGER.error("[{}] Failed to retrieve client via admin interface: clientId={}, error={}", 
						requestId, clientId, e.getMessage(), e);
			return ResponseEntity.internalServerError().build();
		}
	}

	/**
	 * Steps run in a fixed order: requestId check, field validation by validateClient, the
	 * create-collection precondition, then the save. Only the save is inside try, so validation
	 * failures return 400 with an AdminResponse and never reach the service.
	 */
	@PostMapping("/clients")
	@ResponseBody
	public ResponseEntity<AdminResponse> saveClient(
			@RequestBody ClientRequest clientRequest,
			@RequestParam String requestId
		) {
		if (!validateRequest(requestId)) {
			return ResponseEntity.badRequest().build();
		}
		
		// Logs the raw request values before any validation, so rejected requests are still
		// traceable by requestId.
		LOGGER.debug("[{}] Received save client request: clientId={}, name='{}', collection='{}', active={}", 
					requestId, clientRequest.getClientId(), clientRequest.getName(), clientRequest.getCollection(), 
					clientRequest.isActive());
		
		
		Client client = clientRequest.getClient();
		// validateClient returns the first problem it finds as a message, or null when the client
		// passes all checks.
		String validationError = validateClient(client);
		if (validationError != null) {
			AdminResponse adminResponse = new AdminResponse(requestId, "ERROR", validationError);
			return ResponseEntity.badRequest().body(adminResponse);
		}

		boolean createCollection = false;
		// isCreateCollection is a nullable Boolean, so the null test comes first to avoid unboxing
		// null; both null and false leave createCollection false.
		if ((clientRequest.isCreateCollection() != null) && clientRequest.isCreateCollection()) {
			createCollection = true;
			// Asking to create a collection is only accepted when the client names one; otherwise
			// the request is refused with 400 before anything is saved.
			if (client.getCollection() == null) {
				LOGGER.warn("[{}] Requested to create collection but no collection specified", requestId);
				AdminResponse adminResponse = new AdminResponse(requestId, "ERROR",
						"Requested to create collection but no collection specified");
				return ResponseEntity.badRequest().body(adminResponse);
			}
		}
		
		
		try {
			// The request's configuration is handed to the service only in the create-collection
			// branch; in the other branch the single-argument save is used and any configuration
			// in the request is not passed on.
			if (createCollection) {
				clientService.saveClient(client, clientRequest.getConfiguration());
			} else {
				clientService.saveClient(client);
			}
			LOGGER.info("[{}] Client saved successfully via admin interface: clientId={}, name='{}'", requestId, client.getClientId(), client.getName());
			AdminResponse adminResponse = new AdminResponse(requestId, "SUCCESS", "Client saved successfully");
			return ResponseEntity.ok().body(adminResponse);		
			
		} catch (Exception e) {
			LOGGER.error("[{}] Failed to save client via admin interface: clientId={}, error={}", 	requestId, client.getClientId(), e.getMessage(), e);
			// The exception message is appended to the response text, so the caller sees the
			// service's reason for the failure.
			AdminResponse adminResponse = new AdminResponse(requestId, "ERROR", "Failed to save client: "	+ e.getMessage());
			return ResponseEntity.internalServerError().body(adminResponse);
		}
	}

	/**
	 * Deletion relies on the boolean from the service: true gives 200 with an AdminResponse, false
	 * gives a bodiless 404, and an exception gives 500 with the message.
	 */
	@DeleteMapping("/clients/{clientId}")
	@ResponseBody
	public ResponseEntity<AdminResponse> deleteClient(
			@PathVariable String clientId,
			@RequestParam String requestId
		) {
		if (!validateRequest(requestId)) {
			return ResponseEntity.badRequest().build();
		}
		
		LOGGER.debug("[{}] Received delete client request: clientId={}", requestId, clientId);
		
		try {
			boolean deleted = clientService.deleteClient(clientId);
			if (deleted) {
				LOGGER.info("[{}] Client deleted successfully via admin interface: clientId={}", 
						requestId, clientId);
				AdminResponse adminResponse = 
						new AdminResponse(requestId, "SUCCESS", "Client deleted successfully");
				return ResponseEntity.ok().body(adminResponse);
			} else {
				LOGGER.warn("[{}] Client not found for deletion via admin interface: clientId={}", 
						requestId, clientId);
				return ResponseEntity.notFound().build();
			}
		} catch (Exception e) {
			LOGGER.error("[{}] Failed to delete client: clientId={}, error={}", 
					requestId, clientId, e.getMessage(), e);
			AdminResponse adminResponse = 
					new AdminResponse(requestId, "ERROR", "Failed to delete client. " + e.getMessage());
			return ResponseEntity.internalServerError().body(adminResponse);
		}
	}	
	

	/**
	 * Returns collection names as plain strings; failures give a bodiless 500.
	 */
	@GetMapping("/collections")
	@ResponseBody
	public ResponseEntity<List<String>> listCollections(	@RequestParam String requestId) {
		if (!validateRequest(requestId)) {
			return ResponseEntity.badRequest().build();
		}
		
		LOGGER.debug("[{}] Received get all collections request", requestId);
		
		try {
			List<String> collections = collectionService.listCollections();
			LOGGER.debug("[{}] Returning {} collections via admin API", requestId, collections.size());
			return ResponseEntity.ok(collections);
			
		} catch (Exception e) {
			LOGGER.error("[{}] Failed to retrieve collections via admin interface: , error={}", 
						requestId, e.getMessage(), e);
			return ResponseEntity.internalServerError().build();
		}
	}

	/**
	 * Same pattern as getClient: null from the service maps to 404; otherwise the Collection
	 * object is returned as the body.
	 */
	@GetMapping("/collections/{name}")
	@ResponseBody
	public ResponseEntity<Collection> getCollection(
			@PathVariable String name,
			@RequestParam String requestId) {
		if (!validateRequest(requestId)) {
			return ResponseEntity.badRequest().build();
		}
		
		LOGGER.debug("[{}] Received get collection request: name={}", requestId, name);
		
		try {
			Collection collection = collectionService.getCollection(name);
			
			if (collection != null) {
				LOGGER.debug("[{}] Collection found via admin API: name={}, configuration='{}'", 
							requestId, name, collection.getConfiguration());
				return ResponseEntity.ok(collection);
			} else {
				LOGGER.warn("[{}] Collection not found via admin API: name={}", requestId, name);
				return ResponseEntity.notFound().build();
			}
			
		} catch (Exception e) {
			LOGGER.error("[{}] Failed to retrieve collection via admin interface: name={}, error={}", 
						requestId, name, e.getMessage(), e);
			return ResponseEntity.internalServerError().build();
		}
	}

	/**
	 * Apart from the requestId check, the body is passed to the service as received; any rejection
	 * of the name or configuration must come from the service as an exception, which is reported
	 * as 500.
	 */
	@PostMapping("/collections")
	@ResponseBody
	public ResponseEntity<AdminResponse> createCollection(
			@RequestBody Collection collection,
			@RequestParam String requestId
		) {
		if (!validateRequest(requestId)) {
			return ResponseEntity.badRequest().build();
		}
		
		LOGGER.debug("[{}] Received create collection request: name='{}', configuration='{}'", 
					requestId, collection.getName(), collection.getConfiguration());
		
		try {
			collectionService.createCollection(collection);
			LOGGER.info("[{}] Collection created successfully via admin interface: name='{}', configuration='{}', ", 
					requestId, collection.getName(), collection.getConfiguration());
			AdminResponse adminResponse = new AdminResponse(requestId, "SUCCESS", "Collection created successfully");
			return ResponseEntity.ok().body(adminResponse);
			
		} catch (Exception e) {
			LOGGER.error("[{}] Failed to create collection via admin interface: name={}, error={}", 
								requestId, collection.getName(), e.getMessage(), e);
			AdminResponse adminResponse = new AdminResponse(requestId, "ERROR", "Failed to create collection: " + e.getMessage());
			return ResponseEntity.internalServerError().body(adminResponse);
		}
	}
	
	/**
	 * The path name is authoritative. A body without a name inherits it, and a body naming a
	 * different collection is refused. For example, PUT /collections/books with name null becomes
	 * "books" and proceeds, while the same call with name "news" returns 400 "Collection name is
	 * not matching".
	 */
	@PutMapping("/collections/{name}")
	@ResponseBody
	public ResponseEntity<AdminResponse> updateCollection(
			@PathVariable String name,
			@RequestBody Collection collection,
			@RequestParam String requestId
		) { 
		if (!validateRequest(requestId)) {
			return ResponseEntity.badRequest().build();
		}
		
		LOGGER.debug("[{}] Received update collection request: name='{}', configuration='{}'", 
					requestId, name, collection.getConfiguration());
		
		if (collection.getName() == null) {
			collection.setName(name);
		}
		// name comes from the path variable, so calling equals on it cannot throw for a null body
		// name, and after the fill-in above a null body name always matches.
		if (!name.equals(collection.getName())) {
			AdminResponse adminResponse = new AdminResponse(requestId, "ERROR", "Collection name is not matching");
			return ResponseEntity.badRequest().body(adminResponse);
		}
		try {
			// An unknown collection is reported here as 400 with an AdminResponse, whereas
			// deleteCollection reports the same case as 404.
			if (!collectionService.hasCollection(name)) {
				LOGGER.warn("[{}] Collection not found for update: collection={}", requestId, name);
				AdminResponse adminResponse = new AdminResponse(requestId, "ERROR", "Collection not found");
				return ResponseEntity.badRequest().body(adminResponse);
			}
			
			collectionService.updateCollection(collection);
			
			LOGGER.info("[{}] Collection updated successfully via admin interface: name='{}', configuration='{}'", 
							requestId, collection.getName(), collection.getConfiguration());	
			AdminResponse adminResponse = new AdminResponse(requestId, "SUCCESS", "Collection updated successfully");
			return ResponseEntity.ok().body(adminResponse);
			
		} catch (Exception e) {
			LOGGER.error("[{}] Failed to update collection via admin interface: name={}, error={}", 
								requestId, name, e.getMessage(), e);
			AdminResponse adminResponse = new AdminResponse(requestId, "ERROR", 
					"Failed to update collection: " + e.getMessage());
			return ResponseEntity.internalServerError().body(adminResponse);
		}
	}	

	/**
	 * Checks existence first and then deletes; both a missing collection and a false result from
	 * deleteCollection end as a bodiless 404.
	 */
	@DeleteMapping("/collections/{name}")
	@ResponseBody
	public ResponseEntity<AdminResponse> deleteCollection(	@PathVariable String name,
															@RequestParam String requestId) {
		if (!validateRequest(requestId)) {
			return ResponseEntity.badRequest().build();
		}
		
		LOGGER.debug("[{}] Received delete collection request: collection={}", requestId, name);
		
		try {
			if (!collectionService.hasCollection(name)) {
				LOGGER.warn("[{}] Collection not found for deletion: collection={}", requestId, name);
				return ResponseEntity.notFound().build();
			}
			boolean deleted = collectionService.deleteCollection(name);
			if (deleted) {
				LOGGER.info("[{}] Collection deleted successfully via admin interface: collection={}", 
								requestId, name);
				AdminResponse adminResponse = new AdminResponse(requestId, "SUCCESS", "Collection deleted successfully");
				return ResponseEntity.ok().body(adminResponse);
			} else {
				LOGGER.warn("[{}] Collection {} not found for deletion", requestId, name);
				return ResponseEntity.notFound().build();
			}
			
		} catch (Exception e) {
			LOGGER.error("[{}] Failed to delete collection via admin interface: collection={}, error={}", 
							requestId, name, e.getMessage(), e);
			AdminResponse adminResponse = new AdminResponse(requestId, "ERROR", 
					"Failed to delete collection. " + e.getMessage());
			return ResponseEntity.internalServerError().body(adminResponse);
		}
	}
	

	/**
	 * Returns configuration names only; failures give a bodiless 500.
	 */
	@GetMapping("/configurations")
	@ResponseBody
	public ResponseEntity<List<String>> listConfigurations(	@RequestParam String requestId) {
		if (!validateRequest(requestId)) {
			return ResponseEntity.badRequest().build();
		}
		
		LOGGER.debug("[{}] Received get all configurations request", requestId);
		
		try {
			List<String> configurations = configurationService.listConfigurations();
			LOGGER.debug("[{}] Returning {} configurations via admin API", requestId, configurations.size());
			return ResponseEntity.ok(configurations);
			
		} catch (Exception e) {
			LOGGER.error("[{}] Failed to retrieve configurations via admin interface: , error={}", 
						requestId, e.getMessage(), e);
			return ResponseEntity.internalServerError().build();
		}
	}

	/**
	 * Only the path name reaches the service; the request carries no body, so what gets uploaded
	 * for that name is decided entirely by configurationService.
	 */
	@PostMapping("/configurations/{name}")
	@ResponseBody
	public ResponseEntity<AdminResponse> uploadConfiguration(
			@PathVariable String name,
			@RequestParam String requestId
		) {
		if (!validateRequest(requestId)) {
			return ResponseEntity.badRequest().build();
		}
		
		LOGGER.debug("[{}] Received upload configuration request: name='{}'", requestId, name);
		
		try {
			configurationService.uploadConfiguration(name);
			LOGGER.info("[{}] Configuration uploaded successfully via admin interface: name='{}'", 
											requestId, name);
			AdminResponse adminResponse = new AdminResponse(requestId, "SUCCESS", "Configuration uploaded successfully");
			return ResponseEntity.ok().body(adminResponse);
			
		} catch (Exception e) {
			LOGGER.error("[{}] Failed to upload configuration via admin interface: name={}, error={}", 
								requestId, name, e.getMessage(), e);
			AdminResponse adminResponse = new AdminResponse(requestId, "ERROR", 
					"Failed to upload configuration: " + e.getMessage());
			return ResponseEntity.internalServerError().body(adminResponse);
		}
	}
	
	/**
	 * Follows the deleteCollection pattern: hasConfiguration guards the delete, and a false result
	 * from deleteConfiguration is also treated as not found.
	 */
	@DeleteMapping("/configurations/{name}")
	@ResponseBody
	public ResponseEntity<AdminResponse> deleteConfiguration(	@PathVariable String name,
																		 @RequestParam String requestId) {
		if (!validateRequest(requestId)) {
			return ResponseEntity.badRequest().build();
		}
		
		LOGGER.debug("[{}] Received delete configuration request: configuration={}", requestId, name);
		
		try {
			if (!configurationService.hasConfiguration(name)) {
				LOGGER.warn("[{}] Configuration not found for deletion via admin interface: configuration={}", 
						requestId, name);
				return ResponseEntity.notFound().build();
			}
			boolean deleted = configurationService.deleteConfiguration(name);
			if (deleted) {
				LOGGER.info("[{}] Configuration deleted successfully via admin interface: configuration={}", 
						requestId, name);
				AdminResponse adminResponse = new AdminResponse(requestId, "SUCCESS", "Configuration deleted successfully");
				return ResponseEntity.ok().body(adminResponse);
			} else {
				LOGGER.warn("[{}] Configuration {} not found for deletion", requestId, name);
				return ResponseEntity.notFound().build();
			}
			
		} catch (Exception e) {
			LOGGER.error("[{}] Failed to delete configuration via admin interface: configuration={}, error={}", 
							requestId, name, e.getMessage(), e);
			AdminResponse adminResponse = new AdminResponse(requestId, "ERROR", 
					"Failed to delete configuration: " + e.getMessage());
			return ResponseEntity.internalServerError().body(adminResponse);
		}
	}
	

	/**
	 * Returns synonym set names; failures give a bodiless 500.
	 */
	@GetMapping("/synonyms")
	@ResponseBody
	public ResponseEntity<List<String>> listSynonymSets(	@RequestParam String requestId) {
		if (!validateRequest(requestId)) {
			return ResponseEntity.badRequest().build();
		}
		
		LOGGER.debug("[{}] Received list all synonyms sets request", requestId);
		
		try {
			List<String> synonymSets = synonymService.listSynonymSets();
			LOGGER.debug("[{}] Returning {} synonym sets via admin API", requestId, synonymSets.size());
			return ResponseEntity.ok(synonymSets);
			
		} catch (Exception e) {
			LOGGER.error("[{}] Failed to retrieve synonym sets via admin interface: , error={}", 
						requestId, e.getMessage(), e);
			return ResponseEntity.internalServerError().build();
		}
	}

	/**
	 * fileName and language are required query parameters and are passed through to the service
	 * unchanged together with the path name; only requestId is checked here.
	 */
	@PostMapping("/synonyms/{name}")
	@ResponseBody
	public ResponseEntity<AdminResponse> uploadSynonyms(
			@PathVariable String name,
			@RequestParam String fileName,
			@RequestParam String language,
			@RequestParam String requestId
		) {
		if (!validateRequest(requestId)) {
			return ResponseEntity.badRequest().build();
		}
		
		LOGGER.debug("[{}] Received upload synonyms request: name='{}'", requestId, name);
		
		try {
			synonymService.uploadSynonyms(name, fileName, language);
			LOGGER.info("[{}] Synonyms uploaded successfully via admin interface: name='{}'", 
											requestId, name);
			AdminResponse adminResponse = new AdminResponse(requestId, "SUCCESS", "Synonyms uploaded successfully");
			return ResponseEntity.ok().body(adminResponse);
			
		} catch (Exception e) {
			LOGGER.error("[{}] Failed to upload synonyms via admin interface: name={}, error={}", 
								requestId, name, e.getMessage(), e);
			AdminResponse adminResponse = new AdminResponse(requestId, "ERROR", 
					"Failed to upload synonyms: " + e.getMessage());
			return ResponseEntity.internalServerError().body(adminResponse);
		}
	}
	
	/**
	 * Unlike the collection and configuration deletes there is no existence pre-check; a false
	 * return from deleteSynonyms is the only not-found signal.
	 */
	@DeleteMapping("/synonyms/{name}")
	@ResponseBody
	public ResponseEntity<AdminResponse> deleteSynonyms(	@PathVariable String name,
															@RequestParam String requestId) {
		if (!validateRequest(requestId)) {
			return ResponseEntity.badRequest().build();
		}
		
		LOGGER.debug("[{}] Received delete synonyms request: synonyms={}", requestId, name);
		
		try {
			boolean deleted = synonymService.deleteSynonyms(name);
			if (deleted) {
				LOGGER.info("[{}] Synonyms deleted successfully via admin interface: synonyms={}", requestId, name);
				AdminResponse adminResponse = new AdminResponse(requestId, "SUCCESS", "synonyms deleted successfully");
				return ResponseEntity.ok().body(adminResponse);
			} else {
				LOGGER.warn("[{}] Synonyms {} not found for deletion", requestId, name);
				return ResponseEntity.notFound().build();
			}
			
		} catch (Exception e) {
			LOGGER.error("[{}] Failed to delete synonyms via admin interface: configuration={}, error={}", 
							requestId, name, e.getMessage(), e);
			AdminResponse adminResponse = new AdminResponse(requestId, "ERROR", 
					"Failed to delete synonyms: " + e.getMessage());
			return ResponseEntity.internalServerError().body(adminResponse);
		}
	}



	/**
	 * Reports indexer state through the AdminResponse message as "running" or "idle". There is no
	 * try block, so an exception here is left to Spring's default error handling.
	 */
	@GetMapping("/typeahead/status")
	@ResponseBody
	public ResponseEntity<AdminResponse> getTypeAheadStatus(@RequestParam String requestId) {
		if (!validateRequest(requestId)) {
			return ResponseEntity.badRequest().build();
		}
		
		String status = typeAheadIndexerService.isRunning() ? "running" : "idle";
		AdminResponse adminResponse = new AdminResponse(requestId, "SUCCESS", status);
		return ResponseEntity.ok(adminResponse);
	}

	/**
	 * Refuses with 409 when indexing is already running. Otherwise it launches indexAllTypeAhead
	 * on a new thread and returns 200 at once, so "started" means only that the thread was
	 * launched, not that indexing succeeded.
	 */
	@PostMapping("/typeahead/start")
	@ResponseBody
	public ResponseEntity<AdminResponse> startTypeAheadIndexing(@RequestParam String requestId) {
		if (!validateRequest(requestId)) {
			return ResponseEntity.badRequest().build();
		}
		
		if (typeAheadIndexerService.isRunning()) {
			AdminResponse adminResponse = new AdminResponse(requestId, "ERROR", "Type-ahead indexing is already running");
			return ResponseEntity.status(HttpStatus.CONFLICT).body(adminResponse);
		}
		// The thread is named "typeahead-indexing" so it can be identified in thread dumps;
		// exceptions inside it are not seen by this handler.
		new Thread(() -> typeAheadIndexerService.indexAllTypeAhead(), "typeahead-indexing").start();
		LOGGER.info("[{}] Type-ahead indexing started manually", requestId);
		AdminResponse adminResponse = new AdminResponse(requestId, "SUCCESS", "Type-ahead indexing started");
		return ResponseEntity.ok(adminResponse);
	}

	/**
	 * Refuses with 409 when nothing is running. Otherwise it calls stop() and answers "Stop
	 * requested" without waiting for the indexer to actually halt.
	 */
	@PostMapping("/typeahead/stop")
	@ResponseBody
	public ResponseEntity<AdminResponse> stopTypeAheadIndexing(@RequestParam String requestId) {
		if (!validateRequest(requestId)) {
			return ResponseEntity.badRequest().build();
		}
		
		if (!typeAheadIndexerService.isRunning()) {
			AdminResponse adminResponse = new AdminResponse(requestId, "ERROR", "Type-ahead indexing is not running");
			return ResponseEntity.status(HttpStatus.CONFLICT).body(adminResponse);
		}
		typeAheadIndexerService.stop();
		LOGGER.info("[{}] Type-ahead indexing stop requested", requestId);
		AdminResponse adminResponse = new AdminResponse(requestId, "SUCCESS", "Stop requested");
		return ResponseEntity.ok(adminResponse);
	}

	/**
	 * Checks run in order and the first failure wins: clientId must be non-blank, it must not make
	 * StringUtil.containsNonWordChars return true, the name must be non-blank, and at least one of
	 * the three field arrays must be non-null and non-empty.
	 */
	private String validateClient(Client client) {
		if (client.getClientId() == null || client.getClientId().trim().isEmpty()) {
			LOGGER.warn("Client is missing clientId");
			return "ClientId is required";
		}

		if (StringUtil.containsNonWordChars(client.getClientId())) {
			LOGGER.warn("ClientId has invalid characters");
			return "ClientId has invalid characters";
		}
		// A whitespace-only name such as "  " trims to empty and is refused just like a null one.
		if (client.getName() == null || client.getName().trim().isEmpty()) {
			LOGGER.warn("Client is missing client name");
			return "Client name is required";
		}

		// emptyFields starts true and is cleared only by a non-empty array. A null array neither
		// warns nor clears it, and an empty array logs a warning but still counts as empty.
		boolean emptyFields = true;
		if (client.getFieldsHigh() != null) {
			String[] fields = client.getFieldsHigh();
			if (fields.length == 0) {
				LOGGER.warn("Empty high relevancy fields list");
			} else {
				emptyFields = false;
			}
		}
		// For example, fieldsHigh null, fieldsLow of length 0 and fieldsContent of length 1 gives
		// one warning for the low list, emptyFields becomes false, and the client passes.
		if (client.getFieldsLow() != null) {
			String[] fields = client.getFieldsLow();
			if (fields.length == 0) {
				LOGGER.warn("Empty low relevancy fields list");
			} else {
				emptyFields = false;
			}
		}
		if (client.getFieldsContent() != null) {
			String[] fields = client.getFieldsContent();
			if (fields.length == 0) {
				LOGGER.warn("Empty content fields list");
			} else {
				emptyFields = false;
			}
		}
		if (emptyFields) {
			LOGGER.warn("Empty fields list");
			// This text becomes the AdminResponse message that saveClient returns to the caller
			// with a 400.
			return "Empoty fields list";
		}

		return null;
	}

}
