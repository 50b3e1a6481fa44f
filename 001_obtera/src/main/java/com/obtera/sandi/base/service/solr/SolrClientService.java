/*
 * Keeps client records as documents in the "_clients" Solr collection, one per clientId, with an
 * expiring in-memory cache in front of reads. listClients and getClient fill the cache from Solr
 * query results. saveClient and deleteClient write to Solr, commit, and then evict the cached
 * entry so the next read loads the committed document. Before writing, saveClient validates the id
 * and decides which document collection the client points at, then checks through the collection
 * service that this collection exists. On read paths a SolrServerException also calls
 * solrService.reset(); an IOException is only wrapped.
 */
package com.obtera.sandi.base.service.solr;

import com.obtera.sandi.base.model.Client;
import com.obtera.sandi.base.model.Collection;
import com.obtera.sandi.base.service.ClientService;
import com.obtera.sandi.base.util.ClientException;
import com.obtera.sandi.base.util.CollectionException;
import com.obtera.util.ExpiringCache;
import com.obtera.util.StringUtil;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrInputDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Solr-based implementation of ClientService.
 * 
 * This implementation stores client information in a Solr collection
 * with one document per client. The document contains information like the client id,
 * client name, collection name, etc.
 * 
 * If enabled, the service creates the clients collection on startup if it doesn't exist.
 * All operations are logged using SLF4J.
 */
@Service
public class SolrClientService implements ClientService {

    /**
     * Logger.
     */    
    private static final Logger LOGGER = LoggerFactory.getLogger(ClientService.class);

    /**
     * Cache for clients (1000 items, 1 hour expiry).
     */    
    private final ExpiringCache<String, Client> clientCache = new ExpiringCache<>(1000, 3600);

    /**
     * Flag to indicate if collections need to be created on startup.
     */    
    @Value("${sandi.collections.create}")
    private boolean createColls;

    /**
     * Solr service for accessing the SolrClient.
     */    
    @Autowired
    private SolrService solrService;

    /**
     * Collection service for managing collections.
     */    
    @Autowired
    private SolrCollectionService collectionService;

    /**
     * Initialize the service and create the clients collection if it doesn't exist.
     */
    @PostConstruct
    @Override
    public void init() {
        LOGGER.debug("Initializing ClientService");
        // With the flag off nothing is created here, so every later query against "_clients" needs
        // that collection to exist already.
        if (createColls) {
            try {
                // This check is needed because createCollection throws "Collection already exists"
                // for a name that is present, which would otherwise log an error on every restart.
                if (!collectionService.hasCollection("_clients")) {
                    // Name and configuration are both "_clients"; createCollection replaces zero
                    // shard or replica counts with its configured defaults.
                    Collection clientsCollection = new Collection(
                            "_clients", "_clients");
                    collectionService.createCollection(clientsCollection);
                }
            } catch (Exception e) {
                // The failure is logged and swallowed so startup continues; client operations then
                // fail later, when they query the collection.
                LOGGER.error("Failed to initialize ClientService: {}", e.getMessage(), e);
            }
        }
    }

    /**
     * List all clients from Solr.
     *
     * @return List of all clients
     * @throws ClientException If retrieval fails
     */
    @Override
    public List<Client> listClients() throws ClientException {
        LOGGER.debug("Retrieving all clients from Solr collection: {}", 
                "_clients");
        try {
            // Match-all query with a 1000-row cap, so if more than 1000 client documents exist
            // only the first 1000 returned by Solr are listed.
            SolrQuery query = new SolrQuery("*:*");
            query.setRows(1000);
            QueryResponse response = solrService.getSolrClient().query(
                    "_clients", query);
            SolrDocumentList results = response.getResults();

            List<Client> clients = new ArrayList<>();
            // Each listed client is also cached under its clientId, so a listing warms the cache
            // for later getClient calls.
            for (SolrDocument doc : results) {
                Client client = solrDocumentToClient(doc);
                if (client != null) {
                    clientCache.put(client.getClientId(), client);
                    clients.add(client);
                }
            }
            LOGGER.debug("Retrieved {} clients from Solr", clients.size());
            return clients;
        } catch (SolrServerException e) {
            LOGGER.error("Failed to retrieve clients from Solr: {}", e.getMessage(), e);
            // Only SolrServerException resets the shared Solr client; the IOException branch below
            // rethrows without a reset.
            solrService.reset();
            throw new ClientException("Failed to retrieve clients", e);
        } catch (IOException e) {
            LOGGER.error("Failed to retrieve clients from Solr: {}", e.getMessage(), e);
            throw new ClientException("Failed to retrieve clients", e);
        }
    }

