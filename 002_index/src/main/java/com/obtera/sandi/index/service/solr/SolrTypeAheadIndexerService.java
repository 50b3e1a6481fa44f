package com.obtera.sandi.index.service.solr;

import com.obtera.sandi.base.service.solr.SolrService;
import com.obtera.sandi.index.model.TypeAheadEntry;
import com.obtera.sandi.index.service.TypeAheadIndexerService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrInputDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Solr implementation of {@link TypeAheadIndexerService}. Each N-gram is a document of the _ta_
 * collection with the N-gram in _id and its count, which each run adds to; the _typeahead
 * configset copies _id to text_edge. The last run date is kept in the document with _id "_".
 */
@Service
public class SolrTypeAheadIndexerService extends TypeAheadIndexerService {

	private static final Logger LOGGER = LoggerFactory.getLogger(SolrTypeAheadIndexerService.class);

	@Autowired
	private SolrService solrService;

	/**
	 * Returns null when no run was recorded or the date cannot be read, so all documents are read.
	 */
	@Override
	protected Date getLastRunDate(String taCollectionName) {
		try {
			SolrDocument doc = solrService.getSolrClient().getById(taCollectionName, LAST_RUN_DOC_ID);
			if (doc != null && doc.getFieldValue(LAST_RUN_FIELD) instanceof Date) {
				return (Date) doc.getFieldValue(LAST_RUN_FIELD);
			}
		} catch (Exception e) {
			LOGGER.warn("Cannot read last run date of {}: {}", taCollectionName, e.getMessage());
		}
		return null;
	}

	/**
	 * Reads one page of the client's documents (not their chunks, which have no _clientId)
	 * indexed since lastRunDate.
	 */
	@Override
	protected DocumentPage fetchDocuments(String clientId, String sourceCollection, String[] fields,
			Date lastRunDate, int startRow, int rows) throws IOException {
		SolrQuery query = new SolrQuery("*:*");
		query.addFilterQuery("{!term f=_clientId}" + clientId);
		if (lastRunDate != null) {
			query.addFilterQuery("_indexed:[" + SOLR_DATE_FORMAT.format(lastRunDate) + " TO *]");
		}
		query.setFields(fields);
		query.setSort("_id", SolrQuery.ORDER.asc);
		query.setStart(startRow);
		query.setRows(rows);
		try {
			SolrDocumentList results = solrService.getSolrClient().query(sourceCollection, query).getResults();
			return new DocumentPage(new ArrayList<>(results), results.getNumFound());
		} catch (Exception e) {
			throw new IOException("Failed to read " + sourceCollection + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Adds each entry's count to the stored count of its N-gram, creating the documents that do
	 * not exist yet.
	 */
	@Override
	protected void flushToCollection(String taCollectionName, Map<String, TypeAheadEntry> ngramMap)
			throws IOException {
		List<SolrInputDocument> docs = new ArrayList<>();
		for (TypeAheadEntry entry : ngramMap.values()) {
			SolrInputDocument doc = new SolrInputDocument();
			doc.addField("_id", entry.getNgram());
			doc.addField(TA_COUNT_FIELD, Map.of("inc", entry.getCount()));
			docs.add(doc);
			if (docs.size() == BATCH_SIZE) {
				add(taCollectionName, docs);
				docs = new ArrayList<>();
			}
		}
		if (!docs.isEmpty()) {
			add(taCollectionName, docs);
		}
		LOGGER.info("Flushed {} type-ahead entries to {}", ngramMap.size(), taCollectionName);
	}

	@Override
	protected void commit(String collectionName) throws IOException {
		try {
			solrService.getSolrClient().commit(collectionName);
		} catch (Exception e) {
			throw new IOException("Failed to commit " + collectionName + ": " + e.getMessage(), e);
		}
	}

	@Override
	protected void saveLastRunDate(String taCollectionName, Date lastRunDate) throws IOException {
		SolrInputDocument doc = new SolrInputDocument();
		doc.addField("_id", LAST_RUN_DOC_ID);
		doc.addField(LAST_RUN_FIELD, lastRunDate);
		add(taCollectionName, List.of(doc));
	}

	private void add(String collectionName, List<SolrInputDocument> docs) throws IOException {
		try {
			solrService.getSolrClient().add(collectionName, docs);
		} catch (Exception e) {
			throw new IOException("Failed to write " + collectionName + ": " + e.getMessage(), e);
		}
	}
}
