/*
 * Holds one batch of expiring points as a plain bean with no logic: each field keeps its default,
 * a null date and zero points and days, until its setter runs.
 */
package com.ixbevan.lms.mobile.model;

/**
 * One batch of points due to expire, filled from the POINT_EXPIRED_LIST REST reply
 * (PointExpiringBottomSheet).
 */
public class PointExpiredModel {
    private String expiringDate;
    /**
     * Both counts are plain ints, so an unset value reads as 0.
     */
    private int expiringPoint, expiringDays;

    public String getExpiringDate() {
        return expiringDate;
    }

    public void setExpiringDate(String expiringDate) {
        this.expiringDate = expiringDate;
    }

    public int getExpiringPoint() {
        return expiringPoint;
    }

    public void setExpiringPoint(int expiringPoint) {
        this.expiringPoint = expiringPoint;
    }

    public int getExpiringDays() {
        return expiringDays;
    }

    public void setExpiringDays(int expiringDays) {
        this.expiringDays = expiringDays;
    }
}
