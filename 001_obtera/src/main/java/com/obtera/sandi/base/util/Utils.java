package com.obtera.sandi.base.util;

import com.obtera.util.StringUtil;
import com.obtera.util.net.ClientRequest;
import com.obtera.util.net.ClientResponse;
import com.obtera.util.net.HttpClient;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility methods
 */
public final class Utils {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(Utils.class);
	
	/**
	 * These are the break characters used by getSubText.
	 */
	private static final String TEXT_BREAK_CHARS = " \n.,;\t\r";
	
	private Utils() {}
	
	/**
	 * Set UTC as the default timezone for entire application
	 */
	public static void setDefaultTimeZone() {
		// Changes the zone for the whole JVM, including every SimpleDateFormat created afterwards
		// in this class.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
	}
	
	/**
	 * Merge two JSON objects
	 * @param json1
	 * @param json2
	 * @return
	 */
	public static JSONObject mergeJSONObjects(final JSONObject json1, final JSONObject json2) {
		// The result is a new object, so neither input is changed. On a key present in both, the
		// value from json2 wins.
		JSONObject mergedJSON = new JSONObject(json1, json1.keySet().toArray(new String[0]));
		for (String key : json2.keySet()) {
			mergedJSON.put(key, json2.get(key));
		}
		return mergedJSON;
	}

	/**
	 * Time format: yyyy-MM-dd'T'HH:mm:ss.SSS'Z'
	 * @return
	 */
	public static String getCurrentTime() {
		// The 'Z' is literal text; the formatter uses the JVM default zone, so the output is UTC
		// only after setDefaultTimeZone has run.
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
				.format(Calendar.getInstance().getTimeInMillis());
	}

	/**
	 * Time format: yyyy-MM-dd'T'HH:mm:ss'Z'
	 * @return
	 */
	public static String getSolrTime() {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
				.format(Calendar.getInstance().getTimeInMillis());
	}

	/**
	 * Parse date; format: yyyy-MM-dd
	 * @param sDate
	 * @return
	 * @throws ParseException
	 */
	public static Date parseDate(final String sDate) throws ParseException {
		// A new formatter is built on every call because SimpleDateFormat is not thread-safe.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		return dateFormat.parse(sDate);
	}

	/**
	 * Format date; format: yyyy-MM-dd
	 * @param date
	 * @return
	 */
	public static String formatDate(final Date date) {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
	}

