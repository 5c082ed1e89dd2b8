package com.ixbevan.lms.mobile.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.orm.SugarRecord;

/**
 * A request to join a card, stored by Sugar ORM (replaced by each module 42 reply) and handed to
 * the tabs as a Parcelable. The tabs query the REQUEST_STATUS column, which requestStatus names.
 */
public class Request extends SugarRecord implements Parcelable {
    private String requestID, cardType, cardName, requestTime, requestStatus, processDate;

    /**
     * Sugar ORM creates records through a no-argument constructor when it loads rows.
     */
    public Request() {
    }

    /**
     * Module 42 reply (AddCardRequestActivity), one request a row: 0 requestID, 1 cardType,
     * 2 cardName, 3 requestTime, 4 requestStatus ("P" pending, "A" approved, "R" rejected),
     * 5 processDate ("" until processed). Both times are date-times the tabs sort as text.
     */
    public Request(String requestID, String cardType, String cardName, String requestTime,
                   String requestStatus, String processDate) {
        this.requestID = requestID;
        this.cardType = cardType;
        this.cardName = cardName;
        this.requestTime = requestTime;
        this.requestStatus = requestStatus;
        this.processDate = processDate;
    }

    protected Request(Parcel in) {
        requestID = in.readString();
        cardType = in.readString();
        cardName = in.readString();
        requestTime = in.readString();
        requestStatus = in.readString();
        processDate = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(requestID);
        dest.writeString(cardType);
        dest.writeString(cardName);
        dest.writeString(requestTime);
        dest.writeString(requestStatus);
        dest.writeString(processDate);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Request> CREATOR = new Creator<Request>() {
        @Override
        public Request createFromParcel(Parcel in) {
            return new Request(in);
        }

        @Override
        public Request[] newArray(int size) {
            return new Request[size];
        }
    };

    public String getRequestID() {
        return requestID;
    }

    public String getCardType() {
        return cardType;
    }

    public String getCardName() {
        return cardName;
    }

    public String getRequestTime() {
        return requestTime;
    }

    public String getRequestStatus() {
        return requestStatus;
    }

    public String getProcessDate() {
        return processDate;
    }
}
