package memberapi;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import memberapi.MemberApiServer.Reply;
import memberapi.Store.CardRec;
import memberapi.Store.Member;
import memberapi.Store.VoucherRec;

import static memberapi.MemberApiServer.Reply.err;
import static memberapi.MemberApiServer.Reply.ok;
import static memberapi.MemberApiServer.Reply.row;
import static memberapi.Modules.f;
import static memberapi.Modules.num;
import static memberapi.Store.s;

/**
 * The MemberWS modules of cards and merchants: card lists and joins, points and their
 * redemption, the gift catalogue and vouchers, history, outlets, promotions and referral.
 */
final class Cards {

    private static final long SWIPE_MILLIS = 15 * 60 * 1000L;
    private static final java.time.format.DateTimeFormatter SHOWN = java.time.format.DateTimeFormatter.ofPattern("dd MMM yyyy", java.util.Locale.ENGLISH);

    private final Store st;

    Cards(Store store) {
        st = store;
    }

    Reply handle(String action, Member m, String[] f) {
        switch (action) {
            case "profileCardGetList_v10": {
                Reply r = ok();
                for (CardRec c : m.cards) r.values.add(cardRow(m, c, 20));
                return r;
            }
            case "cardGetList_v8": return cardTypes(m, f(f, 2));
            case "GetCategorizeClient_v3": return merchants();
            case "GetDisplayNameByClient_v2": {
                JsonObject merchant = st.merchant(f(f, 2));
                return merchant == null ? err(2) : ok(row(s(merchant, "name")));
            }
            case "GetMerchantHQContact_v2": {
                JsonObject merchant = st.typeMerchant.get(f(f, 2));
                return merchant == null ? err(46) : ok(contact(merchant));
            }
            case "cardRegisterV_v6": return joinCard(m, f);
            case "cardRegisterP_v5": return registerPhysical(m, f);
            case "GetCardRequestList_v3": {
                Reply r = ok();
                for (String[] q : m.requests) r.values.add(row((Object[]) q));
                return r;
            }
            case "getReferralByCardType_v4": return referral(m, f(f, 3));
            case "outletLocatorList3": {
                Reply r = ok();
                for (JsonObject o : Store.list(st.merchant(f(f, 2)), "outlets")) r.values.add(row(s(o, "code"), s(o, "name")));
                return r;
            }
            case "outletLocatorDetails3": return outlet(f(f, 2), f(f, 3));
            case "promoListGet3": {
                Reply r = ok();
                for (JsonObject p : Store.list(st.merchant(f(f, 2)), "promotions")) r.values.add(promotionRow(st.merchant(f(f, 2)), p, 7));
                return r;
            }
            case "getSinglePromotion_v4": return promotion(f(f, 2));
            case "GetHighlightPromotion": {
                Reply r = ok();
                for (JsonObject merchant : st.merchants) {
                    if (!holds(m, merchant)) continue;
                    for (JsonObject p : Store.list(merchant, "promotions")) {
                        if (p.get("highlight").getAsBoolean()) r.values.add(promotionRow(merchant, p, 6));
                    }
                }
                return r;
            }
            case "GetSingleVoucher_v5": return voucher(m, f(f, 2));
            case "SwipeRedeemVoucher_v2":
            case "EndSwipeVoucher_v2": return swipe(m, f(f, 2), action.startsWith("Swipe"));
        }
        // The remaining modules act on one of the member's cards, named in field 2.
        CardRec c = Store.card(m, f(f, 2));
        if (c == null) return err(4);
        switch (action) {
            case "cardPointGet5": return balance(c);
            case "cardRedeem_v5": return redeemPoints(c, f);
            case "cardTransactionGet5": return log(c.earnLog, num(f(f, 5), 100));
            case "cardRedemptionGet6": return log(c.redeemLog, num(f(f, 5), 100));
            case "GetVoucherLog6": return voucherLog(c);
            case "GetGiftListByCardNo_v2": {
                Reply r = ok();
                for (JsonObject g : Store.list(st.merchantOf(c), "gifts")) r.values.add(giftRow(g));
                return r;
            }
            case "GetSingleGiftDetails": {
                JsonObject g = Store.gift(st.merchantOf(c), f(f, 3));
                return g == null ? err(58) : ok(giftRow(g));
            }
            case "RedeemGift_v2": return redeemGift(c, f(f, 4));
            case "GetVoucherListByCard_v5": {
                Reply r = ok();
                for (VoucherRec v : c.vouchers) {
                    String status = Store.status(v);
                    if (!status.equals("Active") && !status.equals("Ongoing")) continue;
                    JsonObject g = Store.gift(st.merchantOf(c), v.giftId);
                    r.values.add(voucherRow(g, v, status.equals("Ongoing") ? "Ongoing" : ""));
                }
                return r;
            }
            case "GenerateVoucherOTP4": return voucherOtp(m, c, f(f, 4));
            case "GetAdditionalInfoByCard_v2": return additionalInfo(c);
            case "UpdateAdditionalInfoByCard_v2":
                for (int i = 0; i < 8; i++) c.additional[i] = f(f, 5 + i);
                return ok();
            default:
                return err(93);
        }
    }

