package com.obtera.sandi.index.service.solr;

import com.obtera.sandi.base.service.solr.SolrService;
import com.obtera.sandi.index.service.IndexerService;
import com.obtera.sandi.index.util.IndexerException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Solr implementation of {@link IndexerService}. A JSON document becomes a Solr document whose
 * lists of objects (such as the _embs chunks) become nested child documents, so a document and its
 * chunks form one block. Deletes remove whole blocks: the parent and every child whose _root_ is
 * the parent's _id. Every index and delete call is committed, so its result is visible at once.
 */
@Service
public class SolrIndexerService extends IndexerService {

	private static final Logger LOGGER = LoggerFactory.getLogger(SolrIndexerService.class);

	/**
	 * Parents read per query page and deleted per delete query. Two clauses per parent stay under
	 * Solr's default limit of 1024 boolean clauses.
	 */
	private static final int DELETE_BATCH = 500;

	@Autowired
	private SolrService solrService;

	@Override
	public void indexDocument(String collection, JSONObject jsonDocument) throws IndexerException {
		indexDocuments(collection, List.of(jsonDocument));
	}

	@Override
	public void indexDocuments(String collection, List<JSONObject> jsonDocuments) throws IndexerException {
		List<SolrInputDocument> docs = new ArrayList<>(jsonDocuments.size());
		for (JSONObject jsonDocument : jsonDocuments) {
			docs.add(toSolrDocument(jsonDocument));
		}
		try {
			solrService.getSolrClient().add(collection, docs);
			solrService.getSolrClient().commit(collection);
			LOGGER.debug("Indexed {} documents in {}", docs.size(), collection);
		} catch (Exception e) {
			LOGGER.error("Failed to index {} documents in {}: {}", docs.size(), collection, e.getMessage());
			throw new IndexerException(e.getMessage(), e);
		}
	}

	@Override
	public void deleteDocument(String collection, String id) throws IndexerException {
		deleteBlocks(collection, List.of(id));
	}

	/**
	 * The routing is the client id: the stored _id is built from id the way indexing builds it.
	 */
	@Override
	public void deleteDocument(String collection, String id, String routing) throws IndexerException {
		deleteBlocks(collection, List.of(setUniqueId(new JSONObject().put("id", id), routing)));
	}

	@Override
	public void deleteDocuments(String collection, List<String> ids) throws IndexerException {
		deleteBlocks(collection, ids);
	}

	/**
	 * Deletes the parents matching query whose id field is one of ids.
	 */
	@Override
	public void deleteDocuments(String collection, String query, List<String> ids) throws IndexerException {
		deleteDocumentsByQuery(collection, query, "id:" + anyOf(ids));
	}

	@Override
	public void deleteDocumentsByQuery(String collection, String query, String fq) throws IndexerException {
		SolrQuery solrQuery = new SolrQuery(query);
		solrQuery.addFilterQuery(fq);
		solrQuery.setFields("_id");
		solrQuery.setSort("_id", SolrQuery.ORDER.asc);
		solrQuery.setRows(DELETE_BATCH);
		List<String> ids = new ArrayList<>();
		try {
			for (int start = 0; ; start += DELETE_BATCH) {
				solrQuery.setStart(start);
				SolrDocumentList results = solrService.getSolrClient().query(collection, solrQuery).getResults();
				for (SolrDocument doc : results) {
					ids.add((String) doc.getFieldValue("_id"));
				}
				if (results.isEmpty() || start + DELETE_BATCH >= results.getNumFound()) {
					break;
				}
			}
		} catch (Exception e) {
			LOGGER.error("Failed to find documents to delete in {}: {}", collection, e.getMessage());
			throw new IndexerException(e.getMessage(), e);
		}
		deleteBlocks(collection, ids);
	}

	@Override
	public JSONObject getDocumentById(String collection, String id, String fields) throws IndexerException {
		ModifiableSolrParams params = new ModifiableSolrParams();
		params.set("fl", fields);
		try {
			SolrDocument doc = solrService.getSolrClient().getById(collection, id, params);
			if (doc == null) {
				return null;
			}
			JSONObject json = new JSONObject();
			for (String name : doc.getFieldNames()) {
				Object value = doc.getFieldValue(name);
				// Dates are given back in Solr's own form, so a caller can store them again.
				json.put(name, value instanceof Date ? ((Date) value).toInstant().toString() : value);
			}
			return json;
		} catch (Exception e) {
			LOGGER.error("Failed to get document {} from {}: {}", id, collection, e.getMessage());
			throw new IndexerException(e.getMessage(), e);
		}
	}

	/**
	 * The routing is the client id, as in {@link #deleteDocument(String, String, String)}.
	 */
	@Override
	public JSONObject getDocumentById(String collection, String id, String routing, String fields) throws IndexerException {
		return getDocumentById(collection, setUniqueId(new JSONObject().put("id", id), routing), fields);
	}

	@Override
	public void commit(String collection) throws IndexerException {
		try {
			solrService.getSolrClient().commit(collection);
		} catch (Exception e) {
			LOGGER.error("Failed to commit {}: {}", collection, e.getMessage());
			throw new IndexerException(e.getMessage(), e);
		}
	}

	/**
	 * Deletes the documents with these _id values together with their child documents, then
	 * commits.
	 */
	private void deleteBlocks(String collection, List<String> uniqueIds) throws IndexerException {
		try {
			for (int from = 0; from < uniqueIds.size(); from += DELETE_BATCH) {
				String ids = anyOf(uniqueIds.subList(from, Math.min(from + DELETE_BATCH, uniqueIds.size())));
				solrService.getSolrClient().deleteByQuery(collection, "_id:" + ids + " OR _root_:" + ids);
			}
			solrService.getSolrClient().commit(collection);
			LOGGER.debug("Deleted {} documents with their chunks from {}", uniqueIds.size(), collection);
		} catch (Exception e) {
			LOGGER.error("Failed to delete documents from {}: {}", collection, e.getMessage());
			throw new IndexerException(e.getMessage(), e);
		}
	}

	/**
	 * The values escaped and joined as "(a OR b ...)", to follow a field name in a query.
	 */
	private static String anyOf(List<String> values) {
		List<String> escaped = new ArrayList<>(values.size());
		for (String value : values) {
			escaped.add(ClientUtils.escapeQueryChars(value));
		}
		return "(" + String.join(" OR ", escaped) + ")";
	}

	/**
	 * Objects become child documents under their field name; arrays become multi-valued fields,
	 * or a list of child documents when they hold objects.
	 */
	private SolrInputDocument toSolrDocument(JSONObject json) {
		SolrInputDocument doc = new SolrInputDocument();
		for (String key : json.keySet()) {
			Object value = toSolrValue(json.get(key));
			if (value != null) {
				doc.setField(key, value);
			}
		}
		return doc;
	}

	private Object toSolrValue(Object value) {
		if (value instanceof JSONObject) {
			return toSolrDocument((JSONObject) value);
		}
		if (value instanceof JSONArray) {
			List<Object> values = new ArrayList<>();
			for (Object item : (JSONArray) value) {
				Object solrValue = toSolrValue(item);
				if (solrValue != null) {
					values.add(solrValue);
				}
			}
			return values.isEmpty() ? null : values;
		}
		return JSONObject.NULL.equals(value) ? null : value;
	}
}
