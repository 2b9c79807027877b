/*
 * Makes the injected security config the current one for the calling thread while a request passes
 * down the chain, then puts back whatever config was current before. This lets nested filters with
 * different configs unwind in order.
 */
package org.n52.security.service.config.support;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.n52.security.service.config.SecurityConfig;
import org.n52.security.service.config.ServiceConfig;

/**
 * map the loaded SecurityConfig to container access via <tt>getCurrentSecurityConfig</tt>
 * 
 */
public class SecurityConfigProvidingFilter extends AbstractSecurityConfigServletFilter {

    /**
     * the injected SecurityConfig
     */
    private SecurityConfig m_securityConfig;

    /**
     * {@inheritDoc}
     */
    protected void doFilter(HttpServletRequest req, HttpServletResponse resp, FilterChain chain)
            throws IOException, ServletException {
        SecurityConfig old = WebSecurityConfigUtil.getCurrentSecurityConfig();
        // If this config is already current, the thread-local is left untouched and no restore is
        // needed.
        if (old != m_securityConfig) {
            try {
                WebSecurityConfigUtil.setCurrentSecurityConfig(m_securityConfig);
                chain.doFilter(req, resp);
            } finally {
                // Restoring in finally also runs when the chain throws; without it a reused thread
                // would keep this config for later requests.
                WebSecurityConfigUtil.setCurrentSecurityConfig(old);
            }
        } else {
            chain.doFilter(req, resp);
        }
    }

    protected void init(FilterConfig filterConfig, ServiceConfig serviceConfig, SecurityConfig secConfig) {
        // Stores the config handed over by the base class so that doFilter can install it.
        m_securityConfig = secConfig;
    }
 

}
