package org.n52.security.service.config.support;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import org.n52.security.service.config.SecurityConfig;
import org.n52.security.service.config.SecurityConfigListener;
import org.n52.security.service.config.ServiceConfig;

/**
 * Support base class for all Service servlets to support easy SecurityConfig
 * access.
 */

public abstract class AbstractSecurityServiceServlet

    extends HttpServlet
    implements SecurityConfigListener
{
    private static final long serialVersionUID = 6717959603623335891L;

    public static final String INIT_PARAM_SERVICE_NAME = "serviceName";

    private String m_serviceName;

    private ServiceConfig m_serviceConfig;

    public ServiceConfig getServiceConfig() {
        return m_serviceConfig;
    }

    public String getServiceName() {
        return m_serviceName;
    }

    protected Object getServiceInstance() {
        return getServiceConfig().getInstance();
    }

    public void destroy() {
        SecurityConfig securityConfig = WebSecurityConfigUtil.getSecurityConfig(getServletContext());
        if (securityConfig != null) {
            securityConfig.removeSecurityConfigListener(this);
        }
        m_serviceName = null;
        m_serviceConfig = null;

        super.destroy();
    }

    public void init()
        throws ServletException
    {
        ServletConfig config = getServletConfig();
        // Without an explicit serviceName, the servlet name selects the service config. Renaming
        // the servlet therefore changes which service it binds to.
        m_serviceName = config.getInitParameter(INIT_PARAM_SERVICE_NAME);
        if (m_serviceName == null || m_serviceName.length() == 0) {
            m_serviceName = config.getServletName();
        }

        SecurityConfig securityConfig = WebSecurityConfigUtil.getSecurityConfig(config.getServletContext());
        if (securityConfig == null) {
            throw new IllegalStateException("security config not found in servlet context");
        }

        // m_serviceName must be set before this call, because configurationChanged looks the
        // service up by that name.
        securityConfig.addSecurityConfigListener(this);
        configurationChanged(securityConfig);
    }

    /**
     * Case insensitive search for the parameter <code>paramname</code> in the HttpServletRequest.
     * Only form encoded requests or requests without content type are searched.
     * @param request to search in
     * @param paramname the name to search for
     * @return the case insensitive found parameter <code>paramname</code> or null if parameter is not found
     */
    protected String getParameterValueEqualIgnoreCase(HttpServletRequest request,
            String paramname)
    {
        // For any other content type this returns null, even when the query string carries the
        // parameter.
        String contentType = request.getContentType();
        if (contentType == null
                || contentType.contains("x-www-form-urlencoded")
                || contentType.contains("x-www-form-encoded"))
        {
            Enumeration names = request.getParameterNames();
            // The first name that matches ignoring case wins. If both "REQUEST" and "request" are
            // present, the enumeration order decides which one is returned.
            while (names.hasMoreElements()) {
                String name = (String)names.nextElement();
                if (name.equalsIgnoreCase(paramname)) {
                    return request.getParameter(name);
                }
            }
        }

        return null;
    }

    /**
     * The servlet url is the URL to reach the applications ContextPath + ServletPath.
     * @param request
     * @return a string without query parameters therefore separated from the QueryString
     */
    protected String getServletUrlString(HttpServletRequest request)
    {
        return getServletUrl(request).toExternalForm();
    }

    /**
     * The servlet url is the URL to reach the applications ContextPath + ServletPath.
     * @param request
     * @return a URL without query parameters therefore separated from the QueryString
     */
    protected URL getServletUrl(HttpServletRequest request)
    {
        try {
            return new URL(request.getScheme(),
                    request.getServerName(), request.getServerPort(),
                    request.getContextPath() + request.getServletPath());
        }
        catch (MalformedURLException e) {
            throw new IllegalStateException("Servlet URL can't be created: " + e);
        }
    }

    /**
     * Unlike in the filter base class, a service config is mandatory here. A missing one fails
     * init as well as every change event.
     */
    public synchronized void configurationChanged(SecurityConfig secConfig) {
        m_serviceConfig = secConfig.getServiceConfig(m_serviceName);
        if (m_serviceConfig == null) {
            throw new IllegalStateException("no service configuration with name <" + m_serviceName + "> found in security config");
        }
        init(getServletConfig(), m_serviceConfig, secConfig);
    }

    /**
     * Initialise the servlet implementation.<p>
     * This method gets called from the init method first and on every change
     * event from the security configuration manager.<br>
     * You can do here some load time init or re-init operations.
     * @param servletConfig the configuration that initialised this servlet
     * @param serviceConfig the configuration for the service
     * @param securityConfig the security configuration manager
     */
    protected abstract void init(ServletConfig servletConfig,
            ServiceConfig serviceConfig,
            SecurityConfig securityConfig);
}
