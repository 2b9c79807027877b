/*
 * Orders EnforcementPoint objects by a list of bean properties, comparing each pair's values as
 * strings read through BeanUtils and moving to the next property only on a tie.
 */
package org.n52.security.service.enforcement.mgmt;

import java.util.Comparator;

import org.apache.commons.beanutils.BeanUtils;

/**
 * Simple Comparator for internal use, that allows sorting of enforcement points by multiple properties.
 */
public class EnforcementPointPropertyComparator implements Comparator {

    private String[] m_sortByProperties;
    private boolean[] m_sortByDirections;

    public EnforcementPointPropertyComparator(String[] sortByProperties, boolean[] sortDirection) {
        this.m_sortByProperties = (sortByProperties == null ? new String[] {} : sortByProperties);
        this.m_sortByDirections = (sortDirection == null ? new boolean[] {} : sortDirection);
    }

    public int compare(Object o1, Object o2) {
        EnforcementPoint ep1 = (EnforcementPoint) o1;
        EnforcementPoint ep2 = (EnforcementPoint) o2;

        if (ep1 == ep2) {
            return 0;
        }
        for (int i = 0; i < m_sortByProperties.length; i++) {
            String propertyName = m_sortByProperties[i];
            try {
                String val1 = BeanUtils.getProperty(ep1, propertyName);
                String val2 = BeanUtils.getProperty(ep2, propertyName);
                if (val1 == val2) {
                    continue;
                }
                // Values compare as strings, so "10" sorts before "9"; a null value sorts after
                // any non-null one when ascending.
                int result = (val1 == null ? 1 : (val2 == null ? -1 : val1.compareTo(val2)));
                if (result == 0) {
                    continue;
                }

                // Directions pair with properties by index; a missing entry means ascending, false
                // flips the result.
                return (i >= m_sortByDirections.length || m_sortByDirections[i] ? result : -result);

            } catch(Exception ex) {
                // Any lookup failure, such as an unknown property name, surfaces as
                // IllegalStateException naming the property.
                throw new IllegalStateException("could not sort by property <" + propertyName + ">");
            }
        }
        // With no sort properties, every pair compares equal.
        return 0;
    }
}
