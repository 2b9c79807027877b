package org.n52.security.service.config;

import java.util.Map;

/**
 * The configuration of one service: its instance and its properties.
 */
public class ServiceConfig {

    private Object m_instance;

    private Map m_properties;

    public ServiceConfig(Object instance, Map properties) {
        m_instance = instance;
        m_properties = properties;
    }

    public Object getInstance() {
        return m_instance;
    }

    public Map getProperties() {
        return m_properties;
    }
}
