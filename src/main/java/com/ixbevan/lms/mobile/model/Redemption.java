package com.ixbevan.lms.mobile.model;

/**
 * A point redemption's answer. RedeemPointFragment builds it and reads nothing back: the QR code it
 * shows holds the raw reply row, so no field is kept.
 */
public class Redemption {

    /**
     * Module 11 reply (RedeemPointFragment), values[0], exactly 3 fields: 0 redemptionID, 1 token,
     * 2 transDate. The QR text is that row with "`amount`redeemType" appended.
     */
    public Redemption(String redemptionID, String token, String transDate) {
    }
}
