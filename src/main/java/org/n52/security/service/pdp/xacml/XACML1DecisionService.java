package org.n52.security.service.pdp.xacml;

import org.w3c.dom.Element;

/**
 * A DOM based XACML 1.0 decision service.
 */
public interface XACML1DecisionService {

    /**
     * @return the Response element for the given Request element
     */
    Element evaluate(Element request);

    /**
     * Reloads what the decisions rest on.
     */
    void update();
}
