package com.obtera.sandi.base.service.solr;

import com.obtera.sandi.base.service.ConfigurationService;
import com.obtera.sandi.base.util.ConfigurationException;
import com.obtera.sandi.base.util.Utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.request.ConfigSetAdminRequest;
import org.apache.solr.client.solrj.response.ConfigSetAdminResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Service for managing Solr configuration sets.
 *
 * <p>Provides operations to list, upload, and delete configuration sets in the Solr cluster
 * via ConfigSet API. Handles ZIP compression for configuration set uploads.</p>
 *
 * @see ConfigurationService
 * @see com.obtera.sandi.base.util.Utils#createZipFile(Path, Path)
 */
@Service
public class SolrConfigurationService implements ConfigurationService {
    private static final Logger LOGGER = LoggerFactory.getLogger(SolrConfigurationService.class);

    /**
     * Default source location for configuration sets.
     * Configurable via `sandi.collections.directory` property.
     */
    @Value("${sandi.collections.directory:/sandi/conf/collections}")
    private String collectionsDirectory;

    @Autowired
    private SolrService solrService;

    /**
     * Answers by fetching the full list from Solr on every call, so it costs one ConfigSet API
     * round trip and can throw or reset the client just as listConfigurations does.
     */
    @Override
    public boolean hasConfiguration(String name) throws ConfigurationException {
        List<String> configurations = listConfigurations();
        if (configurations.contains(name)) {
            return true;
        }
        return false;
    }

    /**
     * List all available configuration sets in the Solr cluster.
     *
     * @return list of configuration set names
     * @throws ConfigurationException if listing fails
     */
    @Override
    public List<String> listConfigurations() throws ConfigurationException {
        LOGGER.debug("Listing all configuration sets from Solr ZooKeeper");
        try {
            ConfigSetAdminRequest.List listRequest = new ConfigSetAdminRequest.List();
            ConfigSetAdminResponse response = listRequest.process(solrService.getSolrClient());
            // Names arrive under the "configSets" key and the cast is unchecked; a reply without
            // that key yields an empty list rather than null.
            List<String> configSets = (List<String>) response.getResponse().get("configSets");
            if (configSets == null) {
                configSets = new ArrayList<>();
            }
            LOGGER.info("Found {} configuration sets: {}", configSets.size(), configSets);
            return configSets;
        } catch (SolrServerException e) {
            LOGGER.error("Failed to list configuration sets: {}", e.getMessage(), e);
            // Only a SolrServerException rebuilds the shared client via reset; an IOException is
            // reported without touching the connection.
            solrService.reset();
            throw new ConfigurationException("Failed to list configuration sets: " + e.getMessage());
        } catch (IOException e) {
            LOGGER.error("Failed to list configuration sets: {}", e.getMessage(), e);
            throw new ConfigurationException("Failed to list configuration sets: " + e.getMessage());
        }
    }

    /**
     * Upload a configuration set from the collections directory.
     *
     * <p>Loads configuration from `{collectionsDirectory}/{name}` directory, compresses
     * it to ZIP format, and uploads to Solr ZooKeeper.</p>
     *
     * @param name configuration set name
     * @throws ConfigurationException if upload fails or configuration not found
     * @see #uploadConfiguration(String, Path)
     */
    @Override
    public void uploadConfiguration(String name) throws ConfigurationException {
        // The set name doubles as the subdirectory name, e.g. name "products" with the default
        // directory reads /sandi/conf/collections/products.
        uploadConfiguration(name, Path.of(collectionsDirectory, name));
    }

