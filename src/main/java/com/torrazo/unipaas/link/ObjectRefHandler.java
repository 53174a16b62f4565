/*
 * Turns each element it is handed into an ObjectRef, built from the element's ctl_idx and isn
 * attributes. Each new element replaces the previous reference, so getRef returns the values of
 * the last element seen.
 */
package com.torrazo.unipaas.link;

import com.prirara.java.elemnts.NameValueList;
import com.torrazo.richclient.files.XmlParser;

public class ObjectRefHandler extends XmlParser {
    // ------------------------ FIELDS ------------------------

    private ObjectRef ref;

    // ------------------------ GETTERS / SETTERS ------------------------

    public ObjectRef getRef() {
        return ref;
    }

    private void setRef(ObjectRef ref) {
        this.ref = ref;
    }

    // ------------------------ CONSTRUCTORS ------------------------

    public ObjectRefHandler() {
        super();
    }

    // ------------------------ METHODS ------------------------

    public void pushElement(String localName, NameValueList atts) {
        super.pushElement(localName, atts);
        // Both attributes must hold decimal integers, or parseInt throws a NumberFormatException
        // out of pushElement.
        int ObjCtlIdx = Integer.parseInt(atts.getValues("ctl_idx"));
        int ObjIsn = Integer.parseInt(atts.getValues("isn"));
        setRef(new ObjectRef(ObjCtlIdx, ObjIsn));
    }
}
