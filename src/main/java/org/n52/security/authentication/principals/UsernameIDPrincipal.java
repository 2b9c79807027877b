/*
 * Principal whose name is the user name given at construction; getName returns it unchanged, null
 * included.
 */
package org.n52.security.authentication.principals;

import java.security.Principal;

/**
 * Principal that names a user.
 */
public class UsernameIDPrincipal implements Principal {

    private String m_username;

    public UsernameIDPrincipal(String username) {
        m_username = username;
    }

    public String getName() {
        return m_username;
    }
}
