package memberapi;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The stand-in's memory: the fixed catalogue from catalogue.json and the members' changing state. */
final class Store {

    static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final int OTP_TTL = 300, OTP_GAP = 60, OTP_DAILY = 5, PIN_TRIES = 3, PIN_LOCK = 300;
    static final SecureRandom RND = new SecureRandom();

    final JsonObject cat;
    final List<JsonObject> merchants = new ArrayList<>();
    final Map<String, JsonObject> cardTypes = new LinkedHashMap<>();
    final Map<String, JsonObject> typeMerchant = new HashMap<>();
    final List<Member> members = new ArrayList<>();
    final Map<String, Otp> otps = new HashMap<>();
    final Map<String, String> lastCodes = new HashMap<>();
    final Map<String, Resv> reservations = new LinkedHashMap<>();
    int seq = 1000;

    static final class Member {
        String memberId, guid = "", name = "", email = "", mobile = "", password = "", pin = "", dob = "";
        String socialId = "", isNew = "true", birthDateUpdate = "true", pushToken = "", platform = "";
        int source = 1, pinFails;
        long pinLockUntil;
        byte[][] faces;
        final List<CardRec> cards = new ArrayList<>();
        final List<String[]> notes = new ArrayList<>();
        final List<String[]> requests = new ArrayList<>();
        final List<LocalDateTime> feedback = new ArrayList<>();
        final List<String> feedbackText = new ArrayList<>();
        final Map<String, List<LocalDateTime>> resets = new HashMap<>();
    }

    static final class CardRec {
        String cardNo, typeId, joinDate, expiry, referralCode = "";
        long cashCents;
        boolean faceEnrolled;
        int invited;
        String[] additional = {"", "", "", "", "", "", "", ""};
        final List<Lot> lots = new ArrayList<>();
        final List<String[]> earnLog = new ArrayList<>();
        final List<String[]> redeemLog = new ArrayList<>();
        final List<VoucherRec> vouchers = new ArrayList<>();
        final Map<String, Stamp> stamps = new LinkedHashMap<>();
        final List<Receipt> receipts = new ArrayList<>();
    }

    static final class Lot {
        int points;
        LocalDate expiry;
    }

    static final class VoucherRec {
        String vmId, giftId, validUntil = "", status = "Active", usedDate = "", method = "", outlet = "";
        long swipeEnd;
    }

    static final class Stamp {
        int current;
        String completedDate = "";
        final List<LocalDate> days = new ArrayList<>();
    }

    static final class Receipt {
        String salesId, date, amount, image;
        int points;
    }

    static final class Resv {
        String id, memberId, cardNo, outletCode, outletName, email, mobile, bookingName, remarks;
        String adult, kid, student, senior, slotId, slotLabel, occasionName;
        String status = "Pending", applyDate, updatedDate, cancelledDate = "";
        LocalDate date;
    }

    static final class Otp {
        String code;
        LocalDateTime expires;
        final List<LocalDateTime> sent = new ArrayList<>();
    }

    Store(String cataloguePath) throws IOException {
        try (Reader r = Files.newBufferedReader(Paths.get(cataloguePath), StandardCharsets.UTF_8)) {
            cat = JsonParser.parseReader(r).getAsJsonObject();
        }
        for (JsonElement m : cat.getAsJsonArray("merchants")) {
            merchants.add(m.getAsJsonObject());
            for (JsonElement t : m.getAsJsonObject().getAsJsonArray("cardTypes")) {
                cardTypes.put(s(t.getAsJsonObject(), "id"), t.getAsJsonObject());
                typeMerchant.put(s(t.getAsJsonObject(), "id"), m.getAsJsonObject());
            }
        }
        for (JsonElement e : cat.getAsJsonArray("members")) seed(e.getAsJsonObject());
    }

    private void seed(JsonObject o) {
        Member m = new Member();
        m.memberId = s(o, "memberId");
        m.name = s(o, "name");
        m.email = s(o, "email");
        m.mobile = s(o, "mobile");
        m.password = s(o, "password");
        m.pin = s(o, "pin");
        m.dob = s(o, "dob");
        if (o.has("isNew")) m.isNew = s(o, "isNew");
        if (o.has("socialId")) {
            m.socialId = s(o, "socialId");
            m.source = o.get("source").getAsInt();
        }
        members.add(m);
        for (JsonElement e : o.getAsJsonArray("cards")) {
            JsonObject c = e.getAsJsonObject();
            CardRec card = addCard(m, s(c, "typeId"), s(c, "cardNo"), LocalDate.parse(s(c, "joinDate")).atTime(10, 0));
            String outlet = s(list(merchantOf(card), "outlets").get(0), "name");
            earn(card, c.get("points").getAsInt(), "0.00", "1", outlet, "");
            card.earnLog.get(0)[0] = card.joinDate;
            card.cashCents = new java.math.BigDecimal(s(c, "cash")).movePointRight(2).longValue();
            if (card.cashCents > 0) card.earnLog.add(new String[]{card.joinDate, outlet, "2", "0", s(c, "cash"), ""});
            for (JsonElement g : c.getAsJsonArray("vouchers")) issueVoucher(card, gift(merchantOf(card), g.getAsString()));
            for (Map.Entry<String, JsonElement> st : c.getAsJsonObject("stamps").entrySet()) {
                stamp(card, st.getKey()).current = st.getValue().getAsInt();
            }
            if (c.has("additional")) card.additional = new Gson().fromJson(c.get("additional"), String[].class);
        }
        if (o.has("requests")) {
            for (JsonElement e : o.getAsJsonArray("requests")) m.requests.add(new Gson().fromJson(e, String[].class));
        }
        for (JsonElement e : o.getAsJsonArray("notifications")) {
            JsonObject n = e.getAsJsonObject();
            notify(m, s(n, "title"), s(n, "desc"), s(n, "type"), s(n, "value"), s(merchant(s(n, "client")), "name"));
        }
    }

