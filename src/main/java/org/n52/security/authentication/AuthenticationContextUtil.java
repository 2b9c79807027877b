/*
 * Keeps one authentication context per thread in a static ThreadLocal, so a context set on a
 * thread is read back only by code running on that same thread.
 */
package org.n52.security.authentication;

/**
 * Holds the authentication context of the current thread.
 */
public final class AuthenticationContextUtil {

    /**
     * Holds a raw value; get gives null on a thread where nothing was set, and a thread keeps its
     * last value until it is set again.
     */
    private static ThreadLocal CURRENT_AUTHENTICATIONCONTEXT = new ThreadLocal();

    private AuthenticationContextUtil() {
    }

    public static AuthenticationContext getCurrentAuthenticationContext() {
        return (AuthenticationContext) CURRENT_AUTHENTICATIONCONTEXT.get();
    }

    public static void setCurrentAuthenticationContext(AuthenticationContext context) {
        CURRENT_AUTHENTICATIONCONTEXT.set(context);
    }
}
