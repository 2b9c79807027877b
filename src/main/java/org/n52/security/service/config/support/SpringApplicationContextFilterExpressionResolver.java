package org.n52.security.service.config.support;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.n52.security.service.config.FilterExpressionResolver;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.ApplicationContext;

/**
 * Implementation of {@link FilterExpressionResolver} that resolves filter expressions starting with '#' to a spring
 * bean (without the leading '#').
 * 
 */
public class SpringApplicationContextFilterExpressionResolver implements FilterExpressionResolver {
    private static final Log LOG = LogFactory.getLog(SpringApplicationContextFilterExpressionResolver.class);

    /**
     * Matches the whole expression, e.g. "#my-bean" yields bean id "my-bean". A lone "#" yields an
     * empty id. \w already includes '_'.
     */
    private final Pattern m_pattern = Pattern.compile("^#([\\w_\\-]*)$");

    /**
     * the spring application context to resolve the bean references from
     */
    private ApplicationContext m_springContext;

    /**
     * create new instance of SpringApplicationContextFilterExpressionResolver
     * 
     * @param springContext the application context to resolve the bean references from
     * 
     * @throws IllegalArgumentException if <tt>springContext</tt> is <tt>null</tt>
     */
    public SpringApplicationContextFilterExpressionResolver(ApplicationContext springContext) {
        super();
        // A null context is rejected here so resolve never has to check it.
        if (springContext == null) {
            throw new IllegalArgumentException("springContext must not null");
        }
        m_springContext = springContext;
    }

    /**
     * @see FilterExpressionResolver#resolve(String)
     * 
     * @param filterExpression resolve the String reference '#bean-id' to the spring bean with id 'bean-id'
     * 
     * @return the resolved object. If the expression can't be resolved, the expression is returned as result of this
     *         method.
     */
    public Object resolve(String filterExpression) {
        Matcher m;
        // A null or non-matching expression is returned unchanged, without a bean lookup.
        if ((filterExpression != null) && (m = m_pattern.matcher(filterExpression)).matches()) {
            try {
                Object filterResult = m_springContext.getBean(m.group(1));
                if (LOG.isDebugEnabled()) {
                    LOG.debug("filter expression <" + filterExpression + "> resolved to <" + filterResult + ">");
                }
                return filterResult;
            } catch (NoSuchBeanDefinitionException e) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn("can't resolve filter expression <" + filterExpression + ">: " + e);
                }
                return filterExpression;
            }
        } else {
            return filterExpression;
        }
    }
}
