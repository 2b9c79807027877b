package org.n52.security.common.xml;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * Handler for the chunks that {@link XMLChunkReader} reads; subclasses override what they need.
 */
public class XMLChunkHandlerAdapter {

    /**
     * Called at the end of each element of the QName this handler is registered for.
     *
     * @param xpath the QNames from the root to the element
     * @param handlerQName the QName of the element
     * @param xmlChunk the element as a standalone XML string
     */
    public void handleChunkEnd(List xpath, QName handlerQName, String xmlChunk) {
    }
}
