/*
 * Five Solr services share one live SolrCloud reached through ZooKeeper, and the context starts
 * with collection creation on, so every test depends on that startup. Every test also depends on
 * the configuration and synonym directories under ../conf, relative to the working directory.
 * Tests that make a collection, document or synonym set name it with System.nanoTime() and remove
 * it in a finally block. The configuration and client tests name theirs the same way but delete as
 * one of their checked steps. Several tests also check the missing case, where the expected result
 * is null, false or empty rather than an exception.
 */
package com.obtera.sandi.base.service.solr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obtera.sandi.base.model.Client;
import com.obtera.sandi.base.model.Collection;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrInputDocument;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

/**
 * Runs the library's Solr services against a real SolrCloud: start it first with
 * stubs/solr-start.sh (ZooKeeper at 127.0.0.1:9983/solr) and stop it with stubs/solr-stop.sh.
 * The context start creates _documents, _clients and _synonyms from ../conf/collections.
 */
@SpringJUnitConfig({ SolrService.class, SolrConfigurationService.class, SolrCollectionService.class,
        SolrClientService.class, SolrSynonymService.class })
@TestPropertySource(properties = {
        "sandi.solr.zookeeper.hosts=127.0.0.1:9983/solr",
        "sandi.collections.create=true",
        "sandi.collections.directory=../conf/collections",
        "sandi.synonyms.directory=../conf/synonyms" })
class SolrServicesTest {

    @Autowired
    private SolrService solrService;
    @Autowired
    private SolrConfigurationService configurationService;
    @Autowired
    private SolrCollectionService collectionService;
    @Autowired
    private SolrClientService clientService;
    @Autowired
    private SolrSynonymService synonymService;

    @Test
    void startupCreatesCollectionsWithTheirConfigurations() throws Exception {
        List<String> collections = collectionService.listCollections();
        assertTrue(collections.containsAll(List.of("_documents", "_clients", "_synonyms")), collections.toString());
        // The configset name is read back from the cluster, and _documents uses the one with its
        // own name; an unknown collection name gives null, not an exception.
        Collection documents = collectionService.getCollection("_documents");
        assertEquals("_documents", documents.getConfiguration());
        assertEquals(1, documents.getShards());
        assertEquals(1, documents.getReplicas());
        assertNull(collectionService.getCollection("no_such_collection"));
    }

    @Test
    void uploadsAndDeletesConfiguration() throws Exception {
        // The configuration is uploaded from the _clients collection directory under a fresh name.
        // Deleting it twice shows that the first delete reports true and the second false, once
        // nothing is left.
        String name = "test_cfg_" + System.nanoTime();
        configurationService.uploadConfiguration(name, Path.of("../conf/collections/_clients"));
        assertTrue(configurationService.hasConfiguration(name));
        assertTrue(configurationService.deleteConfiguration(name));
        assertFalse(configurationService.listConfigurations().contains(name));
        assertFalse(configurationService.deleteConfiguration(name));
    }

    @Test
    void typeAheadCollectionMatchesPrefixes() throws Exception {
        String name = "_ta_test_" + System.nanoTime();
        collectionService.createCollection(new Collection(name, "_typeahead"));
        try {
            assertEquals("_typeahead", collectionService.getCollection(name).getConfiguration());
            SolrClient solr = solrService.getSolrClient();
            // The same _id is sent twice with an atomic inc of 3, so the second add updates the
            // first document, leaving one hit with count 3 + 3 = 6, read back as a long.
            for (int run = 0; run < 2; run++) {
                SolrInputDocument doc = new SolrInputDocument();
                doc.addField("_id", "new york city");
                doc.addField("count", Map.of("inc", 3));
                solr.add(name, doc);
                solr.commit(name);
            }
            // new_yo is only a prefix of the stored id, so the hit shows prefix matching on
            // text_edge; _val_:count adds the count as a function score.
            SolrDocumentList hits = solr.query(name, new SolrQuery("text_edge:new_yo AND _val_:count")
                    .setFields("_id", "count", "_indexed")).getResults();
            assertEquals(1, hits.getNumFound());
            assertEquals("new york city", hits.get(0).getFieldValue("_id"));
            assertEquals(6L, hits.get(0).getFieldValue("count"));
            // _indexed was never sent, so the collection's configuration sets it.
            assertNotNull(hits.get(0).getFieldValue("_indexed"));
            // updateCollection swaps the configset of an existing collection, and the new one
            // reads back as _clients.
            collectionService.updateCollection(new Collection(name, "_clients"));
            assertEquals("_clients", collectionService.getCollection(name).getConfiguration());
        } finally {
            // Deletion runs even when a check fails and must report true; hasCollection then
            // confirms the name is gone.
            assertTrue(collectionService.deleteCollection(name));
        }
        assertFalse(collectionService.hasCollection(name));
    }

