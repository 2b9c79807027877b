package org.n52.security.authentication;

import javax.security.auth.Subject;

/**
 * The authenticated subject of a request.
 */
public class AuthenticationContext {

    private Subject m_subject;

    public AuthenticationContext(Subject subject) {
        m_subject = subject;
    }

    public Subject getSubject() {
        return m_subject;
    }

    /**
     * @return true when the subject holds a principal
     */
    public boolean isAuthenticated() {
        return m_subject != null && !m_subject.getPrincipals().isEmpty();
    }
}
