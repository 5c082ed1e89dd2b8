package memberapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.UUID;

import memberapi.MemberApiServer.Reply;
import memberapi.Store.CardRec;
import memberapi.Store.Member;
import memberapi.Store.Resv;

import static memberapi.MemberApiServer.Reply.err;
import static memberapi.MemberApiServer.Reply.ok;
import static memberapi.MemberApiServer.Reply.row;
import static memberapi.Store.s;

/**
 * The MemberWS actions: dispatch by action name, and the account, profile, lookup, notification
 * and reservation modules. Card, point and voucher modules are in {@link Cards}.
 */
final class Modules {

    static final DateTimeFormatter RSV = DateTimeFormatter.ofPattern("dd/MM/yyyy hh:mm:ss a", Locale.ENGLISH);

    private final Store st;
    private final Cards cards;

    Modules(Store store) {
        st = store;
        cards = new Cards(store);
    }

    static String f(String[] f, int i) {
        return i < f.length ? f[i].trim() : "";
    }

    static int num(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    /** The reply to a refused throttle: 62 with the seconds to wait, or 63. */
    private static Reply refused(int rc, int[] wait) {
        return rc == 62 ? err(62, row(wait[0])) : err(rc);
    }

    Reply handle(String action, String[] f) {
        switch (action) {
            case "profileLogin4": return login(f);
            case "profileLogin_GetOTP_v3": return loginOtp(f);
            case "profileLogin_ByOTP": return loginByOtp(f);
            case "SendRegOTP_v7": return signUpOtp(f);
            case "RegOTPConfirmation_v2": return signUp(f);
            case "profileForgotIDPsw6": return forgotPassword(f);
            case "cardGetCardType6": return cards.physicalCardType(f);
        }
        // 94: the id is no longer a member (account deleted); 30: the password no longer matches.
        Member m = st.member(f(f, 0));
        if (m == null) return err(94);
        if (!m.password.equals(f(f, 1))) return err(30);
        switch (action) {
            case "MobileIdRegister3":
                m.pushToken = f(f, 2);
                return ok();
            case "PlatformUpdate_v4":
                m.platform = f(f, 4) + " " + f(f, 5) + ", Android " + f(f, 3) + ", app " + f(f, 6);
                return ok();
            case "profileIsNew_v5": return profileIsNew(m, f);
            case "profileGetDetails_v5": return details(m);
            case "SendUpdateOTP_v5": return updateOtp(m, f);
            case "UpdateOTPConfirmation_v3": return updateProfile(m, f);
            case "profileChangeIDPsw4": return changePassword(m, f);
            case "cardPINChange3": return changePin(m, f);
            case "profileUpdateBirthDate":
                m.dob = f(f, 2);
                return ok();
            case "profileForgotPIN_v4": return forgotPin(m, f);
            case "AccountPinCheck":
            case "RedemptionPinCheck_v4":
                return ok(row((Object[]) Store.pinCheck(m, f(f, 2))));
            case "DeleteAccount_v3":
                st.members.remove(m);
                st.reservations.values().removeIf(r -> r.memberId.equals(m.memberId));
                return ok(row(m.source));
            case "profileFeedbacks3": return feedback(m, f);
            case "GetNotificationSent_v5": return notifications(m, f(f, 3));
            case "getRaceList_v2": return lookup("races");
            case "getOccupationList_v2": return lookup("occupations");
            case "getStateList_v2": return lookup("states");
            case "getCountryList_v2": return lookup("countries");
            case "ReservationOutletGet": return reservationOutlets(f);
            case "ReservationTimeSlotGet": return timeSlots(f);
            case "ReservationOccasionGet": return occasions();
            case "ReservationAdd": return addReservation(m, f);
            case "ReservationGet": return reservations(m, f);
            case "ReservationDetailsGet": return reservation(m, f(f, 3), f(f, 4));
            case "ReservationCancel": return cancelReservation(m, f(f, 3), f(f, 4));
            default: return cards.handle(action, m, f);
        }
    }

    /** 1: loginId|password|socialId|source|pushToken|pushType|imei -> loginId`password`GUID. */
    private Reply login(String[] f) {
        int source = num(f(f, 3), 1);
        Member m;
        String id;
        if (source == 1) {
            m = st.member(f(f, 0));
            if (m == null) return err(30);
            if (!m.password.equals(f(f, 1))) return err(m.source != 1 ? 50 : 30);
            id = f(f, 0);
        } else {
            m = st.bySocial(f(f, 2));
            if (m == null) return err(96);
            id = m.email.isEmpty() ? m.socialId : m.email;
        }
        return signIn(m, id, f(f, 4));
    }

    private static Reply signIn(Member m, String id, String pushToken) {
        m.guid = UUID.randomUUID().toString();
        m.pushToken = pushToken;
        return ok(row(id, m.password, m.guid));
    }

    /** 61: mobile|channel -> resend seconds (one field); 62 with the wait, 63 at the daily limit. */
    private Reply loginOtp(String[] f) {
        Member m = st.byMobile(f(f, 0));
        if (m == null) return err(32);
        int[] wait = {0};
        int rc = st.issueOtp("login:" + m.mobile, f(f, 0), wait);
        return rc == 0 ? ok(row(Store.OTP_GAP)) : refused(rc, wait);
    }

    /** 62: mobile|otp|pushToken|pushType|imei -> loginId`password`GUID. */
    private Reply loginByOtp(String[] f) {
        Member m = st.byMobile(f(f, 0));
        if (m == null) return err(32);
        int rc = st.checkOtp("login:" + m.mobile, f(f, 1));
        return rc != 0 ? err(rc) : signIn(m, m.mobile, f(f, 2));
    }

    private int taken(String email, String mobile, Member self) {
        Member byMobile = st.byMobile(mobile), byEmail = st.byEmail(email);
        boolean mobileTaken = byMobile != null && byMobile != self, emailTaken = byEmail != null && byEmail != self;
        return mobileTaken && emailTaken ? 28 : mobileTaken ? 27 : emailTaken ? 24 : 0;
    }

    /** 32: email|mobileNo|channel -> mobileNo`resendSeconds. */
    private Reply signUpOtp(String[] f) {
        String mobile = Store.digits(f(f, 1));
        int rc = mobile.isEmpty() ? 18 : taken(f(f, 0), mobile, null);
        if (rc != 0) return err(rc);
        int[] wait = {0};
        rc = st.issueOtp("reg:" + mobile, mobile, wait);
        return rc == 0 ? ok(row(mobile, Store.OTP_GAP)) : refused(rc, wait);
    }

    /** 33: email|password|mobileNo|name|dob|socialId|source|otp -> creates the member. */
    private Reply signUp(String[] f) {
        String mobile = Store.digits(f(f, 2));
        int rc = taken(f(f, 0), mobile, null);
        if (rc == 0) rc = st.checkOtp("reg:" + mobile, f(f, 7));
        if (rc != 0) return err(rc);
        Member m = new Member();
        m.memberId = "M" + (++st.seq);
        m.email = f(f, 0);
        m.mobile = mobile;
        m.name = f(f, 3);
        m.dob = f(f, 4).length() >= 10 ? f(f, 4).substring(0, 10) : f(f, 4);
        m.source = num(f(f, 6), 1);
        m.socialId = m.source == 1 ? "" : f(f, 5);
        m.password = m.source == 1 ? f(f, 1) : Store.code("abcdefghijkmnpqrstuvwxyz23456789", 12);
        st.members.add(m);
        st.notify(m, "Welcome", "Hi " + m.name + ", your account is ready. Join a merchant's card to start collecting points.", "Message", "", "");
        MemberApiServer.log("new member " + m.memberId + " (" + m.mobile + ")");
        return ok();
    }

    /** 4: mobileOrEmail|channel -> a new password is sent; 41-43 social accounts, 62/63. */
    private Reply forgotPassword(String[] f) {
        Member m = st.member(f(f, 0));
        if (m == null) return err(32);
        if (m.source >= 2 && m.source <= 4) return err(39 + m.source);
        int[] wait = {0};
        int rc = Store.resetAllowed(m, "password", wait);
        if (rc != 0) return refused(rc, wait);
        m.password = Store.code("abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789", 10);
        st.deliver("New password", f(f, 0), m.password);
        return ok();
    }

    /**
     * 44: id|password|token|lastUpdateDate -> GUID`name`email`mobile`isNew`gPin`notificationCount`
     * birthDate, then, for a profile still to be updated (isNew "false"), one 15-field card row each.
     */
    private Reply profileIsNew(Member m, String[] f) {
        Reply r = ok(row(m.guid, m.name, m.email, m.mobile, m.isNew, m.pin.isEmpty() ? "false" : "true",
                notifications(m, f(f, 3)).values.size(), m.dob));
        if ("false".equals(m.isNew)) for (CardRec c : m.cards) r.values.add(cards.cardRow(m, c, 15));
        return r;
    }

    /** 40 -> fullname`email`memberID`mobile`birthDateUpdate`birthDate`source (MemberDetails). */
    private Reply details(Member m) {
        return ok(row(m.name, m.email, m.memberId, m.mobile, m.birthDateUpdate, m.dob, m.source));
    }

    private boolean otpNeeded(Member m, String mobile) {
        return "false".equals(m.isNew) || !mobile.equals(m.mobile);
    }

    /** 36: id|password|editType|email|mobile|GUID -> otpRequired`mobileSentTo`resendSeconds. */
    private Reply updateOtp(Member m, String[] f) {
        String mobile = Store.digits(f(f, 4));
        int rc = taken(f(f, 3), mobile, m);
        if (rc != 0) return err(rc);
        if (!otpNeeded(m, mobile)) return ok(row("false", mobile, 0));
        int[] wait = {0};
        rc = st.issueOtp("update:" + m.memberId, mobile, wait);
        return rc == 0 ? ok(row("true", mobile, Store.OTP_GAP)) : refused(rc, wait);
    }

    /** 37: id|password|editType|email|mobile|name|dob|otp|GUID -> verifyEmail`loginId. */
    private Reply updateProfile(Member m, String[] f) {
        String email = f(f, 3), mobile = Store.digits(f(f, 4)), dob = f(f, 6);
        int rc = taken(email, mobile, m);
        if (rc == 0 && otpNeeded(m, mobile)) rc = st.checkOtp("update:" + m.memberId, f(f, 7));
        if (rc != 0) return err(rc);
        String loginId = f(f, 0);
        if (loginId.equalsIgnoreCase(m.email) && !email.isEmpty()) loginId = email;
        else if (Store.digits(loginId).equals(m.mobile)) loginId = mobile;
        boolean verifyEmail = !email.isEmpty() && !email.equalsIgnoreCase(m.email);
        if (dob.length() >= 10 && !dob.substring(0, 10).equals(m.dob)) {
            m.dob = dob.substring(0, 10);
            m.birthDateUpdate = "false";
        }
        if (!f(f, 5).isEmpty()) m.name = f(f, 5);
        m.email = email;
        m.mobile = mobile;
        m.isNew = "true";
        return ok(row(verifyEmail ? "true" : "false", loginId));
    }

    /** 24: id|password|oldPassword|newPassword|GUID; 31 for a wrong old password, 62/63 as resets. */
    private Reply changePassword(Member m, String[] f) {
        if (!m.password.equals(f(f, 2))) return err(31);
        if (f(f, 3).length() < 6) return err(93);
        int[] wait = {0};
        int rc = Store.resetAllowed(m, "change password", wait);
        if (rc != 0) return refused(rc, wait);
        m.password = f[3].trim();
        return ok();
    }

    /** 17: id|password|oldPin|newPin|GUID; 47 for a wrong current PIN, 3 for a malformed new one. */
    private Reply changePin(Member m, String[] f) {
        if (!m.pin.isEmpty() && !m.pin.equals(f(f, 2))) return err(47);
        if (!f(f, 3).matches("[0-9]{6}")) return err(3);
        Store.setPin(m, f(f, 3));
        return ok();
    }

    /** 41: id|password|GUID|channel -> a new PIN is sent and the lock lifted; 62/63. */
    private Reply forgotPin(Member m, String[] f) {
        int[] wait = {0};
        int rc = Store.resetAllowed(m, "pin", wait);
        if (rc != 0) return refused(rc, wait);
        Store.setPin(m, Store.code("0123456789", 6));
        st.deliver("New PIN", f(f, 0), m.pin);
        return ok();
    }

    /** 20: id|password|feedback||GUID; 61 past three a day. */
    private Reply feedback(Member m, String[] f) {
        m.feedback.removeIf(t -> t.isBefore(LocalDateTime.now().minusDays(1)));
        if (m.feedback.size() >= 3) return err(61);
        m.feedback.add(LocalDateTime.now());
        m.feedbackText.add(f(f, 2));
        MemberApiServer.log("feedback from " + m.memberId + ": " + f(f, 2));
        return ok();
    }

    /** 23 -> notifications sent after lastUpdateDate: id`title`desc`type`value`companyName`sentDate. */
    private Reply notifications(Member m, String since) {
        Reply r = ok();
        for (String[] n : m.notes) {
            if (since.isEmpty() || n[3].compareTo(since) > 0) r.values.add(row(n[0], n[1], n[2], n[5], n[6], n[4], n[3]));
        }
        return r;
    }

    /** 47-50: one code`name row per catalogue entry. */
    private Reply lookup(String key) {
        Reply r = ok();
        for (JsonElement e : st.cat.getAsJsonArray(key)) {
            JsonArray a = e.getAsJsonArray();
            r.values.add(row(a.get(0).getAsString(), a.get(1).getAsString()));
        }
        return r;
    }

    /** 73: id|password|clientCode|GUID -> outletMID`name`merchantId`dayRule`isMerchantActive. */
    private Reply reservationOutlets(String[] f) {
        JsonObject merchant = st.merchant(f(f, 2));
        if (merchant == null) return err(2);
        Reply r = ok();
        for (JsonObject o : Store.list(merchant, "outlets")) {
            r.values.add(row(s(o, "code"), s(o, "name"), s(merchant, "client"), s(o, "dayRule"), s(o, "active")));
        }
        return r;
    }

    private static LocalDate date(String text) {
        try {
            return LocalDate.parse(text.substring(0, Math.min(10, text.length())));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private JsonObject outlet(String mid) {
        for (JsonObject m : st.merchants) {
            JsonObject o = Store.find(m, "outlets", mid);
            if (o != null) return o;
        }
        return null;
    }

    private int booked(String mid, LocalDate date, String slotId) {
        int n = 0;
        for (Resv r : st.reservations.values()) {
            if (r.outletCode.equals(mid) && r.date.equals(date) && r.slotId.equals(slotId) && !r.status.equals("Cancel")) n++;
        }
        return n;
    }

    /** 70: id|password|GUID|mid|date|cardNo -> slotID`label for each free slot, else 70. */
    private Reply timeSlots(String[] f) {
        JsonObject o = outlet(f(f, 3));
        if (o == null) return err(74);
        LocalDate date = date(f(f, 4));
        if (date == null) return err(93);
        if (!"True".equalsIgnoreCase(s(o, "active")) || date.isBefore(LocalDate.now())
                || s(o, "dayRule").charAt(date.getDayOfWeek().getValue() - 1) != '1') return err(70);
        Reply r = ok();
        for (JsonObject ts : Store.list(st.cat, "timeSlots")) {
            if (booked(s(o, "code"), date, s(ts, "id")) < ts.get("capacity").getAsInt()) r.values.add(row(s(ts, "id"), s(ts, "label")));
        }
        return r.values.isEmpty() ? err(70) : r;
    }

    /** 72 -> id`name`maxPax``remarks. */
    private Reply occasions() {
        Reply r = ok();
        for (JsonObject o : Store.list(st.cat, "occasions")) {
            r.values.add(row(s(o, "id"), s(o, "name"), s(o, "maxPax"), "", s(o, "remarks")));
        }
        return r;
    }

    /**
     * 67: id|password|GUID|outletMID|bookingName|email|mobile|kidPax|studentPax|adultPax|seniorPax|
     * date|slotID|occasionID|remarks|cardNo; 65 when the slot is full, 66 when it cannot be made.
     */
    private Reply addReservation(Member m, String[] f) {
        CardRec card = Store.card(m, f(f, 15));
        JsonObject o = outlet(f(f, 3)), slot = Store.find(st.cat, "timeSlots", f(f, 12)), occ = Store.find(st.cat, "occasions", f(f, 13));
        if (card == null) return err(4);
        if (o == null) return err(74);
        if (slot == null) return err(75);
        LocalDate date = date(f(f, 11));
        int pax = num(f(f, 7), 0) + num(f(f, 8), 0) + num(f(f, 9), 0) + num(f(f, 10), 0);
        if (date == null || occ == null || pax <= 0 || pax > num(s(occ, "maxPax"), 0) || date.isBefore(LocalDate.now())) return err(66);
        if (booked(s(o, "code"), date, s(slot, "id")) >= slot.get("capacity").getAsInt()) return err(65);
        Resv r = new Resv();
        r.id = "RS" + (++st.seq);
        r.memberId = m.memberId;
        r.cardNo = card.cardNo;
        r.outletCode = s(o, "code");
        r.outletName = s(o, "name");
        r.bookingName = f(f, 4);
        r.email = f(f, 5);
        r.mobile = f(f, 6);
        r.kid = f(f, 7);
        r.student = f(f, 8);
        r.adult = f(f, 9);
        r.senior = f(f, 10);
        r.date = date;
        r.slotId = s(slot, "id");
        r.slotLabel = s(slot, "label");
        r.occasionName = s(occ, "name");
        r.remarks = f(f, 14);
        r.applyDate = r.updatedDate = LocalDateTime.now().format(RSV);
        st.reservations.put(r.id, r);
        st.notify(m, "Reservation received", r.outletName + ", " + date + " " + r.slotLabel + " (" + r.id + ") is pending.",
                "Reservation", r.id + "%" + m.memberId + "%" + card.cardNo, s(st.merchantOf(card), "name"));
        return ok();
    }

    private static String reserveDate(Resv r) {
        return r.date.atStartOfDay().format(RSV);
    }

    /**
     * 69: id|password|GUID|cardNo|startDate|endDate -> id`outletName`outletMID`bookingName`totalPax`
     * status`reserveDate`slot`occasion`applyDate`rejectReason.
     */
    private Reply reservations(Member m, String[] f) {
        Reply r = ok();
        for (Resv v : st.reservations.values()) {
            if (!v.memberId.equals(m.memberId) || !v.cardNo.equals(f(f, 3))) continue;
            if (v.date.toString().compareTo(f(f, 4)) < 0 || (!f(f, 5).isEmpty() && v.date.toString().compareTo(f(f, 5)) > 0)) continue;
            r.values.add(row(v.id, v.outletName, v.outletCode, v.bookingName,
                    num(v.adult, 0) + num(v.kid, 0) + num(v.student, 0) + num(v.senior, 0), v.status, reserveDate(v),
                    v.slotLabel, v.occasionName, v.applyDate, ""));
        }
        return r;
    }

    /** 71: ...|cardNo|reservationID -> the 21-field detail row (9 date, 10 slot, 11 status). */
    private Reply reservation(Member m, String cardNo, String id) {
        Resv v = resv(m, cardNo, id);
        if (v == null) return err(67);
        return ok(row(v.id, v.outletName, v.outletCode, v.email, v.adult, v.kid, v.student, v.senior, v.bookingName,
                reserveDate(v), v.slotLabel, v.status, v.occasionName, v.applyDate, v.updatedDate, v.remarks, v.mobile,
                "", "", "", v.cancelledDate));
    }

    private Resv resv(Member m, String cardNo, String id) {
        Resv v = st.reservations.get(id);
        return v != null && v.memberId.equals(m.memberId) && v.cardNo.equals(cardNo) ? v : null;
    }

    /** 68: ...|reservationID|cardNo; 67 unknown, 83 already processed. */
    private Reply cancelReservation(Member m, String id, String cardNo) {
        Resv v = resv(m, cardNo, id);
        if (v == null) return err(67);
        if (!v.status.equals("Pending")) return err(83);
        v.status = "Cancel";
        v.cancelledDate = v.updatedDate = LocalDateTime.now().format(RSV);
        return ok();
    }
}
