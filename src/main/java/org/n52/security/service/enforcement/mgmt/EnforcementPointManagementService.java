package org.n52.security.service.enforcement.mgmt;

import java.util.Iterator;

/**
 * Keeps the enforcement points.
 */
public interface EnforcementPointManagementService {

    /**
     * @return a new enforcement point with the given id, not yet stored
     */
    EnforcementPoint createEnforcementPoint(String id);

    /**
     * Validates and stores the enforcement point.
     */
    void saveEnforcementPoint(EnforcementPoint enforcementPoint);

    /**
     * @return the stored enforcement point, or null
     */
    EnforcementPoint getEnforcementPointById(String id);

    void deleteEnforcementPointById(String id);

    boolean existsEnforcementPoint(String enforcementPointId);

    int countEnforcementPoints();

    int countEnforcementPointsWithProperty(String propertyName, Object value);

    int countEnforcementPointsWithProperties(String[] propertyNames, Object[] values);

    /**
     * @param first the index of the first point to give, from 0; -1 if not given
     * @param max the most points to give; -1 if not given
     */
    Iterator getEnforcementPoints(int first, int max, String[] sortProperties, boolean[] ascending);

    Iterator getEnforcementPointsWithProperty(String propertyName, Object value, int first, int max, String[] sortProperties, boolean[] ascending);

    Iterator getEnforcementPointsWithProperties(String[] propertyNames, Object[] values, int first, int max, String[] sortProperties, boolean[] ascending);
}
