package com.obtera.sandi.search.service;

import com.obtera.sandi.base.service.ClientService;
import com.obtera.sandi.search.model.TypeAheadRequest;
import com.obtera.sandi.search.model.TypeAheadResponse;
import com.obtera.sandi.search.util.SearchException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/**
 * This is template for type ahead or auto complete searching.  Each search 
 * engine should have own type completion special treatment.
 *
 */
public abstract class TypeAheadService {
    /**
     * Logger for this class
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(TypeAheadService.class);

    /**
     * String used to tag highlight text in output
     */
    @Value("${sandi.search.highlight.tags:<em>,</em>}")
    protected String defaultHighlightTags;
    
    @Autowired
    protected ClientService clientService;
    
    /**
     * Search
     * @param request type ahead request
     * @return completion response
     * @throws SearchException on searching error
     */
    public abstract TypeAheadResponse search(final TypeAheadRequest request) throws SearchException;

    /**
     * Clean search query that is specifically for completion
     * <p/>This method is invoked to clean search query that is specially
     * build for type ahead or auto completion.
     * @param query search query to clean.
     * @return cleaned query
     */
    public static String clean(final String query) {
        String output = query;
        output = removeSpecialChars(output);
        output = mergeSpaces(output);
        output = fixQuotes(output);
        return output;
    }
    
    /**
     * Place double quotes around words with dash (-)
     * @param query original query
     * @return fixed query
     */
    public static String quoteDash(final String query) {
        StringBuilder buffer = new StringBuilder();
        boolean inQuotes = false;
        boolean doQuotes = false;
        int pos = -1;
        int shift = 0;
        for (int i = 0; i < query.length(); i++) {
            char chr = query.charAt(i);
            if (inQuotes) {
                if (chr == '"') {
                    inQuotes = false;
                    doQuotes = false;
                }
            } else {
                if (chr == '"') {
                    inQuotes = true;
                    doQuotes = false;
                } else if (isSpaceOrParentheses(chr)) {
                    if (doQuotes) {
                        if (pos - shift < i - 1) {
                            buffer.insert(pos + 1, '"');
                            buffer.append('"');
                            shift += 2;
                        }
                        doQuotes = false;
                    }
                    pos = i + shift;
                } else if (isDashAndPosition(pos - shift, i, chr)) {
                    doQuotes = true;
                }
            }
            buffer.append(chr);
        }
        if (doQuotes) {
            buffer.insert(pos + 1, '"');
            buffer.append('"');
        }
        return buffer.toString();
    }
    
    /**
     * Check if character is dash (-) and position is not at the edge.
     * @param pos position of dash
     * @param index current position of checking char 
     * @param chr character to check
     * @return true if specified character is dash (-) and position is not 
     * at the edge
     */
    public static boolean isDashAndPosition(
            final int pos, final int index, final char chr) {
        if (isDash(chr) && (pos < index - 1)) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Check if character is space (space and tabs) or parentheses
     * @param chr character to check
     * @return true if specified character is space (space and tabs) or 
     * parentheses.
     */
    public static boolean isSpaceOrParentheses(final char chr) {
        boolean output;
        if (chr == ' ' || chr == '\t' || chr == '\u00A0') {
            output = true;
        } else if (chr == '(' || chr == ')') {
            output = true;
        } else {
            output = false;
        }
        
        return output;
    }
    
    /**
     * Check if character is dash (-)
     * @param chr character to check
     * @return true if specified character is dash (-)
     */
    public static boolean isDash(final char chr) {
        boolean output;
        if (chr == '-') {
            output = true;
        } else if (chr == 0x001E || chr == 0x001F || chr == 0x2500) {
            output = true;
        } else if (chr == 0x2013 || chr == 0x2014 || chr == 0x2212) {
            output = true;
        } else {
            output = false;
        }
        
        return output;
    }
    
    /**
     * Merge consecutive spaces (including tab and non breaking space) into one
     * space.
     * @param query original query
     * @return query with merged spaces
     */
    public static String mergeSpaces(final String query) {
        return query.replaceAll("\\s+", " ").trim();
    }
    
    /**
     * Remove one of two unpaired quotation marks
     * @param searchText original query
     * @return converted query with paired quotations
     */
    public static String fixQuotes(final String searchText) {
        String output = searchText;
        output = output.replaceAll("\\\\\\\\", "XX");
        output = output.replaceAll("\\\\\"", "YY");
        int position = -1;
        int previousPosition = -1;
        int occurences = 0;
        for (int i = 0; i < output.length(); i++) {
            char letter = output.charAt(i);
            if (letter == '"') {
                previousPosition = position;
                position = i;
                occurences++;
            }
        }
        
        // With an odd number of quotes one of them is removed
        output = searchText;
        if (position >= 0 && occurences % 2 != 0) {
            if (previousPosition > 0) {
                position = previousPosition; // remove the previous quote instead
            }
            output = output.substring(0, position) + output.substring(position + 1);
        }
        return output;
    }

    /**
     * Remove special characters
     * @param query original query
     * @return converted query with no special characters
     */
    public static String removeSpecialChars(final String query) {
        return query.replaceAll("[!?#$%()_,./:;<=>@\\[\\]\\\\^`{|}~]", " ");
    }
}
