/*
 * Holds a client's settings plus two request-only values, a configuration string and a
 * create-collection flag, and can rebuild a plain Client from the inherited settings.
 */
package com.obtera.sandi.index.model;

import com.obtera.sandi.base.model.Client;

public class ClientRequest extends Client {

	private static final long serialVersionUID = -3047870049849716415L;
	private String configuration;
	private Boolean createCollection;

	public String getConfiguration() {
		return configuration;
	}

	public void setConfiguration(String configuration) {
		this.configuration = configuration;
	}

	/**
	 * Returns the wrapper type, so the value is null until it is set.
	 */
	public Boolean isCreateCollection() {
		return createCollection;
	}

	public void setCreateCollection(Boolean createCollection) {
		this.createCollection = createCollection;
	}

	/**
	 * Builds a new Client through its constructor and setters from the inherited fields;
	 * configuration and createCollection are not carried over.
	 */
	public Client getClient() {
		Client client = new Client(clientId, name, collection);
		client.setSynonyms(synonyms);
		client.setFieldsHigh(fieldsHigh);
		client.setFieldsLow(fieldsLow);
		client.setFieldsContent(fieldsContent);
		client.setEmbServiceUrl(embServiceUrl);
		client.setLlmServiceUrl(llmServiceUrl);
		client.setNlpServiceUrl(nlpServiceUrl);
		client.setRerServiceUrl(rerServiceUrl);
		client.setCliServiceUrl(cliServiceUrl);
		client.setClsServiceUrl(clsServiceUrl);
		client.setLegacy(legacy);
		client.setActive(active);
		client.setClientSearchProcessing(clientSearchProcessing);
		client.setClientIndexProcessing(clientIndexProcessing);
		return client;
	}
	
	@Override
	public String toString() {
		// Prints only the identity fields, the request values and the two flags; field lists and
		// service URLs are left out.
		return "ClientRequest{" +
				"clientId='" + clientId + '\'' +
				", name='" + name + '\'' +
				", collection='" + collection + '\'' +
				", configuration='" + configuration + '\'' +
				", createCollection='" + createCollection + '\'' +
				", legacy=" + legacy +
				", active=" + active +
				'}';
	}
}
