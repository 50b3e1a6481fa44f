/*
 * Keeps indexing jobs in three in-memory maps and moves each job through them. addJob puts a job
 * in the scheduled map, a one-second poll moves due jobs into the running map and hands them to a
 * fixed thread pool, and the worker thread files the job in the completed map when its processor
 * returns or throws. The job type string picks which processor runs the job. Cancelling a
 * scheduled job moves it straight to the completed map, while cancelling a running one only raises
 * a stop flag. The poll, addJob, getJob and cancelJob share the object lock; the worker and the
 * listing methods do not.
 */
package com.obtera.sandi.index.service;

import com.obtera.sandi.index.model.IndexingJob;
import com.obtera.sandi.index.model.IndexingJob.JobStatus;
import com.obtera.sandi.index.service.processors.JsonlProcessingService;
import com.obtera.sandi.index.service.processors.SiteProcessingService;
import com.obtera.sandi.index.service.processors.SitemapProcessingService;
import com.obtera.sandi.index.service.processors.TxtlProcessingService;
import com.obtera.sandi.index.util.IndexerException;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Service for scheduling and executing indexing jobs.
 * 
 */
@Service
public class IndexingJobScheduler {

	private static final Logger LOGGER = LoggerFactory.getLogger(IndexingJobScheduler.class);

	@Autowired
	private JsonlProcessingService jsonlProcessingService;

	@Autowired
	private TxtlProcessingService txtlProcessingService;

	@Autowired
	private SiteProcessingService siteProcessingService;

	@Autowired
	private SitemapProcessingService sitemapProcessingService;

	/**
	 * Pool size, and also the cap on how many jobs may sit in runningJobs at once; it is 4 when
	 * the property is absent.
	 */
	@Value("${sandi.jobs.threads:4}")
	private int jobThreads;

	private ExecutorService jobExecutor;

	/**
	 * A job ID sits in one of these three maps at a time, except for a brief moment while a worker
	 * files a finished job (see executeJobAsync).
	 */
	private final ConcurrentMap<String, IndexingJob> scheduledJobs = new ConcurrentHashMap<>();

	private final ConcurrentMap<String, IndexingJob> runningJobs = new ConcurrentHashMap<>();

	/**
	 * Holds COMPLETED, FAILED and CANCELLED jobs; nothing in this class removes them, so their IDs
	 * stay taken for addJob.
	 */
	private final ConcurrentMap<String, IndexingJob> completedJobs = new ConcurrentHashMap<>();

	/**
	 * IDs of running jobs whose cancellation was requested; read after the processor returns to
	 * choose CANCELLED over COMPLETED, and cleared when the job is filed.
	 */
	private final Set<String> cancelRequestedJobs = ConcurrentHashMap.newKeySet();

	@PostConstruct
	public void init() {
		AtomicInteger threadCount = new AtomicInteger();
		// Threads are daemon threads, so a busy pool does not keep the JVM alive; the counter
		// names them sandi-job-1, sandi-job-2 and so on.
		jobExecutor = Executors.newFixedThreadPool(jobThreads, r -> {
			Thread thread = new Thread(r, "sandi-job-" + threadCount.incrementAndGet());
			thread.setDaemon(true);
			return thread;
		});
		LOGGER.info("Indexing job executor started with {} threads", jobThreads);
	}

	@PreDestroy
	public void shutdown() {
		// shutdownNow interrupts workers still running jobs and drops queued tasks.
		jobExecutor.shutdownNow();
	}

	/**
	 * Check for scheduled jobs that need to be executed every second.
	 */
	@Scheduled(fixedDelay = 1000)
	public synchronized void checkAndExecuteJobs() {
		// The schedule leaves a one-second gap between the end of one pass and the start of the
		// next. Because the method is synchronized, a pass never overlaps addJob or cancelJob, so
		// no job can be added or cancelled halfway through a pass.
		LocalDateTime now = LocalDateTime.now();

		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Checking for scheduled jobs to execute at {}", now);
		}

		List<IndexingJob> jobsToExecute = new ArrayList<>();

		// Find jobs that are scheduled and due to run
		for (IndexingJob job : scheduledJobs.values()) {
			// A job is due only when its scheduled time is strictly before the clock; a job with
			// no scheduled time is never picked here and stays scheduled. Candidates come in map
			// iteration order, not ordered by time.
			if ((job.getStatus() == JobStatus.SCHEDULED) && (job.getScheduledTime() != null)
					&& (LocalDateTime.now().isAfter(job.getScheduledTime()))) {
				jobsToExecute.add(job);
			}
		}

