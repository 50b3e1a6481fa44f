/*
 * Turns plain text into overlapping chunks and those chunks into compact embedding vectors.
 * breakTextInChunks walks the trimmed text once, collapsing whitespace into a buffer and tracking
 * where the latest paragraph, line, sentence, phrase and word began, then cuts the buffer whenever
 * it reaches the configured maximum. getContextHeader builds a bounded header from prioritized
 * texts, and getChunkTexts puts it in front of every chunk after the first. getDocumentsEmbeddings
 * flattens the chunks of several documents, sends their texts to LanguageModelService in batches,
 * turns each vector into a normalized, scaled byte list and splits the results back per document;
 * getContentEmbeddings is the single-document form.
 */
package com.obtera.sandi.base.service;

import com.obtera.sandi.base.model.Client;
import com.obtera.sandi.base.model.TextChunk;
import com.obtera.sandi.base.util.EmbeddingException;
import com.obtera.sandi.base.util.Utils;
import com.obtera.util.VecUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * {@link Service} {@link TextEmbeddingService} - text embedding service
 */

@Service
public class TextEmbeddingService {
    private static final Logger LOGGER = LoggerFactory.getLogger(TextEmbeddingService.class);

    /**
     * How many embeddings calculate in a single request
     */
    @Value("${sandi.embedding.process.max:50}")
    private int embeddingProcessMax;

    /**
     * Embedding chunk maximum length
     */
    @Value("${sandi.embedding.chunk.length.max:1500}")
    private int embeddingChunkLengthMax;

    /**
     * Embedding chunk overlap between chunks
     */
    @Value("${sandi.embedding.chunk.length.overlap:200}")
    private int embeddingChunkLengthOverlap;

    /**
     * Embedding chunk minimum length
     */
    @Value("${sandi.embedding.chunk.length.min:100}")
    private int embeddingChunkLengthMin;

    /**
     * Embedding chunk context maximum length
     */
    @Value("${sandi.embedding.context.length.max:300}")
    private int embeddingContextLengthMax;

    /**
     * Supplies one raw double vector per input text to addEmbedding; each request holds at most
     * embeddingProcessMax texts.
     */
    @Autowired
    private LanguageModelService languageModelService;

    /**
     * Embedding vector byte values scale
     */
    @Value("${sandi.embedding.byte.scale:500}")
    private int embByteScale;

    /**
     * Join texts lines
     *
     * @param textsHigh Texts with higher priority
     * @param textsLow Texts with lower priority
     * @param maxLength Maximum joined text length
     * @return Joined text
     */
    public String joinLines(final List<String> textsHigh, final List<String> textsLow, final int maxLength) {
        // Lines come from every high priority text first, then from every low priority text, so
        // when the joined text is cut to maxLength the low priority lines are lost first. Each
        // line is trimmed and blank lines are dropped; a high text Title with a trailing blank
        // line plus a low text holding B after two empty lines gives Title and B on two lines.
        StringBuilder sb = new StringBuilder();
        // List.of rejects null elements, so both lists must be non-null.
        for (List<String> texts : List.of(textsHigh, textsLow)) {
            for (String text : texts) {
                for (String line : text.split("\\R")) {
                    String lineT = line.trim();
                    if (lineT.length() > 0) {
                        // A separator goes only between kept lines, so the result never starts
                        // with a line break, and input with no non-blank lines yields an empty
                        // string.
                        if (!sb.isEmpty()) {
                            sb.append('\n');
                        }
                        sb.append(lineT);
                    }
                }
            }
        }

        String text = sb.toString();
        // Only the over-long case goes through Utils.getSubText; shorter joins are returned
        // unchanged.
        if (text.length() > maxLength) {
            text = Utils.getSubText(text, 0, maxLength);
        }
        return text;
    }

    /**
     * Get context text header
     *
     * @param textsHigh The list with high priority texts
     * @param textsLow  The list with low priority texts
     * @return The context header text
     */
    public String getContextHeader(final List<String> textsHigh, final List<String> textsLow) {
        // The header is limited to embeddingContextLengthMax characters, 300 by default.
        return joinLines(textsHigh, textsLow, embeddingContextLengthMax);
    }

