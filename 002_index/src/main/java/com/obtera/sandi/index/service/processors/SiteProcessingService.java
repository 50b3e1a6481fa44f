/*
 * Indexes every file under a local directory tree whose name ends with one of the job's
 * extensions, and records progress on the job as it goes. The files are collected up front, then
 * each one is parsed by the parsing service and handed to the indexer service; the indexer's
 * return value decides whether the file counts as successful or skipped. A failing file is counted
 * as failed and the walk continues, unless its error message names a missing collection, which
 * ends the job. The client lookup, indexer, stop check and result message come from the inherited
 * JobProcessingService. Any error is logged, stored as the job message and rethrown as an
 * IndexerException.
 */
package com.obtera.sandi.index.service.processors;

import com.obtera.sandi.base.model.Client;
import com.obtera.sandi.base.util.ClientException;
import com.obtera.sandi.base.util.Utils;
import com.obtera.sandi.index.model.IndexingJob;
import com.obtera.sandi.index.service.ParsingService;
import com.obtera.sandi.index.util.IndexerException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SiteProcessingService extends JobProcessingService {

    private static final Logger LOGGER = LoggerFactory.getLogger(SiteProcessingService.class);

    /**
     * Turns one file into the JSON document that the indexer service accepts.
     */
    @Autowired protected ParsingService parsingService;

    @Override
    public void executeIndexingJob(IndexingJob job) throws IndexerException {
        String jobId = job.getJobId();
        LOGGER.info("Starting execution of indexing job: {}", job);

        try {
            // An unknown client id raises ClientException, which the outer catch turns into an
            // IndexerException like every other failure.
            Client client = clientService.getClient(job.getClientId());
            if (client == null) {
                throw new ClientException("Client not found: " + job.getClientId());
            }
            String clientId = client.getClientId();

            // 1. Validate location
            Path directoryPath = Paths.get(job.getLocation());
            // Both checks are needed, because a regular file at the location exists but cannot be
            // walked.
            if (!Files.exists(directoryPath) || !Files.isDirectory(directoryPath)) {
                throw new IOException("Directory does not exist or is not a directory: " + job.getLocation());
            }

            // 2. Get file extensions filter
            String fileExtensions = job.getFileExtensions();
            if (fileExtensions == null) {
                // Used only when the job names no extensions at all.
                fileExtensions = "htm,html,xhtml,txt,text,pdf,doc,docx,xls";
            }
            List<String> desiredExtensions = Utils.stringToList(fileExtensions, false);

            // 3. Walk through directory tree
            int totalFiles = 0;
            int totalDocuments = 0;
            int successfulDocuments = 0;
            int skippedDocuments = 0;
            int failedDocuments = 0;

            // Try-with-resources closes the walk stream. The whole list is built before any file
            // is indexed, so the job's total file count is known first.
            try (Stream<Path> paths = Files.walk(directoryPath)) {
                List<Path> filteredFiles = paths
                        .filter(Files::isRegularFile)
                        .filter(path -> desiredExtensions.stream()
                                .anyMatch(ext -> path.getFileName().toString().endsWith(ext)))
                        .collect(Collectors.toList());

                LOGGER.info("Found {} matching files in directory: {}", filteredFiles.size(), job.getLocation());
                job.setTotalFiles(filteredFiles.size());

                for (Path path : filteredFiles) {
                    // Check if job is stopped
                    if (isStopRequested(jobId)) {
                        break;
                    }
                    totalFiles++;
                    // set current file
                    job.setCurrentFile(path.toString());
                    job.setProcessedFiles(totalFiles);
                    LOGGER.info("Client {} Processing file: {}", clientId, path);
                    totalDocuments++;
                    try {
                        // Process the file
                        JSONObject jsonDocument = parsingService.parseTextFile(client, path.toFile());
                        // A positive count means the indexer stored the document; zero or less is
                        // counted as skipped rather than failed.
                        int indexed = indexerService.processJsonDocument(
                                client, jsonDocument, job.getForceReindexing());
                        if (indexed > 0) {
                            successfulDocuments++;
                            LOGGER.info("Client {} Successfully processed and indexed file: {}", clientId, path);
                        } else {
                            skippedDocuments++;
                            LOGGER.info("Client {} Skipped file: {}", clientId, path);
                        }
                        // Commit every 500 files
                        if (totalDocuments % 500 == 0) {
                            indexerService.commit(client.getCollection());
                        }
                    } catch (Exception e) {
                        String errorMsg = e.getMessage();
                        LOGGER.error("Error processing file {}: {}", path, errorMsg, e);
                        failedDocuments++;
                        // A missing collection would fail every later file as well, so the job is
                        // aborted. The IOException reaches the outer catch.
                        if ((errorMsg != null) && errorMsg.contains("Collection not found")) {
                            throw new IOException(errorMsg);
                        }
                    } finally {
                        // The counters are copied to the job after every file, including failed
                        // ones, so progress stays current even when the loop is aborted.
                        job.setTotalDocuments(totalDocuments);
                        job.setSuccessfulDocuments(successfulDocuments);
                        job.setSkippedDocuments(skippedDocuments);
                        job.setFailedDocuments(failedDocuments);
                    }
                }
            }

            // 4. Commit remaining changes
            indexerService.commit(client.getCollection());

            // Reached after the last file or after a stop request, and in both cases the commit
            // above has already run. The stop state is queried again to choose the result message.
            job.setProcessedFiles(totalFiles);
            setResultMessage(job, isStopRequested(jobId));
            LOGGER.info("Completed indexing job {}: {} files, {}", jobId, totalFiles, job.getMessage());

        } catch (Exception e) {
            // Every failure, including the client lookup, the location check and the collection
            // abort, ends here with the job message set.
            String message = "Error executing indexing job: " + jobId + " " + e.getMessage();
            LOGGER.error(message);
            job.setMessage(message);
            // Throw an exception to indicate job failure
            throw new IndexerException(message);
        }
    }

}
