package com.ixbevan.lms.mobile.model;

/**
 * A gender choice built by the screens ("M"/"F" with a label). The spinner shows the label, the
 * form sends the short name.
 */
public class Gender {
    private String shortName, name;

    public Gender(String shortName, String name) {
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
