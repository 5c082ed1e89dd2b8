package com.ixbevan.lms.mobile.model;

/**
 * A state of the additional-info form. toString is both shown and sent, and the stored state is
 * matched against it.
 */
public class State {
    private String name;

    /**
     * Module 49 reply (AdditionalInfoActivity, AdditionalFieldsFragment), one state a row:
     * 0 stateID (not kept), 1 name. AdditionalInfoActivity adds a blank ("", "") entry.
     */
    public State(String stateID, String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
