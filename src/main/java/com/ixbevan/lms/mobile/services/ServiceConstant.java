/*
 * Holds shared string constants: request parameter keys, web service operation names that carry
 * version suffixes, relative REST paths and local storage names. Interface fields are implicitly
 * public, static and final, so callers use them as ServiceConstant.NAME or inherit them
 * unqualified by implementing the interface. Several keys come in spellings that differ only in
 * case or prefix. String keys match case-sensitively, so each spelling is a distinct key.
 */
package com.ixbevan.lms.mobile.services;

public interface ServiceConstant {

    /**
     * Go by the value, not the constant name, when matching a key, because names and values do not
     * share one casing rule: TIMESTAMP maps to "TIMESTAMP" while TOKEN maps to "token".
     */
    String TOKEN = "token";
    String TIMESTAMP = "TIMESTAMP";
    String PLATFORM_VERSION = "PlatformVersion ";
    String LATITUDE = "latitude";
    String LONGITUDE = "longitude";
    String RADIUS = "rodius";
    /**
     * Values that begin with "api/" are relative resource paths with no leading slash or host,
     * unlike the ACTION_ values, which are bare operation names. The two kinds are mixed through
     * this list, so check a value's form before reusing one constant in place of another.
     */
    String GET_STAMP_CAMPAIGN_LIST = "api/Campaign/GetStampCampaignList";
    String GIFT_ID = "giftId";
    String MEMBER_CARD_FR_ENROLL = "api/Member/MemberCardFREnroll";
    String MEMBER_CARD_FR_ENROLL_STATUS_GET = "api/Member/MemberCardFREnrollStatusGet";
    String NEW_PIN = "newPIN";
    String OLD_PIN = "oldPIN";
    /**
     * Each ACTION_ value puts its version suffix, such as _v3 or a trailing digit, in the string
     * itself, while the constant name carries none. Changing a value here therefore moves every
     * caller to the new operation name at once.
     */
    String ACTION_DELETE_ACCOUNT = "DeleteAccount_v3";
    String ID = "id";
    String SCAN_CHECK_IN_CAMPAIGN = "api/Campaign/ScanCheckInCampaign";
    String SITE_KEY = "siteKey";
    String GET_STAMP_CAMPAIGN_DETAIL = "api/Campaign/GetStampCampaignDetail";
    String UPLOAD_NEW_RECEIPT_V2 = "api/ReceiptUpload/UploadNewReceiptV2";
    String MERCHANT = "merchant";
    String AMOUNT = "amount";
    String SALES_DATE = "salesDate";
    String BRANCH_CODE = "branchCode";
    String CHILD_NO = "childNo";
    String REMARK = "remark";
    String IMAGE_1 = "image1";
    String IMAGE_2 = "image2";
    String IMAGE_3 = "image3";
    String ACTION_GET_GIFT_LIST_BY_CARD_NO= "GetGiftListByCardNo_v2";
    String ACTION_GET_SINGLE_GIFT_DETAILS= "GetSingleGiftDetails";

    /**
     * These keys use lowercase snake_case, unlike the camelCase request keys around them; a key is
     * matched only in its exact written form.
     */
    String ENCRYPTED_DATA_KEY = "encrypted_data";
    String ENCRYPTED_PIN_KEY = "encrypted_pin";
    String CLIENT_ID = "client_id";
    String CLIENT_SECRET = "client_secret";
    String USER_OLD_PASSWORD = "userOldPassword";
    String USER_NEW_PASSWORD = "userNewPassword";
    String ACTION_GENERATE_VOUCHER_OTP = "GenerateVoucherOTP4";

    String ACTION_PROFILE_LOGIN = "profileLogin4";
    String ACTION_FEEDBACK = "profileFeedbacks3";

    String USER_NAME = "userName";
    String USER_EMAIL = "userEmail";
    String FEEDBACK = "feedbacks";
    String REFERRED_MOBILE_NO = "ReferredMobileNo";
    String MOBILE_ID = "mobileID";
    String LAST_UPDATE_DATE = "lastUpdateDate";
    String MOBILE_PIN = "mobilePIN";
    String ACTION_USER_CARD_GET_LIST = "profileCardGetList_v10";
    String ACTION_USER_CARD_ADD = "cardRegister_v2";
    String ACTION_USER_CARD_CHANGE_PIN = "cardPINChange3";
    String ACTION_USER_CARD_TRANSACTION = "cardTransactionGet5";
    String ACTION_USER_CARD_POINT_INQUIRY = "cardPointGet5";
    String ACTION_USER_CARD_TRANSACTION_REDEMPTION = "cardRedemptionGet6";
    String ACTION_OUTLET_LIST = "outletLocatorList3";
    String ACTION_OUTLET_DETAILS = "outletLocatorDetails3";
    String ACTION_REGISTER_MOBILE_ID = "MobileIdRegister3";
    String ACTION_PROFILE_FORGOT_PIN = "profileForgotPIN_v4";
    String ACTION_PROMO_LIST_GET = "promoListGet3";
    String ACTION_CHANGE_PASSWORD = "profileChangeIDPsw4";
    String ACTION_PROFILE_FORGOT_PWD = "profileForgotIDPsw6";
    String ACTION_USER_CARD_ADD_P = "cardRegisterP_v5";
    String ACTION_USER_CARD_ADD_V = "cardRegisterV_v6";
    String ACTION_CARD_GET_LIST = "cardGetList_v8";
    String ACTION_GET_VOUCHER_LOG = "GetVoucherLog6";
    String ACTION_GET_CARD_TYPE_BY_CARD_NO = "cardGetCardType6";
    String ACTION_PROFILE_GET_DETAILS = "profileGetDetails_v5";

