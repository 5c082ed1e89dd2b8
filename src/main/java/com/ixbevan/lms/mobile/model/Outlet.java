package com.ixbevan.lms.mobile.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A merchant outlet: for the outlet list (code and name) or for reservations (merchant id, name,
 * day rule and activity). The reservation spinner shows toString, the name.
 */
public class Outlet implements Parcelable {
    private String outletCode, outletName, outletMerchantId, outletDayRule, isMerchantActive;

    /**
     * Module 8 reply (HomeFragment, CardAdapterNew, CardAdapter), one outlet a row: 0 outletCode,
     * 1 outletName. Module 14 (PromotionDetailsActivity) gives the same pair as "code^name".
     */
    public Outlet(String outletCode, String outletName) {
        this.outletCode = outletCode;
        this.outletName = outletName;
    }

    /**
     * Module 73 reply (ReservationPage1Fragment), one outlet a row: 0 outletMerchantId (the mid the
     * reservation requests send), 1 outletName, 2 merchantId (not kept), 3 outletDayRule (seven
     * "0"/"1", Monday first), 4 isMerchantActive ("True"/"False"). The placeholder has id "-1".
     */
    public Outlet(String outletMerchantId, String outletName, String merchantId,
                  String outletDayRule, String isMerchantActive) {
        this.outletMerchantId = outletMerchantId;
        this.outletName = outletName;
        this.outletDayRule = outletDayRule;
        this.isMerchantActive = isMerchantActive;
    }

    protected Outlet(Parcel in) {
        outletCode = in.readString();
        outletName = in.readString();
        outletMerchantId = in.readString();
        outletDayRule = in.readString();
        isMerchantActive = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(outletCode);
        dest.writeString(outletName);
        dest.writeString(outletMerchantId);
        dest.writeString(outletDayRule);
        dest.writeString(isMerchantActive);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Outlet> CREATOR = new Creator<Outlet>() {
        @Override
        public Outlet createFromParcel(Parcel in) {
            return new Outlet(in);
        }

        @Override
        public Outlet[] newArray(int size) {
            return new Outlet[size];
        }
    };

    public String getOutletCode() {
        return outletCode;
    }

    public String getOutletName() {
        return outletName;
    }

    public String getOutletMerchantId() {
        return outletMerchantId;
    }

    public String getOutletDayRule() {
        return outletDayRule;
    }

    public String getIsMerchantActive() {
        return isMerchantActive;
    }

    @Override
    public String toString() {
        return outletName;
    }
}