    static String s(JsonObject o, String key) {
        return o == null || !o.has(key) || o.get(key).isJsonNull() ? "" : o.get(key).getAsString();
    }

    static List<JsonObject> list(JsonObject o, String key) {
        List<JsonObject> out = new ArrayList<>();
        if (o != null && o.has(key)) for (JsonElement e : o.getAsJsonArray(key)) out.add(e.getAsJsonObject());
        return out;
    }

    JsonObject merchant(String client) {
        for (JsonObject m : merchants) if (s(m, "client").equalsIgnoreCase(client)) return m;
        return null;
    }

    JsonObject merchantOf(CardRec c) {
        return typeMerchant.get(c.typeId);
    }

    static JsonObject find(JsonObject merchant, String listKey, String id) {
        for (JsonObject o : list(merchant, listKey)) if (s(o, listKey.equals("outlets") ? "code" : "id").equals(id)) return o;
        return null;
    }

    static JsonObject gift(JsonObject merchant, String id) {
        return find(merchant, "gifts", id);
    }

    /** A member by any of the ids the app sends: mobile number, e-mail, social id or member id. */
    Member member(String id) {
        if (id == null || id.trim().isEmpty()) return null;
        String t = id.trim(), digits = digits(t);
        for (Member m : members) {
            if (t.equalsIgnoreCase(m.email) || t.equals(m.socialId) || t.equals(m.memberId)) return m;
            if (!digits.isEmpty() && digits.equals(t.replace("+", "")) && digits.equals(m.mobile)) return m;
        }
        return null;
    }

    Member byMobile(String mobile) {
        String d = digits(mobile);
        for (Member m : members) {
            if (!d.isEmpty() && d.equals(m.mobile)) return m;
        }
        return null;
    }

    Member byEmail(String email) {
        for (Member m : members) if (!email.isEmpty() && email.equalsIgnoreCase(m.email)) return m;
        return null;
    }

    Member bySocial(String socialId) {
        for (Member m : members) if (!socialId.isEmpty() && socialId.equals(m.socialId)) return m;
        return null;
    }

    static CardRec card(Member m, String cardNo) {
        for (CardRec c : m.cards) if (c.cardNo.equals(cardNo.trim())) return c;
        return null;
    }

    CardRec cardAnywhere(String cardNo) {
        for (Member m : members) {
            CardRec c = card(m, cardNo);
            if (c != null) return c;
        }
        return null;
    }

    Member owner(CardRec card) {
        for (Member m : members) if (m.cards.contains(card)) return m;
        return null;
    }

    CardRec addCard(Member m, String typeId, String cardNo, LocalDateTime when) {
        JsonObject type = cardTypes.get(typeId);
        CardRec c = new CardRec();
        c.typeId = typeId;
        c.cardNo = cardNo != null ? cardNo : s(type, "prefix") + String.format("%012d", ++seq);
        c.joinDate = when.format(TS);
        c.expiry = when.toLocalDate().plusYears(type.get("validYears").getAsInt()).toString();
        if ("true".equals(s(type, "referral"))) c.referralCode = code("ABCDEFGHJKLMNPQRSTUVWXYZ23456789", 6);
        m.cards.add(c);
        return c;
    }

    /** Points credited with a 12-month expiry, logged as an earn row (trxType "1"). */
    void earn(CardRec c, int points, String amount, String trxType, String outlet, String receiptId) {
        if (points > 0) {
            Lot lot = new Lot();
            lot.points = points;
            lot.expiry = LocalDate.now().plusMonths(12);
            c.lots.add(lot);
        }
        c.earnLog.add(new String[]{now(), outlet, trxType, String.valueOf(points), amount, receiptId});
    }

    static int points(CardRec c) {
        int sum = 0;
        for (Lot l : c.lots) if (!l.expiry.isBefore(LocalDate.now())) sum += l.points;
        return sum;
    }