    String ACTION_GET_COUNTRY_LIST = "getCountryList_v2";
    String ACTION_GET_STATE_LIST = "getStateList_v2";
    String ACTION_GET_RACE_LIST = "getRaceList_v2";
    String ACTION_GET_OCCUPATION_LIST = "getOccupationList_v2";
    String ACTION_GET_REFERRAL_BY_CARD_TYPE = "getReferralByCardType_v4";
    String ACTION_PROFILE_IS_NEW = "profileIsNew_v5";
    String ACTION_PROFILE_LOGIN_GET_OTP = "profileLogin_GetOTP_v3";
    String ACTION_PROFILE_LOGIN_BY_OTP = "profileLogin_ByOTP";
    String ACTION_PLATFORM_UPDATE = "PlatformUpdate_v4";
    String ACTION_SEND_REG_OTP = "SendRegOTP_v7";
    String ACTION_REG_OTP_CONFIRMATION = "RegOTPConfirmation_v2";
    String ACTION_SEND_UPDATE_OTP = "SendUpdateOTP_v5";
    String ACTION_UPDATE_OTP_CONFIRMATION = "UpdateOTPConfirmation_v3";
    String ACTION_UPDATE_BIRTH_DATE = "profileUpdateBirthDate";
    String CITY = "city";
    String STATE = "state";
    String COUNTRY = "country";
    String ZIP = "zip";
    /**
     * ADDRESS, C_COUNTRY, C_RACE, C_MARITAL_STATUS and C_STATE start with a capital letter.
     * C_COUNTRY and C_STATE differ from COUNTRY and STATE only in case, so they are separate keys.
     */
    String ADDRESS = "Address";
    String C_COUNTRY = "Country";
    String SIGNUP = "signup";
    String REG_SOURCE = "regSource";
    String C_RACE = "Race";
    String C_MARITAL_STATUS = "MaritalStatus";
    String C_STATE = "State";
    String EMAIL_MOBILE_SOCIAL_ID = "EmailMobileSocialID";
    String ACTION_GET_HIGHLIGHT_PROMOTION="GetHighlightPromotion";
    String ACTION_GET_SINGLE_PROMO="getSinglePromotion_v4";
    /**
     * Differs from MOBILE ("MOBILE") only in case, so one cannot stand in for the other.
     */
    String S_MOBILE = "mobile";  // key name
    String CARD_TYPE_C = "CardType";
    String COMPANY = "company";
    String CLIENT = "Client";
    String REG_ID = "regId";
    String APKVER = "APKVer";
    String WSKEY = "WSKey";
    String VOUCHER_ID = "voucherID";
    String VOUCHER_MEMBER_ID = "voucherMemberID";
    String IMEI = "IMEI";
    String ACTION_GET_SINGLE_VOUCHER = "GetSingleVoucher_v5";
    String ACTION_GET_NOTIFICATION_SENT = "GetNotificationSent_v5";
    String ACTION_ADD_RESERVATION = "ReservationAdd";
    String ACTION_GET_RESERVATION_OUTLET_LIST = "ReservationOutletGet";
    String ACTION_GET_RESERVATION_TIMESLOT = "ReservationTimeSlotGet";
    String ACTION_GET_RESERVATION_OCCASION = "ReservationOccasionGet";
    String ACTION_GET_RESERVATION_DETAILS = "ReservationDetailsGet";
    String ACTION_GET_RESERVATION = "ReservationGet";
    String ACTION_CANCEL_RESERVATION = "ReservationCancel";
    String ACTION_GET_VOUCHER_LIST_BY_CARD =  "GetVoucherListByCard_v5";
    /**
     * Differs from CLIENT ("Client") only in case, so one cannot stand in for the other.
     */
    String S_CLIENT = "client";  // key name
    String ACTION_GET_CATEGORIZE_MERCHANT_HQ =  "GetCategorizeClient_v3";
    String ACTION_GET_MERCHANT_HQ_CONTACT = "GetMerchantHQContact_v2";
    String ACTION_GET_DISPLAY_NAME_BY_CLIENT = "GetDisplayNameByClient_v2";
    String ACTION_GET_CARD_REQUEST_LIST = "GetCardRequestList_v3";
    String ACTION_END_SWIPE_VOUCHER = "EndSwipeVoucher_v2";
    String ACTION_REDEMPTION = "cardRedeem_v5";
    String ACTION_REDEMPTION_PIN_CHECK = "RedemptionPinCheck_v4";
    String ACTION_SWIPE_REDEEM_VOUCHER = "SwipeRedeemVoucher_v2";

