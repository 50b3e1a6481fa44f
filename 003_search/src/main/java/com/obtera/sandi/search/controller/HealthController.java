/*
 * Serves GET /health as a fixed plain-text service string with status 200, without consulting any
 * other component.
 */
package com.obtera.sandi.search.controller;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

// App health controller
@RestController
@RequestMapping("/health")
public class HealthController {

	/**
	 * A constant, so the endpoint shows nothing about the state of dependent services.
	 */
	private static final String SERVICE_INFO = "SANDI-Solr Search API: 0.6.4 (Build 0038) Example Vendor Inc.";
		
	@GetMapping(produces = MediaType.TEXT_PLAIN_VALUE)
	public ResponseEntity<String> health() {
		return ResponseEntity.ok(SERVICE_INFO);
	}
}
