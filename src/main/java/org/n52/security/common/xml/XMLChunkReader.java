/*
 * Parses a whole XML document into a namespace-aware DOM, then walks it depth first; once an
 * element's children are done, the handler registered for the element's QName, if any, gets the
 * path from the root, the QName and the element serialized on its own. Because handlers run at
 * element end, a registered element nested in another registered one is handed over before its
 * ancestor. Each chunk carries the namespace declarations of its ancestors, so it parses alone.
 */
package org.n52.security.common.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Reads an XML document and hands the elements of registered QNames to their handlers, each as a
 * standalone XML string.
 */
public class XMLChunkReader {

    /**
     * Maps QName to handler; registering a QName again replaces the earlier handler.
     */
    private Map m_handlers = new HashMap();

    public XMLChunkReader addHandler(QName qname, XMLChunkHandlerAdapter handler) {
        m_handlers.put(qname, handler);
        // Returns this so registrations can be chained.
        return this;
    }

    public void read(InputSource source) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().parse(source);
        read(document.getDocumentElement(), new ArrayList());
    }

    private void read(Element element, List path) {
        // An element without namespace gets the empty URI, so it matches a QName built from a
        // local part only.
        QName qname = new QName(element.getNamespaceURI() == null ? "" : element.getNamespaceURI(), element.getLocalName());
        path.add(qname);
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                // All recursion shares one path list, which holds the QNames from the root down to
                // the current element.
                read((Element) child, path);
            }
        }
        XMLChunkHandlerAdapter handler = (XMLChunkHandlerAdapter) m_handlers.get(qname);
        if (handler != null) {
            // The handler gets a copy of the path, so it can keep it while the shared list goes on
            // changing.
            handler.handleChunkEnd(new ArrayList(path), qname, toChunk(element));
        }
        // Dropping the last entry restores the path for the next sibling.
        path.remove(path.size() - 1);
    }

    /**
     * Copies the element into a document of its own and declares on it the namespaces in scope.
     */
    private String toChunk(Element element) {
        Document chunk = DOMParser.createEmptyDocument();
        Element copy = (Element) chunk.importNode(element, true);
        chunk.appendChild(copy);
        // Ancestors are visited nearest first and a prefix already declared on the copy is
        // skipped, so the innermost declaration wins; for example, with xmlns:a on the root and
        // another xmlns:a on the element itself, the element's own binding stays.
        for (Node node = element.getParentNode(); node instanceof Element; node = node.getParentNode()) {
            NamedNodeMap attributes = node.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                Attr attr = (Attr) attributes.item(i);
                if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(attr.getNamespaceURI())
                        && !copy.hasAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, attr.getLocalName())) {
                    copy.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, attr.getName(), attr.getValue());
                }
            }
        }
        return DOMSerializer.createNew().serializeToString(chunk);
    }
}
