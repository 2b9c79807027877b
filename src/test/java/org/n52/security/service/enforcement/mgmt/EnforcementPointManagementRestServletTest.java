/*
 * Runs EnforcementPointManagementRestServlet end to end on the shipped security-config.xml. The
 * listener loads the config, the providing filter binds it for each call, and the servlet handles
 * REST calls under /security/rest. The tests create, list, filter, sort, page, count, replace and
 * delete enforcement points as JSON. They also check the refusals: status codes for duplicates,
 * unsupported formats and unknown paths or ids, and exceptions for invalid content, after which
 * the store is unchanged.
 */
package org.n52.security.service.enforcement.mgmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;

import javax.security.auth.Subject;
import javax.servlet.ServletContextEvent;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.n52.security.authentication.AuthenticationContext;
import org.n52.security.authentication.AuthenticationContextUtil;
import org.n52.security.authentication.principals.UsernameIDPrincipal;
import org.n52.security.service.config.support.SecurityConfigContextListener;
import org.n52.security.service.config.support.SecurityConfigProvidingFilter;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

/**
 * Drives the servlet as web.xml joins it: listener, providing filter and servlet on the shipped security-config.xml.
 */
public class EnforcementPointManagementRestServletTest {

    private MockServletContext m_context;

    private SecurityConfigContextListener m_listener = new SecurityConfigContextListener();

    private SecurityConfigProvidingFilter m_filter = new SecurityConfigProvidingFilter();

    private EnforcementPointManagementRestServlet m_servlet = new EnforcementPointManagementRestServlet();

    /**
     * The order mirrors web.xml: the config must be published by the listener before the filter
     * and servlet read it from the context.
     */
    @Before
    public void start() throws Exception {
        m_context = new MockServletContext();
        m_context.addInitParameter(SecurityConfigContextListener.CONTEXT_PARAM_CONFIG_LOCATION, "/security-config.xml");
        m_listener.contextInitialized(new ServletContextEvent(m_context));
        m_filter.init(new MockFilterConfig(m_context));
        MockServletConfig servletConfig = new MockServletConfig(m_context, "EnforcementPointManagement");
        m_servlet.init(servletConfig);
    }

    @After
    public void stop() {
        m_servlet.destroy();
        m_filter.destroy();
        m_listener.contextDestroyed(new ServletContextEvent(m_context));
        // Clears the thread's authentication context so the user set by one test does not leak
        // into the next.
        AuthenticationContextUtil.setCurrentAuthenticationContext(null);
    }

