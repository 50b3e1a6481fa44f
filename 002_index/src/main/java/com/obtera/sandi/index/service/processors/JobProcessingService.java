/*
 * Base for the per-type job processors: each subclass implements executeIndexingJob and uses these
 * helpers to send batches of JSON documents to the indexer and keep a job's document counters
 * current. Stop requests live in one static set, so a stop raised or cleared through any subclass
 * instance is seen by all of them.
 */
package com.obtera.sandi.index.service.processors;

import com.obtera.sandi.base.model.Client;
import com.obtera.sandi.base.service.ClientService;
import com.obtera.sandi.index.model.IndexingJob;
import com.obtera.sandi.index.service.IndexerService;
import com.obtera.sandi.index.util.IndexerException;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Service responsible for processing a job type.
 *
 *
 */
@Service
public abstract class JobProcessingService {

	private static final Logger LOGGER = LoggerFactory.getLogger(JobProcessingService.class);

	// Thread-safe set of job IDs with a pending stop request, shared by all processors.
	private static final Set<String> stopIndexingJobIds = ConcurrentHashMap.newKeySet();

	@Autowired
	protected ClientService clientService;

	@Autowired
	protected IndexerService indexerService;

	public abstract void executeIndexingJob(IndexingJob job) throws IndexerException;

	/**
	 * Stop an actively running indexing job (JSONL/TXTL processing).
	 */
	public void stopIndexingJob(String jobId) {
		// Null IDs are ignored here and in clearStopRequest, and isStopRequested reports false for
		// them.
		if (jobId != null) {
			stopIndexingJobIds.add(jobId);
		}
	}

	/**
	 * Clear the stop request for a job after it finishes.
	 */
	public void clearStopRequest(String jobId) {
		if (jobId != null) {
			stopIndexingJobIds.remove(jobId);
		}
	}

	/**
	 * Check whether a stop request is pending for this job.
	 */
	protected boolean isStopRequested(String jobId) {
		if ((jobId != null) && (stopIndexingJobIds.contains(jobId))) {
			return true;
		}
		return false;
	}

	/**
	 * Snapshot order is total, successful, skipped, failed, the order setDocumentCounts expects in
	 * before.
	 */
	protected int[] getDocumentCounts(IndexingJob job) {
		return new int[] { job.getTotalDocuments(), job.getSuccessfulDocuments(), job.getSkippedDocuments(), job.getFailedDocuments(), };
	}

	/**
	 * Writes the snapshot plus the deltas, so repeated calls with running totals never double
	 * count. For example, before {10, 8, 1, 1} with deltas 5, 3, 1, 1 gives 15, 11, 2, 2.
	 */
	protected void setDocumentCounts(IndexingJob job, int[] before, int total, int successful, int skipped,
			int failed) {
		job.setTotalDocuments(before[0] + total);
		job.setSuccessfulDocuments(before[1] + successful);
		job.setSkippedDocuments(before[2] + skipped);
		job.setFailedDocuments(before[3] + failed);
	}

	protected void setResultMessage(IndexingJob job, boolean cancelled) {
		job.setMessage(String.format(
				"%s: %d indexed, %d skipped, %d failed out of %d documents", cancelled ? "Cancelled" : "Completed",
				job.getSuccessfulDocuments(), job.getSkippedDocuments(), job.getFailedDocuments(),
				job.getTotalDocuments()));
	}

	protected int[] indexBatch(String jobId, Client client, List<JSONObject> batch, boolean forceReindexing,
			boolean isCommit) throws IndexerException {
		// Result slots, in order: indexed, skipped, failed.
		int[] output = new int[3];
		// The stop check is passed as a supplier so the indexer can consult it while working
		// through the batch.
		try {
			// Process and index the batch
			int indexed = indexerService.processJsonDocuments(client, batch, forceReindexing, () -> isStopRequested(jobId));

			// When isCommit is set, the collection is committed after the batch.
			if (isCommit) {
				indexerService.commit(client.getCollection());
			}

			output[0] = indexed;
			// Unindexed documents count as skipped only when no stop was requested, since a stop
			// can leave documents unindexed. For example, 50 sent and 45 indexed gives {45, 5, 0},
			// or {45, 0, 0} after a stop.
			if (!isStopRequested(jobId)) {
				output[1] = Math.max(0, (batch.size() - indexed)); // skipped
			}
		} catch (Exception e) {
			String msg = e.getMessage();
			// A missing collection aborts the caller; any other error marks the whole batch
			// failed, e.g. {0, 0, 50}, and lets the caller go on.
			if ((msg != null) && (msg.contains("Collection not found"))) {
				throw new IndexerException(msg, e);
			}
			LOGGER.warn("Job: {} Failed to index a batch of {} documents: {}",
					new Object[] { jobId, batch.size(), msg });
			output[2] = batch.size(); // failed
		}

		return output;
	}

}