    private JsonObject type(CardRec c) {
        return st.cardTypes.get(c.typeId);
    }

    private static boolean anyRequired(JsonObject type) {
        for (JsonElement e : type.getAsJsonArray("required")) if (e.getAsString().equals("true")) return true;
        return false;
    }

    /**
     * An owned card in the Card order: cardNo, cardName, cardTypeId, clientCode, companyName,
     * imageUrl, cardStatus, memberName, enableReceipt, cardBase, owner, redeemType, referral,
     * additionalInfoIndicator, reservationIndicator (15 fields, module 44); module 5 adds joinDate,
     * expiry, points, cash and referral code (20).
     */
    String cardRow(Member m, CardRec c, int fields) {
        JsonObject t = type(c), merchant = st.merchantOf(c);
        String status = c.expiry.compareTo(LocalDate.now().toString()) < 0 ? "Expired" : "Active";
        String row = row(c.cardNo, s(t, "name"), c.typeId, s(merchant, "client"), s(merchant, "name"), s(t, "image"), status,
                m.name, s(t, "enableReceipt"), s(t, "cardBase"), "1", s(t, "redeemType"), s(t, "referral"),
                anyRequired(t) ? "true" : "false", s(merchant, "reservation"));
        return fields == 15 ? row : row + "`" + row(c.joinDate, c.expiry, Store.points(c), Store.money(c.cashCents), c.referralCode);
    }

    /**
     * A card type in the module 21 order: companyName, cardTypeId, cardName, clientCode, imageUrl,
     * benefitsDesc, benefitsImg, referral, eight required flags (16 fields); module 6 adds
     * termsCondition, authorize, ownedCard, availability, the owned card's number and the pending
     * request id (22).
     */
    private String typeRow(JsonObject merchant, JsonObject t, Member m, int fields) {
        List<Object> f = new ArrayList<>(List.of(s(merchant, "name"), s(t, "id"), s(t, "name"), s(merchant, "client"),
                s(t, "image"), s(t, "benefits"), s(t, "benefitsImg"), s(t, "referral")));
        for (JsonElement e : t.getAsJsonArray("required")) f.add(e.getAsString());
        if (fields == 22) {
            CardRec owned = owned(m, s(t, "id"));
            f.addAll(List.of(s(t, "terms"), s(t, "authorize"), owned != null ? "true" : "false", s(t, "availability"),
                    owned != null ? owned.cardNo : "", pendingRequest(m, s(t, "id"))));
        }
        return row(f.toArray());
    }

    private static String contact(JsonObject merchant) {
        return row(s(merchant, "name"), s(merchant, "phone"), s(merchant, "email"));
    }

    /**
     * A promotion: module 65 id`title`companyName`validDate`imageURL`logoUrl (6 fields); module 25
     * id`title`description`imageURL`companyName`validDate`category (7).
     */
    private static String promotionRow(JsonObject merchant, JsonObject p, int fields) {
        String valid = s(p, "to").isEmpty() ? "" : "Valid until " + LocalDate.parse(s(p, "to")).format(SHOWN);
        if (fields == 6) return row(s(p, "id"), s(p, "title"), s(merchant, "name"), valid, s(p, "image"), s(merchant, "logo"));
        return row(s(p, "id"), s(p, "title"), s(p, "description"), s(p, "image"), s(merchant, "name"), valid, s(p, "category"));
    }

