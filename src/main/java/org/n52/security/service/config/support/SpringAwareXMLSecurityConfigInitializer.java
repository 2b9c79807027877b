package org.n52.security.service.config.support;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.n52.security.service.config.ConfigurationException;
import org.n52.security.service.config.SecurityConfig;
import org.n52.security.service.config.XmlSecurityConfig;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.io.Resource;
import org.springframework.web.context.ServletContextAware;

/**
 * Spring context aware implementation of an initializer that initializes the {@link SecurityConfig}
 * 
 */
public class SpringAwareXMLSecurityConfigInitializer implements ApplicationContextAware, ServletContextAware {

    private static final Log LOG = LogFactory.getLog(SpringAwareXMLSecurityConfigInitializer.class);

    private Resource m_securityConfigResource;

    /**
     * Validation is on by default. The context parameter can only turn it off.
     */
    private boolean m_validate = true;

    /**
     * Export is on by default, so a ServletContext must be injected unless this is set to false.
     */
    private boolean m_exportToServletContext = true;

    /**
     * the spring application context to resolve the bean references from
     */
    private ApplicationContext m_springApplicationContext;

    /**
     * the servlet context
     */
    private ServletContext m_servletContext;

    /**
     * the initialized security config
     */
    private SecurityConfig m_securityConfig;

    /**
     * Returns the securityConfigResource.
     * 
     * @return the securityConfigResource
     */
    public Resource getSecurityConfigResource() {
        return m_securityConfigResource;
    }

    /**
     * Sets the securityConfigResource file.
     * 
     * @param securityConfigFile the securityConfigResource to set
     */
    public void setSecurityConfigResource(Resource securityConfigFile) {
        m_securityConfigResource = securityConfigFile;
    }

    /**
     * @return Returns the validate.
     */
    public boolean isValidate() {
        return m_validate;
    }

    /**
     * @param validate The validate to set.
     */
    public void setValidate(boolean validate) {
        this.m_validate = validate;
    }

    /**
     * @return Returns the exportToServletContext.
     */
    public boolean isExportToServletContext() {
        return m_exportToServletContext;
    }

    /**
     * @param exportToServletContext The exportToServletContext to set.
     */
    public void setExportToServletContext(boolean exportToServletContext) {
        this.m_exportToServletContext = exportToServletContext;
    }

    /**
     * Set the ApplicationContext that this object runs in; a reference is held for later bean lookup.
     * 
     * @param applicationContext the ApplicationContext object to be used by this object
     * @exception BeansException if initialization failed
     */
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.m_springApplicationContext = applicationContext;
    }

    /**
     * Set the ServletContext that this object runs in.
     * 
     * @param servletContext ServletContext object to be used by this object
     */
    public void setServletContext(ServletContext servletContext) {
        this.m_servletContext = servletContext;

    }

    /**
     * @throws IOException if loading the security-config.xml file failed
     */
    public void initSecurityConfig() throws IOException {
        // ctx is null when no ServletContext was injected; each later use allows for that.
        final ServletContext ctx = this.m_servletContext;
        InputStream instream = null;
        // Without an injected resource, the location is found the same way as in
        // SecurityConfigContextListener, which needs a servlet context.
        if (getSecurityConfigResource() == null) {
            if (ctx == null) {
                throw new IllegalStateException(
                        "no security-config.xml resource configured and no servlet context available!");
            }
            String file = ctx.getInitParameter(SecurityConfigContextListener.CONTEXT_PARAM_CONFIG_LOCATION);
            file =
                    ((file != null) && (file.length() > 0)) ? file
                            : SecurityConfigContextListener.DEFAULT_CONFIG_LOCATION;

            instream = ctx.getResourceAsStream(file);
            if (instream == null) {
                throw new ConfigurationException("File at location <" + file + "> not found.");
            }
        } else {
            instream = getSecurityConfigResource().getInputStream();
            if (instream == null) {
                throw new ConfigurationException("security config at location <" + getSecurityConfigResource()
                        + "> not found.");
            }
        }

        // Both must allow validation: the validate property and the context parameter. Without a
        // servlet context, only the property counts.
        boolean validate =
                isValidate()
                        && (ctx == null || !"false".equalsIgnoreCase(ctx
                                .getInitParameter(SecurityConfigContextListener.CONTEXT_PARAM_CONFIG_VALIDATION)));
        XmlSecurityConfig securityConfig = new XmlSecurityConfig();
        // The resolver is registered before setConfiguration, so it is present when the stream is
        // read. Its constructor throws IllegalArgumentException if no application context was
        // injected.
        securityConfig.addFilterExpressionResolver(new SpringApplicationContextFilterExpressionResolver(
                this.m_springApplicationContext));
        securityConfig.setConfiguration(instream, validate);
        // The config is stored before the export check, so releaseSecurityConfig can still release
        // it if that check throws.
        this.m_securityConfig = securityConfig;

        // This check comes after parsing, so a missing servlet context with export on fails only
        // after the config was built.
        if (ctx == null && isExportToServletContext()) {
            throw new IllegalStateException(
                    "property <exportToServletContext == true> but no ServletContext injected by spring! Please check your spring configuration!");
        }

        if (isExportToServletContext()) {
            ctx.setAttribute(WebSecurityConfigUtil.SECURITYCONFIG_CONTEXT_KEY, this.m_securityConfig);
            if (LOG.isInfoEnabled()) {
                LOG.info("SecurityConfiguration successfull stored in ServletContext");
            }
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("SecurityConfiguration successfull initialized");
        }
    }

    /**
     * Can be called more than once: the field is cleared after release, so a second call skips it.
     * The attribute is removed only when export is on and a context exists.
     */
    public void releaseSecurityConfig() {
        if (this.m_securityConfig != null) {
            this.m_securityConfig.release();
        }
        this.m_securityConfig = null;

        ServletContext ctx = this.m_servletContext;
        if (ctx != null && isExportToServletContext()) {
            ctx.removeAttribute(WebSecurityConfigUtil.SECURITYCONFIG_CONTEXT_KEY);
            if (LOG.isInfoEnabled()) {
                LOG.info("SecurityConfiguration successfull removed from ServletContext");
            }
        }
    }
}
