/*
 * Carries the answer to a schedule call: requestId, status and message go through the superclass
 * constructor, while the scheduled time, job id and creation time start null and are set
 * afterwards through the setters when a job is known.
 */
package com.obtera.sandi.index.model;

import java.time.LocalDateTime;

/**
 * Response body of the /schedule calls: requestId (or jobId), status, message and the job's times.
 */
public class ScheduleResponse extends AdminResponse {

	private LocalDateTime scheduledTime;
	private String jobId;
	private LocalDateTime createdTime;

	public ScheduleResponse(String requestId, String status, String message) {
		super(requestId, status, message);
	}

	public LocalDateTime getScheduledTime() {
		return scheduledTime;
	}

	public void setScheduledTime(LocalDateTime scheduledTime) {
		this.scheduledTime = scheduledTime;
	}

	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public LocalDateTime getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(LocalDateTime createdTime) {
		this.createdTime = createdTime;
	}
}
