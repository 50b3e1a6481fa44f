/*
 * Indexes text files in which each non-empty line is a separate document. executeIndexingJob sends
 * a local directory, a local file or a remote URL to its own method, and all three end in
 * indexTxtlFile. That method reads lines, batches them by accumulated character length and passes
 * each batch to the inherited indexBatch. Document counts are written through getDocumentCounts
 * and setDocumentCounts: each file's running totals are added to the counts that existed before
 * the file, so a directory job accumulates across files. Every failure surfaces as an
 * IndexerException carrying the job message.
 */
package com.obtera.sandi.index.service.processors;

import com.obtera.sandi.base.model.Client;
import com.obtera.sandi.base.util.ClientException;
import com.obtera.sandi.base.util.Utils;
import com.obtera.sandi.index.model.IndexingJob;
import com.obtera.sandi.index.util.IndexerException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class TxtlProcessingService extends JobProcessingService {

    private static final Logger LOGGER = LoggerFactory.getLogger(TxtlProcessingService.class);

    @Override
    public void executeIndexingJob(IndexingJob job) throws IndexerException {
        LOGGER.info("Starting execution of indexing job: {}", job);
        try {
            Client client = clientService.getClient(job.getClientId());
            if (client == null) {
                throw new ClientException("Client not found: " + job.getClientId());
            }
            Path path = Paths.get(job.getLocation());
            // A web address keeps its own scheme; anything else is a local path
            URI uri = job.getLocation().contains("://") ? URI.create(job.getLocation()) : path.toUri();
            if ("file".equalsIgnoreCase(uri.getScheme())) {
                // 1. Validate location
                if (!Files.exists(path)) {
                    throw new IOException("Directory does not exist or is not a directory: " + job.getLocation());
                }
                // An existing path that is not a directory is indexed as a single file.
                if (Files.isDirectory(path)) {
                    // Directory
                    processTxtlDirectory(job, client, path);
                } else {
                    // File
                    processTxtlFile(job, client, path);
                }
            } else {
                // Resource from URL
                processTxtlUrl(job, client, uri);
            }

        } catch (Exception e) {
            String message = "Error executing indexing job: " + job.getJobId() + " " + e.getMessage();
            LOGGER.error(message);
            job.setMessage(message);
            // Throw an exception to indicate job failure
            throw new IndexerException(message);
        }
    }

    public void processTxtlDirectory(IndexingJob job, Client client, Path directoryPath) 
            throws IndexerException, IOException {

        String jobId = job.getJobId();
        LOGGER.info("Indexing job {}: Processing directory {}", jobId, directoryPath);
        // Remembers a stop seen inside the loop, so the result message reports cancellation even
        // if a later stop query reads differently.
        boolean cancelled = false;

        // 1. Get file extensions filter
        String fileExtensions = job.getFileExtensions();
        if (fileExtensions == null) {
            // Unlike the site job's defaults, this one includes the dot, so only names ending in
            // ".txtl" match.
            fileExtensions = ".txtl";
        }
        List<String> desiredExtensions = Utils.stringToList(fileExtensions, false);

        // 2. Walk through directory tree
        int totalFiles = 0;

        try (Stream<Path> paths = Files.walk(directoryPath)) {
            List<Path> filteredFiles = paths
                    .filter(Files::isRegularFile)
                    .filter(path -> desiredExtensions.stream()
                            .anyMatch(ext -> path.getFileName().toString().endsWith(ext)))
                    .collect(Collectors.toList());

            LOGGER.info("Found {} matching files in directory: {}", filteredFiles.size(), job.getLocation());
            // The total is the number of matching files, while the document counts grow line by
            // line inside indexTxtlFile.
            job.setTotalFiles(filteredFiles.size());

            for (Path path : filteredFiles) {
                // Check if job is stopped
                if (isStopRequested(jobId)) {
                    cancelled = true;
                    break;
                }
                totalFiles++;
                job.setCurrentFile(path.toString());
                job.setProcessedFiles(totalFiles);

                LOGGER.info("Client {} Processing file: {}", client.getClientId(), path);
                // The counts are taken before the file so a failure can roll the job back to them.
                int[] counts = getDocumentCounts(job);
                try {
                    // Process file
                    indexTxtlFile(job, client, path);
                } catch (Exception e) {
                    String errorMsg = e.getMessage();
                    LOGGER.error("Client{} Error processing file {}: {}", 
                            client.getClientId(), path, errorMsg, e);
                    // The call passes the snapshot from before the file with a delta of a single
                    // failure and nothing else.
                    setDocumentCounts(job, counts, 0, 0, 0, 1);
                    // A missing collection ends the whole directory job, because
                    // executeIndexingJob wraps this IOException.
                    if ((errorMsg != null) && errorMsg.contains("Collection not found")) {
                        // Throw an exception to indicate job failure
                        throw new IOException(errorMsg);
                    }
                }
            }
        }

        job.setProcessedFiles(totalFiles);
        // Either a stop seen by the loop or one still pending marks the result as stopped.
        setResultMessage(job, cancelled || isStopRequested(jobId));
        LOGGER.info("Completed indexing job {}: {} files, {}", jobId, totalFiles, job.getMessage());
    }

    public void processTxtlFile(IndexingJob job, Client client, Path filePath) 
            throws IndexerException, IOException {
        String jobId = job.getJobId();
        LOGGER.info("Indexing job {}: Processing file {}", jobId, filePath);
        // One file is reported as one processed file, while its lines are counted as documents.
        int totalFiles = 1;
        job.setTotalFiles(totalFiles);
        job.setCurrentFile(filePath.toString());
        job.setProcessedFiles(totalFiles);

        // Unlike the directory case, any exception here propagates and fails the job.
        indexTxtlFile(job, client, filePath);

        setResultMessage(job, isStopRequested(jobId));
        LOGGER.info("Completed indexing job {}: {} files, {}", jobId, totalFiles, job.getMessage());
    }

    public void processTxtlUrl(IndexingJob job, Client client, URI urlPath) 
            throws IndexerException, IOException {
        String jobId = job.getJobId();
        LOGGER.info("Indexing job {}: Processing url {}", jobId, urlPath);
        int totalFiles = 1;
        job.setTotalFiles(totalFiles);
        job.setCurrentFile(urlPath.toString());
        job.setProcessedFiles(totalFiles);

        // The resource is downloaded to a temporary file, read and then deleted
        File file = Utils.getTempDir().resolve("txtl_" + System.currentTimeMillis() + ".txtl").toFile();
        try {
            // The temporary file is deleted in the finally block, whether indexing completes or
            // throws.
            Utils.get(urlPath.toString(), file);
            indexTxtlFile(job, client, file.toPath());
        } finally {
            file.delete();
        }

        setResultMessage(job, isStopRequested(jobId));
        LOGGER.info("Completed indexing job {}: {} files, {}", jobId, totalFiles, job.getMessage());
    }

    private void indexTxtlFile(IndexingJob job, Client client, Path txtlFile) 
            throws IOException, IndexerException {

        String jobId = job.getJobId();
        boolean forceReindexing = job.getForceReindexing();

        // This file's running totals are passed on top of this snapshot, so earlier files in the
        // same job keep their counts.
        int[] before = getDocumentCounts( job);
        int totalDocuments = 0;
        int successfulDocuments = 0;
        int skippedDocuments = 0;
        int failedDocuments = 0;

        try (BufferedReader reader = new BufferedReader(new FileReader(txtlFile.toFile()))) {
            int lineNumber = 0;
            String line;
            List<JSONObject> jsonDocuments = new ArrayList<>();
            int dataLength = 0;

            while ((line = reader.readLine()) != null) {
                lineNumber++;
                line = line.trim();
                // Blank or whitespace-only lines are neither counted as documents nor added to the
                // batch length.
                if (line.isEmpty()) {
                    continue;
                }
                // The trimmed length is what counts toward the batch limit.
                dataLength += line.length();

                // Check if job is stopped
                if (isStopRequested(jobId)) {
                    break;
                }
                totalDocuments++;
                // The total is published before indexing, so the job shows the document as read
                // before its outcome is known.
                setDocumentCounts( job, before, totalDocuments, successfulDocuments, skippedDocuments, failedDocuments);
                // Create JSON document
                JSONObject jsonDocument = new JSONObject();
                jsonDocument.put("content", line);
                jsonDocuments.add(jsonDocument);
                // For example, with a limit of 1000 and lines of 300 characters, the fourth line
                // brings the length to 1200 and a batch of four documents is indexed.
                if (dataLength > indexerService.getBatchDataLength()) {
                    // Process batch once its data length exceeds the limit
                    int[] counts = indexBatch(jobId, client, jsonDocuments, forceReindexing, true);
                    // indexBatch returns successful, skipped and failed counts, in that order.
                    successfulDocuments += counts[0];
                    skippedDocuments += counts[1];
                    failedDocuments += counts[2];

                    // Reset for next batch
                    jsonDocuments = new ArrayList<>();
                    dataLength = 0;
                }
                setDocumentCounts( job, before, totalDocuments, successfulDocuments, skippedDocuments, failedDocuments);
                if (totalDocuments % 100 == 0) {
                    LOGGER.debug("Reading {} documents from file: {}", totalDocuments, txtlFile);
                }
            }

            // Process remaining documents
            if (jsonDocuments.size() > 0) {
                int[] counts = indexBatch(jobId, client, jsonDocuments, forceReindexing, false);
                successfulDocuments += counts[0];
                skippedDocuments += counts[1];
                failedDocuments += counts[2];
                setDocumentCounts( job, before, totalDocuments, successfulDocuments, skippedDocuments, failedDocuments);
            }
        }

        // The counts logged here cover this file only, not the job's accumulated totals.
        LOGGER.info("Processed file {}: {} total documents, {} successful, {} skipped, {} failed",
                txtlFile, totalDocuments, successfulDocuments, skippedDocuments, failedDocuments);
    }

}
