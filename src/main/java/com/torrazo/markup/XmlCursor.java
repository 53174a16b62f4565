package com.torrazo.markup;

import com.prirara.java.elemnts.StringHelper;
import com.torrazo.ResizableList;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * XML Cursor
 */
public class XmlCursor {

  /**
   * Each push adds three entries: chars, position, then text. pop reads them back in reverse
   * order, so every pop needs an earlier push.
   */
  private final ResizableList savedStates = new ResizableList();
  private char [] chars;
  private int position = 0;
  private String text = "";

  public XmlCursor(String xmlResponse) {
    this.setText(xmlResponse);
    this.setPosition(0);
  }

  public XmlCursor() {
    this("");
  }

  /**
   * With trimTokens, tokens alternate between name and value. Even-index tokens are trimmed and
   * lose one trailing '='. Empty odd-index tokens become " ". If the count is odd, the last token
   * is dropped. For example, a="1" b="2" split on the quote gives a, 1, b, 2.
   */
  protected static ArrayList <String> splitTokens(String str, String delim, boolean trimTokens) {
    try
    {
      ArrayList <String> tokens = new ArrayList ();
      String [] tokensInfoArray;
      String nextToken;
      int i;

      if (trimTokens) {
        // trim the text to indicate the end of the string (and the end of the
        // tokens list)
        str = (str.trim());
        // set the string tokens prior to parsing: replace strings with "" with a string with " "
        // (the tokenizer thinks that "" is just ")
        str = replaceEmptyQuotes(str);
      }

      // A one-character delimiter is used as a regex unchanged, and trailing empty tokens are
      // dropped. A longer delimiter becomes a character class, and limit -1 keeps its trailing
      // empty tokens.
      if (delim.length() == 1) {
        // quick method or char delimitter and not a regular expression
        tokensInfoArray = str.split(delim);
      }
      else {
        tokensInfoArray = str.split("[" + delim + "]", -1);
      }

      for (i = 0; (i < tokensInfoArray.length); i++) {
        if (trimTokens) {
          if ((i == tokensInfoArray.length - 1) && (tokensInfoArray.length % 2 == 1)) {
            // the last token has no tag so (since there is no more text) it is considered
            // as an empty token and not as a real token
            break;
          }
        }
        nextToken = tokensInfoArray[i];
        if (trimTokens) {
          if (i % 2 == 0) {
            nextToken = (nextToken.trim());
            // when the tokens are split by "=" and the caption starts with '=' there will be an
            // empty token before the caption and we should ignore it.
            if (nextToken.endsWith("=")) {
              nextToken = nextToken.substring(0, nextToken.length() - 1);
            }
          }
          else {
            // we don't want to ignore empty tokens (i.e. in case they were intended to
            // separate between strings)
            if (nextToken.equals("")) {
              // set the string tokens back: replace strings with " " with a string with ""
              nextToken = " ";
            }
          }
        }
        if (nextToken != null) {
          tokens.add(nextToken);
        }
        else {
          throw new Exception("in ClientManager.Instance.XMLParser.getTokens() null token value");
        }
      }

      return tokens;
    }
    catch(Throwable err){
      throw rethrowUnchecked(err);
    }

  }

  public static ArrayList <String> splitTokens(String str, String delim) {
    return splitTokens(str, delim, true);
  }

  /**
   * Each "" becomes " " so the quoted value still yields a token after splitting. The search
   * resumes at the same index, which no longer matches.
   */
  private static String replaceEmptyQuotes(String str) {
    int idx = 0;
    while ((idx = str.indexOf("\"\"", idx)) != -1) {
      // insert a space between the two empty quotation marks so that
      // the tokenizer keeps them as an empty value
      str = str.substring(0, idx + 1) + " " + str.substring(idx + 1);
    }
    return str;
  }

  /**
   * Reverses escape. \q, \o, \l, \g and \e map back to the characters escape replaced, and \r and
   * \n become CR and LF. Any other escaped character, including a backslash, is kept as is.
   */
  public static String unescape(String src) {
    StringBuilder dest = new StringBuilder();
    char ch;

    int i = 0;

    while (i < src.length()) {
      if (src.charAt(i) != '\\') {
        dest.append(src.charAt(i));
        i++;
      }
      else {
        i++;
        ch = src.charAt(i);
        if (ch == 'q') {
          ch = '"';
        }
        else if (ch == 'o') {
          ch = '\'';
        }
        else if (ch == 'l') {
          ch = '<';
        }
        else if (ch == 'g') {
          ch = '>';
        }
        else if (ch == 'e') {
          ch = '=';
        }
        else if (ch == 'r') {
          ch = 0x0D;
        }
        else if (ch == 'n') {
          ch = 0x0A;
        }
        else {
          ch = src.charAt(i);
        }
        dest.append(ch);
        i++;
      }
    }
    return dest.toString();
  }

