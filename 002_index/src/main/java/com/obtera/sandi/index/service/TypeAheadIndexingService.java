package com.obtera.sandi.index.service;

import com.obtera.sandi.base.model.Client;
import com.obtera.sandi.base.model.Collection;
import com.obtera.sandi.base.service.ClientService;
import com.obtera.sandi.base.service.CollectionService;
import com.obtera.sandi.base.service.solr.SolrService;
import com.obtera.sandi.base.util.ClientException;
import com.obtera.sandi.base.util.CollectionException;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.solr.client.solrj.SolrServerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Service for indexing type-ahead suggestions from client collections
 * into routing-aware type-ahead collections.
 * 
 * Suggestions are routed to the appropriate type-ahead collection based on
 * the client's assigned collection name using the "_ta_" prefix.
 * 
 * Example:
 * - Client with collection "customer1" -> Type-ahead collection "_ta_customer1"
 * - Client with collection "store2" -> Type-ahead collection "_ta_store2"
 */
@Service
public class TypeAheadIndexingService {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(TypeAheadIndexingService.class);
	private static final String TYPE_AHEAD_PREFIX = "_ta_";
	/**
	 * This is both the page size and the offset step in indexDocuments, so the two always move
	 * together.
	 */
	private static final int BATCH_SIZE = 1000; // Process documents in batches
	
	// SimpleDateFormat for Solr date format
	private static final SimpleDateFormat SOLR_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	static {
		// UTC is required because the pattern writes a literal 'Z'. Under the local zone, the
		// filter bound would shift by the zone offset.
		SOLR_DATE_FORMAT.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
	}
	
	@Autowired
	private SolrService solrService;
	
	@Autowired
	private ClientService clientService;
	
	@Autowired
	private CollectionService collectionService;
	
	/**
	 * Get the type-ahead collection name for a given client collection.
	 * 
	 * @param clientCollection the client's data collection name
	 * @return the corresponding type-ahead collection name
	 */
	public String getTypeAheadCollectionName(String clientCollection) {
		// No check is made here. A null argument yields "_ta_null" and an empty one yields "_ta_".
		return TYPE_AHEAD_PREFIX + clientCollection;
	}
	
	/**
	 * Check if a collection is a type-ahead collection.
	 * 
	 * @param collectionName the collection name to check
	 * @return true if it's a type-ahead collection
	 */
	public boolean isTypeAheadCollection(String collectionName) {
		// Null returns false, so getSourceCollectionName returns null for null input.
		return collectionName != null && collectionName.startsWith(TYPE_AHEAD_PREFIX);
	}
	
	/**
	 * Get the source collection name from a type-ahead collection name.
	 * 
	 * @param typeAheadCollection the type-ahead collection name
	 * @return the source collection name, or null if not a type-ahead collection
	 */
	public String getSourceCollectionName(String typeAheadCollection) {
		if (isTypeAheadCollection(typeAheadCollection)) {
			// For example, "_ta_customer1" gives "customer1". A bare "_ta_" gives an empty name.
			return typeAheadCollection.substring(TYPE_AHEAD_PREFIX.length());
		}
		return null;
	}
	
	/**
	 * Create a type-ahead collection for a source collection if it doesn't exist.
	 * 
	 * @param clientCollection the client's data collection name
	 * @throws CollectionException if collection creation fails
	 */
	public void createTypeAheadCollection(String clientCollection) throws CollectionException {
		String typeAheadCollection = getTypeAheadCollectionName(clientCollection);
		
		// Creation happens only when the collection is absent, so repeated calls are harmless. The
		// check and the create are separate calls.
		if (!collectionService.hasCollection(typeAheadCollection)) {
			LOGGER.info("Creating type-ahead collection '{}' for '{}'", typeAheadCollection, clientCollection);
			
			// Create collection with minimal shards/replicas for type-ahead data
			Collection collection = new Collection(typeAheadCollection, "_typeahead");
			collection.setShards(1);
			collection.setReplicas(1);
			
			collectionService.createCollection(collection);
			LOGGER.info("Successfully created type-ahead collection '{}'", typeAheadCollection);
		} else {
			LOGGER.info("Type-ahead collection '{}' already exists", typeAheadCollection);
		}
	}
	
