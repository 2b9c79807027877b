package org.n52.security.service.wss;

import org.n52.security.service.config.SecurityConfig;
import org.n52.security.service.config.SecurityConfigAware;

/**
 * Locates the policy enforcement services that are pre-configured instances of the security config.
 */
public class SecurityConfigPolicyEnforcementServiceLocator implements SecurityConfigAware {

    private SecurityConfig m_securityConfig;

    public void setSecurityConfig(SecurityConfig config) {
        m_securityConfig = config;
    }

    public SecurityConfig getSecurityConfig() {
        return m_securityConfig;
    }

    /**
     * @return the pre-configured instance named <tt>id</tt> if that is a PolicyEnforcementService, else null
     */
    public PolicyEnforcementService locate(String id, String authenticationScheme) {
        Object instance = getSecurityConfig().getPreConfiguredInstance(id);
        return instance instanceof PolicyEnforcementService ? (PolicyEnforcementService) instance : null;
    }
}
