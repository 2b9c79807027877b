/*
 * Stores enforcement points in an insertion-ordered map keyed by id, with every public method
 * synchronized on the service. Each point is validated and then copied before it is stored, and
 * each point handed out is a fresh copy, so changing a saved or returned point does not reach the
 * store until it is saved again. Queries keep only points accepted by the property filter, sort
 * them with the property comparator, then cut out the requested page.
 */
package org.n52.security.service.enforcement.mgmt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * Keeps the enforcement points in memory. What it stores and gives out are copies.
 */
public class InMemoryEnforcementPointManagementService extends AbstractEnforcementPointManagementService {

    /**
     * Saving an id already stored replaces its point but keeps its original position in the order.
     */
    private Map m_enforcementPoints = new LinkedHashMap();

    public EnforcementPoint createEnforcementPoint(String id) {
        // The new point is not stored until it is saved.
        EnforcementPoint enforcementPoint = new EnforcementPoint();
        enforcementPoint.setId(id);
        return enforcementPoint;
    }

    public synchronized void saveEnforcementPoint(EnforcementPoint enforcementPoint) {
        // Validation comes before the copy is put into the store.
        validate(enforcementPoint);
        m_enforcementPoints.put(enforcementPoint.getId(), copy(enforcementPoint));
    }

    public synchronized EnforcementPoint getEnforcementPointById(String id) {
        EnforcementPoint enforcementPoint = (EnforcementPoint) m_enforcementPoints.get(id);
        return enforcementPoint == null ? null : copy(enforcementPoint);
    }

    public synchronized void deleteEnforcementPointById(String id) {
        // An unknown id changes nothing.
        m_enforcementPoints.remove(id);
    }

    public synchronized int countEnforcementPointsWithProperties(String[] propertyNames, Object[] values) {
        int count = 0;
        for (Iterator it = m_enforcementPoints.values().iterator(); it.hasNext();) {
            if (accept((EnforcementPoint) it.next(), propertyNames, values)) {
                count++;
            }
        }
        return count;
    }

    public synchronized Iterator getEnforcementPointsWithProperties(String[] propertyNames, Object[] values, int first, int max, String[] sortProperties, boolean[] ascending) {
        List result = new ArrayList();
        for (Iterator it = m_enforcementPoints.values().iterator(); it.hasNext();) {
            EnforcementPoint enforcementPoint = (EnforcementPoint) it.next();
            if (accept(enforcementPoint, propertyNames, values)) {
                result.add(copy(enforcementPoint));
            }
        }
        // a stable sort: points that tie on every sort property keep the order of the store
        Collections.sort(result, new EnforcementPointPropertyComparator(sortProperties, ascending));
        // With 5 matches, first 3 and max 4, from is 3 and to min(5, 7) = 5, giving 2 points;
        // first 9 gives from 5 and an empty page; a negative max gives everything from first on.
        int from = first < 0 ? 0 : Math.min(first, result.size());
        int to = max < 0 ? result.size() : Math.min(result.size(), from + max);
        // The page is copied into a list of its own, so the iterator does not depend on the sorted
        // list.
        return new ArrayList(result.subList(from, to)).iterator();
    }

    private EnforcementPoint copy(EnforcementPoint enforcementPoint) {
        EnforcementPoint copy = new EnforcementPoint();
        try {
            // copyProperties copies each property by reference, so the list and map are replaced
            // below; otherwise a copy would share them with the stored point.
            PropertyUtils.copyProperties(copy, enforcementPoint);
        } catch (Exception e) {
            throw new IllegalStateException(new StringBuffer().append("can't copy enforcement point <")
                                                              .append(enforcementPoint.getId())
                                                              .append(">: ").append(e).toString(), e);
        }
        // A null list or map stays null in the copy; the elements inside new collections are still
        // the same objects.
        if (enforcementPoint.getAuthenticationSchemes() != null) {
            copy.setAuthenticationSchemes(new ArrayList(enforcementPoint.getAuthenticationSchemes()));
        }
        if (enforcementPoint.getProperties() != null) {
            copy.setProperties(new HashMap(enforcementPoint.getProperties()));
        }
        return copy;
    }
}
