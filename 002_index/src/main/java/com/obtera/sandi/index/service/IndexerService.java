/*
 * Turns incoming documents into index-ready JSON and hands them to abstract storage operations
 * that subclasses implement for a concrete index. Each document first passes through optional
 * remote client processing, which can drop it, replace it or split it into several. Each result
 * then gets a unique _id, a content hash in _uuid, optional flattening, the text fields
 * _text_high, _text_low and _text_content, and, for non-legacy clients, chunk embeddings in _embs.
 * Unless reindexing is forced, documents whose hash matches the stored copy are skipped. In the
 * batch path, prepared documents are sent together in one indexDocuments call.
 */
package com.obtera.sandi.index.service;

import com.obtera.sandi.base.model.Client;
import com.obtera.sandi.base.model.TextChunk;
import com.obtera.sandi.base.service.TextEmbeddingService;
import com.obtera.sandi.base.util.EmbeddingException;
import com.obtera.sandi.base.util.Utils;
import com.obtera.sandi.index.util.IndexerException;
import com.obtera.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

public abstract class IndexerService {

	private static final Logger LOGGER = LoggerFactory.getLogger(IndexerService.class);

	/**
	 * Batch size limit with a default of 10,000,000; here it is only read through
	 * getBatchDataLength.
	 */
	@Value("${sandi.index.batch.data.length:10000000}")
	private int batchDataLength;

	/**
	 * Endpoint for remote client processing; it is empty by default and is called only for clients
	 * with index processing enabled.
	 */
	@Value("${sandi.service.client.index.url:}")
	private String clientIndexUrl;
	
	@Autowired
	private TextEmbeddingService textEmbeddingService;

	public abstract void indexDocument(String collection, JSONObject jsonDocument) throws IndexerException;

	public abstract void indexDocuments(String collection, List<JSONObject> jsonDocuments) throws IndexerException;

	public abstract void deleteDocument(String collection, String id) throws IndexerException;

	public abstract void deleteDocument(String collection, String id, String routing) throws IndexerException;

	public abstract void deleteDocuments(String collection, List<String> ids) throws IndexerException;

	public abstract void deleteDocuments(String collection, String query, List<String> ids) throws IndexerException;

	public abstract void deleteDocumentsByQuery(String collection, String query, String fq) throws IndexerException;

	public abstract JSONObject getDocumentById(String collection, String id, String fields) throws IndexerException;

	public abstract JSONObject getDocumentById(String collection, String id, String routing, String fields) throws IndexerException;

	public abstract void commit(String collection) throws IndexerException;

	public int getBatchDataLength() {
		return batchDataLength;
	}

	/**
	 * Wraps each map in a JSONObject and runs the batch path with no stop condition.
	 */
	public int processDocuments(Client client, final List<Map<String, Object>> documents, final boolean forceReindexing) throws IndexerException {
		List<JSONObject> jsons = new ArrayList<>();
		for (Map<String, Object> doc : documents) {
			JSONObject json = new JSONObject(doc);
			jsons.add(json);
		}
		return processJsonDocuments(client, jsons, forceReindexing);
	}

	/**
	 * Single-document path: a JSONObject result goes to indexDocument and a JSONArray result goes
	 * to one indexDocuments call. Returns the number of documents sent, which is 0 when processing
	 * dropped the document or every result was unchanged.
	 */
	public int processJsonDocument(Client client, JSONObject jsonDocument, final boolean forceReindexing) throws IndexerException {
		Object object = clientProcessing(client, jsonDocument);
		if (object != null) {
			if (object instanceof JSONObject) {
				jsonDocument = (JSONObject)object;
				jsonDocument = prepareJsonDocument(client, jsonDocument, forceReindexing);
				if (jsonDocument != null) {
					indexDocument(client.getCollection(), jsonDocument);
					return 1;
				}
			} 
			else if (object instanceof JSONArray) {
				JSONArray array = (JSONArray)object;
				List<JSONObject> documentsToIndex = new ArrayList<>();
				for(int i = 0; i < array.length(); i++) {
					JSONObject doc = array.getJSONObject(i);
					doc = prepareJsonDocument(client, doc, forceReindexing);
					if (doc != null) {
						documentsToIndex.add(doc);
					}
				}
				if (documentsToIndex.size() > 0) {
					indexDocuments(client.getCollection(), documentsToIndex);
				}
				return documentsToIndex.size();
			}
		}
		return 0;
	}

