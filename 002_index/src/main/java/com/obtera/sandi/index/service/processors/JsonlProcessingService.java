/*
 * Runs a JSONL job: it resolves the client, walks the job's directory tree for files whose names
 * end in a configured extension, and feeds each file line by line into batches that the base class
 * indexes. File counts, the current file and the document counters are updated as work proceeds,
 * so progress can be read mid-run. A stop request ends the file loop and the line loop early, and
 * any failure is rethrown as an IndexerException, which the scheduler records as FAILED.
 */
package com.obtera.sandi.index.service.processors;

import com.obtera.sandi.base.model.Client;
import com.obtera.sandi.base.util.ClientException;
import com.obtera.sandi.base.util.Utils;
import com.obtera.sandi.index.model.IndexingJob;
import com.obtera.sandi.index.util.IndexerException;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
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

/**
 * Service for executing JSONL indexing jobs.
 * 
 */
@Service
public class JsonlProcessingService extends JobProcessingService {

	private static final Logger LOGGER = LoggerFactory.getLogger(JsonlProcessingService.class);

	/**
	 * Execute an indexing job.
	 */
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

			// Validate and prepare the directory
			Path directoryPath = Paths.get(job.getLocation());
			// A missing location or a plain file fails the whole job before any file is read.
			if (!Files.exists(directoryPath) || !Files.isDirectory(directoryPath)) {
				throw new IOException("Directory does not exist or is not a directory: " + job.getLocation());
			}

			// Get file extensions to process
			String fileExtensions = job.getFileExtensions();
			// Falls back to .jsonl only when no extensions are set on the job.
			if (fileExtensions == null) {
				fileExtensions = ".jsonl";
			}

			// Split extensions into a list
			List<String> extensions = Utils.stringToList(fileExtensions, false);

			int fileCount = 0;

			// Process all matching files in the directory
			try (Stream<Path> paths = Files.walk(directoryPath)) {

				// Files.walk descends into all subdirectories; matching is a plain, case-sensitive
				// suffix test on the file name.
				List<Path> matchingFiles = paths.filter(Files::isRegularFile)
						.filter(p -> extensions.stream().anyMatch(ext -> p.getFileName().toString().endsWith(ext)))
						.collect(Collectors.toList());

				LOGGER.info("Found {} matching files in directory: {}", matchingFiles.size(), job.getLocation());
				// The total is fixed before processing starts, so processedFiles against
				// totalFiles shows progress.
				job.setTotalFiles(matchingFiles.size());

				for (Path path : matchingFiles) {
					// Checked between files; after a stop, fileCount covers only the files
					// actually started.
					if (isStopRequested(jobId)) {
						break;
					}

					fileCount++;
					job.setCurrentFile(path.toString());
					job.setProcessedFiles(fileCount);

					LOGGER.info("Client {} Processing file: {}", clientId, path);

					// Counters before this file, kept so an error can roll them back.
					int[] counts = getDocumentCounts(job);

					try {
						processJsonlFile(job, client, path);
					} catch (Exception e) {
						String msg = e.getMessage();
						LOGGER.error("Client{} Error processing file {}: {}", clientId, path, msg, e);
						// A file that throws counts as one failed document on top of the pre-file
						// counters, discarding any partial counts processJsonlFile wrote for it;
						// for example, a pre-file failed count of 2 becomes 3.
						setDocumentCounts(job, counts, 0, 0, 0, 1);
						// A missing collection ends the job; any other file error moves on to the
						// next file.
						if ((msg != null) && (msg.contains("Collection not found"))) {
							throw new IOException(msg);
						}
					}
				}
			}

			job.setProcessedFiles(fileCount);
			// The stop flag is still set here, because the scheduler clears it only after this
			// method returns, so the message reads Cancelled after a stop.
			setResultMessage(job, isStopRequested(jobId));

