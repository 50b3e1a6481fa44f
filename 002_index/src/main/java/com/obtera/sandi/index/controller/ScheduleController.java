/*
 * Exposes the scheduling API under /schedule: one POST creates an indexing job from a
 * ScheduleRequest and hands it to IndexingJobScheduler. The other endpoints list jobs, fetch one
 * by id, filter by status, cancel a job and report status counts. Creating a job first validates
 * fields, which can also fill in a default scheduled time. It then checks that the client exists,
 * that the time is not in the past and that a directory is given, before building the IndexingJob.
 * Job storage and state live in the scheduler; this controller translates its results into HTTP
 * statuses and maps exceptions to 500.
 */
package com.obtera.sandi.index.controller;

import com.obtera.sandi.base.model.Client;
import com.obtera.sandi.base.service.ClientService;
import com.obtera.sandi.index.model.IndexingJob;
import com.obtera.sandi.index.model.ScheduleRequest;
import com.obtera.sandi.index.model.ScheduleResponse;
import com.obtera.sandi.index.service.IndexingJobScheduler;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST controller for managing scheduled indexing jobs.
 * Provides endpoints for scheduling new jobs and managing existing scheduled jobs.
 */
@RestController
@RequestMapping("/schedule")
public class ScheduleController {
    private static final Logger LOGGER = LoggerFactory.getLogger(ScheduleController.class);

    @Autowired
    private ClientService clientService;

    @Autowired
    private IndexingJobScheduler indexingJobScheduler;

    /**
     * POST /schedule/index - Schedule a new indexing job.
     * Creates a scheduled indexing job with the specified parameters.
     *
     * @param request The schedule request containing job details
     * @return ScheduleResponse indicating success or failure
     */
    @PostMapping("/index")
    public ResponseEntity<ScheduleResponse> scheduleIndexing(@RequestBody ScheduleRequest request) {
        // The whole request is logged through its toString before any validation, so the output
        // may show null fields.
        LOGGER.info("Received schedule indexing request: {}", request);

        // Validate request
        ScheduleResponse validationError = validateRequest(request);
        // validateRequest must run before the time check below: it replaces a null scheduledTime
        // with a default, and without that isBefore would throw and turn a missing time into a
        // 500.
        if (validationError != null) {
            return ResponseEntity.badRequest().body(validationError);
        }

        // Read after validation, so requestId is known to be non-blank for every response built
        // from here on.
        String requestId = request.getRequestId();

        try {
            // Validate client exists
            Client client = clientService.getClient(request.getClientId());
            // Only existence is checked here; the job stores the clientId string from the request,
            // not anything from the Client object.
            if (client == null) {
                LOGGER.warn("Client not found: {}", request.getClientId());
                ScheduleResponse response = new ScheduleResponse(requestId, "ERROR", 
                    "Client not found: " + request.getClientId());
                return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(response);
            }

            // Validate that the scheduled time is in the future
            LocalDateTime now = LocalDateTime.now();
            // Only strictly earlier times fail, so a time equal to now is accepted. A defaulted
            // time also passes: validation at 12:00:00 sets 12:00:05, and this check compares it
            // with a later now, so it fails only if more than five seconds passed in between.
            if (request.getScheduledTime().isBefore(now)) {
                LOGGER.warn("Scheduled time is in the past: {}", request.getScheduledTime());
                ScheduleResponse response = new ScheduleResponse(requestId, "ERROR", 
                    "Scheduled time must be in the future");
                response.setScheduledTime(request.getScheduledTime());
                return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(response);
            }

            // Validate that a directory is provided
            if (request.getDirectory() == null || request.getDirectory().trim().isEmpty()) {
                // Null, empty and whitespace-only directories are all rejected here; any other
                // value is passed to the job unchanged.
                LOGGER.warn("Directory not provided in request: {}", requestId);
                ScheduleResponse response = new ScheduleResponse(requestId, "ERROR", "Directory is required");
                response.setScheduledTime(request.getScheduledTime());
                return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(response);
            }

            // Use the request ID as job ID if none is provided
            String jobId = request.getJobId();
            // Only null falls back to requestId; an empty or blank jobId from the request is kept
            // as given.
            if (jobId == null) {
                jobId = requestId;
            }

            // Create job model
            IndexingJob job = new IndexingJob(
                jobId,
                request.getClientId(),
                request.getJobType(),
                request.getCron(),
                request.getDirectory(),
                request.getFileExtensions(),
                request.getForceReindexing(),
                request.getScheduledTime(),
                request.getCreatedTime()
            );

            // Schedule the job
            boolean success = indexingJobScheduler.addJob(job);
            // addJob signals rejection by returning false rather than throwing. True gives a 200
            // with status SCHEDULED and the job id; false gives a 500.
            if (success) {
                LOGGER.info("Successfully created indexing job: {}", jobId);

                ScheduleResponse response = new ScheduleResponse(requestId, "SCHEDULED", 
                    "Indexing job created and scheduled successfully");
                response.setScheduledTime(request.getScheduledTime());
                response.setJobId(jobId);
                response.setCreatedTime(request.getCreatedTime());
                return ResponseEntity.ok(response);
            } else {
                LOGGER.error("Failed to create indexing job: {}", requestId);
                ScheduleResponse response = new ScheduleResponse(requestId, "ERROR", 
                    "Failed to create indexing job");
                response.setScheduledTime(request.getScheduledTime());
                return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(response);
            }

        } catch (Exception e) {
            // Anything thrown by the client lookup, job construction or addJob ends here; the
            // scheduled time is still echoed back in the error response.
            LOGGER.error("Error processing schedule request {}: {}", requestId, e.getMessage(), e);

            ScheduleResponse response = new ScheduleResponse(requestId, "ERROR", 
                "Internal server error: " + e.getMessage());
            response.setScheduledTime(request.getScheduledTime());
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(response);
        }
    }

