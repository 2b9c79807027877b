package org.n52.security.service.config;

/**
 * Notified when a security configuration has been read anew.
 */
public interface SecurityConfigListener {

    void configurationChanged(SecurityConfig securityConfig);
}
