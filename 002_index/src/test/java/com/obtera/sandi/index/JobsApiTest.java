/*
 * Tests the job side of the API through the shared call helper. Each job is scheduled through
 * /schedule/index a second or two ahead and then polled by finished until its status leaves
 * SCHEDULED and RUNNING. A JDK HttpServer on a free local port serves sitemaps, pages and text
 * lines. Two latches let cancel hold a page request open while it cancels the job. Directory jobs
 * read files from a JUnit temporary directory, and results are checked from the job answer and by
 * querying Solr directly.
 */
package com.obtera.sandi.index;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.http.HttpMethod.DELETE;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.POST;
import static org.springframework.http.HttpStatus.BAD_REQUEST;
import static org.springframework.http.HttpStatus.NOT_FOUND;
import static org.springframework.http.HttpStatus.OK;

import com.obtera.sandi.base.service.solr.SolrService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrDocument;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;

/**
 * Runs the scheduled indexing jobs (/schedule) and type-ahead indexing (/admin/typeahead) through
 * the Index API's controllers against the real Solr launcher and the model services stand-in.
 * Sitemap pages are served by a local HTTP server; /slow.html waits until the test lets it answer.
 */
class JobsApiTest extends ApiTestBase {

	/**
	 * The six-digit millisecond suffix keeps this run's job ids and client names apart from those
	 * of earlier runs on the same Solr.
	 */
	private static final String RUN = "job" + System.currentTimeMillis() % 1000000;

	/**
	 * Each test that uses this client saves it first, so no test depends on another having run.
	 */
	private static final String CLIENT = RUN + "c";

	/**
	 * Created once for the class in startWeb and stopped in stopWeb.
	 */
	private static HttpServer web;

	/**
	 * Counted down by the server thread when /slow.html is requested, so cancel knows the job is
	 * running.
	 */
	private static final CountDownLatch slowEntered = new CountDownLatch(1);

	/**
	 * Holds the /slow.html answer until cancel has sent its cancel request.
	 */
	private static final CountDownLatch slowRelease = new CountDownLatch(1);

	/**
	 * A new directory for each test method, so one test's files never show up in another test's
	 * job.
	 */
	@TempDir
	Path dir;

	@Autowired
	private SolrService solrService;

