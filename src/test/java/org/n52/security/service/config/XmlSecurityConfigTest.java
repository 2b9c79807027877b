/*
 * Runs XmlSecurityConfig through its web and programmatic lifecycles.
 * SecurityConfigContextListener reads the file named by a context init parameter, builds and links
 * the named instances and services, and publishes the config as a servlet context attribute. On
 * context destruction it removes that attribute and releases the instances. The second test checks
 * that broken files fail with a ConfigurationException carrying the cause. The third checks that
 * setConfiguration releases the old instances, builds the new ones and notifies registered
 * listeners.
 */
package org.n52.security.service.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import javax.servlet.ServletContextEvent;

import org.junit.Test;
import org.n52.security.service.config.support.SecurityConfigContextListener;
import org.n52.security.service.config.support.WebSecurityConfigUtil;
import org.n52.security.service.enforcement.mgmt.InMemoryEnforcementPointManagementService;
import org.n52.security.service.enforcement.mgmt.ManagementPolicyEnforcementServiceLocator;
import org.n52.security.service.wss.SamplePolicyEnforcementService;
import org.springframework.mock.web.MockServletContext;

public class XmlSecurityConfigTest {

    private static MockServletContext context(String location) {
        MockServletContext context = new MockServletContext();
        context.addInitParameter(SecurityConfigContextListener.CONTEXT_PARAM_CONFIG_LOCATION, location);
        return context;
    }

    /**
     * The init method of a configured instance starts a thread with this name, so a live thread of
     * that name shows init ran and its absence shows release ran.
     */
    private static boolean lifeTimerRuns() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("EnforcementPointLifeTimeCheck".equals(thread.getName()) && thread.isAlive()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void listenerLoadsResolvedInstancesAndServicesAndReleasesThem() throws Exception {
        MockServletContext context = context("/config/listener-config.xml");
        SecurityConfigContextListener listener = new SecurityConfigContextListener();
        listener.contextInitialized(new ServletContextEvent(context));

        // The listener publishes the loaded config under this key, and the locator and service
        // config below must resolve to the very same store object.
        SecurityConfig config = (SecurityConfig) context.getAttribute(WebSecurityConfigUtil.SECURITYCONFIG_CONTEXT_KEY);
        InMemoryEnforcementPointManagementService store = (InMemoryEnforcementPointManagementService) config.getPreConfiguredInstance("store");
        assertEquals(new LinkedHashSet(Arrays.asList("wss", "wms")), store.getModuleNames());

        ManagementPolicyEnforcementServiceLocator locator = (ManagementPolicyEnforcementServiceLocator) config.getPreConfiguredInstance("locator");
        assertSame(store, locator.getEnforcementPointManagementService());
        assertSame(config, locator.getSecurityConfig());
        assertEquals(Collections.singletonMap("wss", "templates/wss.xml"), locator.getEnforcementPointModuleTemplates());
        assertEquals(250L, locator.getUpdateSequence());
        // The config file itself must declare the init method that starts this thread, because the
        // test never calls it.
        assertTrue("init ran", lifeTimerRuns());

        ServiceConfig service = config.getServiceConfig("management");
        assertSame(store, service.getInstance());
        // The service property "modules" was resolved from an expression on the store, so it
        // equals the store's own module name set rather than a literal string.
        assertEquals(store.getModuleNames(), service.getProperties().get("modules"));
        assertEquals("/wss", service.getProperties().get("path"));
        assertNull(config.getServiceConfig("unknown"));

        listener.contextDestroyed(new ServletContextEvent(context));
        assertNull(context.getAttribute(WebSecurityConfigUtil.SECURITYCONFIG_CONTEXT_KEY));
        assertNull(config.getPreConfiguredInstance("store"));
        // The timer thread may end shortly after release returns, so the test waits briefly before
        // checking that it is gone.
        Thread.sleep(100);
        assertFalse("release ran", lifeTimerRuns());
    }

    @Test
    public void faultyConfigurationsFailWithTheirCause() {
        // Each row pairs a config location with a message fragment: a schema violation, a class
        // that cannot be loaded, and a missing file. Each must stop initialization with a
        // ConfigurationException whose message contains that fragment.
        String[][] cases = {
            {"/config/invalid-config.xml", "'class' must appear on element 'instance'"},
            {"/config/unknown-class-config.xml", "element <instance name=\"store\">: can't create instance of class <org.n52.security.NoSuchClass>"},
            {"/config/missing.xml", "File at location </config/missing.xml> not found."},
        };
        for (int i = 0; i < cases.length; i++) {
            try {
                new SecurityConfigContextListener().contextInitialized(new ServletContextEvent(context(cases[i][0])));
                fail(cases[i][0]);
            } catch (ConfigurationException e) {
                assertTrue(e.getMessage(), e.getMessage().contains(cases[i][1]));
            }
        }
    }

    /**
     * Builds an in-memory config holding one SamplePolicyEnforcementService under the given name.
     * Its release method is named so that replacing the config can be seen through isReleased.
     */
    private static ByteArrayInputStream file(String instanceName) {
        return new ByteArrayInputStream(("<securityConfig><instance name='" + instanceName + "' release-method='release' class='"
                + SamplePolicyEnforcementService.class.getName() + "'/></securityConfig>").getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void newConfigurationReleasesTheOldAndNotifiesListeners() {
        XmlSecurityConfig config = new XmlSecurityConfig(file("old"), true);
        final List changes = new ArrayList();
        // The listener receives the config after the change, so it can already see the instance
        // named "new".
        config.addSecurityConfigListener(changed -> changes.add(changed.getPreConfiguredInstance("new")));
        SamplePolicyEnforcementService old = (SamplePolicyEnforcementService) config.getPreConfiguredInstance("old");

        // Replacing the configuration must release every old instance, drop it from lookup, and
        // notify each listener exactly once with the new state.
        config.setConfiguration(file("new"), true);
        assertTrue(old.isReleased());
        assertNull(config.getPreConfiguredInstance("old"));
        assertEquals(Collections.singletonList(config.getPreConfiguredInstance("new")), changes);
    }
}
