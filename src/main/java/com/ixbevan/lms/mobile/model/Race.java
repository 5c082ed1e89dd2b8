package com.ixbevan.lms.mobile.model;

/**
 * A race of the additional-info form. The capitalized name is shown, sent, and matched against the
 * stored race.
 */
public class Race {
    private String capitalizedName;

    /**
     * Module 47 reply (AdditionalInfoActivity, AdditionalFieldsFragment), one race a row:
     * 0 raceID (not kept), 1 capitalizedName ("-" marks a placeholder the form refuses).
     */
    public Race(String raceID, String capitalizedName) {
        this.capitalizedName = capitalizedName;
    }

    public String getCapitalizedName() {
        return capitalizedName;
    }

    @Override
    public String toString() {
        return capitalizedName;
    }
}
