/*
 * Spring builds only LanguageModelService and TextEmbeddingService, with all four model-service
 * URLs set to one local port, so every test fails unless a server answers there. The tests check
 * shapes and parsed results rather than model quality: vector lengths, pairing of chunks with
 * embeddings, keyword flags, rerank order, and LLM replies turned into strings and lists. Every
 * call passes null as its first argument.
 */
package com.obtera.sandi.base.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obtera.sandi.base.model.TextChunk;
import com.obtera.sandi.base.util.EmbeddingException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

/**
 * Runs the library's model-service calls against the stand-in started with
 * {@code java stubs/model-services/ModelServices.java 8090}.
 */
@SpringJUnitConfig(classes = { LanguageModelService.class, TextEmbeddingService.class })
@TestPropertySource(properties = {
        "sandi.service.emb.url=http://127.0.0.1:8090",
        "sandi.service.llm.url=http://127.0.0.1:8090",
        "sandi.service.nlp.url=http://127.0.0.1:8090",
        "sandi.service.rer.url=http://127.0.0.1:8090" })
class ModelServicesLibraryTest {

    @Autowired
    private LanguageModelService languageModelService;

    @Autowired
    private TextEmbeddingService textEmbeddingService;

    @Test
    void chunksGetOneByteVectorEach() throws EmbeddingException {
        // Forty lines of 73 or 74 characters, counting the blank line, give 2,950 characters (10 ×
        // 73 + 30 × 74), which the check below expects to need more than one chunk.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 40; i++) {
            text.append("Paragraph ").append(i).append(" tells how river boats carried grain and timber to the port.\n\n");
        }
        List<TextChunk> chunks = textEmbeddingService.breakTextInChunks(text.toString());
        assertTrue(chunks.size() > 1);

        List<Map<String, Object>> embeddings = textEmbeddingService.getContentEmbeddings(null, chunks, "River trade");
        assertEquals(chunks.size(), embeddings.size());
        // Embeddings must come back in chunk order: entry i carries chunk i's text under _text and
        // a 128-element list under _emb.
        for (int i = 0; i < chunks.size(); i++) {
            assertEquals(128, ((List<?>) embeddings.get(i).get("_emb")).size());
            assertEquals(chunks.get(i).getText(), embeddings.get(i).get("_text"));
        }
    }

    @Test
    void queryVectorIs128Numbers() throws IOException {
        // Both forms are asked for the same query, and the string form must parse as a JSON array
        // with one entry per dimension.
        double[] vector = languageModelService.getQueryEmbedding(null, "grain boats & timber #1");
        assertEquals(128, vector.length);
        String bytes = languageModelService.getQueryEmbeddingString(null, "grain boats & timber #1");
        assertEquals(128, new JSONArray(bytes).length());
    }

    @Test
    void keywordsComeFromNlpAndSimilarity() throws IOException {
        List<String> main = languageModelService.getQueryMainWords(null, "cheap flights to Lisbon",
                List.of("cheap", "flights", "to", "Lisbon"));
        assertFalse(main.isEmpty());

        // The result is a JSON object whose entities array must name the place and whose words
        // array must flag at least one word with topword true.
        JSONObject keywords = languageModelService.getQueryKeywords(null, "cheap flights to Lisbon in May");
        JSONArray entities = keywords.getJSONArray("entities");
        assertTrue(entities.toString().contains("Lisbon"), keywords.toString());
        assertTrue(keywords.getJSONArray("words").toString().contains("\"topword\":true"), keywords.toString());

        // Scores come back in the order of the passages given, so index 1, the passage that
        // matches the query, must score above index 0.
        List<Double> scores = languageModelService.rerankSearchResults(null, "flights to Lisbon",
                List.of("train times", "cheap flights to Lisbon"));
        assertTrue(scores.get(1) > scores.get(0));
    }

    @Test
    void llmAnswersParse() {
        // The expected spell-check result is the input unchanged, misspelling included.
        assertEquals("cheap flihgts to Lisbon", languageModelService.spellCheck(null, "cheap flihgts to Lisbon"));
        // A plain one-part question comes back as a one-element list holding the question itself.
        assertEquals(List.of("Who built the port of Lisbon?"),
                languageModelService.getSubQuestions(null, "Who built the port of Lisbon?", "", 3));
        String note = languageModelService.getSourceNote(null, "Who built the port of Lisbon?",
                "The weather was mild. The port of Lisbon was built by merchants in 1500.");
        // Only the sentence that answers the question survives, and the unrelated first sentence
        // is dropped.
        assertEquals("The port of Lisbon was built by merchants in 1500.", note);
    }
}