    /**
     * @return How many embeddings calculate in a single request
     */
    public int getEmbeddingProcessMax() {
        return embeddingProcessMax;
    }

    /**
     * Add header to chunk texts
     *
     * @param chunks The chunks
     * @param header The header text
     * @return The chunk texts
     */
    public List<String> getChunkTexts(final List<TextChunk> chunks, final String header) {
        List<String> texts = new ArrayList<>(chunks.size());
        // Chunk 0 keeps its text, and each later chunk gets the header and a blank line in front;
        // with chunks a and b and header H the result is a, then H, an empty line and b. An empty
        // header leaves every text unchanged, and text i always belongs to chunk i.
        for (int i = 0; i < chunks.size(); i++) {
            String text = chunks.get(i).getText();
            texts.add(i != 0 && !header.isEmpty() ? header + "\n\n" + text : text);
        }

        return texts;
    }

    /**
     * Compute chunk embeddings
     *
     * @param client The client
     * @param chunks The chunks
     * @param header The header text
     * @return The chunk embeddings
     * @throws EmbeddingException If the embedding computation fails
     */
    public List<Map<String, Object>> getContentEmbeddings(final Client client,
                                                          final List<TextChunk> chunks,
                                                          final String header)
            throws EmbeddingException {
        // Wraps the one document as a single-element batch and unwraps the first result, so
        // embeddings come back in chunk order, computed from the header-prefixed texts.
        return getDocumentsEmbeddings(client, List.of(chunks), List.of(getChunkTexts(chunks, header))).get(0);
    }

    /**
     * Compute chunk embeddings
     *
     * @param client The client
     * @param documentsChunks The documents chunks
     * @param documentsTexts The documents chunk texts
     * @return The chunk embeddings
     * @throws EmbeddingException If the embedding computation fails
     */
    public List<List<Map<String, Object>>> getDocumentsEmbeddings(
            final Client client,
            final List<List<TextChunk>> documentsChunks,
            final List<List<String>> documentsTexts)
            throws EmbeddingException {
        // Chunks and texts are flattened into two parallel lists, so each document's text list
        // must match its chunk list in size and order for addEmbedding to pair them and for the
        // final split to line up.
        List<TextChunk> chunks = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        for (int d = 0; d < documentsChunks.size(); d++) {
            chunks.addAll(documentsChunks.get(d));
            texts.addAll(documentsTexts.get(d));
        }

        List<Map<String, Object>> embeddings = new ArrayList<>(texts.size());
        try {
            // Texts go out in slices of embeddingProcessMax; with 120 texts and the default 50 the
            // slices are 0 to 50, 50 to 100 and 100 to 120. Each slice appends its maps in order,
            // so the flat list keeps the input order.
            for (int from = 0; from < texts.size(); from += embeddingProcessMax) {
                int to = Math.min(from + embeddingProcessMax, texts.size());
                addEmbedding(client, chunks.subList(from, to), texts.subList(from, to), embeddings);
            }
        } catch (IOException e) {
            // A failure in any batch aborts the whole call; only the message is carried into
            // EmbeddingException, and maps from earlier batches are dropped.
            LOGGER.error("Error processing embedding: {}", e.getMessage());
            throw new EmbeddingException(e.getMessage());
        }

        // Check if embeddings match texts
        if (embeddings.size() != texts.size()) {
            // addEmbedding appends one map per vector returned rather than per text sent, so any
            // count that differs from the texts is caught here before vectors are assigned to
            // documents.
            throw new EmbeddingException(
                    "Invalid embedding response: " + embeddings.size() + " embeddings for " + texts.size() + " texts");
        }

        for (Map<String, Object> embedding : embeddings) {
            // Each raw vector is normalized in place, then replaced under the same _emb key by the
            // byte list VecUtil.toByteList builds with embByteScale, 500 by default, so callers
            // receive byte lists rather than double arrays.
            double[] emb = (double[]) embedding.get("_emb");
            VecUtil.normalizeArray(emb);
            embedding.put("_emb", VecUtil.toByteList(emb, embByteScale));
        }

        List<List<Map<String, Object>>> documentsEmbeddings = new ArrayList<>(documentsChunks.size());
        int from = 0;
        // Runs of maps are cut in document order by each document's chunk count; documents with 3
        // and 2 chunks get maps 0 to 2 and 3 to 4. Each run is copied into its own list instead of
        // staying a view of the flat list.
        for (List<TextChunk> documentChunks : documentsChunks) {
            int to = from + documentChunks.size();
            documentsEmbeddings.add(new ArrayList<>(embeddings.subList(from, to)));
            from = to;
        }

        return documentsEmbeddings;
    }

