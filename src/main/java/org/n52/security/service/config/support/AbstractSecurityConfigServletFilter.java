package org.n52.security.service.config.support;

import java.io.IOException;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.n52.security.service.config.SecurityConfig;
import org.n52.security.service.config.SecurityConfigListener;
import org.n52.security.service.config.ServiceConfig;

/**
 * Support base class for servlet filter implementations.
 */

public abstract class AbstractSecurityConfigServletFilter

    implements Filter, SecurityConfigListener
{
    /**
     * Both patterns stay null when their init parameter is absent or empty. A null pattern places
     * no restriction on which requests are intercepted.
     */
    private Pattern m_ignorePattern, m_acceptPattern;

    public static final String
        INIT_PARAM_IGNORE_PATTERN = "ignorePattern",
        INIT_PARAM_ACCEPT_PATTERN = "acceptPattern",
        INIT_PARAM_SERVICE_NAME = "serviceName";

    private String m_serviceName;

    private ServiceConfig m_serviceConfig;

    private FilterConfig m_filterConfig;


    public ServiceConfig getServiceConfig() {
        return m_serviceConfig;
    }

    public String getServiceName() {
        return m_serviceName;
    }

    public void destroy() {
        SecurityConfig securityConfig = WebSecurityConfigUtil.getSecurityConfig(m_filterConfig.getServletContext());
        if (securityConfig != null) {
            securityConfig.removeSecurityConfigListener(this);
        }
        m_acceptPattern = null;
        m_ignorePattern = null;
        m_serviceName = null;
        m_serviceConfig = null;
        m_filterConfig = null;
    }

    /**
     * The casts assume HTTP requests and responses. This filter is meant for HTTP only.
     */
    public void doFilter(ServletRequest req,
            ServletResponse resp,
            FilterChain chain)
        throws IOException, ServletException
    {
        HttpServletRequest httpRequest = (HttpServletRequest)req;
        HttpServletResponse httpResponse = (HttpServletResponse)resp;

        // Requests not selected by intercept go straight to the rest of the chain, and the
        // subclass never sees them.
        if (intercept(httpRequest)) {
            doFilter(httpRequest, httpResponse, chain);
        }
        else {
            chain.doFilter(req, resp);
        }
    }

    protected abstract void doFilter(HttpServletRequest httpRequest,
            HttpServletResponse httpResponse,
            FilterChain chain)
        throws IOException, ServletException;

    protected boolean intercept(HttpServletRequest httpRequest) {
        return (m_ignorePattern == null
                || !m_ignorePattern.matcher(httpRequest.getRequestURI()).matches())
            && (m_acceptPattern == null
                || m_acceptPattern.matcher(httpRequest.getRequestURI()).matches());
    }

    public void init(FilterConfig filterConfig)
        throws ServletException
    {
        m_filterConfig = filterConfig;

        String ignorePattern = filterConfig.getInitParameter(INIT_PARAM_IGNORE_PATTERN);
        if (ignorePattern != null && ignorePattern.length() > 0) {
            m_ignorePattern = Pattern.compile(ignorePattern);
        }

        String acceptPattern = filterConfig.getInitParameter(INIT_PARAM_ACCEPT_PATTERN);
        if (acceptPattern != null && acceptPattern.length() > 0) {
            m_acceptPattern = Pattern.compile(acceptPattern);
        }

        // A missing serviceName is allowed and leaves the service config null. Only an explicitly
        // empty value is rejected.
        m_serviceName = filterConfig.getInitParameter(INIT_PARAM_SERVICE_NAME);
        if (m_serviceName != null) {
            if (m_serviceName.length() == 0) {
                throw new IllegalStateException("please configure the InitParameter <" + INIT_PARAM_SERVICE_NAME + ">");
            }
        }

        SecurityConfig securityConfig = WebSecurityConfigUtil.getSecurityConfig(filterConfig.getServletContext());
        if (securityConfig == null) {
            throw new IllegalStateException("security config not found in servlet context");
        }

        // configurationChanged reads m_filterConfig and m_serviceName, so both must be set before
        // this call.
        securityConfig.addSecurityConfigListener(this);
        configurationChanged(securityConfig);
    }

    /**
     * Synchronized so that a change event cannot interleave with the initial call. Each call
     * re-runs the subclass init. If the named service is missing, this throws, failing both filter
     * init and later change events.
     */
    public synchronized void configurationChanged(SecurityConfig secConfig) {
        if (m_serviceName != null) {
            m_serviceConfig = secConfig.getServiceConfig(m_serviceName);
            if (m_serviceConfig == null) {
                throw new IllegalStateException("no service configuration with name <" + m_serviceName + "> found in security config");
            }
        }
        init(m_filterConfig, m_serviceConfig, secConfig);
    }

    /**
     * Initialise the servlet filter implementation.<p>
     * This method gets called from the init method first and on every change
     * event from the security configuration manager.<br>
     * You can do here some load time init or re-init operations.
     * @param filterConfig the configuration that initialised this filter
     * @param serviceConfig the configuration for the service if configured else null
     * @param securityConfig the security configuration manager
     */
    protected abstract void init(FilterConfig filterConfig,
            ServiceConfig serviceConfig,
            SecurityConfig securityConfig);


    /**
     * Lookup a parameter firstly in the filter configuration after that in the
     * service configuration.
     * @param filterConfig the servlet filter configuration
     * @param serviceConfig the service configuration
     * @param propertyName the property name
     * @return firstly the filters FilterConfig value is used, if no value was found there
     * the value from the ServiceConfig is used, on no value found null is returned.
     */
    protected Object parameterLookup(FilterConfig filterConfig,
            ServiceConfig serviceConfig,
            String propertyName)
    {
        // Filter init parameters win. Service properties are consulted only when the init
        // parameter is null, so an empty init value still takes precedence.
        Object result = null;
        if (filterConfig != null) {
            result = filterConfig.getInitParameter(propertyName);
        }
        if (result == null && serviceConfig != null) {
            result = serviceConfig.getProperties().get(propertyName);
        }

        return result;
    }
}
