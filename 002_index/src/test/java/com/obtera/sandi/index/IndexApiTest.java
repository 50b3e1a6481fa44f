/*
 * Exercises the Index API end to end. Each test posts JSON through call and then checks either the
 * API's answers or the stored documents, read straight from Solr through SolrService. Indexed
 * documents land in _documents under the id client/docId, and their chunks share that id as
 * _root_. The children and count helpers query that layout, and the delete test relies on it to
 * tell one client's blocks from another's.
 */
package com.obtera.sandi.index;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.http.HttpMethod.DELETE;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.POST;
import static org.springframework.http.HttpMethod.PUT;
import static org.springframework.http.HttpStatus.BAD_REQUEST;
import static org.springframework.http.HttpStatus.NOT_FOUND;
import static org.springframework.http.HttpStatus.OK;

import com.obtera.sandi.base.service.solr.SolrService;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrDocument;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.util.FileSystemUtils;

/**
 * Runs the Index API's admin, /index and /delete jobs through its controllers against the real
 * Solr launcher (stubs/solr-start.sh) and the model services stand-in
 * (stubs/model-services/ModelServices.java).
 */
class IndexApiTest extends ApiTestBase {

	/** Prefix of every client, collection, configuration and synonym set name of this run. */
	private static final String RUN = "idx" + System.currentTimeMillis() % 1000000;

	/**
	 * Used only to read the index directly, so the checks do not depend on the API reporting its
	 * own results.
	 */
	@Autowired
	private SolrService solrService;

	/**
	 * The configsets are read from a copy that also holds one named for this run, to upload.
	 */
	@DynamicPropertySource
	static void collectionsDirectory(DynamicPropertyRegistry registry) throws IOException {
		// RUN differs between runs, so each run gets a fresh copy under target.
		Path dir = Path.of("target", RUN + "-collections");
		FileSystemUtils.copyRecursively(Path.of("../conf/collections"), dir);
		// Copying _typeahead under the name RUN_conf gives configurations() a configset of that
		// name to upload. The property is registered before the context starts, so the application
		// reads this copy.
		FileSystemUtils.copyRecursively(Path.of("../conf/collections/_typeahead"), dir.resolve(RUN + "_conf"));
		registry.add("sandi.collections.directory", dir::toString);
	}

	@Test
	void clients() throws Exception {
		String id = RUN + "c";
		String collection = RUN + "_cc";
		assertEquals("SUCCESS", field(call(POST, "/admin/clients?requestId=r", client(id), OK), "status"));
		// The parsed list prints its maps as key=value, so the clientId=<id> text finds the client
		// in the list.
		assertTrue(call(GET, "/admin/clients?requestId=r", null, OK).toString().contains("clientId=" + id));
		// A client saved without a collection is reported on _documents.
		assertEquals("_documents", field(call(GET, "/admin/clients/" + id + "?requestId=r", null, OK), "collection"));
		// createCollection makes the API create the client's own collection from the _documents
		// configset, which the collection list must then hold.
		call(POST, "/admin/clients?requestId=r", client(id + "2", "collection", collection,
				"configuration", "_documents", "createCollection", true), OK);
		assertTrue(((List<?>) call(GET, "/admin/collections?requestId=r", null, OK)).contains(collection));
		call(DELETE, "/admin/clients/" + id + "?requestId=r", null, OK);
		// After the delete the same lookup answers 404.
		call(GET, "/admin/clients/" + id + "?requestId=r", null, NOT_FOUND);

		// A blank requestId is rejected with 400.
		call(GET, "/admin/clients?requestId= ", null, BAD_REQUEST);
		// The hyphen in bad-id is expected to give this message.
		assertEquals("ClientId has invalid characters",
				field(call(POST, "/admin/clients?requestId=r", client("bad-id"), BAD_REQUEST), "message"));

		// The second client and the collection it created are removed separately, the collection
		// through the collections endpoint.
		call(DELETE, "/admin/clients/" + id + "2?requestId=r", null, OK);
		call(DELETE, "/admin/collections/" + collection + "?requestId=r", null, OK);
	}

