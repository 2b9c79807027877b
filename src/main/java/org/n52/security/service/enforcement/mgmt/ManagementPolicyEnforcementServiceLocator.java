package org.n52.security.service.enforcement.mgmt;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.beanutils.BeanUtilsBean;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.n52.security.common.util.FileFinder;
import org.n52.security.service.config.SecurityConfig;
import org.n52.security.service.config.SecurityConfigAware;
import org.n52.security.service.config.XmlSecurityConfig;
import org.n52.security.service.config.support.PropertiesFileFilterExpressionResolver;
import org.n52.security.service.wss.PolicyEnforcementService;
import org.n52.security.service.wss.SecurityConfigPolicyEnforcementServiceLocator;

/**
 * The management service must be set before the first lookup that misses the inherited
 * configuration, because locateInManagementService dereferences it without a null check.
 */
public class ManagementPolicyEnforcementServiceLocator
        extends
            SecurityConfigPolicyEnforcementServiceLocator
        implements
            SecurityConfigAware {

    private final static Log LOG = LogFactory.getLog(ManagementPolicyEnforcementServiceLocator.class);

    /**
     * Maps an enforcement point id to its AssembledEnforcementPoint; read and written only while
     * holding m_instanceLock.
     */
    private Map m_assembledEnforcementPoints = new HashMap();

    /**
     * Maps a module name to a template path that is appended to m_baseModulePath.
     */
    private Map m_enforcementPointModuleTemplates = new HashMap();

    /**
     * Prepended by plain concatenation, so it must carry its own trailing separator, e.g. "conf/"
     * + "wms.xml" gives "conf/wms.xml".
     */
    private String m_baseModulePath = "";

    /**
     * One lock object per id, created on the first management lookup for that id and removed when
     * the point turns out missing or deactivated.
     */
    private Map m_enforcementPointInitializationLocks = new HashMap();

    private Object m_instanceLock = new Object();

    private EnforcementPointManagementService m_enforcementPointManagementService =
            null;

    /**
     * Milliseconds; the default of 10000 means a cached point is checked against the management
     * service at most once every 10 s.
     */
    private long m_updateSequence = 10000;

    /**
     * Milliseconds; it also sets the cleanup timer period (half of it) when init() runs.
     */
    private long m_maxInstanceLifeTime = 43200000; // 12h

    /**
     * Created in init() as a non-daemon timer, so its thread keeps running until release() cancels
     * it.
     */
    private Timer m_instanceLifeTimer = null;

    /**
     * Used as the parent of every per-point creation context built in assembleEnforcementPoint.
     */
    private SecurityConfig m_securityConfig;

    /**
     * defines if was released ... i.e. the current config is in invalid state
     */
    private boolean m_destroyed = false;
    
    /**
     * 
     * @return the minimum time frame to check for 
     * lazy updates whether an enforcement point has changed or not.
     */
    public long getUpdateSequence() {
        return m_updateSequence;
    }

    public void setUpdateSequence(long updateSequence) {
        m_updateSequence = updateSequence;
    }
    
    /**
     * @return maximum tolerated lifetime for an assembled enforcement point
     */
    public long getMaxInstanceLifeTime() {
        return m_maxInstanceLifeTime;
    }
    
    /**
     * define maximum lifetime of an assembled enforcement point
     * @param maxInstanceLifeTime maximum lifetime in ms
     */
    public void setMaxInstanceLifeTime(long maxInstanceLifeTime) {
        m_maxInstanceLifeTime = maxInstanceLifeTime;
    }
    
    public void setSecurityConfig(SecurityConfig config) {
        this.m_securityConfig = config;
    }

    public SecurityConfig getSecurityConfig() {
        return this.m_securityConfig;
    }

    public EnforcementPointManagementService getEnforcementPointManagementService() {
        return m_enforcementPointManagementService;
    }

    /**
     * Null is rejected here because lookups call the service without checking it.
     */
    public void setEnforcementPointManagementService(
            EnforcementPointManagementService enforcementPointManagementService) {
        if (enforcementPointManagementService == null) {
            throw new IllegalArgumentException("<enforcementPointManagementService> must not null");
        }
        m_enforcementPointManagementService =
                enforcementPointManagementService;
    }

    public Map getEnforcementPointModuleTemplates() {
        return Collections.unmodifiableMap(m_enforcementPointModuleTemplates);
    }

    /**
     * The entries are copied into the locator's own map, so later changes to the argument do not
     * affect the locator; the getter exposes only an unmodifiable view.
     */
    public void setEnforcementPointModuleTemplates(Map enforcementPointModuleTemplates) {
        if (enforcementPointModuleTemplates == null) {
            throw new IllegalArgumentException("<enforcementPointModuleTemplates> must not null");
        }
        m_enforcementPointModuleTemplates.clear();
        m_enforcementPointModuleTemplates.putAll(enforcementPointModuleTemplates);
    }

    public String getBaseModulePath() {
        return m_baseModulePath;
    }

    public void setBaseModulePath(String baseModulePath) {
        m_baseModulePath = baseModulePath;
    }

    /**
     * Returns null for a module without a template, which assembleEnforcementPoint turns into an
     * IllegalStateException.
     */
    private String getModuleTemplateFileName(String module) {
        String template = (String) m_enforcementPointModuleTemplates.get(module);
        if (template == null) {
            return null;
        }
        return new StringBuffer()
                .append(getBaseModulePath())
                .append(template)
                .toString();
    }

    /**
     * Starts the cleanup timer and clears the destroyed flag, so a locator can serve management
     * lookups again after release(). The first run happens after 5 s and then every
     * m_maxInstanceLifeTime / 2; with the 12 h default that is every 6 h. A lifetime set after
     * init() changes the age limit on the next run but not the period.
     */
    public void init() {

        if (LOG.isTraceEnabled()) {
            LOG.trace(MessageFormat.format("init()", m_maxInstanceLifeTime));
        }

        synchronized (m_instanceLock) {
            m_instanceLifeTimer = new Timer("EnforcementPointLifeTimeCheck", false);
            // The task body runs on the timer thread, so it takes m_instanceLock itself before
            // touching the cache.
            m_instanceLifeTimer.schedule(new TimerTask() {
                public void run() {
                    try {
                        
                        if (LOG.isTraceEnabled()) {
                            LOG.trace("check enforcement point instance life time");
                        }

                        // Read on every run, so a changed lifetime applies without restarting the
                        // timer.
                        final long lifetime = m_maxInstanceLifeTime;
                        final long hightrafficmark = 5 * 1000;

                        Date now = new Date();

                        Date lastAssembledDate = new Date(now.getTime()-lifetime);
                        Date lastSyncDate = new Date(now.getTime()-hightrafficmark);

                        // Expired points are collected under the lock and released after it is
                        // left, so releasing their configs does not block concurrent lookups.
                        List epsToCleanUp = new ArrayList();
                        
                        synchronized (m_instanceLock) {

                            Iterator eps = m_assembledEnforcementPoints.values().iterator();
                            AssembledEnforcementPoint ep = null;
                            while (eps.hasNext()) {
                                ep = (AssembledEnforcementPoint) eps.next();
                                // An assembled point is dropped only when it is older than the
                                // maximum lifetime and has also not been checked against the
                                // management service for the last 5 s. With the 12 h default, a
                                // point assembled 13 h ago but checked 2 s ago survives this run
                                // and is checked again on the next one.
                                if (ep.getAssembledAt().before(lastAssembledDate) && 
                                    ep.getLastSynchronizationCheck().before(lastSyncDate)) {
                                    epsToCleanUp.add(ep);
                                    // Removing through the iterator keeps the traversal of the
                                    // map's values valid while entries are dropped.
                                    eps.remove();
                                }
                            }
                            
                        }

                        // The per-id lock entries stay in place, so the next lookup of a dropped
                        // id simply reassembles it.
                        Iterator eps = epsToCleanUp.iterator();
                        AssembledEnforcementPoint ep = null;
                        while (eps.hasNext()) {
                            ep = (AssembledEnforcementPoint) eps.next();
                            
                            if (LOG.isDebugEnabled()) {
                                LOG.debug(new StringBuffer()
                                        .append("release EP <")
                                        .append(ep.getEnforcementPointSpecification().getId())
                                        .append("> because of reached maximum lifetime")
                                        .toString());
                            }

                            ep.getCreationContext().release();

                        }

                    }
                    catch (Exception e) {
                        if (LOG.isWarnEnabled()) {
                            LOG.warn(new StringBuffer().append("unexpected exception during enforcement point cleanup:")
                                    .append(e).toString(),
                                    e);
                        }
                    }
                }
            }, 5000, m_maxInstanceLifeTime / 2);
            
            m_destroyed = false;

        }
    }

    /**
     * Stops the cleanup timer and releases every cached point while holding m_instanceLock.
     */
    public void release() {
        
        if (LOG.isTraceEnabled()) {
            LOG.trace("release()");
        }
        
        synchronized (m_instanceLock) {

            // Set first, so any lookup that checks the flag after this block returns null instead
            // of using or storing a point.
            m_destroyed = true;
            
            m_instanceLifeTimer.cancel();
            m_instanceLifeTimer.purge();
            m_instanceLifeTimer = null;
            
            Iterator eps = m_assembledEnforcementPoints.values().iterator();
            while (eps.hasNext()) {
                AssembledEnforcementPoint ep = (AssembledEnforcementPoint) eps.next();
                ep.getCreationContext().release();
            }

            // The per-id lock map is left untouched; only assembled points are discarded.
            m_assembledEnforcementPoints.clear();

        }
    }

    /**
     * The inherited lookup takes precedence, so an id defined there is never looked up in the
     * management service.
     */
    public PolicyEnforcementService locate(String id,
            String authenticationScheme) {

        PolicyEnforcementService pes = super.locate(id, authenticationScheme);

        if (pes != null) {
            return pes;
        }

        return locateInManagementService(id, authenticationScheme);
    }

    /**
     * Returns the cached service when it was checked within the update sequence, otherwise asks
     * the management service. With the 10 s default, a point checked at t = 0 s is served from the
     * cache at t = 4 s, and at t = 11 s the service is asked again. The cached point is
     * reassembled only if the description's changedAt is after its assembly time.
     */
    private PolicyEnforcementService locateInManagementService(String id,
            String authenticationScheme) {

        Object enforcementPointLock = null;

        // The per-id lock is fetched or created under the instance lock, so concurrent lookups of
        // one id always share the same lock object.
        synchronized (m_instanceLock) {
            if (m_destroyed) {
                return null;
            }
            enforcementPointLock = m_enforcementPointInitializationLocks.get(id);
            if (enforcementPointLock == null) {
                enforcementPointLock = new Object();
                m_enforcementPointInitializationLocks.put(id,
                        enforcementPointLock);
            }
        }

        // Lookups of different ids proceed in parallel, while a second lookup of the same id waits
        // here and then finds the freshly stamped point.
        synchronized (enforcementPointLock) {

            AssembledEnforcementPoint assembledEnforcementPoint =
                    getAssembledEnforcementPoint(id);

            Date now = new Date();
            Date allowedUpdatePoint = new Date(now.getTime()
                    - getUpdateSequence());

            // The management service is consulted only when nothing is cached or the last check is
            // older than the update sequence. That interval counts from the last time the service
            // was asked, because only such a check stamps the point.
            if ((assembledEnforcementPoint == null)
                    || assembledEnforcementPoint.getLastSynchronizationCheck().before(allowedUpdatePoint)) {

                EnforcementPoint managementEndpoint =
                        getEnforcementPointManagementService().getEnforcementPointById(id);

                // A missing or deactivated description releases any cached instance and forgets
                // the id's lock, and the lookup yields null.
                if ((managementEndpoint == null) ||
                        !managementEndpoint.isActivated()) {
                    setAssembledEnforcementPoint(id, null);
                    synchronized (m_instanceLock) {
                        m_enforcementPointInitializationLocks.remove(id);
                    }
                    return null;
                }

                Date changedAt = managementEndpoint.getChangedAt();

                if ((assembledEnforcementPoint == null)
                        || assembledEnforcementPoint.getAssembledAt().before(changedAt)) {

                    // An exception from assembly propagates to the caller and leaves the previous
                    // cached point and its old stamp in place, so the next lookup tries again.
                    assembledEnforcementPoint = assembleEnforcementPoint(managementEndpoint);
                    
                    // release() may have run while the point was being assembled, so the new
                    // config is released instead of stored.
                    synchronized (m_instanceLock) {
                        if (m_destroyed) {
                            assembledEnforcementPoint.getCreationContext().release();
                            assembledEnforcementPoint = null;
                            return null;
                        }
                    }
                    
                    setAssembledEnforcementPoint(id, assembledEnforcementPoint);

                }

                // The stamp is set even when nothing was rebuilt, which starts a new update
                // interval.
                assembledEnforcementPoint.setLastSynchronizationCheck(now);
            }

            // An unlisted authentication scheme yields null, even though the point stays cached.
            return (assembledEnforcementPoint.getEnforcementPointSpecification()
                            .getAuthenticationSchemes()
                            .contains(authenticationScheme)) ? assembledEnforcementPoint.getPolicyEnforcementService()
                            : null;

        }

    }

    /**
     * Binds a management description to the XmlSecurityConfig built for it, together with the time
     * it was built and the time it was last compared with the management service.
     */
    private class AssembledEnforcementPoint {
        
        private EnforcementPoint m_enforcementPointSpecification;
        private SecurityConfig m_creationContext;
        private Date m_assembledAt;
        private Date m_lastSynchronizationCheck;
        
        public AssembledEnforcementPoint(EnforcementPoint enforcementPointSpecification, 
                                         SecurityConfig creationContext) {
            m_enforcementPointSpecification = enforcementPointSpecification;
            m_creationContext = creationContext;
            // Both times start at construction, so a new point counts as freshly checked.
            m_assembledAt = new Date();
            m_lastSynchronizationCheck = new Date();
        }
        
        public EnforcementPoint getEnforcementPointSpecification() {
            return m_enforcementPointSpecification;
        }
        
        public PolicyEnforcementService getPolicyEnforcementService() {
            // Looked up in the creation context on each call by the description's id; null when
            // the template defines no instance with that name.
            return (PolicyEnforcementService) getCreationContext().getPreConfiguredInstance(getEnforcementPointSpecification().getId());
        }
        
        public Date getAssembledAt() {
            return m_assembledAt;
        }
        
        public SecurityConfig getCreationContext() {
            return m_creationContext;
        }
        
        public Date getLastSynchronizationCheck() {
            return m_lastSynchronizationCheck;
        }
        
        public void setLastSynchronizationCheck(Date lastSynchronizationCheck) {
            m_lastSynchronizationCheck = lastSynchronizationCheck;
        }
        
    }
    
    /**
     * Builds a separate security config for one description from its module's template. Throws
     * IllegalStateException when the module has no template or when the template yields no
     * instance named by the point's id; in that second case the half-built config is released
     * first.
     */
    private AssembledEnforcementPoint assembleEnforcementPoint(EnforcementPoint managementEndpoint) {

        String module = managementEndpoint.getModule();
        String moduleSecurityConfigTemplateFile =
                getModuleTemplateFileName(module);
        if (moduleSecurityConfigTemplateFile == null) {
            throw new IllegalStateException(new StringBuffer().append("template for module <")
                                                              .append(module)
                                                              .append("> not configured")
                                                              .toString());
        }

        InputStream template =
                new FileFinder(moduleSecurityConfigTemplateFile).getInputStream();

        if (LOG.isDebugEnabled()) {
            LOG.debug(new StringBuffer()
                    .append("try to assemble enforcement point <")
                    .append(managementEndpoint)
                    .append(">").toString());
        }

        XmlSecurityConfig creationContext = new XmlSecurityConfig();
        // The locator's own config becomes the parent of the new context.
        creationContext.setSecurityConfig(getSecurityConfig());
        
        PropertiesFileFilterExpressionResolver resolver =
                new PropertiesFileFilterExpressionResolver();
        resolver.setFilterProperties(createEnforcementPointPropertiesMap(managementEndpoint));
        // Placeholders in the template that match no property resolve to an empty string rather
        // than failing.
        resolver.setResolveToEmptyStringIfNotFound(true);

        creationContext.addFilterExpressionResolver(resolver);
        creationContext.setConfiguration(template, false);

        AssembledEnforcementPoint assembledEndpoint = new AssembledEnforcementPoint(managementEndpoint, creationContext);

        // Checks that the template actually defines an instance under the point's id before the
        // point is handed out.
        if (assembledEndpoint.getPolicyEnforcementService() == null) {
            assembledEndpoint.getCreationContext().release();
            throw new IllegalStateException(new StringBuffer()
                    .append("template <")
                    .append(moduleSecurityConfigTemplateFile)
                    .append("> for module <")
                    .append(module)
                    .append("> seems to be wrongly designed, because it produces no enforcement point with correct id <")
                    .append(managementEndpoint.getId())
                    .append(">")
                    .toString());
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug(new StringBuffer().append("enforcement point <")
                                        .append(managementEndpoint)
                                        .append("> successfull assembled")
                                        .toString());
        }

        return assembledEndpoint;
    }

    /**
     * Turns the description's readable bean properties into filter properties prefixed with
     * "enforcementpoint.". Map-valued properties are also flattened one level: an id "wms1" gives
     * "enforcementpoint.id" = "wms1", and a map property "params" holding key "url" also gives
     * "enforcementpoint.params.url". Deeper nesting is not flattened.
     */
    private Map createEnforcementPointPropertiesMap(EnforcementPoint managementEndpoint) {
        
        Map properties = new HashMap();
        
        Map beanProperties = null;
        try {
            beanProperties = BeanUtilsBean.getInstance().getPropertyUtils().describe(managementEndpoint);
        }
        catch (Exception e) {
            // Any reflective failure while reading the properties becomes an IllegalStateException
            // carrying the cause.
            throw new IllegalStateException(new StringBuffer()
                                                .append("can't read properties from EnforcementPoint <")
                                                .append(managementEndpoint)
                                                .append(">")
                                                .toString(), e);
        }
        
        Iterator props = beanProperties.entrySet().iterator();
        
        while (props.hasNext()) {
            
            Map.Entry prop = (Map.Entry) props.next();
            String key = new StringBuffer().append("enforcementpoint.").append(prop.getKey()).toString();
            Object value = prop.getValue();

            if (LOG.isDebugEnabled()) {
                LOG.debug(new StringBuffer().append("provide property <")
                                            .append(key)
                                            .append("> = <")
                                            .append(value)
                                            .append(">")
                                            .toString());
            }

            // The map value itself is stored under the plain key as well as being expanded below.
            properties.put(key, value);
            
            if (value instanceof Map) {

                Iterator entries = ((Map)value).entrySet().iterator();

                while (entries.hasNext()) {
                    
                    Map.Entry entry = (Map.Entry) entries.next();
                    
                    String subKey = new StringBuffer().append(key).append(".").append(entry.getKey()).toString();
                    Object subValue = entry.getValue();
                    
                    if (LOG.isDebugEnabled()) {
                        LOG.debug(new StringBuffer().append("provide property <")
                                                    .append(subKey)
                                                    .append("> = <")
                                                    .append(subValue)
                                                    .append(">")
                                                    .toString());
                    }
                    
                    properties.put(subKey, subValue);
                    
                }                
            }
        }

        return properties;
    }

    /**
     * Returns null once the locator is destroyed, so callers treat a released locator like an
     * empty cache.
     */
    private AssembledEnforcementPoint getAssembledEnforcementPoint(String id) {
        synchronized (m_instanceLock) {
            return m_destroyed ? null : (AssembledEnforcementPoint) m_assembledEnforcementPoints.get(id);
        }
    }

    /**
     * Replaces the cached point for an id and releases the replaced one; passing null only removes
     * and releases.
     */
    private void setAssembledEnforcementPoint(String id,
            AssembledEnforcementPoint assembledEnforcementPoint) {

        AssembledEnforcementPoint old = null;
        
        // The old instance is removed under the lock but released outside it. The new one is
        // stored only while the locator is not destroyed, else released.
        synchronized (m_instanceLock) {
            old = (AssembledEnforcementPoint) m_assembledEnforcementPoints.remove(id);
        }
        
        if (old != null) {
            old.getCreationContext().release();
        }
        
        if (assembledEnforcementPoint != null) {
            synchronized (m_instanceLock) {
                if (!m_destroyed) {
                    m_assembledEnforcementPoints.put(id, assembledEnforcementPoint);
                } else {
                    assembledEnforcementPoint.getCreationContext().release();
                }
            }
        }

    }

}
