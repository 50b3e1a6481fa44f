/*
 * Stores named synonym sets as documents in the Solr collection "_synonyms" and answers lookups
 * against them. init runs after construction: it creates that collection when collection creation
 * is enabled and rebuilds the language list from the comma-separated setting. The upload check and
 * every word lookup read that list to choose the words_<language> fields. uploadSynonyms reads a
 * file under the synonyms directory in batches, and processSynonyms turns each "word => syn1,
 * syn2" line into one document; uploads and deletes commit and then rerun init. The lookups filter
 * by set name and word fields, and two of them also pass a query embedding to vector parsers on
 * the field emb.
 */
package com.obtera.sandi.base.service.solr;

import com.obtera.sandi.base.model.Collection;
import com.obtera.sandi.base.service.LanguageModelService;
import com.obtera.sandi.base.service.SynonymService;
import com.obtera.sandi.base.util.SynonymException;
import com.obtera.sandi.base.util.Utils;
import com.obtera.util.StringUtil;

import jakarta.annotation.PostConstruct;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrInputDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class SolrSynonymService implements SynonymService
{
   
   private static final Logger LOGGER = LoggerFactory.getLogger(SolrSynonymService.class);
   
   /**
    * Volatile and replaced as a whole by init rather than changed in place, so a reader on another
    * thread sees either the complete old list or the complete new one.
    */
   private volatile List<String> languages = new ArrayList<>();
   
   /**
    * When false, init skips the check for and creation of the "_synonyms" collection and only
    * rebuilds the language list.
    */
   @Value("${sandi.collections.create}")
   private boolean createColls;
   
   @Autowired(required = false)
   private LanguageModelService languageModelService;
   
   /**
    * Batch size for uploads: the number of non-empty lines buffered before processSynonyms sends
    * them to Solr. With the default 50, a file of 120 non-empty lines is sent as batches of 50, 50
    * and 20.
    */
   @Value("${sandi.embedding.process.max:50}")
   private int embeddingProcessMax;
   
   /**
    * Comma-separated language codes; init keeps only entries that are exactly two characters after
    * trimming, so "en, de,fra" yields [en, de].
    */
   @Value("${sandi.languages:en}")
   private String sandiLanguages;
   
   /**
    * Base directory that upload file names are resolved against and must stay inside.
    */
   @Value("${sandi.synonyms.directory:/sandi/conf/synonyms}")
   private String synonymsDirectory;
   
   @Autowired
   private SolrService solrService;
   
   @Autowired
   private SolrCollectionService collectionService;
   
   @Value("${sandi.embedding.byte.scale:500}")
   private int embByteScale;
   
   @Override
   @PostConstruct
   public void init()
   {
      LOGGER.debug("Initializing SynonymService");
      // Any failure while checking or creating the collection is logged and swallowed, so startup
      // continues and the language list below is still built.
      if (createColls) {
         try 
         {
            // Checking first lets init be rerun after each upload or delete without trying to
            // create an existing collection.
            if (!collectionService.hasCollection("_synonyms")) {
               // create the collection
               Collection synonymsCollection = new Collection("_synonyms", "_synonyms");
               collectionService.createCollection(synonymsCollection);
            }
         } 
         catch (Exception e) 
         {  
            LOGGER.error("Failed to initialize SynonymService: {}", e.getMessage(), e);
         }
      }
      // A new list replaces the old one, so calling init again does not repeat languages and
      // searches iterating the old list are not disturbed.
      List<String> languages = new ArrayList<>();
      String[] languagesArray = sandiLanguages.split(",");
      for (int i = 0; i < languagesArray.length; i++)
      {
         String language = languagesArray[i];
         language = language.trim();
         // Entries of any other length are dropped silently, so "english" or an empty entry from a
         // trailing comma adds nothing.
         if (language.length() == 2) {
            languages.add(language);
         }
      }
      // A single assignment publishes the finished list, so no reader ever sees it half built.
      this.languages = languages;
   }
   
   @Override
   public List<String> listSynonymSets() throws SynonymException
   {
      LOGGER.debug("Listing all synonym sets");
      
      try 
      {
         SolrQuery query = new SolrQuery("*:*");
         // Zero rows means no documents are returned; only the facet counts are needed to list the
         // distinct set names.
         query.setRows(0);
         query.setFacet(true);
         query.addFacetField("name");
         // A limit of -1 removes the facet cap so every set name is listed, and the minimum count
         // of 1 below drops names with no documents left.
         query.setFacetLimit(-1);
         query.setFacetMinCount(1);
         
         QueryResponse response = solrService.getSolrClient().query("_synonyms", query);
         
         List<String> names = new ArrayList<>();
         // When the response carries no facet for name, an empty list is returned instead of
         // failing.
         if (response.getFacetField("name") != null)
         {
            response.getFacetField("name").getValues().forEach(count -> {
               names.add(count.getName());
            });
         }
         
         LOGGER.info("Found synonym sets: {}", names);
         return names;
      } 
      catch (SolrServerException|IOException e) 
      {
         LOGGER.error("Failed to list synonym sets: {}", e.getMessage(), e);
         // The new exception carries only the message; the full cause is logged just above.
         throw new SynonymException("Failed to list synonym sets: " + e.getMessage());
      }
      
   }
   
   @Override
   public void uploadSynonyms(final String name, final String fileName, final String language) throws SynonymException
   {
      // Checks run in a fixed order (name, name characters, file name, language, then path) and
      // each failure throws before any file is read or anything is written to Solr.
      if (name == null || name.trim().isEmpty())
      {
         throw new SynonymException("Synonyms set name cannot be null or empty");
      }
      
      // A name that StringUtil.containsNonWordChars flags is rejected, which keeps the name usable
      // as a plain value in the name queries built elsewhere.
      if (StringUtil.containsNonWordChars(name))
      {
         throw new SynonymException("Invalid synonyms set name " + name);
      }
      
      if (fileName == null || fileName.trim().isEmpty())
      {
         throw new SynonymException("Synonym set file name must be provided");
      }
      
      // Only codes kept by init are allowed; a null language is rejected too, because the list
      // never holds null.
      if (!languages.contains(language))
      {
         throw new SynonymException("Language '" + language + "' not supported");
      }
      
      // Both paths are normalized so ".." segments are resolved before the prefix test: with the
      // default directory, "../other.txt" becomes /sandi/conf/other.txt, which does not start with
      // /sandi/conf/synonyms and is rejected. Path.startsWith compares whole name elements, so
      // /sandi/conf/synonyms2/x is not treated as inside the base either.
      Path baseDir = Paths.get(synonymsDirectory + "/").toAbsolutePath().normalize();
      Path path = Paths.get(synonymsDirectory + "/" + fileName).toAbsolutePath().normalize();
      if (!path.startsWith(baseDir))
      {
         throw new SynonymException("Synonyms set file must be located in the synonyms directory: " + fileName);
      }
      // The existence test runs only after containment is proven, so its message never reveals
      // paths outside the directory.
      if (path == null || !Files.exists(path))
      {
         throw new SynonymException("Synonyms set file must exist: " + path);
      }
      // A name such as "." normalizes to the base directory itself, passing both tests above; this
      // check rejects it.
      if (Files.isDirectory(path))
      {
         throw new SynonymException("Synonyms set must be a file: " + path);
      }
      
      LOGGER.info("Uploading synonym set '{}' from path: {}", name, path);
      
      // read the lines from the file
      try (BufferedReader reader = new BufferedReader(new FileReader(path.toFile())))
      {
         // Blank lines are skipped before buffering, so they never count toward a batch.
         List<String> lines = new ArrayList<>();
         String line;
         while ((line = reader.readLine()) != null)
         {
            line = line.trim();
            if (line.isEmpty()) continue;
            
            lines.add(line);
            
            // A full batch goes to Solr at once and a fresh list starts the next one, so memory
            // use stays bounded by the batch size whatever the file length.
            if (lines.size() >= embeddingProcessMax)
            {
               processSynonyms(name, lines, language);
               lines = new ArrayList<>();
            }
         }
         // Sends the last partial batch. Added documents become visible only after the commit that
         // follows; a failure in a later batch throws before that commit is reached.
         if (lines.size() > 0)
         {
            processSynonyms(name, lines, language);
         }
         
         // commit
         solrService.getSolrClient().commit("_synonyms");
         
         // call the init again
         init();
         
         LOGGER.info("Successfully uploaded synonym set '{}'", name);
         
      }
      catch (SolrServerException|IOException e) 
      {
         // The IOException branch covers both reading the file and the Solr client calls.
         LOGGER.error("Failed to upload synonym set '{}': {}", name, e.getMessage(), e);
         throw new SynonymException("Failed to upload synonym set: " + e.getMessage());
      }
   }
   
   /**
    * Turns a comma-separated line into space-separated query terms, quoting any entry that
    * contains a space and escaping quotes within it. Entries are not trimmed, so "tv, flat screen"
    * yields tv " flat screen".
    */
   String processLine(final String line)
   {
      StringBuilder sb = new StringBuilder();
      String synonyms[] = line.split(",");
      for (String synonym : synonyms)
      {
         if (sb.length() > 0) sb.append(" ");
         if (synonym.contains(" ")) 
         {
            sb.append("\"");
            sb.append(Utils.escapeQuotes(synonym));
            sb.append("\"");
         }
         else
         {
            sb.append(synonym);
         }
      }      
      return sb.toString();
   }
   
   /**
    * Builds one Solr document per valid line and sends them all in one add call without
    * committing; uploadSynonyms commits after the last batch. Invalid lines are logged and
    * skipped, not thrown.
    */
   void processSynonyms(final String name, final List<String> lines, final String language) throws IOException, SolrServerException
   {
      List<String> wordList = new ArrayList<>(lines.size());
      List<List<String>> synonymList = new ArrayList<>(lines.size());
      List<String> textList = new ArrayList<>(lines.size());
      
      for (String line : lines)
      {
         String comment = "";
         // Text after the first # is a comment; the limit of 2 keeps any later # inside the
         // comment. "car => auto, vehicle # cars" becomes "car => auto, vehicle".
         if (line.contains("#"))
         {
            String parts[] = line.split("#", 2);
            line = parts[0].trim();
            comment = " # " + parts[1].trim();
         }
         // A line that held only a comment is empty now and is skipped.
         if (line.length() == 0) continue;
         
         // Exactly one "=>" is required. "a => b => c" splits into three parts and is skipped;
         // "car =>" gives a single part because split drops trailing empty strings, so it is
         // skipped here too.
         String[] words = line.split("=>");
         if (words.length != 2)
         {
            LOGGER.warn("Invalid synonyms file format. Skipping line: {}", line);
            continue;
         }
         
         String word = words[0].trim();
         if (word.length() == 0)
         {
            LOGGER.warn("Invalid synonyms file format. Skipping line: {}", line);
            continue;
         }
         
         String wordsLine = words[1].trim();
         if (wordsLine.length() == 0)
         {
            LOGGER.warn("Invalid synonyms file format. Skipping line: {}", line);
            continue;
         }
         
         List<String> synonyms = new ArrayList<>();
         // Empty entries from doubled or trailing commas are dropped, so "auto,,vehicle," gives
         // [auto, vehicle]; if none remain, the line is skipped below.
         for (String synonym : wordsLine.split(","))
         {
            synonym = synonym.trim();
            if (synonym.length() == 0) continue;
            
            synonyms.add(synonym);
         }
         
         if (synonyms.size() == 0)
         {
            LOGGER.warn("Invalid synonyms file format. Skipping line: {}", line);
            continue;
         }
         
         // The three lists are always appended together, so index i refers to the same source line
         // in each.
         wordList.add(word);
         synonymList.add(synonyms);
         
         // Rebuilds the line in a normalized form such as "car, auto, vehicle # cars"; the loop
         // below uses only its size and the other two lists.
         StringBuilder sb = new StringBuilder();
         sb.append(word);
         for (String synonym : synonyms)
         {
            sb.append(", ");
            sb.append(synonym);
         }
         textList.add(sb.toString() + comment);
      }
      
      List<SolrInputDocument> solrDocuments = new ArrayList<>();
      // Each document stores the word under words_<language> for the upload language, the whole
      // synonym list in synonyms and the set name in name. Lookups OR across every configured
      // language field, so a word uploaded as "de" is still found.
      for (int i = 0; i < textList.size(); i++)
      {
         SolrInputDocument solrDoc = new SolrInputDocument();
         
         String word = wordList.get(i);
         solrDoc.addField("words_" + language, word);
         solrDoc.addField("synonyms", synonymList.get(i));
         solrDoc.addField("name", name);
         
         solrDocuments.add(solrDoc);
      }
      
      // Add documents to SOLR
      solrService.getSolrClient().add("_synonyms", solrDocuments);
      
      LOGGER.debug("Successfully added {} synonym lines for set: {}", solrDocuments.size(), name);
   }
   
   @Override
   public boolean deleteSynonyms(final String name) throws SynonymException
   {
      // A blank name throws before any query is sent.
      if (name == null || name.trim().isEmpty())
      {
         throw new SynonymException("Synonym set name cannot be null or empty");
      }
      
      LOGGER.info("Deleting synonym set '{}'", name);
      
      try 
      {
         // Create delete query
         String deleteQuery = "name:\"" + Utils.escapeQueryChars(name) + "\"";
         
         // First check if documents exist
         SolrQuery countQuery = new SolrQuery(deleteQuery);
         // Counting first lets the method return false without deleting or committing when the set
         // has no documents, and supplies the number logged after the delete.
         countQuery.setRows(0);
         QueryResponse countResponse = solrService.getSolrClient().query("_synonyms", countQuery);
         long count = countResponse.getResults().getNumFound();
         
         if (count == 0)
         {
            LOGGER.debug("No synonyms found with name: {}", name);
            return false;
         }
         
         // Delete documents
         solrService.getSolrClient().deleteByQuery("_synonyms", deleteQuery);
         // The commit makes the deletion visible before init reruns and before the set disappears
         // from listSynonymSets.
         solrService.getSolrClient().commit("_synonyms");
         
         // call the init again
         init();
         
         LOGGER.info("Deleted {} synonym records from set: {}", count, name);
         return true;
      }
      catch (Exception e) 
      {
         LOGGER.error("Failed to delete synonym set '{}': {}", name, e.getMessage(), e);
         throw new SynonymException("Failed to delete synonym set: " + e.getMessage());
      }
   }
   
   @Override
   public List<String> getAllSynonyms(final String word, final String name) throws SynonymException
   {
      
      // The name is required, but a blank or "*" word returns an empty list without querying Solr.
      if (name == null || name.isEmpty())
      {
         throw new SynonymException("Synonym set name cannot be null or empty");
      }
      
      List<String> allSynonyms = new ArrayList<>();
      
      if (word == null || word.trim().isEmpty() || word.equals("*"))
      {
         return allSynonyms;
      }
      
      LOGGER.info("Searching synonym set '{}'", name);
      
      try 
      {
         // Query characters are escaped and then spaces as well, so "ice cream" becomes the single
         // term ice\ cream in each field clause instead of two terms.
         String text = Utils.escapeQueryChars(word);
         text = text.replace(" ", "\\ ");
         
         SolrQuery solrQuery = new SolrQuery();
         // The match-all query is narrowed by the filter built below, and only the synonyms field
         // is fetched.
         solrQuery.set("q", "*:*");
         solrQuery.set("fl", "synonyms");
         StringBuilder sbFilter = new StringBuilder();
         // With languages [en, de], set "cars" and word "car", the filter is name:cars AND
         // (words_en:car OR words_de:car).
         for (String language : languages)
         {
            if (sbFilter.length() > 0) sbFilter.append(" OR ");
            sbFilter.append("words_" + language);
            sbFilter.append(":");
            sbFilter.append(text);
         }
         String filter = "name:" + Utils.escapeQueryChars(name) + " AND (" + sbFilter.toString() + ")";
         solrQuery.set("fq", filter);
         
         QueryResponse response = solrService.getSolrClient().query("_synonyms", solrQuery);
         
         SolrDocumentList documents = response.getResults();
         // Synonym lists from all matching documents are merged in first-seen order, skipping
         // duplicates; the queried word itself is not added.
         for (SolrDocument document : documents)
         {
            List<String> synonyms = (List<String>)document.getFieldValue("synonyms");
            for (String synonym : synonyms)
            {
               if (!allSynonyms.contains(synonym))
               {
                  allSynonyms.add(synonym);
               }
            }
         }
         
         LOGGER.debug("Found {} synonym records for word '{}' in synonym set {} ", 
                      allSynonyms.size(), word, name);
         return allSynonyms;
         
      } 
      catch (SolrServerException|IOException e) 
      {
         LOGGER.error("Failed to search synonym set {} Error: {}", name, e.getMessage(), e);
         throw new SynonymException("Failed to search synonym set: " + e.getMessage());
      }
         
   }
   
   @Override
   public String getQuerySynonyms(final String word, final String queryEmbedding, final List<String> names) throws SynonymException
   {
      
      // Returns "" without querying when no set names are given or the word is blank or "*".
      if (names == null || names.isEmpty())
      {
         return "";
      }
      
      if (word == null || word.trim().isEmpty() || word.equals("*"))
      {
         return "";
      }
      
      LOGGER.info("Searching synonym sets '{}'", names.toString());
      
      SolrQuery solrQuery = new SolrQuery();
      
      solrQuery.set("fl", "synonyms");
      
      // The embedding is sent once as the parameter vector and referenced as $vector by every knn
      // clause below.
      solrQuery.set("vector", queryEmbedding);
      
      // The TreeSet is seeded with the word, so the result always includes it; terms come out in
      // natural String order with duplicates removed. For "car" with synonyms [vehicle, auto], the
      // output is "auto car vehicle".
      Set<String> allSynonyms = new TreeSet<>();
      allSynonyms.add(word);
      
      try 
      {
         String text = Utils.escapeQueryChars(word);
         text = text.replace(" ", "\\ ");
         
         StringBuilder sbFilter = new StringBuilder();
         for (String language : languages)
         {
            if (sbFilter.length() > 0) sbFilter.append(" OR ");
            sbFilter.append("words_" + language);
            sbFilter.append(":");
            sbFilter.append(text);
         }
         String filter = sbFilter.toString();
         
         StringBuilder sbQuery = new StringBuilder();
         // One knn clause per set, each with its own prefilter parameter (filter0, filter1, ...)
         // limiting it to that set's documents whose word field matches; topK=1 takes the single
         // nearest document per set. For names [a, b], q is two such clauses joined by OR.
         for (int i = 0; i < names.size(); i++)
         {
            String name = names.get(i);
            String preFilter = "name:" + Utils.escapeQueryChars(name) + " AND (" + filter + ")";
            String preFilterName = "filter" + i;
            solrQuery.set(preFilterName, preFilter);
            if (sbQuery.length() > 0) sbQuery.append(" OR ");
            sbQuery.append("{!knn f=emb topK=1 preFilter=$" + preFilterName + " v=$vector}");
         }
         String query = sbQuery.toString();
         
         solrQuery.set("q", query);
         
         QueryResponse response = solrService.getSolrClient().query("_synonyms", solrQuery);
         LOGGER.debug("Searching synonyms took {} ms", response.getQTime());
         
         SolrDocumentList documents = response.getResults();
         for (SolrDocument document : documents)
         {
            List<String> list = (List<String>)document.getFieldValue("synonyms");
            for (String synonym : list)
            {
               if (!allSynonyms.contains(synonym))
               {
                  allSynonyms.add(synonym);
               }
            }
         }
         
         // Joins terms with spaces, quoting those that contain a space as processLine does:
         // {gelato, ice cream} gives gelato "ice cream".
         StringBuilder sbSynonyms = new StringBuilder();
         for (String synonym : allSynonyms)
         {
            if (sbSynonyms.length() > 0) sbSynonyms.append(" ");
            if (synonym.contains(" "))
            {
               sbSynonyms.append("\"");
               sbSynonyms.append(Utils.escapeQuotes(synonym));
               sbSynonyms.append("\"");
            }
            else
            {
               sbSynonyms.append(synonym);
            }
            
            
         }
         String output = sbSynonyms.toString();
         
         LOGGER.debug("Found synonyms '{}' for word '{}' in synonym set(s) {} ", 
                      output, word, names.toString());
         return output;
         
      } 
      catch (SolrServerException|IOException e) 
      {
         LOGGER.error("Failed to search synonym set '{}': {}", names.toString(), e.getMessage(), e);
         throw new SynonymException("Failed to search synonym set: " + e.getMessage());
      }
         
   }
   
   @Override
   public Map<String,String> getQuerySynonyms(final List<String> words, final String queryEmbedding, final List<String> names) throws SynonymException
   {
      
      // The TreeMap keys results by word in sorted order. Each word costs one Solr round trip
      // through the single-word method, so blank words map to "", and a repeated word is queried
      // again with its entry replaced.
      Map<String,String> synonymMap = new TreeMap<>();
      
      if (names == null || names.isEmpty()) return synonymMap;
      
      if (words == null || words.isEmpty()) return synonymMap;
      
      for (String word : words)
      {
         String synonyms = getQuerySynonyms(word, queryEmbedding, names);
         synonymMap.put(word, synonyms);
      }
      
      return synonymMap;
   }
   
   @Override
   public Map<String,List<String>> getSynonyms(final List<String> words, final String queryEmbedding, final List<String> names) throws SynonymException
   {
      
      Map<String,List<String>> synonymMap = new TreeMap<>();
      
      if (names == null || names.isEmpty()) return synonymMap;
      
      // Set names are trimmed, escaped and joined with OR; blank names are dropped, and if none
      // remain an empty map is returned without querying.
      StringBuilder sbNames = new StringBuilder();
      for (String name : names)
      {
         String text  = name.trim();
         if (text.length() == 0) continue;
         
         if (sbNames.length() > 0) sbNames.append(" OR ");
         sbNames.append(Utils.escapeQueryChars(text));
      }
      if (sbNames.length() == 0) return synonymMap;
      
      if (words == null || words.isEmpty()) return synonymMap;
      
      SolrQuery solrQuery = new SolrQuery();
      
      solrQuery.set("vector", queryEmbedding);
      
      // The bool filter gets one should clause per non-blank word, so a document passes if it
      // matches any of the words.
      StringBuilder sbFilterQuery = new StringBuilder();
      sbFilterQuery.append("{!bool");
      
      // The fl string defines a pseudo-field word as nested if() calls naming the first query word
      // whose subquery matches the document. For [car, bike] it reads
      // word:if(gt(query($q1),0),"car",if(gt(query($q2),0),"bike","")).
      StringBuilder sbFields = new StringBuilder();
      sbFields.append("synonyms");
      sbFields.append(",");
      sbFields.append("score");
      sbFields.append(",");
      sbFields.append("word");
      sbFields.append(":");
      
      for (int i = 0; i < words.size(); i++)
      {
         String word = words.get(i);
         String queryWord = word.trim();
         if (queryWord.length() == 0) continue;
         
         StringBuilder sbSubQuery = new StringBuilder();
         for (String language : languages)
         {
            if (sbSubQuery.length() > 0) sbSubQuery.append(" OR ");
            sbSubQuery.append("words_");
            sbSubQuery.append(language);
            sbSubQuery.append(":(");
            sbSubQuery.append(Utils.escapeQueryChars(queryWord));
            sbSubQuery.append(")");
         }
         
         // Parameter names use the word's original index, so blank words leave gaps: [car, "",
         // bike] produces q1 and q3 only.
         String qi = "q" + (i+1);
         solrQuery.set(qi, sbSubQuery.toString());
         
         sbFilterQuery.append(" should=$");
         sbFilterQuery.append(qi);
         
         sbFields.append("if(gt(query($");
         sbFields.append(qi);
         sbFields.append("),0),\"");
         sbFields.append(Utils.escapeQuotes(queryWord));
         sbFields.append("\",");
         
      }
      
      // The empty string is the innermost fallback value of the if() chain.
      sbFields.append("\"\"");
      for (int i = 0; i < words.size(); i++)
      {
         // One closing parenthesis for each if() opened above, so blank words get none
         if (words.get(i).trim().length() > 0) sbFields.append(")");
      }
      solrQuery.set("fl", sbFields.toString());
      
      sbFilterQuery.append("}");
      
      solrQuery.addFilterQuery(sbFilterQuery.toString());
      
      // The name filter is a separate filter query, so documents must pass both it and the word
      // filter.
      String filter = "name:(" + sbNames.toString() + ")"; 
      solrQuery.addFilterQuery(filter);
      
      StringBuilder sbQuery = new StringBuilder();
      // The query is the vectorSimilarity clause on emb against $vector with minReturn 0.4, ORed
      // once per name, so only documents reaching that similarity are returned, subject to both
      // filters above.
      for (int i = 0; i < names.size(); i++)
      {
         String preFilterName = "filter" + i;
         solrQuery.set(preFilterName, filter);
         
         if (sbQuery.length() > 0) sbQuery.append(" OR ");
         sbQuery.append("{!vectorSimilarity f=emb minReturn=0.4 v=$vector}");
      }
      String query = sbQuery.toString();
      
      solrQuery.set("q", query);
      // Results are capped at 1000 documents, and omitHeader drops the response header.
      solrQuery.set("rows", 1000);
      solrQuery.set("omitHeader", true);
      
      LOGGER.debug("Final Synonyms query: {}", solrQuery);
      
      try 
      {
         QueryResponse response = solrService.getSolrClient().query("_synonyms", solrQuery);
         LOGGER.debug("Searching synonyms took {} ms", response.getQTime());
         
         SolrDocumentList documents = response.getResults();
         // Only the first document seen for each word is kept; with Solr's default score ordering
         // that is the most similar match for that word.
         for (SolrDocument document : documents)
         {
            @SuppressWarnings("unchecked")
            List<String> list = (List<String>)document.getFieldValue("synonyms");
            String word = (String)document.getFieldValue("word");
            if (!synonymMap.containsKey(word))
            {
               synonymMap.put(word, list);
            }
         }
         
         LOGGER.debug("Found synonyms: '{}' in synonym set(s) {} ", 
                      synonymMap, names.toString());
         
         return synonymMap;
         
      } 
      catch (SolrServerException|IOException e) 
      {
         LOGGER.error("Failed to search synonym set {} Error: {}", names, e.getMessage(), e);
         throw new SynonymException("Failed to search synonym set: " + e.getMessage());
      }
         
   }
   
   @Override
   public Map<String, List<List<String>>> getSynonyms(final List<String> words, final List<String> names) throws SynonymException
   {
      // Uses the same pseudo-field technique as the embedding variant but with a match-all query,
      // so every matching document counts. All synonym lists are grouped under their word, so
      // "car" in sets a and b gives {car=[[auto, vehicle], [automobile]]}.
      Map<String, List<List<String>>> synonymMap = new TreeMap<>();
      
      if (names == null || names.isEmpty()) return synonymMap;
      
      if (words == null || words.isEmpty()) return synonymMap;
      
      SolrQuery solrQuery = new SolrQuery();
      
      StringBuilder sbQuery = new StringBuilder();
      sbQuery.append("{!bool");
      
      StringBuilder sbFields = new StringBuilder();
      sbFields.append("synonyms");
      sbFields.append(",");
      sbFields.append("score");
      sbFields.append(",");
      sbFields.append("word");
      sbFields.append(":");
      
      for (int i = 0; i < words.size(); i++)
      {
         String word = words.get(i);
         String queryWord = word.trim();
         if (queryWord.length() == 0) continue;
         
         StringBuilder sbSubQuery = new StringBuilder();
         for (String language : languages)
         {
            if (sbSubQuery.length() > 0) sbSubQuery.append(" OR ");
            sbSubQuery.append("words_");
            sbSubQuery.append(language);
            sbSubQuery.append(":(");
            sbSubQuery.append(Utils.escapeQueryChars(queryWord));
            sbSubQuery.append(")");
         }
         
         String qi = "q" + (i+1);
         solrQuery.set(qi, sbSubQuery.toString());
         
         sbQuery.append(" should=$");
         sbQuery.append(qi);
         
         sbFields.append("if(gt(query($");
         sbFields.append(qi);
         sbFields.append("),0),\"");
         sbFields.append(Utils.escapeQuotes(queryWord));
         sbFields.append("\",");
         
      }
      
      sbFields.append("\"\"");
      for (int i = 0; i < words.size(); i++)
      {
         // One closing parenthesis for each if() opened above, so blank words get none
         if (words.get(i).trim().length() > 0) sbFields.append(")");
      }
      solrQuery.set("fl", sbFields.toString());
      
      sbQuery.append("}");
      
      // set installs the word filter and add appends the set-name filter, so both apply; the terms
      // parser takes the raw names joined by commas.
      solrQuery.set("fq", sbQuery.toString());
      solrQuery.add("fq", "{!terms f=name}" + String.join(",", names));
      // Without a vector query, scores carry no similarity meaning here; the filters alone decide
      // which documents are returned.
      solrQuery.set("q", "*:*");
      solrQuery.set("rows", 1000);
      solrQuery.set("omitHeader", true);
      
      LOGGER.debug("Final Synonyms query: {}", solrQuery);
      
      try 
      {
         QueryResponse response = solrService.getSolrClient().query("_synonyms", solrQuery);
         LOGGER.debug("Searching synonyms took {} ms", response.getQTime());
         
         SolrDocumentList documents = response.getResults();
         for (SolrDocument document : documents)
         {
            @SuppressWarnings("unchecked")
            List<String> synonyms = (List<String>)document.getFieldValue("synonyms");
            String word = (String)document.getFieldValue("word");
            // Each word's list of lists is created the first time the word appears and appended to
            // for every later document.
            List<List<String>> list = synonymMap.get(word);
            if (list == null)
            {
               list = new ArrayList<>();
               synonymMap.put(word, list);
            }
            list.add(synonyms);
         }
         
         LOGGER.debug("Found synonyms: '{}' in synonym set(s) {} ", 
                      synonymMap, names.toString());
         
         return synonymMap;
         
      } 
      catch (SolrServerException|IOException e) 
      {
         LOGGER.error("Failed to search synonym set {} Error: {}", names, e.getMessage(), e);
         throw new SynonymException("Failed to search synonym set: " + e.getMessage());
      }
      
   }
   
}
