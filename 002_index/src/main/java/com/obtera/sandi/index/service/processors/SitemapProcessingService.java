/*
 * Indexes the documents listed in an XML sitemap fetched from the job's URL. The sitemap is
 * downloaded to a temporary file and parsed into JSON link objects. Each link is then downloaded,
 * parsed and sent to the indexer by processDocument, and the indexer is committed once after the
 * loop. The temporary sitemap is deleted whether or not processing succeeds. A download or IO
 * failure for one document counts as failed, but any other exception from a document ends the
 * whole job as an IndexerException.
 */
package com.obtera.sandi.index.service.processors;

import com.obtera.sandi.base.model.Client;
import com.obtera.sandi.base.util.ClientException;
import com.obtera.sandi.base.util.Utils;
import com.obtera.sandi.index.model.IndexingJob;
import com.obtera.sandi.index.service.ParsingService;
import com.obtera.sandi.index.util.IndexerException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SitemapProcessingService extends JobProcessingService {

    private static final Logger LOGGER = LoggerFactory.getLogger(SitemapProcessingService.class);

    @Autowired protected ParsingService parsingService;

    @Override
    public void executeIndexingJob(IndexingJob job) throws IndexerException {
        String jobId = job.getJobId();
        LOGGER.info("Starting execution of indexing job: {}", job);
        try {
            Client client = clientService.getClient(job.getClientId());
            if (client == null) {
                throw new ClientException("Client not found: " + job.getClientId());
            }
            String clientId = client.getClientId();

            // 1. Download sitemap
            Path tmpDirPath = Utils.getTempDir();
            // The name includes the current time in milliseconds, so it differs from the name of a
            // sitemap downloaded earlier.
            File sitemap = tmpDirPath
                    .resolve("sitemap_" + System.currentTimeMillis() + ".xml").toFile();
            String url = job.getLocation();

            int totalDocuments = 0;
            int successfulDocuments = 0;
            int failedDocuments = 0;
            try {
                // Utils.get reports the number of bytes written. A result of zero or less is
                // treated as no sitemap, which ends the job after the finally block deletes the
                // file.
                long length = Utils.get(url, sitemap);
                if (length <= 0) {
                    throw new IOException("Sitemap does not exist at url: " + url);
                }
                LOGGER.info("Downloaded {} bytes sitemap: {}", length, url);

                // 2. Parse sitemap to extract document URLs
                List<JSONObject> jsonLinks = parsingService.parseXmlSitemap(sitemap);
                LOGGER.debug("Found {} URLs in sitemap: {}", jsonLinks.size(), url);
                // The number of links is recorded as the job's file total, so each sitemap entry
                // counts as one file.
                job.setTotalFiles(jsonLinks.size());

                // 3. Process documents
                for (JSONObject jsonLink : jsonLinks) {
                    if (isStopRequested(jobId)) {
                        LOGGER.info("Job {} was stopped during sitemap processing", jobId);
                        break;
                    }
                    totalDocuments++;
                    // optString returns null when a link has no "url" key, and processDocument
                    // then fails on that same link.
                    job.setCurrentFile(jsonLink.optString("url", null));
                    job.setProcessedFiles(totalDocuments);
                    try {
                        // A false result means the download or parse hit an IOException or
                        // produced nothing; it is counted as failed and the loop continues.
                        if (processDocument(client, jsonLink, tmpDirPath, job.getForceReindexing())) {
                            successfulDocuments++;
                            LOGGER.debug("Client {} Successfully processed document: {}", clientId, jsonLink);
                        } else {
                            failedDocuments++;
                        }
                    } catch (Exception e) {
                        LOGGER.error("Client {} Error processing document from URL {}: {}", clientId, jsonLink, e.getMessage(), e);
                        // Rethrowing stops the loop for the whole job. The finally block still
                        // records the counters, and the outer finally deletes the sitemap.
                        throw e;
                    } finally {
                        job.setTotalDocuments(totalDocuments);
                        job.setSuccessfulDocuments(successfulDocuments);
                        job.setFailedDocuments(failedDocuments);
                    }
                }
            } finally {
                // 4. Cleanup - delete sitemap
                sitemap.delete();
            }

            // 5. Commit changes
            indexerService.commit(client.getCollection());

            // The counters are written again here so the job holds the final values even when the
            // loop never ran, for example with an empty sitemap.
            job.setTotalDocuments(totalDocuments);
            job.setSuccessfulDocuments(successfulDocuments);
            job.setFailedDocuments(failedDocuments);
            setResultMessage(job, isStopRequested(jobId));
            LOGGER.info("Completed indexing job {}: {}", jobId, job.getMessage());

        } catch (Exception e) {
            String message = "Error executing indexing job: " + jobId + " " + e.getMessage();
            LOGGER.error(message);
            job.setMessage(message);
            // Throw an exception to indicate job failure
            throw new IndexerException(message);
        }
    }

    /**
     * Processes a single document by its URL.
     *
     * @param client the client for which to process the document
     * @param jsonDocument the JSON document containing the URL to process
     */
    private boolean processDocument(Client client, JSONObject jsonDocument, Path tmpDirPath, boolean forceReindexing) throws IndexerException {
        // getString throws when the key is absent. That exception is not an IOException, so it
        // escapes this method and ends the job.
        String documentUrl = jsonDocument.getString("url");
        LOGGER.debug("Client {} Processing document from URL: {}", client.getClientId(), documentUrl);

        // 1. Download document to temp directory
        File file = tmpDirPath
                .resolve("document_" + System.currentTimeMillis()).toFile();
        try {
            // The temporary file has no extension. The parser sees only its content, and the real
            // name is restored from the URL below.
            long length = Utils.get(documentUrl, file);
            if (length <= 0) {
                LOGGER.error("Client {} Cannot download document from url: {}",
                        client.getClientId(), documentUrl);
                // A failed download returns false instead of throwing, so the caller counts the
                // link as failed and moves on.
                return false;
            }

            // 2. Process the file we downloaded
            JSONObject json = parsingService.parseTextFile(client, file);
            // Add document URL to the JSON, also as its uri (and so its id) and its file name in place
            // of the temp file
            json.put("url", documentUrl);
            // The URL replaces whatever the parser derived from the temporary file, so the same
            // URL always maps to the same document id.
            json.put("uri", documentUrl);
            json.put("fileName", Utils.extractFilenameFromUrl(documentUrl));
            // The indexer's count is not examined, so the method reports true once this call
            // returns, even if the indexer skipped the document.
            indexerService.processJsonDocument(client, json, forceReindexing);
            return true;
        } catch (IOException e) {
            // IOExceptions from the download or the parse are reduced to false. Other exceptions
            // propagate to the caller's loop.
            LOGGER.error("Client {} Exception processing document from url: {}",
                    client.getClientId(), documentUrl);
            return false;
        } finally {
            // Runs on every path, so no downloaded document outlives its own processing.
            file.delete();
        }
    }
}
