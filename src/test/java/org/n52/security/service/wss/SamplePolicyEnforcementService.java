package org.n52.security.service.wss;

/**
 * A module's policy enforcement service, as module templates of the tests define it.
 */
public class SamplePolicyEnforcementService implements PolicyEnforcementService {

    private String m_endpoint;

    private boolean m_released;

    public String getEndpoint() {
        return m_endpoint;
    }

    public void setEndpoint(String endpoint) {
        m_endpoint = endpoint;
    }

    public boolean isReleased() {
        return m_released;
    }

    public void release() {
        m_released = true;
    }
}
