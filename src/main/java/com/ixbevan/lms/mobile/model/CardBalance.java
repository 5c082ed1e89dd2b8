package com.ixbevan.lms.mobile.model;

/**
 * A card's balance, all as text.
 */
public class CardBalance {
    private String point, amount, cash, expiryDate;

    /**
     * Module 10 reply (HistoryActivity, RedeemActivity, NotificationActivity), one row: field 0 is
     * not read, 1 point, 2 amount (the points' value), 3 cash, 4 expiryDate ("" for none).
     * The callers pass fields 1-4 in this order.
     */
    public CardBalance(String point, String amount, String cash, String expiryDate) {
        this.point = point;
        this.amount = amount;
        this.cash = cash;
        this.expiryDate = expiryDate;
    }

    public String getPoint() {
        return point;
    }

    public String getAmount() {
        return amount;
    }

    public String getCash() {
        return cash;
    }

    public String getExpiryDate() {
        return expiryDate;
    }
}
