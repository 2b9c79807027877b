/*
 * Checks SpringAwareXMLSecurityConfigInitializer inside a Spring web application context.
 * Refreshing the context builds the security config, exposes Spring beans as service instances and
 * exports the config to the servlet context. Closing the context removes the config again and
 * releases it. An initializer with no servlet context injected fails because exporting is on by
 * default.
 */
package org.n52.security.service.config.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.n52.security.service.config.SecurityConfig;
import org.springframework.core.io.ClassPathResource;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.support.XmlWebApplicationContext;

public class SpringAwareXMLSecurityConfigInitializerTest {

    @Test
    public void initializesTheConfigWithSpringBeansInAWebApplicationContext() throws Exception {
        MockServletContext servletContext = new MockServletContext();
        XmlWebApplicationContext springContext = new XmlWebApplicationContext();
        springContext.setServletContext(servletContext);
        springContext.setConfigLocation("classpath:spring/context.xml");
        springContext.refresh();

        // The initializer declared in the Spring context file must have exported the config under
        // the servlet context key during refresh.
        SecurityConfig config = WebSecurityConfigUtil.getSecurityConfig(servletContext);
        assertSame(springContext.getBean("greeting"), config.getServiceConfig("greeting").getInstance());

        SpringAwareXMLSecurityConfigInitializer initializer = new SpringAwareXMLSecurityConfigInitializer();
        initializer.setApplicationContext(springContext);
        initializer.setSecurityConfigResource(new ClassPathResource("spring/security-config.xml"));
        // The initializer is created by hand, so Spring never injects a servlet context, and
        // export is left enabled.
        try {
            initializer.initSecurityConfig();
            fail("no servlet context to export to");
        } catch (IllegalStateException e) {
            assertEquals("property <exportToServletContext == true> but no ServletContext injected by spring! Please check your spring configuration!", e.getMessage());
        }

        // Closing the Spring context must clear the exported config and release its services.
        springContext.close();
        assertNull(WebSecurityConfigUtil.getSecurityConfig(servletContext));
        assertNull(config.getServiceConfig("greeting"));
    }
}