		// Starts jobs only when a thread is free. For example, with 4 threads and 3 running, at
		// most one due job starts in this pass and the rest wait for a later pass.
		if (!jobsToExecute.isEmpty() && runningJobs.size() < jobThreads) {
			LOGGER.info("Found {} jobs ready to execute, {} job threads free", jobsToExecute.size(), (jobThreads - runningJobs.size()));
			for (IndexingJob job : jobsToExecute) {

				// runningJobs grows inside this loop, so this re-check stops the loop once the
				// pool is full.
				if (runningJobs.size() >= jobThreads) {
					break;
				}

				try {
					// Move job from scheduled to running
					scheduledJobs.remove(job.getJobId());
					job.setStatus(JobStatus.RUNNING);
					job.setStartedTime(LocalDateTime.now());
					// The job enters runningJobs before it is submitted, so the capacity count
					// includes it even before its worker starts.
					runningJobs.put(job.getJobId(), job);

					LOGGER.info("Starting execution of job: {}", job.getJobId());

					// Submit job for async execution
					jobExecutor.submit(() -> {
						executeJobAsync(job);
					});

				} catch (Exception e) {
					// Reached if submit is rejected, for example after shutdown; the job is
					// already in runningJobs, so it is taken out again and filed as FAILED.
					LOGGER.error("Error starting job execution for {}: {}", job.getJobId(), e.getMessage(), e);
					job.setStatus(JobStatus.FAILED);
					job.setMessage("Failed to start job: " + e.getMessage());
					job.setCompletedTime(LocalDateTime.now());
					runningJobs.remove(job.getJobId());
					completedJobs.put(job.getJobId(), job);
				}

			}
		}

