/*
 * Carries a category id and name between screens only through a Parcel, since the parcel
 * constructor is its sole constructor.
 */
package com.ixbevan.lms.mobile.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A promotion category of the old category screens, which receive it only as a Parcelable.
 */
public class PromotionCategory implements Parcelable {
    private String id, name;

    /**
     * Reads fields in the order writeToParcel writes them; a new field must take the same position
     * in both.
     */
    protected PromotionCategory(Parcel in) {
        id = in.readString();
        name = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this field by the name CREATOR to rebuild instances.
     */
    public static final Creator<PromotionCategory> CREATOR = new Creator<PromotionCategory>() {
        @Override
        public PromotionCategory createFromParcel(Parcel in) {
            return new PromotionCategory(in);
        }

        @Override
        public PromotionCategory[] newArray(int size) {
            return new PromotionCategory[size];
        }
    };

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
