/*
 * Holds one voucher's catalogue or member-owned details as strings and passes it between Android
 * components as a Parcelable. Four constructors with arguments serve different sources. They are
 * told apart only by argument count (9, 10, 11 and 12), since every parameter is a String, and
 * each fills a different subset of the fields. Some fill point and discount data with a last
 * redeem date; others fill quantity, a member voucher ID and a status or swipe indicator. Getters
 * and setters expose each field.
 */
package com.ixbevan.lms.mobile.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Voucher implements Parcelable {
    private String voucherID, voucherName, category, descr, tnc, quantity, discountPoint;
    private String pointRequired, redeemLastDate, validity, picture, voucherMemberID, voucherStatus;
    private String swipeIndicator, voucherType, remainSecond;
    private String ecommerceLink;

    /**
     * Nine-argument form. The redeem date is the 4th argument and validity the 8th, the reverse of
     * the 12-argument form, so check positions when switching between the two.
     */
    public Voucher(String id, String name, String desc, String redeemDate, String pointRequired, String fixed, String image, String validity, String terms) {
        this.voucherID = id;
        this.voucherName = name;
        this.descr = desc;
        this.validity = validity;
        this.pointRequired = pointRequired;
        // The argument named fixed is stored as discountPoint and read back through
        // getDiscountPoint.
        this.discountPoint = fixed;
        this.picture = image;
        this.redeemLastDate = redeemDate;
        this.tnc = terms;
    }

    /**
     * Eleven-argument form for a member-held voucher; it sets quantity, voucherMemberID,
     * swipeIndicator and remainSecond, and leaves discountPoint and redeemLastDate null.
     */
    public Voucher(String id, String name, String desc, String terms, String quantity,
                   String point, String validity, String image, String memberID,
                   String swipeIndicator, String remainSecond) {
        this.voucherID = id;
        this.voucherName = name;
        this.descr = desc;
        this.tnc = terms;
        this.quantity = quantity;
        this.pointRequired = point;
        this.validity = validity;
        this.picture = image;
        this.voucherMemberID = memberID;
        this.swipeIndicator = swipeIndicator;
        this.remainSecond = remainSecond;
    }

    // The last argument is accepted but not stored
    public Voucher(String id, String name, String desc, String validity,
                   String point, String discount, String image, String redeem_date, String terms,
                   String tag, String link, String extra) {
        // Twelve-argument form: validity comes 4th and redeem_date 8th. The tag argument is stored
        // as voucherType and link as ecommerceLink.
        this.voucherID = id;
        this.voucherName = name;
        this.descr = desc;
        this.validity = validity;
        this.pointRequired = point;
        this.discountPoint = discount;
        this.picture = image;
        this.redeemLastDate = redeem_date;
        this.tnc = terms;
        this.voucherType = tag;
        this.ecommerceLink = link;
    }

    /**
     * Ten-argument form; it matches the eleven-argument form up to memberID, then takes a status,
     * stored in voucherStatus, instead of a swipe indicator and remaining seconds.
     */
    public Voucher(String id, String name, String desc, String terms, String quantity, String point,
                   String validity, String image, String memberID, String status) {

        this.voucherID = id;
        this.voucherName = name;
        this.descr = desc;
        this.tnc = terms;
        this.quantity = quantity;
        this.pointRequired = point;
        this.validity = validity;
        this.picture = image;
        this.voucherMemberID = memberID;
        this.voucherStatus = status;
    }

    /**
     * Reads 15 strings in the exact order writeToParcel writes them; the two lists must change
     * together or values land in the wrong fields.
     */
    protected Voucher(Parcel in) {
        voucherID = in.readString();
        voucherName = in.readString();
        category = in.readString();
        descr = in.readString();
        tnc = in.readString();
        quantity = in.readString();
        pointRequired = in.readString();
        discountPoint = in.readString();
        redeemLastDate = in.readString();
        validity = in.readString();
        picture = in.readString();
        voucherMemberID = in.readString();
        voucherStatus = in.readString();
        swipeIndicator = in.readString();
        voucherType = in.readString();
    }

    /**
     * Writes fields in the order the Parcel constructor reads them, starting with ID, name and
     * category and ending with voucherType.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(voucherID);
        dest.writeString(voucherName);
        dest.writeString(category);
        dest.writeString(descr);
        dest.writeString(tnc);
        dest.writeString(quantity);
        dest.writeString(pointRequired);
        dest.writeString(discountPoint);
        dest.writeString(redeemLastDate);
        dest.writeString(validity);
        dest.writeString(picture);
        dest.writeString(voucherMemberID);
        dest.writeString(voucherStatus);
        dest.writeString(swipeIndicator);
        dest.writeString(voucherType);
    }

    /**
     * Returns 0 because only strings are written and no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcel uses this to rebuild a Voucher through the protected Parcel constructor, and to
     * allocate typed arrays for voucher lists.
     */
    public static final Creator<Voucher> CREATOR = new Creator<Voucher>() {
        @Override
        public Voucher createFromParcel(Parcel in) {
            return new Voucher(in);
        }

        @Override
        public Voucher[] newArray(int size) {
            return new Voucher[size];
        }
    };

    /**
     * Empty constructor for callers that set every field through setters.
     */
    public Voucher(){
    }

    public String getVoucherMemberID() {
        return voucherMemberID;
    }

    public void setVoucherMemberID(String voucherMemberID) {
        this.voucherMemberID = voucherMemberID;
    }

    public String getVoucherID() {
        return voucherID;
    }

    public void setVoucherID(String voucherID) {
        this.voucherID = voucherID;
    }

    public String getVoucherName() {
        return voucherName;
    }

    public void setVoucherName(String voucherName) {
        this.voucherName = voucherName;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getDescr() {
        return descr;
    }

    public void setDescr(String descr) {
        this.descr = descr;
    }

    public String getPointRequired() {
        return pointRequired;
    }

    public void setPointRequired(String pointRequired) {
        this.pointRequired = pointRequired;
    }

    public String getDiscountPoint() {
        return discountPoint;
    }

    public void setDiscountPoint(String discountPoint) {
        this.discountPoint = discountPoint;
    }

    public String getRedeemLastDate() {
        return redeemLastDate;
    }

    public void setRedeemLastDate(String redeemLastDate) {
        this.redeemLastDate = redeemLastDate;
    }

    public String getValidity() {
        return validity;
    }

    public void setValidity(String validity) {
        this.validity = validity;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getTnc() {
        return tnc;
    }

    public void setTnc(String tnc) {
        this.tnc = tnc;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public String getVoucherStatus() {
        return voucherStatus;
    }

    public void setVoucherStatus(String voucherStatus) {
        this.voucherStatus = voucherStatus;
    }

    /**
     * remainSecond is kept as text; callers that count down with it must parse it themselves.
     */
    public String getRemainSecond() {
        return remainSecond;
    }

    public void setRemainSecond(String remainSecond) {
        this.remainSecond = remainSecond;
    }

    public String getSwipeIndicator() {
        return swipeIndicator;
    }

    public void setSwipeIndicator(String swipeIndicator) {
        this.swipeIndicator = swipeIndicator;
    }

    public String getVoucherType() {
        return voucherType;
    }

    public void setVoucherType(String voucherType) {
        this.voucherType = voucherType;
    }

    public String getEcommerceLink() { return ecommerceLink; }

    public void setEcommerceLink(String ecommerceLink) { this.ecommerceLink = ecommerceLink; }
}