    /**
     * Get a client by ID from Solr.
     *
     * @param clientId Client ID
     * @return Client with the provided ID or null if not found
     * @throws ClientException If retrieval fails
     */
    @Override
    public Client getClient(final String clientId) throws ClientException {
        // A cache hit skips Solr entirely, so a document changed in Solr by other means is seen
        // only after the entry expires or is evicted here.
        Client cached = clientCache.get(clientId);
        if (cached != null) {
            LOGGER.debug("Returning client from cache: {}", clientId);
            return cached;
        }

        LOGGER.debug("Looking for client with ID: {} in Solr collection: {}", 
                clientId, "_clients");
        try {
            SolrQuery query = new SolrQuery();
            // The id is escaped and quoted so query syntax characters in it are taken literally;
            // String.valueOf turns a null id into the text "null".
            query.setQuery("clientId:\"" + ClientUtils.escapeQueryChars(String.valueOf(clientId)) + "\"");
            // One row is enough because clientToSolrDocument stores the clientId as the document
            // id as well.
            query.setRows(1);
            QueryResponse response = solrService.getSolrClient().query(
                    "_clients", query);
            SolrDocumentList results = response.getResults();

            if (results.size() > 0) {
                Client client = solrDocumentToClient(results.get(0));
                if (client != null) {
                    LOGGER.debug("Found client: {} ({})", client.getName(), clientId);
                    clientCache.put(clientId, client);
                    return client;
                }
            }
            LOGGER.debug("Client not found with ID: {}", clientId);
            // Misses are not cached, so each lookup of an unknown id queries Solr again.
            return null;
        } catch (SolrServerException e) {
            LOGGER.error("Failed to get client by ID {}: {}", clientId, e.getMessage(), e);
            solrService.reset();
            throw new ClientException("Failed to get client", e);
        } catch (IOException e) {
            LOGGER.error("Failed to get client by ID {}: {}", clientId, e.getMessage(), e);
            throw new ClientException("Failed to get client", e);
        }
    }

    /**
     * Save or update a client in Solr.
     *
     * @param client Client to save
     * @throws ClientException If saving fails
     */
    @Override
    public void saveClient(final Client client) throws ClientException {
        LOGGER.debug("Processing save client to Solr: {}", client);
        // Validation runs before the try block, so an invalid id reaches the caller as the
        // ClientException thrown by validateClient, without the wrapping done below.
        validateClient(client);
        try {
            // getClient may answer from the cache; a null result means this save is treated as a
            // new client.
            Client existingClient = getClient(client.getClientId());
            if (existingClient == null) {
                // The caller's Client object is changed in place: a new client without a
                // collection is bound to "_documents".
                if (client.getCollection() == null) {
                    client.setCollection("_documents");
                }
                if (!collectionService.hasCollection(client.getCollection())) {
                    throw new ClientException("Collection " + client.getCollection() + " does not exist");
                }
                LOGGER.info("Adding new client: {} ({})",
                        client.getName(), client.getClientId());
            } else {
                // An update that leaves the collection null keeps the stored one, for example
                // existing "shop" with incoming null is saved as "shop"; if neither has a
                // collection, "_documents" is used.
                if (client.getCollection() == null) {
                    if (existingClient.getCollection() == null) {
                        client.setCollection("_documents");
                    } else {
                        client.setCollection(existingClient.getCollection());
                    }
                } else if (!client.getCollection().equals(existingClient.getCollection())) {
                    LOGGER.info("Changed client {} collection from {} to {}",
                            client.getClientId(),
                            existingClient.getCollection(),
                            client.getCollection());
                }
                // The target collection must exist on updates too, including when it is unchanged
                // from the stored client.
                if (!collectionService.hasCollection(client.getCollection())) {
                    throw new ClientException("Collection " + client.getCollection() + " does not exist");
                }
                LOGGER.info("Updating existing client: {} ({})",
                        client.getName(), client.getClientId());
            }
            // The add is followed by a commit so the new document is visible to the next search.
            SolrInputDocument doc = clientToSolrDocument(client);
            solrService.getSolrClient().add("_clients", doc);
            solrService.getSolrClient().commit("_clients");
            // Eviction happens only after the commit succeeds, so a later getClient reloads the
            // committed version rather than the old cached one.
            clientCache.remove(client.getClientId());
            LOGGER.info("Saved client to Solr: {} ({})",
                    client.getName(), client.getClientId());
        } catch (Exception e) {
            LOGGER.error("Failed to save client to Solr: {} ({}), error: {}",
                    client.getName(), client.getClientId(), e.getMessage(), e);
            // Every failure, including the "does not exist" ClientException thrown above, is
            // wrapped again with the same message; no reset happens on this path.
            throw new ClientException(e.getMessage(), e);
        }
    }

