/*
 * Plain holder for an alert's event ID, its source, whether a threshold was reached, the magnitude
 * and intensity thresholds, and the report numbers of its subitems, with no logic beyond getters
 * and setters.
 */
package com.brivitor.earthquakewarning.domain;

import java.util.HashSet;
import java.util.Set;

public class MockAlertItem {
    /**
     * Boxed, so the no-argument constructor leaves it null until setEventID is called.
     */
    private Long eventID;
    private int source;
    private boolean reachThreshold;
    private float magnitudeThreshold;
    private float intensityThreshold;
    /**
     * A Set, so adding a report number twice keeps a single entry. It starts empty.
     */
    private Set<Integer> subitemReportNumbers = new HashSet<>();

    public MockAlertItem(){}

    public MockAlertItem(long eventID){
        this.eventID = eventID;
    }

    public Long getEventID() {
        return eventID;
    }

    public void setEventID(Long eventID) {
        this.eventID = eventID;
    }

    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public boolean isReachThreshold() {
        return reachThreshold;
    }

    public void setReachThreshold(boolean reachThreshold) {
        this.reachThreshold = reachThreshold;
    }

    public float getMagnitudeThreshold() {
        return magnitudeThreshold;
    }

    public void setMagnitudeThreshold(float magnitudeThreshold) {
        this.magnitudeThreshold = magnitudeThreshold;
    }

    public float getIntensityThreshold() {
        return intensityThreshold;
    }

    public void setIntensityThreshold(float intensityThreshold) {
        this.intensityThreshold = intensityThreshold;
    }

    public Set<Integer> getSubitemReportNumbers() {
        return subitemReportNumbers;
    }

    /**
     * Stores the given set itself, so later changes the caller makes to it show through
     * getSubitemReportNumbers.
     */
    public void setSubitemReportNumbers(Set<Integer> subitemReportNumbers) {
        this.subitemReportNumbers = subitemReportNumbers;
    }
}
