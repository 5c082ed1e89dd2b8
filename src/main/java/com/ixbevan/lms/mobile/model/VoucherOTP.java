package com.ixbevan.lms.mobile.model;

/**
 * A voucher's one-time code for the QR shown to the cashier.
 */
public class VoucherOTP {
    private String voucherOTPID, voucherMemberID, token, cardNo, transDate;

    /**
     * Module 28 reply (VoucherDetailsActivity), values[0], exactly 8 fields: 0 voucherOTPID,
     * 1 voucherMemberID, 2 token, 3 cardNo, 4-6 not read, 7 transDate. The caller passes fields
     * 0-3 and 7; the QR text is these five joined by "`".
     */
    public VoucherOTP(String voucherOTPID, String voucherMemberID, String token, String cardNo,
                      String transDate) {
        this.voucherOTPID = voucherOTPID;
        this.voucherMemberID = voucherMemberID;
        this.token = token;
        this.cardNo = cardNo;
        this.transDate = transDate;
    }

    public String getVoucherOTPID() {
        return voucherOTPID;
    }

    public String getVoucherMemberID() {
        return voucherMemberID;
    }

    public String getToken() {
        return token;
    }

    public String getCardNo() {
        return cardNo;
    }

    public String getTransDate() {
        return transDate;
    }
}
