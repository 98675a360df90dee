package com.quavaren.xml;

import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that collects items from an XML document for XmlRequest.
 */
public abstract class XmlItemHandler extends DefaultHandler {

    /**
     * The encoding to decode the response with; null means the response's own charset.
     */
    public String getCustomEncoding() {
        return null;
    }

    /**
     * The number of items parsed.
     */
    public abstract int size();
}
