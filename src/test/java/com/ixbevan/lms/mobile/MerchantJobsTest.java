/*
 * Drives the app's merchant flows end to end under Robolectric: the merchants tab lists, joining a
 * card type from the join screen, adding physical cards by scan or by typed number, merchant QR
 * codes, card requests, a card's additional info and a card type's benefits. Each test signs in,
 * starts real activities and then polls with waitUntil until responses from the test server reach
 * the views. Where a click posts work, the test idles the main looper so that work runs. Small
 * helpers build the join intent, tap carousel cards, find dialog fragments by tag and count
 * adapter items. Where no device input exists, the tests reach private listeners by reflection and
 * call them directly.
 */
package com.ixbevan.lms.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.ixbevan.lms.mobile.helper.CommonUtil;
import com.ixbevan.lms.mobile.model.UserProfile;
import com.ixbevan.lms.mobile.services.DataResult;
import com.ixbevan.lms.mobile.services.MobileAppEncryption;
import com.ixbevan.lms.mobile.services.QueryService;
import com.ixbevan.lms.mobile.ui.general.AddCardActivity;
import com.ixbevan.lms.mobile.ui.general.AddCardManualActivity;
import com.ixbevan.lms.mobile.ui.general.AddCardRequestActivity;
import com.ixbevan.lms.mobile.ui.general.AdditionalInfoActivity;
import com.ixbevan.lms.mobile.ui.general.ApplicationClass;
import com.ixbevan.lms.mobile.ui.general.BenefitsActivity;
import com.ixbevan.lms.mobile.ui.general.CameraActivity;
import com.ixbevan.lms.mobile.ui.general.HomeFragment;
import com.ixbevan.lms.mobile.ui.general.MainActivity;
import com.ixbevan.lms.mobile.ui.general.MerchantCardFragment;
import com.ixbevan.lms.mobile.ui.general.ScanActivity;
import com.ixbevan.lms.mobile.ui.general.TermsConditionActivity;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;

public class MerchantJobsTest extends AppTest {

    /**
     * Signs in, starts MainActivity and blocks until the card counter reads "1/2". Tests that
     * later wait for a counter ending in "/3" rely on this starting count.
     */
    private static MainActivity home() {
        signIn("60123456789");
        MainActivity main = start(MainActivity.class, new Intent());
        waitUntil("the home cards", () -> text(main, R.id.mCount).equals("1/2"));
        return main;
    }

    /**
     * Throws ClassCastException if the id is not a TextView, and NullPointerException if the
     * activity has no view with that id.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Returns -1 while no adapter is attached, so a waitUntil comparing against a positive count
     * keeps polling instead of failing on a null adapter.
     */
    static int items(View root, int id) {
        RecyclerView list = root.findViewById(id);
        return list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    /**
     * Moves the main looper's clock forward by the given time and runs every posted or delayed
     * task that falls due.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The camera is a device: opens ScanActivity as the home tab does and hands its decoder the text. */
    private static ScanActivity scan(MainActivity main, String text) throws Exception {
        HomeFragment.scanQr();
        // getNextStartedActivity removes the intent from main's queue, so each scan consumes the
        // ScanActivity start that scanQr recorded.
        ScanActivity scanner = start(ScanActivity.class, shadowOf(main).getNextStartedActivity());
        // The decoder callback is private, so it is read by reflection and called with the text as
        // a QR_CODE result that has no raw bytes and no result points.
        Field f = ScanActivity.class.getDeclaredField("callback");
        f.setAccessible(true);
        ((BarcodeCallback) f.get(scanner)).barcodeResult(
                new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null));
        // Gives the decoder's posted handling time to run before the caller checks finishing state
        // or dialogs.
        idle(50);
        return scanner;
    }

    private static String qr(String payload) throws Exception {
        // Encrypts the payload and wraps it in the app's manual Base64 format, producing the form
        // the scanner parses as a merchant code.
        return CommonUtil.addManualBase64Format(MobileAppEncryption.EncryptQR(payload));
    }

