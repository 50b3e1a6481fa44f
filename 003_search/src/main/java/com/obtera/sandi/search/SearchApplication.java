/*
 * Starts the search service as a Spring Boot application, either on its own through main or
 * deployed as a WAR in a servlet container through configure. Component scanning covers the whole
 * com.obtera.sandi package tree, so beans from sibling packages such as the base client service
 * are picked up as well. A startup line is logged once this bean has been built.
 */
package com.obtera.sandi.search;

import jakarta.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;
import org.springframework.context.annotation.ComponentScan;

@SpringBootApplication
@ComponentScan(basePackages = "com.obtera.sandi")
public class SearchApplication extends SpringBootServletInitializer {
	private static final Logger LOGGER = LoggerFactory.getLogger(SearchApplication.class);

	@Override
	protected SpringApplicationBuilder configure(SpringApplicationBuilder application) {
		// Used only for WAR deployment, where the container starts the app and main is not called;
		// it registers this class as the configuration source.
		return application.sources(SearchApplication.class);
	}

	public static void main(String[] args) {
		SpringApplication.run(SearchApplication.class, args);
	}
	
	@PostConstruct
	public void onStart() {
		// Runs once after this bean's dependencies are injected. The version text here is a
		// literal of its own, separate from the one the health endpoint returns.
		LOGGER.info("Starting SANDI-Solr Search API ver.{}", "0.6.4 (Build 0038)");
	}
}
