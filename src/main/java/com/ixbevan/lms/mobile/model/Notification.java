package com.ixbevan.lms.mobile.model;

import com.orm.SugarRecord;

/**
 * A message of the notification inbox, stored by Sugar ORM until the member clears it. readStatus
 * moves it from the new list to the earlier one.
 */
public class Notification extends SugarRecord {
    private String notificationTitle, notificationDesc, notificationType, notificationValue;
    private String companyName, notificationSentDate;
    private boolean readStatus;

    /**
     * Sugar ORM creates records through a no-argument constructor when it loads rows.
     */
    public Notification() {
    }

    /**
     * Module 23 reply (NotificationActivity), one notification a row: 0 notificationID (not kept),
     * 1 title, 2 desc, 3 type (Promotion, Message, Reminder, Voucher, CardRequest, CardReplacement,
     * Catalogue, CampaignReward, ReferralReward, Reservation), 4 value ("%"-joined parts by type),
     * 5 companyName, 6 sentDate (a date-time, sorted as text). readStatus is false.
     */
    public Notification(String notificationID, String notificationTitle, String notificationDesc,
                        String notificationType, String notificationValue, String companyName,
                        String notificationSentDate, boolean readStatus) {
        this.notificationTitle = notificationTitle;
        this.notificationDesc = notificationDesc;
        this.notificationType = notificationType;
        this.notificationValue = notificationValue;
        this.companyName = companyName;
        this.notificationSentDate = notificationSentDate;
        this.readStatus = readStatus;
    }

    public String getNotificationTitle() {
        return notificationTitle;
    }

    public String getNotificationDesc() {
        return notificationDesc;
    }

    public String getNotificationType() {
        return notificationType;
    }

    public String getNotificationValue() {
        return notificationValue;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getNotificationSentDate() {
        return notificationSentDate;
    }

    public boolean getReadStatus() {
        return readStatus;
    }

    public void setReadStatus(boolean readStatus) {
        this.readStatus = readStatus;
    }
}
