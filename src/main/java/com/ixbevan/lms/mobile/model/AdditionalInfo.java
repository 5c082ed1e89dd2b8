package com.ixbevan.lms.mobile.model;

/**
 * A card's additional member info: for each item a "true"/"false" flag (shown and asked or not)
 * and the stored value.
 */
public class AdditionalInfo {
    private String requiredIC, requiredAddress, requiredState, requiredCountry, requiredGender;
    private String requiredRace, requiredDesignation, requiredMaritalStatus;
    private String IC, address, state, country, gender, race, designation, maritalStatus;

    /**
     * Module 45 reply (AdditionalInfoActivity), values[0]: 0-7 the required flags, 8-15 the values,
     * both in the order IC, address, state, country, gender, race, designation, marital status (the
     * order of the module 46 request). Values: country short name, gender "M"/"F", state, race and
     * designation as the lookup lists name them.
     */
    public AdditionalInfo(String requiredIC, String requiredAddress, String requiredState,
                          String requiredCountry, String requiredGender, String requiredRace,
                          String requiredDesignation, String requiredMaritalStatus, String IC,
                          String address, String state, String country, String gender, String race,
                          String designation, String maritalStatus) {
        this.requiredIC = requiredIC;
        this.requiredAddress = requiredAddress;
        this.requiredState = requiredState;
        this.requiredCountry = requiredCountry;
        this.requiredGender = requiredGender;
        this.requiredRace = requiredRace;
        this.requiredDesignation = requiredDesignation;
        this.requiredMaritalStatus = requiredMaritalStatus;
        this.IC = IC;
        this.address = address;
        this.state = state;
        this.country = country;
        this.gender = gender;
        this.race = race;
        this.designation = designation;
        this.maritalStatus = maritalStatus;
    }

    public String getRequiredIC() {
        return requiredIC;
    }

    public String getIC() {
        return IC;
    }

    public String getRequiredAddress() {
        return requiredAddress;
    }

    public String getAddress() {
        return address;
    }

    public String getRequiredState() {
        return requiredState;
    }

    public String getState() {
        return state;
    }

    public String getRequiredCountry() {
        return requiredCountry;
    }

    public String getCountry() {
        return country;
    }

    public String getRequiredGender() {
        return requiredGender;
    }

    public String getGender() {
        return gender;
    }

    public String getRequiredRace() {
        return requiredRace;
    }

    public String getRace() {
        return race;
    }

    public String getRequiredDesignation() {
        return requiredDesignation;
    }

    public String getDesignation() {
        return designation;
    }

    public String getRequiredMaritalStatus() {
        return requiredMaritalStatus;
    }

    public String getMaritalStatus() {
        return maritalStatus;
    }
}
