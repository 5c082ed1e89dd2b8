package com.ixbevan.lms.mobile.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.orm.SugarRecord;

/**
 * A member's card (Sugar record, replaced by each module 5 reply) or a card type offered to join
 * (module 6). Sugar names the columns after the fields (cardNo is CARD_NO, clientCode is
 * CLIENT_CODE), and the screens query by those names. Every value is kept as text.
 */
public class Card extends SugarRecord implements Parcelable {

    private String cardNo, cardName, cardTypeId, clientCode, companyName, imageUrl, cardStatus;
    private String memberName, enableReceipt, cardBase, owner, redeemType, referral;
    private String additionalInfoIndicator, reservationIndicator;
    private String benefitsDesc, benefitsImg, termsCondition, authorize, ownedCard, availability;
    private String requiredIC, requiredAddress, requiredState, requiredCountry, requiredGender;
    private String requiredRace, requiredDesignation, requiredMaritalStatus;

    /**
     * Sugar ORM creates records through a no-argument constructor when it loads rows.
     */
    public Card() {
    }

    /**
     * Module 44 (MainActivity), values[1..], one card a row, the first 15 fields of a module 5
     * row: 0 cardNo, 1 cardName, 2 cardTypeId, 3 clientCode, 4 companyName, 5 imageUrl,
     * 6 cardStatus, 7 memberName, 8 enableReceipt, 9 cardBase, 10 owner, 11 redeemType,
     * 12 referral, 13 additionalInfoIndicator, 14 reservationIndicator. The screens test
     * cardStatus for "Active"/"Expired"/"Blocked", cardBase "0" points and cash, "1" points,
     * "2" cash, owner "0" (no redeem), redeemType "0"/"1"/"2", and enableReceipt and the flags for
     * "true" ("True" for reservations).
     */
    public Card(String cardNo, String cardName, String cardTypeId, String clientCode,
                String companyName, String imageUrl, String cardStatus, String memberName,
                String enableReceipt, String cardBase, String owner, String redeemType,
                String referral, String additionalInfoIndicator, String reservationIndicator) {
        this.cardNo = cardNo;
        this.cardName = cardName;
        this.cardTypeId = cardTypeId;
        this.clientCode = clientCode;
        this.companyName = companyName;
        this.imageUrl = imageUrl;
        this.cardStatus = cardStatus;
        this.memberName = memberName;
        this.enableReceipt = enableReceipt;
        this.cardBase = cardBase;
        this.owner = owner;
        this.redeemType = redeemType;
        this.referral = referral;
        this.additionalInfoIndicator = additionalInfoIndicator;
        this.reservationIndicator = reservationIndicator;
    }

    /**
     * Module 5 (HomeFragment), one owned card a row: fields 0-14 as in the 15-argument form.
     * Fields 15-19 are accepted but not stored, as no screen reads them.
     */
    public Card(String cardNo, String cardName, String cardTypeId, String clientCode,
                String companyName, String imageUrl, String cardStatus, String memberName,
                String enableReceipt, String cardBase, String owner, String redeemType,
                String referral, String additionalInfoIndicator, String reservationIndicator,
                String extra15, String extra16, String extra17, String extra18, String extra19) {
        this(cardNo, cardName, cardTypeId, clientCode, companyName, imageUrl, cardStatus,
                memberName, enableReceipt, cardBase, owner, redeemType, referral,
                additionalInfoIndicator, reservationIndicator);
    }

    /**
     * Module 6 (AddCardActivity), one card type a row, in the order of the module 21 row that
     * MerchantCardFragment reads: 0 companyName, 1 cardTypeId, 2 cardName, 3 clientCode,
     * 4 imageUrl, 5 benefitsDesc, 6 benefitsImg, 7 referral, 8-15 required flags (IC, Address,
     * State, Country, Gender, Race, Designation, MaritalStatus), 16 termsCondition, 17 authorize,
     * 18 ownedCard, 19 availability, 20 cardNo. Field 21 is accepted but not stored. ownedCard
     * "true" blocks a join, availability "false" leads to the HQ contact, authorize "true" means
     * the join awaits approval.
     */
    public Card(String companyName, String cardTypeId, String cardName, String clientCode,
                String imageUrl, String benefitsDesc, String benefitsImg, String referral,
                String requiredIC, String requiredAddress, String requiredState,
                String requiredCountry, String requiredGender, String requiredRace,
                String requiredDesignation, String requiredMaritalStatus, String termsCondition,
                String authorize, String ownedCard, String availability, String cardNo,
                String extra21) {
        this.companyName = companyName;
        this.cardTypeId = cardTypeId;
        this.cardName = cardName;
        this.clientCode = clientCode;
        this.imageUrl = imageUrl;
        this.benefitsDesc = benefitsDesc;
        this.benefitsImg = benefitsImg;
        this.referral = referral;
        this.requiredIC = requiredIC;
        this.requiredAddress = requiredAddress;
        this.requiredState = requiredState;
        this.requiredCountry = requiredCountry;
        this.requiredGender = requiredGender;
        this.requiredRace = requiredRace;
        this.requiredDesignation = requiredDesignation;
        this.requiredMaritalStatus = requiredMaritalStatus;
        this.termsCondition = termsCondition;
        this.authorize = authorize;
        this.ownedCard = ownedCard;
        this.availability = availability;
        this.cardNo = cardNo;
    }

