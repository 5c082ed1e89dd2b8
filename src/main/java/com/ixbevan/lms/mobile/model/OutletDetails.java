package com.ixbevan.lms.mobile.model;

/**
 * One outlet's contact and location. The screen trims every text without a null check, so they
 * start as "".
 */
public class OutletDetails {
    private String companyName = "", telNo = "", faxNo = "", address1 = "", postcode = "";
    private String state = "", country = "", email = "", url = "";
    private double latitude, longitude;

    public OutletDetails() {
    }

    /**
     * Module 9 reply (OutletDetailsActivity), values[0], exactly 11 fields: 0 companyName, 1 telNo,
     * 2 faxNo, 3 address1, 4 postcode, 5 state, 6 country, 7 email, 8 url, 9 latitude,
     * 10 longitude. The caller passes "" as address2 (not kept) after address1, and the
     * coordinates parsed (0.0 when not numbers).
     */
    public OutletDetails(String companyName, String telNo, String faxNo, String address1,
                         String address2, String postcode, String state, String country,
                         String email, String url, double latitude, double longitude) {
        this.companyName = companyName;
        this.telNo = telNo;
        this.faxNo = faxNo;
        this.address1 = address1;
        this.postcode = postcode;
        this.state = state;
        this.country = country;
        this.email = email;
        this.url = url;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getTelNo() {
        return telNo;
    }

    public String getFaxNo() {
        return faxNo;
    }

    public String getAddress1() {
        return address1;
    }

    public String getPostcode() {
        return postcode;
    }

    public String getState() {
        return state;
    }

    public String getCountry() {
        return country;
    }

    public String getEmail() {
        return email;
    }

    public String getUrl() {
        return url;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
