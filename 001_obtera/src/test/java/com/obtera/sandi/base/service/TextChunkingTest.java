package com.obtera.sandi.base.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obtera.sandi.base.model.TextChunk;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The chunking rules that indexing rests on: chunk size, overlap at a word boundary, the short
 * tail, and the context header of later chunks.
 */
class TextChunkingTest {

    private TextEmbeddingService service(int max, int overlap, int min) {
        TextEmbeddingService service = new TextEmbeddingService();
        ReflectionTestUtils.setField(service, "embeddingChunkLengthMax", max);
        ReflectionTestUtils.setField(service, "embeddingChunkLengthOverlap", overlap);
        ReflectionTestUtils.setField(service, "embeddingChunkLengthMin", min);
        return service;
    }

    private List<String> texts(List<TextChunk> chunks) {
        List<String> texts = new ArrayList<>();
        chunks.forEach(chunk -> texts.add(chunk.getText()));
        return texts;
    }

    @Test
    void longTextBreaksIntoChunksOverlappingAtPhrases() {
        String text = "red fox runs, the dog barks at the moon, cats sleep all day long, birds sing";
        List<String> chunks = texts(service(30, 20, 5).breakTextInChunks(text));

        // a chunk is cut before the word in progress; the next one starts again at the phrase
        // that began within the overlap window
        assertEquals(List.of("red fox runs, the dog barks", "the dog barks at the moon,",
                "cats sleep all day long,", "birds sing"), chunks);

        // a line start carried into the next chunk is not taken again once that chunk is cut
        text = "aaaa bbbb cc\ndddd eeee ffff gggg hhhh iiii jjjj kkkk llll mmmm nnnn oooo";
        assertEquals(List.of("aaaa bbbb cc\ndddd eeee ffff", "dddd eeee ffff gggg hhhh iiii",
                "jjjj kkkk llll mmmm nnnn oooo"), texts(service(30, 20, 5).breakTextInChunks(text)));
    }

    @Test
    void blankShortAndTailCases() {
        TextEmbeddingService service = service(40, 10, 25);
        assertEquals(List.of(), service.breakTextInChunks("  \n "));
        // a text below the minimum stays one chunk as it is; a longer one gets its whitespace collapsed
        assertEquals(List.of("one   two"), texts(service.breakTextInChunks("  one   two  ")));
        assertEquals(List.of("one two\nthree four five six"),
                texts(service.breakTextInChunks("one   two\n\tthree four five six")));
        // a tail shorter than the minimum is taken again from the last minimum characters, at words
        String text = "aaaa bbbb cccc dddd eeee ffff gggg hhhh iiii jjjj kk";
        List<String> chunks = texts(service.breakTextInChunks(text));
        assertEquals(List.of("aaaa bbbb cccc dddd eeee ffff gggg hhhh", "gggg hhhh iiii jjjj kk"), chunks);
    }

    @Test
    void laterChunksGetTheContextHeader() {
        TextEmbeddingService service = service(1500, 200, 100);
        ReflectionTestUtils.setField(service, "embeddingContextLengthMax", 12);
        String header = service.getContextHeader(List.of("Title  ", "\n"), List.of("Sub title\r\nmore"));
        assertEquals("Title\nSub", header);
        List<TextChunk> chunks = List.of(new TextChunk("first", 0, 5), new TextChunk("second", 6, 12));
        assertEquals(List.of("first", header + "\n\nsecond"), service.getChunkTexts(chunks, header));
        assertEquals(List.of("first", "second"), service.getChunkTexts(chunks, ""));
    }
}
