/*
 * Boots the index service with Spring Boot, either standalone through main or inside a servlet
 * container through configure, with scheduled and asynchronous methods enabled and beans found
 * across the whole com.obtera.sandi package tree.
 */
package com.obtera.sandi.index;

import jakarta.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
@EnableAsync
@ComponentScan(basePackages = {"com.obtera.sandi"})
public class IndexApplication extends SpringBootServletInitializer {

    private static final Logger LOGGER = LoggerFactory.getLogger(IndexApplication.class);

    @Override
    protected SpringApplicationBuilder configure(final SpringApplicationBuilder application) {
        // A servlet container calls this when it deploys the application; registering this class
        // makes it start the same configuration that main starts.
        return application.sources(IndexApplication.class);
    }

    /**
     * Start SANDI Index Application
     *
     * @param args default parameters
     */
    public static void main(final String[] args) {
        SpringApplication.run(IndexApplication.class, args);
    }

    /**
     * Print started appilcation message
     */
    @PostConstruct
    public void onStart() {
        // Runs once after this bean is built, so the version line is logged at each startup.
        LOGGER.info("Starting SANDI-Solr Index API ver.{}", "0.4.4 (Build 0026)");
    }
}
