package com.obtera.sandi.search.service;

import com.obtera.sandi.base.model.Client;
import com.obtera.sandi.base.model.TextChunk;
import com.obtera.sandi.base.service.ClientService;
import com.obtera.sandi.base.service.LanguageModelService;
import com.obtera.sandi.base.service.SynonymService;
import com.obtera.sandi.base.util.Utils;
import com.obtera.sandi.search.model.SearchRequest;
import com.obtera.sandi.search.model.SearchResponse;
import com.obtera.sandi.search.model.SearchResult;
import com.obtera.sandi.search.util.SearchCancelledException;
import com.obtera.sandi.search.util.SearchException;
import com.obtera.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/**
 * The base class of the search services. Search implemented with Apache Solr.
 * 
 */
public abstract class SearchService {

    /** The Constant LOGGER. */
    private static final Logger LOGGER = LoggerFactory.getLogger(SearchService.class);

    /** The default search option for highlight tags */
    @Value("${sandi.search.highlight.tags:<em>,</em>}")
    protected String defaultHighlightTags;

    /** The default option for legacy query weight. */
    @Value("${sandi.search.weight.legacy:0.2}")
    protected float weightLegacyQuery;

    /** The default option for vector query weight. */
    @Value("${sandi.search.weight.vector:0.8}")
    protected float weightVectorQuery;

    /** The option for vector#1 weight. */
    @Value("${sandi.search.weight.vector1:0.5}")
    protected float weightVectorQuery1;

    /** The option for vector#2 weight. */
    @Value("${sandi.search.weight.vector2:1.0}")
    protected float weightVectorQuery2;

    /** The default option for vector high weight. */
    @Value("${sandi.search.weight.vector.high:0.3}")
    protected float weightVectorHigh;

    /** The default option for vector low weight. */
    @Value("${sandi.search.weight.vector.low:0.1}")
    protected float weightVectorLow;

    /** The default option for vector content weight. */
    @Value("${sandi.search.weight.vector.content:0.2}")
    protected float weightVectorContent;

    /** The default option for legacy high weight. */
    @Value("${sandi.search.weight.legacy.high:0.3}")
    protected float weightLegacyHigh;

    /** The default option for legacy low weight. */
    @Value("${sandi.search.weight.legacy.low:0.1}")
    protected float weightLegacyLow;

    /** The default option for legacy content weight. */
    @Value("${sandi.search.weight.legacy.content:0.2}")
    protected float weightLegacyContent;

    /** The default option for legacy saturation. */
    @Value("${sandi.search.weight.legacy.saturation:8}")
    protected float weightLegacySaturation;

    /** The default option for vector words weight. */
    @Value("${sandi.search.weight.vector.words:0.02}")
    protected float weightVectorWords;

    /** The default option for vector synonyms. */
    @Value("${sandi.search.weight.vector.synonyms:0.01}")
    protected float weightVectorSynonyms;

    /** The default option for legacy words weight. */
    @Value("${sandi.search.weight.legacy.words:0.2}")
    protected float weightLegacyWords;

    /** The default option for legacy synonyms. */
    @Value("${sandi.search.weight.legacy.synonyms:0.1}")
    protected float weightLegacySynonyms;

    /** The default option for minimum score keywords. */
    @Value("${sandi.search.score.keywords.min:0.3}")
    protected double searchScoreKeywordsMin;

    /** The default option for minimum score for RAG. */
    @Value("${sandi.search.score.rag.min:0.8}")
    protected double searchScoreRagMin;

    /** The default option for low score results for legacy. */
    @Value("${sandi.search.score.results.low.legacy:${sandi.search.score.results.low:0.4}}")
    protected double searchScoreResultsLowLegacy = 0.4;

    /** The default option for low score results for vector. */
    @Value("${sandi.search.score.results.low.vector:${sandi.search.score.results.low:0.4}}")
    protected double searchScoreResultsLowVector = 0.4;

    /** The default option for minimum score chunks. */
    @Value("${sandi.search.score.chunks.min:0.6}")
    protected double searchScoreChunksMin;

    /** The default number of top k results */
    @Value("${sandi.search.results.topk:100}")
    protected int searchResultsTopK;

    /** The default number of max rag results */
    @Value("${sandi.search.results.rag.max:10}")
    protected int searchResultsRagMax;

    /** The default max number of docs to rerank */
    @Value("${sandi.search.results.rerank.max:30}")
    protected int searchResultsRerankMax;

    /** Max chars sent per rerank passage. */
    @Value("${sandi.search.results.rerank.chars:2000}")
    protected int searchResultsRerankChars = 2000;