    /** AddCardActivity as a merchant tile starts it, its carousel loaded. */
    static AddCardActivity joinScreen(String client, String name) {
        return start(AddCardActivity.class, joinIntent(client, name));
    }

    private static Intent joinIntent(String client, String name) {
        // Each extra is keyed by a string resource. The card_indicator extra is "false", and the
        // client code and merchant name are set as a merchant tile would pass them.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), AddCardActivity.class);
        i.putExtra(RuntimeEnvironment.getApplication().getString(R.string.card_indicator), "false");
        i.putExtra(RuntimeEnvironment.getApplication().getString(R.string.client), client);
        i.putExtra(RuntimeEnvironment.getApplication().getString(R.string.merchant_name), name);
        return i;
    }

    static void tapCard(AddCardActivity screen, int position) {
        // Scrolls first because findViewHolderForAdapterPosition returns null for a position that
        // is not laid out, which would make the click below throw. The 500 ms idle lets layout
        // finish, and the 100 ms idle after the click lets its posted work run.
        RecyclerView carousel = screen.findViewById(R.id.mItemScrollView);
        carousel.scrollToPosition(position);
        idle(500);
        carousel.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.image).performClick();
        idle(100);
    }

    static View dialogView(FragmentActivity a, String tag) {
        // Returns null when no fragment holds the tag or its view is not created yet, so callers
        // can use it directly as a waitUntil condition.
        DialogFragment d = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
        return d == null ? null : d.getView();
    }

    /** Fills the additional fields page of Style Star (NRIC, address, state, country, race, occupation). */
    private static void fillAdditionalFields(View page) {
        ((Spinner) page.findViewById(R.id.mCountry)).setSelection(2); // Singapore: state is typed
        ((Spinner) page.findViewById(R.id.mRace)).setSelection(1);
        ((EditText) page.findViewById(R.id.mNRIC)).setText("S1234567D");
        ((EditText) page.findViewById(R.id.mAddress)).setText("1 Orchard Road");
        ((EditText) page.findViewById(R.id.mStateText)).setText("Central");
        // Spinner selection callbacks are posted, so this idle lets them run before the caller
        // clicks confirm.
        idle(100);
    }

    // 1. The merchants tab: module 35 fills the three lists; search; pull to refresh; offline.
    @Test
    public void merchantsTabListsSearchesRefreshesAndGoesOffline() throws Exception {
        MainActivity main = home();
        MainActivity.changePage(1);
        // Finds the merchants fragment by type among the attached fragments. If none is attached,
        // tab stays null and the first lookup throws.
        View tab = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MerchantCardFragment) tab = f.getView();
        }
        // Holds an effectively final copy for the lambdas, because tab is reassigned in the loop.
        View page = tab;
        // Waits only on the all-merchants list and then expects the newly added and popular lists
        // to hold two items each already.
        waitUntil("the merchant lists", () -> items(page, R.id.all_recycler_view) == 4);
        assertEquals(2, items(tab, R.id.newly_recycler_view));
        assertEquals(2, items(tab, R.id.popular_recycler_view));

        android.widget.SearchView search = tab.findViewById(R.id.mSearch);
        // The search view is expanded before queries are set. Matches appear in the temporary
        // list, so "kopi" must match exactly one merchant.
        search.setIconified(false);
        search.setQuery("kopi", false);
        assertEquals(1, items(tab, R.id.temp_recycler_view));
        search.setQuery("", false);
        // A query that matches nothing shows the no-card text with the query formatted into the
        // merchant_not_found string.
        search.setQuery("zzz", false);
        assertEquals(View.VISIBLE, tab.findViewById(R.id.mNoCardText).getVisibility());
        assertEquals(main.getString(R.string.merchant_not_found, "zzz"), ((TextView) tab.findViewById(R.id.mNoCardText)).getText().toString());

        // The refresh listener is a private field of SwipeRefreshLayout, so it is read by
        // reflection and invoked instead of simulating a pull gesture.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        SwipeRefreshLayout.OnRefreshListener refresh = (SwipeRefreshLayout.OnRefreshListener) f.get(tab.findViewById(R.id.mSwipeContainer));
        refresh.onRefresh();
        // The progress bar appears at once on refresh and must turn GONE when the reload finishes,
        // after which the merchant list is visible again.
        assertEquals(View.VISIBLE, page.findViewById(R.id.mProgressBar).getVisibility());
        waitUntil("the reload", () -> page.findViewById(R.id.mProgressBar).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, tab.findViewById(R.id.mMerchantList).getVisibility());

        // With the server stopped, the next refresh fails. The offline layout appears and a dialog
        // reports the server connection as unavailable.
        server.stop();
        refresh.onRefresh();
        waitUntil("the offline view", () -> page.findViewById(R.id.mOfflineLayout).getVisibility() == View.VISIBLE);
        assertTrue(latestDialogText().contains(main.getString(R.string.Connection_to_server_is_unavailable)));
    }

    // 2. Join a merchant's card type that asks for additional fields; module 39 adds it to home.
    @Test
    public void joinCardWithAdditionalFieldsShowsItOnHome() {
        MainActivity main = home();
        AddCardActivity join = joinScreen("STYLE02", "Style Avenue");
        // The join screen's carousel must load two card types before any tap, because tapCard
        // needs a bound view holder.
        waitUntil("the card types", () -> items(join.getWindow().getDecorView(), R.id.mItemScrollView) == 2);

        tapCard(join, 0); // Style VIP is the member's already
        // Tapping a card type the member already holds ends in the add_card_err dialog instead of
        // a join dialog.
        assertTrue(latestDialogText().contains(join.getString(R.string.add_card_err)));

        tapCard(join, 1);
        // The terms button starts TermsConditionActivity with the card type's terms text under the
        // terms_conditions key.
        join.findViewById(R.id.mTerms).performClick();
        Intent terms = shadowOf(join).getNextStartedActivity();
        assertEquals(TermsConditionActivity.class.getName(), terms.getComponent().getClassName());
        assertEquals("Open to all shoppers.", terms.getStringExtra(join.getString(R.string.terms_conditions)));

        // Also waits for the country spinner to hold four entries, because fillAdditionalFields
        // later selects index 2.
        waitUntil("the join dialog and its lists", () -> dialogView(join, "dialogFragment") != null
                && ((Spinner) dialogView(join, "dialogFragment").findViewById(R.id.mCountry)).getCount() == 4);
        View dialog = dialogView(join, "dialogFragment");
        dialog.findViewById(R.id.mConfirm).performClick(); // Next
        idle(100);
        // Style Avenue's client package (GET_CLIENT_PACKAGE) has facial recognition.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.mFacialLayout).getVisibility());
        dialog.findViewById(R.id.mConfirm).performClick(); // nothing filled in
        idle(100);
        // Confirming with the fields empty sets an error on the NRIC field, and the dialog stays
        // open for the filled retry.
        assertNotNull(((EditText) dialog.findViewById(R.id.mNRIC)).getError());
        fillAdditionalFields(dialog);
        dialog.findViewById(R.id.mConfirm).performClick();
        // Success finishes the join screen, and home's counter moves from "1/2" to a count ending
        // in "/3".
        waitUntil("the new card on home", () -> join.isFinishing() && text(main, R.id.mCount).endsWith("/3"));
    }

    // 2, error paths: an unavailable card type shows the merchant's contact (43); no card types (26);
    // a failed client package request still loads the card types.
    @Test
    public void unavailableCardOrNoCardTypesShowTheMerchantContact() throws Exception {
        signIn("60123456789");
        // Port 0 lets the system pick a free port. The app is pointed at a socket that accepts one
        // connection and closes it unanswered, so the first request sent there fails.
        ServerSocket dropping = new ServerSocket(0); // drops the client package request, then points the app back
        System.setProperty("lms.api.base", "http://127.0.0.1:" + dropping.getLocalPort() + "/");
        new Thread(() -> {
            // Try-with-resources closes both sockets once the connection arrives, and the base URL
            // is then set back to the test server's.
            try (ServerSocket socket = dropping; Socket request = socket.accept()) {
                System.setProperty("lms.api.base", server.baseUrl());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }).start();
        AddCardActivity style = joinScreen("STYLE02", "Style Avenue");
        // The card types still load after the failed client package request.
        waitUntil("the card types", () -> items(style.getWindow().getDecorView(), R.id.mItemScrollView) == 2);

        AddCardActivity well = joinScreen("WELL03", "Wellness Hub");
        waitUntil("the card types", () -> items(well.getWindow().getDecorView(), R.id.mItemScrollView) == 1);
        // The only card type here is unavailable, so tapping it opens a dialog with the merchant's
        // contact phone.
        tapCard(well, 0);
        waitUntil("the contact dialog", () -> latestDialogText().contains("+60355550100"));

        AddCardActivity book = joinScreen("BOOK04", "Book Nook");
        // This merchant has no card types. The contact dialog appears without a tap, and the
        // no-card layout is shown.
        waitUntil("the contact dialog", () -> latestDialogText().contains("hello@booknook.example"));
        assertEquals(View.VISIBLE, book.findViewById(R.id.mNoCardLayout).getVisibility());
    }

    // 2 and 3: a join dialog that Android recreates has lost its card, so it closes.
    @Test
    public void recreatedJoinDialogsCloseAndOpenAgain() throws Exception {
        signIn("60123456789");
        // Controllers are used instead of start so the activities can be recreated and restarted
        // later.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        waitUntil("the home cards", () -> text(home.get(), R.id.mCount).equals("1/2"));
        ActivityController<AddCardActivity> join = Robolectric.buildActivity(AddCardActivity.class,
                joinIntent("STYLE02", "Style Avenue")).setup();
        waitUntil("the card types", () -> items(join.get().getWindow().getDecorView(), R.id.mItemScrollView) == 2);
        tapCard(join.get(), 1);
        waitUntil("the join dialog", () -> dialogView(join.get(), "dialogFragment") != null);
        // After recreate, join.get() returns a new activity instance, so the test works on turned
        // from here on.
        join.recreate(); // the phone is turned
        AddCardActivity turned = join.get();
        waitUntil("the card types", () -> items(turned.getWindow().getDecorView(), R.id.mItemScrollView) == 2);
        // The dialog fragment restored with the activity has lost its card, so it must be gone
        // once the card types load again.
        assertNull(dialogView(turned, "dialogFragment"));
        tapCard(turned, 1);
        waitUntil("the join dialog", () -> dialogView(turned, "dialogFragment") != null);
        // Tapping again opens a fresh dialog titled for the second card type, which shows the
        // carousel still works after recreation.
        assertEquals("Join Style Star", ((TextView) dialogView(turned, "dialogFragment").findViewById(R.id.txtAddCard)).getText().toString());
        dialogView(turned, "dialogFragment").findViewById(R.id.mCancel).performClick();

        scan(home.get(), "6012000000007777246802");
        waitUntil("the physical card's dialog", () -> dialogView(home.get(), "AddPhysicalCard") != null);
        // The restored home activity is checked after 500 ms, and the physical card's dialog must
        // not survive the restart.
        MainActivity restored = restarted(home, "card");
        idle(500);
        assertNull(dialogView(restored, "AddPhysicalCard"));
    }

    // 3. A physical card's QR code through the camera screen: module 21, the join dialog, module 38.
    @Test
    public void scannedPhysicalCardIsAddedToHome() throws Exception {
        MainActivity main = home();
        ScanActivity scanner = scan(main, "6012000000007777246802");
        // A decoded physical-card code finishes the scanner at once, and main then shows the
        // AddPhysicalCard dialog.
        assertTrue(scanner.isFinishing());
        waitUntil("the join dialog and its lists", () -> dialogView(main, "AddPhysicalCard") != null
                && ((Spinner) dialogView(main, "AddPhysicalCard").findViewById(R.id.mCountry)).getCount() == 4);
        View dialog = dialogView(main, "AddPhysicalCard");
        dialog.findViewById(R.id.mConfirm).performClick(); // Next
        idle(100);
        fillAdditionalFields(dialog);
        dialog.findViewById(R.id.mConfirm).performClick();
        // The first confirm only moves to the fields page. The second confirm submits, and the
        // card counter then ends in "/3".
        waitUntil("the new card on home", () -> text(main, R.id.mCount).endsWith("/3"));
    }

    // 3, error path: the typed number and PIN are checked, then reach the scanner's receiver (module 21).
    @Test
    public void typedCardNumberIsCheckedThenLooksUpTheCard() throws Exception {
        MainActivity main = home();
        HomeFragment.scanQr();
        ScanActivity scanner = start(ScanActivity.class, shadowOf(main).getNextStartedActivity());
        // The add-card layout on the scanner opens manual entry, taken from the scanner's started
        // intents.
        scanner.findViewById(R.id.mAddCardLayout).performClick();
        AddCardManualActivity manual = start(AddCardManualActivity.class, shadowOf(scanner).getNextStartedActivity());
        EditText number = manual.findViewById(R.id.mCardNo), pin = manual.findViewById(R.id.mCardPIN);
        number.setText("6012000000007777");
        pin.setText("2468");
        manual.findViewById(R.id.mConfirm).performClick();
        // A four-digit PIN fails the length check with Invalid_length on the PIN field. The
        // six-digit PIN passes.
        assertEquals(manual.getString(R.string.Invalid_length), String.valueOf(pin.getError()));
        pin.setText("246802");
        manual.findViewById(R.id.mConfirm).performClick();
        idle(100);
        // A valid entry finishes both the manual screen and the scanner. The looked-up card then
        // opens the physical card dialog on main.
        assertTrue(manual.isFinishing() && scanner.isFinishing());
        waitUntil("the join dialog", () -> dialogView(main, "AddPhysicalCard") != null);
    }

    // 4. Merchant QR codes: check-in (REST), receipt (camera), the merchant's own code (60), unreadable.
    @Test
    public void merchantQrCodesCheckInOpenTheCameraOrTheMerchant() throws Exception {
        MainActivity main = home();
        // Camera permission is granted first so the first code can start CameraActivity without a
        // permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        // The payloads differ by field count and flags: the first starts CameraActivity, a single
        // client code opens that merchant's join screen, and the six-field code checks in through
        // the server.
        scan(main, qr("KOPI01|KOPI01|KC-MV|0|true"));
        assertEquals(CameraActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        scan(main, qr("STYLE02"));
        // The join screen starts only after a server lookup. peekNextStartedActivity waits without
        // consuming the intent, so getNextStartedActivity can read it next.
        waitUntil("the merchant's cards", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent join = shadowOf(main).getNextStartedActivity();
        assertEquals(AddCardActivity.class.getName(), join.getComponent().getClassName());
        assertEquals("Style Avenue", join.getStringExtra(main.getString(R.string.merchant_name)));

        // Text that is not in the wrapped code format shows the invalid_qr dialog.
        scan(main, "{not a code}");
        assertTrue(latestDialogText().contains(main.getString(R.string.invalid_qr)));

        scan(main, qr("KOPI01|KOPI01|KC-MV|SC-KC-1|false|1"));
        waitUntil("the check-in", () -> latestDialogText().contains(main.getString(R.string.check_in_successfully)));
    }

    // 5. Card requests: module 42 fills the three tabs; each row's dialog (pending, rejected via 43).
    @Test
    public void cardRequestsFillTheTabsAndShowTheirDialogs() {
        signIn("60123456789");
        AddCardRequestActivity requests = start(AddCardRequestActivity.class, new Intent());
        ViewPager pager = requests.findViewById(R.id.viewPager);
        // The pager adapter is attached only after the requests arrive, so tabs cannot be selected
        // before this.
        waitUntil("the request tabs", () -> pager.getAdapter() != null);
        // Names expected in the pending and rejected dialogs. The approved tab's dialog is checked
        // only for its title, since tab < 2 skips it.
        String[] shown = {"Kopi Corner", "Kopi Corner", "Style Avenue"};
        String[] titles = {requests.getString(R.string.pending_request), requests.getString(R.string.rejected_request),
                requests.getString(R.string.approved_request)};
        for (int tab = 0; tab < 3; tab++) {
            pager.setCurrentItem(tab);
            idle(200);
            // Tab index 0, 1 and 2 maps to req_type "1", "2" and "3" in the fragment's arguments.
            View page = tabPage(requests, String.valueOf(tab + 1));
            assertEquals(1, items(page, R.id.request_recycler_view));
            RecyclerView list = page.findViewById(R.id.request_recycler_view);
            list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.requestLayout).performClick();
            // Copied to a final local so the lambda can use it.
            String title = titles[tab];
            waitUntil("the request dialog", () -> latestDialogText().contains(title));
            if (tab < 2) {
                assertTrue(latestDialogText().contains(shown[tab]));
            }
        }
    }

    /**
     * Returns the view of the first fragment whose req_type argument equals reqType, or null when
     * none matches. Fragments without arguments are skipped.
     */
    private static View tabPage(FragmentActivity a, String reqType) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f.getArguments() != null && reqType.equals(f.getArguments().getString(a.getString(R.string.req_type)))) {
                return f.getView();
            }
        }
        return null;
    }

    // 6. Additional info of a card: 45 shows it, 47-50 fill the choices, 46 saves; the stand-in holds it.
    @Test
    public void additionalInfoIsShownEditedAndSaved() {
        signIn("60123456789");
        Intent i = new Intent(RuntimeEnvironment.getApplication(), AdditionalInfoActivity.class);
        i.putExtra(RuntimeEnvironment.getApplication().getString(R.string.card_no), "6002000000002002");
        i.putExtra(RuntimeEnvironment.getApplication().getString(R.string.card_type), "SA-VIP");
        AdditionalInfoActivity info = start(AdditionalInfoActivity.class, i);
        EditText nric = info.findViewById(R.id.mNRIC);
        // The NRIC field fills from the card's stored info. For this card type the address layout
        // stays hidden.
        waitUntil("the card's info", () -> nric.getText().toString().equals("900101-14-5678"));
        assertEquals(View.GONE, info.findViewById(R.id.mAddressLayout).getVisibility());
        nric.setText("880202-10-1234");
        info.findViewById(R.id.mConfirm).performClick();
        waitUntil("the saved dialog", () -> latestDialogText().contains(info.getString(R.string.additional_info_updated)));

        // Queries the server directly through QueryService with command 45. EnData joins the
        // member id, password, card number, card type and GUID with pipes, and field 8 of the
        // first backquote-separated row is expected to hold the saved NRIC.
        Bundle b = new Bundle();
        UserProfile user = ((ApplicationClass) info.getApplication()).getUserProfile();
        b.putString("EnData", user.getEmailMobileSocialId() + "|" + PASSWORD + "|6002000000002002|SA-VIP|" + user.getGUID());
        b.putInt("command", 45);
        String row = DataResult.create(QueryService.processRequest(b, info).getString("result")).values.get(0);
        assertEquals("880202-10-1234", CommonUtil.tokenize(row, "`").get(8));
    }

    // 7. Benefits and referral (module 55) of a card type, from the join screen's benefits button.
    @Test
    public void benefitsAndReferralOfACardType() {
        signIn("60123456789");
        AddCardActivity join = joinScreen("KOPI01", "Kopi Corner");
        waitUntil("the card types", () -> items(join.getWindow().getDecorView(), R.id.mItemScrollView) == 2);
        join.findViewById(R.id.mBenefits).performClick();
        BenefitsActivity benefits = start(BenefitsActivity.class, shadowOf(join).getNextStartedActivity());
        // The null check keeps text() from throwing before the referral view exists. The referee
        // and referrer points come from the card type's referral settings.
        waitUntil("the referral points", () -> benefits.findViewById(R.id.mRefereePoint) != null
                && text(benefits, R.id.mRefereePoint).equals("50 pts"));
        assertEquals("100 pts", text(benefits, R.id.mReferrerPoint));
        assertTrue(((TextView) benefits.findViewById(R.id.mBottomTitle)).getVisibility() == View.VISIBLE);
    }
}
