package com.ixbevan.lms.mobile.model;

/**
 * A card type whose referral prompt has been shown; HomeFragment keeps a list of them in
 * ApplicationClass.
 */
public class ReferralByCardType {
    private String cardType;

    public ReferralByCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getCardType() {
        return cardType;
    }
}