    /**
     * GET /schedule/jobs - Get all indexing jobs.
     * Returns a list of all scheduled indexing jobs.
     *
     * @return List of IndexingJob objects
     */
    @GetMapping("/jobs")
    public ResponseEntity<List<IndexingJob>> getAllJobs() {
        try {
            // Returns the scheduler's list as a 200; any exception yields a 500 with no body.
            List<IndexingJob> jobs = indexingJobScheduler.getAllJobs();
            return ResponseEntity.ok(jobs);
        } catch (Exception e) {
            LOGGER.error("Error retrieving jobs: {}", e.getMessage(), e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
        }
    }

    /**
     * GET /schedule/jobs/{jobId} - Get a specific indexing job.
     * Returns details of a specific indexing job.
     *
     * @param jobId The job ID to retrieve
     * @return IndexingJob object or 404 if not found
     */
    @GetMapping("/jobs/{jobId}")
    public ResponseEntity<IndexingJob> getJob(@PathVariable String jobId) {
        try {
            // A null from the scheduler is the not-found signal and maps to 404.
            IndexingJob job = indexingJobScheduler.getJob(jobId);
            if (job != null) {
                return ResponseEntity.ok(job);
            } else {
                return ResponseEntity.notFound().build();
            }
        } catch (Exception e) {
            LOGGER.error("Error retrieving job {}: {}", jobId, e.getMessage(), e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
        }
    }

    /**
     * GET /schedule/jobs/status/{status} - Get jobs by status.
     * Returns all jobs with the specified status.
     *
     * @param status The job status to filter by
     * @return List of IndexingJob objects with the specified status
     */
    @GetMapping("/jobs/status/{status}")
    public ResponseEntity<List<IndexingJob>> getJobsByStatus(@PathVariable String status) {
        try {
            // The path value is upper-cased before the enum lookup, so lower- or mixed-case input
            // is accepted. A name that matches no JobStatus constant makes valueOf throw
            // IllegalArgumentException, which the next handler turns into a 400.
            IndexingJob.JobStatus jobStatus = IndexingJob.JobStatus.valueOf(status.toUpperCase());
            List<IndexingJob> jobs = indexingJobScheduler.getJobsByStatus(jobStatus);
            return ResponseEntity.ok(jobs);
        } catch (IllegalArgumentException e) {
            // This handler has to come before the general Exception catch, because Java rejects a
            // subclass catch placed after its superclass.
            LOGGER.warn("Invalid status parameter: {}", status);
            return ResponseEntity.badRequest().build();
        } catch (Exception e) {
            LOGGER.error("Error retrieving jobs by status {}: {}", status, e.getMessage(), e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
        }
    }

    /**
     * POST /schedule/jobs/{jobId}/cancel - Cancel a scheduled job.
     *
     * @param jobId The job ID to cancel
     * @return ScheduleResponse indicating success or failure
     */
    @PostMapping("/jobs/{jobId}/cancel")
    public ResponseEntity<ScheduleResponse> cancelJob(@PathVariable String jobId) {
        try {
            // False covers both an unknown id and a job the scheduler refuses to cancel; both
            // become a 400. The jobId fills the response's request id slot, since this endpoint
            // has no request id.
            boolean cancelled = indexingJobScheduler.cancelJob(jobId);
            if (cancelled) {
                LOGGER.info("Successfully cancelled job: {}", jobId);
                ScheduleResponse response = new ScheduleResponse(jobId, "CANCELLED", 
                    "Job cancelled successfully");
                return ResponseEntity.ok(response);
            } else {
                LOGGER.warn("Job not found or cannot be cancelled: {}", jobId);
                ScheduleResponse response = new ScheduleResponse(jobId, "ERROR", 
                    "Job not found or cannot be cancelled");
                return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(response);
            }
        } catch (Exception e) {
            LOGGER.error("Error cancelling job {}: {}", jobId, e.getMessage(), e);
            ScheduleResponse response = new ScheduleResponse(jobId, "ERROR", 
                "Internal server error: " + e.getMessage());
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(response);
        }
    }

    /**
     * GET /schedule/stats - Get job statistics.
     * Returns statistics about job status counts.
     *
     * @return Object with scheduled, running and completed job counts
     */
    @GetMapping("/stats")
    public ResponseEntity<Object> getJobStatistics() {
        try {
            // The anonymous class has no name, so var is needed to hold it. Its three public
            // fields are filled by separate scheduler calls, in declaration order, when the
            // instance is created.
            var stats = new Object() {
                public final int scheduled = indexingJobScheduler.getScheduledJobCount();
                public final int running = indexingJobScheduler.getRunningJobCount();
                public final int completed = indexingJobScheduler.getCompletedJobCount();
            };
            return ResponseEntity.ok(stats);
        } catch (Exception e) {
            LOGGER.error("Error retrieving job statistics: {}", e.getMessage(), e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
        }
    }

    /**
     * Validates the schedule request for required fields.
     *
     * @param request The request to validate
     * @return ScheduleResponse with error message if validation fails, null otherwise
     */
    private ScheduleResponse validateRequest(ScheduleRequest request) {
        // Checks run in order and stop at the first failure; requestId is checked first because
        // every later error response echoes it.
        if (request.getRequestId() == null || request.getRequestId().trim().isEmpty()) {
            LOGGER.warn("Index request missing requestId");
            return new ScheduleResponse("MISSING", "ERROR", "RequestId is required");
        }

        if (request.getClientId() == null || request.getClientId().trim().isEmpty()) {
            LOGGER.warn("Index request missing clientId");
            return new ScheduleResponse(request.getRequestId(), "ERROR", "ClientId is required");
        }

        if (request.getJobType() == null || request.getJobType().trim().isEmpty()) {
            LOGGER.warn("Index request missing job type");
            return new ScheduleResponse(request.getRequestId(), "ERROR", "Job type is missing");
        }

        // Matching is exact and case-sensitive against these eight names, so json or " JSON" is
        // rejected even though the blank check above trims.
        if(!(request.getJobType().equals("JSON")
        	|| request.getJobType().equals("JSONL")
        	|| request.getJobType().equals("TXT")
        	|| request.getJobType().equals("TXTL")
        	|| request.getJobType().equals("SITE")
        	|| request.getJobType().equals("SITEMAP")
        	|| request.getJobType().equals("JSONMAP")
        	|| request.getJobType().equals("EXCEL")))
        {
            LOGGER.warn("Index request has invalid job type");
            return new ScheduleResponse(request.getRequestId(), "ERROR", "Invalid job type");
        }

        // Mutates the request: a missing time defaults to five seconds after now, and
        // scheduleIndexing later reads this value for the job, the past-time check and every
        // response.
        if(request.getScheduledTime() == null) {
        	// set default
        	request.setScheduledTime(LocalDateTime.now().plus(5, ChronoUnit.SECONDS));
        }

        if (request.getScheduledTime() == null || request.getClientId().trim().isEmpty()) {
            LOGGER.warn("Index request missing scheduled time");
            return new ScheduleResponse(request.getRequestId(), "ERROR", "ScheduledTime is required");
        }
        
        return null; // No validation errors
    }    
}