	/**
	 * Delete the type-ahead collection for a client collection.
	 * 
	 * @param clientCollection the client's data collection name
	 * @throws CollectionException if collection deletion fails
	 */
	public void deleteTypeAheadCollection(String clientCollection) throws CollectionException {
		String typeAheadCollection = getTypeAheadCollectionName(clientCollection);
		
		if (collectionService.hasCollection(typeAheadCollection)) {
			LOGGER.info("Deleting type-ahead collection '{}'", typeAheadCollection);
			collectionService.deleteCollection(typeAheadCollection);
			LOGGER.info("Successfully deleted type-ahead collection '{}'", typeAheadCollection);
		} else {
			LOGGER.info("Type-ahead collection '{}' does not exist", typeAheadCollection);
		}
	}
	
	/**
	 * Synchronize type-ahead collections with client collections.
	 * - Creates missing type-ahead collections
	 * - Deletes orphaned type-ahead collections (where source collection doesn't exist)
	 */
	public void syncTypeAheadCollections() {
		LOGGER.info("Synchronizing type-ahead collections");
		
		try {
			// Get all collections
			List<String> allCollections = collectionService.listCollections();
			
			// Build sets of client and type-ahead collections
			Set<String> clientCollections = new HashSet<>();
			Set<String> typeAheadCollections = new HashSet<>();
			
			// The _ta_ test must come before the underscore tests, since every type-ahead name
			// also starts with "_". Because type-ahead names never reach the client set, no
			// "_ta__ta_x" collection is ever created.
			for (String coll : allCollections) {
				if (isTypeAheadCollection(coll)) {
					typeAheadCollections.add(coll);
				} else if (!coll.startsWith("_")) {
					// Regular client collection (doesn't start with underscore)
					clientCollections.add(coll);
				} else if (coll.equals("_documents") || coll.startsWith("_documents_")) {
					// _documents collections are also treated as client collections
					clientCollections.add(coll);
				}
			}
			
			// Create missing type-ahead collections
			for (String clientColl : clientCollections) {
				String expectedTypeAhead = getTypeAheadCollectionName(clientColl);
				if (!typeAheadCollections.contains(expectedTypeAhead)) {
					try {
						LOGGER.info("Creating missing type-ahead collection for '{}'", clientColl);
						createTypeAheadCollection(clientColl);
					} catch (Exception e) {
						// One failed creation is logged and the loop continues with the other
						// client collections.
						LOGGER.error("Failed to create type-ahead collection for '{}': {}", 
								clientColl, e.getMessage());
					}
				}
			}
			
			// Delete orphaned type-ahead collections
			for (String typeAheadColl : typeAheadCollections) {
				String sourceCollection = getSourceCollectionName(typeAheadColl);
				// Orphan means the source name is not in the client set. So "_ta__foo" is deleted
				// even when "_foo" exists, because underscore names other than _documents never
				// enter that set.
				if (sourceCollection != null && !clientCollections.contains(sourceCollection)) {
					try {
						LOGGER.info("Deleting orphaned type-ahead collection '{}'", typeAheadColl);
						// This deletes directly without rechecking existence, unlike
						// deleteTypeAheadCollection.
						collectionService.deleteCollection(typeAheadColl);
					} catch (Exception e) {
						LOGGER.error("Failed to delete orphaned type-ahead collection '{}': {}", 
								typeAheadColl, e.getMessage());
					}
				}
			}
			
			LOGGER.info("Type-ahead collection synchronization completed");
			
		} catch (Exception e) {
			// All failures are only logged; callers of the sync never see an exception.
			LOGGER.error("Failed to synchronize type-ahead collections: {}", e.getMessage(), e);
		}
	}
	