  /*
   Replaces the & sign in the text with &amp;
   */
  public static String escapeAmpersand(String xmlText){
    return xmlText.replace("&","&amp;");
  }
  /**
   * A backslash is doubled, and a="b" becomes a\e\qb\q. The builder is sized for every character
   * being doubled.
   */
  public static String escape(String src) {
    int i;
    final StringBuilder dest = new StringBuilder((int)(src.length() * 2));
    for (i = 0; i < src.length(); i++) {
      // order of if's is important ( e.g. for white spaces)
      if (src.charAt(i) == '\\') {
        dest.append("\\\\");
      }
      else if (src.charAt(i) == '"') {
        dest.append("\\q");
      }
      else if (src.charAt(i) == '\'') {
        dest.append("\\o");
      }
      else if (src.charAt(i) == '<') {
        dest.append("\\l");
      }
      else if (src.charAt(i) == '>') {
        dest.append("\\g");
      }
      else if (src.charAt(i) == '=') {
        dest.append("\\e");
      }
      else if (src.charAt(i) == 0x0D) {
        dest.append("\r");
      }
      else if (src.charAt(i) == 0x0A) {
        dest.append("\n");
      }
      else {
        dest.append(src.charAt(i));
      }
    }
    return dest.toString();
  }

  /**
   * returns the element name the cursor points at the start of the tag. If there is none returns null
   */
  public final String getTagName() {
  int firstSpace;
  int closePos;
  int i;
    // if there is any xml left to parse (at least "<x>")
    String name = null;
    // Expects the position at a '<' with at least two characters after it. The name runs from the
    // first letter or '/' to a space or the next '>', so <a x="1"> gives a and </a> gives /a. Tabs
    // and newlines do not end the name.
    if ((text.length() - 1 - getPosition()) > 0) {
      // the system assumes that if there is an open brace ("<") the a close
      // brace (">") must exist
      closePos = text.indexOf('>', getPosition());
      // similarly, validate assumption
      if (closePos != -1) {
        for (i = getPosition() + 1; i < closePos; i++) {
          if (Character.isLetter(chars[i]) || chars[i] == '/') {
            // scan for all non whitespace chars until a whitespace or a
            // close brace is reached
            firstSpace = i;
            while ((chars[firstSpace] != ' ') && firstSpace < closePos) {
              firstSpace++;
            }
            name = text.substring(i, firstSpace);
            break;
          }
        }
      }
    }

    return name;

  }

  public final String readText(int uptoPosition) {
  String data;
  int length;

    //in Java when we want all text to the end of the string we must put for the second index in the substring text.length()
    length = uptoPosition - getPosition();

    data = text.substring(getPosition(), getPosition() + length);

    return data;
  }

  /**
   * Moves just past the next '>'. If no '>' follows, indexOf gives -1 and the position becomes 0.
   */
  public final void skipTag() {
  int closePos;
    // get the index when the close tag exist
    closePos = text.indexOf(">", getPosition()) + 1;
    advance(closePos - getPosition());
  }

  public static int parseInteger(String str) {
    return Integer.parseInt(str.trim());
  }

  /**
   * Only a leading '1' counts as true, so "10" is true and "true" is false. An empty string
   * throws.
   */
  public static boolean parseBoolean(String val) {
    return val.charAt(0) == '1';
  }


  public final int getPosition() {
    return position;
  }

  public final String getText() {
    return text;
  }

  public final void advance(int n) {
    position += n;
  }

  public final void setPosition(int _position) {
    position =_position;
  }

  /**
   * A non-null text is trimmed and the current position is kept. Null clears both text and chars
   * and resets the position to 0.
   */
  public final void setText(String xmlResponse) {
    if (xmlResponse != null) {
      this.text = xmlResponse.trim();
      this.chars = this.text.toCharArray();
    }
    else {
      this.text = null;
      this.chars = null;
      setPosition(0);
    }
  }

  public void reset(String xmlResponse) {
    this.setText(xmlResponse);
    this.setPosition(0);
  }

  public final void push() {
    savedStates.add(this.chars);
    savedStates.add(this.position);
    savedStates.add(this.text);
  }

  public final void pop() {
    int len = savedStates.size();

    this.text = (String)savedStates.get(len - 1);
    this.position = (Integer)savedStates.get(len - 2);
    this.chars = (char [])savedStates.get(len - 3);
    savedStates.resize(len - 3);
  }

  public final void restart(String newText) {
    setText(newText);
    setPosition(0);
  }

