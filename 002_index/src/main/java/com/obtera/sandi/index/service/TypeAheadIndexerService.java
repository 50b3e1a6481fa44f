package com.obtera.sandi.index.service;

import com.obtera.sandi.base.model.Client;
import com.obtera.sandi.base.service.ClientService;
import com.obtera.sandi.base.service.CollectionService;
import com.obtera.sandi.base.util.CollectionException;
import com.obtera.sandi.index.model.TypeAheadEntry;
import com.obtera.util.StringUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/**
 * Service for indexing type-ahead N-grams.
 * <p>
 * This abstract class handles the generic logic of generating N-grams from documents
 * in various client collections and creating/updating dedicated _ta_ collections.
 * Storage-specific operations are implemented by subclasses.
 * </p>
 */
public abstract class TypeAheadIndexerService {

	private static final Logger LOGGER = LoggerFactory.getLogger(TypeAheadIndexerService.class);

	/** Prefix for type-ahead collection names. */
	public static final String TYPE_AHEAD_PREFIX = "_ta_";

	/** Document ID used to track the last successful run. */
	protected static final String LAST_RUN_DOC_ID = "_";

	/** Field name for last run date in the tracking document. */
	protected static final String LAST_RUN_FIELD = "_last_run";

	/** Text field name in type-ahead collections. */
	protected static final String TA_TEXT_FIELD = "text";

	/** Count field name in type-ahead collections. */
	protected static final String TA_COUNT_FIELD = "count";

	/** Batch size for indexing documents. */
	protected static final int BATCH_SIZE = 100;

	/** Weight for HIGH importance fields. */
	protected static final int WEIGHT_HIGH = 3;

	/** Weight for LOW importance fields. */
	protected static final int WEIGHT_LOW = 2;

	/** Weight for CONTENT importance fields. */
	protected static final int WEIGHT_CONTENT = 1;