    /**
     * Get embeddings and add to existing list
     *
     * @param client The client
     * @param chunks The chunks
     * @param texts The texts
     * @param embeddings The embeddings
     * @throws IOException If an I/O error occurs
     */
    private void addEmbedding(
            final Client client,
            final List<TextChunk> chunks,
            final List<String> texts,
            final List<Map<String, Object>> embeddings)
            throws IOException {
        // The texts sent may carry the header, but _text stores the chunk's own text; vector i is
        // paired with chunk i, so the returned vectors must follow the input order.
        List<double[]> embList = languageModelService.getTextsEmbedding(client, texts);
        for (int i = 0; i < embList.size(); i++) {
            Map<String, Object> embDoc = new HashMap<>();
            embDoc.put("_emb", embList.get(i));
            embDoc.put("_text", chunks.get(i).getText());
            embeddings.add(embDoc);
        }
    }

    /**
     * Break text in chunks
     *
     * @param text The text
     * @return The chunks
     */
    public List<TextChunk> breakTextInChunks(final String text) {
        // Blank input yields an empty list; otherwise every chunk's begin and end offsets index
        // into the trimmed text, not the text passed in.
        List<TextChunk> chunks = new ArrayList<>();

        String textT = text.trim(); // To simplify the code do not consider leading spaces and line breaks
        if (textT.length() == 0) {
            return chunks;
        }

        // Each boundary is kept twice: the plain names hold its index in the trimmed text, used
        // for chunk offsets, and the chunk-prefixed names hold its position in the buffer sb, used
        // for cutting. Because a larger break also resets every smaller one, the word position is
        // always at or after the phrase, sentence, line and paragraph positions.
        int chunkBegin = 0;
        int paraBegin = 0;
        int lineBegin = 0;
        int sentenceBegin = 0;
        int phraseBegin = 0;
        int wordBegin = 0;

        int chunkParaBegin = 0;
        int chunkLineBegin = 0;
        int chunkSentenceBegin = 0;
        int chunkPhraseBegin = 0;
        int chunkWordBegin = 0;

        // These flags record whitespace seen since the last kept character; positions are updated
        // only when the next other character arrives, so a run of whitespace counts as one break.
        boolean paraBreak = false;
        boolean lineBreak = false;
        boolean sentenceBreak = false;
        boolean phraseBreak = false;
        boolean spaceBreak = false;

        char prevChar = 0;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < textT.length(); ) {
            char c = textT.charAt(i);
            switch (c) {
                // The first line break after text adds one newline to the buffer; a second makes a
                // paragraph break with a second newline, except right after a carriage return, so
                // CR LF counts once and CR LF CR LF counts as a paragraph. Further breaks add
                // nothing, so the buffer never holds more than two newlines in a row.
                case '\n':
                    if (!lineBreak) {
                        lineBreak = true;
                        sb.append('\n');
                    } else {
                        if (prevChar != '\r' && !paraBreak) {
                            paraBreak = true;
                            sb.append('\n');
                        }
                    }
                    // Punctuation counts only when whitespace directly follows it: a period then
                    // starts a new sentence and a comma or semicolon a new phrase, while a period
                    // inside a token such as 3.5 does not.
                    if (prevChar == '.') {
                        sentenceBreak = true;
                        phraseBreak = true;
                    } else {
                        if (prevChar == ',' || prevChar == ';') {
                            phraseBreak = true;
                        }
                    }
                    break;
                case '\r':
                    // Handled like the newline case, so a lone carriage return also ends a line.
                    if (!lineBreak) {
                        lineBreak = true;
                        sb.append('\n');
                    } else {
                        if (!paraBreak) {
                            paraBreak = true;
                            sb.append('\n');
                        }
                    }
                    if (prevChar == '.') {
                        sentenceBreak = true;
                        phraseBreak = true;
                    } else {
                        if (prevChar == ',' || prevChar == ';') {
                            phraseBreak = true;
                        }
                    }
                    break;
                case ' ':
                    // Only the first space or tab of a run is copied, and none while a line break
                    // is pending, so whitespace collapses to one character in the buffer.
                    if (!spaceBreak) {
                        spaceBreak = true;
                        if (!lineBreak) {
                            sb.append(' ');
                        }
                    }
                    if (prevChar == '.') {
                        sentenceBreak = true;
                        phraseBreak = true;
                    } else {
                        if (prevChar == ',' || prevChar == ';') {
                            phraseBreak = true;
                        }
                    }
                    break;
                case '\t':
                    if (!spaceBreak) {
                        spaceBreak = true;
                        if (!lineBreak) {
                            sb.append('\t');
                        }
                    }
                    if (prevChar == '.') {
                        sentenceBreak = true;
                        phraseBreak = true;
                    } else {
                        if (prevChar == ',' || prevChar == ';') {
                            phraseBreak = true;
                        }
                    }
                    break;
                default:
                    // Every other character, including control characters besides the four above,
                    // is copied, and pending breaks are applied at its buffer position pos.
                    sb.append(c);
                    int chunkLength = sb.length();

                    int pos = chunkLength - 1;
                    // The checks go from word up to paragraph so that a larger break overwrites
                    // every smaller boundary with the same position.
                    if (spaceBreak) {
                        spaceBreak = false;
                        wordBegin = i;
                        chunkWordBegin = pos;
                    }
                    if (phraseBreak) {
                        phraseBreak = false;
                        phraseBegin = i;
                        chunkPhraseBegin = pos;
                        wordBegin = i;
                        chunkWordBegin = pos;
                    }
                    if (sentenceBreak) {
                        sentenceBreak = false;
                        sentenceBegin = i;
                        chunkSentenceBegin = pos;
                        phraseBegin = i;
                        chunkPhraseBegin = pos;
                        wordBegin = i;
                        chunkWordBegin = pos;
                    }
                    if (lineBreak) {
                        lineBreak = false;
                        lineBegin = i;
                        chunkLineBegin = pos;
                        sentenceBegin = i;
                        chunkSentenceBegin = pos;
                        phraseBegin = i;
                        chunkPhraseBegin = pos;
                        wordBegin = i;
                        chunkWordBegin = pos;
                    }
                    if (paraBreak) {
                        paraBreak = false;
                        paraBegin = i;
                        chunkParaBegin = pos;
                        lineBegin = i;
                        chunkLineBegin = pos;
                        sentenceBegin = i;
                        chunkSentenceBegin = pos;
                        phraseBegin = i;
                        chunkPhraseBegin = pos;
                        wordBegin = i;
                        chunkWordBegin = pos;
                    }

                    // Once the buffer reaches embeddingChunkLengthMax, 1500 by default, a chunk is
                    // cut. The overlap starts at the largest unit beginning within the last
                    // embeddingChunkLengthOverlap characters; with length 1500, overlap 200 and a
                    // paragraph at buffer position 1400, the next chunk begins with those 100
                    // characters. If no boundary is that close, the next chunk starts empty.
                    if (chunkLength >= embeddingChunkLengthMax) {
                        // Create next chunk with overlapped content
                        String nextChunk;
                        int nextChunkBegin;
                        if (chunkLength - chunkParaBegin < embeddingChunkLengthOverlap) {
                            nextChunk = sb.substring(chunkParaBegin);
                            nextChunkBegin = paraBegin;
                        } else if (chunkLength - chunkLineBegin < embeddingChunkLengthOverlap) {
                            nextChunk = sb.substring(chunkLineBegin);
                            nextChunkBegin = lineBegin;
                        } else if (chunkLength - chunkSentenceBegin < embeddingChunkLengthOverlap) {
                            nextChunk = sb.substring(chunkSentenceBegin);
                            nextChunkBegin = sentenceBegin;
                        } else if (chunkLength - chunkPhraseBegin < embeddingChunkLengthOverlap) {
                            nextChunk = sb.substring(chunkPhraseBegin);
                            nextChunkBegin = phraseBegin;
                        } else if (chunkLength - chunkWordBegin < embeddingChunkLengthOverlap) {
                            nextChunk = sb.substring(chunkWordBegin);
                            nextChunkBegin = wordBegin;
                        } else {
                            nextChunk = "";
                            nextChunkBegin = i;
                        }

                        // Split
                        int chunkEnd;
                        int chunkCut; // Word cut use previous character, space
                        // As the word position is the latest boundary, this first test holds
                        // whenever any boundary lies in the window: the chunk then ends just
                        // before the latest word, so a word at 1490 gives a cut at 1489. Otherwise
                        // the whole buffer, current character included, becomes the chunk.
                        if (chunkLength - chunkWordBegin < embeddingChunkLengthOverlap) {
                            chunkEnd = wordBegin - 1;
                            chunkCut = chunkWordBegin - 1;
                        } else if (chunkLength - chunkPhraseBegin < embeddingChunkLengthOverlap) {
                            chunkEnd = phraseBegin - 1;
                            chunkCut = chunkPhraseBegin - 1;
                        } else if (chunkLength - chunkSentenceBegin < embeddingChunkLengthOverlap) {
                            chunkEnd = sentenceBegin - 1;
                            chunkCut = chunkSentenceBegin - 1;
                        } else if (chunkLength - chunkLineBegin < embeddingChunkLengthOverlap) {
                            chunkEnd = lineBegin - 1;
                            chunkCut = chunkLineBegin - 1;
                        } else if (chunkLength - chunkParaBegin < embeddingChunkLengthOverlap) {
                            chunkEnd = paraBegin - 1;
                            chunkCut = chunkParaBegin - 1;
                        } else {
                            chunkEnd = i;
                            chunkCut = sb.length();
                        }

                        // Whitespace left at the cut is stripped from the chunk text, while its
                        // end offset stays as computed.
                        String chunk = sb.subSequence(0, chunkCut).toString().stripTrailing();
                        TextChunk textChunk = new TextChunk(chunk, chunkBegin, chunkEnd);
                        chunks.add(textChunk);
                        // Start the next chunk with the overlapped content. The buffer positions
                        // move by the cut part, so a boundary before the overlap becomes negative
                        // and is not used again.
                        int cut = sb.length() - nextChunk.length();
                        // With a 1500 character buffer and 100 characters of overlap, cut is 1400,
                        // so a paragraph start at 1400 becomes 0 and still points at the same
                        // text.
                        chunkParaBegin -= cut;
                        chunkLineBegin -= cut;
                        chunkSentenceBegin -= cut;
                        chunkPhraseBegin -= cut;
                        chunkWordBegin -= cut;
                        sb.setLength(0);
                        sb.append(nextChunk);
                        chunkBegin = nextChunkBegin;
                    }
                    break;
            }
            prevChar = c;
            i++;
        }

        // The remainder becomes the last chunk if it holds at least embeddingChunkLengthMin
        // characters, 100 by default, and ends at the trimmed length.
        if (sb.length() >= embeddingChunkLengthMin) {
            String chunk = sb.toString();
            TextChunk textChunk = new TextChunk(chunk, chunkBegin, textT.length());
            chunks.add(textChunk);
        } else if (sb.length() > 0) {
            // A shorter remainder is replaced by the span Utils.getSubText returns for trimmed
            // length minus the minimum up to the end, taken from the trimmed text with whitespace
            // uncollapsed; with length 5000 and minimum 100 the request is 4900 to 5000. Its begin
            // comes from the length actually returned.
            String chunk = Utils.getSubText(
                    textT, textT.length() - embeddingChunkLengthMin, textT.length());
            TextChunk textChunk = new TextChunk(chunk, textT.length() - chunk.length(), textT.length());
            chunks.add(textChunk);
        }
        // Non-empty input always yields at least one chunk, here covering the whole trimmed text.
        if (chunks.size() == 0) {
            TextChunk textChunk = new TextChunk(textT, 0, textT.length());
            chunks.add(textChunk);
        }

        return chunks;
    }
}