    /**
     * Save or update a client in Solr.
     * Creates a collection named after the client's collection using the
     * provided configuration, then saves the client.
     *
     * @param client Client to save
     * @param configuration Solr configuration to use
     * @throws ClientException If saving fails
     * @throws CollectionException If collection creation fails
     */
    @Override
    public void saveClient(final Client client, final String configuration) throws ClientException, CollectionException {
        LOGGER.debug("Saving client to Solr: {} with new collection configuration: {}",
                client, configuration);
        validateClient(client);
        // The collection is created first under the client's collection name; a null name or an
        // existing collection makes createCollection throw, and the client is then not saved.
        Collection clientCollection = new Collection(client.getCollection(), configuration);
        collectionService.createCollection(clientCollection);
        // The collection now exists, so the existence check inside saveClient passes; this call
        // repeats the validation and may still default or keep the collection name.
        saveClient(client);
    }

    /**
     * Delete a client from Solr.
     *
     * @param clientId Client ID to delete
     * @return True if client was deleted, false otherwise
     * @throws ClientException If deletion fails
     */
    @Override
    public boolean deleteClient(final String clientId) throws ClientException {
        LOGGER.debug("Attempting to delete client with ID: {} from Solr collection: {}", 
                clientId, "_clients");
        try {
            // Existence is checked through getClient, so an unknown id returns false without
            // sending a delete to Solr.
            Client existingClient = getClient(clientId);
            if (existingClient == null) {
                LOGGER.warn("Client not found for deletion with ID: {}", clientId);
                return false;
            }
            // Deletes by a query on clientId, escaped and quoted in the same way as the lookup in
            // getClient.
            solrService.getSolrClient().deleteByQuery("_clients",
                    "clientId:\"" + ClientUtils.escapeQueryChars(String.valueOf(clientId)) + "\"");
            solrService.getSolrClient().commit("_clients");
            // The cache entry is evicted after the commit, so no later read returns the deleted
            // client.
            clientCache.remove(clientId);
            LOGGER.info("Successfully deleted client with ID: {} from Solr", clientId);
            return true;
        } catch (Exception e) {
            // A SolrServerException caught here is only wrapped; unlike the read methods, no reset
            // is done.
            LOGGER.error("Failed to delete client with ID {}: {}", clientId, e.getMessage(), e);
            throw new ClientException("Failed to delete client", e);
        }
    }

