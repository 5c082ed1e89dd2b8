package com.ixbevan.lms.mobile.model;

/**
 * A reservation occasion. The spinner shows toString, the name.
 */
public class Occasion {
    private String occasionID, occasionName, maxPax, remarks;

    /**
     * The "-1" placeholder that ReservationPage2Fragment puts first.
     */
    public Occasion(String occasionID, String occasionName) {
        this(occasionID, occasionName, null, null);
    }

    /**
     * Module 72 reply (ReservationPage2Fragment), one occasion a row: 0 occasionID, 1 occasionName,
     * 2 maxPax (integer text), 3 not read, 4 remarks. The caller passes fields 0, 1, 2 and 4.
     */
    public Occasion(String occasionID, String occasionName, String maxPax, String remarks) {
        this.occasionID = occasionID;
        this.occasionName = occasionName;
        this.maxPax = maxPax;
        this.remarks = remarks;
    }

    public String getOccasionID() {
        return occasionID;
    }

    public String getOccasionName() {
        return occasionName;
    }

    public String getMaxPax() {
        return maxPax;
    }

    public String getRemarks() {
        return remarks;
    }

    @Override
    public String toString() {
        return occasionName;
    }
}
