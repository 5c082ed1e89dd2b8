package com.ixbevan.lms.mobile.model;

/**
 * A country of the additional-info form. The spinner shows toString, the form sends the short name.
 */
public class Country {
    private String shortName, name;

    /**
     * Module 50 reply (AdditionalInfoActivity, AdditionalFieldsFragment), one country a row:
     * 0 shortName (e.g. "MYS", which switches the state field to the list), 1 name.
     */
    public Country(String shortName, String name) {
        this.shortName = shortName;
        this.name = name;
    }

    public String getShortName() {
        return shortName;
    }

    @Override
    public String toString() {
        return name;
    }
}