	@Test
	void collections() throws Exception {
		String name = RUN + "_coll";
		String path = "/admin/collections/" + name + "?requestId=r";
		call(POST, "/admin/collections?requestId=r", Map.of("name", name, "configuration", "_documents"), OK);
		assertEquals("_documents", field(call(GET, path, null, OK), "configuration"));
		// The same configuration with no name in the body is accepted, while a body name other
		// than the path name gives 400.
		call(PUT, path, Map.of("configuration", "_documents"), OK);
		assertEquals("Collection name is not matching",
				field(call(PUT, path, Map.of("name", "other", "configuration", "_documents"), BAD_REQUEST), "message"));
		call(DELETE, path, null, OK);
		// A second delete of the same name gives 404, which shows the first one removed it.
		call(DELETE, path, null, NOT_FOUND);
	}

	@Test
	void configurations() throws Exception {
		String name = RUN + "_conf";
		// Sent with no body; the configset comes from the RUN_conf directory copied in
		// collectionsDirectory.
		call(POST, "/admin/configurations/" + name + "?requestId=r", null, OK);
		assertTrue(((List<?>) call(GET, "/admin/configurations?requestId=r", null, OK)).contains(name));
		call(DELETE, "/admin/configurations/" + name + "?requestId=r", null, OK);
		call(DELETE, "/admin/configurations/" + name + "?requestId=r", null, NOT_FOUND);
	}

	@Test
	void synonyms() throws Exception {
		String name = RUN + "_syn";
		// The file name and language of the synonym set go as query parameters.
		call(POST, "/admin/synonyms/" + name + "?fileName=example.txt&language=en&requestId=r", null, OK);
		assertTrue(((List<?>) call(GET, "/admin/synonyms?requestId=r", null, OK)).contains(name));
		call(DELETE, "/admin/synonyms/" + name + "?requestId=r", null, OK);
		call(DELETE, "/admin/synonyms/" + name + "?requestId=r", null, NOT_FOUND);
	}

	/**
	 * A normal client's documents get chunk children with vectors, a legacy client's get none,
	 * and a client with index processing goes through the client service. Indexing a document
	 * again replaces its chunks.
	 */
	@Test
	void index() throws Exception {
		call(POST, "/admin/clients?requestId=r", client(RUN + "n"), OK);
		call(POST, "/admin/clients?requestId=r", client(RUN + "l", "legacy", true), OK);
		call(POST, "/admin/clients?requestId=r", client(RUN + "p", "clientIndexProcessing", true), OK);
		// The sentence is 39 characters long, so 80 repeats give 3120 characters, long enough to
		// be split into several chunks.
		String body = "Solar panels turn sunlight into power. ".repeat(80);
		// Each call sends one document, so indexed is 1 for each kind of client.
		assertEquals(1, index(RUN + "n", doc("a", body)));
		assertEquals(1, index(RUN + "l", doc("a", body)));
		assertEquals(1, index(RUN + "p", doc("a", "Wind turbines turn air into power.")));

		assertTrue(children(RUN + "n/a") > 2);
		// Chunk ids are the parent id plus /_embs#n, counting from 0, and the first chunk must
		// carry a vector in _emb.
		SolrDocument chunk = solrService.getSolrClient().getById("_documents", RUN + "n/a/_embs#0");
		assertNotNull(chunk.getFieldValue("_emb"));
		assertEquals(0, children(RUN + "l/a"));
		assertEquals(2, children(RUN + "p/a"));

		// Indexing a again with a short body leaves exactly two children, so the old chunks were
		// replaced rather than added to.
		assertEquals(1, index(RUN + "n", doc("a", "Short now.")));
		assertEquals(2, children(RUN + "n/a"));
	}

