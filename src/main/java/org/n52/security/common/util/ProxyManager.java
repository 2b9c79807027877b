package org.n52.security.common.util;

import java.net.URL;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.ProxyHost;
import org.apache.commons.httpclient.UsernamePasswordCredentials;

/**
 * Gives the proxy for a URL from the standard proxy system properties of the JVM.
 */
public class ProxyManager {

    /**
     * @return the proxy of the URL's protocol, or null if none is set or the host is in <tt>http.nonProxyHosts</tt>
     */
    public ProxyHost getProxyHost(URL url) {
        String protocol = url.getProtocol();
        String host = System.getProperty(protocol + ".proxyHost");
        if (host == null || host.length() == 0 || isNonProxyHost(url.getHost())) {
            return null;
        }
        String port = System.getProperty(protocol + ".proxyPort");
        return new ProxyHost(host, port == null || port.length() == 0 ? -1 : Integer.parseInt(port));
    }

    /**
     * @return the credentials from <tt>http.proxyUser</tt> and <tt>http.proxyPassword</tt>, or null if no user is set
     */
    public UsernamePasswordCredentials getProxyCredentials(URL url) {
        String user = System.getProperty("http.proxyUser");
        if (user == null || user.length() == 0) {
            return null;
        }
        return new UsernamePasswordCredentials(user, System.getProperty("http.proxyPassword"));
    }

    private boolean isNonProxyHost(String host) {
        String nonProxyHosts = System.getProperty("http.nonProxyHosts");
        if (nonProxyHosts == null) {
            return false;
        }
        String[] patterns = nonProxyHosts.split("\\|");
        for (int i = 0; i < patterns.length; i++) {
            String regex = Pattern.quote(patterns[i].trim()).replace("*", "\\E.*\\Q");
            if (Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(host).matches()) {
                return true;
            }
        }
        return false;
    }
}
