/*
 * Mutable bean describing one enforcement point: its id, secured endpoint, policy id, module,
 * description, activation flag, authentication schemes, free properties and who created and
 * changed it when. Every field has a getter and setter in JavaBeans naming, so bean utilities can
 * read and write each one by name. Setters store the given objects and getters return them, so
 * changes made through a returned list, map or date alter this point.
 */
package org.n52.security.service.enforcement.mgmt;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An enforcement point: the endpoint it secures, the module that enforces its policy and the
 * authentication schemes it accepts.
 */
public class EnforcementPoint {

    private String m_id;

    private String m_endpoint;

    private String m_endpointPolicyId;

    private String m_module;

    private String m_description;

    private boolean m_activated;

    /**
     * Starts empty and not null; setAuthenticationSchemes can replace it with any list, null
     * included.
     */
    private List m_authenticationSchemes = new ArrayList();

    /**
     * Starts as an empty map; setProperties can replace it with any map, null included.
     */
    private Map m_properties = new HashMap();

    private Date m_createdAt;

    private Date m_changedAt;

    private String m_createdBy;

    private String m_changedBy;

    public String getId() {
        return m_id;
    }

    public void setId(String id) {
        m_id = id;
    }

    public String getEndpoint() {
        return m_endpoint;
    }

    public void setEndpoint(String endpoint) {
        m_endpoint = endpoint;
    }

    public String getEndpointPolicyId() {
        return m_endpointPolicyId;
    }

    public void setEndpointPolicyId(String endpointPolicyId) {
        m_endpointPolicyId = endpointPolicyId;
    }

    public String getModule() {
        return m_module;
    }

    public void setModule(String module) {
        m_module = module;
    }

    public String getDescription() {
        return m_description;
    }

    public void setDescription(String description) {
        m_description = description;
    }

    public boolean isActivated() {
        return m_activated;
    }

    public void setActivated(boolean activated) {
        m_activated = activated;
    }

    public List getAuthenticationSchemes() {
        return m_authenticationSchemes;
    }

    public void setAuthenticationSchemes(List authenticationSchemes) {
        // Keeps the caller's list itself, so later changes to that list show up here.
        m_authenticationSchemes = authenticationSchemes;
    }

    public Map getProperties() {
        return m_properties;
    }

    public void setProperties(Map properties) {
        m_properties = properties;
    }

    public Date getCreatedAt() {
        return m_createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        m_createdAt = createdAt;
    }

    public Date getChangedAt() {
        return m_changedAt;
    }

    public void setChangedAt(Date changedAt) {
        m_changedAt = changedAt;
    }

    public String getCreatedBy() {
        return m_createdBy;
    }

    public void setCreatedBy(String createdBy) {
        m_createdBy = createdBy;
    }

    public String getChangedBy() {
        return m_changedBy;
    }

    public void setChangedBy(String changedBy) {
        m_changedBy = changedBy;
    }
}