    /**
     * Reads in the order writeToParcel writes. The Sugar id is not carried.
     */
    protected Card(Parcel in) {
        cardNo = in.readString();
        cardName = in.readString();
        cardTypeId = in.readString();
        clientCode = in.readString();
        companyName = in.readString();
        imageUrl = in.readString();
        cardStatus = in.readString();
        memberName = in.readString();
        enableReceipt = in.readString();
        cardBase = in.readString();
        owner = in.readString();
        redeemType = in.readString();
        referral = in.readString();
        additionalInfoIndicator = in.readString();
        reservationIndicator = in.readString();
        benefitsDesc = in.readString();
        benefitsImg = in.readString();
        termsCondition = in.readString();
        authorize = in.readString();
        ownedCard = in.readString();
        availability = in.readString();
        requiredIC = in.readString();
        requiredAddress = in.readString();
        requiredState = in.readString();
        requiredCountry = in.readString();
        requiredGender = in.readString();
        requiredRace = in.readString();
        requiredDesignation = in.readString();
        requiredMaritalStatus = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(cardNo);
        dest.writeString(cardName);
        dest.writeString(cardTypeId);
        dest.writeString(clientCode);
        dest.writeString(companyName);
        dest.writeString(imageUrl);
        dest.writeString(cardStatus);
        dest.writeString(memberName);
        dest.writeString(enableReceipt);
        dest.writeString(cardBase);
        dest.writeString(owner);
        dest.writeString(redeemType);
        dest.writeString(referral);
        dest.writeString(additionalInfoIndicator);
        dest.writeString(reservationIndicator);
        dest.writeString(benefitsDesc);
        dest.writeString(benefitsImg);
        dest.writeString(termsCondition);
        dest.writeString(authorize);
        dest.writeString(ownedCard);
        dest.writeString(availability);
        dest.writeString(requiredIC);
        dest.writeString(requiredAddress);
        dest.writeString(requiredState);
        dest.writeString(requiredCountry);
        dest.writeString(requiredGender);
        dest.writeString(requiredRace);
        dest.writeString(requiredDesignation);
        dest.writeString(requiredMaritalStatus);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Card> CREATOR = new Creator<Card>() {
        @Override
        public Card createFromParcel(Parcel in) {
            return new Card(in);
        }

        @Override
        public Card[] newArray(int size) {
            return new Card[size];
        }
    };

    public String getCardNo() {
        return cardNo;
    }

    public String getCardName() {
        return cardName;
    }

    public void setCardName(String cardName) {
        this.cardName = cardName;
    }

    public String getCardTypeId() {
        return cardTypeId;
    }

    public void setCardTypeId(String cardTypeId) {
        this.cardTypeId = cardTypeId;
    }

    public String getClientCode() {
        return clientCode;
    }

    public void setClientCode(String clientCode) {
        this.clientCode = clientCode;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getCardStatus() {
        return cardStatus;
    }

    public String getMemberName() {
        return memberName;
    }

    public String getEnableReceipt() {
        return enableReceipt;
    }

    public String getCardBase() {
        return cardBase;
    }

    public String getOwner() {
        return owner;
    }

    public String getRedeemType() {
        return redeemType;
    }

    public String getReferral() {
        return referral;
    }

    public void setReferral(String referral) {
        this.referral = referral;
    }

    public String getAdditionalInfoIndicator() {
        return additionalInfoIndicator;
    }

    public String getReservationIndicator() {
        return reservationIndicator;
    }

    public String getBenefitsDesc() {
        return benefitsDesc;
    }

    public void setBenefitsDesc(String benefitsDesc) {
        this.benefitsDesc = benefitsDesc;
    }

    public String getBenefitsImg() {
        return benefitsImg;
    }

    public void setBenefitsImg(String benefitsImg) {
        this.benefitsImg = benefitsImg;
    }

    public String getTermsCondition() {
        return termsCondition;
    }

    public String getAuthorize() {
        return authorize;
    }

    public String getOwnedCard() {
        return ownedCard;
    }

    public String getAvailability() {
        return availability;
    }

    public String getRequiredIC() {
        return requiredIC;
    }

    public String getRequiredAddress() {
        return requiredAddress;
    }

    public String getRequiredState() {
        return requiredState;
    }

    public String getRequiredCountry() {
        return requiredCountry;
    }

    public String getRequiredGender() {
        return requiredGender;
    }

    public String getRequiredRace() {
        return requiredRace;
    }

    public String getRequiredDesignation() {
        return requiredDesignation;
    }

    public String getRequiredMaritalStatus() {
        return requiredMaritalStatus;
    }
}