	/**
	 * Index type-ahead suggestions for all clients.
	 * 
	 * Algorithm:
	 * 1. Get all active clients
	 * 2. For each client, get their collection (clientCollection)
	 * 3. Use _ta_ prefix to find the type-ahead collection (_ta_[clientCollection])
	 * 4. Query for documents indexed after the last scan date in the type-ahead collection
	 * 5. For each document, extract suggestions from fieldsHigh fields
	 * 6. Index suggestions to the type-ahead collection
	 */
	public void indexAllTypeAhead() {
		LOGGER.info("Starting type-ahead indexing for all clients");
		
		long startTime = System.currentTimeMillis();
		int totalIndexed = 0;
		int totalClients = 0;
		
		try {
			List<Client> clients = clientService.listClients();
			LOGGER.info("Found {} clients to process", clients.size());
			
			for (Client client : clients) {
				// Inactive clients are neither processed nor counted in totalClients.
				if (!client.isActive()) {
					LOGGER.debug("Skipping inactive client: {}", client.getClientId());
					continue;
				}
				
				try {
					int indexed = indexTypeAheadForClient(client);
					totalIndexed += indexed;
					// This counts clients that finished without an exception, including those that
					// indexed nothing.
					totalClients++;
					
				} catch (Exception e) {
					LOGGER.error("Failed to index type-ahead for client '{}': {}", 
							client.getClientId(), e.getMessage(), e);
				}
			}
			
			long duration = System.currentTimeMillis() - startTime;
			LOGGER.info("Type-ahead indexing completed. Processed {} clients, indexed {} suggestions in {}ms",
					totalClients, totalIndexed, duration);
			
		} catch (Exception e) {
			LOGGER.error("Failed to index type-ahead for all clients: {}", e.getMessage(), e);
		}
	}
	
	/**
	 * Index type-ahead suggestions for a single client.
	 * Routes suggestions to the appropriate type-ahead collection based on the client's
	 * assigned collection name.
	 * 
	 * Algorithm:
	 * 1. Get the client's collection (clientCollection, e.g. "customer1")
	 * 2. Use _ta_ prefix to locate the type-ahead collection (_ta_customer1)
	 * 3. Create the type-ahead collection if it doesn't exist
	 * 4. Query the last scan date for this type-ahead collection
	 * 5. Query documents from the source collection indexed after that date
	 * 6. Extract 1- to 4-word shingles from those fieldsHigh fields
	 * 7. Index suggestions to the type-ahead collection with clientId metadata
	 * 
	 * @param client the client to process
	 * @return number of suggestions indexed
	 * @throws CollectionException if the type-ahead collection cannot be created
	 */
	public int indexTypeAheadForClient(Client client) throws CollectionException, SolrServerException, IOException {
		String clientId = client.getClientId();
		
		// Get the client's assigned collection
		String clientCollection = client.getCollection();
		// A missing or empty collection returns 0 before any type-ahead collection is created.
		if (clientCollection == null || clientCollection.isEmpty()) {
			LOGGER.warn("Client '{}' has no collection configured", clientId);
			return 0;
		}
		
		LOGGER.info("Indexing type-ahead for client '{}' collection '{}'", clientId, clientCollection);
		
		// Check if the source collection exists
		if (!collectionService.hasCollection(clientCollection)) {
			LOGGER.warn("Client collection '{}' does not exist", clientCollection);
			return 0;
		}
		
		// Get the type-ahead collection name using _ta_ prefix
		String typeAheadCollection = getTypeAheadCollectionName(clientCollection);
		
		// Create type-ahead collection if it doesn't exist
		if (!collectionService.hasCollection(typeAheadCollection)) {
			// The collection is created before fieldsHigh is checked, so a client without high
			// relevancy fields still ends up with an empty type-ahead collection.
			createTypeAheadCollection(clientCollection);
		}
		
		// Get the last scan date from the type-ahead collection
		Date lastIndexDate = getLastIndexDate(typeAheadCollection);
		LOGGER.debug("Last index date for '{}': {}", typeAheadCollection, lastIndexDate);
		
		// Get fieldsHigh configuration
		String[] fieldsHigh = client.getFieldsHigh();
		if (fieldsHigh == null || fieldsHigh.length == 0) {
			LOGGER.info("Client '{}' has no high relevancy fields configured", clientId);
			return 0;
		}
		
		// Query documents from the source collection modified after the last scan
		int totalIndexed = indexDocuments(
			clientId, 
			clientCollection,
			typeAheadCollection,
			fieldsHigh, 
			lastIndexDate);
		
		// This runs only after indexDocuments returns normally. Any Solr exception propagates to
		// the caller first.
		updateLastScanDate(typeAheadCollection);
		
		LOGGER.info("Indexed {} type-ahead suggestions for client '{}'", totalIndexed, clientId);
		return totalIndexed;
	}
	