    /**
     * Convert a Solr document to a Client object.
     *
     * @param doc Solr document containing client data
     * @return Client object
     */
    private Client solrDocumentToClient(final SolrDocument doc) {
        Client client = new Client();
        client.setClientId(solrService.getString(doc, "clientId"));
        client.setName(solrService.getString(doc, "name"));
        client.setCollection(solrService.getString(doc, "collection"));
        // legacy defaults to false when the field is absent; a present value must be a Boolean or
        // the cast throws.
        boolean legacy = false;
        Object legacyValue = doc.getFieldValue("legacy");
        if (legacyValue != null) {
            legacy = (Boolean) legacyValue;
        }
        client.setLegacy(legacy);
        // active defaults to true when the field is absent, so documents without it load as active
        // clients.
        boolean active = true;
        Object activeValue = doc.getFieldValue("active");
        if (activeValue != null) {
            active = (Boolean) activeValue;
        }
        client.setActive(active);
        // Multi-valued fields come back as lists and are copied into arrays; an absent field
        // leaves the Client's own value unset by this method.
        @SuppressWarnings("unchecked")
        List<String> synonyms = (List<String>) doc.get("synonyms");
        if (synonyms != null) {
            client.setSynonyms(synonyms.toArray(new String[0]));
        }
        @SuppressWarnings("unchecked")
        List<String> listHigh = (List<String>) doc.get("fields_high");
        if (listHigh != null) {
            client.setFieldsHigh(listHigh.toArray(new String[0]));
        }
        @SuppressWarnings("unchecked")
        List<String> listLow = (List<String>) doc.get("fields_low");
        if (listLow != null) {
            client.setFieldsLow(listLow.toArray(new String[0]));
        }
        @SuppressWarnings("unchecked")
        List<String> listContent = (List<String>) doc.get("fields_content");
        if (listContent != null) {
            client.setFieldsContent(listContent.toArray(new String[0]));
        }
        // Each service URL is read through solrService.getString and copied onto the client
        // unchanged.
        client.setEmbServiceUrl(solrService.getString(doc, "emb_service_url"));
        client.setLlmServiceUrl(solrService.getString(doc, "llm_service_url"));
        client.setNlpServiceUrl(solrService.getString(doc, "nlp_service_url"));
        client.setRerServiceUrl(solrService.getString(doc, "rer_service_url"));
        client.setCliServiceUrl(solrService.getString(doc, "cli_service_url"));
        client.setClsServiceUrl(solrService.getString(doc, "cls_service_url"));
        // The two processing flags are set only when present, leaving the Client's initial values
        // otherwise.
        Boolean clientSearchProcessing = (Boolean) doc.get("client_search_processing");
        if(clientSearchProcessing != null) {
            client.setClientSearchProcessing(clientSearchProcessing);
        }
        Boolean clientIndexProcessing = (Boolean) doc.get("client_index_processing");
        if(clientIndexProcessing != null) {
            client.setClientIndexProcessing(clientIndexProcessing);
        }
        return client;
    }

    /**
     * Validate the client object.
     * 
     * @param client Client to validate
     * @throws ClientException if client is not valid
     */
    private void validateClient(Client client) throws ClientException {
        String clientId = client.getClientId();
        // Ids that are null, empty or only whitespace are rejected.
        if (clientId == null || clientId.trim().isEmpty()) {
            LOGGER.warn("Missing clientId for client {} ", client.toString());
            throw new ClientException("Missing clientId for client " + client.toString());
        }
        // Ids are also rejected when StringUtil.containsNonWordChars reports characters outside
        // its word set, checked on the untrimmed id.
        if (StringUtil.containsNonWordChars(client.getClientId())) {
            LOGGER.warn("Invalid clientId for client {} ", client.toString());
            throw new ClientException("Invalid clientId for client " + client.toString());
        }
    }

    /**
     * Convert a client to a Solr document.
     *
     * @param client Client to convert
     * @return Solr document
     */
    private SolrInputDocument clientToSolrDocument(final Client client) {
        SolrInputDocument doc = new SolrInputDocument();
        // id and clientId get the same value; lookups and deletes in this class query the clientId
        // field.
        doc.addField("id", client.getClientId());
        doc.addField("clientId", client.getClientId());
        doc.addField("name", client.getName());
        doc.addField("collection", client.getCollection());
        // The array fields are written from the Client's arrays and read back as lists by
        // solrDocumentToClient.
        doc.addField("synonyms", client.getSynonyms());
        doc.addField("fields_high", client.getFieldsHigh());
        doc.addField("fields_low", client.getFieldsLow());
        doc.addField("fields_content", client.getFieldsContent());
        doc.addField("emb_service_url", client.getEmbServiceUrl());
        doc.addField("llm_service_url", client.getLlmServiceUrl());
        doc.addField("nlp_service_url", client.getNlpServiceUrl());
        doc.addField("rer_service_url", client.getRerServiceUrl());
        doc.addField("cli_service_url", client.getCliServiceUrl());
        doc.addField("cls_service_url", client.getClsServiceUrl());
        // All four boolean flags are written on every save, so the defaults in
        // solrDocumentToClient only matter for documents stored without them.
        doc.addField("legacy", client.isLegacy());
        doc.addField("active", client.isActive());
        doc.addField("client_search_processing", client.isClientSearchProcessing());
        doc.addField("client_index_processing", client.isClientIndexProcessing());
        return doc;
    }
}
