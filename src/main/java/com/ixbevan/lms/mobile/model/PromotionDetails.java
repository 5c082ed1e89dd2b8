package com.ixbevan.lms.mobile.model;

/**
 * One promotion as PromotionDetailsActivity shows it.
 */
public class PromotionDetails {
    private String companyCode, title, description, imageUrl, outletName, from, to;

    /**
     * Module 14 reply (PromotionDetailsActivity), values[0], at least 13 fields: 0 promotionID,
     * 1 companyCode, 2 title, 3 description, 4 imageUrl, 5 outletName (shown before "(participating
     * outlets)"), 6 from, 7 to (dates; to "" means no end), 8-11 not read, 12 the outlets as
     * "code^name" joined by "%" (read by the screen itself). Fields 0 and 8-11 are not kept.
     */
    public PromotionDetails(String promotionID, String companyCode, String title,
                            String description, String imageUrl, String outletName, String from,
                            String to, String s8, String s9, String s10, String s11) {
        this.companyCode = companyCode;
        this.title = title;
        this.description = description;
        this.imageUrl = imageUrl;
        this.outletName = outletName;
        this.from = from;
        this.to = to;
    }

    public String getCompanyCode() {
        return companyCode;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getOutletName() {
        return outletName;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }
}
