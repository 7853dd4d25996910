/*
 * Escapes strings by swapping selected characters for fixed entity strings, a plain space or '_',
 * and URL-encodes headers. Each escape method walks its input one char at a time through a switch,
 * so the output is built in one pass and nothing already written is scanned again.
 * escapeHTMLForAutoSensor and escapeHTML append to a StringBuilder the caller passes in, while the
 * other escape methods return a new String. The static initializer fills the lookup table behind
 * replaceSpecialCharWithUnderscore once, before any method of the class runs.
 */
package com.dorrerio.commons;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class Encoding 
{
  /**
   * The escape methods below write these replacement strings, so changing a value changes what
   * every method that uses it emits; only the underscore one has a reverse mapping, in
   * decodeForTierCalls.
   */
  public final static  String ENCODED_VAL_COMMA = "&#044;";
  public final static String ENCODED_VAL_NEW_LINE = "&#010;";
  public final static String ENCODED_VAL_SINGLE_QUOTE = "&#039;";
  public final static String ENCODED_VAL_DOUBLE_QUOTE = "&#034;";
  public final static String ENCODED_VAL_BACKSLASH = "&#092;";
  public final static String ENCODED_VAL_PIPE_SYMBOL = "&#124;";
  public final static String ENCODED_VAL_DOT_SYMBOL = "&#46;";
  public final static String ENCODED_VAL_COLON_SYMBOL = "&#58;";
  public final static String ENCODED_VAL_CARRIAGE_RETURN = "&#011;";
  /**
   * This is a plain space, not an entity: escapeHTMLForAutoSensor writes it so that each blanked
   * character still takes exactly one char.
   */
  public final static String ENCODED_VAL_TO_SPACE = " ";  
  public final static String ENCODED_VAL_CARRIAGE_RETURN2 = "&#013;";
  public final static String ENCODED_VAL_AMPERSTAND = "&#038;";
  public final static String ENCODED_VAL_CIRCUMFLEX = "&#094;";
  public final static String ENCODED_VAL_TO_SPACE_FOR_QUERIES = "&#032;";
  public final static String ENCODED_VAL_UNDERSCORE = "&#95;";
  public final static String ENCODED_VAL_HORIZONTAL_TAB = "&#09;";
  public final static String CONST_NA = "NA";
  
  /**
   * Escapes a wider set than escapeHTMLForBackend, adding '&', '^', space, '_' and tab. Each input
   * char is read once, so the '&' inside entities written here is never escaped again. Example: "a
   * b" becomes "a&#032;b". Null input throws.
   */
  public static String encodeQueryParam(String msgData)
  {
    StringBuilder sb = new StringBuilder();
    sb.setLength(0);
    char c;
    
    int n = msgData.length();

    for (int i = 0; i < n; i++) 
    {
      c = msgData.charAt(i);

      switch (c)
      {
      case '\n':
        sb.append(Encoding.ENCODED_VAL_NEW_LINE);
        break;

      case ',':
        sb.append(Encoding.ENCODED_VAL_COMMA);
        break;

      case '\'':
        sb.append(Encoding.ENCODED_VAL_SINGLE_QUOTE);
        break;

      case '"':
        sb.append(Encoding.ENCODED_VAL_DOUBLE_QUOTE);
        break;
        
      case ':':
        sb.append(Encoding.ENCODED_VAL_COLON_SYMBOL);
        break;

      case '|':
        sb.append(Encoding.ENCODED_VAL_PIPE_SYMBOL);
        break;

      case '\\':
        sb.append(Encoding.ENCODED_VAL_BACKSLASH);
        break;
        
      case '.':
    	sb.append(Encoding.ENCODED_VAL_DOT_SYMBOL);
        break;

      case '&':
        sb.append(Encoding.ENCODED_VAL_AMPERSTAND);
        break;

      case '^':
        sb.append(Encoding.ENCODED_VAL_CIRCUMFLEX);
        break;
        
      case ' ':
        sb.append(Encoding.ENCODED_VAL_TO_SPACE_FOR_QUERIES);
        break;

      case '_':
        sb.append(Encoding.ENCODED_VAL_UNDERSCORE);
        break;
        
      case '\t':
          sb.append(Encoding.ENCODED_VAL_HORIZONTAL_TAB);
          break;

      default:
        sb.append(c);
        break;
      }
    }
    return sb.toString();
  }
  
  /**
   * Turns every '_' into "&#95;", and decodeForTierCalls undoes it. The pattern has no regex
   * metacharacters, so replaceAll matches it literally.
   */
  public static String encodeForTierCalls(String name)
  {
    name = name.replaceAll("_", "&#95;");
    return name;
  }
  
  // maps each character code to itself, special characters to '_'
  static int encodedArr[] = new int[256];
  
  static {
    // The identity fill runs first, so every code not overridden below maps to itself; the
    // overrides must come after this loop or it would reset them.
    for(int i = 0; i < 256;i++) {
      encodedArr[i] = i;
    }
    
    // Across these three groups, eleven codes in all are sent to 95; a code added here is turned
    // into '_' by replaceSpecialCharWithUnderscore with no other change.
    encodedArr[34] = 95; 
    encodedArr[39] = 95; 
    encodedArr[44] = 95; 
    encodedArr[58] = 95; 
    encodedArr[59] = 95; 
    
    encodedArr[123] = 95; 
    encodedArr[124] = 95; 
    encodedArr[125] = 95;
    
    
    encodedArr[9] = 95; 
    encodedArr[32] = 95; 
    encodedArr[92] = 95;
  }
  
  /**
   * Mapped characters become '_' (code 95), so the result has the input's
   * length. Characters above 255 index past the table, and the caught exception appends them
   * unchanged.
   */
  public static String replaceSpecialCharWithUnderscore(String value) {
    StringBuffer sb1 = new StringBuffer();

    // value.length() runs outside the try, so a null value throws here instead of being caught.
    for(int i =0;i<value.length();i++)
    {
      try{
        sb1.append((char)encodedArr[value.charAt(i)]);
      }
      catch(Exception e){
        sb1.append(value.charAt(i));
      }
    }
    return sb1.toString();
  }
  
  /**
   * Returns a new string in which newline, comma, both quotes, colon, pipe, backslash and dot are
   * replaced by their constants, and every other char is copied. Example: "a.b" gives "a&#46;b".
   * Null input throws at length().
   */
  public static String escapeHTMLForBackend(String msgData)
  {
    StringBuilder sb = new StringBuilder();
    char c;

    int n = msgData.length();

    for (int i = 0; i < n; i++) 
    {
      c = msgData.charAt(i);

      switch (c) 
      {
      case '\n':
        sb.append(Encoding.ENCODED_VAL_NEW_LINE);
        break;

      case ',':
        sb.append(Encoding.ENCODED_VAL_COMMA);
        break;

      case '\'':
        sb.append(Encoding.ENCODED_VAL_SINGLE_QUOTE);
        break;

      case '"':
        sb.append(Encoding.ENCODED_VAL_DOUBLE_QUOTE);
        break;
        
      case ':':
        sb.append(Encoding.ENCODED_VAL_COLON_SYMBOL);
        break;

      case '|':
        sb.append(Encoding.ENCODED_VAL_PIPE_SYMBOL);
        break;

      case '\\':
        sb.append(Encoding.ENCODED_VAL_BACKSLASH);
        break;
        
      case '.':
    	sb.append(Encoding.ENCODED_VAL_DOT_SYMBOL);
        break;

      default:
        sb.append(c);
        break;
      }
    }
    return sb.toString();                    
  }
  
  /**
   * Appends to the caller's builder without clearing it. Newline, comma, both quotes, pipe and
   * backslash each become one space, so the appended text is as long as msgData. Example: "a,b"
   * appends "a b".
   */
  public static void escapeHTMLForAutoSensor(StringBuilder sb, String msgData)
  {
    char c;

    int n = msgData.length();

    for (int i = 0; i < n; i++) 
    {
      c = msgData.charAt(i);

      switch (c) 
      {
      case '\n':
    	sb.append(Encoding.ENCODED_VAL_TO_SPACE);
        break;

      case ',':
    	sb.append(Encoding.ENCODED_VAL_TO_SPACE);
        break;

      case '\'':
    	sb.append(Encoding.ENCODED_VAL_TO_SPACE);
        break;

      case '"':
        sb.append(Encoding.ENCODED_VAL_TO_SPACE);
        break;

      case '|':
    	sb.append(Encoding.ENCODED_VAL_TO_SPACE);
        break;

      case '\\':
    	sb.append(Encoding.ENCODED_VAL_TO_SPACE);
        break;

      default:
        sb.append(c);
        break;
      }
    }
  }
  
  /**
   * Appends to the caller's builder. Newline and carriage return have their own cases, so only the
   * other control characters reach the default check; tab, for instance, becomes the dot entity,
   * and "x\ty" appends "x&#46;y".
   */
  public static void escapeHTML(StringBuilder sb, String msgData) {
    char c;
    int n = msgData.length();
    for (int i = 0; i < n; i++) {
      c = msgData.charAt(i);
      
      switch (c) {
        case '\n':
          sb.append(Encoding.ENCODED_VAL_NEW_LINE);
          break;
          
        case '\r':
          sb.append(Encoding.ENCODED_VAL_CARRIAGE_RETURN);
          break;
          
        case ',':
          sb.append(Encoding.ENCODED_VAL_COMMA);
          break;
          
        case '\'':
          sb.append(Encoding.ENCODED_VAL_SINGLE_QUOTE);
          break;
          
        case '"':
          sb.append(Encoding.ENCODED_VAL_DOUBLE_QUOTE);
          break;
          
        case '|':
          sb.append(Encoding.ENCODED_VAL_PIPE_SYMBOL);
          break;
          
        case '\\':
          sb.append(Encoding.ENCODED_VAL_BACKSLASH);
          break;
          
        default:
          // non-printable or non-ASCII characters become the encoded dot
          if (c < 32 || c > 126) {
            sb.append(ENCODED_VAL_DOT_SYMBOL);
          } 
          else {
            sb.append(c);
          }
      }
    }
  }
  
  /**
   * Escapes only comma, single quote and pipe, leaving newline, double quote, colon and dot as
   * they are; "a|b" gives "a&#124;b".
   */
  public static String escapeHTMLForCorrID(String msgData)
  {
    StringBuilder sb = new StringBuilder();
    char c;

    int n = msgData.length();

    for (int i = 0; i < n; i++) 
    {
      c = msgData.charAt(i);

      switch (c) 
      {
      case ',':
        sb.append(Encoding.ENCODED_VAL_COMMA);
        break;

      case '\'':
        sb.append(Encoding.ENCODED_VAL_SINGLE_QUOTE);
        break;

      case '|':
        sb.append(Encoding.ENCODED_VAL_PIPE_SYMBOL);
        break;

      default:
        sb.append(c);
        break;
      }
    }

    return sb.toString();
  }
  
  /**
   * The header is truncated before it is encoded, so maxlength limits input chars, not output
   * length: "abc def" with maxlength 5 becomes "abc d", then "abc+d". A maxlength of 0 disables
   * the limit, and a negative one makes substring throw.
   */
  public static String encodeURL(String header, int maxlength) throws UnsupportedEncodingException {
	  int headerLength = header.length();

      if (maxlength != 0 && headerLength > maxlength) {

	          header = header.substring(0, maxlength);
      }

      // StandardCharsets.UTF_8.toString() yields the name "UTF-8"; the String-name overload of
      // encode declares UnsupportedEncodingException, hence the throws clause.
      return URLEncoder.encode(header, StandardCharsets.UTF_8.toString());
	}
}
