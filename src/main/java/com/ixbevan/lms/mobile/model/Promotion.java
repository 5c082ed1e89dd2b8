package com.ixbevan.lms.mobile.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A promotion of a list or of the welcome dialog. Its id opens PromotionDetailsActivity.
 */
public class Promotion implements Parcelable {
    private String id, title, description, imageURL, companyName, validDate, logoUrl;

    public Promotion() {
    }

    /**
     * Module 65 reply (HomeFragment), one highlight a row, exactly 6 fields: 0 id, 1 title,
     * 2 companyName, 3 validDate (shown as sent), 4 imageURL, 5 logoUrl.
     */
    public Promotion(String id, String title, String companyName, String validDate, String imageURL,
                     String logoUrl) {
        this.id = id;
        this.title = title;
        this.companyName = companyName;
        this.validDate = validDate;
        this.imageURL = imageURL;
        this.logoUrl = logoUrl;
    }

    /**
     * Module 25 reply (PromotionPagerActivity), one promotion a row, exactly 7 fields: 0 id,
     * 1 title, 2 description, 3 imageURL, 4 companyName, 5 validDate, 6 category ("01"-"09" or
     * "99", which picks the tab; not kept). The lists show title, description and image.
     */
    public Promotion(String id, String title, String description, String imageURL,
                     String companyName, String validDate, String category) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.imageURL = imageURL;
        this.companyName = companyName;
        this.validDate = validDate;
    }

    protected Promotion(Parcel in) {
        id = in.readString();
        title = in.readString();
        description = in.readString();
        imageURL = in.readString();
        companyName = in.readString();
        validDate = in.readString();
        logoUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(imageURL);
        dest.writeString(companyName);
        dest.writeString(validDate);
        dest.writeString(logoUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Promotion> CREATOR = new Creator<Promotion>() {
        @Override
        public Promotion createFromParcel(Parcel in) {
            return new Promotion(in);
        }

        @Override
        public Promotion[] newArray(int size) {
            return new Promotion[size];
        }
    };

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImageURL() {
        return imageURL;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getValidDate() {
        return validDate;
    }

    public String getLogoUrl() {
        return logoUrl;
    }
}
