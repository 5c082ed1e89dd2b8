/*
 * Holds one transaction row as strings and passes it between Android components as a Parcelable.
 * The three constructors with arguments suit different list sources and set different subsets of
 * the fields. All three set date, outlet, point, amount, trxName and method; beyond these, one
 * also sets trxType, and another sets status and expireDate. Receipt and image fields are filled
 * only by setters or a parcel read. The Parcel constructor and writeToParcel copy all 18 fields in
 * one shared order.
 */
package com.ixbevan.lms.mobile.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Transaction implements Parcelable {
    /**
     * All fields are Strings, including point and amount, so formatting and arithmetic are left to
     * callers.
     */
    private String date, outlet, point, amount;
    private String memberId, salesId, receiptId, processDate, receiptDate, status, reason;
    private String imageUrl1, imageUrl2, imageUrl3, trxName, method, trxType, expireDate;

    /**
     * Six-argument form. Because every parameter is a String, the argument count alone decides
     * which constructor runs.
     */
    public Transaction(String trx_date, String trx_outlet, String trx_point, String trx_amount, String trx_trx_name, String trx_method) {
        this.date = trx_date;
        this.outlet = trx_outlet;
        this.point = trx_point;
        this.amount = trx_amount;
        this.trxName = trx_trx_name;
        this.method = trx_method;
    }

    /**
     * Seven-argument form, and the transaction type comes third, before point. For example, new
     * Transaction(d, o, t, p, a, n, m) stores t in trxType and p in point, whereas the
     * six-argument form expects point in that third position.
     */
    public Transaction(String acq_date, String acq_outlet, String acq_trx_type, String acq_point, String acq_amount,
                       String acq_trx_name, String acq_method) {
        this.date = acq_date;
        this.outlet = acq_outlet;
        this.point = acq_point;
        this.amount = acq_amount;
        this.trxType = acq_trx_type;
        this.trxName = acq_trx_name;
        this.method = acq_method;
    }

    /**
     * Eight-argument form that also records status and expireDate; trxType stays null.
     */
    public Transaction(String poi_date, String poi_outlet, String poi_point, String poi_amount, String poi_trx_name, String poi_method, String poi_status, String poi_expire_date) {
        this.date = poi_date;
        this.outlet = poi_outlet;
        this.point = poi_point;
        this.amount = poi_amount;
        this.trxName = poi_trx_name;
        this.method = poi_method;
        this.status = poi_status;
        this.expireDate = poi_expire_date;
    }

    /**
     * Empty constructor for callers that fill every field through setters.
     */
    public Transaction() {
    }

    /**
     * Reads the 18 strings in the same order writeToParcel writes them; any change to one list
     * must be made to the other, or later fields pick up the wrong values.
     */
    protected Transaction(Parcel in) {
        date = in.readString();
        outlet = in.readString();
        point = in.readString();
        amount = in.readString();
        memberId = in.readString();
        salesId = in.readString();
        receiptId = in.readString();
        processDate = in.readString();
        receiptDate = in.readString();
        status = in.readString();
        reason = in.readString();
        imageUrl1 = in.readString();
        imageUrl2 = in.readString();
        imageUrl3 = in.readString();
        trxName = in.readString();
        method = in.readString();
        trxType = in.readString();
        expireDate = in.readString();
    }

    /**
     * Write order: core values, then receipt and process details, then the three image URLs, then
     * name, method, type and expiry.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(date);
        dest.writeString(outlet);
        dest.writeString(point);
        dest.writeString(amount);
        dest.writeString(memberId);
        dest.writeString(salesId);
        dest.writeString(receiptId);
        dest.writeString(processDate);
        dest.writeString(receiptDate);
        dest.writeString(status);
        dest.writeString(reason);
        dest.writeString(imageUrl1);
        dest.writeString(imageUrl2);
        dest.writeString(imageUrl3);
        dest.writeString(trxName);
        dest.writeString(method);
        dest.writeString(trxType);
        dest.writeString(expireDate);
    }

    /**
     * Returns 0 because only strings are written and no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcel calls this to recreate a Transaction from the shared field order, and to create typed
     * arrays when unparcelling a list.
     */
    public static final Creator<Transaction> CREATOR = new Creator<Transaction>() {
        @Override
        public Transaction createFromParcel(Parcel in) {
            return new Transaction(in);
        }

        @Override
        public Transaction[] newArray(int size) {
            return new Transaction[size];
        }
    };

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getOutlet() {
        return outlet;
    }

    public void setOutlet(String outlet) {
        this.outlet = outlet;
    }

    public String getPoint() {
        return point;
    }

    public void setPoint(String point) {
        this.point = point;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public String getSalesId() {
        return salesId;
    }

    public void setSalesId(String salesId) {
        this.salesId = salesId;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public void setReceiptId(String receiptId) {
        this.receiptId = receiptId;
    }

    public String getProcessDate() {
        return processDate;
    }

    public void setProcessDate(String processDate) {
        this.processDate = processDate;
    }

    public String getReceiptDate() {
        return receiptDate;
    }

    public void setReceiptDate(String receiptDate) {
        this.receiptDate = receiptDate;
    }

    public String getImageUrl1() {
        return imageUrl1;
    }

    public void setImageUrl1(String imageUrl1) {
        this.imageUrl1 = imageUrl1;
    }

    public String getImageUrl2() {
        return imageUrl2;
    }

    public void setImageUrl2(String imageUrl2) {
        this.imageUrl2 = imageUrl2;
    }

    public String getImageUrl3() {
        return imageUrl3;
    }

    public void setImageUrl3(String imageUrl3) {
        this.imageUrl3 = imageUrl3;
    }

    public String getTrxName() {
        return trxName;
    }

    public void setTrxName(String trxName) {
        this.trxName = trxName;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getTrxType() {
        return trxType;
    }

    public void setTrxType(String trxType) {
        this.trxType = trxType;
    }

    public String getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(String expireDate) {
        this.expireDate = expireDate;
    }
}
