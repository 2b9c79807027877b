/*
 * Holds the shared filtering and validation logic for services that manage enforcement points.
 * Each count, exists and listing variant turns its arguments into parallel arrays of property
 * names and values and passes them to one general method per operation. accept matches a point
 * against such arrays by reading bean properties. validate checks a point's id and endpoint, then
 * checks its module and authentication schemes against the configured name sets.
 */
package org.n52.security.service.enforcement.mgmt;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.beanutils.BeanUtilsBean;
import org.apache.log4j.Logger;

public abstract class AbstractEnforcementPointManagementService implements EnforcementPointManagementService {

    private static final Logger LOG
            = Logger.getLogger(AbstractEnforcementPointManagementService.class);

    /**
     * Allowed authentication scheme names that validate checks against, kept in insertion order;
     * it is replaced wholesale by the setter, never changed in place.
     */
    protected Set m_authenticationSchemeNames = new LinkedHashSet();

    /**
     * Allowed module names that validate checks a point's module against; like the scheme set, it
     * is only ever replaced whole.
     */
    protected Set m_moduleNames = new LinkedHashSet();

    /** Creates a new instance of AbstractEnforcementPointManagementService */
    public AbstractEnforcementPointManagementService() {
        super();
    }
    
    /**
     * Returns a fresh copy, so changes made by a caller never reach the stored set.
     */
    public Set getAuthenticationSchemeNames() {
        return new LinkedHashSet(m_authenticationSchemeNames);
    } // end of getAuthenticationSchemeNames
    
    public Set getModuleNames() {
        return new LinkedHashSet(m_moduleNames);
    } // end of getModuleNames
    
    /**
     * A null argument becomes an empty set, after which validate rejects any point that lists at
     * least one scheme.
     */
    public void setAuthenticationSchemeNames(Set authenticationSchemeNames) {
        m_authenticationSchemeNames = (authenticationSchemeNames != null)
            ? new LinkedHashSet(authenticationSchemeNames)
            : new LinkedHashSet();
    } // end of setAuthenticationSchemeNames(Set)
    
    /**
     * A null argument gives an empty set, so validate then rejects every module name.
     */
    public void setModuleNames(Set moduleNames) {
        m_moduleNames = moduleNames != null
            ? new LinkedHashSet(moduleNames)
            : new LinkedHashSet();
    } // end of setModuleNames(Set)
    
    public int countEnforcementPoints() {
        // Empty arrays mean no filter, and accept treats an empty name array as matching every
        // point.
        return countEnforcementPointsWithProperties(new String[0], new Object[0]);
    } // end of countEnforcementPoints

    public int countEnforcementPointsWithProperty(String propertyName, Object value) {
        // A null or empty name drops the filter entirely, and the value is then ignored.
        if (propertyName == null || propertyName.length() == 0)
            return countEnforcementPointsWithProperties(new String[0], new Object[0]);
        else
            return countEnforcementPointsWithProperties(new String[] {propertyName}, new Object[] {value});
    } // end of countEnforcementPointsWithProperty(String,Object)

    public boolean existsEnforcementPoint(String enforcementPointId) {
        // Looks the point up by its "id" bean property, so equality follows accept's null-aware
        // comparison.
        return existsEnforcementPointWithProperty("id", enforcementPointId);
    } // end of existsEnforcementPoint(String)

    public boolean existsEnforcementPointWithProperties(String[] propertyNames, Object[] values) {
        // Null arrays are swapped for empty ones before counting; the result is true when at least
        // one point is counted.
        return countEnforcementPointsWithProperties(
                propertyNames == null ? new String[0] : propertyNames,
                values == null ? new Object[0] : values) > 0;
    } // end of existsEnforcementPointWithProperties(String[],Object[])

    public boolean existsEnforcementPointWithProperty(String propertyName, Object value) {
        if (propertyName == null || propertyName.length() == 0)
            return existsEnforcementPointWithProperties(new String[0], new Object[0]);
        else
            return existsEnforcementPointWithProperties(new String[] {propertyName}, new Object[] {value});
    } // end of existsEnforcementPointWithProperty(String,Object)
    
