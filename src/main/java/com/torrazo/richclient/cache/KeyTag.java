/*
 * Parses a key element from the client's shared text buffer. The key's id comes from the opening
 * tag's attributes. Each following self-closing column tag adds the descriptor field named by its
 * id. Parsing stops at the closing /key tag. parse must start with the cursor on the opening key
 * tag, and it leaves the cursor past the key element.
 */
package com.torrazo.richclient.cache;

import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.argument.TableCache;
import com.torrazo.support.Logger;
import com.torrazo.markup.XmlCursor;
import com.torrazo.unipaas.management.data.FieldBase;

import java.util.ArrayList;

// parses a key tag with its attributes and its column tags
public class KeyTag {
    /**
     * Set from the id attribute; stays 0 if the tag has none.
     */
    private int keyId;
    private TableCache context;
    /**
     * Fields in the order their column tags appear.
     */
    private ArrayList<FieldBase> columns;

    public KeyTag(TableCache context_) {
        context = context_;
        columns = new ArrayList<>();
    }

    public void parse() {
        XmlCursor parser = ClientManager.getInstance().getTextBuffer();

        fillAttributes(parser); // parse and fill attributes
        // parseTag returns true only after a column tag, so a closing /key tag, an unknown tag or
        // a null tag name ends the loop.
        while (parseTag(parser, parser.getTagName()))
            ; // loops until the closing key tag
    }

    private void fillAttributes(XmlCursor parser) {
        String temp;
        int idx;
        ArrayList<String> keyTokens;

        temp = "key";
        // The opening key tag is not self-closing, so its attributes end at the first ">".
        idx = parser.getText().indexOf(">", parser.getPosition());
        if ((idx != -1) && (idx < parser.getText().length())) {
            // Moves the cursor past the key name so the next read starts at the attributes.
            parser.advance(parser.readText(idx).indexOf(temp) + temp.length());
            // get the attributes from the current location
            keyTokens = XmlCursor.splitTokens(parser.readText(idx), "\"");

            // go over the attributes to locate and initialize them
            for (int i = 0; i < keyTokens.size(); i += 2) {
                String attrName = keyTokens.get(i);
                String valStr = keyTokens.get(i + 1);

                if (attrName.equals("id")) {
                    keyId = XmlCursor.parseInteger(valStr);
                } else if (attrName.equals("type")) {
                    // TODO: it is obsolete, remove it from the server
                    Logger.getInstance().logDev("in Key.fillAttributes() obsolete attribute (TODO: remove from server)" + attrName);
                } else {
                    Logger.getInstance().errorWithTrace(String.format("Unrecognized attribute: '%1$s'", attrName));
                }
            }
            // Leaves the cursor just after ">" so the first child tag is read next.
            parser.setPosition(idx + 1);
        } else {
            // The cursor is not moved here and keyId keeps its previous value.
            Logger.getInstance().errorWithTrace("in Key.fillAttributes() out of string bounds");
        }
    }

    private void addColumns(ArrayList<String> keyTokens) {
        for (int i = 0; i < keyTokens.size(); i += 2) {
            String attrName = keyTokens.get(i);
            String valStr = keyTokens.get(i + 1);

            // Each id attribute adds one field, so a column tag with two ids adds two entries.
            if (attrName.equals("id")) {
                columns.add(context.getDescriptor().getField(XmlCursor.parseInteger(valStr)));
            } else if (attrName.equals("size") || attrName.equals("dir")) {
                // ignored attributes
            } else {
                Logger.getInstance().errorWithTrace(String.format("Unrecognized attribute: '%1$s'", attrName));
            }
        }
    }

    private boolean parseTag(XmlCursor parser, String tagName) {
        boolean loop = false;

        if (tagName != null) {
            if (tagName.equals("column")) {
                String temp = "/>";
                // Column tags are self-closing, so their attributes end at the next "/>".
                int idx = parser.getText().indexOf(temp, parser.getPosition());
                if ((idx != -1) && (idx < parser.getText().length())) {
                    parser.advance(parser.readText(idx).indexOf("column") + "column".length());
                    addColumns(XmlCursor.splitTokens(parser.readText(idx), "\""));
                    // Adding the two characters of "/>" places the cursor on the next tag.
                    parser.setPosition(idx + temp.length());
                } else {
                    Logger.getInstance().errorWithTrace("in Key.initInnerObjects() out of string bounds");
                }
                loop = true;
            } else if (tagName.equals("/key")) {
                // Consumes the closing tag; loop stays false, which ends parse.
                parser.skipTag();
            } else {
                Logger.getInstance().errorWithTrace("There is no such tag in LinksTable.initInnerObjects(): " + tagName);
            }
        }
        return loop;
    }

    protected ArrayList<FieldBase> getColumns() {
        // Returns the list itself, so changes made by a caller affect this key.
        return columns;
    }

    public int getKeyId() {
        return keyId;
    }
}
