package org.n52.security.service.config.support;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.n52.security.common.util.FileFinder;
import org.n52.security.service.config.ConfigurationException;
import org.n52.security.service.config.FilterExpressionResolver;
import org.n52.security.service.config.SecurityConfig;
import org.n52.security.service.config.SecurityConfigAware;

/**
 * Filter expression resolver that substitutes <code>${key}</code> expressions
 * with values from the filter properties, an optional properties file, pre
 * configured security config instances, the system properties and, for keys
 * starting with "env.", the environment variables.
 * <p>
 * The substitution is repeated until the result does not change anymore, so
 * nested expressions like "${${search}.key}" are resolved.
 */
public class PropertiesFileFilterExpressionResolver

    implements FilterExpressionResolver, SecurityConfigAware
{
    private static final Log LOG = LogFactory.getLog(PropertiesFileFilterExpressionResolver.class);

    // passes after which properties that refer to each other count as a configuration fault
    private static final int MAX_RESOLVE_PASSES = 100;

    // matches ${key}, the key is captured in group 1
    private final Pattern m_pattern = Pattern.compile("(?:\\$\\{([\\S&&[^\\{\\}]]+)\\})");

    private String m_fileName;

    /**
     * Held softly, so memory pressure can drop the merged map. The next call then rereads the file
     * and merges again.
     */
    private SoftReference m_filterPropertiesRef;
    /**
     * Configured entries override file entries that have the same key.
     */
    private Map m_filterProperties;

    private SecurityConfig m_securityConfig;

    private boolean m_resolveToEmptyStringIfNotFound = false;

    /**
     * Get the file name of the property file.
     * @return the file name
     */
    public String getFileName() {
        return m_fileName;
    }

    /**
     * Set the file name of the property file.
     * @param fileName
     */
    public void setFileName(String fileName) {
        // Null is rejected, but an empty name is accepted and means no file is read.
        if (fileName == null) {
            throw new IllegalArgumentException("<fileName> must be configured correctly");
        }
        m_fileName = fileName;
    }

    public boolean isResolveToEmptyStringIfNotFound() {
        return m_resolveToEmptyStringIfNotFound;
    }

    public void setResolveToEmptyStringIfNotFound(boolean resolveToEmptyStringIfNotFound) {
        m_resolveToEmptyStringIfNotFound = resolveToEmptyStringIfNotFound;
    }

    /**
     * Set the initial filter properties to use in filter string substitution.
     * @param filterProperties
     */
    public void setFilterProperties(Map filterProperties) {
        m_filterProperties = filterProperties;
    }

    /**
     * The effective set of filter properties in use for filter string substitution.
     * This joins the content of the properties file with the configured filter
     * properties, the configured filter properties taking priority. The result
     * is cached through a soft reference.
     * @return file properties overridden by the configured filter properties
     */
    public Map getFilterProperties() {
        Map props;
        if (m_filterPropertiesRef == null || (props = (Map)m_filterPropertiesRef.get()) == null) {
            props = new HashMap();
            if (m_fileName != null && m_fileName.length() > 0) {
                // The file is read lazily at the first lookup, not when the name is set. A missing
                // or unreadable file therefore surfaces during resolution.
                InputStream instream = new FileFinder(getFileName()).getInputStream();
                try {
                    Properties propertiesfilecontent = new Properties();
                    propertiesfilecontent.load(instream);
                    props.putAll(propertiesfilecontent);
                }
                catch (IOException e) {
                    throw new ConfigurationException("can't read property file <" + getFileName() + ">: " + e, e);
                }
                finally {
                    try {
                        instream.close();
                    }
                    catch (IOException e) {
                    }
                }
            }

            if (m_filterProperties != null) {
                props.putAll(m_filterProperties);
            }

            m_filterPropertiesRef = new SoftReference(props);
        }

        return props;
    }

    public void setSecurityConfig(SecurityConfig config) {
        m_securityConfig = config;
    }

    public SecurityConfig getSecurityConfig() {
        return m_securityConfig;
    }

    public Object resolve(String filterExpression) {
        Object resolvedObj = resolveOnce(filterExpression);

        // repeat until the result does not change anymore
        String lastFilterExpression = filterExpression;
        // Any non-String result stops at once. Otherwise passes repeat until nothing changes: with
        // a="${b}" and b="x", "${a}" becomes "${b}" and then "x". An unresolved "${k}" returns
        // itself, which ends the loop. Properties that refer to each other never settle and fail.
        int passes = 0;
        while (resolvedObj instanceof String && !((String)resolvedObj).equals(lastFilterExpression))
        {
            if (++passes > MAX_RESOLVE_PASSES) {
                throw new ConfigurationException("filter expression <" + filterExpression + "> does not resolve, its properties refer to each other");
            }
            lastFilterExpression = (String) resolvedObj;
            resolvedObj = resolveOnce(lastFilterExpression);
        }

        return resolvedObj;
    }

    private Object resolveOnce(String filterExpression) {
        if (filterExpression != null) {
            Matcher m = m_pattern.matcher(filterExpression);

            // appendReplacement with "" copies only the text before the match. The value is added
            // through append, so "$" or "\" inside a value is never read as a group reference.
            StringBuffer resultingString = new StringBuffer();
            Object lastResult = null;
            boolean wasPrefix = false;
            boolean wasPostfix = false;
            int findCount = 0;
            while (m.find()) {
                findCount++;
                int size = resultingString.length();
                m.appendReplacement(resultingString, "");
                // Reflects only the latest match. With exactly one match, it tells whether text
                // preceded it.
                wasPrefix = size != resultingString.length();
                lastResult = lookup(m.group(1));
                resultingString.append(lastResult);
            }
            int size = resultingString.length();
            m.appendTail(resultingString);
            wasPostfix = size != resultingString.length();
            // An expression that is exactly one "${key}" returns the looked-up object as is,
            // keeping non-String values. Any surrounding text or several keys turn the result into
            // a string via toString.
            if (findCount == 1 && !wasPrefix && !wasPostfix) {
                return lastResult;
            }
            if (findCount > 0) {
                return resultingString.toString();
            }

            return filterExpression;
        }
        else {
            return filterExpression;
        }
    }

    private Object lookup(String lookup) {
        if (lookup.length() == 0) {
            return "";
        }
        // Lookup order is filter properties, pre-configured instance, system property, then the
        // environment for "env." keys; the first non-null value wins. For "env.HOME", a property
        // or system property named "env.HOME" wins over the variable HOME.
        Object result = getFilterProperties().get(lookup);
        if (result == null && getSecurityConfig() != null) {
            try {
                result = getSecurityConfig().getPreConfiguredInstance(lookup);
            }
            catch (ConfigurationException e) {
                // no need to worry
            }
        }
        if (result == null) {
            result = System.getProperty(lookup);
        }
        if (result == null && lookup.startsWith("env.")) {
            result = System.getenv(lookup.substring("env.".length()));
        }
        if (result != null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("filter expression <${" + lookup + "}> resolved to <" + result + ">");
            }
            return result;
        }

        if (isResolveToEmptyStringIfNotFound()) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("can't resolve filter expression <${" + lookup + "}> - return empty string");
            }
            return "";
        } else {
            if (LOG.isWarnEnabled()) {
                LOG.warn("can't resolve filter expression <${" + lookup + "}> - return expression");
            }
            // Returning the literal "${key}" leaves the text unchanged, so the repeat loop in
            // resolve stops.
            return new StringBuffer(20).append("${").append(lookup).append("}").toString();
        }
    }
}