	public int processJsonDocuments(Client client, List<JSONObject> documents, final boolean forceReindexing) throws IndexerException {
		// The supplier always answers false, so every document is processed.
		return processJsonDocuments(client, documents, forceReindexing, () -> false);
	}

	/**
	 * As above, but stops taking documents once stop answers true. The documents prepared before
	 * the stop are still indexed.
	 */
	public int processJsonDocuments(Client client, List<JSONObject> documents, final boolean forceReindexing, BooleanSupplier stop) throws IndexerException {
		List<JSONObject> documentsToIndex = new ArrayList<>();
		for (JSONObject document : documents) {
			// Checked once before each source document, so a document that processing splits into
			// an array is always prepared in full.
			if (stop.getAsBoolean()) {
				break;
			}
			Object object = clientProcessing(client, document);
			if (object != null) {
				if (object instanceof JSONObject) {
					document = (JSONObject)object;
					document = prepareJsonDocument(client, document, forceReindexing);
					if (document != null) {
						documentsToIndex.add(document);
					}
				}
				else if (object instanceof JSONArray) {
					JSONArray array = (JSONArray)object; 
					for(int i = 0; i < array.length(); i++) {
						JSONObject doc = array.getJSONObject(i);
						doc = prepareJsonDocument(client, doc, forceReindexing);
						if (doc != null) {
							documentsToIndex.add(doc);
						}
					}
				}
			}
		}
		if (documentsToIndex.size() > 0) {
			indexDocuments(client.getCollection(), documentsToIndex);
		}
		return documentsToIndex.size();
	}

	/**
	 * Returns the document as is unless the client has index processing enabled. Otherwise it
	 * posts {client, data} to clientIndexUrl and reads the trimmed reply: an empty reply means
	 * drop (null), a reply in braces is a replacement object, a reply in brackets is a list of
	 * documents, and anything else raises an IndexerException.
	 */
	public Object clientProcessing(Client client, JSONObject jsonDocument) throws IndexerException {
		if (client.isClientIndexProcessing()) {
			JSONObject request = new JSONObject();
			request.put("client", client.getClientId());
			request.put("data", jsonDocument);
			try {
				String response = Utils.post(clientIndexUrl, request.toString()).trim();
				if (response.length() == 0) {
					LOGGER.info("Client {} ignore document: {}", client.getClientId(), StringUtil.formatForLogging(jsonDocument.toString()));
					return null;
				}
				else if (response.startsWith("{") && response.endsWith("}")) {
						return new JSONObject(response);
				}
				else if (response.startsWith("[") && response.endsWith("]")) {
					return new JSONArray(response);
				}
				else {
					throw new IndexerException("Invalid response from client processing:" + response);
				}
			}
			catch(IOException e) {
				throw new IndexerException("Client processing failed", e);
			}
		}
		return jsonDocument;
	}