	/**
	 * Deleting by id, ids or query removes the client's documents with their chunks and leaves
	 * another client's document with the same id alone.
	 */
	@Test
	void delete() throws Exception {
		String client = RUN + "d";
		call(POST, "/admin/clients?requestId=r", client(client), OK);
		call(POST, "/admin/clients?requestId=r", client(RUN + "o"), OK);
		// Four short documents of the client that delete() always sends for; e stays untouched
		// until the query delete.
		index(client, doc("a", "First text."), doc("b", "Second text."), doc("c", "Third text."), doc("e", "Fourth."));
		index(RUN + "o", doc("a", "Other client's text."));

		// The helper adds requestId and the client RUN d, so only that client's a is meant.
		delete(Map.of("id", "a"));
		// _root_ matches the parent and its chunks, so 0 means the whole block is gone.
		assertEquals(0, count("_root_:" + esc(client + "/a")));
		delete(Map.of("ids", List.of("b", "c")));
		assertEquals(0, count("_root_:(" + esc(client + "/b") + " OR " + esc(client + "/c") + ")"));
		// The untouched block e counts three documents, the parent and two chunks.
		assertEquals(3, count("_root_:" + esc(client + "/e")));
		// The query *:* removes only client d's documents, since the other client's block a still
		// counts three afterwards.
		delete(Map.of("query", "*:*"));
		// The escaped prefix followed by a bare * matches every _root_ that starts with the
		// client's id.
		assertEquals(0, count("_root_:" + esc(client + "/") + "*"));
		assertEquals(3, count("_root_:" + esc(RUN + "o/a")));
	}

	@Test
	void requestErrors() throws Exception {
		// Saved inactive for the inactive check, then saved again as active before the
		// nothing-to-delete check.
		call(POST, "/admin/clients?requestId=r", client(RUN + "i", "active", false), OK);
		Map<String, Object> doc = doc("a", "Text.");
		assertEquals("RequestId is required", field(call(POST, "/index",
				Map.of("requestId", " ", "clientId", RUN + "i", "data", List.of(doc)), BAD_REQUEST), "message"));
		assertEquals("ClientId is required", field(call(POST, "/delete",
				Map.of("requestId", "r", "id", "a"), BAD_REQUEST), "message"));
		assertEquals("Client not found", field(call(POST, "/index",
				Map.of("requestId", "r", "clientId", RUN + "none", "data", List.of(doc)), BAD_REQUEST), "message"));
		assertEquals("Client is inactive", field(call(POST, "/delete",
				Map.of("requestId", "r", "clientId", RUN + "i", "id", "a"), BAD_REQUEST), "message"));
		call(POST, "/admin/clients?requestId=r", client(RUN + "i"), OK);
		// An active client with no id, ids or query in the request has nothing to delete.
		assertEquals("Nothing to delete", field(call(POST, "/delete",
				Map.of("requestId", "r", "clientId", RUN + "i"), BAD_REQUEST), "message"));
	}


	/**
	 * Starts from default client fields, then applies more as alternating keys and values; for
	 * example, client(id, "legacy", true) sets legacy to true. The map is copied into a HashMap
	 * because Map.of cannot be changed.
	 */
	private static Map<String, Object> client(String id, Object... more) {
		Map<String, Object> client = new HashMap<>(Map.of("clientId", id, "name", id, "active", true,
				"fieldsHigh", "title", "fieldsContent", "body"));
		for (int i = 0; i < more.length; i += 2) {
			client.put((String) more[i], more[i + 1]);
		}
		return client;
	}

	private static Map<String, Object> doc(String id, String body) {
		// The title and body keys match the fieldsHigh and fieldsContent of client().
		return Map.of("id", id, "title", "Title " + id, "body", body);
	}

	@SafeVarargs
	private int index(String clientId, Map<String, Object>... docs) throws Exception {
		// The cast holds because Jackson parses the small indexed number as Integer.
		Object response = call(POST, "/index", Map.of("requestId", "r", "clientId", clientId, "data", List.of(docs)), OK);
		return (Integer) field(response, "indexed");
	}

	private void delete(Map<String, Object> what) throws Exception {
		// Copied because Map.of cannot be changed; every delete goes out for client RUN d.
		Map<String, Object> request = new HashMap<>(what);
		request.put("requestId", "r");
		request.put("clientId", RUN + "d");
		call(POST, "/delete", request, OK);
	}

	private long children(String id) throws Exception {
		// The -_id clause drops the parent from its _root_ matches, leaving only the chunks.
		return count("_root_:" + esc(id) + " -_id:" + esc(id));
	}

	private long count(String query) throws Exception {
		// Only numFound is read, so the default number of rows does not matter.
		return solrService.getSolrClient().query("_documents", new SolrQuery(query)).getResults().getNumFound();
	}

	private static String esc(String value) {
		return ClientUtils.escapeQueryChars(value);
	}
}