    /** Weight of rerank order vs retrieval order in the rerank fusion ([0,1]; 0.5 = even RRF). */
    @Value("${sandi.search.results.rerank.weight:0.5}")
    protected double searchResultsRerankWeight = 0.5;

    /** Chars of the first chunk's head added as shared context to the other rerank passages. */
    private static final int RERANK_HEAD_CHARS = 300;

    /** The default max of chunks */
    @Value("${sandi.search.results.chunks.max:6}")
    protected int searchResultsChunksMax;

    /** The embedding documents: maximum number of characters per chunk */
    @Value("${sandi.embedding.chunk.length.max:1500}")
    private int embeddingChunkLengthMax;

    /** The embedding documents: number of characters overlap per chunk */
    @Value("${sandi.embedding.chunk.length.overlap:200}")
    private int embeddingChunkLengthOverlap;

    /** The embedding documents: minimum number of characters per chunk */
    @Value("${sandi.embedding.chunk.length.min:100}")
    private int embeddingChunkLengthMin;

    /** The synonyms: similarity score */
    @Value("${sandi.synonyms.similarity.score:0.75}")
    private float synonymSimilarityScore;

    /** The embedding synonyms: number of synonyms */
    @Value("${sandi.synonyms.number.max:4}")
    private int synonymNumberMax;

    /** The client search processing service URL */
    @Value("${sandi.service.cls.url:http://sandi_cls:80}")
    private String clientSearchUrl;

    /** The constant k parameter in the reciprocal-rank-fusion formula 1/(k+rank). */
    @Value("${sandi.search.results.rrf.k:60}")
    protected int rrfK;

    /** The rank depth the hybrid search fuses over (top-N from each source). */
    @Value("${sandi.search.results.rrf.depth:100}")
    protected int rrfDepth;

    /** The default search type: legacy, vector, hybrid */
    @Value("${sandi.search.default.type:vector}")
    protected String searchType = "vector";

    /** The default search precision: high or low */
    @Value("${sandi.search.default.precision:low}")
    protected String searchPrecision = "low";

    /** The default option to use LLM for query keywords. */
    @Value("${sandi.search.keywords.llm:true}")
    protected boolean searchKeywordsLlm;

    /** The client service. */
    @Autowired
    protected ClientService clientService;

    /** The synonym service. */
    @Autowired
    protected SynonymService synonymService;

    /** The language model service. */
    @Autowired
    protected LanguageModelService languageModelService;

    /**
     * The search method.
     *
     * @param searchRequest the search query
     * @return Search response
     */
    public abstract SearchResponse search(SearchRequest searchRequest) throws SearchException;

    /**
     * Normal search for the chunks
     * 
     * @param requestId the request id for logging
     * @param collections the collections
     * @param queryEmbedding The query embedding
     * @param documents the documents
     * @param chunksMax the most chunks per document
     * @return the results
     * @throws SolrServerException the solr server exception
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public abstract Map<String, List<SolrDocument>> searchChunks(String requestId, String collections, String queryEmbedding,
            SolrDocumentList documents, int chunksMax) throws SolrServerException, IOException;

    /**
     * Check and/or initialize search request
     *
     * @param searchRequest the search request
     * @throws SearchException if invalid request
     */
    public void init(SearchRequest searchRequest) throws SearchException {
        // Check parameters

        // Check precision
        String precision = searchRequest.getPrecision();
        // A blank value takes the configured default. The default is validated the same way, so an
        // invalid default fails every request that leaves this unset.
        if (precision == null || precision.trim().isEmpty()) {
            precision = this.searchPrecision;
        }
        // The configured default may itself be null. The empty string used then fails the check
        // below.
        precision = precision != null ? precision.trim() : "";

        // Stored in canonical lowercase, whatever case the request used.
        if (precision.equalsIgnoreCase("high")) {
            searchRequest.setPrecision("high");
        } else if (precision.equalsIgnoreCase("low")) {
            searchRequest.setPrecision("low");
        } else {
            throw new SearchException("Invalid precision: " + precision);
        }

        // Check type
        String type = searchRequest.getType();
        if (type == null || type.trim().isEmpty()) {
            type = this.searchType;
        }
        type = type != null ? type.trim() : "";

        if (type.equalsIgnoreCase("legacy")) {
            searchRequest.setType("legacy");
        } else if (type.equalsIgnoreCase("vector")) {
            searchRequest.setType("vector");
        } else if (type.equalsIgnoreCase("hybrid")) {
            searchRequest.setType("hybrid");
        } else {
            throw new SearchException("Invalid type: " + type);
        }

        // Check grouping fields
        if (searchRequest.getGroupFields() != null && searchRequest.getGroupFields().trim().isEmpty()) {
            // A blank list and a missing list end up the same: null.
            searchRequest.setGroupFields(null);
        }

        // Check facet fields
        if (searchRequest.getFacetFields() != null && searchRequest.getFacetFields().trim().isEmpty()) {
            searchRequest.setFacetFields(null);
        }

        // Check highlight fields
        if (searchRequest.getHighlightFields() != null && searchRequest.getHighlightFields().trim().isEmpty()) {
            searchRequest.setHighlightFields(null);
        }
        // Only null takes the default tags; an empty string is kept as given.
        if (searchRequest.getHighlightTags() == null) {
            searchRequest.setHighlightTags(this.defaultHighlightTags);
        }

        // Check exact
        if (searchRequest.isExact()) {
            // Any request with exact set is rejected.
            throw new SearchException("Exact not implemented!");
        }
    }

