/*
 * Reads a security configuration from XML into named pre-configured instances and named service
 * configurations, and falls back to an optional parent config for names not found here.
 * setConfiguration releases the old state, parses the stream, optionally validating it against the
 * schema, then walks the root's children in document order. Resolver elements add file resolvers,
 * instance elements create beans with properties plus init and release methods, and service
 * elements pair a resolved instance with properties. A resolver read from the file already applies
 * to the elements after it, and listeners are notified outside the lock after a successful read.
 */
package org.n52.security.service.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.validation.SchemaFactory;

import org.apache.commons.beanutils.BeanUtilsBean;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Security config read from an XML file (see <tt>security-config.xsd</tt> beside this class) that holds, in this
 * order, filter expression resolvers, pre-configured instances and services. Every name and value of the file
 * passes through the filter expression resolvers before it is used.
 */
public class XmlSecurityConfig implements SecurityConfig, SecurityConfigAware {

    private static final Log LOG = LogFactory.getLog(XmlSecurityConfig.class);

    private static final String SCHEMA = "security-config.xsd";

    /**
     * Consulted by both lookups only when a name is missing here; set through SecurityConfigAware.
     */
    private SecurityConfig m_parent;

    /**
     * the resolvers added by code; they come before those of the file
     */
    private List m_filterExpressionResolvers = new ArrayList();

    /**
     * Resolvers from the filterExpressionResolver elements of the current file; cleared on
     * release, so a new read starts without them.
     */
    private List m_fileFilterExpressionResolvers = new ArrayList();

    /**
     * Instance name to bean; a later instance element with the same name replaces the earlier
     * entry, while the release calls of both stay recorded.
     */
    private Map m_instances = new HashMap();

    private Map m_services = new HashMap();

    /**
     * pairs of instance and release method name, in order of creation
     */
    private List m_releaseCalls = new ArrayList();

    /**
     * Listeners are copied before notification, so a listener may add or remove listeners from
     * inside its callback.
     */
    private List m_listeners = new ArrayList();

    public XmlSecurityConfig() {
    }

    /**
     * Reads at once; any ConfigurationException from reading leaves the constructor.
     */
    public XmlSecurityConfig(InputStream instream, boolean validate) {
        setConfiguration(instream, validate);
    }

    public void setSecurityConfig(SecurityConfig config) {
        m_parent = config;
    }

    public SecurityConfig getSecurityConfig() {
        return m_parent;
    }

    /**
     * Resolvers added here survive release and rereads; a SecurityConfigAware resolver is handed
     * this config before it joins the chain.
     */
    public synchronized void addFilterExpressionResolver(FilterExpressionResolver resolver) {
        if (resolver instanceof SecurityConfigAware) {
            ((SecurityConfigAware) resolver).setSecurityConfig(this);
        }
        m_filterExpressionResolvers.add(resolver);
    }

    public synchronized void addSecurityConfigListener(SecurityConfigListener listener) {
        m_listeners.add(listener);
    }

    public synchronized void removeSecurityConfigListener(SecurityConfigListener listener) {
        m_listeners.remove(listener);
    }

    public synchronized Object getPreConfiguredInstance(String name) {
        Object instance = m_instances.get(name);
        // Falls back to the parent only when nothing is stored here; without a parent a missing
        // name gives null.
        return (instance == null && m_parent != null) ? m_parent.getPreConfiguredInstance(name) : instance;
    }

    public synchronized ServiceConfig getServiceConfig(String name) {
        ServiceConfig serviceConfig = (ServiceConfig) m_services.get(name);
        return (serviceConfig == null && m_parent != null) ? m_parent.getServiceConfig(name) : serviceConfig;
    }

    /**
     * Releases the current configuration, reads the given one and notifies the listeners.
     */
    public void setConfiguration(InputStream instream, boolean validate) {
        List listeners;
        synchronized (this) {
            // Releasing first runs the old instances' release methods and empties the maps before
            // the new file fills them.
            release();
            try {
                readConfiguration(parse(instream, validate));
            } catch (RuntimeException e) {
                // On failure the partly read state is released as well, so instances the failed
                // file already created get their release methods called and lookups here find
                // nothing.
                release();
                throw e;
            }
            // The listener snapshot is taken under the lock; callbacks run after it is left.
            listeners = new ArrayList(m_listeners);
        }
        for (Iterator it = listeners.iterator(); it.hasNext();) {
            ((SecurityConfigListener) it.next()).configurationChanged(this);
        }
    }

