/*
 * Connects the search back end to four external model services over HTTP: embedding, LLM text
 * generation, NLP parsing and reranking. Requests go through Utils.post or Utils.get, and a URL
 * set on the Client replaces the deployment URL. Query analysis starts in getQueryWords, which
 * parses plus, minus and quote operators. getQueryKeywords then combines an NLP parse with
 * masked-word similarity scores to pick main words, phrases and entities, while
 * getLlmQueryKeywords asks the LLM for the terms and falls back to getQueryKeywords. The
 * deep-search methods build prompts, send them through runTask and read JSON out of the replies
 * with extractJsonObject and extractJsonArray. Four size-bounded LRU maps hold cached results and
 * are shared by all callers of the instance.
 */
package com.obtera.sandi.base.service;

import com.obtera.sandi.base.model.Client;
import com.obtera.sandi.base.model.Token;
import com.obtera.sandi.base.util.Utils;
import com.obtera.util.StringUtil;
import com.obtera.util.VecUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Spring creates one instance of this service by default, so the cache maps below are shared by
 * every request thread. That is why they are wrapped in synchronized maps.
 */
@Service
public class LanguageModelService {
    private static final Logger LOGGER = LoggerFactory.getLogger(LanguageModelService.class);
    /**
     * These service tags appear only in the debug lines written by post and get. They tell the
     * services apart in the log and are never sent anywhere.
     */
    private static final String EMB = "EMB";
    private static final String LLM = "LLM";
    private static final String RER = "RER";
    /**
     * When post or get is called with cut set, a logged response longer than this is shortened.
     * Embedding calls set cut, so their long vectors do not flood the debug log.
     */
    private static final int LOG_VECTOR_CHARS = 100;

    /**
     * maskWords puts this token in place of one query word. contextImportance compares a whole
     * masked text to this token to detect a query of a single word, so the mask must never equal a
     * real query word.
     */
    private static final String               WORD_MASK = "_";
    /**
     * The URL properties default to empty, so only a Client override or a configured property
     * gives a working address. Each timeout is passed unchanged to Utils.post or Utils.get.
     */
    @Value("${sandi.service.llm.url:}")
    private          String                   llmUrl;
    @Value("${sandi.service.llm.timeout:500}")
    private          int                      llmTimeout;
    @Value("${sandi.service.emb.url:}")
    private          String                   embUrl;
    @Value("${sandi.service.emb.timeout:100}")
    private          int                      embTimeout;
    @Value("${sandi.service.nlp.url:}")
    private          String                   nlpUrl;
    @Value("${sandi.service.nlp.timeout:100}")
    private          int                      nlpTimeout;
    @Value("${sandi.service.rer.url:}")
    private          String                   rerUrl;
    @Value("${sandi.service.rer.timeout:500}")
    private          int                      rerTimeout;
    /**
     * The initial capacity argument below is read while the instance is being constructed, before
     * Spring injects this field, so that argument is zero. removeEldestEntry reads cacheMax on
     * every insertion, so the bound it applies is the injected value.
     */
    @Value("${sandi.service.cache.max:1000}")
    private          int                      cacheMax;
    /**
     * Scale handed to VecUtil.toByteList when getQueryEmbeddingString turns the query vector into
     * a list of bytes.
     */
    @Value("${sandi.embedding.byte.scale:500}")
    private int embByteScale;
    /**
     * Caps how many words mainIndexes returns. It also caps how many main words shareChunks allows
     * after promoting chunk nouns. A negative value acts as zero in mainIndexes.
     */
    @Value("${sandi.search.keywords.max:4}")
    private int searchKeywordsMax;

    // Service URLs set on the Client override the deployment-level service
    // URLs; an empty or missing override falls back to the global
    // sandi.service.* URL above.
    private String embUrl( Client client ) {
        // A null client and a client whose override is null or empty both fall back to the global
        // URL. The three helpers below apply the same rule to the LLM, NLP and reranker services.
        String url = (client != null ) ? client.getEmbServiceUrl() : null;
        return (url != null && !url.isEmpty()) ? url : embUrl;
    }
    private String llmUrl( Client client ) {
        String url = (client != null ) ? client.getLlmServiceUrl() : null;
        return (url != null && !url.isEmpty()) ? url : llmUrl;
    }
    private String nlpUrl( Client client ) {
        String url = (client != null ) ? client.getNlpServiceUrl() : null;
        return (url != null && !url.isEmpty()) ? url : nlpUrl;
    }
    private String rerUrl( Client client ) {
        String url = (client != null ) ? client.getRerServiceUrl() : null;
        return (url != null && !url.isEmpty()) ? url : rerUrl;
    }

    /**
     * The third constructor argument (true) puts the map in access order, so each get moves an
     * entry to the end and removeEldestEntry drops the least recently used entry once size exceeds
     * cacheMax. A read changes the order, so reads need the lock as well. Each single get or put
     * is atomic, but a get followed by a put is not, so two threads can both miss and both call
     * the model. The keys come from spellKey.
     */
    Map<String, Object> spellCache = Collections.synchronizedMap( new LinkedHashMap<String, Object>(cacheMax, 0.75F, true) {
        @Override
        public boolean removeEldestEntry(Map.Entry<String, Object> eldest) {
            return size() > cacheMax;
        }
    });

    Map<String, Object> ragCache = Collections.synchronizedMap( new LinkedHashMap<String, Object>(cacheMax, 0.75F, true) {
        @Override
        public boolean removeEldestEntry(Map.Entry<String, Object> eldest) {
            return size() > cacheMax;
        }
    });

    /**
     * Keyed by the raw search query alone, not by client. All three expandSearchQuery variants
     * read and write this one map, so a value stored by one variant is returned by the others even
     * though their value formats differ.
     */
    Map<String, Object> expandCache = Collections.synchronizedMap( new LinkedHashMap<String, Object>(cacheMax, 0.75F, true) {
        @Override
        public boolean removeEldestEntry(Map.Entry<String, Object> eldest) {
            return size() > cacheMax;
        }
    });

    /**
     * Keyed by the raw search query alone. getLlmQueryKeywords stores a copy made by re-parsing
     * the JSON text, and hands out another copy on a hit, so a caller that changes the result
     * cannot change the cached entry.
     */
    Map<String, Object> keywordCache = Collections.synchronizedMap( new LinkedHashMap<String, Object>(cacheMax, 0.75F, true) {
        @Override
        public boolean removeEldestEntry(Map.Entry<String, Object> eldest) {
            return size() > cacheMax;
        }
    });

    /**
     * Sends {"texts": [...]} to the /embedding endpoint and expects "result" to be an array of
     * numeric arrays. Each inner array becomes one double[] in the same order. The list has as
     * many entries as the reply holds, and the method does not compare that count with texts.
     */
    public List<double[]> getTextsEmbedding( final Client client, final List<String> texts ) throws IOException {
        LOGGER.debug("Getting {} embedding(s) of text", texts.size());

        JSONObject jsonRequest = new JSONObject();
        jsonRequest.put("texts", new JSONArray(texts));

        // Call external Model server
        String response = post(EMB, embUrl(client) + "/embedding", jsonRequest.toString(), embTimeout, true);
        // A reply that is not JSON, or that has no "result" array, makes org.json throw an
        // unchecked JSONException, which is not an IOException.
        JSONObject jsonResponse = new JSONObject(response);
        JSONArray jsonArray = jsonResponse.getJSONArray("result");
        List<double[]> embeddingList = new ArrayList<>();

        for (int n = 0; n < jsonArray.length(); n++) {
            JSONArray array = jsonArray.getJSONArray(n);
            double[] embedding = new double[array.length()];
            for (int i = 0; i < array.length(); i++) {
                embedding[i] = array.getDouble(i);
            }
            embeddingList.add(embedding);
        }

        return embeddingList;
    }

    /**
     * Uses GET with isQuery=true, so the embedding service can treat the text as a query rather
     * than a document. The text is URL-encoded as UTF-8, so a space becomes '+'. The vector is
     * returned as raw doubles.
     */
    public double[] getQueryEmbedding( final Client client, final String text ) throws IOException {
        LOGGER.debug("Getting embedding for query: {}", text);

        // Call external Model server
        String url = embUrl(client) + "/embed?isQuery=true&text=" + URLEncoder.encode(text, "UTF-8");
        String response = get(EMB, url, embTimeout, true);
        JSONObject jsonResponse = new JSONObject(response);
        JSONArray array = jsonResponse.getJSONArray("result");
        double[] embedding = new double[array.length()];
        for (int i = 0; i < array.length(); i++) {
            embedding[i] = array.getDouble(i);
        }
        return embedding;
    }

    /**
     * Makes the same request as getQueryEmbedding, then scales the vector to bytes and writes them
     * as a JSON-style list with no spaces. For example, bytes 3, -7 and 12 give "[3,-7,12]".
     */
    public String getQueryEmbeddingString( final Client client, final String text ) throws IOException {
        LOGGER.debug("Getting query embedding for text: {}", text);
        StringBuilder sb = new StringBuilder();

        // Call external Model server
        String url = embUrl(client) + "/embed?isQuery=true&text=" + URLEncoder.encode(text, "UTF-8");
        String response = get(EMB, url, embTimeout, true);
        JSONObject jsonResponse = new JSONObject(response);
        JSONArray array = jsonResponse.getJSONArray("result");
        double[] embedding = new double[array.length()];
        for (int i = 0; i < array.length(); i++) {
            embedding[i] = array.getDouble(i);
        }

        List<Byte> embByteList = VecUtil.toByteList(embedding, embByteScale);
        sb.append("[");
        for (int i = 0; i < embByteList.size(); i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(embByteList.get((i)));
        }
        sb.append("]");

        return sb.toString();
    }

    /**
     * The returned words come in descending score order, not in query order, and there are at most
     * searchKeywordsMax of them.
     */
    public List<String> getQueryMainWords( final Client client, final String searchQuery, List<String> queryWords) throws IOException {
        return mainWords(queryWords, scoreQueryWords(client, searchQuery, queryWords));
    }

    /**
     * Makes one similarity call with 2n texts against the query: first the n masked versions of
     * the query, then the n words on their own. Example: words [red, car] send ["_ car", "red _",
     * "red", "car"]. With similarities [0.6, 0.8, 0.3, 0.7], the context scores are 0.4*0.9=0.36
     * and 0.2*1.0=0.2. The final scores are sqrt(0.36*0.3)≈0.329 and sqrt(0.2*0.7)≈0.374, so "car"
     * ranks first.
     */
    private List<Double> scoreQueryWords( final Client client, final String searchQuery,  List<String> queryWords) throws IOException {
        LOGGER.debug("Scoring words {} of the search query: {}", queryWords, searchQuery);
        int size = queryWords.size();
        List<String> maskedTexts = maskWords(queryWords);

        List<String> texts = new ArrayList<>(size * 2);
        texts.addAll(maskedTexts);
        texts.addAll(queryWords);
        // getSimilarity throws when the reply count differs from texts.size(), so the two subList
        // calls below always have exactly 2n values to split.
        List<Double> similarities = getSimilarity(client, searchQuery, texts);

        // The first half holds the masked similarities. The more the similarity drops when a word
        // is hidden, the more that word carries the meaning of the query.
        List<Double> contextScores = contextImportance( maskedTexts, similarities.subList( 0, size));
        List<Double> wordScores = new ArrayList<>(similarities.subList( size, size * 2));
        List<Double> scores = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            double contextScore = contextScores.get(i);
            double wordScore = wordScores.get(i);
            // A negative similarity counts as zero, so the product cannot go below zero
            double score = Math.sqrt(contextScore * Math.max(0.0, wordScore));
            scores.add(score);
        }

