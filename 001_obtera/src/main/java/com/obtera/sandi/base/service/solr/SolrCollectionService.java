package com.obtera.sandi.base.service.solr;

import com.obtera.sandi.base.model.Collection;
import com.obtera.sandi.base.service.CollectionService;
import com.obtera.sandi.base.util.CollectionException;
import com.obtera.sandi.base.util.ConfigurationException;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.request.CollectionAdminRequest;
import org.apache.solr.client.solrj.response.CollectionAdminResponse;
import org.apache.solr.common.util.SimpleOrderedMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Solr-based implementation of CollectionService.
 * 
 * This implementation uses Solr to store and manage collections.
 * It uses the CollectionAdminRequest from the Solr client API to perform
 * collection management operations including listing, creating, updating, and
 * deleting collections.
 * 
 * If enabled, the service creates the _documents collection on startup if it doesn't exist.
 * All operations are logged using SLF4J.
 */
@Service
public class SolrCollectionService implements CollectionService {

    /**
     * Logger.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(SolrCollectionService.class);

    /**
     * Flag to indicate if collections need to be created on startup.
     */
    @Value("${sandi.collections.create}")
    private boolean createColls;

    /**
     * Configuration for new collections: number of shards.
     */
    @Value("${sandi.collections.config.shards:1}")
    private int collsConfigShards;

    /**
     * Configuration for new collections: number of replicas.
     */
    @Value("${sandi.collections.config.replicas:1}")
    private int collsConfigReplicas;
    
    /**
     * Solr service for accessing SolrClient.
     */
    @Autowired 
    private SolrService solrService;

    /**
     * Solr configuration service.
     */
    @Autowired
    private SolrConfigurationService configurationService;

    /**
     * Initialize the service and create the _documents collection if it doesn't exist.
     */
    @PostConstruct
    @Override
    public void init() {
        LOGGER.debug("Initializing CollectionService");
        // Startup creation is opt-in through sandi.collections.create. Failures are logged and
        // swallowed, so startup continues.
        if (createColls) {
            try {
                if (!hasCollection("_documents")) {
                    // The default collection's name and configuration are both "_documents".
                    Collection defaultCollection = new Collection("_documents", "_documents");
                    createCollection(defaultCollection);
                }
            } catch (Exception e) {
                LOGGER.error("Failed to initialize CollectionService: {}", e.getMessage(), e);
            }
        }
    }

    /**
     * List all collections available in Solr.
     * 
     * @return List of collection names (includes all collections, filtering by name or path should be done by caller)
     * @throws CollectionException If the collections cannot be retrieved
     */
    @Override
    public List<String> listCollections() throws CollectionException {
        LOGGER.debug("Listing all collections from Solr");
        try {
            CollectionAdminRequest.List listRequest = new CollectionAdminRequest.List();
            CollectionAdminResponse response = listRequest.process(solrService.getSolrClient());

            @SuppressWarnings("unchecked")
            List<String> collections = (List<String>) response.getResponse().get("collections");

            if (collections == null) {
                collections = new ArrayList<>();
            }

            LOGGER.info("Found {} collections: {}", collections.size(), collections);
            return collections;
        } catch (SolrServerException e) {
            LOGGER.error("Failed to list collections: {}", e.getMessage(), e);
            // Only server errors reset the shared Solr client. The thrown CollectionException
            // carries the message but not the cause.
            solrService.reset();
            throw new CollectionException("Failed to list collections: " + e.getMessage());
        } catch (IOException e) {
            LOGGER.error("Failed to list collections: {}", e.getMessage(), e);
            throw new CollectionException("Failed to list collections: " + e.getMessage());
        }
    }

    /**
     * Checks if a collection exists in Solr.
     * 
     * @param name Collection name to check
     * @return true if the collection exists, false otherwise
     * @throws CollectionException If checking collection existence fails
     */
    @Override
    public boolean hasCollection(String name) throws CollectionException{
        // Each call sends a full LIST request. The name must match exactly, including case.
        List<String> collections = listCollections();
        if(collections.contains(name)) {
            return true;
        }
        return false;
    }    

