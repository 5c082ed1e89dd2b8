package com.ixbevan.lms.mobile.model;

import com.orm.SugarRecord;

/**
 * A merchant of the merchants tab. Stored by Sugar ORM; the deep link finds it by the CLIENT
 * column, which the client field names.
 */
public class Merchant extends SugarRecord {
    private String client, companyName, logoUrl;

    /**
     * Sugar ORM creates records through a no-argument constructor when it loads rows.
     */
    public Merchant() {
    }

    /**
     * Module 35 reply (MerchantCardFragment), groupValues 0 new, 1 popular, 2 all: each group is
     * merchants joined by "|" with a trailing "|", each merchant 0 client, 1 companyName,
     * 2 logoUrl, joined by "`".
     */
    public Merchant(String client, String companyName, String logoUrl) {
        this.client = client;
        this.companyName = companyName;
        this.logoUrl = logoUrl;
    }

    public String getClient() {
        return client;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getLogoUrl() {
        return logoUrl;
    }
}
