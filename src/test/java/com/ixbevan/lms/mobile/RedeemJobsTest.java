/*
 * Exercises point redemption, gift and voucher redemption, PIN lock-out and reset, biometric
 * redemption, completion by push message and transaction history. signInWithCard signs in, then
 * fetches the profile (module 44) and first card (module 5) directly through ask. It stores the
 * session guid in a field that points, vouchers and the tests' own ask calls reuse, so it must run
 * before them. Screens are started with the card packed as the app packs it, dialogs are driven
 * through ShadowDialog, and server state is then checked through points and vouchers as well as on
 * screen. push delivers the message the messaging service would receive when a counter scan
 * completes.
 */
package com.ixbevan.lms.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerInitializer;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.RemoteMessage;
import com.ixbevan.lms.mobile.helper.BiometricManager;
import com.ixbevan.lms.mobile.helper.CommonUtil;
import com.ixbevan.lms.mobile.model.Card;
import com.ixbevan.lms.mobile.model.UserProfile;
import com.ixbevan.lms.mobile.services.ApiConfig;
import com.ixbevan.lms.mobile.services.CustomFirebaseMessagingService;
import com.ixbevan.lms.mobile.services.DataResult;
import com.ixbevan.lms.mobile.services.MobileAppEncryption;
import com.ixbevan.lms.mobile.services.QueryService;
import com.ixbevan.lms.mobile.ui.general.ApplicationClass;
import com.ixbevan.lms.mobile.ui.general.HistoryActivity;
import com.ixbevan.lms.mobile.ui.general.ReceiptDisplayActivity;
import com.ixbevan.lms.mobile.ui.general.RedeemActivity;
import com.ixbevan.lms.mobile.ui.general.RedeemVoucherDetailActivity;
import com.ixbevan.lms.mobile.ui.general.TransactionFragment;
import com.ixbevan.lms.mobile.ui.general.VoucherDetailsActivity;
import com.ixbevan.lms.mobile.ui.general.VoucherListActivity;
import com.ncorti.slidetoact.SlideToActView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/** The points, redemption, voucher and history jobs, run on the member-API stand-in. */
public class RedeemJobsTest extends AppTest {

    /**
     * The member id used for signing in and as the first field of every direct module request.
     */
    private static final String ID = "60123456789";

    private final ApplicationClass app = (ApplicationClass) RuntimeEnvironment.getApplication();

    @Test
    public void redeemShowsBalanceAndCatalogue() {
        RedeemActivity a = openRedeem(signInWithCard(ID));
        assertEquals(a.getString(R.string._pts, "1200"), text(a, R.id.mPoint));
        // The balance is asked again on coming back to the screen, and a push token refresh
        // starts its own request before that reply arrives; the reply still reaches the screen.
        CustomFirebaseMessagingService push = Robolectric.setupService(CustomFirebaseMessagingService.class);
        // A second balance request is started from outside the screen; the token refresh that
        // follows starts its own request while the balance reply is still pending.
        RedeemActivity.reqCardPointInquiry();
        push.onNewToken("fcm-token-2");
        // The loading dialog closes only when the balance reply has been handled, which is what
        // shows the reply still reached the screen.
        waitUntil("the balance reply handled", () -> !ShadowDialog.getLatestDialog().isShowing());
        ((ViewPager) a.findViewById(R.id.viewPager)).setCurrentItem(1);
        RecyclerView gifts = a.findViewById(R.id.mVoucherList);
        waitUntil("gift list", () -> count(gifts) == 3);
    }