    /**
     * Get collection details by name from Solr.
     * 
     * @param name Collection name
     * @return Collection details object or null if collection doesn't exist
     * @throws CollectionException If the collection cannot be retrieved
     */
    @Override
    public Collection getCollection(String name) throws CollectionException {
        if (name == null || name.trim().isEmpty()) {
            throw new CollectionException("Collection name cannot be null or empty");
        }
        
        // The existence check costs a separate LIST request before the cluster status call.
        if (!hasCollection(name)) {
            return null;
        }
        LOGGER.debug("Getting collection details for: {}", name);
        try {
            CollectionAdminRequest.ClusterStatus clusterStatusRequest = new CollectionAdminRequest.ClusterStatus();
            clusterStatusRequest.setCollectionName(name);
            CollectionAdminResponse response = clusterStatusRequest.process(solrService.getSolrClient());
            
            @SuppressWarnings("unchecked")
            SimpleOrderedMap<?> cluster = (SimpleOrderedMap<?>)response.getResponse().get("cluster");
            // Returns null with a warning when any level of cluster, collections or the named
            // entry is missing from the status.
            if (cluster != null) {
                @SuppressWarnings("unchecked")
                Map<?, ?> collections = (Map<?, ?>)cluster.get("collections");
                if (collections != null) {
                    @SuppressWarnings("unchecked")
                    LinkedHashMap<?, ?> collectionData = (LinkedHashMap<?, ?>)collections.get(name);
                    if (collectionData != null) {
                        String configName = (String)collectionData.get("configName");
                        Collection collection = new Collection(name, configName);
                        @SuppressWarnings("unchecked")
                        LinkedHashMap<?, ?> shardMap = (LinkedHashMap<?, ?>)collectionData.get("shards");
                        // The shard count is the number of entries in the shards map; for example,
                        // shard1 and shard2 give 2.
                        int shards = shardMap.size();
                        collection.setShards(shards);
                        // replicationFactor is read as a Long and narrowed to int.
                        long replicas = (long)collectionData.get("replicationFactor");
                        collection.setReplicas((int)replicas);
                        LOGGER.info("Found collection '{}' with configuration '{}'", name, configName);
                        return collection;
                    }
                }
            }
            LOGGER.warn("Could not retrieve configuration details for collection '{}'", name);
            return null;
        } catch (SolrServerException | IOException e) {
            LOGGER.error("Failed to get collection '{}': {}", name, e.getMessage(), e);
            throw new CollectionException("Failed to get collection details: " + e.getMessage());
        }
    }
    
    /**
     * Create a new collection in Solr.
     * 
     * @param collection Collection object with name, shards, replicas, and configuration
     * @throws CollectionException If the collection cannot be created
     */
    @Override
    public void createCollection(final Collection collection) throws CollectionException {
        String name = collection.getName();
        if (name == null || name.trim().isEmpty()) {
            throw new CollectionException("Collection name cannot be null or empty");
        }

        // Creating an existing collection is an error, not a no-op, so init callers check
        // hasCollection first.
        if (hasCollection(name)) {
            throw new CollectionException("Collection already exists");
        }

        int shards = collection.getShards();
        // Zero means unset and takes the configured default (1 unless
        // sandi.collections.config.shards says otherwise); negatives are rejected. Replicas follow
        // the same rule below.
        if (shards == 0) {
            shards = collsConfigShards;
        }
        else {
            if (shards < 0) {
                throw new CollectionException("Invalid collection shards");
            }
        }
        int replicas = collection.getReplicas();
        if (replicas == 0) {
            replicas = collsConfigReplicas;
        }
        else {
            if (replicas < 0) {
                throw new CollectionException("Invalid collection replicas");
            }
        }
        String configuration = collection.getConfiguration();
        // Resolution order: an explicit configuration first, then a directory named after the
        // collection under the collections directory, otherwise "_documents". For example, "acme"
        // with no "acme" directory gets "_documents", while "_clients" maps to "_clients" either
        // way.
        if (configuration == null || configuration.length() == 0) {
            // Determine configuration based on directory structure
            Path path = Path.of(configurationService.getCollectionsDirectory(), name);
            if (Files.exists(path)) {
                configuration = name; // Use custom configuration
            } else if ("_clients".equals(name)) {
                configuration = "_clients";
            } else if ("_documents".equals(name)) {
                configuration = "_documents";
            } else {
                configuration = "_documents"; // default configuration
            }
        }
        // Resolved names are never blank. Only an explicit all-whitespace configuration gets here,
        // because it passes the length check above.
        if (configuration == null || configuration.trim().isEmpty()) {
            throw new CollectionException("Invalid configuration name");
        }
        try {
            // A configuration missing in Solr is uploaded from the folder of the same name under
            // the collections directory before the create request uses it.
            if(configurationService.hasConfiguration(configuration) == false) {
                // upload the configuration if it doesn't exist yet
                configurationService.uploadConfiguration(configuration, 
                    Path.of(configurationService.getCollectionsDirectory(), configuration));
            }
            LOGGER.debug("Creating collection: '{}' with configuration: '{}' shards: {} replicas: {}", 
                    name, configuration, shards, replicas);
            CollectionAdminRequest.Create createRequest = CollectionAdminRequest.createCollection(name, configuration, shards, replicas);
            createRequest.process(solrService.getSolrClient());
            CollectionAdminRequest.Reload reloadRequest = CollectionAdminRequest.reloadCollection(name);
            reloadRequest.process(solrService.getSolrClient());
            LOGGER.info("Successfully created collection '{}' with configuration '{}'", name, configuration);
        } catch (SolrServerException | IOException | ConfigurationException e) {
            // Configuration upload errors are also reported as CollectionException. The original
            // cause is not attached.
            LOGGER.error("Failed to create collection '{}' with config '{}': {}", name, configuration, e.getMessage(), e);
            throw new CollectionException("Failed to create collection: " + e.getMessage());
        }
    }

