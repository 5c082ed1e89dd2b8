package com.ixbevan.lms.mobile.model;

/**
 * An occupation of the additional-info form. toString is both shown and sent, and the stored
 * designation is matched against it.
 */
public class Occupation {
    private String name;

    /**
     * Module 48 reply (AdditionalInfoActivity, AdditionalFieldsFragment), one occupation a row:
     * 0 occupationID (not kept), 1 name. AdditionalInfoActivity adds a blank ("", "") entry.
     */
    public Occupation(String occupationID, String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
