package com.ixbevan.lms.mobile.model;

/**
 * The signed-in member's credentials, sent at the head of almost every request. The GUID comes
 * from the log-in reply; the name and mobile number are filled later from module 44.
 */
public class UserProfile {
    private String emailMobileSocialId, password, GUID, profileName, mobileNo, userName;

    public UserProfile() {
    }

    /**
     * Module 1 (LoginActivity, SignUpActivity) and module 62 (LoginOTPActivity) reply, values[0]:
     * 0 emailMobileSocialId, 1 password, 2 GUID. The callers pass "" as profileName.
     */
    public UserProfile(String emailMobileSocialId, String password, String GUID,
                       String profileName) {
        this.emailMobileSocialId = emailMobileSocialId;
        this.password = password;
        this.GUID = GUID;
        this.profileName = profileName;
    }

    public String getEmailMobileSocialId() {
        return emailMobileSocialId;
    }

    public void setEmailMobileSocialId(String emailMobileSocialId) {
        this.emailMobileSocialId = emailMobileSocialId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getGUID() {
        return GUID;
    }

    public void setGUID(String GUID) {
        this.GUID = GUID;
    }

    public String getProfileName() {
        return profileName;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    public String getMobileNo() {
        return mobileNo;
    }

    public void setMobileNo(String mobileNo) {
        this.mobileNo = mobileNo;
    }

    /**
     * Nothing sets this; MainActivity falls back to it when the login id is blank.
     */
    public String getUserName() {
        return userName;
    }
}