	public JSONObject prepareJsonDocument(final Client client, final JSONObject jsonDoc, final boolean forceReindexing) throws IndexerException {
		
		// This is the same object as jsonDoc, so the id and _clientId writes below change the
		// caller's document.
		JSONObject jsonDocument = jsonDoc;

		// Get or generate the document ID and store it in the _id internal field
		String id = setUniqueId(jsonDocument, client.getClientId());
		LOGGER.info("Processing document ID: {}", id);

		//Store client id in the _clientId internal field
		jsonDocument.put("_clientId", client.getClientId());

		// Compute UUID for the document and store it in _uuid field
		String uuid = Utils.getUUID(jsonDocument.toString());

		//Skip indexing if document exists and has the same UUID
		if (!forceReindexing) {
			// The hash was computed before _uuid and any restored _created are written, so neither
			// value feeds into it.
			String uniqueId = jsonDocument.getString("_id");
			// Fetches only _uuid and _created of the stored copy; null means the document is new
			// to the index.
			JSONObject oldDoc = getDocumentById(client.getCollection(), uniqueId, "_uuid,_created");
			if (oldDoc != null) {
				//Skip indexing if document exists and has the same UUID
				if (uuid.equals(oldDoc.optString("_uuid", null))) {
					LOGGER.info("Skipping indexing document ID: {}", id);
					return null;
				}
				else {
					//Preserve the original created timestamp
					String oldCreated = oldDoc.optString("_created", null);
					// Keeps the first creation time across updates of the same _id.
					if (oldCreated != null) {
						jsonDocument.put("_created", oldCreated);
					}
				}
			}
		}
		
		jsonDocument.put("_uuid", uuid);

		// Flatten document if nested indexing is not enabled
		if (!client.isNested()) {
			jsonDocument = flattenDocument(jsonDocument);
		}

		// Get High, Low and Content values and add them to the final document
		List<String> textsHigh = getDocumentTexts(jsonDocument, client.getFieldsHigh());
		List<String> textsLow = getDocumentTexts(jsonDocument, client.getFieldsLow());
		List<String> textsContent = getDocumentTexts(jsonDocument, client.getFieldsContent());

		// High and low texts are also joined into the content list before _text_content is
		// written.
		if (textsHigh.size() > 0) {
			textsContent = StringUtil.joinStringArrays(textsHigh, textsContent);
			// Wrap High texts and store them in _text_high
			for (int i = 0; i < textsHigh.size(); i++) {
				String textMatch = "\u02a1\u02a1 " + textsHigh.get(i) + " \u02a1\u02a1";
				textsHigh.set(i, textMatch);
			}
			jsonDocument.put("_text_high", textsHigh);
		}
		if (textsLow.size() > 0) {
			textsContent = StringUtil.joinStringArrays(textsLow, textsContent);
			// Store Low texts in _text_low
			jsonDocument.put("_text_low", textsLow);
		}
		if (textsContent.size() > 0) {
			// Store Content texts in _text_content
			jsonDocument.put("_text_content", textsContent);
		}

		//Compute embeddings if not legacy index
		if (!client.isLegacy()) {
			// Chunks are tagged high, low or content. The context header re-reads the high and low
			// fields because textsHigh now holds the marker-wrapped versions.
			List<TextChunk> chunksHigh = getDocumentChunks(jsonDocument, client.getFieldsHigh(), "high");
			List<TextChunk> chunksLow = getDocumentChunks(jsonDocument, client.getFieldsLow(), "low");
			List<TextChunk> chunksContent = getDocumentChunks(jsonDocument, client.getFieldsContent(), "content");
			List<TextChunk> chunks = new ArrayList<>(chunksHigh);
			chunks.addAll(chunksLow);
			chunks.addAll(chunksContent);
			List<Map<String, Object>> embeddings;
			try {
				embeddings = textEmbeddingService.getContentEmbeddings(client, chunks, textEmbeddingService.getContextHeader(
						getDocumentTexts(jsonDocument, client.getFieldsHigh()), getDocumentTexts(jsonDocument, client.getFieldsLow())));
			} catch (EmbeddingException e) {
				throw new IndexerException(e.getMessage());
			}
			// Store embeddings in _embs
			jsonDocument.put("_embs", embeddings);
		}

		return jsonDocument ;
	}

	/**
	 * Chooses a trimmed id, or else a trimmed uri, or else a hash of the whole document. It writes
	 * that value back to id if it changed, then prefixes the client id to form _id. For client c1:
	 * id "doc1" gives c1/doc1, uri "/a/b" gives c1/a/b, and "c1/x" stays c1/x.
	 */
	protected String setUniqueId(JSONObject doc, String clientId) {
		// Check if id value is empty
		String docId = doc.optString("id", "");
		String id = docId.trim();
		// If id is empty try to use uri value. If uri also is empty generate a unique Id.
		if (id.length() == 0) {
			String uri = doc.optString("uri", "");
			uri = uri.trim();
			if (uri.length() > 0) {
				id = uri;
			}
			else {
				// Generate a unique Id
				id = Utils.getUUID(doc.toString());
				LOGGER.debug("Generated document ID: {}", id);
			}
		}
		// Update the document id value if changed
		if (!docId.equals(id)) {
			doc.put("id", id);
			LOGGER.debug("Modified document ID: {} for client: {}", id, clientId);
		}
		// Create the unique index id
		final String uniqueId;
		if (id.startsWith(clientId + "/")) {
			uniqueId = id;
		}
		else if (id.startsWith("/")) {
			uniqueId = clientId + id;
		}
		else {
			uniqueId = clientId + "/" + id;
		}
		LOGGER.debug("Unique document ID: {}", uniqueId);
		doc.put("_id", uniqueId);
		return uniqueId;
	}