        LOGGER.debug("Query words: {} scores: {} contextScores: {} wordScores: {}",
                queryWords, scores, contextScores, wordScores);
        return scores;
    }

    private List<String> mainWords( List<String> queryWords, List<Double> scores ) {
        List<String> mainWords = new ArrayList<>();
        // The indexes come back best first, so mainWords keeps that order.
        for (int index : mainIndexes(scores)) {
            mainWords.add(queryWords.get(index));
        }
        LOGGER.debug("Query Main Words: {}", mainWords);
        return mainWords;
    }

    private List<Integer> mainIndexes( List<Double> scores ) {
        // With no skipped indexes, every word may be chosen.
        return mainIndexes(scores, Collections.emptySet());
    }

    private List<Integer> mainIndexes( List<Double> scores, Set<Integer> skipped ) {
        // The threshold is the mean of all scores, skipped words included, so function words still
        // raise or lower the bar for the others. Example: scores [0.2, 0.5, 0.4, 0.1] give a
        // threshold of 0.27 and keep indexes 1 and 2, in that order.
        int size = scores.size();

        // Keep words whose score reaches the relative importance threshold,
        // most important first, at most searchKeywordsMax of them
        double threshold = importanceThreshold(scores);
        List<Integer> scored = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            if ((scores.get(i) >= threshold) && !skipped.contains(i)) {
                scored.add(i);
            }
        }
        // List.sort is stable, so words with equal scores keep their query order.
        scored.sort((a, b) -> Double.compare(scores.get(b), scores.get(a)));
        // The result is a copy, not a view of scored. Math.max keeps a negative searchKeywordsMax
        // from making a negative subList bound.
        return new ArrayList<>(scored.subList(0, Math.min(scored.size(), Math.max(0, searchKeywordsMax))));
    }

    // Importance threshold: 90% of the mean score
    private static double importanceThreshold( final List<Double> scores ) {
        // An empty list gives zero. A list of all zeros also gives zero, so every word passes the
        // >= test in mainIndexes.
        if (scores.isEmpty()) {
            return 0.0;
        }
        double sum = 0.0;
        for (double score : scores) {
            sum += score;
        }
        // Example: scores [0.2, 0.5, 0.4, 0.1] sum to 1.2, the mean is 0.3 and the threshold is
        // 0.27.
        return sum / scores.size() * 0.90;
    }

    /**
     * Starts at zero, so an empty list or one with only negative scores gives 0. normalizeScore
     * then turns every weight into 0.
     */
    private static double maxScore( final List<Double> scores ) {
        double max = 0.0;
        for (double score : scores) {
            max = Math.max(max, score);
        }
        return max;
    }

    // Scale one score of a group: maximal score becomes maximal weight (1.0),
    // all zeroes produce all zero weights, negative scores give zero weight.
    private static double normalizeScore( final double score, final double max ) {
        // Example: with scores [0.2, 0.5] the maximum is 0.5 and the weights are 0.4 and 1.0. A
        // score of -0.1 gives weight 0.
        return (max > 0.0) ? Math.max(0.0,score) / max : 0.0;
    }

    // Returns query keywords as one object { words, phrases, entities }.
    // words    - parsed query words; scored words get rank, score, weight
    //            (0..1) and an "important" flag, main words become keyword,
    //            number or entity, one of them may be marked as top word
    // phrases  - noun chunk windows of several words: { text, weight };
    //            words refer to them by index in their "phrases" array
    // entities - named entities found by NLP: { text, label, weight };
    //            words refer to them by index in their "entity" field
    public JSONObject getQueryKeywords( final Client client, final String searchQuery ) throws IOException {
        // Takes no lock and uses no cache. Each call re-parses the query and calls the NLP and
        // embedding services again, unless fewer than two words can be scored.
        LOGGER.debug("Extracting keywords from the search query: {}", searchQuery);
        // The word objects in this array are the same objects that go into scoredKeywords. Fields
        // set on a scored word later in the method therefore appear in the returned "words" array
        // without being copied back.
        JSONArray queryKeywords = getQueryWords(searchQuery);
        JSONArray phrases = new JSONArray();
        JSONArray entities = new JSONArray();

        // Words of the positive part of the query with their [begin;end)
        // positions in the positive query text
        StringBuilder sb = new StringBuilder();
        List<String> queryWords = new ArrayList<>();
        List<JSONObject> scoredKeywords = new ArrayList<>();
        List<int[]> spans = new ArrayList<>();
        for (int i = 0; i < queryKeywords.length(); i++) {
            JSONObject keyword = queryKeywords.getJSONObject(i);

            // Default output fields of the word
            keyword.put("rank", -1);
            keyword.put("weight", 0.0);
            keyword.put("important", false);
            String word = keyword.getString("text");
            // The cleaned form is used for scoring, number checks and positions. The keyword keeps
            // its original "text" field, so the output still shows the word as typed.
            word = cleanQueryWord(word);

            // Words made only of punctuation are not scored
            if (word.length() == 0) {
                continue;
            }

            // Plain, included and quoted words are scored, excluded ones are not
            String type = keyword.getString("type");
            // Excluded words keep only the defaults above. They never take part in scoring, NLP
            // matching or phrases.
            if ("word".equals(type) || "included".equals(type) || "quoted".equals(type))  {
                queryWords.add(word);
                if (sb.length() > 0) {
                    sb.append(" ");
                }
                // The positive query joins the cleaned words with single spaces, and each span is
                // half-open in that joined text. Example: "new" and "york" give "new york" with
                // spans [0,3) and [4,8). applyNlp and shareChunks use these spans to map NLP
                // character offsets back to words.
                int begin = sb.length();
                sb.append(word);
                scoredKeywords.add(keyword);
                spans.add(new int[] { begin, sb.length() });
            }
        }
        String positiveSearchQuery = sb.toString();

        // With nothing to score, no service is called and each word keeps its defaults.
        if (queryWords.size() == 0) {
            return queryKeywords(queryKeywords, phrases, entities);
        } else if (queryWords.size() == 1) {
            JSONObject single = scoredKeywords.get(0);
            single.put("rank", 0);
            single.put("weight", 1.0);
            single.put("important", true);

            // A single plain word becomes the top keyword
            if ("word".equals(single.getString("type"))) {
                single.put("type", "keyword");
                setTopWord(single);
            }

            return queryKeywords(queryKeywords, phrases, entities);
        }

        // Parts of speech, entities and noun chunks of the positive query
        JSONObject nlpObject = getNlpObject(client, positiveSearchQuery);
        // Sets pos, lem and entity on the scored keywords, appends entities to the entities array,
        // and returns the noun chunks that cover at least two words.
        List<NounChunk> chunks = applyNlp(nlpObject, positiveSearchQuery, scoredKeywords, spans, entities);

        // Plain proper nouns become entities
        for (JSONObject keyword : scoredKeywords) {
            // This runs before the function-word and top-word steps. A proper noun that became an
            // entity is then never treated as a function word and can be picked as the top word.
            if ("PROPN".equals(keyword.optString("pos", "")) && "word".equals(keyword.getString("type"))) {
                keyword.put("type", "entity");
            }
        }

        // Score every word by masking it in the query; plain function words
        // are left out of the main words when possible
        List<Double> scores = scoreQueryWords(client, positiveSearchQuery, queryWords);
        // setImportance writes score, weight, important and rank, using the same threshold as
        // mainIndexes. A function word can be marked important here and still be left out of the
        // main words below.
        setImportance(scoredKeywords, scores);
        Set<Integer> functionWords = new HashSet<>();
        for (int k = 0; k < scoredKeywords.size(); k++) {
            JSONObject keyword = scoredKeywords.get(k);
            // Only plain words are ever skipped. Included and quoted words stay eligible whatever
            // their part of speech.
            if ("word".equals(keyword.getString("type")) &&
                    FUNCTION_POS.contains( keyword.optString("pos", ""))) {
                functionWords.add(k);
            }
        }
        // mainIndexes returns indexes best first and never more than searchKeywordsMax of them.
        List<Integer> mainIndexes = mainIndexes(scores, functionWords);
        if (mainIndexes.isEmpty()) {
            // Only function words reached the threshold: use all words
            mainIndexes = mainIndexes(scores);
        }

        // Top word: the best scored entity or plain word that is not a number
        int topIndex = -1;
        // The indexes are in descending score order, so the first match is the best scored
        // candidate. Included and quoted words cannot become the top word.
        for (int index : mainIndexes) {
            String type = scoredKeywords.get(index).getString("type");
            if (("entity".equals(type) || "word".equals(type)) && !StringUtil.isNumeric(queryWords.get(index))) {
                topIndex = index;
                break;
            }
        }

        // Plain main words become keywords or numbers
        for (int index : mainIndexes) {
            JSONObject keyword = scoredKeywords.get(index);
            if ("word".equals(keyword.getString("type"))) {
                // isNumeric is checked on the cleaned word, so "2,000" is judged after punctuation
                // cleanup, not in the form the user typed.
                keyword.put("type", StringUtil.isNumeric(queryWords.get(index)) ? "number" : "keyword");
            }
        }
        // This runs after setImportance and overrides the normalized weight with 1.0. Phrase and
        // entity weights computed later in shareChunks therefore see the top word at full weight.
        if (topIndex >= 0) {
             setTopWord(scoredKeywords.get(topIndex));
        }

        // Phrases from noun chunks and entity weights
        shareChunks(chunks, scoredKeywords, spans, positiveSearchQuery,
                mainIndexes.size(), phrases, entities);

        JSONObject keywords = queryKeywords(queryKeywords, phrases, entities);
        LOGGER.debug("Query Keywords: {}", keywords);
        return keywords;
    }

    // Parts of speech of function words, kept out of the main words
    static final Set<String> FUNCTION_POS = Set.of("PRON", "AUX", "DET", "ADP", "CCONJ", "SCONJ", "PART");

    // Leading parts of speech dropped from a noun chunk
    private static final Set<String> CHUNK_LEADS = Set.of("DET", "PRON");

    // Parts of speech that are not stored on the keywords
    private static final Set<String> NOT_WORD_POS = Set.of("PART", "PUNCT", "SYM", "SPACE");

    /**
     * A noun chunk of the positive query. begin and end are half-open character offsets into that
     * text. words holds the indexes of the scored keywords that overlap the chunk, in ascending
     * order. text is the trimmed substring.
     */
    static final class NounChunk {
        final String text;
        final int begin;
        final int end;
        final List<Integer> words;

        NounChunk( final String text, final int begin, final int end, final List<Integer> words ) {
            this.text = text;
            this.begin = begin;
            this.end = end;
            this.words = words;
        }
    }

    // Sliding windows [first, last] of CHUNK_WINDOW units over a group of the
    // given size; a group of one unit gives a single window of that unit.
    public static List<int[]> chunkWindows( final int size ) {
        // Examples: size 3 gives windows [0,1] and [1,2]; size 2 gives [0,1]; size 1 gives [0,0];
        // zero or a negative size gives none.
        List<int[]> windows = new ArrayList<>();
        if (size <= 0) {
            return windows;
        }
        // Capping the window at the group size lets a group of one still yield one window.
        int length = Math.min(CHUNK_WINDOW, size);
        for (int first = 0; first + length <= size; first++) {
            windows.add(new int[] { first, first + length - 1 });
        }
        return windows;
    }

    // Number of units in a phrase window
    static final int CHUNK_WINDOW = 2;

    // Applies the NLP parse to the keywords: part of speech and lemma of
    // every word, and the entity it belongs to. Entities are added to the
    // query entities with the text of the parse; a keyword refers to its
    // entity by index. Returns noun chunks of at least two query words with
    // their positions in the query.
    static List<NounChunk> applyNlp( final JSONObject nlpObject, final String text, final List<JSONObject> keywords, final List<int[]> spans, final JSONArray queryEntities) {
        // The parse is expected as "sentences", each with "tokens" and optionally "entities". A
        // token gives idx (its character offset in text), pos, lem, text, and optionally nch (its
        // chunk number) and ent (an index into its sentence's entities). A null object or one with
        // no sentences gives an empty list and leaves the keywords unchanged.
        List<NounChunk> nounChunks = new ArrayList<>();
        JSONArray sentences = (nlpObject != null ) ? nlpObject.optJSONArray("sentences") : null;
        if (sentences == null) {
            return nounChunks;
        }

        for (int s = 0; s < sentences.length(); s++) {
            JSONObject sentence = sentences.optJSONObject(s);
            JSONArray tokens = (sentence != null) ? sentence.optJSONArray("tokens") : null;
            if (tokens == null) {
                continue;
            }

            // Tokens reference entities of their sentence by an index
            JSONArray entities = sentence.optJSONArray("entities");

            // Token objects grouped by their noun chunk index, in order
            Map<Integer, List<JSONObject>> chunks = new TreeMap<>();
            for (int t = 0; t < tokens.length(); t++) {
                JSONObject token = tokens.optJSONObject(t);
                int idx = (token != null) ? token.optInt("idx", -1) : -1;
                // A token without an offset is skipped entirely, so it belongs to no chunk and
                // tags no word.
                if (idx < 0) {
                    continue;
                }
                if (token.has(NLP_CHUNK)) {
                    chunks.computeIfAbsent(token.getInt(NLP_CHUNK), k -> new ArrayList<>()).add(token);
                }

                // Syntax and entity data of the query word at the token
                int k = wordAt(spans, idx);
                if (k >= 0) {
                    JSONObject keyword = keywords.get(k);

                    // The first word-like part of speech of the word is kept
                    String pos = token.optString("pos", "");
                    // When a word spans several tokens, the first token with a word-like tag sets
                    // pos and lem. A leading punctuation token is passed over, so a later noun
                    // token can still tag the word. The lemma falls back to the token text.
                    if (!keyword.has("pos") && !pos.isEmpty() && !NOT_WORD_POS.contains(pos)) {
                        keyword.put("pos", pos);
                        keyword.put("lem", token.optString("lem", token.optString("text", "")));
                    }
                    // A word takes the entity of its first token that has one. Entities are
                    // deduplicated by text, ignoring case, so the same entity named in two
                    // sentences gets one index and one weight.
                    if (entities != null && token.has(NLP_ENTITY) && !keyword.has("entity")) {
                        JSONObject entity = entities.optJSONObject(token.getInt(NLP_ENTITY));
                        String entityText = (entity != null) ? entity.optString("text", "").trim() : "";
                        if (!entityText.isEmpty()) {
                            int index = indexOfText(queryEntities, entityText);
                            if (index < 0) {
                                queryEntities.put(new JSONObject()
                                        .put("text", entityText)
                                        .put("label", entity.optString("type", ""))
                                        .put("weight", 0.0));
                                // New entities start at weight 0. weighEntities raises that weight
                                // later from the weights of their words.
                                index = queryEntities.length() - 1;
                            }
                            keyword.put("entity", index);
                        }
                    }
                }
            }

            for (List<JSONObject> chunk : chunks.values()) {
                // Leading determiners and pronouns are dropped from the chunk
                int first = 0;
                // Example: the chunk "the red car" drops "the" and starts at "red". A chunk made
                // only of such tokens is skipped.
                while (first < chunk.size() && CHUNK_LEADS.contains(chunk.get(first).optString("pos", ""))) {
                    first++;
                }
                if (first >= chunk.size()) {
                    continue;
                }
                int begin = chunk.get(first).getInt("idx");
                JSONObject last = chunk.get(chunk.size() - 1);
                // The end is the offset of the last token plus its length, clamped to the text
                // length in case a token reaches past it.
                int end = Math.min(text.length(), last.getInt("idx") + last.optString("text", "").length());
                if (begin >= end) {
                    continue;
                }

                // Query words overlapping the chunk; a chunk needs at least two
                String chunkText = text.substring(begin, end).trim();
                List<Integer> words = new ArrayList<>();
                for (int k = 0; k < keywords.size(); k++) {
                    int[] span = spans.get(k);
                    // This is a half-open overlap test. A word that is only partly inside the
                    // chunk still counts, and shareChunks later clips phrase text to the chunk
                    // edges.
                    if (span[0] < end && begin < span[1]) {
                        words.add(k);
                    }
                }
                // A chunk with a single word adds no phrase beyond that word, so it is dropped.
                if (words.size() >= 2) {
                    nounChunks.add(new NounChunk(chunkText, begin, end, words));
                }
            }
        }

        return nounChunks;
    }

    // Types of main words
    private static final Set<String> MAIN_TYPES = Set.of("keyword", "number", "entity");

    /**
     * Field names in the NLP token objects: the noun chunk number and the index of the entity
     * within the sentence.
     */
    private static final String NLP_CHUNK = "nch";
    private static final String NLP_ENTITY = "ent";

    /**
     * getLlmQueryKeywords sends this prompt with the cleaned query appended. It expects a JSON
     * object holding the corrected query and its typed terms. The reply's "query" and "terms" keys
     * and the four type names must match what that method reads and what TERM_TYPES allows.
     */
    private static final String QUERY_TERMS_PROMPT = "You analyze search queries for a document search engine. Reply with JSON only, no explanation.\n\n"
            + "1. Correct the spelling of the query. Fix only clear typos. Do not change names, brands, product codes, model numbers, acronyms or technical terms unless they are obviously misspelled. Do not add, remove, reorder or translate words. Do not answer the query.\n"
            + "2. List the terms of the corrected query that a matching document must be about, most important first. Leave out stop words (a, the, of, how, what, is, ...). Keep a multi-word entity or name together as one term (\"new york\", \"windows 11\"). List every other word as a separate term: do not join common phrases (\"heart attack\" is two terms, \"heart\" and \"attack\"). Copy each term exactly as it is written in the corrected query.\n"
            + "3. Give each term a type:\n"
            + "entity - name of a person, organization, place, product, brand or other proper name\n"
            + "keyword - important concept word\n"
            + "number - number, year, code or measurement\n"
            + "word - generic word that matters little for the search (find, best, cheap, list, ...)\n\n"
            + "Format:\n"
            + "{\"query\": \"<corrected query>\", \"terms\": [{\"text\": \"<term>\", \"type\": \"<type>\"}]}\n\n"
            + "Example:\n"
            + "Query: hw to instal pyhton on windos 11\n"
            + "{\"query\": \"how to install python on windows 11\", \"terms\": [{\"text\": \"python\", \"type\": \"entity\"}, {\"text\": \"Windows 11\", \"type\": \"entity\"}, {\"text\": \"install\", \"type\": \"keyword\"}]}\n\n"
            + "Example:\n"
            + "Query: cheap flihgts from boston to lisbon in may\n"
            + "{\"query\": \"cheap flights from boston to lisbon in may\", \"terms\": [{\"text\": \"flights\", \"type\": \"keyword\"}, {\"text\": \"boston\", \"type\": \"entity\"}, {\"text\": \"lisbon\", \"type\": \"entity\"}, {\"text\": \"may\", \"type\": \"keyword\"}, {\"text\": \"cheap\", \"type\": \"word\"}]}";

    // Noun chunks that hold a main word promote their plain nouns to
    // keywords, up to searchKeywordsMax main words, and share their phrases
    // with their words; entities then get the weight of their words
    private void shareChunks( final List<NounChunk> chunks, final List<JSONObject> keywords,
                              final List<int[]> spans, final String text, int mainCount,
                              final JSONArray phrases, final JSONArray entities ) {

        for (NounChunk chunk : chunks) {
            // A chunk counts only if one of its words is a keyword, number or entity. Included or
            // quoted words alone do not trigger phrases.
            boolean holdsMain = false;
            for (int k : chunk.words) {
                holdsMain = holdsMain || MAIN_TYPES.contains(keywords.get(k).getString("type"));
            }
            if (holdsMain) {
                for (int k : chunk.words) {
                    JSONObject keyword = keywords.get(k);
                    String pos = keyword.optString("pos", "");
                    // mainCount is the parameter itself, so promotions accumulate across chunks.
                    // Once searchKeywordsMax main words exist, no further noun is promoted in any
                    // chunk. A promoted word keeps the weight setImportance gave it.
                    if ("word".equals(keyword.getString("type"))
                            && ("NOUN".equals(pos) || "PROPN".equals(pos))
                            && (mainCount < searchKeywordsMax)) {
                        keyword.put("type", "keyword");
                        keyword.put("important", true);
                        mainCount++;
                    }
                }

                // Phrases of sliding windows over the entity units of the
                // chunk, and of the whole chunk when it has more units
                List<JSONObject> chunkWords = new ArrayList<>();
                for (int k : chunk.words) {
                    chunkWords.add(keywords.get(k));
                }
                // Example: chunk words "new", "york", "hotels", where the first two share entity
                // 0, give the units [0,1] and [2,2]. Two units give the single window [0,1], so
                // the phrase is "new york hotels". With three units A, B, C, the windows are A+B
                // and B+C, plus the whole chunk A..C added below.
                List<int[]> units = entityUnits(chunkWords);
                List<int[]> windows = chunkWindows(units.size());
                if (units.size() > CHUNK_WINDOW) {
                    windows.add(new int[] { 0, units.size() - 1 });
                }
                for (int[] window : windows) {
                    int from = units.get(window[0])[0];
                    int to = units.get(window[1])[1];
                    // Clamping to the chunk edges drops the part of a partly overlapping word that
                    // lies outside the chunk.
                    int begin = Math.max(chunk.begin, spans.get(chunk.words.get(from))[0]);
                    int end = Math.min(chunk.end, spans.get(chunk.words.get(to))[1]);
                    if (begin < end) {
                        // The subList holds the keyword indexes from the first word of the first
                        // unit through the last word of the last unit, so each word in the window
                        // is linked to the phrase.
                        sharePhrase(keywords, chunk.words.subList(from, to + 1),
                                text.substring(begin, end).trim(), phrases, entities);
                    }
                }
            }
        }

        // This runs after the loop, so entity weights reflect words promoted by this method and
        // the top word's weight of 1.0.
        weighEntities(keywords, entities);
    }

    // An entity carries the weight of its most important word
    private static void weighEntities( final List<JSONObject> keywords, final JSONArray entities ) {
        // Example: an entity whose words have weights 0.4 and 1.0 ends up with weight 1.0. Words
        // with no entity field are skipped.
        for (JSONObject keyword : keywords) {
            int index = entityIndex(keyword);
            JSONObject entity = (index >= 0) ? entities.optJSONObject(index) : null;
            if (entity != null) {
                entity.put("weight", Math.max(entity.optDouble("weight", 0.0), keyword.optDouble("weight", 0.0)));
            }
        }
    }

    // Adds a phrase that is not an entity, with the highest weight of its
    // words, and links its words to it by index
    private static void sharePhrase(final List<JSONObject> keywords, final List<Integer> words,
                             final String text, final JSONArray phrases, final JSONArray entities) {
        // Text matching an entity, ignoring case, adds no phrase, because the entity already
        // represents it. Empty text is skipped too.
        if (text.isEmpty() || (indexOfText(entities, text) >= 0)) {
            return;
        }
        double weight = 0.0;
        for (int k : words) {
            weight = Math.max(weight, keywords.get(k).optDouble("weight", 0.0));
        }
        // Phrases are deduplicated ignoring case. A repeated phrase keeps the first text it was
        // added with and the higher of its weights.
        int index = indexOfText(phrases, text);
        if (index < 0) {
            phrases.put(new JSONObject()
                    .put("text", text)
                    .put("weight", weight));
            index = phrases.length() - 1;
        } else {
            JSONObject phrase = phrases.getJSONObject(index);
            phrase.put("weight", Math.max(weight, phrase.optDouble("weight", 0.0)));
        }
        // Each word keeps a list of phrase indexes with no duplicates, so a word shared by
        // overlapping windows refers to each phrase once.
        for (int k : words) {
            JSONObject keyword = keywords.get(k);
            JSONArray places = keyword.optJSONArray("phrases");
            if (places == null) {
                places = new JSONArray();
                keyword.put("phrases", places);
            }
            boolean has = false;
            for (int p = 0; (p < places.length()) && !has; p++) {
                has = (places.optInt(p, -1) == index);
            }
            if (!has) {
                places.put(index);
            }
        }
    }

    /**
     * Returns the first entry whose "text" equals the given text, ignoring case. A null array or
     * no match gives -1.
     */
    private static int indexOfText( final JSONArray entries, final String text ) {
        for (int i = 0; (entries != null) && (i < entries.length()); i++) {
            JSONObject entry = entries.optJSONObject(i);
            if ((entry != null) && text.equalsIgnoreCase(entry.optString("text", ""))) {
                return i;
            }
        }
        return -1;
    }

    // Consecutive words of the same entity form one unit [first, last],
    // every other word is a unit of its own
    public static List<int[]> entityUnits( final List<JSONObject> words ) {
        // Example: entity indexes [0, 0, -1, 1] give the units [0,1], [2,2] and [3,3]. Two
        // neighbouring words without an entity stay separate units, because only an index of zero
        // or more can join them.
        List<int[]> units = new ArrayList<>();
        for (int i = 0; i < words.size(); i++) {
            int entity = entityIndex(words.get(i));
            if ((i > 0) && (entity >= 0) && (entity == entityIndex(words.get(i - 1)))) {
                units.get(units.size() - 1)[1] = i;
            } else {
                units.add(new int[] { i, i });
            }
        }
        return units;
    }

    /**
     * Only a numeric "entity" field counts. A missing field, or a value of another type, gives -1.
     */
    public static int entityIndex( final JSONObject word ) {
        Object entity = word.opt("entity");
        return (entity instanceof Number) ? ((Number) entity).intValue() : -1;
    }

    /**
     * A missing field means the word is not the top word.
     */
    public static boolean isTopWord( final JSONObject word ) {
        return word.optBoolean("topword", false);
    }

    // The top word is a single word: it gets the topword field and the
    // maximal weight
    private static void setTopWord( final JSONObject word ) {
        // Rank, score and type are left as they are. Callers set the type before or after this
        // call as needed.
        word.put("topword", true);
        word.put("weight", 1.0);
    }

    /**
     * Builds the result object with the three keys that getQueryKeywords and getLlmQueryKeywords
     * both return.
     */
    public static JSONObject queryKeywords( final JSONArray words, final JSONArray phrases, final JSONArray entities ) {
        return new JSONObject().put("words", words).put("phrases", phrases).put("entities", entities);
    }

    /**
     * Returns the first word whose half-open span contains the offset, or -1 for a gap or for an
     * offset past the end.
     */
    private static int wordAt( final List<int[]> spans, final int offset ) {
        for (int k = 0; k < spans.size(); k++) {
            if ((spans.get(k)[0] <= offset) && (offset < spans.get(k)[1])) {
                return k;
            }
        }
        return -1;
    }

    // Stores the score, the normalized weight, the importance flag and the
    // rank of every scored word
    static void setImportance( final List<JSONObject> keywords, final List<Double> scores ) {
        // Example: scores [0.2, 0.5, 0.4, 0.1] give a maximum of 0.5 and a threshold of 0.27. Word
        // 1 gets rank 0, weight 1.0 and is important; word 2 rank 1, weight 0.8, important; word 0
        // rank 2, weight 0.4; word 3 rank 3, weight 0.2.
        double max = maxScore(scores);
        double threshold = importanceThreshold(scores);

        // Word indexes by descending score
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < scores.size(); i++) {
            order.add(i);
        }
        // The sort is stable, so equal scores are ranked in query order.
        order.sort((a, b) -> Double.compare(scores.get(b), scores.get(a)));

        for (int rank = 0; rank < order.size(); rank++) {
            int i = order.get(rank);
            double score = scores.get(i);
            JSONObject keyword = keywords.get(i);
            keyword.put("score", score);
            keyword.put("weight", normalizeScore(score, max));
            keyword.put("important", (score >= threshold));

            // The best scored word gets rank 0
            keyword.put("rank", rank);
        }
    }

    /**
     * The types the model may assign. Any other value from the reply is treated as keyword.
     */
    private static final List<String> TERM_TYPES = List.of("entity", "keyword", "number", "word");

    // Extracts query keywords with the LLM: the model corrects the spelling
    // and lists the terms of the query with a type. Terms are matched as
    // whole words against the corrected query, its other words become plain
    // words. Included, excluded and quoted words come from the parsed query.
    // Falls back to getQueryKeywords when the reply is not usable.
    public JSONObject getLlmQueryKeywords( final Client client, final String searchQuery ) throws IOException {
        // The cache is keyed by query only, not by client, and a hit returns a fresh copy. Results
        // from the fallback path are never cached, so a fallback query reaches the LLM again on
        // the next call.
        JSONObject cached = (JSONObject) keywordCache.get(searchQuery);
        if (cached != null) {
            return new JSONObject(cached.toString());
        }
        // Holds only the included, excluded and quoted entries from the parser. Their begin and
        // end refer to the original query, while the entries added below use offsets into the
        // corrected query.
        JSONArray keywords = getIncExcWords(searchQuery);

        // Quoted phrases and operator words are not sent to the model
        String cleanQuery = cleanText(searchQuery);
        if (cleanQuery.isEmpty()) {
            // Nothing is left to send, so there is no model call and nothing is cached.
            return queryKeywords(keywords, new JSONArray(), new JSONArray());
        }
        String task = QUERY_TERMS_PROMPT + "\n\nQuery: " + cleanQuery;
        // Uses a temperature of 0 and at most 200 new tokens. runTask returns an empty string on a
        // service error, extractJsonObject then gives null, and the method falls back to
        // getQueryKeywords.
        JSONObject answer = extractJsonObject(runTask(client, task, 200, 0.0));
        String corrected = (answer == null)
                ? "" : answer.optString("query", "").trim();
        JSONArray terms = (answer == null) ? null : answer.optJSONArray("terms");
        // A correction that changes the word count by more than one, or the length by ten or more
        // characters, is treated as a rewrite rather than a spelling fix, and the whole reply is
        // discarded.
        if (corrected.isEmpty() || (terms == null) || !isSmallCorrection(cleanQuery, corrected)) {
            LOGGER.debug("LLM query terms not usable, extracting keywords from: {}", searchQuery);
            return getQueryKeywords(client, searchQuery);
        }

        // Positions of the terms are resolved in the corrected query,
        // ignoring case
        List<JSONObject> found = new ArrayList<>();
        String correctedLC = corrected.toLowerCase();
        JSONObject topKeyword = null;
        JSONObject firstNumber = null;
        for (int i = 0; i < terms.length(); i++) {
            JSONObject term = terms.optJSONObject(i);
            String text = (term == null) ? "" : term.optString("text", "").trim();
            // Only the first whole-word occurrence is used, ignoring case. A term found only
            // inside a longer word, or one overlapping an earlier term, is dropped, so the model's
            // order of terms decides conflicts.
            int begin = (text.isEmpty()) ? -1 : indexOfWord(correctedLC, text.toLowerCase());
            if ((begin < 0) || overlaps(found, begin, begin + text.length())) {
                continue;
            }
            String type = term.optString("type", "keyword");
            if (!TERM_TYPES.contains(type)) {
                type = "keyword";
            }
            // The text is taken from the corrected query, not from the term. Example: the term
            // "Windows 11" found in "install python on windows 11" is stored as "windows 11".
            JSONObject keyword = newKeyword(corrected.substring(begin, begin + text.length()), type, begin);
            found.add(keyword);
            // The prompt asks for the most important term first, so the first keyword or entity in
            // reply order is taken as the top word.
            if ((topKeyword == null) && ("keyword".equals(type) || "entity".equals(type))) {
                topKeyword = keyword;
            }
            if ((firstNumber == null) && "number".equals(type)) {
                firstNumber = keyword;
            }
        }

        // Without a keyword or entity, the first number becomes the top keyword
        if ((topKeyword == null) && (firstNumber != null)) {
            topKeyword = firstNumber;
            topKeyword.put("type", "keyword");
        }
        if (topKeyword != null) {
            setTopWord(topKeyword);
        }

        // Corrected query words not covered by a term are plain words
        Matcher matcher = Pattern.compile("\\S+").matcher(corrected);
        while (matcher.find()) {
            if (!overlaps(found, matcher.start(), matcher.end())) {
                found.add(newKeyword(matcher.group(), "word", matcher.start()));
            }
        }

        // A one-word query without included or quoted words: that word is
        // the top word
        boolean singleWord = (corrected.split("\\s+").length == 1);
        for (int i = 0; i < keywords.length() && singleWord; i++) {
            String type = keywords.getJSONObject(i).getString("type");
            singleWord = !"included".equals(type) && !"quoted".equals(type);
        }
        if (singleWord) {
            // found is not yet sorted, so this is its first entry in discovery order. A term found
            // by the model comes before the plain words added by the scan above.
            JSONObject single = found.get(0);
            if (!"entity".equals(single.getString("type"))) {
                single.put("type", "keyword");
            }
            setTopWord(single);
        }

        // The sort puts the model-derived entries in corrected-query order. They follow the
        // operator entries already in keywords.
        found.sort(Comparator.comparingInt(k -> k.getInt("begin")));
        for (JSONObject keyword : found) {
            keywords.put(keyword);
        }
        JSONObject queryKeywords = queryKeywords(keywords, new JSONArray(), new JSONArray());
        // A copy goes into the cache, so later changes a caller makes to the returned object do
        // not reach the cache.
        keywordCache.put(searchQuery, new JSONObject(queryKeywords.toString()));

        // The correction also serves later spell checks of the same query,
        // when the query holds no quoted or operator words
        if (cleanQuery.equals(searchQuery.trim()) && !corrected.equals(cleanQuery)) {
            LOGGER.debug("Query corrected: {}", corrected);
            spellCache.put(spellKey(client, searchQuery), corrected);
        }
        LOGGER.debug("Query keywords: {}", queryKeywords);
        return queryKeywords;
    }

    // Removes quoted phrases and words with + or - operators
    private static String cleanText( final String text ) {
        // The first pattern removes a quoted phrase together with any + or - in front of it. The
        // second removes a word that starts with + or - at the start of the text or after
        // whitespace. The last step collapses the gaps left behind.
        String clean = text.replaceAll("[+-]?\"[^\"]*\"", " ");
        clean = clean.replaceAll("(^|\\s)[+-]\\S+", " ");
        return clean.replaceAll("\\s+", " ").trim();
    }

    private static boolean isSmallCorrection( final String text, final String corrected ) {
        // Example: "hw to instal pyhton" (4 words, 19 chars) against "how to install python" (4
        // words, 21 chars) is accepted. Splitting an empty string gives one element, so an empty
        // text counts as one word.
        int words = text.split("\\s+").length;
        int correctedWords = corrected.split("\\s+").length;
        return (Math.abs(words - correctedWords) <= 1) && (Math.abs(corrected.length() - text.length()) < 10);
    }

    private static int indexOfWord( final String text, final String word ) {
        // The lookarounds make the match a whole word. UNICODE_CHARACTER_CLASS makes letters of
        // any script count as word characters, and Pattern.quote keeps characters such as '+' in
        // "c++" literal. Example: "install" in "how to install python" is found at 7, while
        // "stall" is not found.
        Matcher matcher = Pattern.compile("(?<!\\w)" + Pattern.quote(word) + "(?!\\w)",
                Pattern.UNICODE_CHARACTER_CLASS).matcher(text);
        return matcher.find() ? matcher.start() : -1;
    }

    private static boolean overlaps( final List<JSONObject> keywords, final int begin, final int end ) {
        for (JSONObject keyword : keywords) {
            // Spans are half-open, so an entry ending exactly where another begins does not
            // overlap it.
            if ((begin < keyword.getInt("end")) && (keyword.getInt("begin") < end)) {
                return true;
            }
        }
        return false;
    }

    /**
     * end is begin plus the text length, which matches the half-open spans that overlaps expects.
     */
    private static JSONObject newKeyword( final String text, final String type, final int begin ) {
        JSONObject keyword = new JSONObject();
        keyword.put("text", text);
        keyword.put("type", type);
        keyword.put("begin", begin);
        keyword.put("end", begin + text.length());
        return keyword;
    }

    public List<Token> extractQuotedTokens( final String text ) {
        // Quotes are paired left to right. A token's text excludes the quotes, its begin is just
        // after the opening quote, and its end is the index of the closing quote. Example: a "b c"
        // d gives the token "b c" with begin 3 and end 6. An unclosed quote and whitespace-only
        // content give no token.
        List<Token> quotedTokens = new ArrayList<>();
        if ( (text.length() == 0) || text.equals("*") ) {
            return quotedTokens;
        }

        boolean inQuotes = false;
        int begin = 0;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '"': {
                    if (inQuotes) {
                        if (sb.toString().trim().length() > 0) {
                            quotedTokens.add(new Token(sb.toString(), begin, i));
                        }
                        inQuotes = false;
                    } else {
                        inQuotes = true;
                    }
                    sb.setLength(0);
                    begin = i+1;
                    break;
                }
                default: {
                    sb.append(c);
                    break;
                }
            }
        }

        return quotedTokens;
    }

    public List<Token> extractMergedTokens( final String text, final List<Token> quotedTokens ) {
        // Expects quotedTokens in text order with the offsets set by extractQuotedTokens: begin -
        // 1 is the opening quote and end is the closing quote. Example: a "b c" d gives "a " at
        // [0,2) and " d" at [7,9). The surrounding spaces are kept.
        List<Token> mergedTokens = new ArrayList<>();
        if ( (text.length() == 0) || text.equals("*") ) {
            return mergedTokens;
        }

        int begin = 0;
        for (Token quotedToken : quotedTokens) {
            int quotedBegin = quotedToken.getBegin() - 1;
            if ( quotedBegin > begin ) {
                String subText = text.substring(begin, quotedBegin);
                Token mergedToken = new Token(subText, begin, quotedBegin);
                mergedTokens.add(mergedToken);
            }

            begin = quotedToken.getEnd() + 1;
        }

        if ( begin < text.length() ) {
            String subText = text.substring(begin, text.length());
            Token mergedToken = new Token(subText, begin, text.length());
            mergedTokens.add(mergedToken);
        }

        return mergedTokens;
    }

    /**
     * Joins, with spaces, the lemmas of the tokens whose offset lies in [begin, end). The break
     * only leaves the current sentence, so later sentences are still scanned. A matching token
     * without "lem" makes getString throw.
     */
    public String getTokenLemma( final Token token, JSONObject nlpObject ) {
        int begin = token.getBegin();
        int end = token.getEnd();
        StringBuilder sb = new StringBuilder();
        JSONArray sentences = nlpObject.getJSONArray("sentences");
        for (Object sentenceObject : sentences) {
            JSONObject sentence = (JSONObject) sentenceObject;
            JSONArray sentenceTokens = sentence.getJSONArray("tokens");
            for (Object tokenObject : sentenceTokens) {
                JSONObject jsonToken = (JSONObject) tokenObject;
                int idx = jsonToken.getInt("idx");
                if ( (idx >= begin) && (idx < end) ) {
                    if (sb.length() > 0) {
                        sb.append(" ");
                    }
                    sb.append(jsonToken.getString("lem"));
                }
                if (idx >= end) {
                    break;
                }
            }
        }

        return sb.toString();
    }

    /**
     * Splits on the space character only, not on tabs. A quoted group is kept as one item with its
     * quotes, and a quote in the middle of a word ends that word. Example: x "a b" c gives x, "a
     * b", c. An empty pair "" is dropped.
     */
    public List<String> getAllSearchWords( final String text ) {
        List<String> allWords = new ArrayList<>();

        if (text.length() == 0) {
            return allWords;
        }

        boolean inQuotes = false;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '"': {
                    if (inQuotes) {
                        sb.append(c);
                        if (sb.length() > 2) {
                            allWords.add(sb.toString());
                        }
                        sb.setLength(0);
                        inQuotes = false;
                    } else {
                        if (sb.length()>0) {
                            allWords.add(sb.toString());
                            sb.setLength(0);
                        }
                        sb.append(c);
                        inQuotes = true;
                    }
                    break;
                }
                case ' ': {
                    if (inQuotes) {
                        sb.append(' ');
                    } else {
                        if (sb.length() > 0) {
                            allWords.add(sb.toString());
                            sb.setLength(0);
                        }
                    }
                    break;
                }
                default:
                    sb.append(c);
            }
        }

        // After an unclosed quote, the remaining text is split on whitespace and the quote is
        // dropped. Example: x "a b gives x, a, b.
        if (inQuotes && (sb.length() > 1)) {
            String[] words = sb.toString().substring(1, sb.length()).split("\\s+");
            for (String word : words) {
                allWords.add(word);
            }
        } else if (sb.length() > 0) {
            allWords.add(sb.toString());
        }

        return allWords;
    }

    public List<String> getQuotedSearchWords( final String text ) {
        List<String> quotedWords = new ArrayList<>();
        List<String> allWords = getAllSearchWords(text);
        for (String word : allWords) {
            // Only items that begin and end with a quote come from a closed pair, and their quotes
            // are removed here.
            if (word.startsWith("\"") && word.endsWith("\"")) {
                quotedWords.add(word.substring(1,word.length()-1));
            }
        }
        return quotedWords;
    }

    public List<String> getQuotedWords( final String text ) {
        ArrayList<String> words = new ArrayList<>();
        // Unlike getAllSearchWords, this keeps an empty pair. Example: a "b" "" c gives "b" and
        // "", both with their quotes.
        Pattern p = Pattern.compile("\"([^\"]*)\"");
        Matcher m = p.matcher(text);
        while (m.find()) {
            words.add("\"" + m.group(1) + "\"");
        }
        return words;
    }

    public List<String> getQuotedAndNumericWords( final String searchText ) {
        List<String> words = new ArrayList<>();
        List<String> allSearchWords = getAllSearchWords(searchText);
        for (String text : allSearchWords) {
            // Items are kept when they hold a digit according to Utils.containsDigits, or when
            // they are quoted groups, which keep their quotes.
            if (Utils.containsDigits(text) ||
                    text.startsWith("\"") && text.endsWith("\"") ) {
                words.add(text);
            }
        }
        return words;
    }

    public List<String> getAllWords( final List<String> words ) {
        List<String> allWords = new ArrayList<>();
        for (String word : words) {
            word = StringUtil.cleanSpaces(StringUtil.cleanQuotes(word));
            // Splits on single spaces and keeps only the first copy of each exact string, so the
            // result follows first-seen order.
            String[] parts = word.split(" ");
            for (String wrd : parts) {
                if (!allWords.contains(wrd)) {
                    allWords.add(wrd);
                }
            }
        }
        return allWords;
    }

    // Fixes spelling mistakes in the search query with the LLM service. The
    // result is cached per client. A reply that is empty or changes the
    // query too much is not used: the query is kept as it is.
    public String spellCheck( final Client client, final String searchQuery ) {
        // The key includes the client id, so clients with different LLM services do not share
        // corrections.
        String key = spellKey(client, searchQuery);
        String cached = (String) spellCache.get(key);
        if (cached != null) {
            return cached;
        }
        JSONObject jsonQuery = new JSONObject();
        // A low temperature and top_p with a short time limit are sent, to keep the reply close to
        // the query.
        jsonQuery.put("num_beams", 2);
        jsonQuery.put("early_stopping", true);
        jsonQuery.put("max_time", 3);
        jsonQuery.put("temperature", 0.1);
        jsonQuery.put("top_p", 0.5);
        jsonQuery.put("task",
                "Fix the spelling mistakes in the search query below. Return only the query, with nothing before or after it. Keep names, brands, codes and numbers as they are written. Do not add, remove or reorder words, and do not answer the query. If nothing is misspelled, return the query unchanged."
                        + "\n\nQuery: " + searchQuery);

        // On any error the query is returned unchanged
        String result;
        try {
            result = spellingReply(client, jsonQuery.toString());
        } catch (Exception e) {
            LOGGER.error("Spellcheck Error: " + e);
            // Nothing is cached on error, so the next call for the same query asks the model
            // again.
            return searchQuery;
        }
        String corrected = cleanSpelling(result);
        // A rejected reply is cached as the query itself, so the model is not asked again for that
        // query and client.
        if (corrected.isEmpty() || !isSmallCorrection(searchQuery, corrected)) {
            LOGGER.debug("Spell check reply not usable for [{}]: {}", searchQuery, result);
            corrected = searchQuery;
        }
        spellCache.put(key, corrected);
        return corrected;
    }

    // HTTP exchange with the model
    String spellingReply( final Client client, final String request ) throws Exception {
        // A reply without a string "result" makes getString throw. spellCheck catches that like
        // any other error.
        String response = post(LLM, llmUrl(client) + "/run", request, llmTimeout, false);
        return new JSONObject(response).getString("result");
    }

    private static String spellKey( final Client client, final String searchQuery ) {
        // The newline keeps the client id and the query apart. A client without an id, or no
        // client, uses an empty prefix, so all such callers share entries.
        return ((client != null) && (client.getClientId() != null) ? client.getClientId() : "") + "\n" + searchQuery;
    }

    /**
     * Example: "Here is the corrected query: foo" and "Spelling - foo" both reduce to "foo". Only
     * a label at the start of the line is removed.
     */
    private static final Pattern SPELL_LABEL = Pattern.compile(
            "^(here is |here's )?(the )?((correctly |properly )?(spelled|corrected|fixed|correct)\\s+)?(query|question|spelling)(\\s+is)?\\s*[:\\-]\\s*",
            Pattern.CASE_INSENSITIVE);

    /**
     * Characters that end a word in getQueryWords, besides whitespace and double quotes. Dots and
     * commas are decided by position in isSeparator.
     */
    private static final String WORD_SEPARATORS = ";()[]{}<>:=?!";

    /**
     * getSourceNote asks the model to reply with this marker, and isNothingRelevant looks for it,
     * case-sensitively.
     */
    private static final String NOTHING_RELEVANT = "NONE";

    /**
     * Shared sentence that getStepAnswers and checkDisagreement add to their prompts.
     */
    private static final String NO_OWN_KNOWLEDGE = "Do not use your own knowledge about the subject of the question: every fact must come from the notes. ";

    /**
     * selectCandidate (when the cause is known) and getContradictionCause both use these rules, so
     * a cause leads to the same selection whichever step decides it. Either step may answer "all"
     * or "none".
     */
    private static final String CAUSE_RULES =
            "Decide by the cause:\n" +
            "time: select the candidate with the latest date or period, and in the "
            + "reason name the other candidate as older, with its date and source marker. "
            + "A candidate with no date is not later than a dated one.\n" +
            "planned: select the candidate in effect, and in the reason name the planned "
            + "change with its date and source marker.\n" +
            "scope, role, definition, partial: if each candidate is correct in its own "
            + "context, select all, and in the reason give each candidate with its context "
            + "and source marker.\n" +
            "entity: select the candidate about the entity the question asks about.\n" +
            "attribution: select the stated fact over a claim, rumour, forecast or opinion.\n" +
            "correction: select the correction.\n" +
            "error: select the candidate the quoted words support.\n" +
            "Select a candidate only if a note states it. If the evidence does not decide it, select none.\n";

    public static String cleanSpelling( final String text ) {
        if (text == null) {
            return "";
        }

        // The correction is the first non-empty line
        String query = "";
        // The reply is split on "\n" only. A leftover '\r' at the end of the line is removed by
        // trim.
        for (String line : text.split("\n")) {
            if (!line.trim().isEmpty()) {
                query = line.trim();
                break;
            }
        }
        // Example: "**Corrected query:** how to install python." loses its asterisks here, its
        // label next and its final period after that, which leaves "how to install python" before
        // the final space cleanup. The order matters: the label pattern cannot match while the
        // asterisks are still there.
        query = query.replace("*", "").replaceAll("(?i)</?s>|<unk>|<pad>", " ").trim();

        // Labels like "Corrected query:" are removed
        query = SPELL_LABEL.matcher(query).replaceFirst("");

        // A trailing period and enclosing quotes are removed
        if (query.endsWith(".")) {
            query = query.substring(0, query.length() - 1).trim();
        }
        // Only matching quotes at both ends are removed. A period outside the quotes has already
        // been taken off, but a period inside them stays.
        if ((query.length() > 1) &&
                ((query.startsWith("\"") && query.endsWith("\""))
                        || (query.startsWith("'") && query.endsWith("'")))) {
            query = query.substring(1, query.length() - 1).trim();
        }
        return StringUtil.cleanSpaces(query);
    }

    public String getRAGAnswer( final Client client, final String query, final String text ) {
        String answer = "";

        String context;
        // Context of up to 40000 characters is sent whole. Longer text is shortened by
        // StringUtil.shortText with the limits given here.
        if ( text.length() > 40000 ) {
            context = StringUtil.shortText(text, 40000, 35000);
        } else {
            context = text;
        }

        JSONObject jsonQuery = new JSONObject();
        jsonQuery.put("max_new_tokens", 200);
        String task = "Answer the query using information presented in search results below." +
                " Think and if results have no answer, return only \"No answer\" and nothing else." +
                " If the query is not a question, just describe the best result for the query." +
                " Do not give your own opinion, don't repeat the query in your answer and don't say it is search results." +
                "\n\nQuery: " + query +
                "\n\nSearch Results:\n\n" + context;
        jsonQuery.put("task", task);
        String request = jsonQuery.toString();

        // Any failure, including a reply without "result", is logged and leaves the answer empty.
        try {
            String response = post(LLM, llmUrl(client) + "/run", request, llmTimeout, false);
            JSONObject json = new JSONObject(response);
            answer = json.getString("result");
        } catch (Exception e) {
            LOGGER.error("ERROR: " + e);
        }

        LOGGER.debug("LLM answer: " + answer);

        answer = StringUtil.cleanSpaces(answer);
        // Replies holding model control tokens or phrases such as "not mentioned" are treated as
        // no answer and returned as an empty string.
        if ( answer.length() > 0 ) {
            String answerL = answer.toLowerCase();
            if (answerL.contains("<s>") || answerL.contains("<unk>") ||
                    answerL.contains("not relevant") ||
                    answerL.contains("not mentioned") ||
                    answerL.contains("not specified")) {
                answer = "";
            }
        }

        return answer;
    }

    public String expandSearchQuery0( final Client client, final String searchQuery ) {
        String expandedQuery = searchQuery;
        // The cached value includes the original query, and a cached value from the other
        // expandSearchQuery variants, which do not include it, is returned as is.
        String cached = (String) expandCache.get(searchQuery);
        if ( cached == null ) {

            JSONObject jsonQuery = new JSONObject();
            jsonQuery.put("num_beams", 2);
            jsonQuery.put("early_stopping", true);
            jsonQuery.put("max_time", 5);
            jsonQuery.put("temperature", 0.1);
            jsonQuery.put("top_p", 0.5);
            jsonQuery.put("task", "Ask two times the same query, but using different words. "
                    + "Make result in json format as list of query strings. " +
                    "The query: " + searchQuery);
            String request = jsonQuery.toString();

            try {
                String response = post(LLM, llmUrl(client) + "/run", request, llmTimeout, false);
                JSONObject json = new JSONObject(response);
                String result = json.getString("result");


                int open = result.indexOf("[");
                int close = result.indexOf("]");
                // Reads the text between the first '[' and the first ']' as the array. Items equal
                // to the query are skipped. Example: "cheap flights" with ["low cost flights",
                // "budget airfare"] gives "cheap flights, low cost flights, budget airfare".
                if (open >= 0 && close > 0 && close > open) {
                    JSONArray queryArray = new JSONArray(result.substring(open, close + 1));
                    if (queryArray.length() > 0) {
                        for (Object item : queryArray) {
                            String query = (String) item;
                            query = query.trim();
                            if ( query.length() > 0 && !searchQuery.equals(query)) {
                                expandedQuery = expandedQuery + ", " + query;
                            }
                        }
                    }
                }

                // Only a result that adds at least one variant is cached. When nothing was added,
                // the plain query is returned and the model is asked again next time.
                if ( expandedQuery.length() > searchQuery.length() ) {
                    expandCache.put(searchQuery, expandedQuery);
                }

            } catch (Exception e) {
                LOGGER.error("Expand Search Query Error: " + e);
            }
        } else {
            expandedQuery = cached;
        }

        LOGGER.debug("Expanded search query: {}", expandedQuery);
        return expandedQuery;
    }

    public String expandSearchQuery( final Client client, final String searchQuery ) {
        // Unlike expandSearchQuery0, the result holds only the variants, without the original
        // query, and is empty when the model gives none or the call fails.
        String expandedQuery = "";
        String cached = (String) expandCache.get(searchQuery);
        if ( cached == null ) {

            JSONObject jsonQuery = new JSONObject();
            jsonQuery.put("num_beams", 2);
            jsonQuery.put("early_stopping", true);
            jsonQuery.put("max_time", 10);
            jsonQuery.put("temperature", 0.1);
            jsonQuery.put("top_p", 0.5);
            jsonQuery.put("task", "You are a search expert.\n\n" +
                    "Rewrite the user's query into 3 search queries.\n" +
                    "Rules:\n" +
                    "- Preserve meaning, but try to use synonyms.\n" +
                    "- Use terminology likely to appear in documents.\n" +
                    "- Keep each query concise.\n" +
                    "- Produce diverse phrasings.\n" +
                    "Make result in json format as array of strings.\n" +
                    "\nThe query: " + searchQuery);
            String request = jsonQuery.toString();

            try {
                String response = post(LLM, llmUrl(client) + "/run", request, llmTimeout, false);
                JSONObject json = new JSONObject(response);
                String result = json.getString("result");

                // Takes the text from the first '[' up to the first ']' after it and reads it as a
                // JSON array. A non-string item throws inside the try, so the error is only
                // logged.
                int open = result.indexOf("[");
                int close = result.indexOf("]");
                if (open >= 0 && close > open) {
                    JSONArray queryArray = new JSONArray(result.substring(open, close + 1));
                    if (queryArray.length() > 0) {
                        for (Object item : queryArray) {
                            String query = (String) item;
                            query = query.trim();
                            if ( query.length() > 0 && !searchQuery.equals(query)) {
                                if ( expandedQuery.length() > 0 ) {
                                    expandedQuery = expandedQuery + ", ";
                                }
                                expandedQuery = expandedQuery + query;
                            }
                        }
                    }
                }

                // An empty result is not cached, so a failed expansion is tried again on the next
                // call.
                if ( expandedQuery.length() > 0 ) {
                    expandCache.put(searchQuery, expandedQuery);
                }

            } catch (Exception e) {
                LOGGER.error("Expand Search Query Error: " + e);
            }
        } else {
            expandedQuery = cached;
        }

        LOGGER.debug("Expanded search query: {}", expandedQuery);
        return expandedQuery;
    }

    public String expandSearchQuery( final Client client, final String searchQuery, List<String> mainWords ) {
        String expandedQuery = "";
        String cached = (String) expandCache.get(searchQuery);
        if ( cached == null ) {
            // The main words are joined with ", " and placed in the prompt.
            StringBuilder sb = new StringBuilder();
            for (String word : mainWords) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(word);
            }
            String words = sb.toString();

            JSONObject jsonQuery = new JSONObject();
            jsonQuery.put("num_beams", 2);
            jsonQuery.put("early_stopping", true);
            jsonQuery.put("max_time", 10);
            jsonQuery.put("temperature", 0.1);
            jsonQuery.put("top_p", 0.5);
            jsonQuery.put("task", "You are a search expert.\n\n" +
                    "Describe the meaning of words [" + words + "] in search query: "
                    + searchQuery +
                    "\nRules:\n" +
                    "- Preserve meaning and try to use synonyms.\n" +
                    "- Use terminology likely to appear in documents.\n" +
                    "- Keep it concise.\n" +
                    "Return result as string.");
            String request = jsonQuery.toString();

            try {
                String response = post(LLM, llmUrl(client) + "/run", request, llmTimeout, false);
                JSONObject json = new JSONObject(response);
                String result = json.getString("result");

                // The whole reply is used as the expansion, but only when it is longer than the
                // joined words. Example: with "python, install" (15 chars), a reply needs at least
                // 16 characters.
                if ( result.length() > words.length() ) {
                    expandedQuery = result;
                }

                if ( expandedQuery.length() > 0 ) {
                    expandCache.put(searchQuery, expandedQuery);
                }

            } catch (Exception e) {
                LOGGER.error("Expand Search Query Error: " + e);
            }
        } else {
            // The cache key ignores mainWords, so a hit returns the expansion first made for this
            // query, whatever words are passed now.
            expandedQuery = cached;
        }

        LOGGER.debug("Expanded search query: {}", expandedQuery);
        return expandedQuery;
    }

    /**
     * Returns one score per text in the same order, or null when the call fails or the score count
     * differs from the number of texts. Callers must handle null.
     */
    public List<Double> rerankSearchResults( final Client client, final String query, final List<String> texts ) {
        JSONObject jsonQuery = new JSONObject();
        jsonQuery.put("query", query);
        jsonQuery.put("docs", texts);
        String request = jsonQuery.toString();

        JSONArray result = null;
        try {
            String response = post(RER, rerUrl(client) + "/rescore", request, rerTimeout, false);
            JSONObject json = new JSONObject(response);
            result = json.getJSONArray("result");
        } catch (Exception e) {
            LOGGER.error("ERROR: " + e);
        }
        LOGGER.debug("Rerank scores: " + result);

        if ( result != null ) {
            List<Double> scores = new ArrayList<>(result.length());
            for (int i=0; i < result.length(); i++) {
                scores.add(result.getDouble(i));
            }
            if ( scores.size() == texts.size() ) {
                return scores;
            } else {
                return null;
            }
        } else {
            return null;
        }

    }

    /**
     * Asks for every analysis with options "all" and returns the inner "results" object, which is
     * the shape applyNlp reads. Calls Utils.post directly and logs the request and the response
     * itself.
     */
    public JSONObject getNlpObject( Client client, String text) throws IOException {
        JSONObject jsonQuery = new JSONObject();
        jsonQuery.put("options", "all");
        jsonQuery.put("text", text);
        String request = jsonQuery.toString();
        LOGGER.debug("NLP JSON Query: " + request);

        // Call NLP Model server
        String response = Utils.post(nlpUrl(client) + "/nlp", request, nlpTimeout);
        JSONObject json = new JSONObject(response);
        json = json.getJSONObject("results");

        LOGGER.debug("NLP JSON Response: " + json.toString());

        return json;
    }

    public List<Double> getSimilarity( Client client, String text, List<String> texts) throws IOException {
        List<Double> output = new ArrayList<>();

        JSONObject jsonRequest = new JSONObject();
        jsonRequest.put("text", text);
        jsonRequest.put("texts", texts);

        String request = jsonRequest.toString();
        String response = post(EMB, embUrl(client) + "/similarity", request, embTimeout, false);
        JSONObject jsonResponse = new JSONObject(response);
        JSONArray similarities = jsonResponse.getJSONArray("result");
        // A count mismatch becomes an IOException, so callers such as scoreQueryWords can split
        // the list by position without further checks.
        if ( similarities.length() != texts.size() ) {
            throw new IOException("Invalid similarity response");
        }
        for (Object similarity: similarities) {
            // A non-numeric entry in the reply throws a ClassCastException.
            Number value = (Number)similarity;
            output.add(value.doubleValue());
        }

        return output;
    }

    private static List<String> maskWords( final List<String> words ) {
        // Example: [red, car] gives ["_ car", "red _"]. A single word gives just the mask, which
        // contextImportance recognizes as that case.
        List<String> maskedTexts = new ArrayList<>(words.size());
        if (words.size() == 1) {
            maskedTexts.add(WORD_MASK);
            return maskedTexts;
        }

        for (int i = 0; i < words.size(); i++) {
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < words.size(); j++) {
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(j == i ? WORD_MASK : words.get(j));
            }
            maskedTexts.add(sb.toString());
        }
        return maskedTexts;
    }

    private static List<Double> contextImportance( final List<String> maskedTexts, final List<Double> similarities ) {
        List<Double> output = new ArrayList<>(similarities.size());

        // Context importance is the similarity lost when the word is masked,
        // scaled slightly up towards the later words of the query
        for (int i = 0; i < similarities.size(); i++) {
            // A single-word query has no context to lose, so its context score is fixed at 1,
            // which the position factor scales to 0.9.
            double score = (maskedTexts.get(i).equals(WORD_MASK)) ? 1 : 1 - similarities.get(i);
            if (score < 0.0) {
                score = 0.0;
            } else {
                // The factor grows from 0.9 for the first word towards 1.1. With four words the
                // factors are 0.9, 0.95, 1.0 and 1.05, so later words gain slightly.
                score = score * (0.9 + 0.2 * i / similarities.size());
            }
            output.add(score);
        }

        return output;
    }

    public JSONArray getIncExcWords( final String text ) {
        JSONArray words = getQueryWords(text);
        JSONArray jsonKeywords = new JSONArray();
        for (int i = 0; i < words.length(); i++) {
            JSONObject word = words.getJSONObject(i);
            // Keeps included, excluded and quoted entries, the only other types getQueryWords
            // produces.
            if ( !"word".equals(word.getString("type"))) {
                jsonKeywords.put(word);
            }
        }
        LOGGER.debug("Included/Excluded keywords: " + jsonKeywords.toString());
        return jsonKeywords;
    }

    // Returns json array of words in query, every object contains text of word,
    // type - included, excluded, quoted or word, begin and end position as integers
    public JSONArray getQueryWords( final String query ) {

        JSONArray jsonWords = new JSONArray();
        // A blank query gives an empty array without parsing.
        if (query.trim().length() == 0) {
            return jsonWords;
        }

        // Typographic quotes are parsed as ASCII quotes
        String text = normalizeQuotes(query);
        int length = text.length();

        // Mark the quote characters that have a closing pair
        boolean[] quote = new boolean[length];
        int open = -1;
        for (int i = 0; i < length; i++) {
            if (text.charAt(i) == '"') {
                if (open < 0) {
                    open = i;
                } else {
                    quote[open] = true;
                    quote[i] = true;
                    open = -1;
                }
            }
        }

        String type = "word";
        int begin = -1;
        int i = 0;
        while (i < length) {
            char c = text.charAt(i);

            if (begin < 0) {
                // Quoted phrase is added in a single step, its type is the type
                // of plus and minus operators in front of it
                if ((c == '"') && quote[i]) {
                    // A marked quote is always an opening quote here, and the next quote is its
                    // pair, because pairs never nest.
                    int close = text.indexOf('"', i + 1);
                    String phrase = text.substring(i + 1, close);
                    if (!phrase.trim().isEmpty()) {
                        // Example: +rust -java "memory safe" fast gives rust as included [1,5),
                        // java as excluded [7,11), memory safe as quoted [13,24) and fast as word
                        // [26,30). A plus or minus in front of the phrase gives it that type.
                        String phraseType = "word".equals(type) ? "quoted" : type;
                        jsonWords.put(queryWord(phrase, phraseType, i + 1, close));
                    }
                    type = "word";
                    i = close + 1;
                    continue;
                }

                // Plus and minus in front of a word set its type
                if ((c == '+') || (c == '-')) {
                    // Only a valid operator changes the type, but the sign is skipped either way,
                    // so a stray + or - never becomes part of a word.
                    if (isOperator(text, i)) {
                        type = (c == '+') ? "included" : "excluded";
                    }
                    i++;
                    continue;
                }

                // Just separator
                if (isSeparator(text, i)) {
                    type = "word";
                    i++;
                    continue;
                }

                // Beginning of the word
                begin = i;
                i++;
                continue;
            }

            // End of the word
            if (isSeparator(text, i) || ((c == '"') && quote[i])) {
                jsonWords.put(queryWord(text.substring(begin, i), type, begin, i));
                begin = -1;

                // A quote is processed again as a possible start of a quoted
                // phrase
                type = "word";
                // A paired quote is left for the next pass. Example: ab"cd" gives the word ab and
                // then the quoted phrase cd.
                if (c != '"') {
                    i++;
                }
                continue;
            }

            i++;
        }

        // Query may terminate with a word
        if (begin >= 0) {
            // A word running to the end of the text has no separator after it, so it is added
            // here.
            jsonWords.put(queryWord(text.substring(begin), type, begin, length));
        }

        LOGGER.debug("Query Words: " + jsonWords.toString());
        return jsonWords;
    }

    private static JSONObject queryWord( final String text, final String type, final int begin, final int end ) {
        JSONObject jsonWord = new JSONObject();
        jsonWord.put("text", text);
        jsonWord.put("type", type);
        jsonWord.put("begin", begin);
        jsonWord.put("end", end);
        return jsonWord;
    }

    static String normalizeQuotes( final String text ) {
        // Double typographic quotes become '"' and single ones become '\''. Only double quotes act
        // as phrase delimiters in getQueryWords.
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '\u201C': case '\u201D': case '\u201E': case '\u201F':
                    sb.append('"');
                    break;
                case '\u2018': case '\u2019': case '\u201B':
                    sb.append('\'');
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    private static boolean isSeparator( final String text, final int i ) {
        char c = text.charAt(i);
        // Whitespace, the characters in WORD_SEPARATORS and any double quote always separate.
        if (Character.isWhitespace(c) || (WORD_SEPARATORS.indexOf(c) >= 0) || (c == '"')) {
            return true;
        }
        if ((c == '.') || c == ',') {

            // A dot between letters or digits and a comma between digits
            // belong to the word
            boolean inner = (i > 0) && (i + 1 < text.length());
            char before = inner ? text.charAt(i - 1) : ' ';
            char after = inner ? text.charAt(i + 1) : ' ';
            return (c == '.') ? !Character.isLetterOrDigit(before) || !Character.isLetterOrDigit(after)
                    : !Character.isDigit(before) || !Character.isDigit(after);
        }
        return false;
    }

    private static boolean isOperator( final String text, final int i ) {
        // Examples: "+x" is an operator; "+ x", "+" at the end, and both signs of "++x" or "-+x"
        // are not.
        if (i + 1 >= text.length()) {
            return false;
        }

        // Operator must stand in front of a word or a quote
        char next = text.charAt(i + 1);
        if (Character.isWhitespace(next) || (next == '+') || (next == '-')) {
            return false;
        }

        // Exactly one operator is allowed in front of the word
        if (i > 0) {
            char previous = text.charAt(i - 1);
            if ((previous == '+') || (previous == '-')) {
                return false;
            }
        }
        return true;
    }

    // Removes punctuation from the word
    static String cleanQueryWord( final String word ) {
        // The first pattern turns every character except letters, digits, spaces and ' & - . ,
        // into a space. The second removes runs of those punctuation marks at the start or end of
        // a word. Example: "'hello'," becomes " hello " before cleanSpaces, while "rock-n-roll"
        // and "3.5" stay as they are. A word made only of such marks ends up empty.
        String result = word.replaceAll("[^\\p{L}\\p{N} '&\\-.,]", " ");
        result = result.replaceAll("(?<!\\S)['&\\-.,]+|['&\\-.,]+(?!\\S)", " ");
        return StringUtil.cleanSpaces(result);
    }

    // Runs a task on the LLM service with thinking off; errors are logged
    // and give an empty result
    private String runTask(final Client client,  final String task, int maxNewTokens, double temperature) {
        // Multi-line output is flattened, which suits the short structured replies the callers
        // parse.
        return runTask(client, task, maxNewTokens, temperature, false);
    }

    private String runTask(final Client client,  final String task, int maxNewTokens, double temperature,
                           boolean keepLines) {
        // Used by getRAGAnswer-free paths only through the two runTask overloads: enable_thinking
        // is always sent as false, and top_p is fixed at 0.9.
        JSONObject jsonQuery = new JSONObject();
        jsonQuery.put("max_new_tokens", maxNewTokens);
        jsonQuery.put("temperature", temperature);
        jsonQuery.put("top_p", 0.9);
        jsonQuery.put("enable_thinking", false);
        jsonQuery.put("task", task);
        try {
            String response = post(LLM, llmUrl(client) + "/run", jsonQuery.toString(), llmTimeout, false);
            JSONObject json = new JSONObject(response);
            String result = json.getString("result");
            // keepLines keeps paragraph breaks for reports and rewrites; otherwise whitespace is
            // cleaned with StringUtil.cleanSpaces.
            return keepLines ? cleanLines(result) : StringUtil.cleanSpaces(result);
        } catch (Exception e) {
            LOGGER.error("Deep search LLM error: " + e);
            return "";
        }
    }

    // Runs a task on the given LLM service URL, or on the client's one when
    // none is given, with thinking off; errors are thrown to the caller
    public String runTask( final Client client, final String url, final String task, final int maxNewTokens, final double temperature, final int timeout ) throws IOException {
        JSONObject jsonQuery = new JSONObject();
        jsonQuery.put("max_new_tokens", maxNewTokens);
        jsonQuery.put("temperature", temperature);
        jsonQuery.put("top_p", 0.9);
        jsonQuery.put("enable_thinking", false);
        jsonQuery.put("task", task);
        // A blank url counts as no url. A timeout of zero or less uses llmTimeout. Unlike the
        // private variants, this one returns the result uncleaned and lets network errors
        // propagate.
        String serviceUrl = (url != null && !url.trim().isEmpty()) ? url.trim() : llmUrl(client);
        String response = post(LLM, serviceUrl + "/run", jsonQuery.toString(), (timeout > 0) ? timeout : llmTimeout, false);
        try {
            return new JSONObject(response).getString("result");
        } catch (RuntimeException e) {
            throw new IOException("No result from the LLM service: " + e.getMessage(), e);
        }
    }

    // Removes redundant spaces of every line and extra empty lines while
    // keeping the line structure
    public static String cleanLines( final String text ) {
        if (text == null) {
            return "";
        }
        // Example: "a  b \r\n\r\n\r\n\nc" becomes "a b\n\nc": line ends are unified, runs of
        // blanks shrink to one space, spaces before a line end go, and three or more newlines
        // shrink to two.
        String cleaned = text.replace("\r\n", "\n").replace('\r', '\n');
        cleaned = cleaned.replaceAll("[ \\t\\x0B\\f]+", " ");
        cleaned = cleaned.replaceAll(" *\n", "\n");
        cleaned = cleaned.replaceAll("\n{3,}", "\n\n");
        return cleaned.trim();
    }

    // Extracts the json array embedded in llm output, from the first '['
    // to the last ']'
    public static JSONArray extractJsonArray( final String text ) {
        if (text == null) {
            return null;
        }
        // Taking the first '[' and the last ']' keeps nested arrays whole. Example: "Here:
        // [\"a\",\"b\"] done" gives ["a","b"]. Two separate arrays in one reply span invalid JSON
        // and give null.
        int open = text.indexOf('[');
        int close = text.lastIndexOf(']');
        if ((open >= 0) && (close > open)) {
            try {
                return new JSONArray(text.substring(open, close + 1));
            } catch (Exception e) {
                LOGGER.debug("Not a JSON array: {}", text);
            }
        }
        return null;
    }

    // Extracts the json object embedded in llm output, from the first '{'
    // to the last '}'
    public static JSONObject extractJsonObject( final String text ) {
        if (text == null) {
            return null;
        }
        // Same as extractJsonArray but for braces. Prose before or after the object, or a fenced
        // code block around it, is ignored.
        int open = text.indexOf('{');
        int close = text.lastIndexOf('}');
        if ((open >= 0) && (close > open)) {
            try {
                return new JSONObject(text.substring(open, close + 1));
            } catch (Exception e) {
                LOGGER.debug("Not a JSON object: {}", text);
            }
        }
        return null;
    }

    // Distinct non-empty strings of a json array, at most max of them
    private static List<String> toStringList( final JSONArray array, int max ) {
        List<String> list = new ArrayList<>();
        if (array == null) {
            return list;
        }
        // Stops once max values are collected. Non-string items are kept as text: 42 becomes "42"
        // and a nested array becomes its JSON form. Duplicates are compared exactly, after space
        // cleanup.
        for (int i = 0; (i < array.length()) && (list.size() < max); i++) {
            Object object = array.opt(i);
            if (object != null) {
                String value = StringUtil.cleanSpaces(object.toString());
                if (!value.isEmpty() && !list.contains(value)) {
                    list.add(value);
                }
            }
        }
        return list;
    }

    // Scope of the question, a short orientation for the later steps
    public String getQuestionScope( final Client client, final String query ) {
        // The scope is written at temperature 0.2 with at most 200 new tokens, and is empty when
        // the call fails.
        String task = "State the scope of the research question below: what it covers, any time frame, "
                + "and what a complete answer must include. At most four short lines. "
                + "Do not answer the question itself and do not name specific people, organizations, "
                + "products, places, dates or other entities unless they appear in the question."
                + "\n\nQuestion: " + query;
        String scope = runTask(client, task, 200, 0.2);
        LOGGER.debug("Deep search scope: {}", scope);
        return scope;
    }

    // Decomposes the query into an ordered list of sub-questions; a later
    // sub-question may refer to the answer of an earlier one as [n], n is
    // the number of the referenced sub-question. Falls back to the query
    // itself when the plan is empty.
    public List<String> getSubQuestions( final Client client, final String query, final String scope, int max ) {
        // The plan is capped at max entries, and max is also stated in the prompt. [n] numbers
        // count from 1, as in the prompt's example. Resolving them is left to the caller.
        String task = "First decide whether the research question can be answered by a single search. If it can, "
                + "return it as the only sub-question, with no references. "
                + "Break it into several sub-questions only when answering it needs the answer of another question "
                + "first, or when it asks about several separate things.\n"
                + "Break the research question into at most " + max + " sub-questions, in the order they must be "
                + "answered. Each one must be answerable by searching a document collection, and together they "
                + "must cover the question. If a sub-question needs the answer of an earlier one, refer to that "
                + "answer as [n], where n is the number of the earlier sub-question, never by a pronoun or a "
                + "description such as \"that person\". Independent sub-questions need no reference. "
                + "Return ONLY a JSON array of strings.\n\n"
                + "Example:\n"
                + "Question: Where was the mother of Donald Trump's father born?\n"
                + "[\"Who was the father of Donald Trump?\", \"Who was the mother of [1]?\", \"Where was [2] born?\"]"
                + "\n\nQuestion: " + query;
        if ((scope != null) && !scope.isEmpty()) {
            task += "\n\nScope:\n" + scope;
        }
        // If the reply is not a parsable array, the list is empty and the fallback below applies.
        List<String> subQuestions = toStringList(extractJsonArray(runTask(client, task, 300, 0.3)), max);
        if (subQuestions.isEmpty()) {
            LOGGER.warn("Deep search planning produced nothing, falling back to the query itself");
            subQuestions.add(query);
        }
        LOGGER.debug("Deep search plan: {}", subQuestions);
        return subQuestions;
    }

    // Several query wordings for one sub-question, findings make them specific
    public List<String> getQueryVariants( final Client client, final String subQuestion, final String findings, int max ) {
        // Passes no names, so the variants are not required to contain any name.
        return getQueryVariants(client, subQuestion, findings, max, null);
    }

    // The sub-question itself comes first; every variant keeps the given
    // names exactly as written
    public List<String> getQueryVariants( final Client client, final String subQuestion, final String findings, int max, final List<String> names ) {
        List<String> variants = new ArrayList<>();
        // The sub-question is always the first entry, so the list never comes back empty, even
        // when the model call fails.
        variants.add(subQuestion);
        // With max of one or less, no variants are needed and the model is not called.
        if (max <= 1) {
            return variants;
        }
        String task = "Write " + (max - 1) + " short search queries for the question below. "
                + "Vary the wording and use terminology likely to appear in documents. ";
        if ((names != null) && !names.isEmpty()) {
            task += "Every query must contain " + namesText(names)
                    + " exactly as written, combined with the subject of the question. "
                    + "You may add another form of a name after it. ";
        }
        task += "No numbering and no explanation. "
                + "Return ONLY a JSON array of strings.\n\n"
                + "Question: " + subQuestion;
        if ((findings != null) && !findings.isEmpty()) {
            task += "\n\nFindings from earlier steps (use names, terms and facts from them to make the queries "
                    + "specific; do not search again for what they already answer):\n" + findings;
        }
        // The model is asked for max - 1 variants, and extra ones are cut. A variant identical to
        // the sub-question or to an earlier variant is skipped, so the list can be shorter than
        // max.
        for (String variant : toStringList(extractJsonArray(runTask(client, task, 200, 0.4)), max - 1)) {
            if (!variants.contains(variant)) {
                variants.add(variant);
            }
        }
        LOGGER.debug("Deep search variants for [{}]: {}", subQuestion, variants);
        return variants;
    }

    // Reduces one source text to a note of the facts relevant to the
    // sub-question, under 80 words
    public String getSourceNote( final Client client, final String subQuestion, final String sourceText ) {
        // Passes no research question, so the prompt leaves out the research-question line.
        return getSourceNote(client, subQuestion, null, sourceText, 80);
    }

    static boolean isNothingRelevant( final String reply ) {
        if (reply == null) {
            return true;
        }

        // The reply is NONE, leading punctuation and spaces are ignored
        String text = reply.replaceAll("^[\\p{P}\\p{S}\\s]+", "");
        int end = NOTHING_RELEVANT.length();
        return text.startsWith(NOTHING_RELEVANT)
                && ((text.length() == end) || !Character.isLetterOrDigit(text.charAt(end)));
    }

    // The research question is added when it differs from the sub-question;
    // a reply of NONE gives an empty note
    public String getSourceNote( final Client client, final String subQuestion, final String query, final String sourceText, int words ) {
        // A blank source gives an empty note without calling the model.
        if ((sourceText == null) || sourceText.trim().isEmpty()) {
            return "";
        }
        boolean serves = (query != null) && !query.trim().isEmpty()
                && !query.trim().equalsIgnoreCase(subQuestion.trim());
        String task = "Extract from the source only the facts that help answer the question"
                + (serves ? " or the research question it serves" : "") + ". "
                + "Keep names, numbers and dates exactly as the source gives them. "
                + "Use the source alone, keep it under " + words
                + " words, and write no preamble. "
                + "Write only what the source states. Never write what the source does not state, "
                + "mention or give. If the source gives facts related to the question but not its answer, "
                + "write those facts only. If the source contains nothing relevant, "
                + "reply with exactly: " + NOTHING_RELEVANT
                + "\n\nQuestion: " + subQuestion
                + (serves ? "\n\nResearch question: " + query : "")
                + "\n\nSource:\n" + sourceText;
        // The token budget is at least 250 and grows with the word limit: 80 words give 250 tokens
        // and 100 words give 300.
        String note = runTask(client, task, Math.max(250, words * 3), 0.1);
        return (note.isEmpty() || isNothingRelevant(note)) ? "" : note;
    }

    // Answers of a step as lists of values: a list of one value is an
    // answer, a list of several values is a disagreement
    public List<List<String>> getStepAnswers( final Client client, final String subQuestion, final String notes ) {
        // No notes means no answers, and the model is not called.
        if ((notes == null) || notes.trim().isEmpty()) {
            return new ArrayList<>();
        }
        String task = "From the notes, give the short answers to the question: a name, place, date, "
                + "number, or a short event or action, at most 12 words each, copied as the notes write it. "
                + NO_OWN_KNOWLEDGE
                + "Different things are separate answers, like the items in a basket: several people, "
                + "works, places or events of a life, even at different times. "
                + "Only different values for the same thing are a disagreement, such as two birth dates "
                + "of one person or two dates of the same event. Different names of one thing are one value: "
                + "give its fullest form.\n"
                + "Return ONLY a JSON object: {\"answers\": [\"value\", ...], "
                + "\"disagreements\": [[\"value\", \"value\"], ...]}.\n"
                + "Examples: {\"answers\": [\"Bill Gates\", \"Paul Allen\"], \"disagreements\": []}; "
                + "{\"answers\": [\"met Prince Andrei\", \"married Pierre Bezukhov\"], \"disagreements\": []}; "
                + "{\"answers\": [], \"disagreements\": [[\"1946-10-28\", \"1947-10-28\"]]}.\n"
                + "If the notes do not state the answer: {\"answers\": [], \"disagreements\": []}"
                + "\n\nQuestion: " + subQuestion
                + "\n\nNotes:\n" + notes;
        // parseStepAnswers drops non-answers and repeats, so an empty list means the notes did not
        // answer the step.
        List<List<String>> answers = parseStepAnswers(runTask(client, task, 300, 0.1));
        if (answers.isEmpty()) {
            LOGGER.debug("Deep search step not answered: {}", subQuestion);
        } else {
            LOGGER.debug("Deep search step answers for [{}]: {}", subQuestion, answers);
        }
        return answers;
    }

    // Parses a reply of the form
    //   {"answers": [a, b], "disagreements": [[c, d]]}
    // into value lists; a bare "answer" key, a json array or a plain text
    // answer are accepted too. Non-answers and repeated values are dropped.
    public static List<List<String>> parseStepAnswers( final String reply ) {
        List<List<String>> answers = new ArrayList<>();
        if (reply == null) {
            return answers;
        }
        // Example: {"answers":["A","B"],"disagreements":[["1946","1947"]]} gives [[A], [B], [1946,
        // 1947]]. A plain text reply "Paris." gives [[Paris]].
        JSONObject object = extractJsonObject(reply);
        JSONArray slots;
        if (object != null) {
            Object found = object.has("answers") ? object.opt("answers") : object.opt("answer");
            if (found instanceof JSONArray) {
                // The answers are copied into a new array, so appending disagreements below does
                // not change the parsed reply object.
                slots = new JSONArray(((JSONArray) found).toList());
            } else if ((found != null) && !JSONObject.NULL.equals(found)) {
                slots = new JSONArray().put(found.toString());
            } else {
                slots = null;
            }
            JSONArray disagreements = object.optJSONArray("disagreements");
            for (int i = 0; (disagreements != null) && (i < disagreements.length()); i++) {
                Object disagreement = disagreements.opt(i);
                if (disagreement instanceof JSONArray) {
                    if (slots == null) {
                        slots = new JSONArray();
                    }
                    slots.put(disagreement);
                }
            }
        } else if ((reply.indexOf('[') >= 0) || (reply.indexOf('{') >= 0)) {
            // Brackets but no object: the reply is read as a json array
            slots = extractJsonArray(reply);
        } else {
            // Plain text is a single answer unless it is a non-answer
            String value = cleanAnswer(reply);
            if (!isNonAnswer(value)) {
                List<String> values = new ArrayList<>();
                values.add(value);
                answers.add(values);
            }
            return answers;
        }
        if (slots == null) {
            return answers;
        }
        List<String> seen = new ArrayList<>();
        for (int i = 0; i < slots.length(); i++) {
            Object slot = slots.opt(i);
            // A scalar slot becomes a group of one. A nested array stays a group, so it ends up as
            // a disagreement only when more than one of its values survives.
            JSONArray items = (slot instanceof JSONArray) ? (JSONArray) slot : new JSONArray().put(slot);
            List<String> values = new ArrayList<>();
            for (int j = 0; j < items.length(); j++) {
                Object item = items.opt(j);
                if ((item == null) || JSONObject.NULL.equals(item)) {
                    continue;
                }
                String value = cleanAnswer(item.toString());
                // Repeats are checked across all slots, ignoring case. A disagreement value
                // already given as an answer is dropped from the disagreement, which may leave one
                // value that then reads as an answer.
                if (!isNonAnswer(value) && !seen.contains(value.toLowerCase())) {
                    seen.add(value.toLowerCase());
                    values.add(value);
                }
            }
            if (!values.isEmpty()) {
                answers.add(values);
            }
        }
        return answers;
    }

    // Asks the model whether the values name the same thing or different
    // things; returns the separate answers first, then the disagreements
    public List<List<String>> checkDisagreement( final Client client, final String subQuestion,
            final List<String> values, final String notes ) {
        // Fewer than two values cannot disagree, so no model call is made and an empty list is
        // returned.
        if ((values == null) || (values.size() < 2)) {
            return new ArrayList<>();
        }
        StringBuilder list = new StringBuilder();
        for (int i = 0; i < values.size(); i++) {
            list.append(i + 1).append(". ").append(values.get(i)).append("\n");
        }
        String task = "These values were given as answers to the question. For each pair, decide from the "
                + "notes: are they the SAME thing or DIFFERENT things? "
                + NO_OWN_KNOWLEDGE
                + "Use time first: different actions at different times are different things, separate "
                + "events of one life; the same action, event or fact given with different times, places or "
                + "numbers is the same thing.\n"
                + "Different things can all be true, like the items in a basket: give each as its own answer. "
                + "The same thing with different values is a disagreement. If the notes do not show which, "
                + "it is a disagreement.\n"
                + "Return ONLY a JSON object: {\"answers\": [\"value\", ...], "
                + "\"disagreements\": [[\"value\", \"value\"], ...]}, every value once, copied exactly."
                + "\n\nQuestion: " + subQuestion
                + "\n\nValues:\n" + list
                + "\nNotes:\n" + ((notes != null) ? notes : "");
        // checkedValues keeps the reply only when it places every given value exactly once.
        // Otherwise the caller gets an empty list.
        List<List<String>> checked = checkedValues(parseStepAnswers(runTask(client, task, 300, 0.1)), values);
        LOGGER.debug("Deep search disagreement check for [{}] {}: {}", subQuestion, values, checked);
        return checked;
    }

    // Maps the checked slots back to the given values; an empty list when a
    // value is unknown, repeated or missing
    public static List<List<String>> checkedValues( final List<List<String>> slots, final List<String> values ) {
        List<List<String>> answers = new ArrayList<>();
        List<List<String>> disagreements = new ArrayList<>();
        Set<String> used = new HashSet<>();
        // Example: values [A, B, C] with slots [[a], [B, C]] give [[A], [B, C]]. Slots [[A], [A,
        // B]] give an empty list because A is used twice, and slots missing C also give an empty
        // list.
        for (List<String> slot : slots) {
            List<String> found = new ArrayList<>();
            for (String value : slot) {
                String given = null;
                for (String candidate : values) {
                    // Matching ignores case and repeated spaces, and the caller's own spelling of
                    // the value is the one returned.
                    if (StringUtil.cleanSpaces(candidate).equalsIgnoreCase(StringUtil.cleanSpaces(value))) {
                        given = candidate;
                        break;
                    }
                }
                if ((given == null) || !used.add(given)) {
                    return new ArrayList<>();
                }
                found.add(given);
            }
            // A slot with no values adds nothing.
            if (found.size() == 1) {
                answers.add(found);
            } else if (found.size() > 1) {
                disagreements.add(found);
            }
        }
        if (used.size() != values.size()) {
            return new ArrayList<>();
        }
        answers.addAll(disagreements);
        return answers;
    }

    // Removes trailing periods and enclosing double quotes
    private static String cleanAnswer( final String text ) {
        String answer = StringUtil.cleanSpaces(text);
        // Repeated trailing periods are all removed. Example: "\"Paris\"." loses the period, then
        // the quotes, and becomes Paris.
        while (answer.endsWith(".")) {
            answer = answer.substring(0, answer.length() - 1).trim();
        }
        if (answer.startsWith("\"") && answer.endsWith("\"") && (answer.length() > 1)) {
            answer = answer.substring(1, answer.length() - 1).trim();
        }
        return answer;
    }

    // Selects the correct candidate of a disagreement
    public JSONObject selectCandidate( final Client client, final String query, final String subQuestion, final String candidates ) {
        // With no cause, the prompt omits the cause rules and "all" is not offered.
        return selectCandidate(client, query, subQuestion, candidates, null);
    }

    // Selects the correct candidate of a disagreement, by its cause when the
    // cause is known; an empty object when the reply is not usable
    public JSONObject selectCandidate( final Client client, final String query, final String subQuestion, final String candidates, final String cause ) {
        // A cause of "unknown", in any case, counts as no cause. With a known cause, the prompt
        // adds the evidence instructions and CAUSE_RULES, offers "all", and allows 300 tokens
        // instead of 200.
        boolean known = (cause != null) && !cause.isEmpty() && !"unknown".equalsIgnoreCase(cause);
        String task = "Sources disagree about the answer to a question. Decide from the notes which "
                + "candidate is correct. "
                + "Select a candidate only if a note states it. If the candidates have equal support, "
                + "or no note explains which one is correct, select none. "
                + "More sources stating a candidate count in its favour but do not decide on their own; "
                + "a note that explains or corrects the other candidate counts more. "
                + "If the candidates are the same thing under different names or spellings, select the fullest form. "
                + "Do not use your own knowledge.\n";
        if (known) {
            task += "The sources were checked for why they disagree. Cause: " + cause + ". "
                    + "The evidence lines give what each source says about it, with its own words. "
                    + CAUSE_RULES
                    + "If the evidence does not decide it, use the rules above.\n"
                    + "Return ONLY a JSON object: {\"selected\": \"<the candidate as written below>\" or "
                    + "\"all\" or \"none\", \"reason\": \"<one or two sentences citing the source markers>\"}";
        } else {
            task += "Return ONLY a JSON object: {\"selected\": \"<the candidate as written below>\" or "
                    + "\"none\", \"reason\": \"<one sentence citing the source markers>\"}";
        }
        task += "\n\nResearch question: " + query
                + "\n\nQuestion: " + subQuestion
                + "\n\nCandidates:\n" + candidates;
        // The object is returned without checking its keys, so callers must expect "selected" or
        // "reason" to be missing.
        JSONObject selection = extractJsonObject(runTask(client, task, known ? 300 : 200, 0.1));
        if (selection == null) {
            LOGGER.debug("Deep search selection produced nothing for [{}]", subQuestion);
            selection = new JSONObject();
        }
        LOGGER.debug("Deep search selection for [{}]: {}", subQuestion, selection);
        return selection;
    }

    // Finds the cause of a disagreement from the source texts, with the
    // evidence, follow-up queries and a selection; an empty object when the
    // reply is not usable
    public JSONObject getContradictionCause( final Client client, final String query, final String subQuestion,
            final String candidates, final String sources ) {
        // The prompt checks time first and then the listed causes in order. It asks for evidence,
        // quotes, follow-up queries and a selection in one reply, with up to 700 tokens. The
        // parsed object is returned without checking its keys.
        String task = "Sources disagree about the answer to a question. Find why, from the source texts below.\n"
                + "First check time: does each statement say or imply when it applies: a date, a year, "
                + "'as of', 'since', 'until', 'former', 'current', 'new', 'will', 'announced', 'effective', "
                + "or a date of the source itself written in its text? Statements of one value at different "
                + "times are not wrong: give the date or period of each.\n"
                + "Only if time does not explain it, check these causes in order:\n"
                + "planned: one statement is announced or planned, the other is in effect;\n"
                + "scope: the statements cover different parts, regions, segments or periods of the subject;\n"
                + "role: they name different roles or titles, such as chairman and chief executive, interim or co-;\n"
                + "entity: they are about different entities that share a name;\n"
                + "definition: they use different measures, units, currencies or definitions;\n"
                + "partial: each gives only part of a list of several values;\n"
                + "attribution: one is a claim, rumour, forecast or opinion, the other a stated fact;\n"
                + "correction: one source corrects or retracts the other;\n"
                + "error: the source text does not state what its note says.\n"
                + "Use the source texts alone, not your own knowledge. Quote the exact words of the source.\n"
                + "When the cause is clear, select a candidate. "
                + CAUSE_RULES
                + "Return ONLY a JSON object: {\"cause\": \"time|planned|scope|role|entity|definition|partial|"
                + "attribution|correction|error|unknown\", \"clear\": true if the texts show why, otherwise false, "
                + "\"evidence\": [{\"marker\": \"<source marker>\", \"candidate\": \"<the candidate as written below>\", "
                + "\"evidence\": \"<the date, period, scope or other fact that explains it>\", "
                + "\"quote\": \"<the exact words of the source that show it>\"}], "
                + "\"queries\": [\"<one short search query that would find more sources to settle it, "
                + "such as when each value applied>\"], "
                + "\"selected\": \"<the candidate as written below>\" or \"all\" or \"none\", "
                + "\"reason\": \"<one or two sentences citing the source markers>\"}"
                + "\n\nResearch question: " + query
                + "\n\nQuestion: " + subQuestion
                + "\n\nCandidates:\n" + candidates
                + "\n\nSources:\n" + sources;
        JSONObject cause = extractJsonObject(runTask(client, task, 700, 0.1));
        if (cause == null) {
            LOGGER.debug("Deep search contradiction cause produced nothing for [{}]", subQuestion);
            cause = new JSONObject();
        }
        LOGGER.debug("Deep search contradiction cause for [{}]: {}", subQuestion, cause);
        return cause;
    }

    // Groups the answers that name the same thing; an empty object when the
    // reply is not usable
    public JSONObject getSameNames( final Client client, final String query, final String subQuestion, final List<String> names, final String context ) {
        // The answers are listed one per line with "- ", and the caller's context is appended
        // unchanged after them. The reply's groups are returned without checking its keys.
        StringBuilder answers = new StringBuilder();
        for (String name : names) {
            answers.append("- ").append(name).append("\n");
        }
        String task = "Sources give different answers to a question. Some answers may name the same "
                + "thing in different ways. Group the answers that name the same thing, judged by the "
                + "notes and source texts below.\n"
                + "Answers are the same when a source links them, such as 'X, also known as Y', "
                + "'X (Y)' or 'Y, short for X', in any language, or when one is a translation, a "
                + "transliteration, an acronym, an abbreviation or another spelling of the other, by "
                + "your knowledge of the languages.\n"
                + "Answers are different when the texts show they are different things: a different "
                + "place, date, role, person, amount or definition, or a parent and its subsidiary or "
                + "part. A name that changed over time, such as 'formerly X, now Y', is different: keep "
                + "the old and the new name apart.\n"
                + "Put every answer in exactly one group; an answer like no other is a group of one. "
                + "Give each group of two or more the verdict same only when the texts or the languages "
                + "clearly show it, different when they are different things, and unsure otherwise.\n"
                + "For the main name of a group, pick one of its answers, as written below, in the "
                + "language of the research question, or else the fullest form.\n"
                + "Return ONLY a JSON object: {\"groups\": [{\"names\": [\"<the answers as written below>\"], "
                + "\"main\": \"<one of these answers>\", \"verdict\": \"same|different|unsure\", "
                + "\"evidence\": \"<the source marker and the exact words that link the names, or translation, "
                + "transliteration, acronym, abbreviation or spelling>\"}]}"
                + "\n\nResearch question: " + query
                + "\n\nQuestion: " + subQuestion
                + "\n\nAnswers:\n" + answers + "\n" + context;
        JSONObject same = extractJsonObject(runTask(client, task, 500, 0.1));
        if (same == null) {
            LOGGER.debug("Deep search same names produced nothing for [{}]", subQuestion);
            same = new JSONObject();
        }
        LOGGER.debug("Deep search same names for [{}]: {}", subQuestion, same);
        return same;
    }

    /**
     * Checked as lowercase prefixes. The space after "no" and "not" keeps answers such as "Norway"
     * or "Nottingham" valid, while "no data" or "not known" count as non-answers.
     */
    private static final String[] NON_ANSWER_STARTS = {"none", "no ", "not ", "unknown", "unclear",
            "n/a", "cannot"};
    /**
     * Checked anywhere in the lowercase answer. "the notes" catches replies that talk about the
     * notes instead of giving a value.
     */
    private static final String[] NON_ANSWER_PARTS = {"not stated", "not mentioned", "not specified",
            "not provided", "not found", "no information", "no answer", "not relevant",
            "does not say", "do not say", "don't say", "doesn't say", "not available",
            "insufficient", "the notes"};

    public static boolean isNonAnswer( final String answer ) {
        // The word count splits on single spaces, so a 13-word answer is rejected. An empty or
        // null answer also counts as a non-answer.
        if ((answer == null) || answer.isEmpty() || (answer.split(" ").length > 12)) {
            // An empty or long text is not a short answer
            return true;
        }
        String lower = answer.toLowerCase();
        for (String start : NON_ANSWER_STARTS) {
            if (lower.startsWith(start)) {
                return true;
            }
        }
        for (String part : NON_ANSWER_PARTS) {
            if (lower.contains(part)) {
                return true;
            }
        }
        return false;
    }

    // Rewrites a sub-question the search did not answer; with knowledge the
    // model may add names and terms it associates with the subject
    public String rewriteSubQuestion( final Client client, final String query, final String subQuestion,
            final List<String> tried, final String findings, final boolean knowledge ) {
        // Passes no names, so the prompt adds no instruction to keep names.
        return rewriteSubQuestion(client, query, subQuestion, tried, findings, knowledge, null);
    }

    // Keeps the given names exactly in the rewritten question
    public String rewriteSubQuestion( final Client client, final String query, final String subQuestion,
            final List<String> tried, final String findings, final boolean knowledge, final List<String> names ) {
        // The reply comes back with its lines kept, at temperature 0.5 and up to 100 tokens, and
        // cleanRewrite then keeps its first non-empty line. A failed call gives an empty string.
        String task = "The search below did not find the answer. Rewrite the question so a search of a "
                + "document collection is more likely to answer it: use different wording, synonyms, a "
                + "more general or more specific form, or names and terms from the findings. "
                + "Keep its meaning. ";
        if (knowledge) {
            task += "You may add names, aliases, places, dates and terms you know are associated with "
                    + "the subject, so the search finds documents that use them. Do not answer the "
                    + "question. ";
        }
        if ((names != null) && !names.isEmpty()) {
            task += "Keep " + namesText(names) + " exactly as written. ";
        }
        task += "Return ONLY the rewritten question.\n\nResearch question: " + query
                + "\n\nQuestion: " + subQuestion;
        if ((tried != null) && !tried.isEmpty()) {
            // The attempts are listed one per line, so the model can avoid repeating them.
            task += "\n\nAlready tried:\n- " + String.join("\n- ", tried);
        }
        if ((findings != null) && !findings.isEmpty()) {
            task += "\n\nFindings so far:\n" + findings;
        }
        String rewritten = cleanRewrite(runTask(client, task, 100, 0.5, true));
        LOGGER.debug("Deep search rewrite of [{}]: {}", subQuestion, rewritten);
        return rewritten;
    }

    private static String namesText( final List<String> names ) {
        // Example: ["A"] gives the name "A"; ["A", "B", "C"] gives the names "A", "B" and "C".
        // Both callers check that the list is not empty before calling.
        List<String> quoted = new ArrayList<>();
        for (String name : names) {
            quoted.add("\"" + name + "\"");
        }
        if (quoted.size() == 1) {
            return "the name " + quoted.get(0);
        }
        return "the names " + String.join(", ", quoted.subList(0, quoted.size() - 1))
                + " and " + quoted.get(quoted.size() - 1);
    }

    /**
     * Example: "Rewritten question: where was X born" becomes "where was X born". Only a label at
     * the start of the line is removed.
     */
    private static final Pattern REWRITE_LABEL = Pattern.compile(
            "^(rewritten question|rewritten|rewrite|new question|question)\\s*[:\\-]\\s*",
            Pattern.CASE_INSENSITIVE);

    /**
     * Works like cleanSpelling but without removing model control tokens or a trailing period, so
     * a rewritten question keeps its final question mark or period.
     */
    public static String cleanRewrite( final String text ) {
        if (text == null) {
            return "";
        }
        String rewritten = "";
        for (String line : text.split("\n")) {
            if (!line.trim().isEmpty()) {
                rewritten = line.trim();
                break;
            }
        }
        rewritten = rewritten.replace("*", "").trim();
        rewritten = REWRITE_LABEL.matcher(rewritten).replaceFirst("");
        if ((rewritten.length() > 1)
                && ((rewritten.startsWith("\"") && rewritten.endsWith("\""))
                || (rewritten.startsWith("'") && rewritten.endsWith("'")))) {
            rewritten = rewritten.substring(1, rewritten.length() - 1).trim();
        }
        return StringUtil.cleanSpaces(rewritten);
    }

    // Audits the research progress against the query and suggests what to
    // do next; an empty object when the reply is not usable
    public JSONObject getReflection( final Client client, final String query, final List<String> openSubQuestions, final String notesDigest ) {
        // Temperature 0.2 and 400 tokens. The keys listed in the prompt are not checked, so
        // callers must handle any of them being missing.
        String task = "You are auditing research progress. Return ONLY a JSON object with keys: "
                + "\"covered\": array of the open sub-questions the notes now answer, "
                + "\"missing\": array of short descriptions of what is still missing, "
                + "\"contradictions\": array of short descriptions where notes give different values for the same thing; "
                + "a missing value is not a disagreement, "
                + "\"queries\": array of at most 3 new search queries to close the gaps, "
                + "\"subQuestions\": array of at most 2 new sub-questions worth pursuing, "
                + "\"stop\": true if the notes answer the question well enough."
                + "\n\nQuestion: " + query
                + "\n\nOpen sub-questions:\n" + String.join("\n", openSubQuestions)
                + "\n\nNotes:\n" + notesDigest;
        JSONObject reflection = extractJsonObject(runTask(client, task, 400, 0.2));
        if (reflection == null) {
            LOGGER.debug("Deep search reflection produced nothing");
            reflection = new JSONObject();
        }
        return reflection;
    }

    // Writes the final report from the notes alone
    public String getDeepReport( final Client client, final String query, final String scope, final String notesBlock, final List<String> contradictions, final String steps ) {
        // The scope, the known disagreements and the step chain are added only when they are
        // non-empty. Lines are kept, so the report's paragraphs survive, and a failed call gives
        // an empty report.
        String task = "Write a report answering the question using ONLY the notes below. Requirements:"
                + " answer the question directly in the first sentence; organise the findings;"
                + " cite every claim with the source marker in square brackets exactly as it appears in the notes."
                + " Cite a source only for what it states; never say what a source does not state."
                + " If the notes do not answer the question or part of it, say so once, without a source marker."
                + " Give notes that do not answer the question directly as related information."
                + " Report a disagreement only when notes give different values for the same thing; a note that lacks a value does not disagree."
                + " Do not add anything that is not in the notes."
                + "\n\nQuestion: " + query;
        if ((scope != null) && !scope.isEmpty()) {
            task += "\n\nScope:\n" + scope;
        }
        if ((contradictions != null) && !contradictions.isEmpty()) {
            task += "\n\nKnown disagreements:\n" + String.join("\n", contradictions);
        }
        if ((steps != null) && !steps.isEmpty()) {
            task += "\n\nReasoning steps (each answer was found in the notes and leads to the next step; "
                    + "follow them to the final answer). "
                    + "If a reasoning step has no answer, say that the question cannot be answered from the "
                    + "collection, report what the answered steps found, and do not supply the missing step "
                    + "from your own knowledge. "
                    + "When a step has several answers, answer the question for each of them. "
                    + "Report a disagreement and the selection made, with its reason. "
                    + "If none was selected, give each candidate with its sources and do not choose one:\n" + steps;
        }
        task += "\n\nNotes:\n" + notesBlock;
        String report = runTask(client, task, 900, 0.2, true);
        LOGGER.debug("Deep search report ({} chars)", report.length());
        return report;
    }

    // The model checks the report against the notes and removes claims the
    // notes do not support; an empty reply keeps the draft report
    public String verifyDeepReport( final Client client, final String report, final String notesBlock ) {
        // The whole draft and the notes are sent with a 1000-token budget, so a draft longer than
        // that budget may come back shortened.
        String task = "Check the draft report against the notes. Remove or soften every claim that no note supports, "
                + "remove any statement about what a source does not say, keep the source markers accurate, "
                + "and change nothing else. Return ONLY the corrected report."
                + "\n\nNotes:\n" + notesBlock + "\n\nDraft:\n" + report;
        String verified = runTask(client, task, 1000, 0.1, true);
        // runTask returns an empty string on error too, so a failed check also keeps the draft.
        if (verified.isEmpty()) {
            LOGGER.debug("Deep search verification produced nothing, keeping the draft");
            return report;
        }
        return verified;
    }

    // Calls a service; with DEBUG logging the request, the response time and
    // the response are logged, a long response is cut when asked
    private String post( final String service, final String url, final String body, final int timeout, final boolean cut ) throws IOException {
        // When debug logging is off, the call goes straight to Utils.post with no timing. When it
        // is on, errors are logged with the elapsed time and rethrown unchanged.
        if (!LOGGER.isDebugEnabled()) {
            return Utils.post(url, body, timeout);
        }
        LOGGER.debug("{} request {}: {}", service, url, body);
        long start = System.currentTimeMillis();
        try {
            String response = Utils.post(url, body, timeout);
            LOGGER.debug("{} response ({} ms): {}", service, System.currentTimeMillis() - start, logText(response, cut));
            return response;
        } catch (IOException | RuntimeException e) {
            LOGGER.debug("{} failed ({} ms): {}", service, System.currentTimeMillis() - start, e.toString());
            throw e;
        }
    }

    /**
     * Same as post but for GET requests, which carry no body to log.
     */
    private String get( final String service, final String url, final int timeout, final boolean cut ) throws IOException {
        if (!LOGGER.isDebugEnabled()) {
            return Utils.get(url, timeout);
        }
        LOGGER.debug("{} request {}", service, url);
        long start = System.currentTimeMillis();
        try {
            String response = Utils.get(url, timeout);
            LOGGER.debug("{} response ({} ms): {}", service, System.currentTimeMillis() - start, logText(response, cut));
            return response;
        } catch (IOException | RuntimeException e) {
            LOGGER.debug("{} failed ({} ms): {}", service, System.currentTimeMillis() - start, e.toString());
            throw e;
        }
    }

    private static String logText( final String response, final boolean cut ) {
        // Example: a 2000-character response with cut set is logged as its first 100 characters
        // followed by "... (2000 chars)".
        if ((response != null) && cut && (response.length() > LOG_VECTOR_CHARS)) {
            return response.substring(0, LOG_VECTOR_CHARS) + "... (" + response.length() + " chars)";
        }
        return response;
    }
}