	@BeforeAll
	static void startWeb() throws Exception {
		// Port 0 lets the system pick a free port, which base() reads back.
		web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool lets other requests be answered while the /slow.html handler is blocked.
		web.setExecutor(Executors.newCachedThreadPool());
		// No context is registered for missing.html, so the server answers 404 and the job counts
		// one failed page.
		serve("/sitemap.xml", sitemap(base() + "/p1.html", base() + "/missing.html"));
		// slow.html is listed before p1.html, so the job blocks on it before reaching the second
		// page.
		serve("/slow.xml", sitemap(base() + "/slow.html", base() + "/p1.html"));
		serve("/p1.html", "<html><body><p>Lighthouse keepers kept a logbook</p></body></html>");
		// A sitemap index that points at sitemap.xml instead of listing pages.
		serve("/index.xml", "<sitemapindex><sitemap><loc>" + base() + "/sitemap.xml</loc><lastmod>2026-01-01</lastmod>"
				+ "</sitemap></sitemapindex>");
		// Two lines served for the TXTL download case, giving two documents.
		serve("/lines.txtl", "Coral reef survey\nDesert night sky\n");
		web.createContext("/slow.html", exchange -> {
			slowEntered.countDown();
			try {
				// The timeout stops a failed test from blocking this server thread for good.
				slowRelease.await(30, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// Restores the interrupt flag, then answers anyway.
				Thread.currentThread().interrupt();
			}
			respond(exchange, "<html><body><p>Slow page</p></body></html>");
		});
		// Started after every context is registered and before any test schedules a job.
		web.start();
	}

	@AfterAll
	static void stopWeb() {
		web.stop(0);
	}

	@Test
	void jsonl() throws Exception {
		saveClient(CLIENT);
		// Two valid JSON lines and one that is not JSON, all in one file.
		Files.writeString(dir.resolve("a.jsonl"), "{\"id\":\"j1\",\"title\":\"Quantum computing\",\"body\":\"Qubits.\"}\n"
				+ "{\"id\":\"j2\",\"title\":\"Solar power\",\"body\":\"Cells.\"}\nnot json\n");
		Map<?, ?> job = run(CLIENT, "JSONL", dir.toString());
		assertEquals("COMPLETED", job.get("status"));
		// One file and three lines read: two indexed, and the line that is not JSON counted as
		// failed.
		assertEquals(List.of(1, 3, 2, 1), List.of(job.get("processedFiles"), job.get("totalDocuments"),
				job.get("successfulDocuments"), job.get("failedDocuments")));
		assertTrue(children(CLIENT + "/j1") > 0);
	}

	@Test
	void txtl() throws Exception {
		saveClient(CLIENT);
		// The blank line between the texts is not counted, since the job reports two documents.
		Files.writeString(dir.resolve("a.txtl"), "Volcano eruption forecast\n\nTidal energy turbines\n");
		Map<?, ?> job = run(CLIENT, "TXTL", dir.toString());
		assertEquals("Completed: 2 indexed, 0 skipped, 0 failed out of 2 documents", job.get("message"));
		assertEquals(1, count("_clientId:" + CLIENT + " AND content:volcano"));

		// a web address is downloaded and read the same way
		schedule(RUN + "url", CLIENT, "TXTL", base() + "/lines.txtl", LocalDateTime.now().plusSeconds(1));
		// finished waits for the download job to end; its two lines again give two documents.
		assertEquals("Completed: 2 indexed, 0 skipped, 0 failed out of 2 documents", finished(RUN + "url").get("message"));
		assertEquals(1, count("_clientId:" + CLIENT + " AND content:coral"));
	}

	/**
	 * Text, HTML, PDF, DOCX and XLS files are parsed by Tika; files of other extensions are left out.
	 */
	@Test
	void site() throws Exception {
		// A client of its own, whose stored ids are built below from the client and each file's
		// URI.
		String client = RUN + "s";
		saveClient(client);
		Files.writeString(dir.resolve("hike.txt"), "Glacier hiking trails");
		Files.writeString(dir.resolve("coffee.html"), "<html><body><p>Espresso roasting notes</p></body></html>");
		// Six files are written but the job reports five documents, so skip.bin is not read.
		Files.writeString(dir.resolve("skip.bin"), "not read");
		// A one-page PDF with a single line of Helvetica text, written with PDFBox.
		try (PDDocument pdf = new PDDocument()) {
			PDPage page = new PDPage();
			pdf.addPage(page);
			try (PDPageContentStream text = new PDPageContentStream(pdf, page)) {
				text.beginText();
				text.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
				text.showText("Pelican migration");
				text.endText();
			}
			pdf.save(dir.resolve("birds.pdf").toFile());
		}
		// A Word document with one paragraph, written with POI.
		try (XWPFDocument docx = new XWPFDocument(); OutputStream out = new FileOutputStream(dir.resolve("boats.docx").toFile())) {
			docx.createParagraph().createRun().setText("Sailing boats race");
			docx.write(out);
		}
		// An old-format Excel workbook with a single cell.
		try (HSSFWorkbook xls = new HSSFWorkbook(); OutputStream out = new FileOutputStream(dir.resolve("fruit.xls").toFile())) {
			xls.createSheet("Fruit").createRow(0).createCell(0).setCellValue("Mango harvest");
			xls.write(out);
		}
		Map<?, ?> job = run(client, "SITE", dir.toString());
		assertEquals("Completed: 5 indexed, 0 skipped, 0 failed out of 5 documents", job.get("message"));
		Map<String, String> words = Map.of("hike.txt", "Glacier", "coffee.html", "Espresso", "birds.pdf", "Pelican",
				"boats.docx", "Sailing", "fruit.xls", "Mango");
		for (Map.Entry<String, String> file : words.entrySet()) {
			// Each file is stored under the client, a slash and its file: URI as toURI() spells
			// it.
			String id = client + "/" + dir.resolve(file.getKey()).toFile().toURI();
			SolrDocument doc = solrService.getSolrClient().getById("_documents", id);
			// The id is the assertion message, so a failure names the file.
			assertTrue(String.valueOf(doc.getFieldValue("content")).contains(file.getValue()), id);
		}
	}

	/**
	 * Pages are stored like /index documents, under their URL: a page that cannot be fetched
	 * counts as failed.
	 */
	@Test
	void sitemap() throws Exception {
		String client = RUN + "m";
		saveClient(client);
		Map<?, ?> job = run(client, "SITEMAP", base() + "/sitemap.xml");
		assertEquals("Completed: 1 indexed, 0 skipped, 1 failed out of 2 documents", job.get("message"));
		// A page is stored under the client, a slash and its full URL.
		String id = client + "/" + base() + "/p1.html";
		SolrDocument page = solrService.getSolrClient().getById("_documents", id);
		assertEquals(client, page.getFieldValue("_clientId"));
		assertNotNull(page.getFieldValue("_uuid"));
		assertTrue(children(id) > 0);

		// the locations of a sitemap index name no pages
		schedule(RUN + "index", client, "SITEMAP", base() + "/index.xml", LocalDateTime.now().plusSeconds(1));
		// Nothing is indexed from the index file, so every count is zero.
		assertEquals("Completed: 0 indexed, 0 skipped, 0 failed out of 0 documents", finished(RUN + "index").get("message"));
	}

	/**
	 * A scheduled job is cancelled at once; a running job stops before its next page.
	 */
	@Test
	void cancel() throws Exception {
		saveClient(CLIENT);
		// An hour ahead, so the job is still SCHEDULED when it is cancelled.
		schedule(RUN + "later", CLIENT, "JSONL", dir.toString(), LocalDateTime.now().plusHours(1));
		assertEquals("CANCELLED", field(call(POST, "/schedule/jobs/" + RUN + "later/cancel", null, OK), "status"));
		assertEquals("Job cancelled by user", field(call(GET, "/schedule/jobs/" + RUN + "later", null, OK), "message"));

		schedule(RUN + "slow", CLIENT, "SITEMAP", base() + "/slow.xml", LocalDateTime.now().plusSeconds(1));
		// Once the server is inside /slow.html, the job must be RUNNING.
		assertTrue(slowEntered.await(30, TimeUnit.SECONDS));
		assertEquals("RUNNING", field(call(GET, "/schedule/jobs/" + RUN + "slow", null, OK), "status"));
		// Cancel is sent while the page is held; releasing it afterwards lets the job go on and
		// stop before its next page.
		call(POST, "/schedule/jobs/" + RUN + "slow/cancel", null, OK);
		slowRelease.countDown();
		Map<?, ?> job = finished(RUN + "slow");
		assertEquals("CANCELLED", job.get("status"));
		// Two pages listed and one processed, so the job stopped before p1.html.
		assertEquals(List.of(2, 1), List.of(job.get("totalFiles"), job.get("processedFiles")));

		// A job that has ended cannot be cancelled again, and an unknown id also gives 400 rather
		// than 404.
		call(POST, "/schedule/jobs/" + RUN + "slow/cancel", null, BAD_REQUEST);
		call(POST, "/schedule/jobs/" + RUN + "none/cancel", null, BAD_REQUEST);
	}

	@Test
	void queries() throws Exception {
		saveClient(CLIENT);
		String id = RUN + "q";
		// An hour ahead, so the job stays scheduled through every check below.
		schedule(id, CLIENT, "TXTL", dir.toString(), LocalDateTime.now().plusHours(1));
		assertTrue(call(GET, "/schedule/jobs", null, OK).toString().contains("jobId=" + id));
		assertEquals("SCHEDULED", field(call(GET, "/schedule/jobs/" + id, null, OK), "status"));
		// The lowercase status name is accepted here, as is the uppercase CANCELLED below.
		assertTrue(call(GET, "/schedule/jobs/status/scheduled", null, OK).toString().contains("jobId=" + id));
		assertTrue((Integer) field(call(GET, "/schedule/stats", null, OK), "scheduled") > 0);
		call(POST, "/schedule/jobs/" + id + "/cancel", null, OK);
		assertTrue(call(GET, "/schedule/jobs/status/CANCELLED", null, OK).toString().contains("jobId=" + id));
		assertTrue((Integer) field(call(GET, "/schedule/stats", null, OK), "completed") > 0);
		call(GET, "/schedule/jobs/" + RUN + "none", null, NOT_FOUND);
		// An unknown status name gives 400, while an unknown job id gives 404.
		call(GET, "/schedule/jobs/status/DONE", null, BAD_REQUEST);
	}

	@Test
	void scheduleErrors() throws Exception {
		saveClient(CLIENT);
		LocalDateTime soon = LocalDateTime.now().plusSeconds(1);
		// An unknown job type is rejected when the job is scheduled.
		assertEquals("Invalid job type", error(RUN + "e1", CLIENT, "PDF", dir.toString(), soon));
		assertEquals("Scheduled time must be in the future", error(RUN + "e2", CLIENT, "JSONL", dir.toString(),
				LocalDateTime.now().minusMinutes(1)));
		// A blank directory counts as missing.
		assertEquals("Directory is required", error(RUN + "e3", CLIENT, "JSONL", " ", soon));
		assertEquals("Client not found: " + RUN + "none", error(RUN + "e4", RUN + "none", "JSONL", dir.toString(), soon));

		// JSON passes the scheduling check and fails only when the job runs, with this message.
		schedule(RUN + "e5", CLIENT, "JSON", dir.toString(), LocalDateTime.now().plusSeconds(1));
		assertEquals("Job execution failed: Unknown job type: JSON", finished(RUN + "e5").get("message"));
		// A directory that does not exist is found only at run time.
		schedule(RUN + "e6", CLIENT, "SITE", dir.resolve("none").toString(), LocalDateTime.now().plusSeconds(1));
		assertTrue(((String) finished(RUN + "e6").get("message")).contains("Directory does not exist"));
		String gone = RUN + "g";
		saveClient(gone);
		// Two seconds ahead leaves time to delete the client before the job starts, so the job
		// fails when it looks the client up.
		schedule(RUN + "e7", gone, "JSONL", dir.toString(), LocalDateTime.now().plusSeconds(2));
		call(DELETE, "/admin/clients/" + gone + "?requestId=r", null, OK);
		Map<?, ?> job = finished(RUN + "e7");
		assertEquals("FAILED", job.get("status"));
		assertTrue(((String) job.get("message")).contains("Client not found: " + gone));
	}

	/**
	 * N-grams of 1 to 4 words get the summed weights of the fields they appear in (title 3, body
	 * 1), once per document and field group; the _typeahead configset makes them prefix-searchable.
	 */
	@Test
	void typeAhead() throws Exception {
		String client = RUN + "t";
		String collection = RUN + "_tac";
		// The client gets a collection of its own, so the type-ahead collection name is known
		// below.
		call(POST, "/admin/clients?requestId=r", Map.of("clientId", client, "name", client, "active", true,
				"fieldsHigh", "title", "fieldsContent", "body", "collection", collection, "configuration", "_documents",
				"createCollection", true), OK);
		// Worked example for the counts checked below, with title weight 3 and body weight 1,
		// counted once per document and field: apple gets 3 from a's title, 1 from a's body even
		// though it appears twice there, and 3 from b's title, for a total of 7.
		call(POST, "/index", Map.of("requestId", "r", "clientId", client, "data", List.of(
				Map.of("id", "a", "title", "Red apple pie", "body", "An apple a day, apple"),
				Map.of("id", "b", "title", "Green apple", "body", "Sour."))), OK);

		// Start answers SUCCESS right away; the run goes on in the background.
		assertEquals("SUCCESS", field(call(POST, "/admin/typeahead/start?requestId=r", null, OK), "status"));
		// The run creates the _ta_ collection, then commits the counts with the last run date.
		String ta = "_ta_" + collection;
		// Polls up to 120 times, 500 ms apart, about a minute in all; committed treats errors from
		// the not-yet-created collection as not done.
		for (int i = 0; i < 120 && !committed(ta); i++) {
			Thread.sleep(500);
		}
		assertEquals(7L, countOf(ta, "apple"));
		// This N-gram appears only in a's title, so its count is 3.
		assertEquals(3L, countOf(ta, "red apple pie"));
		// A four-word N-gram from a's body only, so its count is 1.
		assertEquals(1L, countOf(ta, "an apple a day"));
		// The configset's text_edge field finds the N-gram from the partial term red_ap.
		assertEquals(1, count(ta, "text_edge:red_ap AND _id:" + esc("red apple pie")));
		// Waits for the run to end, since stop on an idle indexer answers 409 with this message.
		for (int i = 0; i < 120 && "running".equals(field(call(GET, "/admin/typeahead/status?requestId=r", null, OK),
				"message")); i++) {
			Thread.sleep(500);
		}
		assertEquals("Type-ahead indexing is not running",
				field(call(POST, "/admin/typeahead/stop?requestId=r", null, HttpStatus.CONFLICT), "message"));
	}

	private boolean committed(String ta) {
		try {
			// Only the last-run document has _last_run, so a match means the run committed its
			// counts.
			return count(ta, "_last_run:*") > 0;
		} catch (Exception e) {
			return false;
		}
	}

	private String error(String id, String client, String type, String directory, LocalDateTime time) throws Exception {
		// Schedules expecting 400 and returns the error message.
		return (String) field(call(POST, "/schedule/index", request(id, client, type, directory, time), BAD_REQUEST), "message");
	}

	private void schedule(String id, String client, String type, String directory, LocalDateTime time) throws Exception {
		// The answer's jobId must equal the requestId, so the request id doubles as the job id.
		assertEquals(id, field(call(POST, "/schedule/index", request(id, client, type, directory, time), OK), "jobId"));
	}

	private static Map<String, Object> request(String id, String client, String type, String directory,
			LocalDateTime time) {
		// Map.of rejects null, so every argument must be set.
		return Map.of("requestId", id, "clientId", client, "jobType", type, "directory", directory,
				"scheduledTime", time);
	}

	/**
	 * Schedules a job to start in a second and waits for its end.
	 */
	private Map<?, ?> run(String client, String type, String directory) throws Exception {
		// The id joins the run, type and client, such as RUN + "JSONL" + CLIENT, so calling run
		// twice with the same pair reuses the id.
		String id = RUN + type + client;
		schedule(id, client, type, directory, LocalDateTime.now().plusSeconds(1));
		return finished(id);
	}

	private Map<?, ?> finished(String id) throws Exception {
		// Polls up to 120 times, 500 ms apart, about a minute, before failing.
		for (int i = 0; i < 120; i++) {
			Map<?, ?> job = (Map<?, ?>) call(GET, "/schedule/jobs/" + id, null, OK);
			if (!List.of("SCHEDULED", "RUNNING").contains(job.get("status"))) {
				return job;
			}
			Thread.sleep(500);
		}
		throw new AssertionError("Job " + id + " did not end");
	}

	private void saveClient(String id) throws Exception {
		// Both body and content are content fields, since JSON documents fill body while file and
		// page text is checked in content.
		call(POST, "/admin/clients?requestId=r", Map.of("clientId", id, "name", id, "active", true,
				"fieldsHigh", "title", "fieldsContent", "body,content"), OK);
	}


	private long children(String id) throws Exception {
		// The -_id clause drops the parent from its _root_ matches, leaving only the chunks.
		return count("_documents", "_root_:" + esc(id) + " -_id:" + esc(id));
	}

	private long count(String query) throws Exception {
		return count("_documents", query);
	}

	private long count(String collection, String query) throws Exception {
		return solrService.getSolrClient().query(collection, new SolrQuery(query)).getResults().getNumFound();
	}

	private long countOf(String collection, String ngram) throws Exception {
		// Reads the count field of the document whose _id is the N-gram; a missing document makes
		// getById return null and this call throw.
		return ((Number) solrService.getSolrClient().getById(collection, ngram).getFieldValue("count")).longValue();
	}

	private static String esc(String value) {
		return ClientUtils.escapeQueryChars(value);
	}

	private static String base() {
		return "http://127.0.0.1:" + web.getAddress().getPort();
	}

	private static String sitemap(String... urls) {
		// URLs are added without escaping, which only works for plain URLs like the local ones
		// used here.
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<urlset xmlns=\"http://www.sitemaps.org/schemas/sitemap/0.9\">");
		for (String url : urls) {
			xml.append("<url><loc>").append(url).append("</loc></url>");
		}
		return xml.append("</urlset>").toString();
	}

	private static void serve(String path, String body) {
		// Every request to the path gets status 200 and the same body.
		web.createContext(path, exchange -> respond(exchange, body));
	}

	private static void respond(HttpExchange exchange, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		// The length is the UTF-8 byte count rather than the string length, and closing the stream
		// ends the exchange.
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