    /** Modules 26 and 27 lead with voucherID`name`descr`tnc`quantity`pointRequired`validity`picture`voucherMemberID. */
    private static String voucherRow(JsonObject g, VoucherRec v, Object... more) {
        return row(v.giftId, s(g, "name"), s(g, "description"), s(g, "terms"), 1, cost(g), v.validUntil, s(g, "image"), v.vmId)
                + "`" + row(more);
    }

    private static String cost(JsonObject g) {
        return s(g, "discountPoints").isEmpty() ? s(g, "points") : s(g, "discountPoints");
    }

    /**
     * A catalogue gift (modules 51 and 64): id`name`descr`validity`pointRequired`discountPoint`
     * picture`redeemLastDate`tnc`voucherType`ecommerceLink.
     */
    private static String giftRow(JsonObject g) {
        return row(s(g, "id"), s(g, "name"), s(g, "description"), s(g, "validity"), s(g, "points"), s(g, "discountPoints"),
                s(g, "image"), s(g, "redeemLastDate"), s(g, "terms"), s(g, "type"), s(g, "link"));
    }

    private boolean holds(Member m, JsonObject merchant) {
        for (CardRec c : m.cards) if (st.merchantOf(c) == merchant) return true;
        return false;
    }

    /** 6: id|password|client|GUID -> the merchant's card types (22 fields); 26 with HQ contact if none. */
    private Reply cardTypes(Member m, String client) {
        JsonObject merchant = st.merchant(client);
        if (merchant == null) return err(2);
        Reply r = ok();
        for (JsonObject t : Store.list(merchant, "cardTypes")) r.values.add(typeRow(merchant, t, m, 22));
        return r.values.isEmpty() ? err(26, contact(merchant)) : r;
    }

    /** 35 -> groupValues newly added, popular and all, each "client`name`logo|...|". */
    private Reply merchants() {
        Reply r = ok();
        StringBuilder fresh = new StringBuilder(), popular = new StringBuilder(), all = new StringBuilder();
        for (JsonObject merchant : st.merchants) {
            String row = row(s(merchant, "client"), s(merchant, "name"), s(merchant, "logo")) + "|";
            if (merchant.get("newlyAdded").getAsBoolean()) fresh.append(row);
            if (merchant.get("popular").getAsBoolean()) popular.append(row);
            all.append(row);
        }
        r.groups = new ArrayList<>();
        for (StringBuilder g : List.of(fresh, popular, all)) r.groups.add(g.length() == 0 ? "|" : g.toString());
        return r;
    }

    /** 21: cardNo -> the type of an unregistered physical card (16 fields); 4 unknown, 49 taken. */
    Reply physicalCardType(String[] f) {
        JsonObject card = physical(f(f, 0));
        if (card == null) return err(4);
        if (st.cardAnywhere(s(card, "cardNo")) != null) return err(49);
        JsonObject t = st.cardTypes.get(s(card, "typeId"));
        return ok(typeRow(st.typeMerchant.get(s(card, "typeId")), t, null, 16));
    }

    private JsonObject physical(String cardNo) {
        for (JsonObject c : Store.list(st.cat, "physicalCards")) if (s(c, "cardNo").equals(cardNo.replace("-", "").trim())) return c;
        return null;
    }

    private String pendingRequest(Member m, String typeId) {
        for (String[] q : m.requests) if (q[1].equals(typeId) && q[4].equals("P")) return q[0];
        return "";
    }

    /** The referrer's card for a code given at a join of type t; null when the code is blank. */
    private CardRec referrer(JsonObject t, String code, int[] rc) {
        if (code.isEmpty() || !"true".equals(s(t, "referral"))) return null;
        for (Member o : st.members) {
            for (CardRec c : o.cards) {
                if (c.typeId.equals(s(t, "id")) && code.equalsIgnoreCase(c.referralCode)) {
                    if (c.invited >= t.get("referralLimit").getAsInt()) rc[0] = 57;
                    return c;
                }
            }
        }
        rc[0] = 56;
        return null;
    }

    private CardRec join(Member m, JsonObject t, String cardNo, String[] extra, CardRec referrer) {
        CardRec c = st.addCard(m, s(t, "id"), cardNo, java.time.LocalDateTime.now());
        System.arraycopy(extra, 0, c.additional, 0, 8);
        if (referrer != null) {
            referrer.invited++;
            st.earn(c, t.get("refereePoint").getAsInt(), "0.00", "1", "Referral bonus", "");
            st.earn(referrer, t.get("referrerPoint").getAsInt(), "0.00", "1", "Referral bonus", "");
        }
        st.notify(m, "Card added", "Your " + s(t, "name") + " card " + c.cardNo + " is ready.", "CardRequest", c.cardNo,
                s(st.merchantOf(c), "name"));
        return c;
    }

