/*
 * Gathers the shared key names, status words, directory paths, date patterns and limits that other
 * code refers to by name, so each spelling lives in one place. The class is final and has a
 * private constructor, so it is never instantiated and is used only through its static fields.
 * Most values are compile-time constants, which Java copies into the classes that use them, so
 * changing one means recompiling those classes. JAVA_VERSION is the exception: it is read from the
 * java.version system property once, when the class is first loaded.
 */
package com.obtera.sandi.base.util;

public final class Constants {
	// Constants class - to be used for string constants and default values
	private Constants() {

	}

	// Version string
	public final static String APPLICATION_VERSION = "0.6.4 (Build 0038)";
	// Java Version
	public final static String JAVA_VERSION = System.getProperty("java.version");
	
	// Constants
	public static final String TIME_ZONE_DEFAULT = "UTC";
	/**
	 * These match the text Boolean.toString produces, so they compare equal to String.valueOf of a
	 * boolean flag.
	 */
	public static final String TRUE = "true";
	public static final String FALSE = "false";
	/**
	 * These status words are uppercase, unlike the lowercase processing statuses further down, and
	 * equals comparisons are case sensitive.
	 */
	public static final String STATUS_SUCCESS = "SUCCESS";
	public static final String STATUS_ERROR = "ERROR";
	public static final String MISSING = "MISSING";

	// Default Configuration and Collection name
	public static final String CLIENTS_COLLECTION = "_clients";
	/**
	 * Holds the same text as CLIENTS_COLLECTION, so the two names stay interchangeable only while
	 * both strings match.
	 */
	public static final String CLIENTS_CONFIGURATION = "_clients";
	public static final String DEFAULT_COLLECTION = "_documents";
	/**
	 * Holds the same text as DEFAULT_COLLECTION, just as the client pair above shares one value.
	 */
	public static final String DEFAULT_CONFIGURATION = "_documents";
	public static final String TYPEAHEAD_CONFIGURATION = "_typeahead";
	/**
	 * Holds the same text as ENCODING_DEFAULT further down.
	 */
	public static final String ENCODING = "UTF-8";

	public static final String AND = "AND";
	public static final String OR = "OR";
	
	/**
	 * The underscore-prefixed keys differ from plain ones only by that prefix: PARENT is _parent
	 * while NEST_PARENT is parent.
	 */
	public static final String PATH = "_path";
	public static final String NEST = "_nest";
	public static final String NEST_PARENT = "parent";
	public static final String NEST_CHILD = "child";
	public static final String PARENT = "_parent";
	
	/**
	 * _ID and ID differ only by the leading underscore, and ID holds the same text as FIELD_ID.
	 */
	public static final String _ID = "_id";
	public static final String ROOT = "_root_";
	public static final String ID = "id";
	/**
	 * Holds the same text as URI_FIELD.
	 */
	public static final String URI = "uri";

	public static final String FIELD_ID = "id";
	public static final String CHUNKS = "_chunks";
	public static final String CHUNK_TEXT = "_text";
	public static final String CHUNK_NUMBER = "_chunk_number";
	
	public static final String SCORE = "score";
	public static final String RERANK_SCORE = "rscore";

	public static final String FIELD_CLIENT_ID = "clientId";
	public static final String FIELD_NAME = "name";
	public static final String FIELD_COLLECTION = "collection";
	/**
	 * Holds the same text as SEARCH_TYPE_LEGACY.
	 */
	public static final String FIELD_LEGACY = "legacy";
	public static final String FIELD_ACTIVE = "active";
	/**
	 * Holds the same text as SYNONYMS further down.
	 */
	public static final String FIELD_SYNONYMS = "synonyms";

	// Client configuration
	public static final String CLIENT_SEARCH_PROCESSING = "client_search_processing";
	public static final String CLIENT_INDEX_PROCESSING = "client_index_processing";
	public static final String PRECISION_HIGH = "high";
	public static final String PRECISION_LOW = "low";
	public static final String SEARCH_TYPE_LEGACY = "legacy";
	public static final String SEARCH_TYPE_VECTOR = "vector";
	/**
	 * All three search type values are lowercase.
	 */
	public static final String SEARCH_TYPE_HYBRID = "hybrid";
	public static final String FIELDS_HIGH = "fields_high";
	public static final String FIELDS_LOW = "fields_low";
	public static final String FIELDS_CONTENT = "fields_content";
	/**
	 * Each of the six service URL constants holds a key name, not a URL.
	 */
	public static final String EMB_SERVICE_URL = "emb_service_url";
	public static final String LLM_SERVICE_URL = "llm_service_url";
	public static final String RER_SERVICE_URL = "rer_service_url";
	public static final String CLI_SERVICE_URL = "cli_service_url";
	public static final String NLP_SERVICE_URL = "nlp_service_url";
	public static final String CLS_SERVICE_URL = "cls_service_url";

	// Text and Embeddings
	public static final String TEXT_HIGH = "_text_high";
	public static final String TEXT_LOW = "_text_low";
	public static final String TEXT_CONTENT = "_text_content";
	/**
	 * EMBEDDING and EMB differ only by the trailing s, so mixing them up still compiles and
	 * quietly addresses the other key.
	 */
	public static final String EMBEDDING = "_embs";
	public static final String EMB = "_emb";
	