		// Log current job statistics
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Job statistics - Scheduled: {}, Running: {}, Completed: {}", scheduledJobs.size(), runningJobs.size(), completedJobs.size());
		}
	}

	/**
	 * Execute an indexing job asynchronously.
	 */
	public void executeJobAsync(IndexingJob job) {
		LOGGER.info("Executing indexing job: {}", job);

		// Progress counters are cleared before the processor fills them in.
		job.resetProgress();

		try {
			String jobType = job.getJobType();
			// The job type is matched exactly and case-sensitively; any other value, null
			// included, throws and ends in the FAILED branch below.
			if ("JSONL".equals(jobType)) {
				// Directory or JSONL processing job
				jsonlProcessingService.executeIndexingJob(job);
			} else if ("TXTL".equals(jobType)) {
				// Directory or TXTL processing job
				txtlProcessingService.executeIndexingJob(job);
			} else if ("SITE".equals(jobType)) {
				// Website scan job
				siteProcessingService.executeIndexingJob(job);
			} else if ("SITEMAP".equals(jobType)) {
				// Sitemap indexing job
				sitemapProcessingService.executeIndexingJob(job);
			} else {
				// Unsupported job type
				throw new IndexerException("Unknown job type: " + jobType);
			}

			// Mark as cancelled or completed
			if (cancelRequestedJobs.contains(job.getJobId())) {
				// A processor that returns normally after a stop request counts as CANCELLED, not
				// COMPLETED.
				job.setStatus(JobStatus.CANCELLED);
				job.setCompletedTime(LocalDateTime.now());
				LOGGER.info("Job {} cancelled", job.getJobId());
			} else {
				job.setStatus(JobStatus.COMPLETED);
				job.setCompletedTime(LocalDateTime.now());
				LOGGER.info("Job {} completed successfully", job.getJobId());
			}

		} catch (Exception e) {
			// Any exception from a processor, including an unknown type, marks the job FAILED and
			// overwrites any message the processor set.
			LOGGER.error("Job {} failed: {}", job.getJobId(), e.getMessage(), e);
			job.setStatus(JobStatus.FAILED);
			job.setMessage("Job execution failed: " + e.getMessage());
			job.setCompletedTime(LocalDateTime.now());
		} finally {
			// Runs on every outcome. The job enters completedJobs before it leaves runningJobs, so
			// a lookup between the two steps still finds it, and the running count drops only
			// after the job is filed.
			job.setCurrentFile(null);
			completedJobs.put(job.getJobId(), job);
			runningJobs.remove(job.getJobId());
			cancelRequestedJobs.remove(job.getJobId());
			// The stop set is static in JobProcessingService, so clearing it through the JSONL
			// service clears it for every processor type.
			jsonlProcessingService.clearStopRequest(job.getJobId());
		}
	}

	/**
	 * Add a new job to the scheduler.
	 */
	public synchronized boolean addJob(IndexingJob job) {
		// Returns false rather than throwing for a null job or a null ID.
		if ((job == null) || (job.getJobId() == null)) {
			LOGGER.warn("Cannot add null job or job with null ID");
			return false;
		}

		// An ID present in any of the three maps is refused, finished jobs included, so a finished
		// job's ID cannot be reused while its record is held.
		String jobId = job.getJobId();

		// Check if job already exists
		if (scheduledJobs.containsKey(jobId) || runningJobs.containsKey(jobId) || completedJobs.containsKey(jobId)) {
			LOGGER.warn("Job with ID {} already exists", jobId);
			return false;
		}

		// Add to scheduled jobs
		scheduledJobs.put(jobId, job);
		// The status is set after the put, but both happen under the lock that checkAndExecuteJobs
		// holds, so a pass never sees the job before it is SCHEDULED.
		job.setStatus(JobStatus.SCHEDULED);

		LOGGER.info("Added job to scheduler: {}", job);

		return true;
	}

	/**
	 * Get a job by its ID.
	 */
	public synchronized IndexingJob getJob(String jobId) {
		// Check in all collections
		IndexingJob job = scheduledJobs.get(jobId);
		// Looks in scheduled, then running, then completed; returns null when the ID is in none of
		// them.
		if (job == null) {
			job = runningJobs.get(jobId);
		}
		if (job == null) {
			job = completedJobs.get(jobId);
		}
		return job;
	}

	/**
	 * Cancel a scheduled or running job.
	 */
	public synchronized boolean cancelJob(String jobId) {
		// Try to remove from scheduled jobs first
		IndexingJob job = scheduledJobs.remove(jobId);
		// A job that has not started is filed as CANCELLED at once.
		if (job != null) {
			job.setStatus(JobStatus.CANCELLED);
			job.setMessage("Job cancelled by user");
			job.setCompletedTime(LocalDateTime.now());
			completedJobs.put(jobId, job);
			LOGGER.info("Cancelled scheduled job: {}", jobId);
			return true;
		}

		// Try to cancel running job
		job = runningJobs.get(jobId);
		if (job != null) {
			// A running job is only flagged; executeJobAsync sets CANCELLED once the processor
			// returns. The stop set is shared by all processors, so raising it through the JSONL
			// service reaches processors that poll isStopRequested. Returns true while the job is
			// still running; a finished job gives false.
			cancelRequestedJobs.add(jobId);
			jsonlProcessingService.stopIndexingJob(jobId);
			job.setMessage("Cancelling job");
			LOGGER.info("Cancel requested for running job: {}", jobId);
			return true;
		}

		LOGGER.warn("Job not found for cancellation: {}", jobId);
		return false;
	}

	/**
	 * Get all jobs.
	 */
	public List<IndexingJob> getAllJobs() {
		// Not synchronized: the maps are copied one after another, so the list reflects each map
		// as it was when copied.
		List<IndexingJob> allJobs = new ArrayList<>();
		allJobs.addAll(scheduledJobs.values());
		allJobs.addAll(runningJobs.values());
		allJobs.addAll(completedJobs.values());
		return allJobs;
	}

	/**
	 * Get jobs by status.
	 */
	public List<IndexingJob> getJobsByStatus(JobStatus status) {
		List<IndexingJob> jobs = new ArrayList<>();
		// A null status throws NullPointerException from the switch; any status not listed yields
		// an empty list.
		switch (status) {
		case SCHEDULED:
			jobs.addAll(scheduledJobs.values());
			break;
		case RUNNING:
			jobs.addAll(runningJobs.values());
			break;
		case COMPLETED:
		case FAILED:
		case CANCELLED:
			jobs.addAll(completedJobs.values());
			// completedJobs mixes the three final states, so it is filtered down to the one
			// requested.
			jobs.removeIf(job -> (job.getStatus() != status));
			break;
		}
		return jobs;
	}

	/**
	 * Get the count of scheduled jobs.
	 */
	public int getScheduledJobCount() {
		// The counts read the maps directly without taking the lock.
		return scheduledJobs.size();
	}

	/**
	 * Get the count of running jobs.
	 */
	public int getRunningJobCount() {
		return runningJobs.size();
	}

	/**
	 * Get the count of completed jobs.
	 */
	public int getCompletedJobCount() {
		return completedJobs.size();
	}

}
