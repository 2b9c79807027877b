package org.n52.security.service.config.support;

import javax.servlet.ServletContext;

import org.n52.security.service.config.SecurityConfig;

/**
 * Web utility to retrieve the security configuration
 * 
 */
public final class WebSecurityConfigUtil {
    /**
     * the context attribute key to store / retrieve the security config
     */
    public static final String SECURITYCONFIG_CONTEXT_KEY = "__" + SecurityConfig.class.getName() + "__";

    /**
     * thread local, used in order to delegate if several security config are used nested
     */
    private static ThreadLocal CURRENT_SECURITYCONFIG = new ThreadLocal();

    /**
     * Only static members; no instances.
     */
    private WebSecurityConfigUtil() {
    }

    /**
     * retrieve the SecurityConfig from the context.
     * 
     * @param context the context to retrieve the security config from
     * 
     * @return the retrieved SecurityConfig (may be <tt>null</tt> if not configured)
     */
    public static SecurityConfig getSecurityConfig(ServletContext context) {
        // Returns null when nothing is stored under the key, e.g. before the listener or
        // initializer ran. Another type under the key gives a ClassCastException.
        return (SecurityConfig)context.getAttribute(SECURITYCONFIG_CONTEXT_KEY);
    }

    /**
     * get the current SecurityConfig to use
     * 
     * @return the current SecurityConfig
     */
    public static SecurityConfig getCurrentSecurityConfig() {
        // The value is per thread and is null until setCurrentSecurityConfig is called on this
        // thread.
        return (SecurityConfig)CURRENT_SECURITYCONFIG.get();
    }

    /**
     * set the current SecurityConfig
     * 
     * @param config the SecurityConfig to set
     */
    public static void setCurrentSecurityConfig(SecurityConfig config) {
        // The value stays on the thread until replaced. Callers should restore the previous value,
        // as SecurityConfigProvidingFilter does in a finally block.
        CURRENT_SECURITYCONFIG.set(config);
    }
}