    /** Takes points from the lots that expire first; false when the balance is short. */
    static boolean deduct(CardRec c, int points) {
        if (points > points(c)) return false;
        c.lots.sort((a, b) -> a.expiry.compareTo(b.expiry));
        for (Lot l : c.lots) {
            if (l.expiry.isBefore(LocalDate.now())) continue;
            int take = Math.min(points, l.points);
            l.points -= take;
            points -= take;
        }
        c.lots.removeIf(l -> l.points == 0);
        return true;
    }

    VoucherRec issueVoucher(CardRec c, JsonObject gift) {
        VoucherRec v = new VoucherRec();
        v.vmId = "VM" + (++seq);
        v.giftId = s(gift, "id");
        int days = gift.get("validDays").getAsInt();
        if (days > 0) v.validUntil = LocalDate.now().plusDays(days) + " 23:59:59";
        c.vouchers.add(v);
        return v;
    }

    /** Status as of now: an ongoing swipe past its end is used, an unused one past its date expired. */
    static String status(VoucherRec v) {
        if ("Ongoing".equals(v.status) && System.currentTimeMillis() >= v.swipeEnd) {
            v.status = "Used";
            v.usedDate = LocalDateTime.now().format(TS);
        }
        if ("Active".equals(v.status) && !v.validUntil.isEmpty() && v.validUntil.compareTo(now()) < 0) v.status = "Expired";
        return v.status;
    }

    Stamp stamp(CardRec c, String campaignId) {
        return c.stamps.computeIfAbsent(campaignId, k -> new Stamp());
    }

    void notify(Member m, String title, String desc, String type, String value, String company) {
        m.notes.add(new String[]{"N" + (++seq), title, desc, now(), company, type, value});
    }

    static String digits(String s) {
        return s.replaceAll("[^0-9]", "");
    }

    static String now() {
        return LocalDateTime.now().format(TS);
    }

    static String money(long cents) {
        return java.math.BigDecimal.valueOf(cents, 2).toPlainString();
    }

    static String code(String alphabet, int length) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < length; i++) b.append(alphabet.charAt(RND.nextInt(alphabet.length())));
        return b.toString();
    }

    /** Records a code sent to a member (OTP, new PIN, new password) and writes it to the log. */
    void deliver(String what, String target, String code) {
        lastCodes.put(target, code);
        MemberApiServer.log(what + " for " + target + ": " + code);
    }

    /**
     * Records a send at now unless inside the resend gap after the last one (62, the seconds to
     * wait in wait[0]) or past daily sends in a day (63); 0 when recorded.
     */
    static int throttle(List<LocalDateTime> times, int daily, int[] wait) {
        LocalDateTime now = LocalDateTime.now();
        times.removeIf(t -> t.isBefore(now.minusDays(1)));
        if (!times.isEmpty() && times.get(times.size() - 1).plusSeconds(OTP_GAP).isAfter(now)) {
            wait[0] = (int) Duration.between(now, times.get(times.size() - 1).plusSeconds(OTP_GAP)).getSeconds() + 1;
            return 62;
        }
        if (times.size() >= daily) return 63;
        times.add(now);
        return 0;
    }

    /** Issues and delivers an OTP for key, or returns the throttle's 62/63. */
    int issueOtp(String key, String target, int[] wait) {
        Otp o = otps.computeIfAbsent(key, k -> new Otp());
        int rc = throttle(o.sent, OTP_DAILY, wait);
        if (rc != 0) return rc;
        o.code = code("0123456789", 6);
        o.expires = LocalDateTime.now().plusSeconds(OTP_TTL);
        deliver("OTP", target, o.code);
        return 0;
    }

    /** 0 when code matches the live OTP of key (which is then used up), 33 wrong, 34 expired. */
    int checkOtp(String key, String code) {
        Otp o = otps.get(key);
        if (o == null || o.code == null || !o.code.equals(code.trim())) return 33;
        if (o.expires.isBefore(LocalDateTime.now())) return 34;
        o.code = null;
        return 0;
    }

    /** PIN check of modules 57 and 66: {attemptsLeft, lockSeconds}, {"", ""} when accepted. */
    static String[] pinCheck(Member m, String pin) {
        long now = System.currentTimeMillis();
        if (m.pinLockUntil > now) return new String[]{"0", String.valueOf((m.pinLockUntil - now + 999) / 1000)};
        if (!m.pin.isEmpty() && m.pin.equals(pin.trim())) {
            m.pinFails = 0;
            return new String[]{"", ""};
        }
        m.pinFails++;
        if (m.pinFails >= PIN_TRIES) {
            m.pinFails = 0;
            m.pinLockUntil = now + PIN_LOCK * 1000L;
            return new String[]{"0", String.valueOf(PIN_LOCK)};
        }
        return new String[]{String.valueOf(PIN_TRIES - m.pinFails), ""};
    }

    /** The throttle of resets such as forgot password or PIN: three a day. */
    static int resetAllowed(Member m, String kind, int[] wait) {
        return throttle(m.resets.computeIfAbsent(kind, k -> new ArrayList<>()), 3, wait);
    }

    static void setPin(Member m, String pin) {
        m.pin = pin;
        m.pinFails = 0;
        m.pinLockUntil = 0;
    }
}