	/**
	 * Get the last index date from the type-ahead collection.
	 * Takes the newest "_indexed" value among the collection's documents.
	 * 
	 * @param typeAheadCollection the type-ahead collection name
	 * @return the last index date, or epoch (1970-01-01) if not found
	 */
	private Date getLastIndexDate(String typeAheadCollection) {
		// Fetch the document with the newest _indexed value
		org.apache.solr.client.solrj.SolrQuery query = new org.apache.solr.client.solrj.SolrQuery("*:*");
		// The newest suggestion's _indexed value is the time the previous run wrote it, so it
		// becomes the lower bound for the next run's source filter.
		query.setSort("_indexed", org.apache.solr.client.solrj.SolrQuery.ORDER.desc);
		query.setRows(1);
		query.setFields("_indexed");
		
		org.apache.solr.common.SolrDocumentList results = null;
		try {
			org.apache.solr.client.solrj.response.QueryResponse response = 
					solrService.getSolrClient().query(typeAheadCollection, query);
			results = response.getResults();
		} catch (Exception e) {
			// If collection doesn't exist or query fails, return epoch
		}
		
		// An empty collection, a failed query or a non-Date value all yield epoch, which makes the
		// next run rescan the whole source collection.
		if (results != null && results.size() > 0) {
			org.apache.solr.common.SolrDocument doc = results.get(0);
			Object indexed = doc.getFieldValue("_indexed");
			if (indexed instanceof Date) {
				return (Date) indexed;
			}
		}
		
		// Return epoch (very old date) if no previous scan found
		return new Date(0);
	}
	
	/**
	 * Index documents from a source collection into the type-ahead collection.
	 * Pages through documents with _indexed on or after the last scan date and
	 * extracts suggestions from each batch.
	 * 
	 * @param clientId the client ID
	 * @param clientCollection the source collection
	 * @param typeAheadCollection the destination type-ahead collection
	 * @param fieldsHigh the relevancy fields to scan
	 * @param lastScanDate only process documents after this date
	 * @return number of suggestions indexed
	 */
	private int indexDocuments(String clientId, String clientCollection, String typeAheadCollection,
			String[] fieldsHigh, Date lastScanDate) throws SolrServerException, IOException {
		
		LOGGER.debug("Querying documents from '{}' updated after {}", clientCollection, lastScanDate);
		
		// Format date for Solr query
		String dateFilter = SOLR_DATE_FORMAT.format(lastScanDate);
		
		// Query for documents indexed after the last scan date
		org.apache.solr.client.solrj.SolrQuery query = new org.apache.solr.client.solrj.SolrQuery("*:*");
		// The range is inclusive and the date is cut to whole seconds, so some source documents
		// are read again on the next run. For example, a last date of 12:00:00.750 becomes
		// 12:00:00, and documents indexed from 12:00:00.000 onward match again.
		query.addFilterQuery("_indexed:[" + dateFilter + " TO *]");
		
		// Only fetch the fields we need (fieldsHigh)
		query.setFields(fieldsHigh);
		
		// Paginate through results
		query.setRows(BATCH_SIZE);
		query.setStart(0);
		
		int totalIndexed = 0;
		int start = 0;
		org.apache.solr.common.SolrDocumentList results;
		
		// The body runs at least once. An empty page ends the loop even if numFound has not been
		// reached.
		do {
			query.setStart(start);
			org.apache.solr.client.solrj.response.QueryResponse response = 
					solrService.getSolrClient().query(clientCollection, query);
			
			results = response.getResults();
			
			if (results == null || results.isEmpty()) {
				break;
			}
			
			LOGGER.debug("Processing batch of {} documents from '{}'", results.size(), clientCollection);
			
			// Extract suggestions from high relevancy fields
			List<org.apache.solr.common.SolrInputDocument> typeAheadDocs = 
					extractSuggestions(results, clientId, fieldsHigh);
			
			// Index the type-ahead suggestions in the type-ahead collection
			if (!typeAheadDocs.isEmpty()) {
				// Add to Solr
				solrService.getSolrClient().add(typeAheadCollection, typeAheadDocs);
				// This counts documents sent, not distinct suggestions. A phrase found in two
				// batches is sent and counted twice, with the same _id both times.
				totalIndexed += typeAheadDocs.size();
			}
			
			// This pages by offset. With BATCH_SIZE 1000 and 2500 hits, the starts are 0, 1000 and
			// 2000; at 3000 the loop stops.
			start += BATCH_SIZE;
			
		} while (start < results.getNumFound());
		
		// Commit any remaining suggestions in the type-ahead collection
		if (totalIndexed > 0) {
			// One commit covers all batches. When nothing was added, no commit is sent.
			solrService.getSolrClient().commit(typeAheadCollection);
		}
		
		return totalIndexed;
	}
	