	/**
	 * Collects the listed top-level fields as strings: a string is taken as is, each array element
	 * goes through String.valueOf, and any other value is converted the same way. Missing fields
	 * and a null field list add nothing.
	 */
	protected List<String> getDocumentTexts(JSONObject doc, String[] fields) {
		List<String> list = new ArrayList<>();
		if (fields != null) {
			for (String field : fields) {
				if (doc.has(field)) {
					Object value = doc.get(field);
					if (value != null) {
						if (value instanceof String) {
							String text = (String)value;
							list.add(text);
						}
						else if (value instanceof JSONArray) {
							JSONArray array = (JSONArray)value; 
							for(Object object : array) {
								String text = String.valueOf(object);
							    list.add(text);
							}
						}
						else {
							String text = String.valueOf(value);
							list.add(text);
						}
					}
				}
			}
		}
		return list;
	}

	/**
	 * Splits each listed field's text into chunks through the embedding service, drops chunks
	 * whose text is numeric, and tags the rest with the field name and the given type.
	 */
	protected List<TextChunk> getDocumentChunks(JSONObject doc, String[] fields, String type) {
		List<TextChunk> chunks = new ArrayList<>();
		if (fields != null) {
			for (String field : fields) {
				if (doc.has(field)) {
					Object value = doc.get(field);
					if (value != null) {
						String text = Utils.getTextOfObject(value);
						List<TextChunk> textChunks = textEmbeddingService.breakTextInChunks(text);
						for (TextChunk chunk : textChunks) {
							if (!StringUtil.isNumeric(chunk.getText())) {
								chunk.setField(field);
								chunk.setType(type);
								chunks.add(chunk);
							}
						}
					}
				}
			}
		}
		return chunks;
	}

	/**
	 * One-level flattening: nested objects become their JSON string, and object or array elements
	 * inside arrays are replaced by strings. These replacements happen in the input's own arrays.
	 * Keys are then normalized.
	 */
	protected JSONObject flattenDocument(JSONObject doc) {
		if (doc == null) {
			return null;
		}
		// Store not null values in a new doc.
		// Objects are serialized as strings. Arrays as list.
		JSONObject output = new JSONObject();
		Iterator<String> keys = doc.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Object value = doc.get(key);
			if (value != null) {
				if (value instanceof JSONObject) {
					output.put(key, value.toString());
				}
				else if (value instanceof JSONArray) {
					JSONArray array = (JSONArray)value; 
					for(int i = 0; i < array.length(); i++) {
						Object object = array.get(i);
						if (object instanceof JSONObject) {
							array.put(i, object.toString());
						}
						else if (object instanceof JSONArray) {
							array.put(i, object.toString());
						}
					}
					output.put(key, array);
				}
				else {
					output.put(key, value);
				}
			}
		}
		return normalizeKeys(output);
	}

	/**
	 * Recursive variant keyed by slash paths without key normalization. With path "", the value
	 * {"a":{"b":1}} yields the key /a/b mapped to 1.
	 */
	protected Map<String, Object> flattenDocument(JSONObject doc, String path) {
		Map<String, Object> map = new HashMap<String, Object>();
		Iterator<String> keys = doc.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Object value = doc.get(key);
			key = path + "/" + key;
			if (value != null) {
				if (value instanceof JSONObject) {
					map.putAll(flattenDocument((JSONObject)value, key));
				}
				else if (value instanceof JSONArray) {
					JSONArray array = (JSONArray)value; 
					for(int i = 0; i < array.length(); i++) {
						Object object = array.get(i);
						if (object instanceof JSONObject) {
							array.put(i, object.toString());
						}
						else if (object instanceof JSONArray) {
							array.put(i, object.toString());
						}
					}
					map.put(key, array);
				}
				else {
					map.put(key, value);
				}
			}
		}
		return map;
	}

	/**
	 * Replaces slash, backslash and space in each key with an underscore, so "my key/x" becomes
	 * "my_key_x". Keys that collapse to the same name keep the value seen last in iteration.
	 */
	private JSONObject normalizeKeys(JSONObject doc) {
		JSONObject output = new JSONObject();
		Iterator<String> keys = doc.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Object value = doc.get(key);
			key = key.replace('/', '_');
			key = key.replace('\\', '_');
			key = key.replace(' ', '_');
			output.put(key, value);
		}
		return output;
	}
}
