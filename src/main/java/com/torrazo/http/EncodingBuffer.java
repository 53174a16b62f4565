package com.torrazo.http;

import android.util.Xml;

import java.nio.charset.Charset;

/**
 * helper class that helps to encode a url
 * It contains a byte or char buffer, and allows to append bytes or chars into it
 */
public class EncodingBuffer {
    /**
     * Escaped bytes accumulate and are decoded together only when a char is appended or the text
     * is read. Multi-byte sequences are therefore decoded as one unit.
     */
    private byte[] byteBuffer;
    private int byteCount;
    private char[] charBuffer ;
    private int charCount;
    private int capacity;
    private Xml.Encoding encoding;


    /**
     * Store the capacity and encoding type and initialize charBuffer
     * @param capacity
     * @param encoding
     */
    public EncodingBuffer(int capacity, Xml.Encoding encoding){
        this.capacity = capacity;
        this.encoding = encoding;
        // decodeChars passes the input length as capacity. Each input position appends at most one
        // byte or char, so neither buffer grows.
        this.charBuffer = new char[capacity];
    }

    /**
     * Helper method to add a byte to buffer so that it can be copied later.
     * @param b
     **/
    public final void appendByte(byte b) {
        if (byteBuffer == null) {
            // The byte buffer is allocated only when the first byte arrives.
            byteBuffer = new byte[capacity];
        }
        byteBuffer[byteCount++] = b;
    }

    /**
     * appending a character into the Buffer
     * @param c
     **/
    public final void appendChar(char c) {
        // Pending bytes are decoded first so the output keeps input order.
        if (byteCount > 0) {
            flushBytes();
        }
        charBuffer[charCount++] = c;
    }

    /**
     * Copy the contents of the bytebuffer into the char buffer,
     * decoded with the stored encoding.
     * The byte buffer then gets emptied
     **/
    private void flushBytes() {
        if (byteCount > 0) {
            String decoded = new String(byteBuffer, 0, byteCount,
                    Charset.forName(encoding.name().replace('_', '-')));
            decoded.getChars(0, decoded.length(), charBuffer, charCount);
            charCount += decoded.length();
            byteCount = 0;
        }
    }


    /**
     *
     * @return  a string representation of the character buffer
     */
    public final String toText() {
        if (byteCount > 0) {
            flushBytes();
        }
        return charCount > 0
                ? new String(charBuffer, 0, charCount)
                : "";
    }
}
