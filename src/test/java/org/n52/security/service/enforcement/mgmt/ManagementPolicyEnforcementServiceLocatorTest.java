/*
 * Checks how ManagementPolicyEnforcementServiceLocator turns enforcement points stored in the
 * management service into policy enforcement services. It builds each service from the template of
 * the point's module, caches it, and rebuilds or releases it when the stored point changes, is
 * deactivated or is deleted. It returns null when the scheme is not allowed or the point is
 * missing, and fails on missing or broken templates. A pre-configured instance with the same id
 * takes precedence, and releasing the config ends assembly. All of this runs on
 * config/locator-config.xml.
 */
package org.n52.security.service.enforcement.mgmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.n52.security.common.util.FileFinder;
import org.n52.security.service.config.XmlSecurityConfig;
import org.n52.security.service.wss.SamplePolicyEnforcementService;

public class ManagementPolicyEnforcementServiceLocatorTest {

    private XmlSecurityConfig m_config;

    private EnforcementPointManagementService m_store;

    private ManagementPolicyEnforcementServiceLocator m_locator;

    @Before
    public void load() {
        // Every test gets a fresh config, so cached services and stored points never carry over
        // between tests.
        m_config = new XmlSecurityConfig(new FileFinder("config/locator-config.xml").getInputStream(), true);
        m_store = (EnforcementPointManagementService) m_config.getPreConfiguredInstance("store");
        m_locator = (ManagementPolicyEnforcementServiceLocator) m_config.getPreConfiguredInstance("locator");
    }

    @After
    public void release() {
        m_config.release();
    }

    /**
     * Stores a point allowing only the "basic" scheme, with a "path" property of "/map" and a
     * changed time of now. The template combines that property with the endpoint.
     */
    private EnforcementPoint save(String id, String module, String endpoint, boolean activated) throws InterruptedException {
        Thread.sleep(30); // past the update sequence
        EnforcementPoint ep = m_store.createEnforcementPoint(id);
        ep.setModule(module);
        ep.setEndpoint(endpoint);
        ep.setActivated(activated);
        ep.setAuthenticationSchemes(Arrays.asList("basic"));
        ep.setProperties(Collections.singletonMap("path", "/map"));
        ep.setChangedAt(new Date());
        m_store.saveEnforcementPoint(ep);
        return ep;
    }

    private SamplePolicyEnforcementService locate(String id, String scheme) {
        return (SamplePolicyEnforcementService) m_locator.locate(id, scheme);
    }

    @Test
    public void assemblesFromTheModuleTemplateAndFollowsChanges() throws Exception {
        save("ep1", "wss", "http://a/wss", true);
        SamplePolicyEnforcementService pes = locate("ep1", "basic");
        assertEquals("http://a/wss/map", pes.getEndpoint());
        // A second lookup of an unchanged point returns the cached instance instead of building a
        // new one.
        assertSame(pes, locate("ep1", "basic"));
        // "saml" is not among the point's authentication schemes, so no service is returned.
        assertNull(locate("ep1", "saml"));

        save("ep1", "wss", "http://b/wss", true);
        SamplePolicyEnforcementService changed = locate("ep1", "basic");
        assertNotSame(pes, changed);
        assertEquals("http://b/wss/map", changed.getEndpoint());
        assertTrue(pes.isReleased());

        save("ep1", "wss", "http://b/wss", false);
        // A deactivated point yields no service, and its cached instance is released.
        assertNull(locate("ep1", "basic"));
        assertTrue(changed.isReleased());

        save("ep1", "wss", "http://b/wss", true);
        SamplePolicyEnforcementService again = locate("ep1", "basic");
        Thread.sleep(30);
        m_store.deleteEnforcementPointById("ep1");
        // A deleted point yields no service.
        assertNull(locate("ep1", "basic"));
        assertTrue(again.isReleased());
        assertNull(locate("unknown", "basic"));
    }

    @Test
    public void lookupsWithinTheUpdateSequenceStillSeeChanges() throws Exception {
        save("ep1", "wss", "http://a/wss", true);
        SamplePolicyEnforcementService pes = locate("ep1", "basic");
        EnforcementPoint ep = m_store.getEnforcementPointById("ep1");
        ep.setActivated(false);
        m_store.saveEnforcementPoint(ep);
        // The point is saved without the pause used by save, so the change falls inside the update
        // sequence. The loop polls for up to 100 ms until the lookup reflects the deactivation.
        long end = System.currentTimeMillis() + 100;
        while (System.currentTimeMillis() < end && locate("ep1", "basic") != null) {
            Thread.sleep(5);
        }
        assertNull(locate("ep1", "basic"));
        assertTrue(pes.isReleased());
    }

    @Test
    public void failsOnAMissingOrWrongTemplate() throws Exception {
        // No template is configured for "wms", and the template for "broken" defines no point with
        // the requested id. Each case throws IllegalStateException on lookup.
        save("ep2", "wms", "http://a/wms", true);
        save("ep3", "broken", "http://a/broken", true);
        try {
            locate("ep2", "basic");
            fail("no template for wms");
        } catch (IllegalStateException e) {
            assertEquals("template for module <wms> not configured", e.getMessage());
        }
        try {
            locate("ep3", "basic");
            fail("the template defines no ep3");
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("produces no enforcement point with correct id <ep3>"));
        }
    }

    @Test
    public void staticInstanceWinsAndReleaseEndsAssembly() throws Exception {
        save("static", "wss", "http://a/wss", true);
        // A pre-configured instance named like the point is returned directly, even for a scheme
        // the point does not allow.
        assertSame(m_config.getPreConfiguredInstance("static"), locate("static", "any"));

        save("ep1", "wss", "http://a/wss", true);
        SamplePolicyEnforcementService pes = locate("ep1", "basic");
        // Releasing the config releases the assembled services and stops any further lookup from
        // building them.
        m_config.release();
        assertTrue(pes.isReleased());
        assertNull(locate("ep1", "basic"));
    }
}