	// Job consts
	public static final String JOB_TYPE_JSON = "JSON";
	/**
	 * The job types are uppercase, and JSON and JSONL, like TXT and TXTL, differ only by a
	 * trailing L.
	 */
	public static final String JOB_TYPE_JSONL = "JSONL";
	public static final String JOB_TYPE_TXT = "TXT";
	public static final String JOB_TYPE_TXTL = "TXTL";
	public static final String JOB_TYPE_EXCEL = "EXCEL";
	public static final String JOB_TYPE_SITE = "SITE";
	public static final String JOB_TYPE_SITEMAP = "SITEMAP";
	public static final String JOB_TYPE_JSONMAP = "JSONMAP";
	
	// JSON fields
	public static final String UUID = "_uuid";
	public static final String RESULT = "result";
	public static final String DOCUMENT = "document";
	public static final String RANK = "rank";
	public static final String CLIENT = "client";
	public static final String DATA = "data";
	/**
	 * CLIENT_ID is _clientId, with an underscore, while FIELD_CLIENT_ID is clientId, without one.
	 */
	public static final String CLIENT_ID = "_clientId";
	public static final String HIGHLIGHT = "_highlight";
	public static final String INDEXED = "_indexed";
	public static final String CREATED = "_created";
	public static final String TA_PREFIX = "_ta_";

	// Standard Sandi Document fields
	public static final String METADATA = "metadata";
	public static final String URI_FIELD = "uri";
	public static final String URL_FIELD = "url";
	public static final String CHECKSUM_FIELD = "checksum";
	public static final String FILENAME_FIELD = "fileName";
	public static final String CONTENT_FIELD = "content";
	
	/**
	 * Holds the same text as STATUS_RETRY.
	 */
	public static final String RETRY = "retry";
	public static final String TIMESTAMP = "timestamp";
	
	// Document processing status
	public static final String STATUS_FIELD = "_status";
	/**
	 * These statuses are lowercase, so STATUS_ERROR_PERMANENT, error, never equals STATUS_ERROR,
	 * ERROR.
	 */
	public static final String STATUS_NEW = "new";
	public static final String STATUS_UPDATE = "update";
	public static final String STATUS_PROCESSED = "processed";
	public static final String STATUS_INDEXED = "indexed";
	public static final String STATUS_DELETED = "deleted";
	public static final String STATUS_RETRY = "retry";
	public static final String STATUS_ERROR_PERMANENT = "error";
	
	// sandi directories
	public static final String SANDI = "sandi";
	/**
	 * Each path begins and ends with a slash, so a file name can be appended directly: DIR_TMP
	 * plus a.txt gives /sandi/tmp/a.txt.
	 */
	public static final String DIR_HOME = "/sandi/";
	public static final String DIR_DATA = "/sandi/data/";
	public static final String DIR_LOGS = "/sandi/logs/";
	public static final String DIR_TMP = "/sandi/tmp/";
	
	// Default encoding
	public static final String ENCODING_DEFAULT = "UTF-8";
	// Default format for dates
	public static final String DATE_FORMAT = "yyyy-MM-dd";
	/**
	 * In SimpleDateFormat the quoted T and Z are literal text, so Z is printed as a letter and no
	 * zone offset is computed; the time shown is in whatever zone the formatter is set to.
	 */
	public static final String DATE_FORMAT_STANDARD = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
	/**
	 * This is the pattern above without the .SSS milliseconds part.
	 */
	public static final String SOLR_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
	// Default max Page Size
	public static final int MAX_PAGE_SIZE = 10000;
	
	public static final String SYNONYMS_COLLECTION = "_synonyms";
	public static final String WORDS_PREFIX = "words_";
	public static final String WORD = "word";
	public static final String SYNONYMS = "synonyms";
	/**
	 * Holds the same text as FIELD_NAME.
	 */
	public static final String SYNONYMS_NAME = "name";
	public static final String SYNONYMS_EMB = "emb";
	
	/**
	 * This is user-facing message text, unlike the key names around it.
	 */
	public static final String NO_GREAT_MATCHES = "It looks like there aren't many great matches for your search";
	
	// Chunk data constants
	public static final String TYPE = "type";
	public static final String TEXT = "text";
	public static final String IDX = "idx";
	public static final String BEGIN = "begin";
	public static final String END = "end";
	public static final String POS = "pos";
	public static final String LEM = "lem";
	public static final String WEIGHT = "weight";
	public static final String IMPORTANT = "important";
	public static final String CHUNK = "chunk";
	
	// Query data constants
	public static final String WORDS = "words";
	public static final String PHRASES = "phrases";
	public static final String ENTITIES = "entities";
	public static final String LABEL = "label";
	public static final String KEYWORD = "keyword";
	public static final String ENTITY = "entity";
	public static final String TOPWORD = "topword";
	public static final String NUMBER = "number";
	public static final String QUOTED = "quoted";
	public static final String INCLUDED = "included";
	public static final String EXCLUDED = "excluded";
}
