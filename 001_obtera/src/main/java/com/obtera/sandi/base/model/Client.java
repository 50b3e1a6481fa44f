/*
 * Holds one client's search settings as a serializable bean: identity and collection name, synonym
 * and field lists, service endpoint URLs and boolean flags. Each list-valued property has two
 * setters. The String form is parsed by Utils.stringToList and stored as an array, or as null when
 * the parser returns null. The array form stores the array as given. Flags are kept as primitives
 * but exposed through Boolean accessors.
 */
package com.obtera.sandi.base.model;

import com.obtera.sandi.base.util.Utils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public class Client implements Serializable {

    /**
     * Fixed so that serialized instances stay readable after recompiling, as long as the field
     * layout stays compatible.
     */
    private static final long serialVersionUID = 7431961303204706355L;

    protected String clientId;
    protected String name;
    protected String collection;
    protected String[] synonyms;
    protected String[] fieldsHigh;
    protected String[] fieldsLow;
    protected String[] fieldsContent;
    protected String embServiceUrl;
    protected String llmServiceUrl;
    protected String nlpServiceUrl;
    protected String rerServiceUrl;
    protected String cliServiceUrl;
    protected String clsServiceUrl;
    protected boolean legacy;
    protected boolean nested;
    protected boolean active;
    protected boolean clientSearchProcessing;
    protected boolean clientIndexProcessing;

    /**
     * Leaves every field at its default, so a client built this way is inactive (active false) and
     * has null strings and arrays until setters run.
     */
    public Client() {
    }

    /**
     * Unlike the no-arg constructor, this marks the client active; lists, URLs and the other flags
     * stay null or false.
     */
    public Client(String clientId, String name, String collection) {
        this.clientId = clientId;
        this.name = name;
        this.collection = collection;
        this.active = true;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCollection() {
        return collection;
    }

    public void setCollection(String collection) {
        this.collection = collection;
    }

    /**
     * Returns the stored array itself, so changing its elements changes this client.
     */
    public String[] getSynonyms() {
        return synonyms;
    }

    public void setSynonyms(String synonyms) {
        // A null list from the parser sets the property to null rather than to an empty array;
        // otherwise the list is copied into a new array of the same length.
        List<String> list = Utils.stringToList(synonyms, false);
        if (list == null) {
            this.synonyms = null;
        } else {
            this.synonyms = list.toArray(new String[0]);
        }
    }

    /**
     * Keeps the caller's array reference without copying, so later edits by the caller show up
     * here.
     */
    public void setSynonyms(String[] synonyms) {
        this.synonyms = synonyms;
    }

    public String[] getFieldsHigh() {
        return fieldsHigh;
    }

    /**
     * Follows the same parsing rule as the String synonyms setter: null from the parser gives a
     * null field.
     */
    public void setFieldsHigh(String fields) {
        List<String> list = Utils.stringToList(fields, false);
        if (list == null) {
            fieldsHigh = null;
        } else {
            fieldsHigh = list.toArray(new String[0]);
        }
    }

    public void setFieldsHigh(String[] fields) {
        fieldsHigh = fields;
    }

    public void setFieldsLow(String fields) {
        List<String> list = Utils.stringToList(fields, false);
        if (list == null) {
            fieldsLow = null;
        } else {
            fieldsLow = list.toArray(new String[0]);
        }
    }

    public void setFieldsLow(String[] fields) {
        fieldsLow = fields;
    }

    public String[] getFieldsContent() {
        return fieldsContent;
    }

    /**
     * With the String form, a value that the parser turns into a list of three entries becomes a
     * three-element array.
     */
    public void setFieldsContent(String fields) {
        List<String> list = Utils.stringToList(fields, false);
        if (list == null) {
            fieldsContent = null;
        } else {
            fieldsContent = list.toArray(new String[0]);
        }
    }

    public void setFieldsContent(String[] fields) {
        fieldsContent = fields;
    }

    public String[] getFieldsLow() {
        return fieldsLow;
    }

    public String getEmbServiceUrl() {
        return embServiceUrl;
    }

    public void setEmbServiceUrl(String embServiceUrl) {
        this.embServiceUrl = embServiceUrl;
    }

    public String getLlmServiceUrl() {
        return llmServiceUrl;
    }

    public void setLlmServiceUrl(String llmServiceUrl) {
        this.llmServiceUrl = llmServiceUrl;
    }

    public String getNlpServiceUrl() {
        return nlpServiceUrl;
    }

    public void setNlpServiceUrl(String nlpServiceUrl) {
        this.nlpServiceUrl = nlpServiceUrl;
    }

    public String getRerServiceUrl() {
        return rerServiceUrl;
    }

    public void setRerServiceUrl(String rerServiceUrl) {
        this.rerServiceUrl = rerServiceUrl;
    }

    public String getCliServiceUrl() {
        return cliServiceUrl;
    }

    public void setCliServiceUrl(String cliServiceUrl) {
        this.cliServiceUrl = cliServiceUrl;
    }

    public String getClsServiceUrl() {
        return clsServiceUrl;
    }

    public void setClsServiceUrl(String clsServiceUrl) {
        this.clsServiceUrl = clsServiceUrl;
    }

    /**
     * Autoboxes the primitive field, so this never returns null, even before any setter runs.
     */
    public Boolean isLegacy() {
        return legacy;
    }

    /**
     * Unboxes the argument into a primitive, so passing null throws NullPointerException; the same
     * holds for every Boolean setter below.
     */
    public void setLegacy(Boolean legacy) {
        this.legacy = legacy;
    }

    public Boolean isNested() {
        return nested;
    }

    public void setNested(Boolean nested) {
        this.nested = nested;
    }

    public Boolean isActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public Boolean isClientSearchProcessing() {
        return clientSearchProcessing;
    }

    public void setClientSearchProcessing(Boolean clientSearchProcessing) {
        this.clientSearchProcessing = clientSearchProcessing;
    }

    public Boolean isClientIndexProcessing() {
        return clientIndexProcessing;
    }

    public void setClientIndexProcessing(Boolean clientIndexProcessing) {
        this.clientIndexProcessing = clientIndexProcessing;
    }

    @Override
    public String toString() {
        // Arrays.toString renders a null synonyms array as "null". The output covers identity,
        // synonyms, URLs and flags only.
        return "Client{" +
                "clientId='" + clientId + '\'' +
                ", name='" + name + '\'' +
                ", collection='" + collection + '\'' +
                ", synonyms='" + Arrays.toString(synonyms) + '\'' +
                ", embServiceUrl='" + embServiceUrl + '\'' +
                ", llmServiceUrl='" + llmServiceUrl + '\'' +
                ", nlpServiceUrl='" + nlpServiceUrl + '\'' +
                ", rerServiceUrl='" + rerServiceUrl + '\'' +
                ", cliServiceUrl='" + cliServiceUrl + '\'' +
                ", clsServiceUrl='" + clsServiceUrl + '\'' +
                ", legacy=" + legacy +
                ", nested=" + nested +
                ", active=" + active +
                ", clientSearchProcessing=" + clientSearchProcessing +
                ", clientIndexProcessing=" + clientIndexProcessing +
                '}';
    }
}
