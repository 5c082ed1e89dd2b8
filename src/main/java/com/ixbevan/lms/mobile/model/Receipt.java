package com.ixbevan.lms.mobile.model;

/**
 * The result of a receipt upload, as the success popup shows it. QueryService fills it from the
 * receipt API's receiptData.
 */
public class Receipt {
    private String salesId, totalFinalAmount;

    public String getSalesId() {
        return salesId;
    }

    public void setSalesId(String salesId) {
        this.salesId = salesId;
    }

    public String getTotalFinalAmount() {
        return totalFinalAmount;
    }

    public void setTotalFinalAmount(String totalFinalAmount) {
        this.totalFinalAmount = totalFinalAmount;
    }
}
