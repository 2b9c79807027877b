package org.n52.security.service.config;

/**
 * The security configuration: pre-configured instances and service configurations by name.
 */
public interface SecurityConfig {

    ServiceConfig getServiceConfig(String name);

    Object getPreConfiguredInstance(String name);

    void addSecurityConfigListener(SecurityConfigListener listener);

    void removeSecurityConfigListener(SecurityConfigListener listener);

    void release();
}