    /**
     * Delete a collection from Solr.
     * 
     * @param name Collection name to delete
     * @return true if the collection was deleted
     * @throws CollectionException If the collection cannot be deleted
     */
    @Override
    public boolean deleteCollection(String name) throws CollectionException {
        if (name == null || name.trim().isEmpty()) {
            throw new CollectionException("Collection name cannot be null or empty");
        }
        LOGGER.debug("Deleting collection '{}'", name);
        try {
            // No existence check is made. The method returns true whenever the request completes
            // and never returns false.
            CollectionAdminRequest.Delete deleteRequest = CollectionAdminRequest.deleteCollection(name);
            deleteRequest.process(solrService.getSolrClient());
            LOGGER.info("Successfully deleted collection '{}'", name);
            return true;
        } catch (SolrServerException | IOException e) {
            LOGGER.error("Failed to delete collection '{}': {}", name, e.getMessage(), e);
            throw new CollectionException("Failed to delete collection: " + e.getMessage());
        }
    }
    
    /**
     * Update collection configuration.
     * 
     * @param collection Collection object with name, shards, replicas, and configuration
     * @throws CollectionException If the collection cannot be updated
     */
    @Override
    public void updateCollection(final Collection collection) throws CollectionException {
        String name = collection.getName();
        if (name == null || name.trim().isEmpty()) {
            throw new CollectionException("Collection name cannot be null or empty");
        }

        String config = collection.getConfiguration();
        if (config == null || config.trim().isEmpty()) {
            throw new CollectionException("Configuration cannot be null or empty");
        }

        // Shards and replicas only need to be non-negative here. The request below sends just the
        // configuration name.
        int shards = collection.getShards();
        if (shards < 0) {
            throw new CollectionException("Invalid collection shards");
        }
        int replicas = collection.getReplicas();
        if (replicas < 0) {
            throw new CollectionException("Invalid collection replicas");
        }
        
        if (!hasCollection(name)) {
            throw new CollectionException("Collection " + name + " does not exist");
        }
        
        LOGGER.info("Updating collection '{}' to use configuration '{}'", name, config);
        // The property map stays empty; the configuration name is set as a request attribute
        // instead.
        Map<String, Object> propertiesToModify = new HashMap<>();
        try {
            // Unlike createCollection, this does not upload a configuration that is not yet in
            // Solr.
            CollectionAdminRequest.Modify modifyRequest = CollectionAdminRequest.modifyCollection(name, propertiesToModify);
            modifyRequest.setAttribute("collection.configName", config);
            modifyRequest.process(solrService.getSolrClient());
            // Reload after the change so the collection's cores pick up the new configuration.
            CollectionAdminRequest.Reload reloadRequest = CollectionAdminRequest.reloadCollection(name);
            reloadRequest.process(solrService.getSolrClient());
            LOGGER.info("Successfully updated collection '{}' to use configuration '{}'", name, config);
        } catch (SolrServerException | IOException e) {
            LOGGER.error("Failed to update collection '{}' with config '{}': {}", name, config, e.getMessage(), e);
            throw new CollectionException("Failed to update collection configuration: " + e.getMessage());
        }
    }
}
