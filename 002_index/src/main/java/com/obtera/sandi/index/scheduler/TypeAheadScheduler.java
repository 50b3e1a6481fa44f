/*
 * Rebuilds the type-ahead index on a timer: Spring calls the periodic method one minute after
 * startup and then ten minutes after each run finishes. Both entry points check a property flag
 * before delegating to TypeAheadIndexerService. Failures are caught and logged, so they are never
 * passed on to the caller.
 */
package com.obtera.sandi.index.scheduler;

import com.obtera.sandi.index.service.TypeAheadIndexerService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Type-ahead scheduler for indexing type-ahead suggestions.
 */
@Component
public class TypeAheadScheduler {

	private static final Logger LOGGER = LoggerFactory.getLogger(TypeAheadScheduler.class);

	@Autowired
	private TypeAheadIndexerService typeAheadIndexerService;

	/**
	 * Defaults to true when the property is absent; false turns both methods into no-ops that log
	 * only at debug level.
	 */
	@Value("${sandi.typeahead.scheduler.enabled:true}")
	private boolean schedulerEnabled;

	/**
	 * Runs the type-ahead indexing job if the scheduler is enabled.
	 */
	public void indexTypeAheadScheduled() {
		if (!schedulerEnabled) {
			LOGGER.debug("Type-ahead scheduler is disabled");
			return;
		}

		try {
			LOGGER.info("Type-ahead scheduler: Starting indexing job");
			typeAheadIndexerService.indexAllTypeAhead();
			LOGGER.info("Type-ahead scheduler: Indexing job completed");
		} 
		catch (Exception e) {
			LOGGER.error("Type-ahead scheduler: Indexing job failed: {}", e.getMessage(), e);
		}
	}

	/**
	 * Scheduled method for periodic indexing (every 10 minutes).
	 * Uses fixedDelay to ensure 10 minutes between completion and next execution.
	 */
	@Scheduled(fixedDelay = 10 * 60 * 1000, initialDelay = 60 * 1000)
	public void indexTypeAheadPeriodic() {
		if (!schedulerEnabled) {
			LOGGER.debug("Type-ahead scheduler is disabled");
			return;
		}

		try {
			// Logs start and end at debug level, unlike indexTypeAheadScheduled, which logs them
			// at info.
			LOGGER.debug("Type-ahead periodic scheduler: Starting indexing job");
			typeAheadIndexerService.indexAllTypeAhead();
			LOGGER.debug("Type-ahead periodic scheduler: Indexing job completed");
		} 
		catch (Exception e) {
			LOGGER.error("Type-ahead periodic scheduler: Indexing job failed: {}", e.getMessage(), e);
		}
	}
}
