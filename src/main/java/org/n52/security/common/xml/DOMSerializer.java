/*
 * Turns a DOM node into XML text with an identity transformer of the standard JAXP transform API,
 * leaving out the XML declaration.
 */
package org.n52.security.common.xml;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

/**
 * Writes DOM nodes as XML text.
 */
public class DOMSerializer {

    private DOMSerializer() {
    }

    /**
     * Each call gives a new serializer; instances hold no state, so any of them serves.
     */
    public static DOMSerializer createNew() {
        return new DOMSerializer();
    }

    public String serializeToString(Node node) {
        try {
            // Factory and transformer are made anew per call, so no transformer is shared between
            // calls or threads.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(node), new StreamResult(writer));
            return writer.toString();
        } catch (TransformerException e) {
            // Transform failures are rethrown unchecked with the cause kept.
            throw new IllegalStateException("can't serialize node: " + e, e);
        }
    }
}