    private static String[] extra(String[] f, int from) {
        String[] a = new String[8];
        for (int i = 0; i < 8; i++) a[i] = f(f, from + i);
        return a;
    }

    private static CardRec owned(Member m, String typeId) {
        for (CardRec c : m.cards) if (c.typeId.equals(typeId)) return c;
        return null;
    }

    /**
     * 39: id|password|clientCode|cardTypeId||GUID|8 additional fields|referralCode -> status`cardNo:
     * "0" joined, "1" request submitted for approval.
     */
    private Reply joinCard(Member m, String[] f) {
        JsonObject t = st.cardTypes.get(f(f, 3));
        if (t == null || !s(st.typeMerchant.get(f(f, 3)), "client").equalsIgnoreCase(f(f, 2))) return err(5);
        if (owned(m, f(f, 3)) != null) return err(25);
        if (!"true".equals(s(t, "availability"))) return err(37);
        if ("true".equals(s(t, "authorize"))) {
            if (!pendingRequest(m, f(f, 3)).isEmpty()) return err(45);
            m.requests.add(new String[]{"RQ" + (++st.seq), s(t, "id"), s(t, "name"), Store.now(), "P", ""});
            return ok(row("1", ""));
        }
        int[] rc = {0};
        CardRec referrer = referrer(t, f(f, 14), rc);
        if (rc[0] != 0) return err(rc[0]);
        return ok(row("0", join(m, t, null, extra(f, 6), referrer).cardNo));
    }

    /**
     * 38: id|password|cardNo|cardPIN|clientCode|cardTypeId|remark|GUID|8 additional fields|referral;
     * 4 unknown card, 3 wrong PIN, 49 registered already, 25 type already held.
     */
    private Reply registerPhysical(Member m, String[] f) {
        JsonObject card = physical(f(f, 2));
        if (card == null) return err(4);
        if (!s(card, "pin").equals(f(f, 3))) return err(3);
        if (st.cardAnywhere(s(card, "cardNo")) != null) return err(49);
        if (owned(m, s(card, "typeId")) != null) return err(25);
        JsonObject t = st.cardTypes.get(s(card, "typeId"));
        int[] rc = {0};
        CardRec referrer = referrer(t, f(f, 16), rc);
        if (rc[0] != 0) return err(rc[0]);
        CardRec c = join(m, t, s(card, "cardNo"), extra(f, 8), referrer);
        st.earn(c, card.get("points").getAsInt(), "0.00", "1", "Card balance", "");
        return ok();
    }

    /**
     * 55: id|password|GUID|cardTypeId -> code, start date, end date, invited count, then
     * who`points`slot rows (1 referee slot 0, 2 referrer slot 1).
     */
    private Reply referral(Member m, String typeId) {
        JsonObject t = st.cardTypes.get(typeId);
        if (t == null) return err(5);
        if (!"true".equals(s(t, "referral"))) return ok("", "", "", "0");
        CardRec mine = owned(m, typeId);
        return ok(mine == null ? "" : mine.referralCode, s(t, "referralStart"), s(t, "referralEnd"),
                String.valueOf(mine == null ? 0 : mine.invited),
                row(1, t.get("refereePoint").getAsInt(), 0), row(2, t.get("referrerPoint").getAsInt(), 1));
    }

    /** 45 -> the 8 required flags, then the 8 values (IC, address, state, country, gender, race, designation, marital). */
    private Reply additionalInfo(CardRec c) {
        List<Object> f = new ArrayList<>();
        for (JsonElement e : type(c).getAsJsonArray("required")) f.add(e.getAsString());
        f.addAll(List.of((Object[]) c.additional));
        return ok(row(f.toArray()));
    }