    /**
     * Upload a configuration set from a custom path.
     *
     * <p>Compresses the configuration directory to ZIP format and uploads to Solr ZooKeeper.
     * Temporary ZIP file is automatically deleted after upload.</p>
     *
     * @param name configuration set name
     * @param path path to configuration directory
     * @throws ConfigurationException if upload fails
     */
    @Override
    public void uploadConfiguration(String name, Path path) throws ConfigurationException {
        // A name that is empty after trimming, such as "  ", is rejected, but an accepted name is
        // sent untrimmed.
        if (name == null || name.trim().isEmpty()) {
            throw new ConfigurationException("Configuration set name cannot be null or empty");
        }

        // Only existence is checked here; whether the path is a directory is left to the ZIP step.
        if (path == null || !Files.exists(path)) {
            throw new ConfigurationException("Configuration set path must exist: " + path);
        }

        LOGGER.info("Uploading configuration set '{}' from path: {}", name, path);
        // Stays null if temp file creation fails, which lets the finally block skip deletion.
        Path tempZip = null;

        try {
            // Create temporary ZIP file
            tempZip = Files.createTempFile("configfile-", ".zip");

            // Create ZIP from config directory
            Utils.createZipFile(path, tempZip);

            // Upload ZIP to Solr
            ConfigSetAdminRequest.Upload uploadRequest = new ConfigSetAdminRequest.Upload();
            uploadRequest.setConfigSetName(name);
            uploadRequest.setUploadFile(tempZip.toFile(), "application/zip");

            // The temp ZIP must still exist while this request runs; it is removed only in
            // finally, after the request completes or fails.
            uploadRequest.process(solrService.getSolrClient());
            LOGGER.info("Successfully uploaded configuration set '{}' to ZooKeeper", name);
        } catch (SolrServerException | IOException e) {
            LOGGER.error("Failed to upload configuration set '{}': {}", name, e.getMessage());
            throw new ConfigurationException("Failed to upload configuration set: " + e.getMessage());
        } finally {
            // Clean up temp ZIP file
            if (tempZip != null) {
                try {
                    Files.deleteIfExists(tempZip);
                } catch (IOException e) {
                    // A failed cleanup is logged only, so it never replaces the upload result or
                    // the exception already being thrown.
                    LOGGER.warn("Failed to remove tmp file '{}': {}", tempZip.toString(), e.getMessage());
                }
            }
        }
    }

    /**
     * Delete a configuration set from the Solr cluster.
     *
     * <p>Removes the named configuration set from ZooKeeper. If the configuration set does not exist,
     * logs a warning and returns false without throwing an exception.</p>
     *
     * @param name configuration set name
     * @return true if configuration was deleted, false if it didn't exist
     * @throws ConfigurationException if name is null/empty or deletion fails
     */
    @Override
    public boolean deleteConfiguration(String name) throws ConfigurationException {
        if (name == null || name.trim().isEmpty()) {
            throw new ConfigurationException("Configuration set name cannot be null or empty");
        }

        // Existence is checked with a separate list request first, so a missing set returns false
        // instead of reaching the Delete API; this check can itself throw.
        if (!hasConfiguration(name)) {
            LOGGER.warn("Configuration set {} does not exist.", name);
            return false;
        }

        LOGGER.info("Deleting configuration set '{}'", name);
        try {
            ConfigSetAdminRequest.Delete deleteRequest = new ConfigSetAdminRequest.Delete();
            deleteRequest.setConfigSetName(name);

            deleteRequest.process(solrService.getSolrClient());
            LOGGER.info("Successfully deleted configuration set '{}'", name);
            return true;
        } catch (SolrServerException | IOException e) {
            LOGGER.error("Failed to delete configuration set '{}': {}", name, e.getMessage(), e);
            throw new ConfigurationException("Failed to delete configuration set: " + e.getMessage());
        }
    }

    @Override
    public void uploadConfigFile(String name, Path path) throws ConfigurationException {
        if (name == null || name.trim().isEmpty()) {
            throw new ConfigurationException("Configuration set name cannot be null or empty");
        }

        if (path == null || !Files.exists(path)) {
            throw new ConfigurationException("Configuration path must exist: " + path);
        }

        // Unlike uploadConfiguration, the file is sent as-is under the ZIP content type with no
        // compression step, so it is expected to already be a ZIP archive; its content is not
        // checked.
        if (Files.isDirectory(path)) {
            throw new ConfigurationException("Configuration must be a file: " + path);
        }

        LOGGER.info("Uploading configuration set '{}' from path: {}", name, path);

        try {
            // Upload ZIP to Solr
            ConfigSetAdminRequest.Upload uploadRequest = new ConfigSetAdminRequest.Upload();
            uploadRequest.setConfigSetName(name);
            uploadRequest.setUploadFile(path.toFile(), "application/zip");

            uploadRequest.process(solrService.getSolrClient());
            LOGGER.info("Successfully uploaded configuration set '{}' to ZooKeeper", name);
        } catch (SolrServerException | IOException e) {
            LOGGER.error("Failed to upload configuration set '{}': {}", name, e.getMessage(), e);
            throw new ConfigurationException("Failed to upload configuration set: " + e.getMessage());
        }
    }

    @Override
    public void deleteConfigFile(String name) throws ConfigurationException {
        // Always throws after logging, so callers must treat this operation as unavailable.
        LOGGER.warn("deleteConfigFile operation is not supported - individual files cannot be deleted from config sets. " +
                    "Use deleteConfigSet('{}') to delete the entire configuration set instead.", name);

        throw new ConfigurationException(
                "Individual config file deletion is not supported. Use deleteConfigSet() instead.");
    }

    /**
     * Get the collections directory path.
     *
     * @return collections directory
     */
    public String getCollectionsDirectory() {
        return collectionsDirectory;
    }
}
