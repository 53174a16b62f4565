/*
 * Pairs a control index with an isn value. parse builds one from an XML string: an XmlLoader
 * drives an ObjectRefHandler over the text, and the reference that handler last created is
 * returned.
 */
package com.torrazo.unipaas.link;

import com.torrazo.support.XmlLoader;

public class ObjectRef {
    // ------------------------ FIELDS ------------------------

    public int ctlIdx, isn;

    // ------------------------ GETTERS / SETTERS ------------------------

    public int getCtlIdx() {
        return ctlIdx;
    }

    private void setCtlIdx(int ctlIdx) {
        this.ctlIdx = ctlIdx;
    }

    public int getIsn() {
        return isn;
    }

    private void setIsn(int isn) {
        this.isn = isn;
    }

    // ------------------------ CONSTRUCTOR ------------------------

    public ObjectRef(int ctlIdx, int isn) {
        super();
        setCtlIdx(ctlIdx);
        setIsn(isn);
    }

    // ------------------------ METHODS ------------------------

    public String toString() {
        // For example, ObjectRef(3, 42) prints as "{Object Ref: 3,42}".
        return new StringBuilder().append("{Object Ref: ").append(getCtlIdx()).append(',').append(getIsn()).append(
                '}').toString();
    }

    /**
     * Gives null if the handler's pushElement is never called, because the handler sets its
     * reference only there.
     */
    public static ObjectRef parse(String props) {
        ObjectRefHandler handler = new ObjectRefHandler();
        XmlLoader loader = new XmlLoader(handler);
        loader.loadXmlString(props);
        return handler.getRef();
    }
}
