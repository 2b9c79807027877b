package org.n52.security.service.pdp.xacml;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.ProxyHost;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;
import org.n52.security.common.util.ProxyManager;
import org.n52.security.common.xml.XMLChunkHandlerAdapter;
import org.n52.security.common.xml.XMLChunkReader;
import org.n52.security.decision.DecisionProcessingException;
import org.xacml.context.RequestDocument;
import org.xacml.context.ResponseDocument;
import org.xml.sax.InputSource;

/**
 * <p>
 * Default implementation of {@link  org.n52.security.service.pdp.xacml.XACML1PDPRequester}
 * interface for requests against SOAP PDP services.
 * </p>
 * <p>
 * Supports sending a list of request at once to a PDP and requesting a list
 * of responses at once.
 * </p>
 * 
 * This implementation creates the SOAP messages manually.
 * 
 */
public class XACML1PDPRequestor implements XACML1PDPRequester
{
    private static final Log LOG = LogFactory.getLog(XACML1PDPRequestor.class);
    
    protected volatile HttpClient m_httpClient; 
    private String m_url;
    boolean m_useRequestSet;
    
    public XACML1PDPRequestor()
    {
        // The URL must be set through setUrl before the first request, because createHttpClient
        // builds the client from it and throws IllegalStateException when it is not a valid URL.
        this("",false);
    }

    public XACML1PDPRequestor(String pURL)
    {
        this(pURL, false);
    }
    
    public XACML1PDPRequestor(String pURL, boolean useRequestSet)
    {
        m_url = pURL;
        m_useRequestSet = useRequestSet;
    }

    public String getUrl()
    {
        return m_url;
    }

    public void setUrl(String url)
    {
        m_url = url;
    }

    /**
     * @return Returns the httpClient.
     */
    public HttpClient getHttpClient()
    {
        // The client is built once per instance on first use. Its proxy settings come from the URL
        // at that time, so a later setUrl does not change the proxy.
        if(m_httpClient == null) {
            synchronized (this) {
                if(m_httpClient == null) {
                    m_httpClient = createHttpClient();
                }
            }
        }
        return m_httpClient;
    }
    /**
     * @param httpClient
     *            The httpClient to set.
     */
    public void setHttpClient(HttpClient httpClient)
    {
        // A client set here is used as is, without the proxy setup done in createHttpClient.
        m_httpClient = httpClient;
    }

    public boolean isUseRequestSet()
    {
        return m_useRequestSet;
    }

    public void setUseRequestSet(boolean useRequestSet)
    {
        m_useRequestSet = useRequestSet;
    }

    private HttpClient createHttpClient()
    {
        // The multithreaded connection manager lets this one shared client serve concurrent
        // executeRequest calls.
        HttpClient client = new HttpClient(new MultiThreadedHttpConnectionManager());
        ProxyManager proxymanager = new ProxyManager();
        URL url;
        try {
            url = new URL(getUrl());
        }
        catch (MalformedURLException e) {
            throw new IllegalStateException("'" + getUrl() + "' is no valid url");
        }
        ProxyHost proxy = proxymanager.getProxyHost(url);
        client.getHostConfiguration().setProxyHost(proxy);
        client.getState().setProxyCredentials(AuthScope.ANY, proxymanager.getProxyCredentials(url));
        return client;
    }
    