	/**
	 * Extract suggestions from a batch of source collection documents.
	 * 
	 * @param documents the source collection documents
	 * @param clientId the client ID for metadata
	 * @param fieldsHigh the relevancy fields to extract suggestions from
	 * @return list of SolrInputDocuments ready to index to type-ahead collection
	 */
	private List<org.apache.solr.common.SolrInputDocument> extractSuggestions(
			org.apache.solr.common.SolrDocumentList documents,
			String clientId,
			String[] fieldsHigh) {
		
		List<org.apache.solr.common.SolrInputDocument> typeAheadDocs = new ArrayList<>();
		// Duplicates are removed only within one call, which is one batch of source documents.
		Set<String> uniqueSuggestions = new HashSet<>(); // Avoid duplicates within this batch
		Date now = new Date();
		
		for (org.apache.solr.common.SolrDocument doc : documents) {
			// Extract suggestions from each high relevancy field
			for (String field : fieldsHigh) {
				Object fieldValue = doc.getFieldValue(field);
				
				if (fieldValue != null) {
					
					// Create 1- to 4-word shingles
					List<String> values = createShingles((String) fieldValue, 1, 4);
					
					for (String value : values) {
						// Filter out very short or very long suggestions
						if (value.isEmpty() || value.length() < 2 || value.length() > 100) {
							continue;
						}
						
						// Skip suggestions already seen in this batch
						if (uniqueSuggestions.add(value)) {
							// Create SolrInputDocument for type-ahead collection
							org.apache.solr.common.SolrInputDocument typeAheadDoc = 
								new org.apache.solr.common.SolrInputDocument();
							
							// The suggestion text itself is the id, with its case kept, so "Apple"
							// and "apple" become separate documents.
							typeAheadDoc.addField("_id", value);
							typeAheadDoc.addField("clientId", clientId);
							// Every suggestion gets the same fixed weight of 1.
							typeAheadDoc.addField("weight", 1);
							// Every suggestion in a batch shares one timestamp. This value is what
							// getLastIndexDate reads back as the scan marker.
							typeAheadDoc.addField("_indexed", now);
							
							typeAheadDocs.add(typeAheadDoc);
						}
					}
				}
			}
		}
		
		return typeAheadDocs;
	}
	