    public Iterator /* EnforcementPoint */ getEnforcementPointsWithProperty(String propertyName, Object value, int first, int max, String[] propertyNames, boolean[] ascending) {
     // A non-empty name and its value are wrapped into one-element arrays; paging and sort
     // arguments pass through unchanged.
     if (propertyName == null || propertyName.length() == 0)
         return getEnforcementPointsWithProperties(new String[0], new Object[0], first, max, propertyNames, ascending);
     else
         return getEnforcementPointsWithProperties(new String[] {propertyName}, new Object[] {value}, first, max, propertyNames, ascending);
    } // end of getEnforcementPointsWithProperty(String,Object,int,int,String[],boolean[])

    public Iterator /* EnforcementPoint */ getEnforcementPoints(int first, int max, String[] propertyNames, boolean[] ascending) {
     return getEnforcementPointsWithProperties(new String[0], new Object[0], first, max, propertyNames, ascending);
    } // end of getEnforcementPoints(int,int,String[],boolean[])
    
    /**
     * Returns true only if every named property equals the value at the same index; values is read
     * by index alongside propertyNames.
     */
    protected boolean accept(EnforcementPoint enforcementPoint, String[] propertyNames, Object[] values) {
        if (propertyNames == null || propertyNames.length == 0)
            return true;
      
     for (int i=0; i<propertyNames.length; i++) {
         try {
             // Reads the property by name through the shared BeanUtils instance, so nested or
             // indexed property expressions accepted by PropertyUtils also work here.
             Object val = BeanUtilsBean.getInstance().getPropertyUtils().getProperty(enforcementPoint, propertyNames[i]);
             
             // Two values match if they are the same reference, which covers both being null, or
             // if they are equal by equals; for example, a value "a" matches a property holding a
             // separate "a" string.
             if (!(values[i] == val
                   || (values[i] != null && values[i].equals(val)))) {
                 return false;
             }
         } catch (Exception x) {
             // Any failure while reading a property is logged and the point is rejected instead of
             // throwing, so one bad property name excludes every point.
             LOG.warn(new StringBuffer().append("can't access property <")
                                        .append(propertyNames[i])
                                        .append(">: ").append(x).toString(), x);

             return false;
         }
     }
     
     return true;
    } // end of accept(enforcementPoint,String[],Object[])
    
    protected void validate(EnforcementPoint enforcementPoint) {
        // Checks run in a fixed order: id, endpoint, module, then each scheme. The first failure
        // throws IllegalArgumentException, and the message includes the point's string form.
        if (enforcementPoint.getId() == null || enforcementPoint.getId().length() == 0)
            throw new IllegalArgumentException(new StringBuffer().append("a enforcement point must have an id: ")
                                                                 .append(enforcementPoint).toString());
      
        if (enforcementPoint.getEndpoint() == null || enforcementPoint.getEndpoint().length() == 0)
            throw new IllegalArgumentException(new StringBuffer().append("a enforcement point must have an endpoint: ")
                                                                 .append(enforcementPoint).toString());
      
        Set allowed;

        // The module is checked against a copy of the configured set.
        if (!getModuleNames().contains(enforcementPoint.getModule()))
            throw new IllegalArgumentException(new StringBuffer()
                                                   .append("the enforcement point has an invalid module name <")
                                                   .append(enforcementPoint.getModule())
                                                   .append(">: ")
                                                   .append(enforcementPoint)
                                                   .toString());

        // The copy is taken once so the loop below checks all names against the same set.
        allowed = getAuthenticationSchemeNames();

        // A point with no authentication schemes passes this check. Each element is cast to
        // String, so any other element type fails with ClassCastException.
        for (Iterator it = enforcementPoint.getAuthenticationSchemes().iterator(); it.hasNext();) {
            String name = (String) it.next();

            if (!allowed.contains(name))
                throw new IllegalArgumentException(new StringBuffer()
                                                       .append("the enforcement point has an invalid authentication scheme name <")
                                                       .append(name)
                                                       .append(">: ")
                                                       .append(enforcementPoint)
                                                       .toString());
        }
    } // end of validate(EnforcementPoint)
}