    /**
     * Check if the request is cancelled
     *
     * @param searchRequest the request for search
     */
    public static void checkCancelled(final SearchRequest searchRequest) {
        // SearchCancelledException is unchecked, since no throws clause declares it. It unwinds
        // through every caller that does not catch it.
        if (searchRequest.isCancelled()) {
            throw new SearchCancelledException(searchRequest.getRequestId());
        }
    }

    /**
     * Clean the search query
     *
     * @param query the query to be cleaned
     * @return the output prepared for Solr
     */
    public static String clean(final String query) {
        // Special chars become spaces first and are then collapsed. fixQuotes sees no backslash
        // escapes here, because removeSpecialChars has already turned backslashes into spaces.
        return fixQuotes(mergeSpaces(removeSpecialChars(query)));
    }

    /**
     * Any word with '-' will be translated to "word1-word2" meaning word1 and word2 force should exist
     * 
     * @param query the initial query
     * @return the output
     */
    public static String quoteDash(final String query) {
        // Wraps dashed words in double quotes. Example: a b-c d becomes a "b-c" d. Text already
        // inside double quotes is copied unchanged.
        StringBuilder tmp = new StringBuilder();

        boolean inQuotes = false;
        boolean found = false;
        int lastSpace = -1;
        int offset = 0;

        // Search for " char
        for (int i = 0; i < query.length(); i++) {
            char c = query.charAt(i);

            // Inside quotes nothing is inspected until the closing quote, so dashes there never
            // trigger quoting.
            if (inQuotes) {
                if (c == '"') {
                    inQuotes = false;
                    found = false;
                }
            } else {
                if (c == '"') {
                    inQuotes = true;
                    found = false;
                } else if (isSpaceOrParentheses(c)) {
                    // new word
                    if (found) {
                        if (lastSpace - offset < i - 1) {
                            // The closing quote is appended before the separator itself is copied
                            // below, so it lands directly after the word.
                            tmp.insert(lastSpace + 1, '"');
                            tmp.append('"');
                            offset += 2;
                        }
                        // Found end word
                        found = false;
                    }
                    // lastSpace is a position in tmp, not in query, so it includes the quotes
                    // already inserted. The opening quote goes right after it. Compared with a
                    // query index, the quotes are taken off again.
                    lastSpace = i + offset;
                } else if (isDashAndPosition(lastSpace - offset, i, c)) {
                    // Found dash between space
                    found = true;
                }
            }

            // Copy char to tmp buffer
            tmp.append(c);
        }

        // A dashed word at the end of the text has no separator after it, so it is closed here.
        if (found) {
            // Found dash at the end of the text
            tmp.insert(lastSpace + 1, '"');
            tmp.append('"');
        }

        return tmp.toString();
    }

    /**
     * Is the char a valid position for a dash in the middle of text
     *
     * @param lastSpace the last space position
     * @param i the current position in search query
     * @param c the current char
     * @return true, if valid
     */
    public static boolean isDashAndPosition(final int lastSpace, final int i, final char c) {
        // Returns false for a dash that directly follows lastSpace (lastSpace == i - 1). A dash
        // that starts a word or the text therefore never marks it.
        return isDash(c) && lastSpace < i - 1;
    }

