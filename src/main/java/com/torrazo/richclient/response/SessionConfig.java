package com.torrazo.richclient.response;

import com.prirara.java.elemnts.StringHelper;
import com.torrazo.markup.XmlCursor;
import com.torrazo.richclient.files.Base64Codec;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

/**
 * The server's reply to the handshake requests (already de-scrambled). Each
 * value is the inner text of its own element, the way MGData reads
 * ContextID, SessionID and HttpTimeout:
 * 
 * <pre>
 * &lt;Richclient&gt;
 *   &lt;ContextID&gt;17&lt;/ContextID&gt;
 *   &lt;SessionID&gt;a1b2&lt;/SessionID&gt;
 *   &lt;HttpTimeout&gt;60&lt;/HttpTimeout&gt;
 *   &lt;StartProgramModifiedTime&gt;01/05/2024 10:30:00&lt;/StartProgramModifiedTime&gt;
 *   &lt;InputPassword&gt;0&lt;/InputPassword&gt;
 *   &lt;SystemLogin&gt;N&lt;/SystemLogin&gt;
 *   &lt;ScrambleMessages&gt;1&lt;/ScrambleMessages&gt;
 *   &lt;MaxLogLevel&gt;Server&lt;/MaxLogLevel&gt;
 *   &lt;EncryptCache&gt;0&lt;/EncryptCache&gt;
 *   &lt;EncryptionKey&gt;(Base64 of the key bytes)&lt;/EncryptionKey&gt;
 * &lt;/Richclient&gt;
 * </pre>
 * 
 * ContextID and HttpTimeout are required; a missing flag is false, a missing
 * text value is null.
 */
public class SessionConfig {

    private final HashMap<String, String> values;

    public SessionConfig(String response) {
        values = readValues(response);
    }

    /**
     * Reads every element that holds only text into a map of element name to
     * its trimmed text; elements that hold other elements are stepped into.
     */
    static HashMap<String, String> readValues(String xml) {
        HashMap<String, String> map = new HashMap<String, String>();
        XmlCursor cursor = new XmlCursor(xml);
        String tagName;

        while ((tagName = cursor.getTagName()) != null) {
            String text = cursor.getText();
            int start = text.indexOf('<', cursor.getPosition());
            int contentStart = text.indexOf('>', start) + 1;
            int contentEnd = text.indexOf('<', contentStart);

            if (!tagName.startsWith("/") && !tagName.endsWith("/") && contentEnd != -1
                    && text.startsWith("</" + tagName + ">", contentEnd)) {
                map.put(tagName, text.substring(contentStart, contentEnd).trim());
                cursor.setPosition(contentEnd);
            } else {
                cursor.setPosition(start);
            }
            cursor.skipTag();
        }
        return map;
    }

    private boolean getFlag(String name) {
        String value = values.get(name);
        return !StringHelper.isNullOrEmpty(value) && XmlCursor.parseBoolean(value);
    }

    public String getContextId() {
        return values.get("ContextID");
    }

    public String getSessionId() {
        return values.get("SessionID");
    }

    public String getStartProgramModifiedTime() {
        return values.get("StartProgramModifiedTime");
    }

    /**
     * @return the HTTP timeout, in seconds
     */
    public int getHttpTimeout() {
        return XmlCursor.parseInteger(values.get("HttpTimeout"));
    }

    public boolean isInputPassword() {
        return getFlag("InputPassword");
    }

    /**
     * @return the first letter of SystemLogin, or 'N' when there is none
     */
    public char getSystemLogin() {
        String value = values.get("SystemLogin");
        return StringHelper.isNullOrEmpty(value) ? 'N' : value.charAt(0);
    }

    public boolean isScrambleMessages() {
        return getFlag("ScrambleMessages");
    }

    public String getMaxLogLevel() {
        return values.get("MaxLogLevel");
    }

    public boolean isEncryptCache() {
        return getFlag("EncryptCache");
    }

    /**
     * @return the cache encryption key, or null when the server sent none
     */
    public byte[] getEncryptionKey() {
        String value = values.get("EncryptionKey");
        if (StringHelper.isNullOrEmpty(value)) {
            return null;
        }
        try {
            return Base64Codec.decodeToBytes(value);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
