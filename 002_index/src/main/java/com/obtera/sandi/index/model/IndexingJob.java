/*
 * Tracks one indexing job. The fields fixed at construction say what to run, for which client and
 * when, while status, message, times and counters change as the job runs. resetProgress clears
 * only the counters and the current file, and the caller sets status, message and the start and
 * completion times. The counters are plain setters with no cross-checks, so keeping processed
 * files within total files is up to the code that updates them.
 */
package com.obtera.sandi.index.model;

import java.time.LocalDateTime;

/**
 * An indexing job: what to index for which client (location is a directory, file or URL), when,
 * its status and its progress counters.
 */
public class IndexingJob {

	public enum JobStatus {
		SCHEDULED, RUNNING, COMPLETED, FAILED, CANCELLED
	}

	/**
	 * These are set once in the constructor and have no setters, so a job's identity and target
	 * never change after creation.
	 */
	private final String jobId;
	private final String clientId;
	private final String jobType;
	/**
	 * Cron and scheduledTime may each be null, and this class stores both without preferring
	 * either.
	 */
	private final String cron;
	private final String location;
	private final String fileExtensions;
	private final boolean forceReindexing;
	private final LocalDateTime scheduledTime;
	private final LocalDateTime createdTime;
	/**
	 * Stays null until a caller sets it, because the constructor assigns no status, not even
	 * SCHEDULED.
	 */
	private JobStatus status;
	private String message;
	private LocalDateTime startedTime;
	private LocalDateTime completedTime;
	/**
	 * Null before any file is reached and again after resetProgress.
	 */
	private String currentFile;
	private int totalFiles;
	private int processedFiles;
	private int totalDocuments;
	/**
	 * These document counters are separate from the file counters above, and a failed document
	 * changes no status by itself.
	 */
	private int successfulDocuments;
	private int skippedDocuments;
	private int failedDocuments;

	public IndexingJob(String jobId, String clientId, String jobType, String cron, String location,
			String fileExtensions, boolean forceReindexing, LocalDateTime scheduledTime, LocalDateTime createdTime) {
		this.jobId = jobId;
		this.clientId = clientId;
		this.jobType = jobType;
		this.cron = cron;
		this.location = location;
		this.fileExtensions = fileExtensions;
		this.forceReindexing = forceReindexing;
		this.scheduledTime = scheduledTime;
		this.createdTime = createdTime;
	}

	/**
	 * Clears the file and document counters and the current file before a run.
	 */
	public void resetProgress() {
		currentFile = null;
		totalFiles = 0;
		processedFiles = 0;
		// Document counters are reset with the file counters, so a rerun's totals start from zero
		// instead of adding to the previous run's.
		totalDocuments = 0;
		successfulDocuments = 0;
		skippedDocuments = 0;
		failedDocuments = 0;
	}

	public String getJobId() {
		return jobId;
	}

	public String getClientId() {
		return clientId;
	}

	public String getJobType() {
		return jobType;
	}

	public String getCron() {
		return cron;
	}

	public String getLocation() {
		return location;
	}

	public String getFileExtensions() {
		return fileExtensions;
	}

	public boolean getForceReindexing() {
		return forceReindexing;
	}

	public LocalDateTime getScheduledTime() {
		return scheduledTime;
	}

	public LocalDateTime getCreatedTime() {
		return createdTime;
	}

	public JobStatus getStatus() {
		return status;
	}

	public void setStatus(JobStatus status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public LocalDateTime getStartedTime() {
		return startedTime;
	}

	public void setStartedTime(LocalDateTime startedTime) {
		this.startedTime = startedTime;
	}

	public LocalDateTime getCompletedTime() {
		return completedTime;
	}

	public void setCompletedTime(LocalDateTime completedTime) {
		this.completedTime = completedTime;
	}

	public String getCurrentFile() {
		return currentFile;
	}

	public void setCurrentFile(String currentFile) {
		this.currentFile = currentFile;
	}

	public int getTotalFiles() {
		return totalFiles;
	}

	public void setTotalFiles(int totalFiles) {
		this.totalFiles = totalFiles;
	}

	public int getProcessedFiles() {
		return processedFiles;
	}

	public void setProcessedFiles(int processedFiles) {
		this.processedFiles = processedFiles;
	}

	public int getTotalDocuments() {
		return totalDocuments;
	}

	public void setTotalDocuments(int totalDocuments) {
		this.totalDocuments = totalDocuments;
	}

	public int getSuccessfulDocuments() {
		return successfulDocuments;
	}

	public void setSuccessfulDocuments(int successfulDocuments) {
		this.successfulDocuments = successfulDocuments;
	}

	public int getSkippedDocuments() {
		return skippedDocuments;
	}

	public void setSkippedDocuments(int skippedDocuments) {
		this.skippedDocuments = skippedDocuments;
	}

	public int getFailedDocuments() {
		return failedDocuments;
	}

	public void setFailedDocuments(int failedDocuments) {
		this.failedDocuments = failedDocuments;
	}

	/**
	 * Leaves out the counters, times and message, so a logged job shows only its identity,
	 * location and status.
	 */
	@Override
	public String toString() {
		return "IndexingJob{jobId='" + jobId + "', clientId='" + clientId + "', jobType='" + jobType
				+ "', location='" + location + "', status=" + status + "}";
	}
}