	/**
	 * Format date; format: yyyy-MM-dd'T'HH:mm:ss.SSS'Z'
	 * @param date
	 * @return
	 */
	public static String formatStandardDate(final Date date) {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).format(date);
	}

	/**
	 * Parse date; format: yyyy-MM-dd'T'HH:mm:ss.SSS'Z'
	 * @param sDate
	 * @return
	 * @throws ParseException
	 */
	public static Date parseStandardDate(final String sDate) throws ParseException {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		return dateFormat.parse(sDate);
	}

	/**
	 * Check if directory is writable
	 *
	 * @param dir
	 * @return
	 */
	public static boolean isWritableDir(final String dir) {
		final boolean output;
		if (dir == null) {
			output = false;
		} else {
			final File file = new File(dir);
			if (file.exists() && file.isDirectory() && file.canWrite()) {
				output = true;
			} else {
				output = false;
			}
		}
		return output;
	}

	/**
	 * Cut text to maximum specified length
	 *
	 * @param source    Source text
	 * @param maxLength Max length
	 * @return Cut string
	 */
	public static String cutText(final String source, final int maxLength) {
		final String output;
		// When the text is cut, the result can be up to maxLength + 3 chars long. Example: "Hello
		// world" with 6 gives "Hello...".
		if (maxLength >= source.length()) {
			output = source;
		} else {
			output = (source.substring(0, maxLength)).trim() + "...";
		}
		return output;
	}

	/**
	 * Get stack trace of exception (Throwable object)
	 *
	 * @param throwable Throwable object
	 * @return Stack trace
	 */
	public static String getStackTrace(final Throwable throwable) {
		Writer writer = new StringWriter();
		throwable.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
	
	/**
	 * Compress input file or directory to zip file
	 * 
	 * @param input Input file or directory
	 * @param output Output compressed file
	 */
	public static void createZipFile(Path input, Path output) throws IOException {
	    if (input == null) {
	        throw new IllegalArgumentException("Input path cannot be null");
	    }
	    if (output == null) {
	        throw new IllegalArgumentException("Output path cannot be null");
	    }
	    
	    if (!Files.exists(input)) {
	        throw new IllegalArgumentException("Input path does not exist: " + input);
	    }
	    
	    // Create parent directories for output file if they don't exist
	    Path outputParent = output.getParent();
	    if (outputParent != null && !Files.exists(outputParent)) {
	        Files.createDirectories(outputParent);
	    }
	    
	    try (ZipOutputStream zipOut = new ZipOutputStream(Files.newOutputStream(output))) {
	        // Entries for a directory are relative to the directory itself, so its own name does
	        // not appear in them. Empty directories produce no entries. A single file is stored
	        // under its bare file name.
	        if (Files.isDirectory(input)) {
	            // If input is a directory, zip all its contents
	            zipDirectory(input, input, zipOut);
	        } else {
	            // If input is a single file, just zip that file
	            zipFile(input, input.getFileName().toString(), zipOut);
	        }
	        // zipOut is automatically closed here
	    } 
	    // outputStream is automatically closed here
	}

	/**
	 * Zip a directory and all its contents
	 * 
	 * @param sourceDir Source directory to zip
	 * @param basePath Base path for relative paths in zip
	 * @param zipOut ZipOutputStream to write to
	 */
	private static void zipDirectory(Path sourceDir, Path basePath, ZipOutputStream zipOut) throws IOException {
	    // Use a lambda expression for the walk callback; closing the stream releases the
	    // directory handles of the walk
	    try (Stream<Path> paths = Files.walk(sourceDir)) {
	    paths
	        .filter(path -> !Files.isDirectory(path))
	        .forEach(path -> {
	            try {
	                // Create a relative path for the zip entry
	                String entryName = basePath.relativize(path).toString()
	                                    .replace('\\', '/'); // Normalize path separators
	                zipFile(path, entryName, zipOut);
	            } catch (IOException e) {
	                // The forEach lambda cannot throw a checked exception, so a failed file
	                // reaches callers of createZipFile as a RuntimeException, not an IOException.
	                throw new RuntimeException("Failed to zip file: " + path, e);
	            }
	        });
	    }
	}

	/**
	 * Zip a single file
	 * 
	 * @param filePath Path to the file to zip
	 * @param entryName Name of the zip entry
	 * @param zipOut ZipOutputStream to write to
	 * @throws IOException If an I/O error occurs
	 */
	private static void zipFile(Path filePath, String entryName, ZipOutputStream zipOut) throws IOException {
	    // Create a new entry in the zip file
	    ZipEntry zipEntry = new ZipEntry(entryName);
	    zipOut.putNextEntry(zipEntry);
	    
	    // Read the file and write to the zip output stream
	    Files.copy(filePath, zipOut);
	    
	    // Close the entry
	    zipOut.closeEntry();
	}

	/**
	 * Create list from comma-separated string
	 * 
	 * @param commaSeparatedString Comma-separated string
	 * @param allowDuplicates Whether duplicates should be allowed in resulting list
	 * @return Result list
	 */
	public static List<String> stringToList(String commaSeparatedString, boolean allowDuplicates) { 
		    if (commaSeparatedString == null) {
		    	return null;
		    }
		    List<String> list = new ArrayList<String>();
		    // Blank pieces are dropped. The duplicate check is case-sensitive. Example: " a, ,b,a
		    // " without duplicates gives [a, b].
		    for (String string : commaSeparatedString.split(",")) {
		    	string = string.trim();
		    	if (string.length() > 0) {
		    	    if (allowDuplicates || !list.contains(string)) {
		    	    	list.add(string);
		    	    }
		    	}
		    }
		    return list;
		}

	/**
	 * Create comma-separated string from list
	 * @param list
	 * @return
	 */
	public static String listToString(List<String> list) {
		// Both null and an empty list give null. A leading empty item adds no comma, because the
		// separator depends on the builder length.
		if (list == null || list.size() == 0) {
			return null;
		}
		final StringBuilder sb = new StringBuilder();
		for (String item: list) {
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(item);
		}
		return sb.toString();
	}

	/**
	 * Get UUID
	 * @return
	 */
	public static String getUUID() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Get UUID
	 * @param string
	 * @return
	 */
	public static String getUUID(String string) {
		// Name-based UUID: the same input string always gives the same value.
		return UUID.nameUUIDFromBytes(string.getBytes(StandardCharsets.UTF_8)).toString();
	}

	/**
	 * Get content via HTTP GET request
	 *
	 * @param url URL
	 * @return Content
	 * @throws IOException in case of error
	 */
	public static String get(final String url) throws IOException {
		return get(url, 60);
	}
	
	/**
	 * Get content via HTTP GET request
	 *
	 * @param url URL
	 * @param timeout Timeout in seconds
	 * @return Content
	 * @throws IOException in case of error
	 */
	public static String get(final String url, int timeout) throws IOException {
		ClientRequest clientRequest = new ClientRequest(url);
		ClientResponse clientResponse = null;
		int retry = 0;
		boolean success = false;
		// At most two attempts, with a one second pause before the second. retry only grows on
		// failure, so a successful first call leaves the loop at once.
		while (!success && (retry < 2)) {
			if (retry > 0) {
				try {
					LOGGER.debug("Retry " + retry + " pause (seconds): " + 1);
					Thread.sleep(1000L);
				} catch (Exception e) {
				}
			}
			try {
				HttpClient client = new HttpClient();
				// Timeout is taken in seconds and the client gets milliseconds; the default 60
				// becomes 60000.
				client.setTimeout(timeout * 1000);
				client.addHeader("Content-Type", "application/json");
				clientResponse = client.get(clientRequest);
				success = true;
			} catch (Exception exception) {
				LOGGER.error("Exception: " + exception.getMessage());
				LOGGER.error("Error processing request: " + url);
				retry++;
			}
		}
		// clientResponse stays null only if both attempts threw, so the caller gets an IOException
		// rather than a null.
		if (clientResponse == null) {
			throw new IOException("Cannot download feed from url: " + url);
		}
		return clientResponse.getContent();
	}
	
	/**
	 * Get content via HTTP GET request
	 *
	 * @param url URL
	 * @param file Result file
	 * @return Content length
	 * @throws IOException in case of error
	 */
	public static long get(final String url, File file) throws IOException {
		return get(url, file, 60);
	}

	/**
	 * Get content via HTTP GET request
	 *
	 * @param url URL
	 * @param file Result file
	 * @param timeout Timeout in seconds
	 * @return Content length
	 * @throws IOException in case of error
	 */
	public static long get(final String url, final File file, final int timeout) throws IOException {
		ClientRequest clientRequest = new ClientRequest(url);
		clientRequest.setFile(file);
		ClientResponse clientResponse = null;
		int retry = 0;
		boolean success = false;
		// Same two-attempt retry as the String variant; the response body goes to the file set on
		// the request, and only its length is returned.
		while (!success && (retry < 2)) {
			if (retry > 0) {
				try {
					LOGGER.debug("Retry " + retry + " pause (seconds): " + 1);
					Thread.sleep(1000L);
				} catch (Exception e) {
				}
			}
			try {
				HttpClient client = new HttpClient();
				client.setTimeout(timeout * 1000);
				client.addHeader("Content-Type", "application/json");
				clientResponse = client.get(clientRequest);
				success = true;
			} catch (Exception exception) {
				LOGGER.error("Exception: " + exception.getMessage());
				LOGGER.error("Error processing request: " + url);
				retry++;
			}
		}
		if (clientResponse == null) {
			throw new IOException("Cannot download feed from url: " + url);
		}
		return clientResponse.getContentLength();
	}
	
	/**
	 * Get content via HTTP POST request
	 *
	 * @param url URL
	 * @return Content
	 * @throws IOException in case of error
	 */
	public static String post(final String url, final String body) throws IOException {
		return post(url, body, 60);
	}

	/**
	 * Get content via HTTP POST request
	 *
	 * @param url URL
	 * @return Content
	 * @throws IOException in case of error
	 */
	public static String post(final String url, final String body, int timeout) throws IOException {
		ClientRequest clientRequest = new ClientRequest(url);
		clientRequest.setContent(body);
		ClientResponse clientResponse = null;
		int retry = 0;
		boolean success = false;
		// Same two-attempt retry as get. On failure the request body, not the URL, is logged.
		while (!success && (retry < 2)) {
			if (retry > 0) {
				try {
					LOGGER.debug("Retry " + retry + " pause (seconds): " + 1);
					Thread.sleep(1000L);
				} catch (Exception e) {
				}
			}
			try {
				HttpClient client = new HttpClient();
				client.setTimeout(timeout * 1000);
				client.addHeader("Content-Type", "application/json");
				clientResponse = client.post(clientRequest);
				success = true;
			} catch (Exception exception) {
				LOGGER.error("Exception: " + exception.getMessage());
				LOGGER.error("Error processing request: " + body);
				retry++;
			}
		}
		if (clientResponse == null) {
			throw new IOException("Cannot download feed from url: " + url);
		}
		return clientResponse.getContent();
	}
	
	/**
	 * Escape quotes for JSON requests
	 * 
	 * @param text Input text
	 * @return Text with quotes escaped
	 */
	public static String escapeQuotes(final String text) {
		// Backslashes must be doubled before quotes are escaped; reversing the order would double
		// the backslash just added before each quote. Example: a"b\ becomes a\"b\\.
		String output = text.replaceAll("[\\\\]", "\\\\\\\\");
		output = output.replaceAll("[\"]", "\\\\\"");
		return output;
	}
	
	/**
	 * Remove quotes from the text.
	 * Replace quotes with spaces.
	 * 
	 * @param text Input text
	 * @return Text without quotes
	 */
	public static String removeQuotes(final String text) {
		return StringUtil.cleanSpaces(text.replace('"', ' '));
	}
	
	/**
	 * Replace quotes with single quotes.
	 * 
	 * @param text Input text
	 * @return Text without quotes
	 */
	public static String replaceQuotes(final String text) {
		return text.replace('"', '\'');
	}
	
	/**
	 * Does the string have digits
	 * @param text
	 * @return
	 */
	public static boolean containsDigits(String text) {
		// Empty text returns false without compiling the pattern. Null text throws.
		if (text.isEmpty()) {
			return false;
		}
		final Pattern pattern = Pattern.compile(".*\\d.*");
		final Matcher matcher = pattern.matcher(text);
		return matcher.matches();
	}
	
	/**
	 * Check if JSON array contains value
	 * @param array
	 * @param value
	 * @return
	 */
	public static boolean containsValue(JSONArray array, Object value) {
		for(Object o: array) {
			// Equality follows value.equals, so a null value throws, and numbers of different
			// boxed types do not match.
			if(value.equals(o)) 
				return true;
		}
		return false;
	}
	
	/**
	 * Get temp directory for application.
	 * @return
	 * @throws IOException 
	 */
	public static Path getTempDir() throws IOException {
		return StringUtil.getTempDir("sandi");
	}
	
	/**
	 * Get text of list (separated by EOL)
	 * @param list List of items
	 * @return Text of list
	 */
	public static String getTextOfList(List<String> list) {
		
		// A null list gives null, but an empty list gives "".
		if (list == null) {
			return null;
		}
		
		final StringBuilder sb = new StringBuilder();
		for (String item: list) {
			if (sb.length() > 0) {
				sb.append("\n");
			}
			sb.append(item);
		}
		
		return sb.toString();
		
	}
	
	/**
	 * Get text of object 
	 * @param value Item
	 * @return Text of item
	 */
	public static String getTextOfObject(Object value) {
		
		final String output;
		
		if (value == null) {
			
			output = null;
			
		} else if (value instanceof String) {
			
			output = (String) value;
			
		} else if (value instanceof JSONArray) {
			
			final JSONArray array = (JSONArray) value;
			final StringBuilder sb = new StringBuilder();
			
			// Items are joined with ", ". A nested array or object is rendered as its JSON text.
			for (Object item: array) {
				if (sb.length() > 0) {
					sb.append(", ");
				}
				sb.append(String.valueOf(item));
			}
			
			output = sb.toString();
			
		} else {
			
			output = String.valueOf(value);
			
		}
		
		return output;
		
	}
	
	/**
	 * Merge two lists of strings
	 * @param list1
	 * @param list2
	 * @return 
	 */
	public static List<String> mergeLists(List<String> list1, List<String> list2) {
		       
	    List<String> mergedList = new ArrayList<String>();
	    // Duplicates are kept, and list1 items come first.
	    for (String item: list1) {
	       mergedList.add(item);
	    }
	    for (String item: list2) {
	       mergedList.add(item);
	    }
	    
	    return mergedList;
	}
	
	/**
	 * Extracts filename from content URL or creates default name if needed
	 * @param url The URL of an object
	 * @return Extracted filename or a default one
	 */
	public static String extractFilenameFromUrl(String url) {
	    try {
	        // First try to get filename from URL path
	        String path = new URL(url).getPath();
	        String filename = path.substring(path.lastIndexOf('/') + 1);
	        
	        // If empty or no extension, create a default name
	        if (filename.isEmpty() || !filename.contains(".")) {
	            filename = "document_" + System.currentTimeMillis() + ".html";
	        }
	        
	        return filename;
	    } catch (Exception e) {
	        // If URL parsing fails, return a timestamped default
	        return "document_" + System.currentTimeMillis() + ".html";
	    }
	}
	
	/**
	 * Check if character is suitable to be a break text char.
	 * @param c Character to test
	 * @return True if char is text break char, otherwise false
	 */
	public static boolean isTextBreakChar(char c) {
		if (TEXT_BREAK_CHARS.indexOf(c) >= 0) {
			return true;
		}
		return false;
	}

	/**
	 * Split text based on specified coordinates, respecting text breaks unless it reaches the start or end of the string.
	 * @param text The original string from which to extract a substring. 
	 * @param begin The beginning index of the substring to be extracted.
	 * @param end The ending index of the substring to be extracted.
	 * @return The modified substring adjusted to start and end at a break character.
	 */
	public static String getSubText(final String text, int begin, int end) {
		
		// Moves begin forward to just after the first break char found from begin-1 onward, so a
		// word cut by begin is dropped; if the char before begin is already a break, begin stays.
		// If no break is found, begin is left unchanged. Example: "hello world foo", begin 3, end
		// 13 gives begin 6.
		if (begin > 0) {
			for (int i = begin - 1; i < text.length(); i++) {
				final char c = text.charAt(i);
				if (isTextBreakChar(c)) {
					begin = i + 1;
					break;
				}
			}
		} else {
			begin = 0;
		}
		
		// Moves end back to the nearest break char at or before end, excluding it; the scan stops
		// at index 1, so index 0 is never tested. In the example above end becomes 11, so the
		// result is "world".
		if (end < text.length()) {
			for (int i = end; i > 0; i--) {
				final char c = text.charAt(i);
				if (isTextBreakChar(c)) {
					end = i;
					break;
				}
			}
		} else {
			end = text.length();
		}
		
		return text.substring(begin, end);
		
	}
	
	/**
	 * Exclude duplicates from a list of strings regardless of case.
	 * @param words List of words
	 * @return List of words without duplicates
	 */
	public static List<String> excludeDuplicates(final List<String> words) {
		
		final List<String> uniqueWords = new ArrayList<>();
		final Set<String> set = new HashSet<String>();
		
		for (String word : words) {
			// The first spelling seen is kept. Example: [Apple, apple, pear] gives [Apple, pear].
			// Lowercasing uses the default locale.
			String wordL = word.toLowerCase();
			if (!set.contains(wordL)) {
				uniqueWords.add(word);
				set.add(wordL);
			}
		}
		
		return uniqueWords;
	}
	
	/**
	 * Escape special characters from query terms.
	 * @param query Original query
	 * @return Query with escaped special characters
	 */
	public static String escapeQueryChars(String query) {
		
		// Each syntax char gets a backslash prefix, and existing backslashes are doubled. Example:
		// "a:b" becomes "a\:b". Spaces are not escaped.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < query.length(); i++) {
			char c = query.charAt(i);
			// These characters are part of the query syntax and must be escaped
			if (c == '\\' || c == '+' || c == '-' || c == '!' || c == '(' || c == ')' || c == ':' || c == '^'
					|| c == '[' || c == ']' || c == '\"' || c == '{' || c == '}' || c == '~' || c == '?' || c == '*' || c == '|'
					|| c == '&' || c == ';' || c == '/') {
				sb.append('\\');
			}
			sb.append(c);
		}
		
		return sb.toString();
		
	}
	
}
