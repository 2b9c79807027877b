/*
 * Tests XACML1PDPRequestor against PDPStub, an HTTP decision point started per test with a
 * temporary rules file. The stub permits only the subject, resource and action triples written in
 * that file. Requests are built as XACML 1.0 context documents with one string attribute each for
 * subject, resource and action. The tests cover Permit and Deny decisions, batching with and
 * without a request set, rule reloading through a SOAP Reset message, a fault for unknown bodies,
 * and the failure when no PDP is reachable, including that the helper thread writing the request
 * ends.
 */
package org.n52.security.service.pdp.xacml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.n52.security.decision.DecisionProcessingException;
import org.n52.security.stubs.PDPStub;
import org.xacml.context.RequestDocument;
import org.xacml.context.ResponseDocument;

public class XACML1PDPRequestorTest {

    private File m_rules;

    private PDPStub m_pdp;

    private String m_url;

    private int m_posts;

    @Before
    public void startPDP() throws IOException {
        // Each test writes its own rules file, so a test can rewrite it without affecting the
        // others.
        m_rules = File.createTempFile("pdp-rules", ".txt");
        Files.writeString(m_rules.toPath(), "# subject resource action\nalice http://host/map GetMap\n");
        // The URL is built from the port the stub reports after it has started.
        m_pdp = new PDPStub(0, m_rules);
        m_url = "http://127.0.0.1:" + m_pdp.getPort() + "/pdp";
    }

    @After
    public void stopPDP() {
        m_pdp.stop();
        m_rules.delete();
    }

    private static RequestDocument request(String subject, String resource, String action) throws Exception {
        String ns = "urn:oasis:names:tc:xacml:1.0:";
        return RequestDocument.Factory.parse("<Request xmlns='" + ns + "context'>"
                + "<Subject>" + attribute(ns + "subject:subject-id", subject) + "</Subject>"
                + "<Resource>" + attribute(ns + "resource:resource-id", resource) + "</Resource>"
                + "<Action>" + attribute(ns + "action:action-id", action) + "</Action></Request>");
    }

    private static String attribute(String id, String value) {
        return "<Attribute AttributeId='" + id + "' DataType='http://www.w3.org/2001/XMLSchema#string'>"
                + "<AttributeValue>" + value + "</AttributeValue></Attribute>";
    }

    private static String decision(ResponseDocument response) {
        return response.getResponse().getResultArray(0).getDecision().toString();
    }

    /**
     * Wraps the HTTP client so every executeMethod call increments m_posts. The counter is a
     * field, so counts add up across all requestors in one test.
     */
    private XACML1PDPRequestor countingRequestor(boolean useRequestSet) {
        XACML1PDPRequestor requestor = new XACML1PDPRequestor(m_url, useRequestSet);
        requestor.setHttpClient(new HttpClient() {
            public int executeMethod(HttpMethod method) throws IOException {
                m_posts++;
                return super.executeMethod(method);
            }
        });
        return requestor;
    }

    /**
     * Sends a raw SOAP envelope to the stub and returns the status code followed by the body, for
     * the Reset and fault checks.
     */
    private String post(String body) throws IOException {
        PostMethod post = new PostMethod(m_url);
        post.setRequestEntity(new StringRequestEntity("<Envelope xmlns='http://schemas.xmlsoap.org/soap/envelope/'><Body>"
                + body + "</Body></Envelope>", "text/xml", "UTF-8"));
        new HttpClient().executeMethod(post);
        return post.getStatusCode() + " " + post.getResponseBodyAsString();
    }

    /**
     * Looks for any live thread that is running code of an inner or anonymous class of
     * XACML1PDPRequestor, the signature of the thread that writes the request body.
     */
    private static boolean requestWriterRuns() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith(XACML1PDPRequestor.class.getName() + "$")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void decidesByTheRulesOfThePDP() throws Exception {
        XACML1PDPRequester requester = new XACML1PDPRequestor(m_url);
        assertEquals("Permit", decision(requester.executeRequest(request("alice", "http://host/map", "GetMap"))));
        assertEquals("Deny", decision(requester.executeRequest(request("bob", "http://host/map", "GetMap"))));
    }

    @Test
    public void sendsARequestSetInOnePostAndSingleRequestsOtherwise() throws Exception {
        RequestDocument[] requests = new RequestDocument[] {request("alice", "http://host/map", "GetMap"),
            request("alice", "http://host/map", "Delete"), request("alice", "http://host/map", "GetMap")};

        // With a request set, all three requests go in one POST and three responses come back in
        // request order, so index 1 is the denied Delete.
        ResponseDocument[] responses = countingRequestor(true).executeRequest(requests);
        assertEquals(1, m_posts);
        assertEquals(3, responses.length);
        assertEquals("Deny", decision(responses[1]));
        assertEquals("Permit", decision(responses[2]));

        responses = countingRequestor(false).executeRequest(requests);
        // Without a request set, each of the three requests is posted on its own: the earlier 1
        // plus 3 gives 4.
        assertEquals(4, m_posts);
        assertEquals(3, responses.length);
        assertEquals("Deny", decision(responses[1]));
    }

    @Test
    public void resetRereadsTheRules() throws Exception {
        // The file is rewritten before the first request, yet alice is still permitted, so the
        // stub keeps the rules it read at start until it is reset.
        Files.writeString(m_rules.toPath(), "bob http://host/map GetMap\n");
        XACML1PDPRequestor requestor = new XACML1PDPRequestor(m_url);
        assertEquals("Permit", decision(requestor.executeRequest(request("alice", "http://host/map", "GetMap"))));

        // After Reset the stub rereads the file, so alice is now denied and bob permitted.
        String answer = post("<Reset xmlns='http://52North.org/security/decisionservice'/>");
        assertTrue(answer, answer.startsWith("200 ") && answer.contains("ResetResponse") && answer.contains("success=\"true\""));
        assertEquals("Deny", decision(requestor.executeRequest(request("alice", "http://host/map", "GetMap"))));
        assertEquals("Permit", decision(requestor.executeRequest(request("bob", "http://host/map", "GetMap"))));
    }

    @Test
    public void anUnsupportedBodyIsAFault() throws Exception {
        String answer = post("<Unknown/>");
        assertTrue(answer, answer.startsWith("500 ") && answer.contains("<Unknown> are not supported"));
    }

    @Test
    public void failsWithoutAReachablePDP() throws Exception {
        int port;
        // The socket is closed right after its port is read, so no server is expected to listen
        // there.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        try {
            // The 4096-character subject makes the body large, so writing it is still under way
            // when the connection fails.
            new XACML1PDPRequestor("http://127.0.0.1:" + port + "/pdp").executeRequest(request("a".repeat(4096), "b", "c"));
            fail("no PDP listens");
        } catch (DecisionProcessingException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Can't communicate with PDP"));
        }
        // Waits up to 30 times 100 ms for the writer thread to end before asserting that it is
        // gone.
        for (int i = 0; i < 30 && requestWriterRuns(); i++) {
            Thread.sleep(100);
        }
        assertFalse("the thread that writes the request has ended", requestWriterRuns());
        try {
            // A requestor built without a URL fails with IllegalStateException on its first
            // request.
            new XACML1PDPRequestor().executeRequest(request("a", "b", "c"));
            fail("no url");
        } catch (IllegalStateException e) {
            assertEquals("'' is no valid url", e.getMessage());
        }
    }
}
