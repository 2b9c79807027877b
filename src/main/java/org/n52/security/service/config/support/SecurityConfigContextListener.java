/*
 * Loads an XML security configuration when the web application starts and publishes it as a
 * servlet context attribute, then removes and releases it when the application shuts down. Startup
 * reads the location and validation init parameters, and shutdown looks up the same attribute key
 * that startup wrote.
 */
package org.n52.security.service.config.support;

import java.io.InputStream;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.n52.security.service.config.ConfigurationException;
import org.n52.security.service.config.SecurityConfig;
import org.n52.security.service.config.XmlSecurityConfig;

/**
 * Context listener that initializes the {@link SecurityConfig} and stores that in the servlet context under the key
 * {@link WebSecurityConfigUtil#SECURITYCONFIG_CONTEXT_KEY}.
 * 
 */
public class SecurityConfigContextListener implements ServletContextListener {
    private static final Log LOG = LogFactory.getLog(SecurityConfigContextListener.class);

    public static final String CONTEXT_PARAM_CONFIG_LOCATION = "security.config.location";
    public static final String CONTEXT_PARAM_CONFIG_VALIDATION = "security.config.validation";
    public static final String DEFAULT_CONFIG_LOCATION = "/WEB-INF/classes/security-config.xml";

    /**
     * {@inheritDoc}
     */
    public void contextInitialized(ServletContextEvent svce) {
        final ServletContext ctx = svce.getServletContext();
        String file = ctx.getInitParameter(CONTEXT_PARAM_CONFIG_LOCATION);
        // A missing or empty parameter falls back to the default path, so a blank value never
        // reaches the resource lookup.
        file = ((file != null) && (file.length() > 0)) ? file : DEFAULT_CONFIG_LOCATION;
        
        InputStream instream = ctx.getResourceAsStream(file);
        // A resource that cannot be found fails startup with a ConfigurationException instead of
        // handing a null stream to the parser.
        if (instream == null) {
            throw new ConfigurationException("File at location <" + file + "> not found.");
        }

        // Validation stays on unless the parameter equals "false" ignoring case: a missing
        // parameter (null) or a value like "no" keeps it enabled.
        boolean validate = !"false".equalsIgnoreCase(ctx.getInitParameter(CONTEXT_PARAM_CONFIG_VALIDATION));
        SecurityConfig securityConfig = new XmlSecurityConfig(instream, validate);
        ctx.setAttribute(WebSecurityConfigUtil.SECURITYCONFIG_CONTEXT_KEY, securityConfig);
        
        if (LOG.isInfoEnabled()) {
            LOG.info("SecurityConfiguration successfull stored in ServletContext");
        }
    }

    /**
     * {@inheritDoc}
     */
    public void contextDestroyed(ServletContextEvent svce) {
        ServletContext ctx = svce.getServletContext();
        SecurityConfig securityConfig = (SecurityConfig) ctx.getAttribute(
                WebSecurityConfigUtil.SECURITYCONFIG_CONTEXT_KEY);
        ctx.removeAttribute(WebSecurityConfigUtil.SECURITYCONFIG_CONTEXT_KEY);
        // The attribute may be absent, for example if startup threw, so release is only called on
        // a config that was actually stored.
        if (securityConfig != null) {
            securityConfig.release();
        }
        
        if (LOG.isInfoEnabled()) {
            LOG.info("SecurityConfiguration successfull removed from ServletContext");
        }
    }
}