    /**
     * Calls the release methods in reverse order of creation and forgets instances and services.
     */
    public void release() {
        List releaseCalls;
        synchronized (this) {
            // The pending calls are taken and replaced under the lock, so each recorded release
            // call runs at most once even if release is called again.
            releaseCalls = m_releaseCalls;
            m_releaseCalls = new ArrayList();
            m_instances.clear();
            m_services.clear();
            m_fileFilterExpressionResolvers.clear();
        }
        // Runs in reverse order of creation: if instance a was created before b, b is released
        // first.
        for (int i = releaseCalls.size() - 1; i >= 0; i--) {
            Object[] call = (Object[]) releaseCalls.get(i);
            try {
                // Finds only public methods without parameters, inherited ones included; a failing
                // call is logged and the remaining calls still run.
                call[0].getClass().getMethod((String) call[1]).invoke(call[0]);
            } catch (Exception e) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn(new StringBuffer().append("release method <").append(call[1]).append("> of <")
                                               .append(call[0]).append("> failed: ").append(e).toString(), e);
                }
            }
        }
    }

    private Element parse(InputStream instream, boolean validate) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            if (validate) {
                factory.setSchema(SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
                        .newSchema(XmlSecurityConfig.class.getResource(SCHEMA)));
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            // Turns recoverable errors, schema validation errors among them, into failures; fatal
            // errors already throw, and warnings are still ignored.
            builder.setErrorHandler(new DefaultHandler() {
                public void error(SAXParseException e) throws SAXParseException {
                    throw e;
                }
            });
            return builder.parse(instream).getDocumentElement();
        } catch (SAXParseException e) {
            // Parse and validation errors report the line where they happened.
            throw new ConfigurationException(new StringBuffer().append("security config is invalid at line ")
                                                               .append(e.getLineNumber()).append(": ")
                                                               .append(e.getMessage()).toString(), e);
        } catch (Exception e) {
            throw new ConfigurationException("can't read security config: " + e, e);
        } finally {
            // The stream is closed in every case, so the caller's stream is used up; a failure to
            // close is ignored.
            try {
                instream.close();
            } catch (IOException e) {
            }
        }
    }

    private void readConfiguration(Element root) {
        // Children are read in document order, and order matters: a resolver only affects elements
        // after it, and a later element with a name already used replaces the earlier one.
        for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element element = (Element) node;
            String tag = element.getLocalName();
            if ("filterExpressionResolver".equals(tag)) {
                Object resolver = createBean(element);
                if (!(resolver instanceof FilterExpressionResolver)) {
                    throw new ConfigurationException(describe(element) + " is no FilterExpressionResolver");
                }
                m_fileFilterExpressionResolvers.add(resolver);
            } else if ("instance".equals(tag)) {
                String name = resolveToString(element.getAttribute("name"));
                Object instance = createBean(element);
                // The init method runs after the properties are set and before the instance is
                // stored, so an instance whose init fails is neither registered nor given a
                // release call.
                if (element.hasAttribute("init-method")) {
                    invoke(instance, resolveToString(element.getAttribute("init-method")), element);
                }
                m_instances.put(name, instance);
                if (element.hasAttribute("release-method")) {
                    m_releaseCalls.add(new Object[] {instance, resolveToString(element.getAttribute("release-method"))});
                }
                if (LOG.isDebugEnabled()) {
                    LOG.debug("instance <" + name + "> created: " + instance);
                }
            } else if ("service".equals(tag)) {
                // The resolved object is kept as it is, not turned into a string, so a resolver
                // may hand back any object; without the attribute the service gets a null
                // instance.
                Object instance = element.hasAttribute("instance") ? resolve(element.getAttribute("instance")) : null;
                // A missing name attribute reads as the empty string, which is then resolved like
                // any other name.
                m_services.put(resolveToString(element.getAttribute("name")), new ServiceConfig(instance, readProperties(element)));
            } else {
                // Any other element aborts the whole read.
                throw new ConfigurationException("unknown element " + describe(element));
            }
        }
    }

    private Object createBean(Element element) {
        // The class name itself is resolved; the context class loader is preferred, else the
        // loader of this class.
        String className = resolveToString(element.getAttribute("class"));
        Object bean;
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            // The class is initialized and needs a no-argument constructor that can be called from
            // here.
            bean = Class.forName(className, true, loader != null ? loader : XmlSecurityConfig.class.getClassLoader())
                    .getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new ConfigurationException(new StringBuffer().append(describe(element))
                                                               .append(": can't create instance of class <")
                                                               .append(className).append(">: ").append(e).toString(), e);
        }
        // The config is handed over before properties are set, so setters may already use it.
        if (bean instanceof SecurityConfigAware) {
            ((SecurityConfigAware) bean).setSecurityConfig(this);
        }
        BeanUtilsBean beanUtils = BeanUtilsBean.getInstance();
        for (Iterator it = readProperties(element).entrySet().iterator(); it.hasNext();) {
            Map.Entry property = (Map.Entry) it.next();
            try {
                // Unknown or read-only property names are rejected here, since BeanUtils
                // setProperty skips a property without a setter silently.
                if (!beanUtils.getPropertyUtils().isWriteable(bean, (String) property.getKey())) {
                    throw new IllegalArgumentException("no such writeable property");
                }
                // BeanUtils converts a String value to the property's type where it can.
                beanUtils.setProperty(bean, (String) property.getKey(), property.getValue());
            } catch (Exception e) {
                throw new ConfigurationException(new StringBuffer().append(describe(element))
                                                                   .append(": can't set property <")
                                                                   .append(property.getKey()).append(">: ")
                                                                   .append(e).toString(), e);
            }
        }
        return bean;
    }

    private void invoke(Object instance, String methodName, Element element) {
        try {
            // Only a public method without parameters is found.
            instance.getClass().getMethod(methodName).invoke(instance);
        } catch (Exception e) {
            throw new ConfigurationException(new StringBuffer().append(describe(element)).append(": method <")
                                                               .append(methodName).append("> failed: ")
                                                               .append(e).toString(), e);
        }
    }

    /**
     * @return the property names of the element, resolved, mapped to their resolved values
     */
    private Map readProperties(Element element) {
        // File order is kept, so properties are set in the order they are written; a repeated name
        // keeps its first position and takes its last value.
        Map properties = new LinkedHashMap();
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE && "property".equals(node.getLocalName())) {
                properties.put(resolveToString(((Element) node).getAttribute("name")), readValue((Element) node));
            }
        }
        return properties;
    }

    /**
     * @return the resolved text of the property, or a list, set or map of resolved values
     */
    private Object readValue(Element property) {
        Node child = property.getFirstChild();
        // Text, whitespace and comments before the first element child are skipped.
        while (child != null && child.getNodeType() != Node.ELEMENT_NODE) {
            child = child.getNextSibling();
        }
        if (child == null) {
            // Without an element child the trimmed text is resolved, so the value may be any
            // object a resolver returns.
            return resolve(property.getTextContent().trim());
        }
        // Only the first element child is read: a map element gives a map, a set element a set,
        // any other name a list; later element siblings are ignored.
        boolean isMap = "map".equals(child.getLocalName());
        Map map = new LinkedHashMap();
        // A set drops duplicates after resolution, so two entries both resolving to a give one
        // element.
        Collection values = "set".equals(child.getLocalName()) ? (Collection) new LinkedHashSet() : new ArrayList();
        for (Node node = child.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Object value = resolve(node.getTextContent().trim());
                if (isMap) {
                    // Keys are resolved too; an entry without a key attribute uses the resolved
                    // empty string.
                    map.put(resolve(((Element) node).getAttribute("key")), value);
                } else {
                    values.add(value);
                }
            }
        }
        return isMap ? (Object) map : values;
    }

    /**
     * Passes the expression through the resolvers, those added by code first; a result that is no String ends the
     * chain.
     */
    private Object resolve(String expression) {
        Object result = expression;
        // The combined list is rebuilt on each call, code resolvers first, so a resolver added to
        // either list applies from the next call on.
        List resolvers = new ArrayList(m_filterExpressionResolvers);
        resolvers.addAll(m_fileFilterExpressionResolvers);
        // The chain stops at the first result that is no String: if R1 maps x to y and R2 maps y
        // to an object, a third resolver is not consulted. A null result stops it as well.
        for (Iterator it = resolvers.iterator(); it.hasNext() && result instanceof String;) {
            result = ((FilterExpressionResolver) it.next()).resolve((String) result);
        }
        return result;
    }

    private String resolveToString(String expression) {
        // A null result becomes the text null; any other object its toString.
        return String.valueOf(resolve(expression));
    }

    private String describe(Element element) {
        // Uses the raw name attribute, not its resolved value.
        StringBuffer description = new StringBuffer().append("element <").append(element.getLocalName());
        if (element.hasAttribute("name")) {
            description.append(" name=\"").append(element.getAttribute("name")).append("\"");
        }
        return description.append(">").toString();
    }
}
