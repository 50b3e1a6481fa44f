package com.obtera.sandi.index.model;

import java.time.LocalDateTime;

/**
 * Response body of the /schedule calls: requestId (or jobId), status, message and the job's times.
 */
public class ScheduleResponse {

	private String requestId;
	private String status;
	private String message;
	private LocalDateTime scheduledTime;
	private String jobId;
	private LocalDateTime createdTime;

	public ScheduleResponse(String requestId, String status, String message) {
		this.requestId = requestId;
		this.status = status;
		this.message = message;
	}

	public String getRequestId() {
		return requestId;
	}

	public String getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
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