    /**
     * Execute a request against a PDP SOAP-Service.
     * @param pRequest a List of Request-Objects.
     * @return List of Response-objects resulting from the Requests
     * @throws DecisionProcessingException
     */
    public ResponseDocument[] executeRequest(org.xacml.context.RequestDocument[] pRequest) throws DecisionProcessingException
    {
        final List responseSet = new ArrayList(pRequest.length);
        // Read once so the writing thread and this method agree on whether the RequestSet wrapper
        // is written.
        final boolean useRequestSet = isUseRequestSet();
        
        // send everything in one SOAP message if the request set is enabled or there is
        // only a single request; otherwise send the requests one by one
        if(useRequestSet || pRequest.length <= 1) {

            // An empty array also takes this branch and posts an envelope with an empty Body.
            final HttpClient client = getHttpClient();
            PostMethod post = new PostMethod(getUrl());
            
            // use this combination to first write in a buffer and then to read from the same buffer.
            PipedInputStream in = new PipedInputStream();
            // The writing thread fills the pipe while executeMethod drains it. Doing both in one
            // thread could block once the pipe buffer is full.
            post.setRequestEntity(new InputStreamRequestEntity(in, "application/soap+xml;charset=utf-8"));
            final PipedOutputStream out = new PipedOutputStream();
            
            final Runnable writingRunnable = new Runnable() {
                public void run() { 
                    OutputStreamWriter writer = null;
                    try {
                        // Closing this writer in finally closes the pipe, which marks the end of
                        // the request body.
                        writer = new OutputStreamWriter(out,"UTF-8");
                        
                        // build the SOAP envelope by hand
                        writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                        writer.write("<Envelope xmlns=\"http://schemas.xmlsoap.org/soap/envelope/\"><Body>");
                        if(useRequestSet) {
                            // Same namespace and element name that
                            // XACML1SOAPDecisionServiceAdapter dispatches on.
                            writer.write("<RequestSet xmlns=\"http://52North.org/security/decisionservice\">");
                        }
                        for(int i=0;i<pRequest.length;++i) {
                            // No XML declaration per request, since the envelope already carries
                            // the only one allowed.
                            pRequest[i].save(writer, new XmlOptions().setCharacterEncoding("UTF-8").setSaveNoXmlDecl());
                        }               
                        if(useRequestSet) {
                            writer.write("</RequestSet>");
                        }
                        writer.write("</Body></Envelope>");
                    }
                    catch (Exception ex)
                    {
                        throw new IllegalStateException("can't send pdp request: " + ex , ex);
                    } finally {
                        if(writer != null) {
                            try { writer.close(); } catch (IOException e) {}
                        }
                    }
                }
            };
            
            try
            {
                // Writing to an unconnected PipedOutputStream throws IOException.
                out.connect(in);
                // start the writing runnable after building the out and in connection
                final Thread writingThread = new Thread(writingRunnable);
                writingThread.start();
                
                post.setRequestHeader(new Header("SOAPAction", ""));

                final int httpCode = client.executeMethod(post);  
                
                // Any code other than 200, including other 2xx codes, counts as a fault.
                if(httpCode != HttpStatus.SC_OK) {
                    final String msg = post.getResponseBodyAsString();
                    throw new DecisionProcessingException("PDP Service returned fault (httpcode:" + httpCode + " msg:" +msg);
                }
                
                // Each ResponseDocument element in the reply becomes one entry, in reply order.
                // The count is not checked against the number of requests.
                final XMLChunkReader chunkParser = new XMLChunkReader().addHandler(ResponseDocument.type.getDocumentElementName(), new XMLChunkHandlerAdapter()
                {
                    public void handleChunkEnd(List xpath, QName handlerQName, String xmlChunk)
                    {
                        if(LOG.isDebugEnabled()) {
                            LOG.debug(xmlChunk);
                        }
                        try {
                            ResponseDocument doc = ResponseDocument.Factory.parse(xmlChunk);
                            responseSet.add(doc);
                        } catch (XmlException e) {
                            // This is wrapped into a DecisionProcessingException by the catch
                            // below.
                            throw new IllegalArgumentException("no valid xacml response: " + xmlChunk);
                        }
                    }
                });
                chunkParser.read(new InputSource(post.getResponseBodyAsStream()));
            }
            catch (Exception e)
            {
                // Rethrown unchanged so the HTTP fault message is not wrapped a second time.
                if(e instanceof DecisionProcessingException) {
                    throw ((DecisionProcessingException)e);
                } else {
                    throw new DecisionProcessingException("Can't communicate with PDP:" +e,e);
                }
            } finally {
                // Returns the connection to the shared manager, also after failures.
                post.releaseConnection();
                // A request that failed before its body was read leaves the writing thread blocked
                // on a full pipe; closing the reading end ends it.
                try { in.close(); } catch (IOException e) {}
            } 
          

        } else {
            for(int i=0;i<pRequest.length;++i) {
                // Each call goes through the single-request overload, so this sends one HTTP post
                // per request.
                responseSet.add(executeRequest(pRequest[i]));
            }
        }    
        return (ResponseDocument[]) responseSet.toArray(new ResponseDocument[responseSet.size()]);
    }


    /** 
     * Executes the given request on the PDP service at the configured url.
     * 
     * @param request XACML v1.0 request
     * @return the XACML v1.0 response document
     * @throws DecisionProcessingException
     */
    public ResponseDocument executeRequest(org.xacml.context.RequestDocument request) throws DecisionProcessingException
    {
        // Throws ArrayIndexOutOfBoundsException if the reply held no Response element.
        return executeRequest(new RequestDocument[]{request})[0];
    }
   
}
