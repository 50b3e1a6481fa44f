/*
 * Declares operations for named synonym sets: listing them, uploading one from a file name with a
 * language, deleting one, and looking up synonyms for one text or a list of queries against the
 * chosen sets. Each method except init declares SynonymException.
 */
package com.obtera.sandi.base.service;

import com.obtera.sandi.base.util.SynonymException;

import java.util.List;
import java.util.Map;

public interface SynonymService {

	public void init();

	public List<String> listSynonymSets() throws SynonymException;
	
	public void uploadSynonyms(String synset, String fileName, String language)
			throws SynonymException;
	
	public boolean deleteSynonyms(String synset)
			throws SynonymException;
	
	public List<String> getAllSynonyms(String text, String synset)
			throws SynonymException;
	
	public String getQuerySynonyms(String text, String queryEmbedding,
			List<String> synsets) throws SynonymException;
	
	/**
	 * Unlike the single-text overload, this one takes several queries at once and returns a
	 * String-to-String map instead of one String.
	 */
	public Map<String, String> getQuerySynonyms(List<String> queries, String queryEmbedding,
			List<String> synsets) throws SynonymException;
	
	public Map<String, List<String>> getSynonyms(List<String> queries, String queryEmbedding,
			List<String> synsets) throws SynonymException;
	
	/**
	 * This overload takes no query embedding and maps each query to a list of lists.
	 */
	public Map<String, List<List<String>>> getSynonyms(List<String> queries,
			List<String> synsets) throws SynonymException;

}