  /**
   * Returns the element at the position with its tags and moves past it. A '/>' before the next
   * '<' ends a self-closing element; otherwise the end is just past /tagName>. For <a x="1">t</a>
   * at 0, the next '<' is at 10 and no '/>' comes before it, so the end is 11 + 1 + 2 = 14.
   */
  public String readElement(){
    int ce;
    int nextTagOpen;
    String tagName = this.getTagName();
    // get the first tag open
    nextTagOpen = this.text.indexOf("<"+tagName, this.getPosition());

    nextTagOpen = this.text.indexOf("<",nextTagOpen+1);
    //in case that we didn't find any other tag so we will read until the end of the string
    if (nextTagOpen == -1) {
      nextTagOpen = this.text.length();
    }
    // Find element close tag
	ce = StringHelper.indexOfInRange(this.text, "/>", this.getPosition(), nextTagOpen - this.getPosition());

	// If the element does not end like this: "/>" but this: "/ElementName>"
  if(ce == -1){
    ce = this.text.indexOf("/"+tagName, this.getPosition()) + tagName.length();
    // We add 2 because "/>" contain 2 chars
    ce +="/>".length();
  }else{
     //If we went o.k. we will go over the 2 signs "/>"
     ce +="/>".length();
  }
    String str = this.readText(ce);
    // Advance position
    this.setPosition(ce);
    return str;
  }

  /**
   * Returns the text between the start tag and </tagName>, and leaves the position after the close
   * tag, so <a>hi</a> gives hi. If there is no close tag, it returns "" without moving.
   */
  public String readInnerContent(){
    int ciCloseElement;
    String tagName = this.getTagName();
    // Find inner content close tag
    String closure = "</"+tagName+">";
    ciCloseElement = this.text.indexOf(closure, this.getPosition());

    // If the element is not found we return an empty string
    if(ciCloseElement == -1){
      return "";
    }
    // Advance position over start tag
    this.skipTag();
    String str = this.readText(ciCloseElement);
    // Advance position
    this.setPosition(ciCloseElement);

    this.skipTag();
    return str;
  }

  /**
   * Removes elements with the specified tag names from the request text.
   * @param requestText The request text, from which to remove the elements.
   * @param args The names of the tags of the elements to remove.
   * @return The modified request text.
   */
  public static String removeElements(
      String requestText,
      String ... args) {

    // Create an XmlCursor.
    XmlCursor cursor = new XmlCursor();

    // For <r><a x="1"/><ab/></r> and the tag a, the result is <r><ab/></r>.
    for (String tagName : args) {
        // Create a string builder for the updated request text.
        StringBuilder updatedRequestText =
            new StringBuilder();

        // Initialize the temporary cursor.
        cursor.setText(requestText);
        cursor.setPosition(0);

        int iCurrent = 0;
        int iElementStart;

        while ((iElementStart = requestText.indexOf("<" + tagName, iCurrent)) != -1) {
            int iNameEnd = iElementStart + 1 + tagName.length();
            if (iNameEnd < requestText.length()
                && !Character.isWhitespace(requestText.charAt(iNameEnd))
                && requestText.charAt(iNameEnd) != '>'
                && requestText.charAt(iNameEnd) != '/') {
              // Not the requested tag, only a tag whose name starts with it.
              updatedRequestText.append(requestText.substring(iCurrent, iNameEnd));
              iCurrent = iNameEnd;
              // The tail after the loop is copied from the cursor position, so the cursor must
              // follow iCurrent here too.
              cursor.setPosition(iCurrent);
              continue;
            }

            // Append the part of the string before the element.
            updatedRequestText.append(requestText.substring(iCurrent, iElementStart));

            // Move the cursor to the start of the element.
            cursor.setPosition(iElementStart);

            // Read the element.
            cursor.readElement();

            // Update the current position.
            iCurrent = cursor.getPosition();
        }

        // Add the part of the string after the last element.
        updatedRequestText.append(requestText.substring(cursor.getPosition()));

        requestText = updatedRequestText.toString();
    }

    return requestText;
  }

  /**
   * Extract elements with the specified tag names from the request text.
   * @param requestText The request text, from which to extract the elements.
   * @param tagNames The names of the tags of the elements to extract.
   * @return The extracted elements stored inside the hash map <code>(String,String)</code> (key,value):<code>(TagName,ElementContent)</code>.
   */
  public static HashMap <String, String> extractElements(
      String requestText,
      String[] tagNames) {

    // Only the first occurrence of each tag is taken, as the full element text including its tags.
    // Tags that are not found are left out of the map.
    HashMap <String, String> elements = new HashMap <String, String>();

    // Create an XmlCursor.
    XmlCursor cursor = new XmlCursor();
    // Initialize the temporary cursor.
    cursor.setText(requestText);

    //Iterate over the array of tags
    for (String tagName : tagNames) {
        // Initialize the temporary cursor.
        cursor.setPosition(0);

        int iCurrent = 0;
        int iElementStart;

      if ((iElementStart = requestText.indexOf("<" + tagName, iCurrent)) != -1) {
        cursor.setPosition(iElementStart);
        // Read the element.
        String element_text = cursor.readElement();
        elements.put(tagName, element_text);
      }
    }
    
    return elements;
  }

  /**
   * T is inferred as unchecked at the call site, so checked exceptions pass through undeclared and
   * unwrapped. This method never returns normally.
   */
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable ex) throws T {
    throw (T) ex;
  }
}
