/*
 * Carries the body of one /schedule/index call as a mutable bean. Its fields mirror IndexingJob's
 * constructor arguments plus a requestId, with the job's location held here under the name
 * directory.
 */
package com.obtera.sandi.index.model;

import java.time.LocalDateTime;

/**
 * Request body of /schedule/index: the job to run for a client, where and when.
 */
public class ScheduleRequest {

	private String requestId;
	private String clientId;
	private String jobId;
	private String jobType;
	private String cron;
	/**
	 * Matches IndexingJob's location, which that class allows to be a directory, file or URL.
	 */
	private String directory;
	private String fileExtensions;
	/**
	 * A primitive, so a request that never sets it reads as false.
	 */
	private boolean forceReindexing;
	/**
	 * LocalDateTime carries no zone, so the time means whatever zone the code that reads it
	 * assumes.
	 */
	private LocalDateTime scheduledTime;
	private LocalDateTime createdTime;

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public String getJobType() {
		return jobType;
	}

	public void setJobType(String jobType) {
		this.jobType = jobType;
	}

	public String getCron() {
		return cron;
	}

	public void setCron(String cron) {
		this.cron = cron;
	}

	public String getDirectory() {
		return directory;
	}

	public void setDirectory(String directory) {
		this.directory = directory;
	}

	public String getFileExtensions() {
		return fileExtensions;
	}

	public void setFileExtensions(String fileExtensions) {
		this.fileExtensions = fileExtensions;
	}

	public boolean getForceReindexing() {
		return forceReindexing;
	}

	public void setForceReindexing(boolean forceReindexing) {
		this.forceReindexing = forceReindexing;
	}

	public LocalDateTime getScheduledTime() {
		return scheduledTime;
	}

	public void setScheduledTime(LocalDateTime scheduledTime) {
		this.scheduledTime = scheduledTime;
	}

	public LocalDateTime getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(LocalDateTime createdTime) {
		this.createdTime = createdTime;
	}
}
