package com.ixbevan.lms.mobile.model;

/**
 * The member's profile as EditProfileActivity shows it. Only the four values it reads are kept.
 */
public class MemberDetails {
    private String fullname, email, mobile, birthDate;

    public MemberDetails() {
    }

    /**
     * Module 40 reply (EditProfileActivity), values[0]: 0 fullname, 1 email, 2 memberID (not kept),
     * 3 mobile (digits with country code, no "+"), 4 birth-date-editable flag, 5 birthDate
     * (yyyy-MM-dd), 6 login source. The caller passes field 2 first, fields 0, 1, 3 and 5 at
     * positions 9, 10, 12 and 14, and "" everywhere else; the blank slots are not kept.
     */
    public MemberDetails(String memberID, String s1, String s2, String s3, String s4, String s5,
                         String s6, String s7, String s8, String fullname, String email, String s11,
                         String mobile, String s13, String birthDate) {
        this.fullname = fullname;
        this.email = email;
        this.mobile = mobile;
        this.birthDate = birthDate;
    }

    public String getFullname() {
        return fullname;
    }

    public String getEmail() {
        return email;
    }

    public String getMobile() {
        return mobile;
    }

    public String getBirthDate() {
        return birthDate;
    }
}
