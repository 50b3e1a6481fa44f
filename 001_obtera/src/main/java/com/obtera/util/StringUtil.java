package com.obtera.util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

//-----------------------------------------------------------------------------------------------------
// StringUtil class
//
//-----------------------------------------------------------------------------------------------------
public final class StringUtil {
	// Maximum length for logging
	public static final int MAX_LOG_LENGTH=1000;
	// Database date Format
	public static final String DB_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS zzz";
	// Create timestamp
	private final static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.ENGLISH);
	/**
	 * Set once when the class loads and fixed for the life of the JVM. It is not the current time:
	 * 17 digits from year to milliseconds.
	 */
	public static final String TIMESTAMP= simpleDateFormat.format(Calendar.getInstance().getTime());
	// Create UTF-8 constant
	public static final String UTF8="UTF-8";
	// Constants
	public static final String ENCODING_DEFAULT = "UTF-8";
	// Delimiters
	public static final String DELIMITERS= " \n\r\t,.()!{}[]<>#$%*_|\\/?|:;=+-";
	// Length for text shorternings
	public static final int LENGTH_SHORTEN=500;
	// Current time in database date format
	public static String getCurrentTime() {
		// A new formatter on each call because SimpleDateFormat is not thread-safe. It uses the
		// JVM default time zone, which "zzz" prints.
		SimpleDateFormat dateFormat = new SimpleDateFormat(StringUtil.DB_DATE_FORMAT, Locale.ENGLISH);
		return(dateFormat.format(Calendar.getInstance().getTime()));	
	}
	// Gets MD5 String for word
	public static String getMD5(final String s) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		// The digest is taken over the UTF-8 bytes, so the same text always hashes the same on any
		// platform.
		final byte[] bytes = s.getBytes(UTF8);
        final MessageDigest messageDigest = MessageDigest.getInstance("MD5");
        messageDigest.update(bytes);
        // MD5 gives 16 bytes, which become 32 hex characters; this matches the builder capacity.
        return(bytesToString(messageDigest.digest()));
	}
	// Convert to String
	public static String bytesToString(final byte [] data)
	{
	    final String digits = "0123456789abcdef";
	    final StringBuilder buf = new StringBuilder(32);

	    for (int i = 0; i < data.length; i++) {
	    	
			// Bytes are signed and >> extends the sign, so the mask is needed: byte 0xFF >> 4 is
			// -1, and masked it is 15, giving 'f'.
			buf.append(digits.charAt((data[i] >> 4) & 0x0F));
			buf.append(digits.charAt(data[i] & 0x0F));
	    }
	    return buf.toString();
	}
	// Get Data for logging
	public static String formatForLogging(final String data) {
		// Unlike the two-argument form, this keeps CR and LF.
		return (shorten(data,MAX_LOG_LENGTH));
	}
	// Gets string for logging based on it's size	
	public static String formatForLogging(final String data, int maxLength)
	{
		return(StringUtil.shorten(data,maxLength).replace('\r',' ').replace('\n',' '));
	}
	// Shorten text
	public static String shorten (final String data)
	{
		return(shorten (data,LENGTH_SHORTEN));
	}
	// Shorten text to lengths
	public static String shorten (final String data, final int length)
	{
		if (data==null) 
		{
			// Null gives the text "null" instead of throwing.
			return "null";
		}
		if (data.length()>length)
		{
			// The result is length + 3 characters: at 1000 it is 1003.
			return (data.substring(0,length)+"...");
		}
		return (data);
	}
	// Escape backslashes and quotes
	public static String escapeQuotes (final String text) {
		// Backslashes must be doubled before quotes are escaped, or the backslash added in front
		// of each quote would be doubled too.
		String output=text.replaceAll("[\\\\]","\\\\\\\\");
		output=output.replaceAll("[\"]","\\\\\"");
		return(output);
	}
	// Clean from quotes
	public static String cleanQuotes(final String text) {
		return(cleanSpaces(text.replaceAll("[\"]", " ")));
	}
	// Clean text
	public static String cleanText(final String text) {
		return(cleanQuotes(removeSpecialChars(text)));
	}
	// Remove special chars
	public static String removeSpecialChars(final String text) {
		String result=text.replaceAll("[^a-zA-Z0-9 '&-]"," ");
		// Drops ' & and - when they stand next to whitespace or at either end. "don't" stays as it
		// is, while "rock & roll" loses the '&'. Non-ASCII letters were already turned into
		// spaces.
		return (result.replaceAll("(?<!\\S)['&-]|['&-](?!\\S)"," "));
	}
	// Remove extra spaces
	public static String cleanSpaces(final String text) {
		return(text.replaceAll("\\s+"," ").trim());
	}
	// Clean but keep lines
	public static String cleanSpacesKeepLines(final String text) {
		// CR and CRLF become LF first so that the later steps see only "\n". Runs of three or more
		// newlines are cut to one blank line.
		return(text.replaceAll("\\r\\n?", "\n")
			.replaceAll("[ \\t\\x0B\\f]+", " ")
			.replaceAll(" ?\n ?", "\n")
			.replaceAll("\n{3,}", "\n\n").trim());
	}
	// Equal texts - compares cleaned texts ignoring case
	public static boolean equalTexts(final String text1, final String text2) {
		String cleanText1=cleanText(text1);
		String cleanText2=cleanText(text2);
		// If either text cleans to empty, such as punctuation only, the originals are compared
		// exactly and with case. Null input throws.
		if ((cleanText1.length()>0) && (cleanText2.length()>0))
		{
			return(cleanText1.toLowerCase().equals(cleanText2.toLowerCase()));
		}
		return(text1.equals(text2));
	}
	// Get short text for the Document 
	public static String shortText(String source, int maxLength, int minLength) {
		if (maxLength>=source.length())
		{
			return(source);
		}
		int newLength=maxLength;
		// Scans from maxLength-1 down to minLength for a delimiter and cuts before it. With "hello
		// world", max 8 and min 2, the space at 5 gives "hello". With no delimiter it cuts at
		// maxLength.
		for (int i=maxLength;i-->minLength;)
		{
			char c=source.charAt(i);
			if (StringUtil.DELIMITERS.indexOf(c)>=0)
			{
				newLength=i;
				break;
			}
		}
		return(source.substring(0, newLength).trim());
	}
	// Returns true if string contains non-word chars (false otherwise.) 
	// A word char is a letter, a digit, or an underscore.
	// Null or empty strings also return true.
	public static boolean containsNonWordChars(String text) {
		boolean flag = true;
        if (text != null)
        {
			if (!text.isEmpty()) 
			{
				// \w covers ASCII only here, so accented letters count as non-word.
				flag = !text.matches("\\w+");
			}
        }
		return (flag);
	}
	// Returns true if string contains at least one char that is not a letter, digit or underscore.
	public static boolean containsWordChars(String text) {
		// Empty text returns false, unlike containsNonWordChars; null throws.
		Pattern p = Pattern.compile("[^a-zA-Z0-9_]");
		Matcher m = p.matcher(text);
		return(m.find());
	}
	// Contains special chars - delimiters in the text
	public static boolean containsSpecialChars(String text) {
		for (int i=0;i<text.length();i++)
		{
			char c=text.charAt(i);
			if (StringUtil.DELIMITERS.indexOf(c)>=0)
			{
				return true;
			}
		}
		return false;
	}
	// Create temp dir
	public static Path getTempDir(String subDir) throws IOException {
		Path tmpDir;
		tmpDir = Paths.get(System.getProperty("java.io.tmpdir"));
		if (subDir!=null)
		{
			if (subDir.length()>0)
			{
				// Creates a new, uniquely named directory on each call, using subDir as the
				// prefix. Null or empty returns the system temp directory itself.
				tmpDir = Files.createTempDirectory(tmpDir, subDir);
			}
		}
		return(tmpDir);
	}
	// Contains numbers
	public static boolean containsNumbers(String word) {
		for (int i=0;i<word.length();i++)
		{
			char c=word.charAt(i);
			if ((c>='0') && (c<='9'))
			{
				return true;
			}
		}
		return false;
	}
	// Is numeric
	public static boolean isNumeric(String word) {
		int notNumber=0;
		int number=0;
		for (int i=0;i<word.length();i++)
		{
			char c=word.charAt(i);
			if ((c>='0') && (c<='9'))
			{
				number++;
			}
			else
			if ((c==' ') || (c=='\t') || (c=='\n') || (c=='\r') || (c=='.') || (c==','))
			{
				// do nothing - ignore
			}
			else
			{
				notNumber++;
			}
		}
		// Digits count double against other characters; whitespace, '.' and ',' are ignored.
		// "12ab" is numeric (4 > 2), "1abc" is not (2 > 3 fails), and empty text is false.
		if ((number*2)>notNumber)
		{
			return(true);
		}
		return false;
	}
	// Is ASCII
	public static boolean isASCII(String word) {
		int charLen=word.length();
		for (int i=0;i<charLen;i++)
		{
			char c=word.charAt(i);
			// Every surrogate is above 0x7F, so any character outside the BMP makes the result
			// false.
			if (c>0x7F)
			{
				return false;
			}
		}
		return true;
	}
	// Join String arrays - remove duplicates
	public static List<String> joinStringArrays(final List<String> array1, final List<String> array2) {
		ArrayList<String> array = new ArrayList<String>();
		for (String value:array1)
		{
			// Keeps the first occurrence in order and also drops duplicates within array1. The
			// contains check is linear, so the total cost grows with the square of the size.
			if (!array.contains(value))
			{
				array.add(value);
			}
		}
		for (String value:array2)
		{
			if (!array.contains(value))
			{
				array.add(value);
			}
		}
		return(array);
	}
	// Add String arrays
	public static List<String> addStringArrays(final List<String> array1, final List<String> array2) {
		ArrayList<String> array = new ArrayList<String>();
		// Keeps duplicates and order; array1 comes first.
		for (String value:array1)
		{
			array.add(value);
		}
		for (String value:array2)
		{
			array.add(value);
		}
		return(array);
	}
}
