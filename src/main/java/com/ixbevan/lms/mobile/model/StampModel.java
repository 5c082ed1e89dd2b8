/*
 * Plain data holder for one stamp in a collection card: its identity, images, text, dates, point
 * progress and an integer status. The object has no logic; callers fill it through setters and
 * read it through getters.
 */
package com.ixbevan.lms.mobile.model;

public class StampModel {
    private String stampId, stampImage, stampChop, stampName;
    private String stampDescription, stampCollectedDate, stampExpiryDate, stampStartDate;
    private String stampCurrentPoint, stampTotalPoint;
    /**
     * stampStatus is a primitive int, so it reads 0 when never set, while every String field reads
     * null.
     */
    private int stampStatus;

    public String getStampId() {
        return stampId;
    }

    public int getStampStatus() {
        return stampStatus;
    }


    public String getStampImage() {
        return stampImage;
    }

    public String getStampChop() {
        return stampChop;
    }

    public String getStampName() {
        return stampName;
    }

    public String getStampDescription() {
        return stampDescription;
    }

    public String getStampExpiryDate() {
        return stampExpiryDate;
    }

    public String getStampCurrentPoint() {
        return stampCurrentPoint;
    }

    public String getStampTotalPoint() {
        return stampTotalPoint;
    }

    public String getStampStartDate() {
        return stampStartDate;
    }

    public String getStampCollectedDate() { return stampCollectedDate; }

    public void setStampId(String stampId) {
        this.stampId = stampId;
    }

    public void setStampStatus(int stampStatus) {
        this.stampStatus = stampStatus;
    }

    public void setStampImage(String stampImage) {
        this.stampImage = stampImage;
    }

    public void setStampChop(String stampChop) {
        this.stampChop = stampChop;
    }

    public void setStampName(String stampName) {
        this.stampName = stampName;
    }

    public void setStampDescription(String stampDescription) {
        this.stampDescription = stampDescription;
    }

    public void setStampExpiryDate(String stampExpiryDate) {
        this.stampExpiryDate = stampExpiryDate;
    }

    /**
     * This setter's name differs from the field it writes: setStampCollectPoint stores
     * stampCurrentPoint, which getStampCurrentPoint returns.
     */
    public void setStampCollectPoint(String stampCurrentPoint) {
        this.stampCurrentPoint = stampCurrentPoint;
    }

    /**
     * Likewise, setStampFinalPoint stores stampTotalPoint, which getStampTotalPoint returns.
     */
    public void setStampFinalPoint(String stampTotalPoint) {
        this.stampTotalPoint = stampTotalPoint;
    }

    public void setStampStartDate(String stampStartDate) {
        this.stampStartDate = stampStartDate;
    }

    public void setStampCollectedDate(String stampCollectedDate) { this.stampCollectedDate = stampCollectedDate; }

}
