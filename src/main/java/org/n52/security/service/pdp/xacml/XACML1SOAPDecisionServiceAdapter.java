package org.n52.security.service.pdp.xacml;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.n52.security.common.xml.DOMParser;
import org.n52.security.common.xml.DOMSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Adapter from a DOM based DecisionService to SOAP Document.
 * 
 * The implementation implements the whole decision process for SOAP based communication.
 * 
 * 
 */
public abstract class XACML1SOAPDecisionServiceAdapter 
{
    private static final Log LOG = LogFactory.getLog(XACML1SOAPDecisionServiceAdapter.class);
    
    /**
     * Matches the namespace that XACML1PDPRequestor writes on RequestSet.
     */
    protected static final String NAMESPACE_DECISIONSERVICE = "http://52North.org/security/decisionservice";

    /**
     * Evaluates the request contained in the given document and returns the
     * response document.
     * 
     * @param xacmlRequest
     *            Document whose root element is a "Request", "RequestSet" or
     *            "Reset" element
     * @return the response document
     */
    public Document evaluate(Document xacmlRequest) throws Exception
    {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Process Request: " + DOMSerializer.createNew().serializeToString(xacmlRequest));
        }
        // the root element is evaluated as Reset, Request or RequestSet
        Element root = xacmlRequest.getDocumentElement();
        // Dispatch uses the local name only; the namespace is not checked. Elements from a parser
        // that is not namespace aware have a null local name, so they end up as unsupported.
        return evaluateBodyElement(root);
    }

    /**
     * Evaluates the request element.
     * 
     * @param root
     *            Reset | Request | RequestSet
     * @return Response Document
     * @throws Exception
     */
    private Document evaluateBodyElement(Element root) throws Exception
    {
        Document response;
        XACML1DecisionService decisionService = getXACML1DecisionService();
        try {
            if ("Reset".equals(root.getLocalName()))
            {
                // Reset the DecisionService
                response = handleReset(decisionService);
            }
            else if ("Request".equals(root.getLocalName()))
            {
                response = handleXACMLRequest(root, decisionService);
            }
            else if ("RequestSet".equals(root.getLocalName()))
            {
                response = handleRequestSet(root, decisionService);
            }
            else
            {
                // only Reset, Request and RequestSet elements are supported
                throw new IllegalArgumentException("Request with body node <" + root.getNodeName() + "> are not supported");
            }
            if(LOG.isDebugEnabled()) {
                LOG.debug("Created Response: " + DOMSerializer.createNew().serializeToString(response));
            }
            return response;
        
        }
        catch (Exception ex)
        {
            // The error is logged and then rethrown, so callers still see the original exception.
            LOG.error("error occured during pdp request evaluation: " + ex, ex);
            throw ex;
        }
    }
    
    /**
     * Handle an xacml <code>RequestSet</code> document. A
     * &lt;RequestSet&gt; document consists of several &lt;Request&gt;
     * documents.
     */
    private Document handleRequestSet(Element requestSet, XACML1DecisionService decisionService)
    {
        Document resultDoc = DOMParser.createEmptyDocument();
        Element rootElement = resultDoc.createElementNS(NAMESPACE_DECISIONSERVICE, "ResponseSet");
        // Make the namespace explicit
        rootElement.setAttribute("xmlns", rootElement.getNamespaceURI());
        resultDoc.appendChild(rootElement);
        // Extract the Element child nodes
        NodeList childs = requestSet.getChildNodes();
        Node child;
        Element response;
        for (int i = 0, l = childs.getLength(); i < l; i++)
        {
            // Text nodes and other elements are skipped, so an empty RequestSet yields an empty
            // ResponseSet.
            child = childs.item(i);
            // Handle only &lt;Request/&gt; elements of the &lt;RequestSet/&gt;
            if (child.getNodeType() == Node.ELEMENT_NODE && "Request".equals(child.getLocalName()))
            {
                // The returned element belongs to another document. Appending it without the deep
                // import below raises WRONG_DOCUMENT_ERR.
                response = decisionService.evaluate((Element) child);
                // Import the Element in the result document
                response = (Element) resultDoc.importNode(response, true);
                rootElement.appendChild(response);
            }
        }
        // Merges adjacent text nodes left by the imports.
        resultDoc.normalize();
        return resultDoc;
    }

    private Document handleXACMLRequest(Element xacmlRequest, XACML1DecisionService decisionService)
    {
        Element response = decisionService.evaluate(xacmlRequest);
        // A response that is already the root of its document is returned without copying.
        // Otherwise it is imported so the caller gets a document rooted at the response.
        if (response == response.getOwnerDocument().getDocumentElement())
        {
            return response.getOwnerDocument();
        }
        else
        {
            // Copy the response into a new document
            Document resultDoc = DOMParser.createEmptyDocument();
            response = (Element) resultDoc.importNode(response, true);
            resultDoc.appendChild(response);
            return resultDoc;
        }
    }

    private Document handleReset(XACML1DecisionService decisionService)
    {
        // Handle RESET
        decisionService.update();
        Document resultDoc = DOMParser.createEmptyDocument();
        Element rootElement = resultDoc.createElementNS(NAMESPACE_DECISIONSERVICE, "ResetResponse");
        resultDoc.appendChild(rootElement);
        rootElement.setAttribute("xmlns", rootElement.getNamespaceURI());
        rootElement.setAttribute("success","true");
        return resultDoc;
    }
    
    /**
     * Called once per evaluate call.
     */
    protected abstract XACML1DecisionService getXACML1DecisionService();
}