    private MockHttpServletResponse call(String method, String path, String json, String accept) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest(m_context, method, "/security/rest" + path);
        request.setContextPath("/security");
        request.setServletPath("/rest");
        int query = path.indexOf('?');
        // The servlet routes on the path info, so the query string is cut off here and passed
        // separately.
        request.setPathInfo(query < 0 ? path : path.substring(0, query));
        if (query >= 0) {
            request.setQueryString(path.substring(query + 1));
            // Every pair must contain '=', or pair[1] throws. Values are added as written, without
            // URL decoding, so "sort=id desc" passes the space through.
            String[] pairs = path.substring(query + 1).split("&");
            for (int i = 0; i < pairs.length; i++) {
                String[] pair = pairs[i].split("=", 2);
                request.addParameter(pair[0], pair[1]);
            }
        }
        if (json != null) {
            request.setContentType("text/json");
            request.setContent(json.getBytes("UTF-8"));
        }
        if (accept != null) {
            request.addHeader("Accept", accept);
        }
        MockHttpServletResponse response = new MockHttpServletResponse();
        // The mock chain passes the request on to the servlet, so each call goes through the
        // filter exactly as a real request would.
        m_filter.doFilter(request, response, new MockFilterChain(m_servlet));
        return response;
    }

    private String get(String path) throws Exception {
        return call("GET", path, null, null).getContentAsString();
    }

    /**
     * Joins the ids of a JSON array response with commas, in the order the servlet returned them.
     */
    private String ids(String path) throws Exception {
        JSONArray points = JSONArray.fromObject(get(path));
        StringBuffer ids = new StringBuffer();
        for (int i = 0; i < points.size(); i++) {
            ids.append(ids.length() > 0 ? "," : "").append(points.getJSONObject(i).getString("id"));
        }
        return ids.toString();
    }

    @Test
    public void managesEnforcementPoints() throws Exception {
        // Creating a point records the current user, which is checked later through the createdBy
        // field.
        AuthenticationContextUtil.setCurrentAuthenticationContext(new AuthenticationContext(
                new Subject(false, Collections.singleton(new UsernameIDPrincipal("alice")), Collections.EMPTY_SET, Collections.EMPTY_SET)));
        MockHttpServletResponse response = call("POST", "/enforcementpoints",
                "{\"id\":\"ep1\",\"endpoint\":\"http://a/wss\",\"module\":\"wss\",\"activated\":true,\"authenticationSchemes\":[\"basic\"]}", null);
        // The returned url is built from the request's server, port, context path and servlet path
        // plus the new point's id.
        assertEquals("http://localhost:80/security/rest/enforcementpoints/enforcementpoint/ep1",
                JSONObject.fromObject(response.getContentAsString()).getString("url"));
        call("POST", "/enforcementpoints", "{\"id\":\"ep2\",\"endpoint\":\"http://b/wms\",\"module\":\"wms\"}", null);

        assertEquals("ep1,ep2", ids("/enforcementpoints"));
        assertEquals("ep2", ids("/enforcementpoints?endpoint=http://b/wms"));
        // "id desc" sorts on a field in descending order, which reverses the default ep1,ep2.
        assertEquals("ep2,ep1", ids("/enforcementpoints?sort=id desc"));
        assertEquals("ep1,ep2", ids("/enforcementpoints?sort=createdBy"));
        // first is a zero-based offset and max a page size, so first=1&max=1 skips ep1 and returns
        // only ep2.
        assertEquals("ep2", ids("/enforcementpoints?first=1&max=1"));
        assertEquals(2, JSONObject.fromObject(get("/enforcementpoints/count")).getInt("count"));
        assertEquals(1, JSONObject.fromObject(get("/enforcementpoints/count?endpoint=http://a/wss")).getInt("count"));

        JSONObject ep1 = JSONArray.fromObject(get("/enforcementpoints/enforcementpoint/ep1")).getJSONObject(0);
        assertEquals("alice", ep1.getString("createdBy"));
        assertEquals("[\"basic\"]", ep1.getJSONArray("authenticationSchemes").toString());

        call("PUT", "/enforcementpoints/enforcementpoint/ep1",
                "{\"endpoint\":\"http://c/wss\",\"module\":\"wss\",\"authenticationSchemes\":[\"saml\"],\"properties\":{\"layer\":\"roads\"}}", null);
        ep1 = JSONArray.fromObject(get("/enforcementpoints/enforcementpoint/ep1")).getJSONObject(0);
        assertEquals("http://c/wss", ep1.getString("endpoint"));
        assertEquals("roads", ep1.getJSONObject("properties").getString("layer"));
        // PUT replaces the whole point: the body leaves out activated, so it ends up false even
        // though ep1 was created as activated.
        assertEquals(false, ep1.getBoolean("activated"));

        call("DELETE", "/enforcementpoints/enforcementpoint/ep2", null, null);
        assertEquals(1, JSONObject.fromObject(get("/enforcementpoints/count")).getInt("count"));
        // Reading a deleted id yields an empty array rather than a 404.
        assertEquals("[]", get("/enforcementpoints/enforcementpoint/ep2"));
    }

    @Test
    public void refusesWhatTheCodeDoesNotAllow() throws Exception {
        String ep = "{\"id\":\"ep1\",\"endpoint\":\"http://a/wss\",\"module\":\"wss\"}";
        call("POST", "/enforcementpoints", ep, null);
        // Posting an id that already exists is refused with 403.
        assertEquals(403, call("POST", "/enforcementpoints", ep, null).getStatus());
        assertEquals(406, call("GET", "/enforcementpoints", null, "text/xml").getStatus());
        // An unsupported format is refused with 406, whether asked for by the Accept header or by
        // the format parameter.
        assertEquals(406, call("GET", "/enforcementpoints?format=text/xml", null, null).getStatus());
        assertEquals(404, call("GET", "/unknown", null, null).getStatus());
        assertEquals(404, call("PUT", "/enforcementpoints/enforcementpoint/none", ep, null).getStatus());
        // Invalid content is not turned into a status code: the IllegalArgumentException leaves
        // the filter chain and reaches the caller.
        try {
            call("POST", "/enforcementpoints", "{\"id\":\"ep2\",\"endpoint\":\"http://a/x\",\"module\":\"nope\"}", null);
            fail("module nope is not configured");
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("the enforcement point has an invalid module name <nope>"));
        }
        try {
            call("PUT", "/enforcementpoints/enforcementpoint/ep1", "{\"endpoint\":\"\",\"module\":\"wss\"}", null);
            fail("an endpoint is needed");
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("a enforcement point must have an endpoint"));
        }
        // Both refused changes left the store as it was: only ep1, still with its first endpoint.
        assertEquals("ep1", ids("/enforcementpoints"));
        assertEquals("http://a/wss", JSONArray.fromObject(get("/enforcementpoints/enforcementpoint/ep1")).getJSONObject(0).getString("endpoint"));
    }
}
