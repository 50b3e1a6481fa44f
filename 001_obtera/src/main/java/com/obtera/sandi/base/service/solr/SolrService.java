package com.obtera.sandi.base.service.solr;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.impl.CloudSolrClient;
import org.apache.solr.client.solrj.impl.Http2SolrClient;
import org.apache.solr.common.SolrDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Solr service providing client management and connection lifecycle.
 *
 * <p>Manages the {@link CloudSolrClient} instance with ZooKeeper integration,
 * configuration from application properties, an HTTP/2 client,
 * and utility methods for field extraction from {@link SolrDocument} results.</p>
 */
@Service
public class SolrService {
    private static final Logger LOGGER = LoggerFactory.getLogger(SolrService.class);

    /**
     * ZooKeeper connection string from application properties.
     * Format: "host1:port1,host2:port2,host3:port3"
     */
    @Value("${sandi.solr.zookeeper.hosts:localhost:2181}")
    private String zookeeperHosts;

    /**
     * Optional username for HTTP Basic Authentication.
     */
    @Value("${sandi.solr.username:}")
    private String username;

    /**
     * Optional password for HTTP Basic Authentication.
     */
    @Value("${sandi.solr.password:}")
    private String password;

    /**
     * Connection timeout in milliseconds (default: 10 seconds).
     */
    @Value("${sandi.solr.connection.timeout:10000}")
    private int connectionTimeout;

    /**
     * Socket timeout in milliseconds (default: 60 seconds).
     */
    @Value("${sandi.solr.socket.timeout:60000}")
    private int socketTimeout;

    /**
     * Solr client instance.
     * Initialized during {@link #init()}, closed during {@link #close()}.
     */
    private SolrClient solrClient;

    /**
     * HTTP/2 client the Solr client sends through. The Solr client does not close a client handed
     * to it, so it is closed here with it.
     */
    private Http2SolrClient httpClient;

    /**
     * Initialize CloudSolrClient with ZooKeeper and HTTP/2 configuration.
     *
     * <p>Called automatically during Spring bean initialization to establish
     * connection to the Solr cluster.</p>
     *
     * @throws RuntimeException If CloudSolrClient cannot be created
     */
    @PostConstruct
    public void init() {
        LOGGER.info("Initializing SolrService with ZooKeeper hosts: {}", zookeeperHosts);
        LOGGER.debug("Connection timeout: {}ms, Socket timeout: {}ms", connectionTimeout, socketTimeout);

        // Build ZooKeeper hosts list from comma-separated string
        List<String> zkHosts = Arrays.asList(zookeeperHosts.split(","));

        // Optional.empty() below means no ZooKeeper chroot, and the socket timeout property is
        // applied as the ZooKeeper client timeout.
        Http2SolrClient httpClient = null;
        try {
            // Build SolrClient based on authentication requirements

            // Basic auth is switched on by a non-empty password alone; a username with an empty
            // password connects without credentials.
            if (!password.isEmpty()) {
                Http2SolrClient.Builder httpBuilder = new Http2SolrClient.Builder();
                httpBuilder.withBasicAuthCredentials(username, password);
                httpClient = httpBuilder.build();
            } else {
                httpClient = (new Http2SolrClient.Builder()).build();
            }

            // Build and configure CloudSolrClient
            this.solrClient = (new CloudSolrClient.Builder(zkHosts, Optional.empty()))
                    .withZkConnectTimeout(connectionTimeout, TimeUnit.MILLISECONDS)
                    .withZkClientTimeout(socketTimeout, TimeUnit.MILLISECONDS)
                    .withHttpClient(httpClient)
                    .build();
            this.httpClient = httpClient;

            LOGGER.info("CloudSolrClient initialized successfully with ZooKeeper hosts: {}", zookeeperHosts);
        } catch (Exception e) {
            LOGGER.error("Failed to initialize CloudSolrClient: {}", e.getMessage(), e);
            if (httpClient != null) {
                httpClient.close();
            }
            // Rethrown so a failed build stops bean creation; during reset it propagates to the
            // caller of reset.
            throw e;
        }
    }

    /**
     * Get the Solr client instance.
     *
     * <p>Returns the initialized {@link CloudSolrClient} for executing Solr operations.</p>
     *
     * @return SolrClient instance
     */
    public synchronized SolrClient getSolrClient() {
        // Synchronized with reset, so the field is not read while a reset is running; a caller may
        // still keep a client that a later reset closes.
        return this.solrClient;
    }

    /**
     * Extract string field from Solr document.
     *
     * @param doc   Solr document
     * @param field field name
     * @return string value or null if field doesn't exist
     */
    protected String getString(SolrDocument doc, String field) {
        Object value = doc.getFieldValue(field);
        if (value == null) {
            return null;
        }
        return value.toString();
    }

    /**
     * Extract integer field from Solr document.
     *
     * <p>Handles Integer values directly, or attempts to parse String values as integers.
     * Returns null if field doesn't exist or cannot be converted to integer.</p>
     *
     * @param doc   Solr document
     * @param field field name
     * @return integer value or null if field doesn't exist or conversion fails
     */
    protected Integer getInteger(SolrDocument doc, String field) {
        Object value = doc.getFieldValue(field);
        // Only Integer and String values convert: a Long or other Number yields null, "42" parses
        // to 42, and " 42" yields null.
        if (value instanceof Integer) {
            return (Integer) value;
        }
        if (value instanceof String) {
            try {
                return Integer.parseInt((String) value);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    @PreDestroy
    public void close() {
        // Null only if init failed before assignment; the field is not cleared after closing, and
        // close errors are only logged, so reset still goes on to init.
        if (this.solrClient != null) {
            try {
                LOGGER.debug("Closing CloudSolrClient connection");
                this.solrClient.close();
                LOGGER.info("CloudSolrClient closed successfully");
            } catch (IOException e) {
                LOGGER.error("Error closing CloudSolrClient: {}", e.getMessage(), e);
            }
        }
        if (this.httpClient != null) {
            this.httpClient.close();
        }
    }

    /**
     * Reset the Solr client connection.
     *
     * <p>Closes the existing client and reinitializes it.</p>
     */
    public synchronized void reset() {
        // The old client is closed before a new one is built; if init throws, the field still
        // refers to the closed client.
        this.close();
        this.init();
    }
}
