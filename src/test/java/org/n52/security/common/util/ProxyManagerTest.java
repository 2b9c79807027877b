/*
 * Checks how ProxyManager picks a proxy and credentials for a URL from the JVM proxy system
 * properties. It chooses the host by the URL's protocol, reads the user from the http settings,
 * and drops the proxy when http.nonProxyHosts matches the host. The test sets these properties
 * itself, and the After method clears them.
 */
package org.n52.security.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.URL;

import org.apache.commons.httpclient.ProxyHost;
import org.junit.After;
import org.junit.Test;

public class ProxyManagerTest {

    /**
     * These properties are JVM-wide, so leaving them set would change the result of any later test
     * that reads proxy settings.
     */
    @After
    public void clear() {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        System.clearProperty("http.nonProxyHosts");
        System.clearProperty("http.proxyUser");
    }

    @Test
    public void takesTheProxyOfTheProtocolUnlessTheHostIsExcluded() throws Exception {
        ProxyManager manager = new ProxyManager();
        URL url = new URL("https://pdp.example.org/pdp");
        assertNull(manager.getProxyHost(url));
        assertNull(manager.getProxyCredentials(url));

        System.setProperty("https.proxyHost", "proxy.local");
        System.setProperty("https.proxyPort", "3128");
        System.setProperty("http.proxyUser", "user");
        ProxyHost proxy = manager.getProxyHost(url);
        assertEquals("proxy.local:3128", proxy.getHostName() + ":" + proxy.getPort());
        assertNull(manager.getProxyHost(new URL("http://pdp.example.org/pdp")));
        assertEquals("user", manager.getProxyCredentials(url).getUserName());

        // The pattern "*.EXAMPLE.org" still matches the host pdp.example.org, so matching ignores
        // case and treats '*' as a wildcard, and the https proxy is dropped.
        System.setProperty("http.nonProxyHosts", "localhost|*.EXAMPLE.org");
        assertNull(manager.getProxyHost(url));
    }
}
