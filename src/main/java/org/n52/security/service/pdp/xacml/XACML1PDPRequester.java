/*
 * Declares how XACML 1.0 context requests reach a decision point: one method sends a batch and
 * returns the responses as an array, the other sends a single request. Both report failures as
 * DecisionProcessingException.
 */
package org.n52.security.service.pdp.xacml;

import org.n52.security.decision.DecisionProcessingException;
import org.xacml.context.RequestDocument;
import org.xacml.context.ResponseDocument;

/**
 * Sends XACML 1.0 requests to a decision point (PDP).
 */
public interface XACML1PDPRequester {

    ResponseDocument[] executeRequest(RequestDocument[] requests) throws DecisionProcessingException;

    ResponseDocument executeRequest(RequestDocument request) throws DecisionProcessingException;
}
