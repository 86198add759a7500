/*
 * Plain holder for a status record, with its ID, a status type code, a start time and a keep time,
 * and no logic beyond getters and setters.
 */
package com.brivitor.earthquakewarning.domain;

public class StatusItem {
    /**
     * id and startTime are boxed Long, so they stay null until set, while statusType and keepTime
     * default to 0.
     */
    private Long id;
    private int statusType;
    private Long startTime;
    private int keepTime;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setStatusType(int statusType) {
        this.statusType = statusType;
    }

    public int getStatusType() {
        return statusType;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    public Long getStartTime() {
        return startTime;
    }

    public void setKeepTime(int keepTime) {
        this.keepTime = keepTime;
    }

    public int getKeepTime() {
        return keepTime;
    }
}