	/**
	 * Helper method to create shingles (n-grams) from a block of text.
	 * For example, shingling the text "she was sitting on the hillside" with size=2
	 * would return suggestions:
	 * ["she was", "was sitting", "sitting on", "on the", "the hillside"]
	 * 
	 * For shingle size=3:
	 * ["she was sitting", "was sitting on", "sitting on the", "on the hillside"]
	 * 
	 * @param text the input text to split into shingles
	 * @param shingleSize the number of words per shingle (must be >= 1)
	 * @return a list of shingles, or empty list if input is invalid or too short
	 */
	public static List<String> createShingles(String text, int shingleSize) {
		List<String> shingles = new ArrayList<>();
		
		// Validate input
		if (text == null || text.trim().isEmpty() || shingleSize < 1) {
			return shingles;
		}
		
		// Split text into words
		// Using \s+ to handle multiple spaces, tabs, newlines
		String[] words = text.trim().split("\\s+");
		
		// If there aren't enough words to create even one shingle, return empty list
		if (words.length < shingleSize) {
			return shingles;
		}
		
		// Create shingles by sliding a window of 'shingleSize' words
		for (int i = 0; i <= words.length - shingleSize; i++) {
			StringBuilder shingle = new StringBuilder();
			
			// Build the shingle from consecutive words
			for (int j = 0; j < shingleSize; j++) {
				if (j > 0) {
					shingle.append(" ");
				}
				shingle.append(words[i + j]);
			}
			
			shingles.add(shingle.toString());
		}
		
		return shingles;
	}
	
	/**
	 * Helper method to create shingles for multiple sizes (minShingleSize to maxShingleSize).
	 * For example, shingling "she was sitting on the hillside" with sizes 1 to 3
	 * would return all 1-word, 2-word, and 3-word shingles.
	 * 
	 * @param text the input text to split into shingles
	 * @param minShingleSize the minimum number of words per shingle
	 * @param maxShingleSize the maximum number of words per shingle
	 * @return a list of shingles for all sizes from min to max
	 */
	public static List<String> createShingles(String text, int minShingleSize, int maxShingleSize) {
		List<String> allShingles = new ArrayList<>();
		
		// If min exceeds max, the result is empty. Output is grouped by size: all 1-word shingles,
		// then 2-word, and so on. Six words with sizes 1 to 4 give 6+5+4+3 = 18 shingles.
		for (int size = minShingleSize; size <= maxShingleSize; size++) {
			allShingles.addAll(createShingles(text, size));
		}
		
		return allShingles;
	}
	
	/**
	 * Build an atomic update (set) of the _indexed field for the last scan date.
	 * The document is not sent to Solr; the last index date is read from the
	 * suggestions' _indexed values.
	 * 
	 * @param typeAheadCollection the type-ahead collection name
	 */
	private void updateLastScanDate(String typeAheadCollection) throws SolrServerException, IOException {
		Date now = new Date();
		String nowStr = SOLR_DATE_FORMAT.format(now);
		
		// Atomic update to set only the _indexed field
		java.util.Map<String, Object> fieldModifier = new java.util.HashMap<>();
		fieldModifier.put("set", nowStr);
		
		org.apache.solr.common.SolrInputDocument doc = new org.apache.solr.common.SolrInputDocument();
		doc.addField("id", "*"); // Special doc to track last scan date
		doc.addField("_indexed", fieldModifier); // Atomic update
		
		LOGGER.debug("Updated last scan date for '{}' to {}", typeAheadCollection, nowStr);
	}
	
	/**
	 * Get the type-ahead collection name for a specific client.
	 * 
	 * @param clientId the client ID
	 * @return the type-ahead collection name for the client's collection
	 * @throws ClientException if client not found
	 * @throws CollectionException if the client has no collection configured
	 */
	public String getTypeAheadCollectionForClient(String clientId) throws ClientException, CollectionException {
		Client client = clientService.getClient(clientId);
		// An unknown client is reported as ClientException, and a client without a collection as
		// CollectionException.
		if (client == null) {
			throw new ClientException("Client not found: " + clientId);
		}
		
		String clientCollection = client.getCollection();
		if (clientCollection == null || clientCollection.isEmpty()) {
			throw new CollectionException("Client has no collection configured");
		}
		
		return getTypeAheadCollectionName(clientCollection);
	}	
}
