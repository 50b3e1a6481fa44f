/*
 * Stand-in for the model services SANDI calls: the embedding, NLP, reranker, LLM/translation and
 * client-index-processing services, all on one port. It needs the plain JDK only:
 *
 *   java stubs/model-services/ModelServices.java <port>
 *
 * It binds to 127.0.0.1 and prints "MODEL SERVICES READY port=<port>" once it serves. Endpoints:
 * POST /embedding, GET /embed, POST /similarity, POST /nlp, POST /rescore, POST /run and
 * POST /client/index (the value for sandi.service.client.index.url). No model is involved:
 * vectors come from hashed words and character trigrams, the tagger follows simple rules, and
 * every LLM answer is built from the input sections of its own prompt.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ModelServices {

    /** Must equal the vectorDimension of the _emb field in the configset. */
    static final int DIM = 128;
    /** Components each hashed feature is spread over. */
    static final int SPREAD = 24;

    static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}]+");

    static final Set<String> PRON = set("i me my mine myself you your yours yourself he him his himself she her hers "
            + "herself it its itself we us our ours ourselves they them their theirs themselves who whom whose what which");
    static final Set<String> AUX = set("am is are was were be been being do does did have has had will would shall "
            + "should can could may might must");
    static final Set<String> DET = set("a an the this that these those some any each every no all both either neither "
            + "another such");
    static final Set<String> ADP = set("of in on at by for with from to into onto about over under after before between "
            + "through during without within against among across along around behind beyond near than via per upon as");
    static final Set<String> CCONJ = set("and or but nor yet so");
    static final Set<String> SCONJ = set("if because while although though whether unless since until whereas");
    static final Set<String> PART = set("not n't 's");
    static final Set<String> WH_ADV = set("how why when where");
    static final Set<String> STOP = new HashSet<>();
    static {
        for (Set<String> s : List.of(PRON, AUX, DET, ADP, CCONJ, SCONJ, PART, WH_ADV)) {
            STOP.addAll(s);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = (args.length > 0) ? Integer.parseInt(args[0]) : 8090;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 64);
        server.createContext("/", ModelServices::handle);
        server.setExecutor(Executors.newFixedThreadPool(16));
        server.start();
        System.out.println("MODEL SERVICES READY port=" + port);
    }

    // ---------------------------------------------------------------- HTTP

    static final class BadRequest extends RuntimeException {
        private static final long serialVersionUID = 1L;

        BadRequest(String message) {
            super(message);
        }
    }

    static void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object reply;
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            Set<String> posts = Set.of("/embedding", "/similarity", "/nlp", "/rescore", "/run", "/client/index");
            if (path.equals("/embed")) {
                if (!method.equals("GET")) {
                    status = 405;
                    reply = Map.of("error", "use GET");
                } else {
                    reply = Map.of("result", toList(vector(queryParam(exchange, "text"))));
                }
            } else if (!posts.contains(path)) {
                status = 404;
                reply = Map.of("error", "no such path: " + path);
            } else if (!method.equals("POST")) {
                status = 405;
                reply = Map.of("error", "use POST");
            } else {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                Object parsed = new JsonReader(body).read();
                if (!(parsed instanceof Map)) {
                    throw new BadRequest("a JSON object is expected");
                }
                reply = answer(path, (Map<?, ?>) parsed);
            }
        } catch (BadRequest e) {
            status = 400;
            reply = Map.of("error", e.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            reply = Map.of("error", String.valueOf(e));
        }
        byte[] bytes = writeJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String queryParam(HttpExchange exchange, String name) {
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode((eq < 0) ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                if (key.equals(name)) {
                    return (eq < 0) ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                }
            }
        }
        throw new BadRequest("query parameter " + name + " is required");
    }

    static Object answer(String path, Map<?, ?> request) {
        switch (path) {
            case "/embedding": {
                List<Object> vectors = new ArrayList<>();
                for (String text : strings(request, "texts")) {
                    vectors.add(toList(vector(text)));
                }
                return Map.of("result", vectors);
            }
            case "/similarity": {
                double[] base = vector(string(request, "text"));
                List<Object> scores = new ArrayList<>();
                for (String text : strings(request, "texts")) {
                    scores.add(Math.max(0.0, Math.min(1.0, dot(base, vector(text)))));
                }
                return Map.of("result", scores);
            }
            case "/rescore": {
                String query = string(request, "query");
                Set<String> queryWords = contentWords(query);
                double[] base = vector(query);
                List<Object> scores = new ArrayList<>();
                for (String doc : strings(request, "docs")) {
                    Set<String> shared = new HashSet<>(queryWords);
                    shared.retainAll(new HashSet<>(words(doc)));
                    // Shared words decide; the cosine only orders documents that share as many.
                    scores.add(shared.size() + 0.01 * Math.max(0.0, dot(base, vector(doc))));
                }
                return Map.of("result", scores);
            }
            case "/nlp":
                return Map.of("results", Map.of("sentences", nlp(string(request, "text"))));
            case "/run":
                return Map.of("result", run(string(request, "task")));
            default: { // /client/index
                Object data = request.get("data");
                if (!(data instanceof Map)) {
                    throw new BadRequest("data must be a JSON object");
                }
                return data;
            }
        }
    }

    static String string(Map<?, ?> request, String key) {
        Object value = request.get(key);
        if (!(value instanceof String)) {
            throw new BadRequest(key + " must be a string");
        }
        return (String) value;
    }

    static List<String> strings(Map<?, ?> request, String key) {
        Object value = request.get(key);
        if (!(value instanceof List)) {
            throw new BadRequest(key + " must be an array of strings");
        }
        List<String> list = new ArrayList<>();
        for (Object item : (List<?>) value) {
            if (!(item instanceof String)) {
                throw new BadRequest(key + " must be an array of strings");
            }
            list.add((String) item);
        }
        return list;
    }

    // ---------------------------------------------------------------- words and vectors

    static Set<String> set(String words) {
        return new HashSet<>(Arrays.asList(words.split(" ")));
    }

    /** Lower-case words of the text, in order. */
    static List<String> words(String text) {
        List<String> words = new ArrayList<>();
        for (String word : originalWords(text)) {
            words.add(word.toLowerCase(Locale.ROOT));
        }
        return words;
    }

    /** Words of the text as written, in order. */
    static List<String> originalWords(String text) {
        List<String> words = new ArrayList<>();
        Matcher m = WORD.matcher(text);
        while (m.find()) {
            words.add(m.group());
        }
        return words;
    }

    /** Lower-case words that are not function words. */
    static Set<String> contentWords(String text) {
        Set<String> words = new LinkedHashSet<>();
        for (String word : words(text)) {
            if (!STOP.contains(word)) {
                words.add(word);
            }
        }
        return words;
    }

    static double[] vector(String text) {
        double[] v = new double[DIM];
        List<String> words = words(text);
        if (words.isEmpty()) {
            addFeature(v, "t:" + text.trim(), 1.0);
        }
        for (String word : words) {
            boolean stop = STOP.contains(word);
            addFeature(v, "w:" + word, stop ? 0.3 : 1.0);
            if (!stop) {
                String padded = "#" + word + "#";
                for (int i = 0; i + 3 <= padded.length(); i++) {
                    addFeature(v, "c:" + padded.substring(i, i + 3), 0.4);
                }
            }
        }
        double norm = Math.sqrt(dot(v, v));
        for (int i = 0; i < DIM; i++) {
            v[i] /= norm;
        }
        return v;
    }

    /** Adds the feature with random signs to SPREAD components chosen by its hash. */
    static void addFeature(double[] v, String feature, double weight) {
        long state = 0xcbf29ce484222325L;
        for (byte b : feature.getBytes(StandardCharsets.UTF_8)) {
            state = (state ^ (b & 0xff)) * 0x100000001b3L;
        }
        for (int k = 0; k < SPREAD; k++) {
            state += 0x9E3779B97F4A7C15L;
            long z = state;
            z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
            z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
            z ^= (z >>> 31);
            v[(int) ((z >>> 1) % DIM)] += ((z & 1) == 0) ? weight : -weight;
        }
    }

    static double dot(double[] a, double[] b) {
        double sum = 0.0;
        for (int i = 0; i < a.length; i++) {
            sum += a[i] * b[i];
        }
        return sum;
    }

    static List<Object> toList(double[] v) {
        List<Object> list = new ArrayList<>(v.length);
        for (double x : v) {
            list.add(x);
        }
        return list;
    }

    // ---------------------------------------------------------------- NLP

    /** Tokens as [begin, end) offsets: words (with inner ' or - and digit groups) and single punctuation marks. */
    static List<int[]> tokenize(String text) {
        List<int[]> tokens = new ArrayList<>();
        int i = 0;
        int n = text.length();
        while (i < n) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (Character.isLetterOrDigit(c)) {
                int begin = i++;
                while (i < n) {
                    char d = text.charAt(i);
                    boolean joiner = (d == '\'' || d == '-' || ((d == '.' || d == ',') && Character.isDigit(text.charAt(i - 1))))
                            && (i + 1 < n) && Character.isLetterOrDigit(text.charAt(i + 1));
                    if (Character.isLetterOrDigit(d) || joiner) {
                        i++;
                    } else {
                        break;
                    }
                }
                tokens.add(new int[] { begin, i });
            } else {
                tokens.add(new int[] { i, ++i });
            }
        }
        return tokens;
    }

    static String tag(String word, boolean sentenceStart) {
        String lower = word.toLowerCase(Locale.ROOT);
        if (!Character.isLetterOrDigit(word.charAt(0))) {
            return "PUNCT";
        }
        if (Character.isDigit(word.charAt(0))) {
            return "NUM";
        }
        String[] tags = { "PRON", "AUX", "DET", "ADP", "CCONJ", "SCONJ", "PART" };
        List<Set<String>> lists = List.of(PRON, AUX, DET, ADP, CCONJ, SCONJ, PART);
        for (int k = 0; k < tags.length; k++) {
            if (lists.get(k).contains(lower)) {
                return tags[k];
            }
        }
        if (Character.isUpperCase(word.charAt(0)) && !sentenceStart) {
            return "PROPN";
        }
        if (WH_ADV.contains(lower) || (lower.length() > 4 && lower.endsWith("ly"))) {
            return "ADV";
        }
        if (lower.length() > 4 && (lower.endsWith("ing") || lower.endsWith("ed") || lower.endsWith("ize")
                || lower.endsWith("ise") || lower.endsWith("ify"))) {
            return "VERB";
        }
        if (lower.length() > 4 && (lower.endsWith("ous") || lower.endsWith("ful") || lower.endsWith("ive")
                || lower.endsWith("able") || lower.endsWith("ible") || lower.endsWith("less"))) {
            return "ADJ";
        }
        return "NOUN";
    }

    static String lemma(String word, String pos) {
        String lower = word.toLowerCase(Locale.ROOT);
        if (pos.equals("NOUN") && lower.length() > 3 && lower.endsWith("s")
                && !lower.endsWith("ss") && !lower.endsWith("us") && !lower.endsWith("is")) {
            return lower.endsWith("ies") ? lower.substring(0, lower.length() - 3) + "y" : lower.substring(0, lower.length() - 1);
        }
        return lower;
    }

    static List<Object> nlp(String text) {
        // Sentences end after . ! or ?
        List<List<int[]>> sentences = new ArrayList<>();
        List<int[]> current = new ArrayList<>();
        for (int[] token : tokenize(text)) {
            current.add(token);
            String t = text.substring(token[0], token[1]);
            if (t.equals(".") || t.equals("!") || t.equals("?")) {
                sentences.add(current);
                current = new ArrayList<>();
            }
        }
        if (!current.isEmpty()) {
            sentences.add(current);
        }

        List<Object> result = new ArrayList<>();
        for (List<int[]> sentence : sentences) {
            int size = sentence.size();
            String[] words = new String[size];
            String[] pos = new String[size];
            boolean start = true;
            for (int k = 0; k < size; k++) {
                words[k] = text.substring(sentence.get(k)[0], sentence.get(k)[1]);
                pos[k] = tag(words[k], start);
                start = start && pos[k].equals("PUNCT");
            }

            List<Map<String, Object>> tokens = new ArrayList<>();
            for (int k = 0; k < size; k++) {
                Map<String, Object> token = new LinkedHashMap<>();
                token.put("idx", sentence.get(k)[0]);
                token.put("text", words[k]);
                token.put("pos", pos[k]);
                token.put("lem", lemma(words[k], pos[k]));
                tokens.add(token);
            }

            // Noun chunks: runs of ADJ, NOUN and PROPN holding a noun, with a DET just before them
            int chunk = 0;
            for (int k = 0; k < size; ) {
                int end = k;
                boolean noun = false;
                while (end < size && Set.of("ADJ", "NOUN", "PROPN").contains(pos[end])) {
                    noun = noun || !pos[end].equals("ADJ");
                    end++;
                }
                if (noun) {
                    int begin = (k > 0 && pos[k - 1].equals("DET")) ? k - 1 : k;
                    for (int j = begin; j < end; j++) {
                        tokens.get(j).put("nch", chunk);
                    }
                    chunk++;
                }
                k = Math.max(end, k + 1);
            }

            // Entities: runs of PROPN
            List<Object> entities = new ArrayList<>();
            for (int k = 0; k < size; ) {
                int end = k;
                while (end < size && pos[end].equals("PROPN")) {
                    end++;
                }
                if (end > k) {
                    for (int j = k; j < end; j++) {
                        tokens.get(j).put("ent", entities.size());
                    }
                    Map<String, Object> entity = new LinkedHashMap<>();
                    entity.put("text", text.substring(sentence.get(k)[0], sentence.get(end - 1)[1]));
                    entity.put("type", "MISC");
                    entities.add(entity);
                }
                k = Math.max(end, k + 1);
            }

            Map<String, Object> s = new LinkedHashMap<>();
            s.put("tokens", tokens);
            s.put("entities", entities);
            result.add(s);
        }
        return result;
    }

    // ---------------------------------------------------------------- LLM prompts

    /** The single line after the last marker before limit. */
    static String line(String task, String marker, int limit) {
        int at = task.lastIndexOf(marker, limit);
        if (at < 0) {
            return "";
        }
        String rest = task.substring(at + marker.length());
        int nl = rest.indexOf('\n');
        return ((nl < 0) ? rest : rest.substring(0, nl)).trim();
    }

    static String line(String task, String marker) {
        return line(task, marker, task.length());
    }

    /** Everything after the last marker. */
    static String rest(String task, String marker) {
        int at = task.lastIndexOf(marker);
        return (at < 0) ? "" : task.substring(at + marker.length()).trim();
    }

    static int indexOr(String task, String marker) {
        int at = task.lastIndexOf(marker);
        return (at < 0) ? task.length() : at;
    }

    static List<String> sentences(String text) {
        List<String> list = new ArrayList<>();
        for (String line : text.split("\n")) {
            for (String sentence : line.trim().split("(?<=[.!?])\\s+")) {
                if (!sentence.isBlank()) {
                    list.add(sentence.trim());
                }
            }
        }
        return list;
    }

    /** Sentences sharing a content word with the question, at most maxWords words in all. */
    static String sharedSentences(String question, String text, int maxWords) {
        Set<String> asked = contentWords(question);
        List<String> kept = new ArrayList<>();
        int count = 0;
        for (String sentence : sentences(text)) {
            Set<String> shared = contentWords(sentence);
            shared.retainAll(asked);
            if (shared.isEmpty()) {
                continue;
            }
            String[] parts = sentence.split("\\s+");
            if (count + parts.length > maxWords) {
                if (kept.isEmpty()) {
                    kept.add(String.join(" ", Arrays.copyOf(parts, maxWords)));
                }
                break;
            }
            kept.add(sentence);
            count += parts.length;
        }
        return String.join(" ", kept);
    }

    /** The content words of the text as written, joined by spaces. */
    static String keyWords(String text) {
        List<String> kept = new ArrayList<>();
        for (String word : originalWords(text)) {
            if (!STOP.contains(word.toLowerCase(Locale.ROOT)) && !kept.contains(word)) {
                kept.add(word);
            }
        }
        return String.join(" ", kept);
    }

    /** Runs of capitalised words and numbers in the text that the question does not already hold. */
    static List<String> names(String text, String question, int max) {
        Set<String> asked = new HashSet<>(words(question));
        String clean = text.replaceAll("\\[[^\\]]*\\]", " ").replaceAll("\\S+://\\S+", " ");
        Pattern name = Pattern.compile("\\p{Lu}[\\p{L}\\p{N}'-]*(?:\\s+\\p{Lu}[\\p{L}\\p{N}'-]*)*|\\p{N}[\\p{N},./-]*\\p{N}|\\p{N}");
        List<String> found = new ArrayList<>();
        for (String sentence : sentences(clean)) {
            Matcher m = name.matcher(sentence);
            while (m.find() && found.size() < max) {
                List<String> parts = new ArrayList<>(Arrays.asList(m.group().split("\\s+")));
                // A lone capitalised word at the start of a sentence is not taken for a name
                if (m.start() == 0 && parts.size() == 1 && !Character.isDigit(parts.get(0).charAt(0))) {
                    continue;
                }
                while (!parts.isEmpty() && STOP.contains(parts.get(0).toLowerCase(Locale.ROOT))) {
                    parts.remove(0);
                }
                boolean fresh = false;
                for (String part : parts) {
                    fresh = fresh || !asked.contains(part.toLowerCase(Locale.ROOT));
                }
                String value = String.join(" ", parts);
                if (fresh && parts.size() <= 12 && !found.contains(value)) {
                    found.add(value);
                }
            }
        }
        return found;
    }

    static String run(String task) {
        String t = task.stripLeading();
        if (t.startsWith("You analyze search queries")) {
            String query = line(task, "\n\nQuery: ");
            List<Object> terms = new ArrayList<>();
            for (String word : keyWords(query).split(" ")) {
                if (word.isEmpty()) {
                    continue;
                }
                String type = Character.isDigit(word.charAt(0)) ? "number"
                        : Character.isUpperCase(word.charAt(0)) ? "entity" : "keyword";
                terms.add(Map.of("text", word, "type", type));
            }
            Map<String, Object> reply = new LinkedHashMap<>();
            reply.put("query", query);
            reply.put("terms", terms);
            return writeJson(reply);
        }
        if (t.startsWith("Fix the spelling mistakes")) {
            return line(task, "\n\nQuery: ");
        }
        if (t.startsWith("Answer the query using information")) {
            int results = indexOr(task, "\n\nSearch Results:");
            String query = line(task, "\n\nQuery: ", results);
            String context = rest(task, "\n\nSearch Results:").replaceAll("(?m)^Search result \\d+:$", "");
            String answer = sharedSentences(query, context, 80);
            return answer.isEmpty() ? "No answer" : answer;
        }
        if (t.startsWith("Ask two times the same query") || t.startsWith("You are a search expert.")
                && t.contains("Rewrite the user's query")) {
            String query = t.startsWith("Ask") ? rest(task, "The query: ") : line(task, "\nThe query: ");
            Set<String> variants = new LinkedHashSet<>();
            variants.add(keyWords(query));
            List<String> lemmas = new ArrayList<>();
            for (String word : keyWords(query).split(" ")) {
                lemmas.add(lemma(word, "NOUN"));
            }
            variants.add(String.join(" ", lemmas));
            variants.remove("");
            return writeJson(new ArrayList<>(variants));
        }
        if (t.startsWith("You are a search expert.") && t.contains("Describe the meaning of words")) {
            return line(task, "in search query: ");
        }
        if (t.startsWith("State the scope")) {
            return line(task, "\n\nQuestion: ");
        }
        if (t.startsWith("First decide whether the research question")) {
            return writeJson(List.of(line(task, "\n\nQuestion: ")));
        }
        if (t.startsWith("Write ") && t.contains(" short search queries for the question below")) {
            int findingsAt = indexOr(task, "\n\nFindings from earlier steps");
            String question = line(task, "Question: ", findingsAt);
            Set<String> variants = new LinkedHashSet<>();
            variants.add(keyWords(question));
            if (findingsAt < task.length()) {
                String findings = task.substring(task.indexOf(":\n", findingsAt) + 2);
                List<String> extra = names(findings, question, 3);
                if (!extra.isEmpty()) {
                    variants.add(keyWords(question) + " " + String.join(" ", extra));
                }
            }
            variants.remove("");
            return writeJson(new ArrayList<>(variants));
        }
        if (t.startsWith("Extract from the source only")) {
            int sourceAt = indexOr(task, "\n\nSource:\n");
            String question = line(task, "\n\nQuestion: ", sourceAt) + " " + line(task, "\n\nResearch question: ", sourceAt);
            Matcher limit = Pattern.compile("under (\\d+) words").matcher(task);
            int maxWords = limit.find() ? Integer.parseInt(limit.group(1)) : 80;
            String note = sharedSentences(question, rest(task, "\n\nSource:\n"), maxWords);
            return note.isEmpty() ? "NONE" : note;
        }
        if (t.startsWith("From the notes, give the short answers")) {
            String question = line(task, "\n\nQuestion: ", indexOr(task, "\n\nNotes:\n"));
            String relevant = sharedSentences(question, rest(task, "\n\nNotes:\n"), Integer.MAX_VALUE);
            // The answers come from the names found in note sentences that share a word with the
            // question, but disagreements is always empty here, unlike a language model, whose
            // reply depends on the notes it reads.
            return writeJson(Map.of("answers", names(relevant, question, 3), "disagreements", List.of()));
        }
        if (t.startsWith("These values were given as answers")) {
            String marker = "\n\nValues:\n";
            int valuesAt = Math.min(task.length(), indexOr(task, marker) + marker.length());
            int notesAt = task.indexOf("\nNotes:\n", valuesAt);
            String values = task.substring(valuesAt, (notesAt < 0) ? task.length() : notesAt);
            List<Object> answers = new ArrayList<>();
            for (String value : values.split("\n")) {
                Matcher m = Pattern.compile("^\\d+\\. (.*)$").matcher(value);
                if (m.matches()) {
                    answers.add(m.group(1).trim());
                }
            }
            return writeJson(Map.of("answers", answers, "disagreements", List.of()));
        }
        if (t.startsWith("Sources disagree about the answer to a question. Decide")) {
            // The verdict is fixed at selected none with an empty reason, whatever sources the
            // prompt lists, whereas a language model would pick its answer from what the prompt
            // holds.
            return writeJson(Map.of("selected", "none", "reason", ""));
        }
        if (t.startsWith("Sources disagree about the answer to a question. Find why")) {
            // Every cause analysis comes back as unknown and not clear, with no evidence and no
            // queries, whatever the prompt holds; a language model's reply would depend on the
            // prompt's content.
            return writeJson(Map.of("cause", "unknown", "clear", false, "evidence", List.of(), "queries", List.of()));
        }
        if (t.startsWith("Sources give different answers")) {
            // Grouping always yields an empty groups list in this stub, whatever answers the
            // prompt gives, where a language model would form groups from those answers.
            return writeJson(Map.of("groups", List.of()));
        }
        if (t.startsWith("The search below did not find the answer")) {
            int end = Math.min(indexOr(task, "\n\nAlready tried:\n"), indexOr(task, "\n\nFindings so far:\n"));
            String question = line(task, "\n\nQuestion: ", end);
            String rewritten = keyWords(question);
            return rewritten.isEmpty() ? question : rewritten;
        }
        if (t.startsWith("You are auditing research progress")) {
            String marker = "\n\nOpen sub-questions:\n";
            int notesAt = indexOr(task, "\n\nNotes:\n");
            int openAt = indexOr(task, marker);
            Set<String> noted = new HashSet<>(words(rest(task, "\n\nNotes:\n")));
            List<Object> covered = new ArrayList<>();
            if (openAt < notesAt) {
                for (String open : task.substring(openAt + marker.length(), notesAt).split("\n")) {
                    Set<String> asked = contentWords(open);
                    if (!asked.isEmpty() && noted.containsAll(asked)) {
                        covered.add(open.trim());
                    }
                }
            }
            Map<String, Object> reply = new LinkedHashMap<>();
            reply.put("covered", covered);
            // Only covered is worked out, from word overlap with the notes; missing,
            // contradictions, queries and subQuestions are always empty and stop is always false,
            // whatever the prompt holds, unlike a language model reading it.
            reply.put("missing", List.of());
            reply.put("contradictions", List.of());
            reply.put("queries", List.of());
            reply.put("subQuestions", List.of());
            reply.put("stop", false);
            return writeJson(reply);
        }
        if (t.startsWith("Write a report answering")) {
            return rest(task, "\n\nNotes:\n");
        }
        if (t.startsWith("Check the draft report")) {
            return rest(task, "\n\nDraft:\n");
        }
        if (t.startsWith("Translate each text of the JSON array")) {
            String texts = rest(task, "\n\nTexts:\n");
            try {
                return writeJson(new JsonReader(texts).read());
            } catch (BadRequest e) {
                return texts;
            }
        }
        if (t.startsWith("Translate the text below")) {
            return rest(task, "\n\nText:\n");
        }
        // Unknown prompt: echo its last section
        Matcher m = Pattern.compile("\n\n[\\p{L}][^\n:]{0,40}:[ \n]").matcher(task);
        int end = -1;
        while (m.find()) {
            end = m.end();
        }
        return (end < 0) ? task.trim() : task.substring(end).trim();
    }

    // ---------------------------------------------------------------- JSON

    /** Objects become LinkedHashMap, arrays ArrayList, numbers BigDecimal, null the JSON_NULL marker. */
    static final Object JSON_NULL = new Object();

    static final class JsonReader {
        final String s;
        int i;

        JsonReader(String s) {
            this.s = s;
        }

        Object read() {
            Object value = value();
            space();
            if (i < s.length()) {
                throw error("unexpected text after the value");
            }
            return value;
        }

        BadRequest error(String message) {
            return new BadRequest("bad JSON at " + i + ": " + message);
        }

        void space() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        Object value() {
            space();
            if (i >= s.length()) {
                throw error("unexpected end");
            }
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                space();
                if (i < s.length() && s.charAt(i) == '}') {
                    i++;
                    return map;
                }
                while (true) {
                    space();
                    if (i >= s.length() || s.charAt(i) != '"') {
                        throw error("a key is expected");
                    }
                    String key = string();
                    space();
                    expect(':');
                    map.put(key, value());
                    space();
                    if (i < s.length() && s.charAt(i) == ',') {
                        i++;
                    } else {
                        expect('}');
                        return map;
                    }
                }
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                space();
                if (i < s.length() && s.charAt(i) == ']') {
                    i++;
                    return list;
                }
                while (true) {
                    list.add(value());
                    space();
                    if (i < s.length() && s.charAt(i) == ',') {
                        i++;
                    } else {
                        expect(']');
                        return list;
                    }
                }
            }
            if (c == '"') {
                return string();
            }
            if (s.startsWith("true", i)) {
                i += 4;
                return Boolean.TRUE;
            }
            if (s.startsWith("false", i)) {
                i += 5;
                return Boolean.FALSE;
            }
            if (s.startsWith("null", i)) {
                i += 4;
                return JSON_NULL;
            }
            Matcher m = Pattern.compile("-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?").matcher(s).region(i, s.length());
            if (m.lookingAt()) {
                i = m.end();
                return new BigDecimal(m.group());
            }
            throw error("unexpected character '" + c + "'");
        }

        void expect(char c) {
            if (i >= s.length() || s.charAt(i) != c) {
                throw error("'" + c + "' is expected");
            }
            i++;
        }

        String string() {
            StringBuilder sb = new StringBuilder();
            i++;
            while (true) {
                if (i >= s.length()) {
                    throw error("unterminated string");
                }
                char c = s.charAt(i++);
                if (c == '"') {
                    return sb.toString();
                }
                if (c < 0x20) {
                    throw error("control character in string");
                }
                if (c != '\\') {
                    sb.append(c);
                    continue;
                }
                if (i >= s.length()) {
                    throw error("unterminated escape");
                }
                char e = s.charAt(i++);
                switch (e) {
                    case '"': case '\\': case '/': sb.append(e); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'u':
                        if (i + 4 > s.length() || !s.substring(i, i + 4).matches("[0-9a-fA-F]{4}")) {
                            throw error("bad \\u escape");
                        }
                        sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        i += 4;
                        break;
                    default: throw error("bad escape \\" + e);
                }
            }
        }
    }

    static String writeJson(Object value) {
        StringBuilder sb = new StringBuilder();
        write(value, sb);
        return sb.toString();
    }

    static void write(Object value, StringBuilder sb) {
        if (value == null || value == JSON_NULL) {
            sb.append("null");
        } else if (value instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                write(String.valueOf(e.getKey()), sb);
                sb.append(':');
                write(e.getValue(), sb);
            }
            sb.append('}');
        } else if (value instanceof List) {
            sb.append('[');
            boolean first = true;
            for (Object item : (List<?>) value) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                write(item, sb);
            }
            sb.append(']');
        } else if (value instanceof String) {
            String s = (String) value;
            sb.append('"');
            for (int k = 0; k < s.length(); k++) {
                char c = s.charAt(k);
                switch (c) {
                    case '"': sb.append("\\\""); break;
                    case '\\': sb.append("\\\\"); break;
                    case '\n': sb.append("\\n"); break;
                    case '\r': sb.append("\\r"); break;
                    case '\t': sb.append("\\t"); break;
                    default:
                        if (c < 0x20) {
                            sb.append(String.format("\\u%04x", (int) c));
                        } else {
                            sb.append(c);
                        }
                }
            }
            sb.append('"');
        } else if (value instanceof Double) {
            // Always with a decimal point, as the library reads scores as BigDecimal, and never -0.000000
            double d = (Double) value;
            sb.append(String.format(Locale.ROOT, "%.6f", (Math.abs(d) < 5e-7) ? 0.0 : d));
        } else {
            // Integers, BigDecimal read from a request, and booleans
            sb.append(value);
        }
    }
}