    /**
     * 9: id|password|companyCode|branchCode|GUID -> companyName`telNo`faxNo`address1`postcode`state`
     * country`email`url`latitude`longitude.
     */
    private Reply outlet(String client, String code) {
        JsonObject merchant = st.merchant(client), o = Store.find(merchant, "outlets", code);
        if (o == null) return err(2);
        return ok(row(s(o, "name"), s(o, "phone"), s(o, "fax"), s(o, "address"), s(o, "postcode"), s(o, "state"),
                s(o, "country"), s(o, "email"), s(o, "url"), s(o, "lat"), s(o, "lng")));
    }

    /**
     * 14: id|password|promotionId|GUID -> id`companyCode`title`description`imageUrl`companyName`
     * from`to`category`logoUrl`` then the outlets as code^name%code^name.
     */
    private Reply promotion(String id) {
        for (JsonObject merchant : st.merchants) {
            JsonObject p = Store.find(merchant, "promotions", id);
            if (p == null) continue;
            StringBuilder outlets = new StringBuilder();
            for (JsonElement e : p.getAsJsonArray("outlets")) {
                JsonObject o = Store.find(merchant, "outlets", e.getAsString());
                if (o != null) outlets.append(outlets.length() > 0 ? "%" : "").append(s(o, "code")).append('^').append(s(o, "name"));
            }
            return ok(row(s(p, "id"), s(merchant, "client"), s(p, "title"), s(p, "description"), s(p, "image"), s(merchant, "name"),
                    s(p, "from"), s(p, "to"), s(p, "category"), s(merchant, "logo"), "", "", outlets));
        }
        return err(21);
    }

    private static BigDecimal pointValue(JsonObject t) {
        return BigDecimal.valueOf(t.get("pointValue").getAsInt());
    }

    private static String amountOf(JsonObject t, int points) {
        return BigDecimal.valueOf(points).divide(pointValue(t), 2, RoundingMode.DOWN).toPlainString();
    }

    /** 10 -> cardNo`points`amount`cash`expiryDate (earliest expiry of the points held). */
    private Reply balance(CardRec c) {
        if (c.expiry.compareTo(LocalDate.now().toString()) < 0) return err(7);
        String expiry = "";
        for (Store.Lot l : c.lots) {
            if (l.points > 0 && !l.expiry.isBefore(LocalDate.now()) && (expiry.isEmpty() || l.expiry.toString().compareTo(expiry) < 0)) {
                expiry = l.expiry.toString();
            }
        }
        int points = Store.points(c);
        return ok(row(c.cardNo, points, amountOf(type(c), points), Store.money(c.cashCents), expiry));
    }

    /**
     * 11: id|password|cardNo|cardTypeId|redeemType|amount|GUID|token; redeemType "1" points, "2" an
     * amount worth pointValue points per unit. Takes the points -> redemptionID`token`transDate.
     */
    private Reply redeemPoints(CardRec c, String[] f) {
        JsonObject t = type(c);
        int points;
        try {
            BigDecimal value = new BigDecimal(f(f, 5));
            points = "2".equals(f(f, 4)) ? value.multiply(pointValue(t)).setScale(0, RoundingMode.UP).intValueExact()
                    : value.setScale(0, RoundingMode.UP).intValueExact();
        } catch (RuntimeException e) {
            return err(93);
        }
        if (points <= 0) return err(93);
        if (!Store.deduct(c, points)) return err(54);
        String id = "RD" + (++st.seq), now = Store.now();
        c.redeemLog.add(new String[]{now, s(st.merchantOf(c), "name"), "1", String.valueOf(points), amountOf(t, points),
                "Point redemption", "1", ""});
        return ok(row(id, Store.code("0123456789", 6), now));
    }

    private static Reply log(List<String[]> rows, int max) {
        Reply r = ok();
        for (int i = rows.size() - 1; i >= 0 && r.values.size() < max; i--) r.values.add(row((Object[]) rows.get(i)));
        return r.values.isEmpty() ? err(26) : r;
    }

    /**
     * 29 -> used and expired vouchers (26 when none, as for 15 and 16): voucherMemberID`voucherID`name`outlet`date`points`method`
     * expireDate`status ("Redeemed" or "Expired").
     */
    private Reply voucherLog(CardRec c) {
        Reply r = ok();
        for (VoucherRec v : c.vouchers) {
            String status = Store.status(v);
            if (status.equals("Active") || status.equals("Ongoing")) continue;
            JsonObject g = Store.gift(st.merchantOf(c), v.giftId);
            boolean used = status.equals("Used");
            r.values.add(row(v.vmId, v.giftId, s(g, "name"), used ? v.outlet : s(st.merchantOf(c), "name"),
                    used ? v.usedDate : v.validUntil, cost(g), used ? v.method : "1", v.validUntil, used ? "Redeemed" : "Expired"));
        }
        return r.values.isEmpty() ? err(26) : r;
    }

