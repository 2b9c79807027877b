/*
 * Stand-in for a XACML 1.0 decision point (PDP) reached over SOAP, for tests and tries only: no real PDP.
 * It listens on 127.0.0.1, hands the element in the SOAP body to XACML1SOAPDecisionServiceAdapter and decides
 * with RulesDecisionService: Permit for a Request whose subject-id, resource-id and action-id values match a
 * line "subject resource action" of the rules file, Deny for any other; a Reset re-reads the file.
 *
 * Start: mvn -q test-compile exec:java -Dexec.classpathScope=test \
 *          -Dexec.mainClass=org.n52.security.stubs.PDPStub -Dexec.args="8081 stubs/pdp-rules.txt"
 */
package org.n52.security.stubs;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.n52.security.common.xml.DOMParser;
import org.n52.security.common.xml.DOMSerializer;
import org.n52.security.service.pdp.xacml.XACML1DecisionService;
import org.n52.security.service.pdp.xacml.XACML1SOAPDecisionServiceAdapter;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class PDPStub extends XACML1SOAPDecisionServiceAdapter {

    private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";

    private static final String CONTEXT_NS = "urn:oasis:names:tc:xacml:1.0:context";

    private static final String ATTRIBUTE_PREFIX = "urn:oasis:names:tc:xacml:1.0:";

    private final RulesDecisionService m_decisionService;

    private final HttpServer m_server;

    public PDPStub(int port, File rulesFile) throws IOException {
        m_decisionService = new RulesDecisionService(rulesFile);
        m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        m_server.createContext("/", this::handle);
        m_server.start();
    }

    public int getPort() {
        return m_server.getAddress().getPort();
    }

    public void stop() {
        m_server.stop(0);
    }

    protected XACML1DecisionService getXACML1DecisionService() {
        return m_decisionService;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        String answer;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document envelope = factory.newDocumentBuilder().parse(exchange.getRequestBody());
            Node content = envelope.getElementsByTagNameNS(SOAP_NS, "Body").item(0).getFirstChild();
            while (content.getNodeType() != Node.ELEMENT_NODE) {
                content = content.getNextSibling();
            }
            Document request = DOMParser.createEmptyDocument();
            request.appendChild(request.importNode(content, true));
            answer = "<Envelope xmlns=\"" + SOAP_NS + "\"><Body>"
                    + DOMSerializer.createNew().serializeToString(evaluate(request)) + "</Body></Envelope>";
        } catch (Exception e) {
            // Any failure, including a SOAP Body with no child element, gives HTTP 500 with the
            // bare exception message as plain text. A SOAP 1.1 service instead reports errors as a
            // Fault element inside an Envelope.
            code = 500;
            answer = String.valueOf(e.getMessage());
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", code == 200 ? "text/xml;charset=utf-8" : "text/plain;charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /**
     * Permits the subject, resource and action triples of a rules file.
     */
    static class RulesDecisionService implements XACML1DecisionService {

        private final File m_rulesFile;

        private List m_rules;

        RulesDecisionService(File rulesFile) {
            m_rulesFile = rulesFile;
            update();
        }

        public synchronized void update() {
            List rules = new ArrayList();
            try {
                for (Iterator it = Files.readAllLines(m_rulesFile.toPath()).iterator(); it.hasNext();) {
                    String line = ((String) it.next()).trim();
                    if (line.length() > 0 && !line.startsWith("#")) {
                        rules.add(String.join(" ", line.split("\\s+")));
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("can't read rules file <" + m_rulesFile + ">: " + e, e);
            }
            m_rules = rules;
        }

        public synchronized Element evaluate(Element request) {
            String triple = value(request, "Subject", "subject:subject-id") + " "
                    + value(request, "Resource", "resource:resource-id") + " "
                    + value(request, "Action", "action:action-id");
            Document document = DOMParser.createEmptyDocument();
            Element response = document.createElementNS(CONTEXT_NS, "Response");
            Element decision = document.createElementNS(CONTEXT_NS, "Decision");
            // Only Permit or Deny comes back here, while a XACML 1.0 PDP can also answer
            // NotApplicable or Indeterminate. A request lacking one of the three attributes adds
            // the text null to the triple, so it gets Deny unless a rules line holds that word.
            decision.setTextContent(m_rules.contains(triple) ? "Permit" : "Deny");
            response.appendChild(document.createElementNS(CONTEXT_NS, "Result")).appendChild(decision);
            document.appendChild(response);
            return response;
        }

        private String value(Element request, String category, String attributeId) {
            NodeList attributes = request.getElementsByTagNameNS(CONTEXT_NS, "Attribute");
            for (int i = 0; i < attributes.getLength(); i++) {
                Element attribute = (Element) attributes.item(i);
                if (category.equals(attribute.getParentNode().getLocalName())
                        && (ATTRIBUTE_PREFIX + attributeId).equals(attribute.getAttribute("AttributeId"))) {
                    return attribute.getElementsByTagNameNS(CONTEXT_NS, "AttributeValue").item(0).getTextContent().trim();
                }
            }
            return null;
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: PDPStub <port> <rules file>");
            System.exit(1);
        }
        PDPStub stub = new PDPStub(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("PDP stand-in listening on 127.0.0.1:" + stub.getPort());
    }
}
