/*
 * Holds one Solr collection's settings as a serializable bean with plain getters and setters and
 * no checks; the collection service creates, reads and updates collections through it.
 */
package com.obtera.sandi.base.model;

import java.io.Serializable;

/**
 * A Solr collection: its name, the configuration (configset) it uses, and its shard and replica
 * counts, where 0 means the configured default.
 */
public class Collection implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String name;
    protected String configuration;
    /**
     * Stored as given, with nothing here rejecting a negative count.
     */
    protected int shards;
    protected int replicas;

    public Collection() {
    }

    /**
     * Leaves shards and replicas at 0; the Solr tests build collections this way with only a name
     * and a configset name.
     */
    public Collection(String name, String configuration) {
        this.name = name;
        this.configuration = configuration;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getConfiguration() {
        return configuration;
    }

    public void setConfiguration(String configuration) {
        this.configuration = configuration;
    }

    public int getShards() {
        return shards;
    }

    public void setShards(int shards) {
        this.shards = shards;
    }

    public int getReplicas() {
        return replicas;
    }

    public void setReplicas(int replicas) {
        this.replicas = replicas;
    }
}
