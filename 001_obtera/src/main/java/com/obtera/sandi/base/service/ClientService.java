/*
 * Declares storage operations for Client records: listing them, looking one up by id, saving, and
 * deletion reported as a boolean result, with failures raised as ClientException.
 */
package com.obtera.sandi.base.service;

import com.obtera.sandi.base.model.Client;
import com.obtera.sandi.base.util.ClientException;
import com.obtera.sandi.base.util.CollectionException;

import java.util.List;

public interface ClientService {

    void init();

    List<Client> listClients() throws ClientException;

    Client getClient(String clientId) throws ClientException;

    void saveClient(Client client) throws ClientException;

    /**
     * This overload also takes a configuration string and can additionally fail with
     * CollectionException.
     */
    void saveClient(Client client, String configuration) throws ClientException, CollectionException;

    boolean deleteClient(String clientId) throws ClientException;
}
