/*
 * Runs every endpoint of the search service over HTTP on a random port against data that one setup
 * step writes. The class-wide test lifecycle lets the non-static setup and teardown use the
 * injected services. Setup creates three clients, five product documents and a type-ahead
 * collection, and teardown removes them by the run prefix. Each test calls the get and post
 * helpers, which assert the HTTP status and return the JSON body as a map. The deep tests poll
 * with finished until a run ends. The branch test changes the shared main client for a while and
 * restores it in a finally block.
 */
package com.obtera.sandi.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obtera.sandi.base.model.Client;
import com.obtera.sandi.base.model.Collection;
import com.obtera.sandi.base.model.TextChunk;
import com.obtera.sandi.base.service.ClientService;
import com.obtera.sandi.base.service.CollectionService;
import com.obtera.sandi.base.service.SynonymService;
import com.obtera.sandi.base.service.TextEmbeddingService;
import com.obtera.sandi.base.service.solr.SolrService;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.common.SolrInputDocument;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.TestPropertySource;

/**
 * Runs the Search API's jobs over HTTP against the real Solr launcher (stubs/solr-start.sh) and the
 * model services stand-in (stubs/model-services/ModelServices.java). The test data is what the
 * Index API would have left: a client saved with the library's ClientService, documents shaped
 * like the Index API's (chunk children with vectors from the library's TextEmbeddingService) and a
 * type-ahead collection filled like the type-ahead indexer's.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@TestPropertySource(locations = "classpath:search-test.properties")
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SearchApiTest {

	/** Prefix of every client, collection and synonym set name of this run. */
	private static final String RUN = "srch" + System.currentTimeMillis() % 1000000;
	/**
	 * Derived from RUN, so runs never share a document collection.
	 */
	private static final String COLLECTION = RUN + "_docs";
	/**
	 * The type-ahead test finds these suggestions without naming any collection, so the service
	 * derives this name from the client's collection.
	 */
	private static final String TYPEAHEAD = "_ta_" + COLLECTION;
	/**
	 * Inactive client, used by the checks that expect "Client is inactive" or "Client not found or
	 * inactive".
	 */
	private static final String INACTIVE = RUN + "off";
	/**
	 * The translate test expects calls through this client's language model address to fail for
	 * both word texts.
	 */
	private static final String LLM_DOWN = RUN + "down";

	@Autowired
	private TestRestTemplate rest;
	@Autowired
	private ClientService clientService;
	@Autowired
	private CollectionService collectionService;
	@Autowired
	private SynonymService synonymService;
	@Autowired
	private TextEmbeddingService textEmbeddingService;
	@Autowired
	private SolrService solrService;
	/**
	 * Address of the model services; the branch test forwards every prompt it does not answer
	 * itself to it.
	 */
	@Value("${sandi.service.llm.url}")
	private String llmUrl;

	/**
	 * Uploads the synonym set before saving the client that names it. The client object is then
	 * passed to document() for the embeddings.
	 */
	@BeforeAll
	void indexShop() throws Exception {
		// With synonyms on, the options test expects a legacy query for "laptop sleeve" to reach
		// _text_high:notebook.
		synonymService.uploadSynonyms(RUN + "syn", "example.txt", "en");
		Client client = new Client(RUN, "Test Shop", COLLECTION);
		client.setSynonyms(new String[] { RUN + "syn" });
		// These three field lists match how document() fills _text_high, _text_low and
		// _text_content.
		client.setFieldsHigh(new String[] { "title" });
		client.setFieldsLow(new String[] { "summary" });
		client.setFieldsContent(new String[] { "body" });
		clientService.saveClient(client, "_documents");
		Client inactive = new Client(INACTIVE, "Closed Shop", COLLECTION);
		inactive.setActive(false);
		clientService.saveClient(inactive);
		Client llmDown = new Client(LLM_DOWN, "Shop whose LLM service is down", COLLECTION);
		llmDown.setLlmServiceUrl("http://127.0.0.1:9");
		clientService.saveClient(llmDown);

		SolrClient solr = solrService.getSolrClient();
		// Categories here are computers (p1, p2), tv (p3), accessories (p7) and audio (p8). That
		// is why grouping by category gives 4 groups and a facet over the battery documents counts
		// computers 2.
		solr.add(COLLECTION, List.of(
				document(client, "p1", "Acme Ultrabook 14 laptop", "Light 14 inch laptop with long battery life",
						"The Acme Ultrabook 14 is a thin and light laptop for travel. It weighs 1.2 kg and its battery lasts 15 hours.",
						"computers", 999),
				document(client, "p2", "Acme Gamer 17 laptop", "Powerful 17 inch gaming laptop",
						"The Acme Gamer 17 is a gaming laptop with a fast graphics card and a 17 inch screen. The battery lasts 5 hours.",
						"computers", 1899),
				document(client, "p3", "Acme Vision 55 television", "55 inch 4K smart TV",
						"The Acme Vision 55 is a 4K television with a 55 inch screen and built in streaming apps.", "tv", 649),
				document(client, "p7", "Acme Notebook sleeve", "Padded sleeve for 13 and 14 inch notebooks",
						"A padded sleeve that protects a notebook computer from scratches on the way to work.", "accessories", 29),
				document(client, "p8", "Acme Studio headphones", "Wireless noise cancelling headphones",
						"The Acme Studio headphones cancel outside noise and play music for 30 hours. They fold flat for travel.",
						"audio", 199)));
		// Solr shows added documents to searches only after a commit.
		solr.commit(COLLECTION);

		collectionService.createCollection(new Collection(TYPEAHEAD, "_typeahead"));
		// The type-ahead indexer stores the word n-grams of the titles, from every word on.
		for (String suggestion : List.of("acme vision 55", "vision 55", "acme vision 55 television", "vision 55 television",
				"acme ultrabook 14", "ultrabook 14")) {
			// Each suggestion is its own _id, with a count and the owning client id.
			SolrInputDocument entry = new SolrInputDocument();
			entry.setField("_id", suggestion);
			entry.setField("count", 2L);
			entry.setField("clientId", RUN);
			solr.add(TYPEAHEAD, entry);
		}
		solr.commit(TYPEAHEAD);
	}

	/**
	 * The slow client is removed by its own test, so only these three are deleted here.
	 */
	@AfterAll
	void removeShop() throws Exception {
		for (String clientId : List.of(RUN, INACTIVE, LLM_DOWN)) {
			clientService.deleteClient(clientId);
		}
		collectionService.deleteCollection(COLLECTION);
		collectionService.deleteCollection(TYPEAHEAD);
		synonymService.deleteSynonyms(RUN + "syn");
	}

	@Test
	void health() {
		ResponseEntity<String> response = rest.getForEntity("/health", String.class);
		assertEquals(200, response.getStatusCode().value());
		assertTrue(response.getBody().startsWith("SANDI-Solr Search API"));
	}

	@Test
	void vectorSearchIsTheDefault() {
		// No type is given, and all five documents come back with the default page size of 10 and
		// a maximum of 1000.
		Map<String, Object> res = get("/search?requestId=v1&clientId={c}&searchQuery={q}&resultFields=id,score", 200, RUN,
				"light laptop for travel");
		assertEquals("SUCCESS", res.get("status"));
		assertEquals("p1", id(res, 0));
		assertEquals(5, res.get("foundResults"));
		assertEquals(10, res.get("pageSize"));
		assertEquals(1000, res.get("maxResults"));
	}

	@Test
	void everyTypeAndPrecisionFindsTheBestMatchFirst() {
		// Six combinations of search type and precision.
		for (String type : List.of("vector", "legacy", "hybrid")) {
			for (String precision : List.of("low", "high")) {
				Map<String, Object> res = get("/search?requestId=t1&clientId={c}&searchQuery={q}&type={t}&precision={p}&resultFields=id",
						200, RUN, "laptop battery", type, precision);
				assertEquals("p1", id(res, 0), type + " " + precision);
				if ("high".equals(precision)) {
					// High precision keeps only the documents that hold every keyword.
					assertEquals(List.of("p1", "p2"), ids(res), type);
				}
			}
		}
	}

	@Test
	void postSearchFiltersSortsAndPages() {
		// The filter keeps p1, p2 and p3, so 3 are found. Sorting by price descending gives p2
		// (1899), p1 (999) and p3 (649), and page 2 of size 2 starts at 2 and holds only p3.
		Map<String, Object> body = Map.of("requestId", "p1", "clientId", RUN, "searchQuery", "acme",
				"filterQuery", "category_s:(computers OR tv)", "sortFields", "price_i desc", "resultFields", "id,price_i",
				"pageSize", 2, "pageNumber", 2);
		Map<String, Object> res = post("/search", body, "p1", 200);
		assertEquals(3, res.get("foundResults"));
		assertEquals(2, res.get("start"));
		assertEquals(List.of("p3"), ids(res));
	}

	@Test
	@SuppressWarnings("unchecked")
	void groupsFacetsAndHighlights() {
		Map<String, Object> grouped = get("/search?requestId=g1&clientId={c}&searchQuery=acme&groupFields=category_s&resultFields=id",
				200, RUN);
		assertEquals(4, ((Map<String, Object>) results(grouped).get(0)).get("ngroups"));

		// The facet count of 2 comes from p1 and p2, the two bodies that mention battery.
		// Highlighting wraps the matched term in em tags.
		Map<String, Object> res = get("/search?requestId=f1&clientId={c}&searchQuery=battery&facetFields=category_s&highlightFields=body&resultFields=id",
				200, RUN);
		Map<String, Object> facet = (Map<String, Object>) ((Map<String, Object>) res.get("facets")).get("category_s");
		assertTrue(facet.get("buckets").toString().contains("{val=computers, count=2}"), facet.toString());
		Map<String, Object> highlight = (Map<String, Object>) ((Map<String, Object>) results(res).get(0)).get("_highlight");
		assertTrue(highlight.get("body").toString().contains("<em>battery</em>"), highlight.toString());
	}

	@Test
	void customQuery() {
		// A custom query replaces searchQuery; category_s:tv matches only p3.
		Map<String, Object> res = get("/search?requestId=q1&clientId={c}&query=category_s:tv", 200, RUN);
		assertEquals(1, res.get("foundResults"));
		assertEquals("p3", id(res, 0));
	}

	@Test
	void optionsUseTheModelServices() {
		// The same legacy query with debug on is run without and with synonyms; only the second
		// shows the expanded notebook term.
		Map<String, Object> plain = post("/search", Map.of("requestId", "o1", "clientId", RUN, "searchQuery", "laptop sleeve",
				"type", "legacy", "debug", true), null, 200);
		Map<String, Object> synonyms = post("/search", Map.of("requestId", "o2", "clientId", RUN, "searchQuery", "laptop sleeve",
				"type", "legacy", "debug", true, "synonyms", true), null, 200);
		assertFalse(plain.get("debug").toString().contains("_text_high:notebook"));
		assertTrue(synonyms.get("debug").toString().contains("_text_high:notebook"), synonyms.get("debug").toString());

		// rscore is requested as a result field and must be present after reranking.
		Map<String, Object> reranked = get("/search?requestId=o3&clientId={c}&searchQuery={q}&rerank=true&resultFields=id,rscore",
				200, RUN, "noise cancelling headphones");
		assertEquals("p8", id(reranked, 0));
		assertNotNull(((Map<?, ?>) results(reranked).get(0)).get("rscore"));

		// The answer is expected to quote p1's body, where the battery lasts 15 hours.
		Map<String, Object> rag = get("/search?requestId=o4&clientId={c}&searchQuery={q}&rag=true", 200, RUN,
				"how long does the ultrabook battery last");
		assertTrue(String.valueOf(rag.get("ragAnswer")).contains("15 hours"), String.valueOf(rag.get("ragAnswer")));

		// The stand-in's spell check and expansion give the query back, so only the calls are seen to work.
		Map<String, Object> extras = get("/search?requestId=o5&clientId={c}&searchQuery={q}&dym=true&expand=true&resultFields=id",
				200, RUN, "laptop battery");
		assertEquals("p1", id(extras, 0));
		assertNull(extras.get("dymQuery"));
	}

	@Test
	void cancel() {
		Map<String, Object> cancel = Map.of("requestId", "c1", "clientId", RUN);
		// The cancel is rejected with 404, yet the following search under c1 still comes back as
		// CANCELLED.
		assertEquals("Nothing running under this request id", post("/search/cancel", cancel, null, 404).get("message"));
		// The cancel is remembered, so a search that starts later under that request id is cancelled.
		assertEquals("CANCELLED", get("/search?requestId=c1&clientId={c}&searchQuery=laptop", 200, RUN).get("status"));

		assertEquals("RequestId is required", post("/search/cancel", Map.of("requestId", " ", "clientId", RUN), null, 400).get("message"));
		assertEquals("X-Request-Id does not match requestId", post("/search/cancel", cancel, "c2", 400).get("message"));
	}

	@Test
	@SuppressWarnings("unchecked")
	void deepSearchRunsToItsReport() throws Exception {
		// A deep search answers 202 at once with a deepId that the status endpoint is then polled
		// with.
		Map<String, Object> started = get("/search?requestId=d1&clientId={c}&searchQuery={q}&deep=true", 202, RUN,
				"How long does the Acme Ultrabook battery last");
		assertEquals("SCHEDULED", started.get("status"));
		Map<String, Object> done = finished("d1", (String) deep(started).get("deepId"));
		assertEquals("COMPLETED", done.get("status"), String.valueOf(done.get("message")));
		Map<String, Object> progress = deep(done);
		assertEquals("DONE", progress.get("stage"));
		List<Map<String, Object>> subQuestions = (List<Map<String, Object>>) progress.get("subQuestions");
		// The plan here keeps the question itself as its first step.
		assertEquals("How long does the Acme Ultrabook battery last", subQuestions.get(0).get("text"));
		assertTrue((Integer) progress.get("notes") > 0);
		// The report is written from the notes, which cite the indexed documents by their markers.
		String report = (String) done.get("ragAnswer");
		// The source's documentId is the stored _id, the client id and product id joined by a
		// slash, and the report must cite its marker in brackets.
		Map<String, Object> ultrabook = ((List<Map<String, Object>>) progress.get("sources")).stream()
				.filter(source -> (RUN + "/p1").equals(source.get("documentId"))).findFirst().orElseThrow();
		assertTrue(ultrabook.get("text").toString().contains("battery lasts 15 hours"), ultrabook.toString());
		assertTrue(report.contains("[" + ultrabook.get("marker") + "]") && report.contains("battery lasts 15 hours"), report);
	}

	/**
	 * A step built on the answers of an earlier one branches into a question for each answer, and
	 * the run is complete once its branches are done.
	 */
	@Test
	@SuppressWarnings("unchecked")
	void deepSearchBranchesADependentStep() throws Exception {
		// The planner splits the question in two; every other prompt goes on to the stand-in.
		HttpServer llm = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Listens on a free loopback port. The prompt for the planner gets a fixed two-step plan
		// whose second step refers to [1], so it depends on the first step's answers.
		llm.createContext("/run", exchange -> {
			String task = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String reply = task.contains("First decide whether the research question")
					? "{\"result\":\"[\\\"Which Acme laptops have a battery\\\", \\\"How many hours does the [1] battery last\\\"]\"}"
					: rest.postForObject(llmUrl + "/run", new HttpEntity<>(task, json()), String.class);
			byte[] body = reply.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		llm.start();
		// This changes the client every other test uses. The finally block puts back a null
		// address and stops the server, so later tests reach the usual model services again.
		Client shop = clientService.getClient(RUN);
		shop.setLlmServiceUrl("http://127.0.0.1:" + llm.getAddress().getPort());
		try {
			clientService.saveClient(shop);
			Map<String, Object> started = get("/search?requestId=d6&clientId={c}&searchQuery={q}&deep=true", 202,
					RUN, "How many hours does the battery of each Acme laptop last");
			Map<String, Object> done = finished("d6", (String) deep(started).get("deepId"));
			List<Map<String, Object>> steps = (List<Map<String, Object>>) deep(done).get("subQuestions");
			// Index 1 is the step that refers to [1]; it must have been split into branches, one
			// per earlier answer.
			assertFalse(((List<?>) steps.get(1).get("branches")).isEmpty(), steps.toString());
			assertEquals("COMPLETED", done.get("status"), String.valueOf(done.get("message")));
		} finally {
			shop.setLlmServiceUrl(null);
			clientService.saveClient(shop);
			llm.stop(0);
		}
	}

	@Test
	void deepSearchCancelAndErrors() throws Exception {
		// Deep search is refused past the first page.
		assertEquals("Deep search runs on the first page only",
				get("/search?requestId=d2&clientId={c}&searchQuery=laptop&deep=true&pageNumber=2", 400, RUN).get("message"));
		// An unknown deepId gives 404.
		assertEquals("Deep search not found or expired", get("/search/deep?requestId=d2&deepId=1", 404).get("message"));
		// A cancel that came first keeps the deep search from starting.
		post("/search/cancel", Map.of("requestId", "d3", "clientId", RUN), null, 404);
		assertEquals("CANCELLED", get("/search?requestId=d3&clientId={c}&searchQuery=laptop&deep=true", 200, RUN).get("status"));

		// A client whose language model never answers holds the run in its first model call.
		Client slow = new Client(RUN + "slow", "Shop whose LLM service hangs", COLLECTION);
		// This socket accepts a single connection and never replies, so the run stays inside its
		// first model call.
		try (ServerSocket llm = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			slow.setLlmServiceUrl("http://127.0.0.1:" + llm.getLocalPort());
			clientService.saveClient(slow);
			String deepId = (String) deep(get("/search?requestId=d4&clientId={c}&searchQuery=laptop&deep=true", 202,
					slow.getClientId())).get("deepId");
			// Makes accept give up after 30 seconds instead of blocking forever if the run never
			// calls.
			llm.setSoTimeout(30000);
			// Once the call is accepted, the run is known to be waiting in the model call.
			try (Socket call = llm.accept()) {
				// The deepId is looked up together with its request id, so the same id under d5 is
				// not found.
				assertEquals("Deep search not found or expired",
						get("/search/deep?requestId=d5&deepId={d}", 404, deepId).get("message"));
				// Cancelling matches the client as well: the right request id with the main client
				// finds nothing.
				assertEquals("Nothing running under this request id",
						post("/search/cancel", Map.of("requestId", "d4", "clientId", RUN), null, 404).get("message"));
				// The message counts plain searches and deep searches separately; here only the
				// one deep run is cancelled.
				assertEquals("Cancelled 0 search(es) and 1 deep search(es)",
						post("/search/cancel", Map.of("requestId", "d4", "clientId", slow.getClientId()), null, 200).get("message"));
				// The blocked call is not interrupted: the stage is still CLARIFYING, with
				// cancelling set.
				Map<String, Object> cancelling = deep(get("/search/deep?requestId=d4&deepId={d}", 200, deepId));
				assertEquals("CLARIFYING", cancelling.get("stage"));
				assertEquals(true, cancelling.get("cancelling"));
				// Closing the socket makes the waiting call fail, so the run can notice the
				// cancel.
				llm.close();
			}
			// The model call fails once the socket closes, and the run stops before planning.
			Map<String, Object> cancelled = finished("d4", deepId);
			assertEquals("CANCELLED", cancelled.get("status"));
			assertEquals("Deep search " + deepId + " was cancelled", cancelled.get("message"));
			// The run stopped before planning, so it has no steps.
			assertEquals(List.of(), deep(cancelled).get("subQuestions"));
			// After the run ends, a second cancel finds nothing.
			post("/search/cancel", Map.of("requestId", "d4", "clientId", slow.getClientId()), null, 404);
		} finally {
			clientService.deleteClient(slow.getClientId());
		}
	}

	@Test
	void typeAhead() {
		// Matching is case-insensitive from the start of a suggestion. "Acme vis" matches the two
		// entries that begin with "acme vision", but not "vision 55".
		Map<String, Object> res = get("/typeahead?requestId=a1&clientId={c}&query={q}", 200, RUN, "Acme vis");
		assertEquals(List.of("acme vision 55", "acme vision 55 television"), res.get("results"));
		// Naming the document collection explicitly gives the same kind of match for "acme ultra".
		res = get("/typeahead?requestId=a2&clientId={c}&searchCollections={s}&query={q}", 200, RUN, COLLECTION, "acme ultra");
		assertEquals(List.of("acme ultrabook 14"), res.get("results"));
		assertEquals("Client is inactive", get("/typeahead?requestId=a3&clientId={c}&query=acme", 400, INACTIVE).get("message"));
	}

	@Test
	void translate() {
		List<String> texts = List.of("Light laptop for travel", "Wireless headphones", "2024");
		// These model services hand each text back unchanged, so success shows as equal texts and
		// an empty failed list.
		Map<String, Object> batch = post("/translate", translation(RUN, "de", texts), null, 200);
		assertEquals("SUCCESS", batch.get("status"));
		assertEquals(texts, batch.get("texts"));
		assertEquals(List.of(), batch.get("failed"));
		Map<String, Object> single = post("/translate", translation(RUN, "fr", List.of("Dash camera")), null, 200);
		assertEquals(List.of("Dash camera"), single.get("texts"));

		// Texts the language model could not translate are listed and given back as they were.
		Map<String, Object> failed = post("/translate", translation(LLM_DOWN, "it", texts), null, 200);
		assertEquals(List.of(0, 1), failed.get("failed"));
		assertEquals("2 texts could not be translated", failed.get("message"));
		assertEquals(texts, failed.get("texts"));

		// Requests with a language outside the listed six are rejected with 400.
		assertEquals("Languages must be one of [en, ru, fr, de, it, es]",
				post("/translate", translation(RUN, "ja", texts), null, 400).get("message"));
		assertEquals("Client not found or inactive", post("/translate", translation(INACTIVE, "de", texts), null, 400).get("message"));
	}

	@Test
	void searchRequestChecks() {
		assertEquals("RequestId is required", get("/search?requestId=&clientId={c}&searchQuery=laptop", 400, RUN).get("message"));
		assertEquals("X-Request-Id does not match requestId",
				post("/search", Map.of("requestId", "e1", "clientId", RUN, "searchQuery", "laptop"), "e0", 400).get("message"));
		assertEquals("Client not found", get("/search?requestId=e2&clientId={c}&searchQuery=laptop", 400, RUN + "none").get("message"));
		assertEquals("Client is inactive", get("/search?requestId=e3&clientId={c}&searchQuery=laptop", 400, INACTIVE).get("message"));
		assertEquals("Invalid page size", get("/search?requestId=e4&clientId={c}&pageSize=-1", 400, RUN).get("message"));
		assertEquals("Invalid page number", get("/search?requestId=e5&clientId={c}&pageNumber=0", 400, RUN).get("message"));
		// Page 101 of size 10 would start at 1000, which is past the maximum of 1000 results. It
		// gives 200 with a message and an empty list.
		Map<String, Object> past = get("/search?requestId=e6&clientId={c}&pageNumber=101&pageSize=10", 200, RUN);
		assertEquals("Results beyond 1000 are not returned", past.get("message"));
		assertEquals(List.of(), past.get("results"));
		// Page sizes above the limit are lowered to it.
		assertEquals(100, get("/search?requestId=e7&clientId={c}&pageSize=500&resultFields=id", 200, RUN).get("pageSize"));
	}

	// A document as the Index API stores it: internal fields, texts by weight and chunk children.
	private SolrInputDocument document(Client client, String id, String title, String summary, String body,
			String category, int price) throws Exception {
		// The stored _id is the client id and the product id joined by a slash, and the deep test
		// looks sources up by it.
		SolrInputDocument doc = new SolrInputDocument();
		doc.setField("_id", client.getClientId() + "/" + id);
		doc.setField("id", id);
		doc.setField("_clientId", client.getClientId());
		// A name-based UUID of the body bytes, so the same body always gives the same value.
		// getBytes uses the platform charset.
		doc.setField("_uuid", UUID.nameUUIDFromBytes(body.getBytes()).toString());
		doc.setField("title", title);
		doc.setField("summary", summary);
		doc.setField("body", body);
		doc.setField("category_s", category);
		doc.setField("price_i", price);
		// The title goes between the same marker characters on both sides; the low and content
		// fields take the summary and all three texts.
		doc.setField("_text_high", "\u02a1\u02a1 " + title + " \u02a1\u02a1");
		doc.setField("_text_low", summary);
		doc.setField("_text_content", List.of(summary, title, body));
		List<TextChunk> chunks = new ArrayList<>();
		// Title, summary and body are split into chunks separately. Every chunk is then embedded
		// with one header built from the title and summary.
		for (String text : List.of(title, summary, body)) {
			chunks.addAll(textEmbeddingService.breakTextInChunks(text));
		}
		List<SolrInputDocument> children = new ArrayList<>();
		String header = textEmbeddingService.getContextHeader(List.of(title), List.of(summary));
		for (Map<String, Object> embedding : textEmbeddingService.getContentEmbeddings(client, chunks, header)) {
			SolrInputDocument child = new SolrInputDocument();
			child.setField("_emb", embedding.get("_emb"));
			child.setField("_text", embedding.get("_text"));
			children.add(child);
		}
		// Each chunk's vector and text become a nested child document under _embs.
		doc.setField("_embs", children);
		return doc;
	}

	private static HttpHeaders json() {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		return headers;
	}

	/**
	 * Every translation request uses request id "tr" and English as the source language.
	 */
	private static Map<String, Object> translation(String clientId, String to, List<String> texts) {
		return Map.of("requestId", "tr", "clientId", clientId, "from", "en", "to", to, "texts", texts);
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> get(String url, int status, Object... values) {
		// The values fill the {placeholders} of the URL in order. The status check shows the body
		// when it fails.
		ResponseEntity<Map> response = rest.getForEntity(url, Map.class, values);
		assertEquals(status, response.getStatusCode().value(), String.valueOf(response.getBody()));
		return response.getBody();
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> post(String url, Map<String, Object> body, String headerRequestId, int status) {
		HttpHeaders headers = new HttpHeaders();
		// The header is sent only when given, so tests can check both a missing and a mismatched
		// X-Request-Id.
		if (headerRequestId != null) {
			headers.set("X-Request-Id", headerRequestId);
		}
		ResponseEntity<Map> response = rest.postForEntity(url, new HttpEntity<>(new HashMap<>(body), headers), Map.class);
		assertEquals(status, response.getStatusCode().value(), String.valueOf(response.getBody()));
		return response.getBody();
	}

	// Polls a deep search until it has finished.
	private Map<String, Object> finished(String requestId, String deepId) throws InterruptedException {
		// At most 300 polls 100 ms apart, so about 30 seconds plus request time. The first status
		// other than SCHEDULED or RUNNING ends the wait.
		for (int i = 0; i < 300; i++) {
			Map<String, Object> res = get("/search/deep?requestId={r}&deepId={d}", 200, requestId, deepId);
			if (!List.of("SCHEDULED", "RUNNING").contains(res.get("status"))) {
				return res;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("Deep search " + deepId + " did not finish");
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> deep(Map<String, Object> response) {
		return (Map<String, Object>) response.get("deep");
	}

	private static List<?> results(Map<String, Object> response) {
		return (List<?>) response.get("results");
	}

	private static String id(Map<String, Object> response, int index) {
		// Reads the id field of the result at the given position; ids below collects them all in
		// result order.
		return (String) ((Map<?, ?>) results(response).get(index)).get("id");
	}

	private static List<String> ids(Map<String, Object> response) {
		List<String> ids = new ArrayList<>();
		for (Object result : results(response)) {
			ids.add((String) ((Map<?, ?>) result).get("id"));
		}
		return ids;
	}
}
