/*
 * Turns strings of the form #{name.prop[index]...} into objects by walking their dotted parts
 * against the security config. resolve checks the whole string, then reads each part in turn. The
 * first part names a pre-configured instance or, failing that, a service config. Later parts read
 * service properties or bean properties through getProperty, which also applies an [index] to
 * maps, arrays, lists, collections and iterators. Input that does not match, or cannot be
 * resolved, comes back unchanged, and setSecurityConfig must be called before anything resolves.
 */
package org.n52.security.service.config.support;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.beanutils.BeanUtilsBean;
import org.apache.commons.beanutils.PropertyUtilsBean;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.n52.security.service.config.ConfigurationException;
import org.n52.security.service.config.FilterExpressionResolver;
import org.n52.security.service.config.SecurityConfig;
import org.n52.security.service.config.SecurityConfigAware;
import org.n52.security.service.config.ServiceConfig;

/**
 * Resolver for security config that resolves expressions of the form
 * <code>#{name.property[index].subproperty}</code> against pre configured
 * instances and service configurations. Instance names or instance properties
 * can be indexed (property can be an array, a list, a collection, an iterator
 * or a map).
 */
public class InstancePropertyFilterExpressionResolver

    implements FilterExpressionResolver, SecurityConfigAware
{
    private static final Log LOG = LogFactory.getLog(InstancePropertyFilterExpressionResolver.class);

    /**
     * One part is a name of word characters and hyphens, or '#' with an optional name, then an
     * optional bracketed index whose first character is not a dot; group 1 is the name, group 2
     * the index.
     */
    private static final String PROP_REGEX = "((?:[\\w_\\-]+)|(?:#[\\w_\\-]*))(?:\\[([\\w_\\-][\\.\\w_\\-]*)\\])?";
    /**
     * The whole string must be '#{', one or more parts each optionally followed by a dot, and '}',
     * with nothing around it; group 1 is the inner text that m_propertyPattern splits.
     */
    private static final String FULL_EXPRESSION_REGEX = "^#\\{((?:"+PROP_REGEX+"\\.?)+)\\}$";

    private final Pattern m_pattern = Pattern.compile(FULL_EXPRESSION_REGEX);

    private final Pattern m_propertyPattern = Pattern.compile(PROP_REGEX);

    private SecurityConfig m_securityConfig;

    public void setSecurityConfig(SecurityConfig config) {
        m_securityConfig = config;
    }

    public SecurityConfig getSecurityConfig() {
        return m_securityConfig;
    }

    public Object resolve(String filterExpression) {
        Matcher m;
        if (filterExpression != null && (m = m_pattern.matcher(filterExpression)).matches()) {
            if (m_securityConfig == null) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn("security config not registered, skip <" + filterExpression + ">");
                }
                return filterExpression;
            }

            String expression = m.group(1);
            Matcher propertyParts = m_propertyPattern.matcher(expression);

            Object currentInstance = null;
            ServiceConfig serviceConfig = null;
            int findCount = 0;
            // Parts are visited left to right; currentInstance holds the value reached so far, and
            // serviceConfig is set only when the first part names a service.
            while (propertyParts.find()) {
                findCount++;
                String propertyname = propertyParts.group(1);
                String indexName = propertyParts.group(2);

                if (propertyname == null && indexName == null) {
                    throw new IllegalArgumentException("expression <" + filterExpression + "> is invalid");
                }

                if (findCount == 1) {
                    try {
                        // With a null property name getProperty only applies the index, so
                        // 'svc[0]' picks element 0 of the pre-configured instance 'svc'; a lookup
                        // failure counts as not found.
                        currentInstance = getProperty(m_securityConfig.getPreConfiguredInstance(propertyname), null, indexName);
                    }
                    catch (ConfigurationException e) {
                        // no need to worry
                    }
                    // A service config is tried only for a plain name; an indexed first part that
                    // found nothing leaves both values null.
                    if (currentInstance == null && indexName == null) {
                        serviceConfig = m_securityConfig.getServiceConfig(propertyname);
                    }
                }
                else {
                    // An earlier part found nothing, so the remaining parts are skipped and the
                    // expression is returned unchanged below.
                    if (currentInstance == null && serviceConfig == null) {
                        serviceConfig = null;
                        break;
                    }
                    // Service properties win over bean properties: for '#{svc.url}', where 'svc'
                    // is a service config, this reads its 'url' property.
                    Object propValue = serviceConfig != null
                        ? getProperty(serviceConfig.getProperties().get(propertyname), null, indexName)
                        : null;
                    currentInstance = propValue != null
                        ? propValue
                        : getProperty(currentInstance, propertyname, indexName);
                    // Cleared so that later parts read bean properties of the value just found
                    // rather than service properties.
                    serviceConfig = null;
                }
            }

            // A bare service name such as '#{svc}' resolves to the ServiceConfig object itself.
            Object result = currentInstance != null
                ? currentInstance
                : serviceConfig;
            if (result != null) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("filter expression <" + filterExpression + "> resolved to <" + result + ">");
                }
                return result;
            }

            if (LOG.isWarnEnabled()) {
                LOG.warn("can't resolve filter expression <" + filterExpression + ">");
            }
            return filterExpression;
        }
        else {
            return filterExpression;
        }
    }

    private Object getProperty(Object currentInstance, String propertyName, String indexName) {
        if (currentInstance == null) {
            return null;
        }

        // A missing or non-numeric index gives -1, which selects the mapped and Map lookups below
        // instead of the positional ones.
        int numberIndex;
        try {
            numberIndex = Integer.parseInt(indexName);
        }
        catch (NumberFormatException ex) {
            numberIndex = -1;
        }

        PropertyUtilsBean propUtils = BeanUtilsBean.getInstance().getPropertyUtils();
        // '#' stands for the current instance itself, so it and a null name skip bean access and
        // only the index is applied. A numeric index first tries an indexed bean property; on
        // failure the code falls through and indexes the whole property by hand.
        if (!"#".equals(propertyName) && propertyName != null && numberIndex > -1) {
            try {
                return propUtils.getIndexedProperty(currentInstance, propertyName, numberIndex);
            }
            catch (Exception ex) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn("can't access via normal java bean index property failed <" + propertyName + ">[<" + indexName + ">] on instance <" + currentInstance + "> try alternative algorithm: " + ex);
                }
            }
        }

        // A non-numeric index first tries the library's mapped property access with the index as
        // key, falling through the same way on failure.
        if (!"#".equals(propertyName) && propertyName != null && numberIndex < 0 &&  indexName != null) {
            try {
                return propUtils.getMappedProperty(currentInstance, propertyName, indexName);
            }
            catch (Exception ex) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn("can't access via mapped property failed <" + propertyName + ">[<" + indexName + ">] on instance <" + currentInstance + "> try alternative algorithm: " + ex);
                }
            }
        }

        Object value = currentInstance;
        if (!"#".equals(propertyName) && propertyName != null) {
            try {
                // A property that cannot be read ends the lookup with null, whatever the index.
                value = propUtils.getProperty(currentInstance, propertyName);
            }
            catch (Exception ex) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn("can't access property <" + propertyName + "> on instance <" + currentInstance + ">: " + ex);
                }
                return null;
            }
        }

        // A Map is looked up by the index text even when it is numeric, so 'm[0]' reads the key
        // "0".
        if (value != null && indexName != null) {
            if (value instanceof Map) {
                return ((Map)value).get(indexName);
            }
            if (numberIndex > -1) {
                try {
                    if (value.getClass().isArray()) {
                        return Array.get(value, numberIndex);
                    }
                    if (value instanceof List) {
                        return ((List)value).get(numberIndex);
                    }
                    if (value instanceof Collection) {
                        // A Collection has no positions, so it is walked through its iterator:
                        // index 2 calls next three times, and running past the end throws and
                        // yields null below.
                        value = ((Collection)value).iterator();
                    }
                    if (value instanceof Iterator) {
                        Object res = null;
                        for (int i = 0; i <= numberIndex; ++i) {
                            res = ((Iterator)value).next();
                        }
                        return res;
                    }
                }
                catch (Exception e) {
                    if (LOG.isWarnEnabled()) {
                        LOG.warn("can't find index <" + indexName + "> on instance <" + currentInstance + ">: " + e);
                    }
                    return null;
                }
            }
            // A non-numeric index on a value that is not a Map, or a value of a type that cannot
            // be indexed, yields null.
            return null;
        }

        return value;
    }
}
