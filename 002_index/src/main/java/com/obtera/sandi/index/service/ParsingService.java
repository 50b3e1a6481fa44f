package com.obtera.sandi.index.service;

import com.obtera.sandi.base.model.Client;
import com.obtera.sandi.index.util.IndexerException;
import com.obtera.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.sax.BodyContentHandler;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Service responsible for parsing various file formats and extracting structured data.
 *
 * <p>This service provides document parsing capabilities for: - Text documents using Apache Tika -
 * XML sitemaps
 */
@Service
public class ParsingService {

  /** Logger for logging service operations and errors. */
  private static final Logger LOGGER = LoggerFactory.getLogger(ParsingService.class);

  /**
   * Parses a text file (PDF, DOC, TXT, etc.) using Apache Tika.
   *
   * <p>Uses Tika's AutoDetectParser to handle various file formats automatically.
   *
   * @param client The client information for logging
   * @param file The file to parse
   * @return JSONObject containing parsed document data
   * @throws IndexerException if parsing fails
   */
  public JSONObject parseTextFile(Client client, File file) throws IndexerException {
    // client must be non-null because its ID is read for logging.
    LOGGER.debug("Client {} Parsing file: {}", client.getClientId(), file);
    JSONObject jsonDocument = new JSONObject();
    try (InputStream inputStream = new FileInputStream(file)) {
      // Tika parser setup
      Parser parser = new AutoDetectParser();
      // A limit of -1 turns off BodyContentHandler's default character limit, so the whole
      // extracted body is held in memory.
      BodyContentHandler handler = new BodyContentHandler(-1);
      Metadata metadata = new Metadata();
      ParseContext parseContext = new ParseContext();

      // Parse the document
      parser.parse(inputStream, handler, metadata, parseContext);

      // Build JSON document
      jsonDocument.put("uri", file.toURI().toString());
      jsonDocument.put("fileName", file.getAbsolutePath());
      String content = handler.toString();
      // remove new lines, tabs and extra spaces
      content = StringUtil.cleanSpaces(content);

      jsonDocument.put("content", content);

      // Add metadata
      for (String name : metadata.names()) {
        // The prefix check is case-sensitive. Metadata is written after uri, fileName and content,
        // so a metadata name equal to one of those keys overwrites it.
        if (!name.startsWith("X-TIKA")) { // Skip Tika-specific metadata
          String[] values = metadata.getValues(name);
          // A single value is stored as a string and several as an array. Names with no values are
          // skipped.
          if (values.length == 1) {
            jsonDocument.put(name, values[0]);
          } else if (values.length > 1) {
            jsonDocument.put(name, values);
          }
        }
      }

      LOGGER.debug("Client {} Successfully parsed file: {}", client.getClientId(), file);
    } catch (TikaException e) {
      // The specific Tika and SAX catches come before the generic one so that each keeps its own
      // message. I/O errors such as a missing file fall through to the generic catch.
      throw new IndexerException("Tika parsing error for file: " + file, e);
    } catch (SAXException e) {
      throw new IndexerException("XML parsing error for file: " + file, e);
    } catch (Exception e) {
      throw new IndexerException("Error parsing file: " + file, e);
    }

    return jsonDocument;
  }

  /**
   * Parses an XML sitemap file.
   *
   * <p>Extracts URL entries from the sitemap XML format.
   *
   * @param file The sitemap XML file
   * @return List of JSONObjects containing URL data
   * @throws IndexerException if parsing fails
   */
  public List<JSONObject> parseXmlSitemap(File file) throws IndexerException {
    List<JSONObject> entries = new ArrayList<>();

    try {
      // SAX parser setup
      SAXParserFactory factory = SAXParserFactory.newInstance();
      // Do not resolve external entities or DTDs
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      // setFeature throws if the parser does not support a feature, and that exception is wrapped
      // as a sitemap parsing error.
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      SAXParser saxParser = factory.newSAXParser();
      DefaultHandler handler =
          new DefaultHandler() {
            // Temporary storage for the current `<url>` block
            JSONObject entry = null;
            // Flags and buffers for elements we care about
            private boolean inLoc = false;
            private StringBuilder locContent = new StringBuilder();
            private boolean inLastmod = false;
            private StringBuilder lastmodContent = new StringBuilder();

            // Called when the parser encounters a start tag (like <url>, <loc>, ...)
            @Override
            public void startElement(
                String uri, String localName, String qName, Attributes attributes) {
              // Matching uses the qualified name and ignores case. A prefixed name such as sm:url
              // does not match.
              if ("url".equalsIgnoreCase(qName)) {
                // Start a new URL entry
                entry = new JSONObject();
              } else if ("loc".equalsIgnoreCase(qName)) {
                // Begin capturing the <loc> content
                inLoc = true;
                // The buffer is cleared at each start tag so text from an earlier element does not
                // carry over.
                locContent.setLength(0);
              } else if ("lastmod".equalsIgnoreCase(qName)) {
                // Begin capturing the <lastmod> content
                inLastmod = true;
                lastmodContent.setLength(0);
              }
            }

            // Called when the parser reads text inside an element
            @Override
            public void characters(char[] ch, int start, int length) {
              // SAX may deliver one element's text in several calls, so the text is appended
              // rather than assigned.
              if (inLoc) {
                locContent.append(ch, start, length);
              } else if (inLastmod) {
                lastmodContent.append(ch, start, length);
              }
            }

            // Called when the parser encounters an end tag (like </url>, </loc>...)
            @Override
            public void endElement(String uri, String localName, String qName) {
              // At the end of a <url> block we store it into our list.
              if ("url".equalsIgnoreCase(qName)) {
                // An end tag with no matching start leaves entry null, and nothing is added for
                // it.
                if (entry != null) {
                  entries.add(entry);
                }
                entry = null;
              }

              // Store the non-empty <loc> text inside the current JSONObject
              if ("loc".equalsIgnoreCase(qName)) {
                inLoc = false;

                // Surrounding whitespace is trimmed. An empty value is not stored, so an entry can
                // lack a url key. A loc outside a url element, as in a sitemap index, is skipped.
                String url = locContent.toString().trim();
                if (!url.isEmpty() && entry != null) {
                  entry.put("url", url);
                }
              }
              // Store the non-empty <lastmod> text inside the current JSONObject
              else if ("lastmod".equalsIgnoreCase(qName)) {
                inLastmod = false;
                String date = lastmodContent.toString().trim();
                if (!date.isEmpty() && entry != null) {
                  entry.put("lastmod", date);
                }
              }
            }
          };

      // Use try-with-resources to open the XML as a stream
      try (InputStream inputStream = new FileInputStream(file)) {
        // Let SAX parse the entire file
        saxParser.parse(inputStream, handler);
      }

      // A sitemap with no url elements yields an empty list.
      return entries;
    } catch (Exception e) {
      throw new IndexerException("Error parsing sitemap XML", e);
    }
  }
}