	/** Date format for storage queries. */
	protected static final SimpleDateFormat SOLR_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	static {
		SOLR_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * Maximum number of distinct ngram entries collected per source collection
	 * before flushing to the type-ahead collection.
	 * Default: 1,000,000. Reduce when memory is constrained.
	 */
	@Value("${sandi.typeahead.indexing.ngram.max:1000000}")
	private int ngramMax;

	@Autowired
	private ClientService clientService;

	@Autowired
	private CollectionService collectionService;

	private final AtomicBoolean running = new AtomicBoolean(false);
	private final AtomicBoolean stopRequested = new AtomicBoolean(false);

	protected static class DocumentPage {
		public final List<Map<String, Object>> docs;
		public final long numFound;
		public DocumentPage(List<Map<String, Object>> docs, long numFound) {
			this.docs = docs;
			this.numFound = numFound;
		}
	}

	// Storage operations (to be implemented by subclasses)
	protected abstract Date getLastRunDate(String taCollectionName);

	protected abstract DocumentPage fetchDocuments(String clientId, 
						String sourceCollection, String[] fields, Date lastRunDate, 
						int startRow, int rows) throws IOException;

	protected abstract void flushToCollection(String taCollectionName, 
						Map<String, TypeAheadEntry> ngramMap) throws IOException;

	protected abstract void commit(String collectionName) throws IOException;

	protected abstract void saveLastRunDate(String taCollectionName, Date lastRunDate) throws IOException;

	public boolean isRunning() {
		return running.get();
	}

	public void stop() {
		stopRequested.set(true);
		LOGGER.info("Type-ahead indexing stop requested");
	}

	public void indexAllTypeAhead() {
		// compareAndSet lets only one run proceed. A second call made while a run is active
		// returns at once. The finally block resets the flag, so a run that fails still releases
		// it.
		if (!running.compareAndSet(false, true)) {
			LOGGER.debug("Type-ahead indexing already running, skipping");
			return;
		}
		// The stop flag is cleared only after this run has taken the running flag. A stop() issued
		// while no run is active is therefore discarded when the next run starts.
		stopRequested.set(false);
		try {
			LOGGER.info("Starting type-ahead indexing for all clients");
			long startTime = System.currentTimeMillis();
			int totalClients = 0;

			List<Client> clients = clientService.listClients();
			LOGGER.info("Found {} clients to process", clients.size());

			for (Client client : clients) {
				if (stopRequested.get()) {
					LOGGER.info("Type-ahead indexing stopped by request");
					break;
				}
				if (!client.isActive()) {
					LOGGER.debug("Skipping inactive client: {}", client.getClientId());
					continue;
				}
				// A failure for one client is logged and the loop moves on to the next client.
				// totalClients counts every client whose call returned normally, including those
				// that returned early with nothing indexed.
				try {
					indexTypeAheadForClient(client);
					totalClients++;
				} catch (Exception e) {
					LOGGER.error("Failed to index type-ahead for client '{}': {}",
							client.getClientId(), e.getMessage(), e);
				}
			}
			long duration = System.currentTimeMillis() - startTime;
			LOGGER.info("Type-ahead indexing completed. Processed {} clients in {}ms",
					totalClients, duration);
		} catch (Exception e) {
			LOGGER.error("Failed to index type-ahead {}", e.getMessage(), e);
		} finally {
			running.set(false);
		}
	}

	private void indexTypeAheadForClient(Client client) throws CollectionException, IOException {

		String clientId = client.getClientId();
		String clientCollection = client.getCollection();

		// Check if client has a collection configured
		if (clientCollection == null || clientCollection.isEmpty()) {
			LOGGER.warn("Client '{}' has no collection configured", clientId);
			return;
		}

		// Check if collection exists
		if (!collectionService.hasCollection(clientCollection)) {
			LOGGER.warn("Client collection '{}' does not exist", clientCollection);
			return;
		}

		// Create type-ahead collection if needed
		String taCollection = getTypeAheadCollectionName(clientCollection);
		if (!collectionService.hasCollection(taCollection)) {
			createTypeAheadCollection(clientCollection);
		}

		// Get last run date for incremental indexing
		Date lastRunDate = getLastRunDate(taCollection);
		
		// Record query start date BEFORE fetching — stored as last_run after a successful run
		Date queryStartDate = new Date();
		LOGGER.info("Processing client '{}' collection '{}', last run: {}",
				clientId, clientCollection, lastRunDate);

		String[] requestedFields = buildQueryFields(client);
		if (requestedFields.length == 0) {
			LOGGER.info("Client '{}' has no fields configured for type-ahead", clientId);
			return;
		}

		// Memory-adaptive: collect up to ngramMax entries, then flush
		Map<String, TypeAheadEntry> ngramMap = new HashMap<>();

		int start = 0;
		long totalDocsProcessed = 0;
		boolean stoppedEarly = false;

		// Pages through the source by offset. The loop ends on a null or empty page, when start
		// reaches numFound, or on a stop request, which is checked only here.
		while (true) {
			if (stopRequested.get()) {
				stoppedEarly = true;
				LOGGER.info("Type-ahead indexing stopped by request during client '{}'", clientId);
				break;
			}

			DocumentPage page = fetchDocuments(clientId, clientCollection, requestedFields,
					lastRunDate, start, BATCH_SIZE);
			// A null page and an empty page both end the loop as if the source were exhausted.
			if (page == null || page.docs.isEmpty()) {
				break;
			}

		// Process each document: extract fields by importance, generate N-grams, aggregate
		for (Map<String, Object> doc : page.docs) {
			// Each call deduplicates only within its own field group. An ngram found in both a
			// high and a content field of one document therefore adds 3 + 1 = 4.
			collectNgrams(doc, client.getFieldsHigh(), WEIGHT_HIGH, ngramMap);
			collectNgrams(doc, client.getFieldsLow(), WEIGHT_LOW, ngramMap);
			collectNgrams(doc, client.getFieldsContent(), WEIGHT_CONTENT, ngramMap);
		}
			totalDocsProcessed += page.docs.size();

			// The offset always advances by BATCH_SIZE, even when the page held fewer documents.
			start += BATCH_SIZE;

			// Memory limit check: flush whenever the entry map exceeds ngramMax
			if (ngramMap.size() > ngramMax) {
				LOGGER.info("Ngram map size {} exceeded limit {}, flushing to collection",
						ngramMap.size(), ngramMax);
				flushToCollection(taCollection, ngramMap);
				ngramMap.clear();
			}

			// Wait between batches to throttle
			if (start < page.numFound) {
				try {
					Thread.sleep(10000L);
				} catch (InterruptedException e) {
					// Keep the interrupt and end the run as if stopped
					Thread.currentThread().interrupt();
					stopRequested.set(true);
				}
			} else {
				break;
			}
		}

		// Skip final flush and last_run update if stopped early
		if (!stoppedEarly) {
			// Flush remaining entries
			if (!ngramMap.isEmpty()) {
				// This final flush, the last-run save and the commit happen only when the loop was
				// not stopped. A stopped run therefore keeps the previous last-run date.
				flushToCollection(taCollection, ngramMap);
			}

			// Only update last run date after a complete run
			saveLastRunDate(taCollection, queryStartDate);
			commit(taCollection);
			LOGGER.info("Type-ahead indexing completed for client '{}', processed {} documents",
					clientId, totalDocsProcessed);
		}
	}

	private String[] buildQueryFields(Client client) {
		// LinkedHashSet keeps the order high, low, content and lists a field named in several
		// groups only once. collectNgrams still reads that field once per group.
		Set<String> fields = new LinkedHashSet<>();
		if (client.getFieldsHigh() != null) {
			for (String f : client.getFieldsHigh()) {
				fields.add(f);
			}
		}
		if (client.getFieldsLow() != null) {
			for (String f : client.getFieldsLow()) {
				fields.add(f);
			}
		}
		if (client.getFieldsContent() != null) {
			for (String f : client.getFieldsContent()) {
				fields.add(f);
			}
		}
		return fields.toArray(new String[0]);
	}

	private void collectNgrams(Map<String, Object> doc, String[] fields, int weight,
			Map<String, TypeAheadEntry> ngramMap) {
		if (fields == null) {
			return;
		}

		// An ngram counts at most once per document and weight group, however often it repeats in
		// the text.
		Set<String> uniqueNgrams = new HashSet<>();

		for (String field : fields) {
			Object value = doc.get(field);
			if (value == null) {
				continue;
			}

			Collection<Object> values;
			// Each element of a multi-valued field is shingled on its own, so no ngram spans two
			// values.
			if (value instanceof Collection) {
				values = (Collection<Object>) value;
			} else {
				values = List.of(value);
			}

			for (Object val : values) {
				if (val == null) continue;
				
				// Generate ngrams (1 to 4)
				List<String> ngrams = createShingles(val.toString(), 1, 4);
				for (String ngram : ngrams) {
					// Basic filtering
					if (ngram.length() >= 2 && ngram.length() <= 100) {
						uniqueNgrams.add(ngram);
					}
				}
			}
		}

		// Update map
		for (String ngram : uniqueNgrams) {
			TypeAheadEntry entry = ngramMap.get(ngram);
			if (entry == null) {
				ngramMap.put(ngram, new TypeAheadEntry(ngram, weight));
			} else {
				entry.addCount(weight);
			}
		}
	}

	public void createTypeAheadCollection(String clientCollection) throws CollectionException {
		String taCollection = getTypeAheadCollectionName(clientCollection);

		if (collectionService.hasCollection(taCollection)) {
			LOGGER.info("Type-ahead collection '{}' already exists", taCollection);
			return;
		}

		LOGGER.info("Creating type-ahead collection '{}' for '{}'", taCollection, clientCollection);

		// Fully qualified because java.util.Collection is imported under the same simple name.
		com.obtera.sandi.base.model.Collection taCollectionObj =
				new com.obtera.sandi.base.model.Collection(taCollection, "_typeahead");
		taCollectionObj.setShards(1);
		taCollectionObj.setReplicas(1);

		collectionService.createCollection(taCollectionObj);

		LOGGER.info("Successfully created type-ahead collection '{}'", taCollection);
	}

	public void deleteTypeAheadCollection(String clientCollection) throws CollectionException {
		String taCollection = getTypeAheadCollectionName(clientCollection);

		if (!collectionService.hasCollection(taCollection)) {
			LOGGER.info("Type-ahead collection '{}' does not exist", taCollection);
			return;
		}

		LOGGER.info("Deleting type-ahead collection '{}'", taCollection);
		collectionService.deleteCollection(taCollection);
		LOGGER.info("Successfully deleted type-ahead collection '{}'", taCollection);
	}

	public String getTypeAheadCollectionName(String clientCollection) {
		// No check is made on the argument; a null yields "_ta_null".
		return TYPE_AHEAD_PREFIX + clientCollection;
	}

	public boolean isTypeAheadCollection(String collectionName) {
		// Null-safe; a null name is never treated as a type-ahead collection.
		return (collectionName != null && collectionName.startsWith(TYPE_AHEAD_PREFIX));
	}

	public String getSourceCollectionName(String typeAheadCollection) {
		if (isTypeAheadCollection(typeAheadCollection)) {
			// Inverse of getTypeAheadCollectionName: "_ta_docs" gives "docs". Names without the
			// prefix give null.
			return typeAheadCollection.substring(TYPE_AHEAD_PREFIX.length());
		}
		return null;
	}

	/**
	 * Create shingles (word n-grams) from text.
	 * <p>
	 * For example, given "the quick brown fox" with shingleSize=2:
	 * Result: ["the quick", "quick brown", "brown fox"]
	 * </p>
	 * 
	 * @param text The input text
	 * @param shingleSize The number of words per shingle (use 2 for 2-word shingles)
	 * @return List of shingles
	 */
	public static List<String> createShingles(String text, int shingleSize) {
		List<String> shingles = new ArrayList<>();
		
		// Returns an empty list for null or blank text or a size below 1, never null.
		if (text == null || text.trim().isEmpty() || shingleSize < 1) {
			return shingles;
		}
		
		// Split text into words
		String[] tokens = text.trim().split("\\s+");
		
		if (tokens.length < shingleSize) {
			return shingles;
		}
		
		// Generate shingles
		for (int i = 0; i <= tokens.length - shingleSize; i++) {
			StringBuilder shingle = new StringBuilder();
			for (int j = 0; j < shingleSize; j++) {
				if (j > 0) {
					shingle.append(" ");
				}
				shingle.append(tokens[i + j]);
			}
			shingles.add(shingle.toString());
		}
		
		return shingles;
	}

	/**
	 * Create multiple shingles of different lengths.
	 * <p>
	 * For example, given "the quick brown fox" with minShingleSize=1, maxShingleSize=3:
	 * Result: ["the", "quick", "brown", "fox", "the quick", "quick brown", 
	 *          "brown fox", "the quick brown", "quick brown fox"]
	 * </p>
	 * 
	 * @param text The input text
	 * @param minShingleSize Minimum shingle length (1 = include unigrams)
	 * @param maxShingleSize Maximum shingle length
	 * @return List of shingles of all lengths
	 */
	public static List<String> createShingles(String text, int minShingleSize, int maxShingleSize) {
		// Cleaned and lowercased once for all sizes, so "Fox" and "fox" become the same map key.
		text = StringUtil.cleanText(text).toLowerCase();
		
		List<String> allShingles = new ArrayList<>();
		for (int len = minShingleSize; len <= maxShingleSize; len++) {
			allShingles.addAll(createShingles(text, len));
		}
		return allShingles;
	}
}