    /**
     * 52: id|password|cardNo|clientCode|voucherID|GUID -> takes the points; a voucher (type "2") is
     * issued into the card's vouchers -> its valid-until date; a gift (type "1") -> the redemption date.
     */
    private Reply redeemGift(CardRec c, String giftId) {
        JsonObject g = Store.gift(st.merchantOf(c), giftId);
        if (g == null || (!s(g, "redeemLastDate").isEmpty() && s(g, "redeemLastDate").compareTo(Store.now()) < 0)) return err(58);
        int points = num(cost(g), 0);
        if (!Store.deduct(c, points)) return err(54);
        c.redeemLog.add(new String[]{Store.now(), "Online catalogue", "1", String.valueOf(points), amountOf(type(c), points),
                s(g, "name"), "2", ""});
        if (!"2".equals(s(g, "type"))) return ok(row(Store.now()));
        VoucherRec v = st.issueVoucher(c, g);
        Member m = st.owner(c);
        st.notify(m, "Voucher issued", s(g, "name") + " is in your vouchers.", "Voucher", v.vmId + "%" + c.cardNo, s(st.merchantOf(c), "name"));
        return ok(row(v.validUntil.isEmpty() ? Store.now() : v.validUntil));
    }

    private CardRec voucherCard(Member m, String vmId, VoucherRec[] out) {
        for (CardRec c : m.cards) {
            for (VoucherRec v : c.vouchers) {
                if (v.vmId.equals(vmId)) {
                    out[0] = v;
                    return c;
                }
            }
        }
        return null;
    }

    private static int unusable(VoucherRec v) {
        String status = Store.status(v);
        return status.equals("Used") ? 39 : status.equals("Expired") ? 40 : 0;
    }

    /** 27: id|password|voucherMemberID|GUID -> voucherRow`swipeIndicator`remainSecond; 39 used, 40 expired. */
    private Reply voucher(Member m, String vmId) {
        VoucherRec[] v = {null};
        CardRec c = voucherCard(m, vmId, v);
        if (c == null) return err(55);
        int rc = unusable(v[0]);
        if (rc != 0) return err(rc);
        JsonObject g = Store.gift(st.merchantOf(c), v[0].giftId);
        String remain = v[0].status.equals("Ongoing") ? String.valueOf((v[0].swipeEnd - System.currentTimeMillis()) / 1000) : "";
        return ok(voucherRow(g, v[0], s(g, "swipe"), remain));
    }

    /**
     * 28: id|password|cardNo|voucherID|voucherMemberID|GUID|token -> the voucher is used at the
     * outlet counter: voucherOTPID`voucherMemberID`token`cardNo```transDate.
     */
    private Reply voucherOtp(Member m, CardRec c, String vmId) {
        VoucherRec[] v = {null};
        if (voucherCard(m, vmId, v) != c) return err(55);
        int rc = unusable(v[0]);
        if (rc != 0) return err(rc);
        v[0].status = "Used";
        v[0].usedDate = Store.now();
        v[0].method = "1";
        v[0].outlet = s(st.merchantOf(c), "name");
        return ok(row("VO" + (++st.seq), vmId, Store.code("0123456789", 6), c.cardNo, "", "", "", v[0].usedDate));
    }

    /** 53 starts a swipe voucher (it runs 15 minutes); 54 ends it, which uses it up. */
    private Reply swipe(Member m, String vmId, boolean start) {
        VoucherRec[] v = {null};
        CardRec c = voucherCard(m, vmId, v);
        if (c == null) return err(55);
        int rc = unusable(v[0]);
        if (rc != 0) return err(rc);
        if (start) {
            if (!v[0].status.equals("Active")) return err(39);
            v[0].status = "Ongoing";
            v[0].swipeEnd = System.currentTimeMillis() + SWIPE_MILLIS;
        } else {
            v[0].status = "Used";
            v[0].usedDate = Store.now();
        }
        v[0].method = "2";
        v[0].outlet = "Online";
        return ok();
    }
}
