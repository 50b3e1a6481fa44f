/*
 * Declares management of collections by name: listing names, fetching a Collection, checking
 * existence, and creating, updating and deleting collections, each of which can fail with
 * CollectionException.
 */
package com.obtera.sandi.base.service;

import com.obtera.sandi.base.model.Collection;
import com.obtera.sandi.base.util.CollectionException;

import java.util.List;

public interface CollectionService {

    void init();

    List<String> listCollections() throws CollectionException;

    Collection getCollection(String name) throws CollectionException;

    /**
     * Gives a yes/no existence answer without returning the Collection itself.
     */
    boolean hasCollection(String name) throws CollectionException;

    void createCollection(Collection collection) throws CollectionException;

    boolean deleteCollection(String name) throws CollectionException;

    void updateCollection(Collection collection) throws CollectionException;
}
