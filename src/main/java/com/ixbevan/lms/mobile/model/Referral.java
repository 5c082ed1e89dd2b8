/*
 * Bean with plain getters and setters and no logic: nothing here is derived or checked, so which
 * fields hold values depends wholly on the caller. A field never set stays null, or 0 for the two
 * counts, and no setter rejects null or an empty list.
 */
package com.ixbevan.lms.mobile.model;

import java.util.ArrayList;

/**
 * A card type's referral programme as the referral screens gather it from the module 55 reply:
 * the member's code, the points and vouchers for referrer and referee, and the bonus tier. One
 * instance also serves as a single "voucher xqty" line of BenefitsReferralFragment.
 */
public class Referral {
    /**
     * The point values are held as text, so any sum or comparison needs the caller to parse them
     * first; a non-numeric value is stored as given.
     */
    private String referralCode, refereePoint, referrerPoint, referrerLastPoint;
    private String referralVoucherAndQuantity;
    /**
     * An unset count and a real zero both read as 0, so a caller cannot tell them apart here.
     */
    private int referrerCurrentInvitedNumber, referralTotalNumber;
    /**
     * The list setters keep the reference they are given rather than a copy, so later changes to
     * that list show through the getters.
     */
    private ArrayList<String> refereeRewardVoucher, referrerRewardVoucher, referrerBonusTierVoucher;

    public String getReferralCode() {
        return referralCode;
    }

    public void setReferralCode(String referralCode) {
        this.referralCode = referralCode;
    }

    public String getRefereePoint() {
        return refereePoint;
    }

    public void setRefereePoint(String refereePoint) {
        this.refereePoint = refereePoint;
    }

    public String getReferrerPoint() {
        return referrerPoint;
    }

    public void setReferrerPoint(String referrerPoint) {
        this.referrerPoint = referrerPoint;
    }

    public String getReferrerLastPoint() {
        return referrerLastPoint;
    }

    public void setReferrerLastPoint(String referrerLastPoint) {
        this.referrerLastPoint = referrerLastPoint;
    }

    public String getReferralVoucherAndQuantity() {
        return referralVoucherAndQuantity;
    }

    public void setReferralVoucherAndQuantity(String referralVoucherAndQuantity) {
        this.referralVoucherAndQuantity = referralVoucherAndQuantity;
    }

    public int getReferrerCurrentInvitedNumber() {
        return referrerCurrentInvitedNumber;
    }

    public void setReferrerCurrentInvitedNumber(int referrerCurrentInvitedNumber) {
        this.referrerCurrentInvitedNumber = referrerCurrentInvitedNumber;
    }

    public int getReferralTotalNumber() {
        return referralTotalNumber;
    }

    public void setReferralTotalNumber(int referralTotalNumber) {
        this.referralTotalNumber = referralTotalNumber;
    }

    public ArrayList<String> getRefereeRewardVoucher() {
        return refereeRewardVoucher;
    }

    public void setRefereeRewardVoucher(ArrayList<String> refereeRewardVoucher) {
        this.refereeRewardVoucher = refereeRewardVoucher;
    }

    public ArrayList<String> getReferrerRewardVoucher() {
        return referrerRewardVoucher;
    }

    public void setReferrerRewardVoucher(ArrayList<String> referrerRewardVoucher) {
        this.referrerRewardVoucher = referrerRewardVoucher;
    }

    public ArrayList<String> getReferrerBonusTierVoucher() {
        return referrerBonusTierVoucher;
    }

    /**
     * Like the other two list setters, this one accepts null, and the getter then returns null.
     */
    public void setReferrerBonusTierVoucher(ArrayList<String> referrerBonusTierVoucher) {
        this.referrerBonusTierVoucher = referrerBonusTierVoucher;
    }
}
