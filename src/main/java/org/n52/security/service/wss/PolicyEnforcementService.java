package org.n52.security.service.wss;

/**
 * A service that enforces the policy of an enforcement point; a module's own class implements it.
 */
public interface PolicyEnforcementService {
}
