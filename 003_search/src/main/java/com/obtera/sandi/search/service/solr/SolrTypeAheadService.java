package com.obtera.sandi.search.service.solr;

import com.obtera.sandi.base.model.Client;
import com.obtera.sandi.base.service.solr.SolrService;
import com.obtera.sandi.base.util.ClientException;
import com.obtera.sandi.base.util.Utils;
import com.obtera.sandi.search.model.TypeAheadRequest;
import com.obtera.sandi.search.model.TypeAheadResponse;
import com.obtera.sandi.search.service.TypeAheadService;
import com.obtera.sandi.search.util.SearchException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Solr-specific implementation of the {@link TypeAheadService}.
 * <p>
 * The last words of the query are matched against the {@code text_edge}
 * (edge n-gram) field of the type ahead collections, and the {@code count}
 * field boosts the score of the matches.
 * </p>
 */
@Service
public class SolrTypeAheadService extends TypeAheadService {

  /**
   * Constants
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(SolrTypeAheadService.class);
  private static final int MIN_RESULTS = 5;
  private static final int MAX_WORDS = 4; // build the prefix query from up to 4 words back

  private static final int MAX_ROWS = 10;

  /**
   * Instance variables
   */
  @Autowired
  private SolrService solrService;

  /**
   * Executes a type ahead search using the SOLR Server.
   *
   * <p>
   * The last words of the cleaned, lowercased query are joined with
   * {@code "_"} and queried against the {@code text_edge} field. If fewer
   * than {@value #MIN_RESULTS} results are found, the leading words are
   * dropped one at a time and the query is retried, stopping as soon as
   * enough results are found.
   * </p>
   *
   * @param request the {@link TypeAheadRequest}.
   * @return the {@link TypeAheadResponse}.
   * @throws SearchException error while searching using SOLR Server.
   */
  @Override
  public TypeAheadResponse search(TypeAheadRequest request) throws SearchException {
    long timeStart = System.currentTimeMillis();
    String requestId = request.getRequestId();
    String clientId = request.getClientId();
    String query = request.getQuery();
    if (request.isDebug()) {
      LOGGER.debug("[{}] Type ahead request: '{}' for client: {}",
          requestId, query, clientId);
    }
    try {
      String searchCollections = getCollections(request, clientId);
      TypeAheadResponse typeAheadResponse = new TypeAheadResponse();
      typeAheadResponse.setRequestId(requestId);
      typeAheadResponse.setStatus("OK");
      if (query != null && !clean(query).trim().isEmpty()) {
        // Lowercase and clean the query before searching.
        String cleanQuery = clean(query).toLowerCase();
        String[] words = cleanQuery.trim().split("\\s+");

        // Try from up to MAX_WORDS words down to just the last word, stopping
        // as soon as we have enough results.
        int numWords = Math.min(MAX_WORDS, words.length);
        List<String> results = Collections.emptyList();
        while (numWords >= 1) {
          int fromIndex = words.length - numWords;
          String[] slice = Arrays.copyOfRange(words, fromIndex, words.length);
          // Multi-word prefix matching: join the last N words with "_".
          String term = String.join("_", slice);

          String solrQueryStr = buildEdgeQuery(term);
          if (request.isDebug()) {
            LOGGER.debug("[{}] TypeAhead Solr query ({} word(s)): {}",
                requestId, numWords, solrQueryStr);
          }

          SolrQuery solrQuery = new SolrQuery(solrQueryStr);
          solrQuery.setRows(MAX_ROWS);
          solrQuery.addSort("score", SolrQuery.ORDER.desc);
          solrQuery.setFields("_id", "count");

          QueryResponse response = this.solrService.getSolrClient()
              .query(searchCollections, solrQuery, SolrRequest.METHOD.GET);
          SolrDocumentList solrDocs = response.getResults();
          List<String> hits = extractTexts(solrDocs);

          // Prepend the dropped leading words so the results show the full
          // query rather than only the matched suffix.
          if (fromIndex > 0) {
            String prefix = String.join(" ",
                Arrays.copyOfRange(words, 0, fromIndex)) + " ";
            List<String> prefixed = new ArrayList<>(hits.size());
            for (String hit : hits) {
              prefixed.add(prefix + hit);
            }
            results = prefixed;
          }
          else {
            results = hits;
          }

          // Stop as soon as we have enough.
          if (results.size() >= MIN_RESULTS) {
            break;
          }
          numWords--;
        }
        typeAheadResponse.setResults(results);
      }
      else {
        typeAheadResponse.setResults(Collections.emptyList());
      }
      typeAheadResponse.setTook((int) (System.currentTimeMillis() - timeStart));
      return typeAheadResponse;
    } catch (Exception e) {
      LOGGER.error("[{}] Type Ahead search failed for query '{}': {}",
          requestId, query, e.getMessage());
      throw new SearchException(e.getMessage());
    }
  }

  /**
   * Builds the Solr query string for a single partial term.
   *
   * <p>
   * Terms longer than 10 characters get the fuzzy operator {@code ~2}, terms
   * longer than 5 characters get {@code ~1}, shorter terms are kept exact.
   * The {@code count} field is added to the score.
   * </p>
   */
  public String buildEdgeQuery(String term) {
    StringBuilder sb = new StringBuilder();
    sb.append("text_edge:").append(ClientUtils.escapeQueryChars(term));
    if (term.length() > 10) {
      sb.append("~2");
    }
    else if (term.length() > 5) {
      sb.append("~1");
    }

    // _val_:count adds the value of the count field to the score.
    sb.append(" AND _val_:count");
    return sb.toString();
  }

  /**
   * Returns the collections to search.
   * This method first checks the {@code searchCollections} passed in the
   * request and if it is not defined uses the {@code collection} from
   * the {@code client}.
   *
   * @param request the {@link TypeAheadRequest} with the data.
   * @param clientId the client identifier or <code>null</code> if it has not
   * been specified.
   * @return the collections to use.
   * @throws ClientException if the client of the request is unknown.
   */
  public String getCollections(TypeAheadRequest request, String clientId) throws ClientException {
    StringBuilder sb = new StringBuilder();

    // Check the collections passed in the request
    List<String> collections = Utils.stringToList(request.getSearchCollections(), false);
    if (collections != null) {
      for (String collection : collections) {
        if (sb.length() > 0) {
          sb.append(",");
        }
        sb.append("_ta_");
        sb.append(collection);
      }
    }
    // No collection in the request; use the client
    else {
      Client client = request.getClient();
      if (client == null)
        throw new ClientException("Unknown client " + clientId);
      sb.append("_ta_");
      sb.append(client.getCollection());
    }
    return sb.toString();
  }

  /**
   * Extracts the {@code _id} field from a list of Solr documents.
   *
   * @param docs the Solr document list.
   * @return list of text strings (never {@code null}, may be empty).
   */
  private List<String> extractTexts(SolrDocumentList docs) {
    List<String> texts = new ArrayList<>(docs.size());
    for (SolrDocument doc : docs) {
      Object text = doc.getFieldValue("_id");
      if (text != null) {
        texts.add(text.toString());
      }
    }
    return texts;
  }

}
