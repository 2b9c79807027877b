/*
 * Checks that SecurityConfigProvidingFilter makes the servlet context's security config current
 * for the thread only while the filter chain runs. Its optional acceptPattern and ignorePattern
 * init parameters decide which request URIs receive it. The helper captures what
 * WebSecurityConfigUtil reports from inside the chain and asserts that it is cleared afterwards.
 */
package org.n52.security.service.config.support;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.junit.Test;
import org.n52.security.service.config.SecurityConfig;
import org.n52.security.service.config.XmlSecurityConfig;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;

public class SecurityConfigProvidingFilterTest {

    /**
     * @return the security config that was current while the chain ran
     */
    private static SecurityConfig filter(SecurityConfigProvidingFilter filter, String uri) throws Exception {
        final SecurityConfig[] seen = new SecurityConfig[1];
        filter.doFilter((ServletRequest) new MockHttpServletRequest("GET", uri), new MockHttpServletResponse(), new MockFilterChain() {
            public void doFilter(ServletRequest request, ServletResponse response) {
                seen[0] = WebSecurityConfigUtil.getCurrentSecurityConfig();
            }
        });
        // The config must be unbound once doFilter returns, so later work on the same thread does
        // not see it.
        assertNull(WebSecurityConfigUtil.getCurrentSecurityConfig());
        return seen[0];
    }

    @Test
    public void providesTheConfigToTheRequestsItIntercepts() throws Exception {
        MockServletContext context = new MockServletContext();
        SecurityConfig config = new XmlSecurityConfig(new ByteArrayInputStream("<securityConfig/>".getBytes(StandardCharsets.UTF_8)), true);
        context.setAttribute(WebSecurityConfigUtil.SECURITYCONFIG_CONTEXT_KEY, config);

        SecurityConfigProvidingFilter filter = new SecurityConfigProvidingFilter();
        filter.init(new MockFilterConfig(context));
        assertSame(config, filter(filter, "/app/any"));

        MockFilterConfig filterConfig = new MockFilterConfig(context);
        filterConfig.addInitParameter("acceptPattern", "/app/.*");
        filterConfig.addInitParameter("ignorePattern", ".*\\.png");
        // Calling init a second time on the same filter replaces the earlier settings, so from now
        // on only URIs matching acceptPattern and not ignorePattern get the config.
        filter.init(filterConfig);
        assertSame(config, filter(filter, "/app/page"));
        // "/app/logo.png" matches the accept pattern but also ".*\.png", and the ignore pattern
        // wins; "/other/page" fails the accept pattern.
        assertNull(filter(filter, "/app/logo.png"));
        assertNull(filter(filter, "/other/page"));
    }
}