    @Test
    void documentsKeepChunksAsChildrenWithVectors() throws Exception {
        SolrClient solr = solrService.getSolrClient();
        String id = "test_client/doc_" + System.nanoTime();
        // Parent fields follow the _documents schema, and title shows that a client field the test
        // adds freely is still accepted.
        SolrInputDocument parent = new SolrInputDocument();
        parent.addField("_id", id);
        parent.addField("_clientId", "test_client");
        parent.addField("_uuid", "u1");
        parent.addField("_text_content", List.of("hello chunk world"));
        parent.addField("title", "any client field");
        List<SolrInputDocument> chunks = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            SolrInputDocument chunk = new SolrInputDocument();
            chunk.addField("_text", "chunk " + i);
            // Seeds 1 and 2 give each child its own 128-value vector; the knn query below uses
            // seed 2, which is chunk 1's vector.
            chunk.addField("_emb", vector(i + 1));
            chunks.add(chunk);
        }
        // Adding the list under _embs nests the chunks as child documents of the parent in one
        // block.
        parent.addField("_embs", chunks);
        solr.add("_documents", parent);
        solr.commit("_documents");
        try {
            SolrDocument stored = solr.getById("_documents", id);
            // _indexed and _created are set by the collection, since the test never sends them.
            assertNotNull(stored.getFieldValue("_indexed"));
            assertNotNull(stored.getFieldValue("_created"));
            // This is a block join to parents: the knn runs over child _emb vectors, is limited by
            // preFilter to this parent's block through _root_, and each parent scores its best
            // child (score=max).
            SolrQuery knn = new SolrQuery("{!parent which=\"_uuid:*\" score=max v=$knn}")
                    .setFields("_id", "score");
            knn.set("knn", "{!knn f=_emb topK=2 preFilter=$pre v=$vector}");
            knn.set("pre", "_root_:\"" + id + "\"");
            // List.toString gives the bracketed, comma-separated form, for example [-50, -48, -46,
            // ...] for seed 2, which the knn parser reads as the query vector.
            knn.set("vector", vector(2).toString());
            assertEquals(id, solr.query("_documents", knn).getResults().get(0).getFieldValue("_id"));
            // Children get ids made of the parent id, /_embs# and their position, and they carry
            // the parent id in _root_; sorting by _id puts #0 first.
            SolrDocumentList children = solr.query("_documents", new SolrQuery("{!child of='_uuid:*'}_id:\"" + id + "\"")
                    .setFields("_id", "_root_", "_text").setSort("_id", SolrQuery.ORDER.asc)).getResults();
            assertEquals(2, children.getNumFound());
            assertEquals(id + "/_embs#0", children.get(0).getFieldValue("_id"));
            assertEquals(id, children.get(0).getFieldValue("_root_"));
        } finally {
            // Deleting by _root_ removes the parent and both children together, since all of them
            // share that root.
            solr.deleteByQuery("_documents", "_root_:\"" + id + "\"");
            solr.commit("_documents");
        }
    }

    @Test
    void savesGetsListsAndDeletesClient() throws Exception {
        String clientId = "test_client_" + System.nanoTime();
        // The third constructor argument is null, yet the saved client reads back with collection
        // _documents, as active and as not legacy, so those values are filled in on save or read.
        Client client = new Client(clientId, "Test client", null);
        client.setFieldsHigh(new String[] { "title" });
        client.setSynonyms(new String[] { "example" });
        clientService.saveClient(client);
        Client stored = clientService.getClient(clientId);
        assertEquals("_documents", stored.getCollection());
        assertEquals("Test client", stored.getName());
        assertEquals(List.of("title"), List.of(stored.getFieldsHigh()));
        assertTrue(stored.isActive());
        assertFalse(stored.isLegacy());
        assertTrue(clientService.listClients().stream().anyMatch(c -> clientId.equals(c.getClientId())));
        // Deleting reports true once; after that getClient gives null and a second delete reports
        // false.
        assertTrue(clientService.deleteClient(clientId));
        assertNull(clientService.getClient(clientId));
        assertFalse(clientService.deleteClient(clientId));
    }

    @Test
    void uploadsReadsAndDeletesSynonymSet() throws Exception {
        String name = "test_syn_" + System.nanoTime();
        // The synonym file is named relative to the configured synonyms directory and is given a
        // language code.
        synonymService.uploadSynonyms(name, "example.txt", "en");
        try {
            assertTrue(synonymService.listSynonymSets().contains(name));
            // getAllSynonyms gives a flat list for one word in one set. getSynonyms maps each word
            // to a list of synonym groups across the sets named, and an unknown set gives an empty
            // map.
            assertEquals(List.of("automobile", "motor vehicle"), synonymService.getAllSynonyms("car", name));
            Map<String, List<List<String>>> found = synonymService.getSynonyms(List.of("laptop"), List.of(name));
            assertEquals(List.of(List.of("notebook", "portable computer")), found.get("laptop"));
            assertTrue(synonymService.getSynonyms(List.of("laptop"), List.of("no_such_set")).isEmpty());
        } finally {
            assertTrue(synonymService.deleteSynonyms(name));
        }
        assertFalse(synonymService.listSynonymSets().contains(name));
    }

    @Test
    void synonymLookupsTakeWordsAsPlainText() throws Exception {
        String name = "test_syn_words_" + System.nanoTime();
        // The file is written into the configured synonyms directory, because the upload takes
        // only a file name from there.
        Path file = Path.of("../conf/synonyms", name + ".txt");
        // One multi-word rule and one hyphenated rule, each mapping one way with =>.
        Files.writeString(file, "sports car => racer\nwi-fi => wireless\n");
        try {
            synonymService.uploadSynonyms(name, file.getFileName().toString(), "en");
            // the upload initializes the service again, which keeps each language once
            assertEquals(List.of("en"), ReflectionTestUtils.getField(synonymService, "languages"));
            // A two-word phrase is looked up as one entry, not as separate words.
            assertEquals(List.of("racer"), synonymService.getAllSynonyms("sports car", name));
            // quotes, query syntax and blank words in the list neither break nor change the query
            List<String> words = List.of("wi-fi", " ", "say \"hi\" (now)");
            Map<String, List<List<String>>> found = synonymService.getSynonyms(words, List.of(name));
            assertEquals(List.of(List.of("wireless")), found.get("wi-fi"));
            // Size 1 means only wi-fi matched, and the blank and quoted entries add no keys.
            assertEquals(1, found.size(), found.toString());
            // the stored synonyms carry no vectors, so the vector lookup finds none
            assertTrue(synonymService.getSynonyms(words, vector(1).toString(), List.of(name)).isEmpty());
        } finally {
            // Both the uploaded set and the file written for it are removed.
            synonymService.deleteSynonyms(name);
            Files.delete(file);
        }
    }

    // Element i is ((i × seed) mod 100) − 50, so values lie in −50..49 and fit a byte; for seed 2,
    // i = 60 gives 120 mod 100 − 50 = −30.
    private static List<Integer> vector(int seed) {
        List<Integer> vector = new ArrayList<>();
        for (int i = 0; i < 128; i++) {
            vector.add(((i * seed) % 100) - 50);
        }
        return vector;
    }
}
