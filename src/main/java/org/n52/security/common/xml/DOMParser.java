/*
 * Builds empty DOM documents from a namespace-aware factory, so nodes imported into them keep
 * their namespace URIs and local names.
 */
package org.n52.security.common.xml;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

/**
 * Creates namespace-aware DOM documents.
 */
public final class DOMParser {

    private DOMParser() {
    }

    public static Document createEmptyDocument() {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        try {
            return factory.newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            // A configuration failure of the parser factory becomes an unchecked exception with
            // its cause kept, so callers need no checked handling.
            throw new IllegalStateException("can't create DOM document: " + e, e);
        }
    }
}
