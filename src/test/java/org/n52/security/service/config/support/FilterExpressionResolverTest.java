/*
 * Covers the two filter expression resolvers that a config consults for placeholders.
 * PropertiesFileFilterExpressionResolver expands ${...} from a property map, from environment
 * variables under the env. prefix, and from instance names of the config it is added to.
 * InstancePropertyFilterExpressionResolver walks #{name.property[index]} paths over instances and
 * service configs. An expression that cannot be resolved is returned unchanged, unless the
 * properties resolver is set to replace it with an empty string.
 */
package org.n52.security.service.config.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.n52.security.service.config.XmlSecurityConfig;

public class FilterExpressionResolverTest {

    /**
     * An instance with an array, a list and a map.
     */
    public static class Holder {
        private String[] m_names;
        private List m_list;
        private Map m_map;

        public String[] getNames() {
            return m_names;
        }

        public void setNames(String[] names) {
            m_names = names;
        }

        public List getList() {
            return m_list;
        }

        public void setList(List list) {
            m_list = list;
        }

        public Map getMap() {
            return m_map;
        }

        public void setMap(Map map) {
            m_map = map;
        }
    }

    /**
     * The "names" list is injected into a String[] setter, and the "list" and "map" values into
     * collection setters, so all three index forms can be tested.
     */
    private static XmlSecurityConfig config() {
        String xml = "<securityConfig><instance name='holder' class='" + Holder.class.getName() + "'>"
                + "<property name='names'><list><value>n0</value><value>n1</value></list></property>"
                + "<property name='list'><list><value>l0</value><value>l1</value></list></property>"
                + "<property name='map'><map><entry key='k'>v</entry></map></property></instance>"
                + "<service name='svc'><property name='p'>service value</property></service></securityConfig>";
        return new XmlSecurityConfig(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), true);
    }

    @Test
    public void propertiesResolverResolvesNestedEnvironmentAndInstanceKeys() {
        XmlSecurityConfig config = config();
        PropertiesFileFilterExpressionResolver resolver = new PropertiesFileFilterExpressionResolver();
        config.addFilterExpressionResolver(resolver);
        Map properties = new HashMap();
        properties.put("search", "inner");
        properties.put("inner.key", "${final}");
        properties.put("final", "found");
        resolver.setFilterProperties(properties);

        // The inner placeholder resolves first: ${search} gives "inner", then ${inner.key} gives
        // "${final}", which is expanded again to "found".
        assertEquals("found", resolver.resolve("${${search}.key}"));
        assertEquals("x-found-" + System.getenv("PATH"), resolver.resolve("x-${final}-${env.PATH}"));
        // A whole-string placeholder naming an instance yields the instance object itself, while
        // an embedded one is replaced by its string form.
        assertSame(config.getPreConfiguredInstance("holder"), resolver.resolve("${holder}"));
        assertEquals("holder: " + config.getPreConfiguredInstance("holder"), resolver.resolve("holder: ${holder}"));
        // A key found nowhere leaves the placeholder text as it was.
        assertEquals("a ${missing} b", resolver.resolve("a ${missing} b"));

        resolver.setResolveToEmptyStringIfNotFound(true);
        // With empty-string replacement the spaces around the placeholder remain, so the result
        // has two spaces.
        assertEquals("a  b", resolver.resolve("a ${missing} b"));
    }

    @Test
    public void instanceResolverWalksPropertiesAndIndexes() {
        XmlSecurityConfig config = config();
        InstancePropertyFilterExpressionResolver resolver = new InstancePropertyFilterExpressionResolver();
        // Before the resolver is added to a config it has nothing to look names up in, so it
        // returns the expression unchanged.
        assertEquals("#{holder}", resolver.resolve("#{holder}"));
        config.addFilterExpressionResolver(resolver);

        assertSame(config.getPreConfiguredInstance("holder"), resolver.resolve("#{holder}"));
        assertEquals("n1", resolver.resolve("#{holder.names[1]}"));
        assertEquals("l1", resolver.resolve("#{holder.list[1]}"));
        assertEquals("v", resolver.resolve("#{holder.map[k]}"));
        assertEquals("service value", resolver.resolve("#{svc.p}"));
        assertSame(config.getServiceConfig("svc"), resolver.resolve("#{svc}"));
        // An out-of-range index, an unknown property, an unknown instance and text without #{...}
        // all come back as given rather than failing.
        assertEquals("#{holder.list[5]}", resolver.resolve("#{holder.list[5]}"));
        assertEquals("#{holder.unknown}", resolver.resolve("#{holder.unknown}"));
        assertEquals("#{nothing.p}", resolver.resolve("#{nothing.p}"));
        assertEquals("plain", resolver.resolve("plain"));
    }
}