    String REDEMPTION_TYPE = "rType";
    String ACTION_REDEEM_GIFT = "RedeemGift_v2";
    String ACTION_GET_ADDITIONAL_INFO_BY_CARD =  "GetAdditionalInfoByCard_v2";
    String ACTION_UPDATE_ADDITIONAL_INFO_BY_CARD =  "UpdateAdditionalInfoByCard_v2";
    String ACTION_ACCOUNT_CHECK_PIN = "AccountPinCheck";

    /**
     * The C_ keys from here down are capitalised forms, and several have lowercase twins
     * elsewhere, such as C_GENDER and GENDER or C_SALES_DATE and SALES_DATE.
     */
    String C_MEMBER_ID = "MemberId";

    String C_GENDER = "Gender";
    String C_MOBILE_ID = "MobileID";
    String C_IMAGE_URL_1 = "ImageUrl1";
    String C_IMAGE_URL_2 = "ImageUrl2";
    String C_IMAGE_URL_3 = "ImageUrl3";
    String C_DESIGNATION = "Designation";
    String C_LAST_UPDATE_DATE = "LastUpdateDate";
    /**
     * Same value as C_MOBILE_ID, so either name yields the identical key.
     */
    String MOBILE_ID_CAP = "MobileID";


    /**
     * Same string as the literal bundle key written by AddCardAdapter.reqGetMerchantHQContact.
     */
    String EN_DATA = "EnData";  // key name
    String GUID = "GUID";
    String PROMOTION_ID = "promotionID";

    String MOBILE = "MOBILE";

    String PIN = "PIN";


    /**
     * These keys are camelCase or lowercase twins of MOBILE_ID, IMEI and WSKEY. Their values
     * differ in case, so each is a distinct key.
     */
    String S_MOBILE_ID = "mobileId";
    String S_IMEI = "imei";
    String S_WSKEY = "wsKey";
    String S_OTP = "otp";


    String EVENT = "event";
    /**
     * A value changed here changes the key for every caller at once, so anything already stored or
     * sent under the old string no longer matches.
     */
    String SHARED_PREF_NAME = "my_prefs";
    String RSA_PIN_KEY = "rsa_pin_key";
    String RSA_LOGIN_KEY = "rsa_login_key";
    String IS_LOGIN_BIO_ENABLE = "is_login_bio_enable";
    String IS_REDEMPTION_BIO_ENABLE = "is_redemption_bio_enable";
    String GRANT_TYPE = "grant_type";
    String USER_PASSWORD = "userPsw";
    String CARD_NO = "cardNo";
    String STATUS = "Status";
    String ACCESSS_TOKEN = "accessToken";
    String C_MERCHANT = "Merchant";

    String MANUFACTURER = "Manufacturer";
    String MODEL = "Model";
    String CARD_HOLDER_NAME = "cardHolderName";
    String CARD_PIN = "cardPIN";
    String C_TOTAL_POINT =  "TotalPoint";
    String C_TOTAL_FINAL_AMOUNT =  "TotalFinalAmount";

    String C_SALES_DATE = "SalesDate";

    String CARD_NUMBER = "cardNumber";
    String ADDR_1 = "addr1";
    String ADDR_2 = "addr2";
    String ADDR_3 = "addr3";
    String M_STATUS = "mStatus";
    String COMPANY_CODE = "companyCode";
    String CLIENT_CODE = "clientCode";

    String CARD_TYPE = "cardType";
    String CATEGORY = "category";

    String MOBILE_TYPE = "mobileType";
    String MOBILE_NO = "mobileNo";
    String BIRTH_DATE = "birthdate";
    String EMAIL = "email";
    String NAME = "name";
    String GENDER = "gender";
    String IC = "IC";
    String LOGIN_ID = "loginId";
    String LOGIN_SOURCE = "loginSource";
    String RESPONSE = "response";

    String PROCESS_DATE = "ProcessDate";
    String C_SALES_ID = "SalesId";
    String C_RECEIPT_DATE = "ReceiptDate";

    String END_INDEX = "endIndex";
    String START_INDEX = "startIndex";

    String C_STATUS = "Status";
    String C_REASON = "Reason";

    /**
     * More relative REST paths, in the same "api/Controller/Action" form as
     * GET_STAMP_CAMPAIGN_LIST.
     */
    String GET_CLIENT_PACKAGE = "api/ClientPackage/GetClientPackage";
    String EXPECTED_ACTION = "expectedAction";

    String GET_MEMBER_POINT_EXPIRY_LIST = "api/Member/MemberPointExpiryList";
    String MEMBER_IMAGE_UPDATE = "api/Member/MemberImageUpdate";
    String MEMBER_IMAGE_GET = "api/Member/MemberImageGet";

    String EMAIL_MOBILE = "emailMobile";

    String C_RECEIPT_NO =  "ReceiptNo";

}
