package org.n52.security.service.config;

/**
 * Implemented by objects that are handed the security configuration they live in.
 */
public interface SecurityConfigAware {

    void setSecurityConfig(SecurityConfig config);

    SecurityConfig getSecurityConfig();
}