			LOGGER.info("Completed indexing job {}: {} files, {}",
					new Object[] { jobId, fileCount, job.getMessage() });

		} catch (Exception e) {
			// Every failure, whether client, directory or collection, is wrapped in an
			// IndexerException carrying this message, which is also stored on the job.
			String msg = "Error executing indexing job: " + jobId + " " + e.getMessage();
			LOGGER.error(msg);
			job.setMessage(msg);
			throw new IndexerException(msg);
		}

	}

	/**
	 * Process a single JSONL file.
	 * 
	 * @param job
	 * @param client
	 * @param jsonlFile
	 * @throws IOException
	 * @throws IndexerException
	 */
	private void processJsonlFile(IndexingJob job, Client client, Path jsonlFile)
			throws IOException, IndexerException {

		String jobId = job.getJobId();
		boolean forceReindexing = job.getForceReindexing();

		// Baseline counters; each setDocumentCounts below writes this baseline plus the file's
		// running totals.
		int[] counts = getDocumentCounts(job);

		int documentCount = 0;
		int successCount = 0;
		int failCount = 0;
		int skippedCount = 0;

		// Process file line by line (JSON Lines format)
		try (BufferedReader reader = new BufferedReader(new FileReader(jsonlFile.toFile()))) {
			String line;
			int lineNumber = 0;
			List<JSONObject> batch = new ArrayList<>();
			int batchDataLength = 0;

			while ((line = reader.readLine()) != null) {
				lineNumber++;
				line = line.trim();

				// Blank and whitespace-only lines are skipped and not counted as documents.
				if (line.isEmpty()) {
					continue;
				}

				// Length is measured in characters of the trimmed line and includes lines that
				// later fail to parse.
				batchDataLength += line.length();

				// Check for stop request
				if (isStopRequested(jobId)) {
					// Lines already batched still go to indexBatch after the loop, where the stop
					// flag keeps them from being counted as skipped.
					break;
				}

				// Counts every non-blank line, parse failures included, so the total covers them
				// too.
				documentCount++;

				// keep in-memory job stats in sync so UI can show live progress
				setDocumentCounts(job, counts, documentCount, successCount, skippedCount, failCount);

				try {

					// Parse each line as a JSON object
					batch.add(new JSONObject(line));

				} catch (Exception e) {
					// A parse failure counts as failed, and the line is left out of the batch.
					failCount++;
					LOGGER.warn("Failed to parse document at line {} in file {}: {}",
							new Object[] { lineNumber, jsonlFile, e.getMessage() });
				}

				// Flushes once the accumulated length passes the indexer's threshold. For example,
				// with a threshold of 1000 and lines of 400, 400 and 300 characters, the third
				// line brings the total to 1100 and the three documents are indexed and committed
				// together. While no line in the batch has parsed, the length keeps growing until
				// one does.
				if ((batchDataLength > indexerService.getBatchDataLength()) && (batch.size() > 0)) {
					int[] result = indexBatch(jobId, client, batch, forceReindexing, true);
					successCount += result[0];
					skippedCount += result[1];
					failCount += result[2];
					batch = new ArrayList<>();
					batchDataLength = 0;
				}

				// keep in-memory job stats in sync so UI can show live progress
				setDocumentCounts(job, counts, documentCount, successCount, skippedCount, failCount);

				if ((documentCount % 100) == 0) {
					LOGGER.debug("Job: {} Processed {} documents", jobId, documentCount);
				}
			}

			// Process any remaining documents in the batch
			if (batch.size() > 0) {
				// The final partial batch is indexed without a commit, unlike the threshold
				// flushes above.
				int[] result = indexBatch(jobId, client, batch, forceReindexing, false);
				successCount += result[0];
				skippedCount += result[1];
				failCount += result[2];
				setDocumentCounts(job, counts, documentCount, successCount, skippedCount, failCount);
			}
		}

		LOGGER.info("Processed file {}: {} total documents, {} successful, {} skipped, {} failed",
				new Object[] { jsonlFile, documentCount, successCount, skippedCount, failCount });
	}
}
