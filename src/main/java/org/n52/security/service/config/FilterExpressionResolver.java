package org.n52.security.service.config;

/**
 * Resolves a name or value of the security configuration to the object it stands for.
 */
public interface FilterExpressionResolver {

    /**
     * @return the resolved object, or the expression itself when it can't be resolved
     */
    Object resolve(String filterExpression);
}