    /**
     * Is the char a space or parenthesis
     *
     * @param c the char
     * @return true, if space or parenthesis
     */
    public static boolean isSpaceOrParentheses(final char c) {
        boolean result;
        // The no-break space counts as a separator here, while the \s in mergeSpaces does not
        // match it.
        if (c == ' ' || c == '\t' || c == '\u00A0') {
            // Regular space
            result = true;
        } else if (c == '(' || c == ')') {
            // Parenthesis
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Is the char a dash like char
     *
     * @param c the char
     * @return true, if the char is a dash like char
     */
    public static boolean isDash(final char c) {
        boolean result;

        if (c == '-') {
            // Regular dash
            result = true;
        } else if (c == '\u001e' || c == '\u001f' || c == '\u2500') {
            // Separator chars \x1E, \x1F and box drawing line
            result = true;
        } else if (c == '\u2013' || c == '\u2014' || c == '\u2212') {
            // Non regular dash ('en dash', 'em dash', math minus)
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Merge spaces in string
     *
     * @param query the initial query
     * @return the output query
     */
    public static String mergeSpaces(final String query) {
        // By default Java's \s matches only ASCII whitespace, so a no-break space survives this
        // merge.
        return query.replaceAll("\\s+", " ").trim();
    }

    /**
     * Fix quotes if some are not closed
     *
     * @param query the initial query
     * @return the output query
     */
    public static String fixQuotes(final String query) {
        String output = query;

        // Replace escaped \\ and \" chars
        output = output.replaceAll("\\\\\\\\", "XX");
        output = output.replaceAll("\\\\\"", "YY");

        int lastIndex = -1;
        int lastSecondIndex = -1;
        int quotes = 0;

        for (int i = 0; i < output.length(); i++) {
            char c = output.charAt(i);

            if (c == '"') {
                lastSecondIndex = lastIndex;
                lastIndex = i;
                quotes++;
            }
        }

        output = query;
        // An odd count drops one quote: the next-to-last one when it sits after index 0, otherwise
        // the last. For a "b" "c the quotes are at 2, 4 and 6, so the one at 4 is removed, giving
        // a "b "c. For "ab the only quote is removed, giving ab.
        if (lastIndex >= 0) {
            // Found
            if (quotes % 2 != 0) {
                // Odd number of quotes, remove the last or next to last
                if (lastSecondIndex > 0) {
                    lastIndex = lastSecondIndex;
                }

                // Remove quote
                output = output.substring(0, lastIndex) + output.substring(lastIndex + 1);
            }
        }

        return output;
    }

    /**
     * Get the keywords of the query
     * 
     * @param client the client
     * @param query the query
     * @param isKeywordsLlm the is keywords LLM
     * @return the query keywords
     * @throws IOException Signals that an I/O exception has occurred.
     */
    protected JSONObject getQueryKeywords(final Client client, final String query, final boolean isKeywordsLlm)
            throws IOException {

        return isKeywordsLlm ? languageModelService.getLlmQueryKeywords(client, query)
                : languageModelService.getQueryKeywords(client, query);
    }

    /**
     * Spell check processing.
     * 
     * @param client the client to check to fields
     * @param query the query
     * @return corrected query if any
     */
    protected String spellCheck(final Client client, final String query) {
        String correctedQuery = null;

        // A null or "*" query is not spell checked and yields null.
        if (query != null && !"*".equals(query)) {
            correctedQuery = this.languageModelService.spellCheck(client, query);

            // Corrections that differ only in case, punctuation or spacing count as no change.
            // "Hello, World" and "hello world" give the same words, so null is returned.
            if (correctedQuery != null && correctedQuery.length() > 0) {
                // No mistakes - same words
                if (spellingWords(query).equals(spellingWords(correctedQuery))) {
                    // Same query
                    correctedQuery = null;
                }
            } else {
                correctedQuery = null;
            }
        }

        return correctedQuery;
    }

    /**
     * Get lowercase tokens (Unicode letters and digits) for spelling-check change detection.
     * 
     * @param query the query
     * @return the words for comparison
     */
    private static List<String> spellingWords(final String query) {
        List<String> words = new ArrayList<>();
        // Splitting on runs of non-letters and non-digits can give a leading empty token, e.g. for
        // ", a", which is skipped.
        for (String word : query.toLowerCase().split("[^\\p{L}\\p{N}]+")) {
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        return words;
    }

    /**
     * Query most similar synonyms for the keywords of a query
     * 
     * @param searchRequest the search request
     * @param searchQuery the search query (words)
     * @param queryKeywords the query keywords (filter)
     */
    protected void processSynonyms(final SearchRequest searchRequest, final String searchQuery,
            final JSONArray queryKeywords) {

        // Process any synonym if available
        checkCancelled(searchRequest);
        final Client client = searchRequest.getClient();

        // Any synonyms loaded in client?
        String[] clientSynonyms = client.getSynonyms();
        if (clientSynonyms == null || clientSynonyms.length == 0) {
            // Nothing to do
            LOGGER.debug("[{}] Client {} has no synonyms", searchRequest.getRequestId(), client);
            return;
        }
        // End check

        List<String> types = Arrays.asList(clientSynonyms);

        // For any keyword find best synonym
        List<String> words = new ArrayList<>();
        Map<String, List<String>> wordsSelectedMap = new TreeMap<>();
        String[] searchWords = searchQuery.split("\\s+");
        for (int i = 0; i < queryKeywords.length(); i++) {
            JSONObject jsonKeyword = queryKeywords.getJSONObject(i);
            String keyword = jsonKeyword.getString("text");
            String type = jsonKeyword.getString("type");

            // Only keyword and entity types are expanded, and a text already expanded is skipped.
            if (("keyword".equals(type) || "entity".equals(type)) && !wordsSelectedMap.containsKey(keyword)) {
                // Unique keywords only: possible duplicates on keywords -- LLM issue
                words.add(keyword);

                // Get all variants
                List<String> selected = getNgrams(searchWords, keyword, 4);
                // Variants match the keyword only as a whole, case-sensitive token of the
                // whitespace-split query. A multi-word keyword therefore yields no variants.
                wordsSelectedMap.put(keyword, selected);
                for (String ngram : selected) {
                    // The keyword itself is added without this check, so words can hold
                    // duplicates. Both loops below walk the same list, which keeps the score
                    // offsets aligned.
                    if (!words.contains(ngram)) {
                        words.add(ngram);
                    }
                }
            }

        }

        List<String> queries = new ArrayList<>();

        try {
            // Load all possible synonyms for all n-grams - just one call
            Map<String, List<List<String>>> synonymsMap = this.synonymService.getSynonyms(words, types);

            // For all words (ngrams)
            for (String ngram : words) {
                List<List<String>> ngramSynonyms = synonymsMap.get(ngram);
                if (ngramSynonyms == null) {
                    continue;
                }

                // For any synonym
                for (List<String> synonyms : ngramSynonyms) {
                    // Create a "same meaning" query
                    StringBuilder sb = new StringBuilder();

                    for (String synonym : synonyms) {
                        if (sb.length() > 0) {
                            sb.append(", ");
                        }
                        sb.append(synonym);
                    }
                    // One prompt for each sentence
                    queries.add(sb.toString());
                }
            }

            // Ask the LLM about best synonyms
            if (queries.size() > 0) {
                // Send one prompt
                List<Double> scores = this.languageModelService.getSimilarity(client, searchQuery, queries);

                // Pick the best fitting response for each query
                Map<String, JSONObject> bestWordMap = new TreeMap<>();
                int offset = 0;
                for (String ngram : words) {
                    List<List<String>> ngramSynonyms = synonymsMap.get(ngram);
                    if (ngramSynonyms == null) {
                        continue;
                    }

                    // Any related synonym
                    double bestScore = 0;
                    // bestScore starts at 0, so only a positive score selects. If none is
                    // positive, the n-gram is stored with an empty list and score 0, which the
                    // step below never applies.
                    List<String> bestSelection = new ArrayList<>();

                    for (List<String> synonyms : ngramSynonyms) {
                        double score = scores.get(offset++);

                        // The strict comparison keeps the first of equal-scoring synonym lists.
                        if (score > bestScore) {
                            bestScore = score;
                            bestSelection = synonyms;
                        }
                    }

                    // Save best one
                    JSONObject jsonSelection = new JSONObject();
                    jsonSelection.put("word", ngram);
                    jsonSelection.put("synonyms", new JSONArray(bestSelection));
                    jsonSelection.put("score", bestScore);

                    bestWordMap.put(ngram, jsonSelection);

                }

                // Put the best ones in the keywords as synonyms
                for (int i = 0; i < queryKeywords.length(); i++) {
                    JSONObject jsonKeyword = queryKeywords.getJSONObject(i);
                    String keyword = jsonKeyword.getString("text");

                    double bestScore = 0;
                    // Only the recorded variants are considered, not the keyword text itself.
                    // Entries sharing a text get the same synonyms. Entries with no variants are
                    // skipped.
                    List<String> ngramVariants = wordsSelectedMap.get(keyword);
                    if (ngramVariants == null) {
                        continue;
                    }

                    // All n-grams
                    for (String ngram : ngramVariants) {
                        JSONObject bestWords = bestWordMap.get(ngram);
                        if (bestWords == null) {
                            continue;
                        }

                        JSONArray bestSynonyms = bestWords.getJSONArray("synonyms");
                        double score = bestWords.getDouble("score");

                        // The keyword takes the synonyms of its best-scoring variant. On ties the
                        // earlier variant wins.
                        if (score > bestScore) {
                            bestScore = score;
                            jsonKeyword.put("synonyms", bestSynonyms);
                        }
                    }
                }
            }

            LOGGER.debug("[{}] Query Keywords with Synonyms: {}", searchRequest.getRequestId(), queryKeywords);
        } catch (Exception e) {
            // Any failure is logged and swallowed. Keywords already updated keep their synonyms,
            // and the search goes on without the rest.
            LOGGER.error("[{}] Keyword synonyms processing exception: {}", searchRequest.getRequestId(), e.getMessage());
        }
    }

    /**
     * Create a list of n-grams with word inside
     * 
     * @param words the words of the query to be processed with LLM
     * @param word the word to find it's ngram's
     * @param maxNgram the max size of the ngram
     * @return the ngrams with the word
     */
    private static List<String> getNgrams(final String[] words, final String word, final int maxNgram) {
        // No words = no ngrams
        if (words == null || words.length == 0) {
            return Collections.emptyList();
        }

        // Example: words [a, b, c], word b, max 4 give "b", "a b", "b c", "a b c": shortest first,
        // then by position. A repeated word gives repeated entries, e.g. "b" twice for [b, b].
        List<String> ngrams = new ArrayList<>();

        // Get ngram from length 1 to maxNgram
        for (int size = 1; size <= Math.min(maxNgram, words.length); size++) {

            for (int i = 0; i <= words.length - size; i++) {
                String[] subList = Arrays.copyOfRange(words, i, i + size);

                // Find word in the ngram
                boolean found = false;
                for (String wd : subList) {
                    if (wd.equals(word)) {
                        // Found
                        found = true;
                        break;
                    }
                }

                if (found) {
                    ngrams.add(String.join(" ", subList)); // Add ngram as a string
                }
            }
        }

        // Return result
        return ngrams;
    }

    /**
     * Append all chunks to the array
     * 
     * @param sb the array with chunks
     * @param chunks the chunks
     */
    private void appendChunks(final StringBuilder sb, final List<TextChunk> chunks) {
        if (chunks == null) {
            // Nothing to append!
            return;
        }

        // Check max chunks added!
        for (int i = 0; i < chunks.size() && i < this.searchResultsChunksMax; i++) {
            // The separator is added whenever the buffer already holds text, including the header
            // written by the caller. At most searchResultsChunksMax chunks are added per result.
            if (sb.length() > 0) {
                sb.append("\n\n");
            }
            sb.append(chunks.get(i).getText());
        }

    }

    /**
     * Get a RAG answer based on the search results
     * 
     * @param searchRequest the search request
     * @param searchResults the search results
     * @return the RAG answer
     */
    protected String getRagAnswer(final SearchRequest searchRequest, final List<SearchResult> searchResults) {

        final Client client = searchRequest.getClient();
        final String searchQuery = searchRequest.getSearchQuery();

        // "*" returns an empty string, while too little context below returns null.
        if ("*".equals(searchQuery)) {
            // Nothing to do here
            return "";
        }

        LOGGER.debug("[{}] RAG processing for query: {}", searchRequest.getRequestId(), searchQuery);

        // Build system prompt context
        StringBuilder sbText = new StringBuilder();
        // Length of the chunk texts alone, without the headers
        int chunksLength = 0;
        // At most searchResultsRagMax results are used, each under a numbered header.
        for (int i = 0; i < searchResults.size() && i < this.searchResultsRagMax; i++) {
            SearchResult searchResult = searchResults.get(i);

            // Append chunks as context
            sbText.append("\n\nSearch result ");
            sbText.append(i + 1);
            sbText.append(":\n");
            int headerEnd = sbText.length();
            appendChunks(sbText, searchResult.getChunks());
            chunksLength += sbText.length() - headerEnd;
        }

        // Convert buffer to a string
        String ragContent = sbText.toString();

        // Call endpoint
        String ragAnswer;

        // Only the chunk texts count toward this length, so headers alone never pass.
        if (chunksLength > this.embeddingChunkLengthMin) {
            ragAnswer = this.languageModelService.getRAGAnswer(client, searchQuery, ragContent);
        } else {
            ragAnswer = null;
        }

        LOGGER.debug("[{}] RAG query: {} RAG answer: {}", searchRequest.getRequestId(), searchQuery, ragAnswer);

        return ragAnswer;
    }

    /**
     * Reranks the top-N search results for the query and fuses the rerank order with the retrieval order
     * via reciprocal rank fusion (RRF). Results beyond the rerank depth are scored by their retrieval rank
     * only. Keeps the retrieval order if reranking is unavailable.
     * 
     * @param searchRequest the search request
     * @param searchResults the search results (ordered by score), reordered in place
     */
    protected void rerankSearchResults(final SearchRequest searchRequest, final List<SearchResult> searchResults) {

        final Client client = searchRequest.getClient();
        final String searchQuery = searchRequest.getSearchQuery();

        // An empty list or the "*" query is returned unchanged.
        if (searchResults.size() == 0 || "*".equals(searchQuery)) {
            // Nothing to rerank
            return;
        }

        LOGGER.debug("[{}] Reranking results for query: {}", searchRequest.getRequestId(), searchQuery);

        // Only the first searchResultsRerankMax results are sent. Later ones are scored by
        // retrieval rank alone and keep their relative order.
        final int rerankDepth = Math.min(searchResults.size(), this.searchResultsRerankMax);

        // One passage per chunk of each reranked result; the result score is the best passage score.
        List<String> passages = new ArrayList<>();
        List<Integer> passageDoc = new ArrayList<>();
        // Passage j belongs to result passageDoc.get(j). This mapping holds only if the scores
        // come back one per passage, in passage order.
        for (int i = 0; i < rerankDepth; i++) {
            for (String passage : rerankPassages(searchResults.get(i).getChunks())) {
                passages.add(passage);
                passageDoc.add(i);
            }
        }

        List<Double> passageScores = this.languageModelService.rerankSearchResults(client, searchQuery, passages);
        // A null reply leaves both order and scores untouched.
        if (passageScores == null) {
            // Reranking unavailable: keep the retrieval order
            return;
        }

        // Rerank score per result = max over its passages
        double[] docScore = new double[rerankDepth];
        // Negative infinity marks a result none of whose passages got a score, so it ranks after
        // every scored result.
        Arrays.fill(docScore, Double.NEGATIVE_INFINITY);
        for (int j = 0; j < passageScores.size(); j++) {
            int doc = passageDoc.get(j);
            docScore[doc] = Math.max(docScore[doc], passageScores.get(j));
        }

        // Rank result indices by descending rerank score
        Integer[] order = new Integer[rerankDepth];
        for (int i = 0; i < rerankDepth; i++) {
            order[i] = i;
        }
        // Arrays.sort on objects is stable, so results with equal rerank scores keep their
        // retrieval order.
        Arrays.sort(order, (a, b) -> Double.compare(docScore[b], docScore[a]));
        // rerankRank[i] is the 1-based rerank position of result i. For example, order [2, 0, 1]
        // gives rerankRank [2, 3, 1].
        int[] rerankRank = new int[rerankDepth]; // 1-based rank by rerank score
        for (int rank = 0; rank < rerankDepth; rank++) {
            rerankRank[order[rank]] = rank + 1;
        }

        // New score = weighted RRF of retrieval rank and rerank rank (weight w = rerank importance),
        // scaled by 2 so that w = 0.5 gives the plain two-source RRF.
        final double w = rerankWeight();

        for (int i = 0; i < searchResults.size(); i++) {
            // Weighted reciprocal rank fusion. Position i is taken as the retrieval rank, so the
            // list must arrive ordered by score. With rrfK 60 and weight 0.5, a result first by
            // retrieval and third by rerank scores 1/61 + 1/63, about 0.0323. Weight 0 keeps the
            // retrieval order exactly. Weight 1 leaves every result beyond the rerank depth at 0.
            double score = 2 * (1.0 - w) / (this.rrfK + (i + 1));
            if (i < rerankDepth) {
                score += 2 * w / (this.rrfK + rerankRank[i]);
            }
            // The retrieval scores are overwritten here, so after this method callers see only
            // fused scores.
            searchResults.get(i).setScore(score);
        }

        // Collections.sort is stable, so equal fused scores keep their current order.
        Collections.sort(searchResults, new Comparator<SearchResult>() {
            @Override
            public int compare(final SearchResult o1, final SearchResult o2) {
                return Double.compare(o2.getScore(), o1.getScore());
            }
        });
    }

    /**
     * Builds the rerank passages of one result: the first (best matched) chunk leads, followed by the
     * other chunks (up to the max chunks), each prefixed with the head of the first chunk for context,
     * in chunk order, each capped at the configured rerank chars.
     * 
     * @param chunks the matched chunks in order
     * @return the rerank passages (never empty)
     */
    private List<String> rerankPassages(final List<TextChunk> chunks) {
        List<String> passages = new ArrayList<>();
        // A result without chunks still gets one empty passage, so every reranked result owns at
        // least one passage and receives a rerank score.
        if (chunks == null || chunks.isEmpty()) {
            passages.add("");
            return passages;
        }

        String firstText = chunks.get(0).getText() != null ? chunks.get(0).getText() : "";
        passages.add(Utils.getSubText(firstText, 0, this.searchResultsRerankChars));

        // The head of the first chunk is prefixed to each later chunk. The rerank cap then applies
        // to the combined text, head included.
        String firstHead = Utils.getSubText(firstText, 0, RERANK_HEAD_CHARS);
        // The first chunk counts toward searchResultsChunksMax, so one result yields at most that
        // many passages. Null or empty later chunks are skipped.
        for (int ith = 1; ith < chunks.size() && ith < this.searchResultsChunksMax; ith++) {
            String text = chunks.get(ith).getText();
            if (text == null || text.isEmpty()) {
                continue;
            }
            String passage = firstHead.isEmpty() ? text : firstHead + "\n\n" + text;
            passages.add(Utils.getSubText(passage, 0, this.searchResultsRerankChars));
        }
        return passages;
    }

    /**
     * The rerank weight, validated into [0,1]: an invalid configured value is logged and clamped.
     * 
     * @return the validated rerank weight in [0,1]
     */
    private double rerankWeight() {
        double weight = this.searchResultsRerankWeight;
        if (Double.isNaN(weight) || weight < 0 || weight > 1) {
            // NaN falls back to 0.5. Other out-of-range values are clamped, e.g. 1.7 becomes 1 and
            // -0.2 becomes 0. The warning repeats on every call while the setting stays invalid.
            double fallback = Double.isNaN(weight) ? 0.5 : Math.max(0, Math.min(1, weight));
            LOGGER.warn("sandi.search.results.rerank.weight {} is not between 0 and 1, using {}", weight, fallback);
            return fallback;
        }
        return weight;
    }

    /**
     * Clean the query with replaced special chars
     * 
     * @param query the raw query in any language
     * @return the output query for processing
     */
    public static String cleanSearchQuery(final String query) {
        String output = query;

        output = removeSpecialChars(output);

        // Fix quotes if not balanced
        output = fixQuotes(output);

        // Merge spaces
        output = StringUtil.cleanSpaces(output);

        return output;
    }

    /**
     * Remove some special chars from query ? < = >
     * 
     * @param query the raw query in any language
     * @return the output query for processing!
     */
    public static String removeSpecialChars(final String query) {
        // Remove some characters
        return query.replaceAll("[!#$%()_/: <=>@\\[\\]\\\\^`\\?{|}~]", " ");
    }

    /**
     * Processing a document in a client defined processor
     *
     * @param client the client
     * @param jsonDocument the json document to be processed
     * @return the processed document (or null if the client processor ignores it)
     * @throws SearchException if processing error
     */
    public Object clientProcessing(final Client client, final JSONObject jsonDocument) throws SearchException {

        // Processing? If not return the same jsonDocument
        Object jsonOutput;
        // Without client processing, the same JSONObject instance is returned.
        if (client.isClientSearchProcessing()) {
            // Prepare request
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("client", client.getClientId());
            jsonRequest.put("data", jsonDocument);

            // Call client processing service
            try {
                // The reply is trimmed first, so a whitespace-only reply also drops the document.
                // Only its first and last chars choose object or array. A malformed body then
                // fails in org.json with an unchecked JSONException, which the IOException handler
                // below does not catch.
                String postResult = Utils.post(this.clientSearchUrl + "/process", jsonRequest.toString()).trim();

                if (postResult.length() == 0) {
                    // No result "" - ignore this document as result
                    jsonOutput = null;

                    LOGGER.info("Client {} ignore document: {}", client.getClientId(),
                            StringUtil.formatForLogging(jsonDocument.toString()));
                } else if (postResult.startsWith("{") && postResult.endsWith("}")) {
                    // As json object
                    jsonOutput = new JSONObject(postResult);
                } else if (postResult.startsWith("[") && postResult.endsWith("]")) {
                    // As json array
                    jsonOutput = new JSONArray(postResult);
                } else {
                    // Invalid post result
                    throw new SearchException("Invalid response from client processing:" + postResult);
                }

            } catch (IOException e) {
                throw new SearchException("Client processing failed", e);
            }
        } else {
            // No client processing
            jsonOutput = jsonDocument;
        }

        return jsonOutput;
    }
}