    @Test
    public void expiredCardShowsOverlay() {
        // This member's card is expired, so the overlay covers the screen.
        RedeemActivity a = start(RedeemActivity.class, cardIntent(signInWithCard("new@example.com")));
        waitUntil("overlay", () -> a.findViewById(R.id.mExpiredLayout).getVisibility() == View.VISIBLE);
        assertEquals(a.getString(R.string.Card_is_expired), text(a, R.id.mExpiredText));
        // A tap on the Online Catalogue tab lands on the overlay, which closes the screen.
        TabLayout tabs = a.findViewById(R.id.tabLayout);
        View catalogue = tabs.getTabAt(1).view;
        int[] at = new int[2];
        catalogue.getLocationInWindow(at);
        // Centre of the second tab in window coordinates, so the touch passes through whatever
        // views lie above it, starting from the decor view.
        float x = at[0] + catalogue.getWidth() / 2f, y = at[1] + catalogue.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The tab never changed and the screen is finishing, so the touch was taken by the overlay
        // and not by the tab.
        assertEquals(0, tabs.getSelectedTabPosition());
        assertTrue(a.isFinishing());
    }

    @Test
    public void redeemPointsAtCounter() throws Exception {
        // A system brightness is set first. The final check reads the window's brightness after
        // success and expects no override to remain.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 102);
        Card card = signInWithCard(ID);
        RedeemActivity a = openRedeem(card);
        ((TextView) a.findViewById(R.id.mAmountValue)).setText("500");
        a.findViewById(R.id.mGo).performClick();
        // Three wrong PINs in a row: the first reply says two attempts are left, the second warns
        // of the last attempt, and the third shows the lock-out countdown.
        enterPin("000000");
        waitUntil("wrong PIN", () -> latestDialogText().contains(a.getString(R.string.invalid_pin_attempt_left, "2")));
        enterPin("000000");
        waitUntil("last try", () -> latestDialogText().contains(a.getString(R.string.invalid_pin_last_attempt_left)));
        enterPin("000000");
        waitUntil("locked", () -> latestDialogText().contains(a.getString(R.string.pin_attempt_countdown_standard, "5", "0")));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // From the lock-out, the reset path is chosen with SMS delivery, and an OTP is requested.
        ShadowDialog.getLatestDialog().findViewById(R.id.smsOption).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.otpSendButton).performClick();
        waitUntil("new PIN", () -> latestDialogText().contains(a.getString(R.string.reset_get_new_pin)));
        // The OTP the server issued for this member is entered as the new PIN.
        enterPin(server.lastOtp(ID));
        // The QR dialog shows 500 points as an amount of 5.00.
        waitUntil("QR", () -> latestDialogText().contains(a.getString(R.string.amount, "5.00")));
        // The balance is already deducted when the QR shows: 1200 - 500 = 700.
        assertEquals("700", points(card));
        // The push with this title is what turns the QR dialog into the success message.
        push("Redeem_Point");
        waitUntil("success", () -> latestDialogText().contains(a.getString(R.string.point_redemption_succ)));
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, a.getWindow().getAttributes().screenBrightness, 0.01f);
    }

    @Test
    public void tooFewPointsOnTheServer() {
        Card card = signInWithCard(ID);
        RedeemActivity a = openRedeem(card);
        // Module 11 spends 1000 of the 1200 points directly on the server, so the screen still
        // shows the old balance while the server holds 200.
        ask(11, ID + "|" + PASSWORD + "|" + card.getCardNo() + "|" + card.getCardTypeId() + "|1|1000|" + guid + "|");
        ((TextView) a.findViewById(R.id.mAmountValue)).setText("500");
        a.findViewById(R.id.mGo).performClick();
        enterPin("123456");
        // The 500-point redemption is refused for lack of points, and the server balance stays at
        // 200.
        waitUntil("54", () -> latestDialogText().contains(a.getString(R.string.err_insufficient_point)));
        assertEquals("200", points(card));
    }

    @Test
    public void redeemGift() {
        Card card = signInWithCard(ID);
        RedeemActivity a = openRedeem(card);
        ((ViewPager) a.findViewById(R.id.viewPager)).setCurrentItem(1);
        RecyclerView gifts = a.findViewById(R.id.mVoucherList);
        waitUntil("gift list", () -> count(gifts) == 3);
        RedeemVoucherDetailActivity d = start(RedeemVoucherDetailActivity.class, click(a, gifts, 0));
        d.findViewById(R.id.mShare).performClick();
        // The confirmation names the gift's cost before the PIN is asked.
        assertEquals("Redeem this voucher for 300 PTS?", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.mMessage)).getText().toString());
        enterPin("123456");
        waitUntil("redeemed", () -> latestDialogText().contains("You have redeemed Free Latte. It is valid until"));
        // 1200 - 300 = 900 after the gift, and the card now holds two vouchers instead of one.
        assertEquals("900", points(card));
        assertEquals(2, vouchers(card).size());
    }

    @Test
    public void useVoucherByCode() throws Exception {
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 51);
        Card card = signInWithCard(ID);
        VoucherListActivity l = start(VoucherListActivity.class, cardIntent(card));
        RecyclerView list = l.findViewById(R.id.mVoucherList);
        waitUntil("vouchers", () -> count(list) == 1);
        // The app's process is restarted with the voucher's image open: the image shows again.
        ActivityController<VoucherDetailsActivity> image = Robolectric.buildActivity(VoucherDetailsActivity.class, click(l, list, 0)).setup();
        waitUntil("voucher", () -> "Free Latte".equals(text(image.get(), R.id.mVoucherName)));
        image.get().findViewById(R.id.mImage).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The screen is rebuilt from its saved state with the image open, and the fragment tagged
        // "dialogFragment" must come back with a view.
        assertNotNull(restarted(image, "voucher").getSupportFragmentManager().findFragmentByTag("dialogFragment").getView());

        VoucherDetailsActivity v = start(VoucherDetailsActivity.class, click(l, list, 0));
        waitUntil("voucher", () -> "Free Latte".equals(text(v, R.id.mVoucherName)));
        v.findViewById(R.id.mShare).performClick();
        enterPin("123456");
        waitUntil("QR", () -> latestDialogText().contains(v.getString(R.string.show_voucher_qr)));
        // The card's voucher list on the server is already empty once the QR is shown.
        assertEquals(0, vouchers(card).size());
        push("Redeem_Voucher");
        waitUntil("success", () -> latestDialogText().contains(v.getString(R.string.voucher_redemption_succ)));
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, v.getWindow().getAttributes().screenBrightness, 0.01f);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the success dialog closes the voucher screen.
        assertTrue(v.isFinishing());
    }

    @Test
    public void voucherByBiometricsWhileThePinIsLockedShowsTheLockOut() throws Exception {
        // Sets up the device so biometric prompts are available, as the account tests do.
        AccountJobsTest.biometricDevice();
        Card card = signInWithCard(ID);
        // Three module 57 requests with the wrong PIN 999999 lock the redemption PIN on the server
        // before the screen is opened.
        for (int i = 0; i < 3; i++) ask(57, ID + "|" + PASSWORD + "|999999|" + guid);

        VoucherListActivity l = start(VoucherListActivity.class, cardIntent(card));
        RecyclerView list = l.findViewById(R.id.mVoucherList);
        waitUntil("vouchers", () -> count(list) == 1);
        VoucherDetailsActivity v = start(VoucherDetailsActivity.class, click(l, list, 0));
        waitUntil("voucher", () -> "Free Latte".equals(text(v, R.id.mVoucherName)));
        // The redemption PIN kept for biometrics, as the biometric settings screen stores it.
        BiometricManager keys = new BiometricManager.BiometricBuilder(v).build();
        // The key pair is generated under the alias that the encrypt call below uses.
        keys.generateRSAKeyPair("rsa_pin_key");
        // The PIN is encrypted with the public key and stored as Base64 under "encrypted_pin", and
        // biometric redemption is switched on.
        app.getSharedPreferences("my_prefs", Context.MODE_PRIVATE).edit()
                .putString("encrypted_pin", Base64.encodeToString(keys.encryptData(keys.getPublicKey("rsa_pin_key"), "123456"), Base64.DEFAULT))
                .putBoolean("is_redemption_bio_enable", true).apply();

        v.findViewById(R.id.mShare).performClick();
        waitUntil("the biometric prompt", () -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        // A successful fingerprint still leads to the server's lock-out reply, because the PIN it
        // sends is locked.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        waitUntil("the lock-out", () -> latestDialogText().contains(v.getString(R.string.pin_exceed)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.smsOption).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.otpSendButton).performClick();
        waitUntil("new PIN", () -> latestDialogText().contains(v.getString(R.string.reset_get_new_pin)));
    }

    @Test
    public void useVoucherBySlidingThenItIsUsed() {
        Card card = signInWithCard(ID);
        // Module 52 is sent for item G-KC-3. The card's voucher rows are then searched for the one
        // whose first field is G-KC-3, and its ninth field (index 8) is kept as the voucher member
        // id; vm stays empty if no row matches.
        ask(52, ID + "|" + PASSWORD + "|" + card.getCardNo() + "|" + card.getClientCode() + "|G-KC-3|" + guid);
        String vm = "";
        for (String row : vouchers(card)) {
            if (row.startsWith("G-KC-3`")) vm = CommonUtil.tokenize(row, "`").get(8);
        }
        VoucherDetailsActivity v = openVoucher(card, vm);
        waitUntil("voucher", () -> "RM10 Online Voucher".equals(text(v, R.id.mVoucherName)));
        v.findViewById(R.id.mShare).performClick();
        ((SlideToActView) ShadowDialog.getLatestDialog().findViewById(R.id.slidingButton)).completeSlider();
        // Two seconds of looper time let the slider finish and the next dialog appear before the
        // PIN is typed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        enterPin("123456");
        // An effectively final copy of vm, so the lambda below can capture it.
        String code = vm;
        waitUntil("ongoing", () -> code.equals(text(v, R.id.mOngoingCode)));
        v.findViewById(R.id.mEndVoucher).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitUntil("ended", () -> latestDialogText().contains(v.getString(R.string.success_end_voucher, "RM10 Online Voucher")));
        VoucherDetailsActivity again = openVoucher(card, vm);
        // Opening the same voucher again shows the already-redeemed error.
        waitUntil("39", () -> latestDialogText().contains(again.getString(R.string.err_voucher_redeemed)));
    }

    @Test
    public void historyListsWhatTheCardDid() throws Exception {
        Card card = signInWithCard(ID);
        // A 100-point redemption through module 11 and an uploaded receipt give the history one
        // item for each of these kinds.
        ask(11, ID + "|" + PASSWORD + "|" + card.getCardNo() + "|" + card.getCardTypeId() + "|1|100|" + guid + "|");
        uploadReceipt(card, "25.00");
        HistoryActivity h = openHistory(card);
        // Expected rows per list: two in "1", one in "2", none in "3" and one receipt in "4".
        assertEquals(2, count(transactions(h, "1")));
        assertEquals(1, count(transactions(h, "2")));
        assertEquals(0, count(transactions(h, "3")));
        RecyclerView receipts = transactions(h, "4");
        assertEquals(1, count(receipts));
        // The receipt row opens the receipt display screen, which must also start from that
        // intent.
        Intent shown = click(h, receipts, 0);
        assertEquals(ReceiptDisplayActivity.class.getName(), shown.getComponent().getClassName());
        start(ReceiptDisplayActivity.class, shown);
    }

    @Test
    public void pointsExpiring() {
        HistoryActivity h = openHistory(signInWithCard(ID));
        h.findViewById(R.id.expiredLayout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The expiring-points sheet is a fragment tagged "point_sheet", reached after the looper
        // runs the tap.
        View sheet = h.getSupportFragmentManager().findFragmentByTag("point_sheet").getView();
        RecyclerView dates = sheet.findViewById(R.id.pointExpireRecycleView);
        waitUntil("expiring points", () -> count(dates) == 1);
        String row = rowText(dates, 0);
        assertTrue(row, row.contains(h.getString(R.string.expiring_point, "1200")));
        // The one row shows all 1200 points expiring twelve months from today.
        assertTrue(row, row.contains(LocalDate.now().plusMonths(12).toString()));
    }

    // ---------------------------------------------------------------- steps

    /** Types the PIN into the latest PIN dialog and submits it. */
    private void enterPin(String pin) {
        // Earlier dialogs stay in the shown list, so the last one holding a PIN field is taken. If
        // none holds one, d stays null and the next line throws.
        Dialog d = null;
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown.findViewById(R.id.pin_view) != null) d = shown;
        }
        TextView pinView = d.findViewById(R.id.pin_view);
        // Clearing the field first means the full PIN is entered again even when the same PIN is
        // still in the field from a failed try.
        pinView.setText("");
        pinView.setText(pin);
        d.findViewById(R.id.btnSubmitPIN).performClick();
    }

    /** A push as the messaging service receives it; WorkManager started as its provider does on a device. */
    private void push(String title) {
        // getInstance throws IllegalStateException while WorkManager is not initialized; only then
        // is its initializer provider set up, so repeated pushes reuse the first set-up.
        try {
            WorkManager.getInstance(app);
        } catch (IllegalStateException e) {
            Robolectric.setupContentProvider(WorkManagerInitializer.class);
        }
        CustomFirebaseMessagingService service = Robolectric.setupService(CustomFirebaseMessagingService.class);
        // The message carries only data keys; "title" selects which redemption it completes.
        service.onMessageReceived(new RemoteMessage.Builder("app").addData("title", title).addData("body", "")
                .addData("sound", "").build());
    }

    /** The intent the home tab and the card tiles build: the card in a Bundle under R.string.bundle. */
    private Intent cardIntent(Card card) {
        // The card is wrapped in a Bundle under its class name, and the Bundle is stored under the
        // R.string.bundle key, the shape the screens read.
        Bundle bundle = new Bundle();
        bundle.putParcelable(Card.class.getName(), card);
        return new Intent().putExtra(app.getString(R.string.bundle), bundle);
    }

    private RedeemActivity openRedeem(Card card) {
        RedeemActivity a = start(RedeemActivity.class, cardIntent(card));
        // Waits for any balance text, so callers read a loaded balance.
        waitUntil("balance", () -> text(a, R.id.mPoint).length() > 0);
        return a;
    }

    private VoucherDetailsActivity openVoucher(Card card, String voucherMemberId) {
        // Unlike cardIntent, the card here is a direct extra, next to the voucher member id.
        VoucherDetailsActivity v = start(VoucherDetailsActivity.class, new Intent()
                .putExtra(app.getString(R.string.voucher_member_id), voucherMemberId).putExtra(Card.class.getName(), card));
        return v;
    }

    /** HistoryActivity once its chain of requests has ended and its tabs are set up. */
    private HistoryActivity openHistory(Card card) {
        HistoryActivity h = start(HistoryActivity.class, cardIntent(card));
        // The adapter is set only at the end of the history's requests, and the following idle
        // lets its fragments be created.
        waitUntil("history", () -> ((ViewPager) h.findViewById(R.id.mViewPager)).getAdapter() != null);
        shadowOf(Looper.getMainLooper()).idle();
        return h;
    }

    /** The list of the TransactionFragment of the given trx_name ("1" earned ... "4" receipts). */
    private RecyclerView transactions(HistoryActivity h, String trxName) {
        // Each page's child fragments are searched for the TransactionFragment whose "trx_name"
        // argument matches, and its list is returned.
        for (Fragment page : h.getSupportFragmentManager().getFragments()) {
            for (Fragment f : page.getChildFragmentManager().getFragments()) {
                if (f instanceof TransactionFragment && trxName.equals(f.getArguments().getString(h.getString(R.string.trx_name)))) {
                    return f.getView().findViewById(R.id.mTransactionList);
                }
            }
        }
        throw new AssertionError("no list " + trxName);
    }

    private static int count(RecyclerView list) {
        // A missing adapter or a hidden list counts as zero rows, so waits on count keep polling
        // until the list is both filled and shown.
        return list.getAdapter() == null || list.getVisibility() != View.VISIBLE ? 0 : list.getAdapter().getItemCount();
    }

    private static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // Returns null for positions outside the laid-out 1920 pixels.
        return list.findViewHolderForAdapterPosition(position);
    }

    /** Taps a row and returns the intent of the screen it starts. */
    private static Intent click(Activity a, RecyclerView list, int position) {
        row(list, position).itemView.performClick();
        // The tap's intent is taken from the activity's queue of started intents, so it is null if
        // the tap started nothing.
        return shadowOf(a).getNextStartedActivity();
    }

    private static String rowText(RecyclerView list, int position) {
        StringBuilder b = new StringBuilder();
        collect(row(list, position).itemView, b);
        return b.toString();
    }

    private static void collect(View v, StringBuilder b) {
        // Depth-first, each TextView's text followed by a newline, so a row's visible texts can be
        // searched as one string.
        if (v instanceof TextView) b.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), b);
        }
    }

    /** A receipt the member uploaded before, sent as UploadActivity sends it (module 58's body). */
    private void uploadReceipt(Card card, String amount) throws Exception {
        // The card number and amount are encrypted with EncryptWS, and the image is a short Base64
        // string sent as is.
        JSONObject body = new JSONObject().put("MemberLinkId", MobileAppEncryption.EncryptWS(card.getCardNo()))
                .put("ReceiptUserInputAmount", MobileAppEncryption.EncryptWS(amount)).put("base64image", "/9j/AA==");
        HttpURLConnection c = (HttpURLConnection) new URL(ApiConfig.RECEIPT_REQUIRED.getUploadReceiptUrl(null)).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        // Anything but HTTP 200 fails the test here, before the history is opened.
        assertEquals(200, c.getResponseCode());
    }

    private static String text(Activity a, int id) {
        return String.valueOf(((TextView) a.findViewById(id)).getText());
    }

    /** One module request through QueryService, as CallWebServices sends it; the reply's rows. */
    private static List<String> ask(int command, String enData) {
        // A reply without rows becomes an empty list, so callers that read get(0) fail with an
        // index error instead of a NullPointerException.
        DataResult r = send(command, enData);
        return r.values == null ? new ArrayList<>() : r.values;
    }

    /**
     * Set by signInWithCard and sent as the last field of later module requests.
     */
    private String guid;

    /**
     * Signs in (module 1) as LoginActivity leaves the app, with the profile MainActivity completes
     * from module 44; returns the member's first card (module 5).
     */
    private Card signInWithCard(String id) {
        UserProfile profile = signIn(id);
        // The first row of module 44 is split on backticks: field 0 is the guid, 1 the profile
        // name and 3 the mobile number.
        ArrayList<String> f44 = CommonUtil.tokenize(ask(44, id + "|" + PASSWORD + "||").get(0), "`");
        guid = f44.get(0);
        profile.setGUID(guid);
        profile.setProfileName(f44.get(1));
        profile.setMobileNo(f44.get(3));
        // The first row of module 5 is split on backticks, and its fifteen fields are passed to
        // the Card constructor in order.
        ArrayList<String> f = CommonUtil.tokenize(ask(5, id + "|" + PASSWORD + "|" + guid).get(0), "`");
        return new Card(f.get(0), f.get(1), f.get(2), f.get(3), f.get(4), f.get(5), f.get(6), f.get(7), f.get(8),
                f.get(9), f.get(10), f.get(11), f.get(12), f.get(13), f.get(14));
    }

    /** The card's vouchers on the stand-in (module 26). */
    private List<String> vouchers(Card card) {
        // One row per voucher held by the card, with backtick-separated fields.
        return ask(26, ID + "|" + PASSWORD + "|" + card.getCardNo() + "|" + card.getClientCode() + "|" + guid);
    }

    /** The card's point balance on the stand-in (module 10). */
    private String points(Card card) {
        // The balance is field 1 of the reply's first row; for example, after a 300-point gift it
        // reads "900".
        return CommonUtil.tokenize(ask(10, ID + "|" + PASSWORD + "|" + card.getCardNo() + "|" + card.getCardTypeId() + "|" + guid)
                .get(0), "`").get(1);
    }
}
