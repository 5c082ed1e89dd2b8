package memberapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import memberapi.Store.CardRec;
import memberapi.Store.Member;

import static memberapi.Store.s;

/**
 * The REST endpoints of ApiConfig, under /MemberAPI/ and /ReceiptAPI/: stamps and check-in,
 * receipt upload, face images and enrolment, the client package and point expiry. Replies are
 * {"responseCode":"00","responseMessage":...,"data":{...}}; the receipt upload answers
 * {"response":[{"ResponseCode",...}],"receiptData":[...]}.
 */
final class Rest {

    static final class Answer {
        int status = 200;
        String body;
    }

    private final Store st;

    Rest(Store store) {
        st = store;
    }

    Answer handle(String method, String path, String rawQuery, String contentType, byte[] body) {
        Map<String, String> p = query(rawQuery);
        Map<String, byte[]> files = new HashMap<>();
        int api = path.indexOf("/api/");
        String endpoint = api < 0 ? path : path.substring(api + 1);
        if ("POST".equals(method)) {
            if (contentType != null && contentType.startsWith("multipart/form-data")) {
                multipart(contentType, body, p, files);
            } else if (body.length > 0) {
                for (Map.Entry<String, JsonElement> e : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject().entrySet()) {
                    p.put(e.getKey(), e.getValue().isJsonNull() ? "" : e.getValue().getAsString());
                }
            }
        }
        switch (endpoint) {
            case "api/ClientPackage/GetClientPackage": {
                JsonObject merchant = st.merchant(p.getOrDefault("ClientID", ""));
                if (merchant == null) return reply("02", "Invalid merchant", null);
                JsonObject d = new JsonObject();
                d.addProperty("facialRecognition", s(merchant, "facialRecognition"));
                return reply("00", "Success", d);
            }
            case "api/ReceiptUpload/UploadNewReceiptV2": return receipt(p);
            case "api/ReceiptUpload/GetReceiptList": {
                String cardNo = decrypt(p.getOrDefault("memberLinkId", ""));
                CardRec c = cardNo == null ? null : st.cardAnywhere(cardNo);
                if (c == null) return receiptReply(400, "71", "Unknown member link", null);
                JsonArray data = new JsonArray();
                for (int i = c.receipts.size() - 1; i >= 0; i--) data.add(receiptJson(c, c.receipts.get(i)));
                return receiptReply(200, "00", "Success", data);
            }
        }
        Member m = st.member(p.getOrDefault("EmailMobileSocialID", ""));
        if (m == null || !m.password.equals(p.getOrDefault("userPsw", ""))) return reply("30", "Invalid member", null);
        CardRec c = Store.card(m, p.getOrDefault("CardNo", ""));
        switch (endpoint) {
            case "api/Member/MemberImageUpdate": {
                files.values().removeIf(b -> b.length == 0);
                if (files.get("file") == null) return reply("99", "The front image is missing", null);
                m.faces = new byte[][]{files.get("file"), files.get("fileLeft"), files.get("fileRight")};
                return reply("00", "Member image updated", null);
            }
            case "api/Member/MemberImageGet": {
                JsonObject d = new JsonObject();
                d.addProperty("memberImage", m.faces == null ? "" : "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(m.faces[0]));
                return reply("00", "Success", d);
            }
            case "api/Campaign/ScanCheckInCampaign": return checkIn(m, p);
        }
        if (c == null) return reply("04", "Invalid card", null);
        switch (endpoint) {
            case "api/Campaign/GetStampCampaignList": return stamps(c);
            case "api/Campaign/GetStampCampaignDetail": {
                JsonObject camp = Store.find(st.merchantOf(c), "stampCampaigns", p.getOrDefault("CampaignEventID", ""));
                if (camp == null) return reply("02", "Invalid campaign", null);
                JsonObject d = campaign(camp, st.stamp(c, s(camp, "id")));
                d.addProperty("campaignTnC", s(camp, "tnc"));
                return reply("00", "Success", d);
            }
            case "api/Member/MemberPointExpiryList": {
                Map<LocalDate, Integer> byDate = new TreeMap<>();
                for (Store.Lot l : c.lots) if (!l.expiry.isBefore(LocalDate.now())) byDate.merge(l.expiry, l.points, Integer::sum);
                JsonArray list = new JsonArray();
                for (Map.Entry<LocalDate, Integer> e : byDate.entrySet()) {
                    JsonObject o = new JsonObject();
                    o.addProperty("expiryDate", e.getKey().toString());
                    o.addProperty("totalPointExpiry", e.getValue());
                    o.addProperty("expiryDay", ChronoUnit.DAYS.between(LocalDate.now(), e.getKey()));
                    list.add(o);
                }
                JsonObject d = new JsonObject();
                d.add("pointExpiryList", list);
                return reply("00", "Success", d);
            }
            case "api/Member/MemberCardFREnrollStatusGet": {
                JsonObject d = new JsonObject();
                d.addProperty("cardFRStatus", c.faceEnrolled);
                return reply("00", "Success", d);
            }
            case "api/Member/MemberCardFREnroll": {
                boolean enable = Boolean.parseBoolean(p.getOrDefault("enable", "false"));
                if (enable && m.faces == null) return reply("99", "No face image on file", null);
                c.faceEnrolled = enable;
                return reply("00", enable ? "Enrolled" : "Enrolment removed", null);
            }
        }
        Answer a = reply("404", "Unknown endpoint " + endpoint, null);
        a.status = 404;
        return a;
    }

    private static Answer reply(String code, String message, JsonObject data) {
        JsonObject o = new JsonObject();
        o.addProperty("responseCode", code);
        o.addProperty("responseMessage", message);
        o.add("data", data == null ? new JsonObject() : data);
        Answer a = new Answer();
        a.body = o.toString();
        return a;
    }

    private JsonObject campaign(JsonObject camp, Store.Stamp stamp) {
        JsonObject o = new JsonObject();
        boolean done = !stamp.completedDate.isEmpty();
        o.addProperty("campaignEventID", s(camp, "id"));
        o.addProperty("campaignStatus", done ? 97 : s(camp, "endDate").compareTo(LocalDate.now().toString()) < 0 ? 99 : 0);
        o.addProperty("campaignImg", s(camp, "image"));
        o.addProperty("stampImg", s(camp, "stampImg"));
        o.addProperty("campaignName", s(camp, "name"));
        o.addProperty("campaignDesc", s(camp, "description"));
        o.addProperty("campaignEndDate", s(camp, "endDate"));
        o.addProperty("currentStamp", stamp.current);
        o.addProperty("totalStampRequired", camp.get("total").getAsInt());
        o.addProperty("voucherCollectedDate", stamp.completedDate);
        return o;
    }

    /** The card's merchant's campaigns: in progress under Valid, completed under Completed. */
    private Answer stamps(CardRec c) {
        JsonArray valid = new JsonArray(), completed = new JsonArray();
        for (JsonObject camp : Store.list(st.merchantOf(c), "stampCampaigns")) {
            Store.Stamp stamp = st.stamp(c, s(camp, "id"));
            (stamp.completedDate.isEmpty() ? valid : completed).add(campaign(camp, stamp));
        }
        JsonObject d = new JsonObject();
        d.add("stampCampaignEventValidList", valid);
        d.add("stampCampaignEventCompletedList", completed);
        return reply("00", "Success", d);
    }

    /** One stamp on a campaign; the last one completes it and issues its reward voucher. */
    private String addStamp(Member m, CardRec c, String campaignId) {
        JsonObject camp = Store.find(st.merchantOf(c), "stampCampaigns", campaignId);
        if (camp == null || s(camp, "endDate").compareTo(LocalDate.now().toString()) < 0) return "71";
        Store.Stamp stamp = st.stamp(c, campaignId);
        if (!stamp.completedDate.isEmpty()) return "98";
        if (stamp.days.contains(LocalDate.now())) return "134";
        stamp.days.add(LocalDate.now());
        if (++stamp.current >= camp.get("total").getAsInt()) {
            stamp.completedDate = Store.now();
            JsonObject gift = Store.gift(st.merchantOf(c), s(camp, "rewardGiftId"));
            String vmId = gift == null ? "" : st.issueVoucher(c, gift).vmId;
            st.notify(m, "Stamp card complete", s(camp, "name") + ": your reward is in your vouchers.", "CampaignReward",
                    campaignId + "%2%" + s(st.merchantOf(c), "client") + "%" + c.cardNo + "%" + vmId, s(st.merchantOf(c), "name"));
        }
        return "00";
    }

    /** QR check-in: clientID, merchantHQID, merchantID, campaignEventID, stampSequence. */
    private Answer checkIn(Member m, Map<String, String> p) {
        for (CardRec c : m.cards) {
            if (s(st.merchantOf(c), "client").equalsIgnoreCase(p.getOrDefault("clientID", ""))) {
                String code = addStamp(m, c, p.getOrDefault("campaignEventID", ""));
                return reply(code, code.equals("00") ? "Checked in" : code.equals("134") ? "Daily limit reached" : "Check-in failed", null);
            }
        }
        return reply("71", "No card of this merchant", null);
    }

    /** Approves the receipt at once: pointsPerUnit points per unit, and a stamp for a named campaign. */
    private Answer receipt(Map<String, String> p) {
        String cardNo = decrypt(p.getOrDefault("MemberLinkId", "")), amountText = decrypt(p.getOrDefault("ReceiptUserInputAmount", ""));
        CardRec c = cardNo == null ? null : st.cardAnywhere(cardNo);
        BigDecimal amount;
        try {
            amount = new BigDecimal(amountText.replace(",", "").trim()).setScale(2, java.math.RoundingMode.HALF_UP);
        } catch (RuntimeException e) {
            amount = null;
        }
        JsonObject t = c == null ? null : st.cardTypes.get(c.typeId);
        if (c == null || amount == null || amount.signum() <= 0 || !"true".equals(s(t, "enableReceipt"))
                || p.getOrDefault("base64image", "").isEmpty()) {
            return receiptReply(400, "71", "Receipt cannot be accepted", null);
        }
        Member m = st.owner(c);
        Store.Receipt r = new Store.Receipt();
        r.salesId = "S" + (++st.seq);
        r.date = Store.now();
        r.amount = amount.toPlainString();
        r.points = amount.multiply(BigDecimal.valueOf(t.get("pointsPerUnit").getAsInt())).intValue();
        r.image = p.get("base64image");
        c.receipts.add(r);
        st.earn(c, r.points, r.amount, "1", s(st.merchantOf(c), "name"), r.salesId);
        String campaign = p.getOrDefault("CampaignEventID", "0");
        if (!campaign.isEmpty() && !campaign.equals("0")) addStamp(m, c, campaign);
        JsonArray data = new JsonArray();
        data.add(receiptJson(c, r));
        return receiptReply(200, "00", "Receipt approved", data);
    }

    private JsonObject receiptJson(CardRec c, Store.Receipt r) {
        JsonObject o = new JsonObject();
        o.addProperty("SalesId", r.salesId);
        o.addProperty("Merchant", s(st.merchantOf(c), "name"));
        o.addProperty("ReceiptDate", r.date);
        o.addProperty("Status", "A");
        o.addProperty("Reason", "");
        o.addProperty("TotalPoint", String.valueOf(r.points));
        o.addProperty("TotalFinalAmount", r.amount);
        o.addProperty("ImageUrl1", "data:image/jpeg;base64," + r.image);
        return o;
    }

    private static Answer receiptReply(int status, String code, String message, JsonArray data) {
        JsonObject head = new JsonObject(), o = new JsonObject();
        head.addProperty("ResponseCode", code);
        head.addProperty("ResponseMessage", message);
        JsonArray response = new JsonArray();
        response.add(head);
        o.add("response", response);
        o.add("receiptData", data == null ? new JsonArray() : data);
        Answer a = new Answer();
        a.status = status;
        a.body = o.toString();
        return a;
    }

    /** The app's EncryptWS undone (AES/CBC/PKCS5Padding, Base64); null when it is not such text. */
    static String decrypt(String text) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec("IxbLmsMobileKey1".getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec("IxbLmsMobileIV16".getBytes(StandardCharsets.UTF_8)));
            return new String(cipher.doFinal(Base64.getMimeDecoder().decode(text)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** Query parameters, keyed without regard to case (the app sends "cardNo" and "CardNo"). */
    private static Map<String, String> query(String raw) {
        Map<String, String> p = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (raw == null) return p;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return p;
    }

    /** multipart/form-data: text parts into fields, parts with a filename into files. */
    private static void multipart(String contentType, byte[] body, Map<String, String> fields, Map<String, byte[]> files) {
        String boundary = contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length + 2, next = indexOf(body, delim, start);
            if (next < 0) break;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0 || headerEnd > next) break;
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, next - 2));
            String name = headers.replaceAll("(?s).*?;\\s*name=\"([^\"]*)\".*", "$1");
            if (headers.contains("filename=")) files.put(name, content);
            else fields.put(name, new String(content, StandardCharsets.UTF_8));
            pos = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }
}
