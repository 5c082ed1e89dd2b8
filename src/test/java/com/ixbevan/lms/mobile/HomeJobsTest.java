/*
 * Robolectric tests that sign a member in against the member API server, start MainActivity and
 * drive its home, merchants and account tabs by setting text, clicking views and polling until the
 * server's replies show on screen. Most tests begin with home(), which signs in through AppTest
 * and waits for the card counter. The static helpers below read state the app keeps in statics,
 * such as HomeFragment.popupWindow, HomeFragment.currentBitmap and MainActivity.updateCardList,
 * which AppTest resets before each test. Launched screens are only recorded by Robolectric, so
 * started() pulls their intents from the application's queue, and start() builds a screen from one
 * when the test needs it running.
 */
package com.ixbevan.lms.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.hbb20.CountryCodePicker;
import com.ixbevan.lms.mobile.helper.CommonUtil;
import com.ixbevan.lms.mobile.model.Card;
import com.ixbevan.lms.mobile.model.Promotion;
import com.ixbevan.lms.mobile.model.UserProfile;
import com.ixbevan.lms.mobile.services.DataResult;
import com.ixbevan.lms.mobile.services.MobileAppEncryption;
import com.ixbevan.lms.mobile.services.QueryService;
import com.ixbevan.lms.mobile.services.RestAPI;
import com.ixbevan.lms.mobile.ui.general.AccountDeletionActivity;
import com.ixbevan.lms.mobile.ui.general.AccountFragment;
import com.ixbevan.lms.mobile.ui.general.AddCardActivity;
import com.ixbevan.lms.mobile.ui.general.ApplicationClass;
import com.ixbevan.lms.mobile.ui.general.BaseActivity;
import com.ixbevan.lms.mobile.ui.general.BiometricActivity;
import com.ixbevan.lms.mobile.ui.general.EditProfileActivity;
import com.ixbevan.lms.mobile.ui.general.EnrollFaceActivity;
import com.ixbevan.lms.mobile.ui.general.FeedbackActivity;
import com.ixbevan.lms.mobile.ui.general.HistoryActivity;
import com.ixbevan.lms.mobile.ui.general.HomeFragment;
import com.ixbevan.lms.mobile.ui.general.LoginActivity;
import com.ixbevan.lms.mobile.ui.general.MainActivity;
import com.ixbevan.lms.mobile.ui.general.MerchantCardFragment;
import com.ixbevan.lms.mobile.ui.general.PromotionDetailsActivity;
import com.ixbevan.lms.mobile.ui.general.SettingsActivity;
import com.ixbevan.lms.mobile.ui.general.SetupPinFragment;
import com.ixbevan.lms.mobile.ui.general.SuccessUpdateFragment;
import com.ixbevan.lms.mobile.ui.general.UpdateCardFragment;
import com.ixbevan.lms.mobile.ui.general.UpdateProfileFragment;
import com.ixbevan.lms.mobile.ui.general.WebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Jobs on MainActivity, the home tab and the account tab, against the member-API stand-in. */
public class HomeJobsTest extends AppTest {

    private ApplicationClass app;

    @Before
    public void setUp() {
        app = app();
    }

    /**
     * Signs in, starts MainActivity and, when count is given, waits for the carousel counter,
     * written as position over total: "1/2" is the first of two cards. Pass null where no counter
     * is expected, such as when the update wizard or the no-card view appears instead.
     */
    static MainActivity home(ApplicationClass app, String id, String count) {
        signIn(id);
        MainActivity main = start(MainActivity.class, new Intent());
        if (count != null) {
            // Both the counter's text and its visibility must match, so a counter that holds the
            // text but is still hidden does not end the wait.
            waitUntil("the cards " + count, () -> text(main, R.id.mCount).equals(count)
                    && main.findViewById(R.id.mCount).getVisibility() == View.VISIBLE);
        }
        return main;
    }

    /**
     * The id must name a TextView or a subclass; any other view makes the cast throw.
     */
    static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** Lets posted and delayed work (animations, re-enabled buttons) run. */
    static void settle() {
        // Advances Robolectric's paused main-looper clock by 1.5 s, running every task due in that
        // window; work delayed longer stays queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    }

    /** The next activity started of this type (others started meanwhile are passed over). */
    static Intent started(Class<?> type) {
        // A one-element array, because the lambda below may only capture effectively final locals.
        Intent[] found = {null};
        waitUntil(type.getSimpleName(), () -> {
            // getNextStartedActivity removes each intent it returns, so intents for other screens
            // read here are consumed and gone for later calls; once the queue is empty the lambda
            // returns false and waitUntil polls again.
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        // Never null here: waitUntil fails the test before returning if no intent of this type
        // turns up within its time limit.
        return found[0];
    }

    /**
     * Looks only at fragments that manager holds directly, in getFragments order, and returns the
     * first instance of the type, or null when none is found.
     */
    static <T extends Fragment> T fragment(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    /**
     * Reads SwipeRefreshLayout's private mListener field and calls onRefresh directly, skipping
     * the drag gesture; a rename of that field in the library would make getDeclaredField throw
     * here.
     */
    static void pullToRefresh(MainActivity main) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(main.findViewById(R.id.mSwipeContainer))).onRefresh();
    }

    /** Lays a detached view tree out on a phone-sized screen so lists bind their rows. */
    static View layOut(View root) {
        // EXACTLY specs force a 1080 by 1920 pixel size whatever the views ask for.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        return root;
    }

    /** The card popup's tiles, by label. */
    static List<TextView> tiles() {
        // Only rows the RecyclerView has bound as children after this layout are returned, so a
        // tile below the 1920-pixel height would be missing from the list.
        RecyclerView list = layOut(HomeFragment.popupWindow.getContentView()).findViewById(R.id.mCardQRList);
        List<TextView> tiles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) tiles.add(list.getChildAt(i).findViewById(R.id.mIconText));
        return tiles;
    }

    static List<String> labels() {
        List<String> labels = new ArrayList<>();
        for (TextView t : tiles()) labels.add(t.getText().toString());
        return labels;
    }

    static void tapTile(String label) {
        for (TextView t : tiles()) {
            if (t.getText().toString().equals(label)) {
                ((View) t.getParent()).performClick();
                return;
            }
        }
        // Fails the test with the missing label instead of silently doing nothing.
        throw new AssertionError("no tile " + label);
    }

    static void openCardMenu(MainActivity main, String cardName) {
        main.findViewById(R.id.mMoreL).performClick();
        // popupWindow is a static field, so the card-name check makes sure the showing popup
        // belongs to this card rather than to one opened earlier.
        waitUntil("the menu of " + cardName, () -> HomeFragment.popupWindow != null && HomeFragment.popupWindow.isShowing()
                && ((TextView) HomeFragment.popupWindow.getContentView().findViewById(R.id.mCardName)).getText().toString().equals(cardName));
    }

    static MainActivity.UpdateProfileDialog wizard(MainActivity main) {
        // Waits for the fragment tagged "dialog" and also for its view, because waitForPage and
        // page read wizard.getView() straight away.
        waitUntil("the update-profile wizard", () -> main.getSupportFragmentManager().findFragmentByTag("dialog") != null
                && main.getSupportFragmentManager().findFragmentByTag("dialog").getView() != null);
        return (MainActivity.UpdateProfileDialog) main.getSupportFragmentManager().findFragmentByTag("dialog");
    }

    /**
     * Page indexes are zero-based; settle lets the page change and its fragment finish before
     * fields are typed.
     */
    static void waitForPage(MainActivity.UpdateProfileDialog wizard, int page) {
        ViewPager pager = wizard.getView().findViewById(R.id.addTipPager);
        waitUntil("wizard page " + page, () -> pager.getCurrentItem() == page);
        settle();
    }

    static <T extends Fragment> View page(MainActivity.UpdateProfileDialog wizard, Class<T> type) {
        // Searches the wizard's child fragment manager; if that page fragment is absent, fragment
        // returns null and getView throws.
        return fragment(wizard.getChildFragmentManager(), type).getView();
    }

    /**
     * setText fires the field's TextWatchers as typing would.
     */
    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** Job 1: modules 34, 44, 2 and 5 fill the carousel; the bottom bar switches the three pages. */
    @Test
    public void startUpLoadsTheCardsAndTheTabsSwitch() {
        // The demo member holds two cards, so the counter reads "1/2" with Kopi Club, the first,
        // in view.
        MainActivity main = home(app, "demo@example.com", "1/2");
        assertEquals("Kopi Club", text(main, R.id.mCardName));
        assertEquals("6001 0000 0000 1001", text(main, R.id.mCardNo));
        assertEquals("Demo Member", app.getUserProfile().getProfileName());
        ViewPager pager = main.findViewById(R.id.viewPager);
        BottomNavigationView bar = main.findViewById(R.id.nav_bottom);
        // Pairs of bottom-bar item id and expected pager index, run in order so the loop ends back
        // on the home page.
        int[][] steps = {{R.id.merchants, 1}, {R.id.account, 2}, {R.id.home, 0}};
        for (int[] step : steps) {
            bar.setSelectedItemId(step[0]);
            assertEquals(step[1], pager.getCurrentItem());
        }
    }

    /** Job 2: a member module 44 reports new and without a PIN goes through all four pages. */
    @Test
    public void newMemberCompletesTheUpdateWizard() {
        MainActivity main = home(app, "new@example.com", null);
        MainActivity.UpdateProfileDialog wizard = wizard(main);
        waitForPage(wizard, 0);
        View profile = page(wizard, UpdateProfileFragment.class);
        type(profile, R.id.mName, "Nadia New");
        ((CountryCodePicker) profile.findViewById(R.id.countryCodeHolder)).setCountryForPhoneCode(60);
        type(profile, R.id.mMobileNo, "198765432");
        type(profile, R.id.mConfirmEmail, "new@example.com");
        profile.findViewById(R.id.mNext).performClick();
        waitForPage(wizard, 1);
        View cards = page(wizard, UpdateCardFragment.class);
        // The new member has exactly one card for the wizard to update.
        assertEquals(1, MainActivity.updateCardList.size());
        // The OTP is read from what the server recorded for that number, so the test never needs
        // the SMS.
        type(cards, R.id.otp_view, server.lastOtp("60198765432"));
        cards.findViewById(R.id.btnConfirm).performClick();
        waitForPage(wizard, 2);
        View pin = page(wizard, SetupPinFragment.class);
        // The birth-date field is hidden on the PIN page for this member, who already has a date
        // on record.
        assertEquals(View.GONE, pin.findViewById(R.id.mDobLayout).getVisibility());
        type(pin, R.id.mNewPin, "654321");
        type(pin, R.id.mConfirmPin, "654321");
        pin.findViewById(R.id.btnConfirm).performClick();
        waitForPage(wizard, 3);
        page(wizard, SuccessUpdateFragment.class).findViewById(R.id.btnClose).performClick();
        waitUntil("the wizard to close", () -> main.getSupportFragmentManager().findFragmentByTag("dialog") == null);
        // Asks the server through module 44 after the wizard and splits the backtick-separated
        // reply: field 1 must hold the name typed on the first page, fields 4 and 5 must both read
        // "true".
        ArrayList<String> isNew = CommonUtil.tokenize(send(44, "new@example.com|" + PASSWORD + "||").values.get(0), "`");
        assertEquals("Nadia New", isNew.get(1));
        assertEquals("true", isNew.get(4));
        assertEquals("true", isNew.get(5));
    }

    /** Job 2 (module 63) and job 1's no-card view: a member without a birth date gives it with the PIN. */
    @Test
    public void birthDateIsGivenWithThePinAndTheNoCardViewLeadsToMerchants() {
        // This member's wizard starts on the PIN page, index 0, so the success page that follows
        // is at index 1.
        MainActivity main = home(app, "bea@example.com", null);
        MainActivity.UpdateProfileDialog wizard = wizard(main);
        waitForPage(wizard, 0);
        View pin = page(wizard, SetupPinFragment.class);
        assertEquals(View.VISIBLE, pin.findViewById(R.id.mDobLayout).getVisibility());
        type(pin, R.id.mNewPin, "112233");
        type(pin, R.id.mConfirmPin, "112233");
        // The birth date is typed as year-month-day, the same form the app and the server hand
        // back below.
        type(pin, R.id.mDob, "1992-07-04");
        pin.findViewById(R.id.btnConfirm).performClick();
        waitForPage(wizard, 1);
        assertEquals("1992-07-04", app.getBirthDate());
        page(wizard, SuccessUpdateFragment.class).findViewById(R.id.btnClose).performClick();
        // Field 7 of the module 44 reply holds the birth date the server stored.
        ArrayList<String> isNew = CommonUtil.tokenize(send(44, "bea@example.com|" + PASSWORD + "||").values.get(0), "`");
        assertEquals("true", isNew.get(5));
        assertEquals("1992-07-04", isNew.get(7));

        // With no cards the carousel gives way to the no-card layout; clicking it moves the pager
        // to index 1, the merchants page.
        View noCard = main.findViewById(R.id.mNoCardLayout);
        assertEquals(View.VISIBLE, noCard.getVisibility());
        noCard.performClick();
        assertEquals(1, ((ViewPager) main.findViewById(R.id.viewPager)).getCurrentItem());

        // The first card, joined from the merchants tab: Kopi Club asks for nothing more and joins at once.
        RecyclerView merchants = fragment(main.getSupportFragmentManager(), MerchantCardFragment.class).getView()
                .findViewById(R.id.all_recycler_view);
        // Waits until the merchants list has bound its first row, since the row's holder is null
        // before that.
        waitUntil("the merchants", () -> merchants.findViewHolderForAdapterPosition(0) != null);
        merchants.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cardMerchant).performClick();
        // Robolectric records the launch without running it, so the join screen is built here from
        // the recorded intent.
        AddCardActivity join = start(AddCardActivity.class, started(AddCardActivity.class));
        waitUntil("Kopi Corner's card types", () -> MerchantJobsTest.items(join.getWindow().getDecorView(), R.id.mItemScrollView) == 2);
        MerchantJobsTest.tapCard(join, 0);
        View dialog = MerchantJobsTest.dialogView(join, "dialogFragment");
        assertEquals(join.getString(R.string.confirm), ((TextView) dialog.findViewById(R.id.mConfirm)).getText().toString());
        assertNull(dialog.findViewById(R.id.mFacialLayout));
        dialog.findViewById(R.id.mConfirm).performClick();
        // Joining finishes the join screen, and the home carousel then shows the one new card,
        // "1/1".
        waitUntil("the card on home", () -> join.isFinishing() && text(main, R.id.mCount).equals("1/1"));
        assertEquals("Kopi Club", text(main, R.id.mCardName));
        assertEquals(View.VISIBLE, main.findViewById(R.id.mCardNo).getVisibility());
        assertTrue(text(main, R.id.mCardNo), text(main, R.id.mCardNo).startsWith("6001 "));
    }

    /** Job 3: the bell's badge, search by name and by number, and pull to refresh. */
    @Test
    public void searchRefreshAndBell() throws Exception {
        MainActivity main = home(app, "demo@example.com", "1/2");
        // With a notification count above zero the home bar shows mNotificationNew and hides the
        // plain bell, mNotification.
        assertTrue(app.getNotificationCount() > 0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.mNotificationNew).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.mNotification).getVisibility());

        EditText search = main.findViewById(R.id.mSearchInput);
        // Lower-case "vip" is expected to narrow the list to the one card named Style VIP.
        search.setText("vip");
        waitUntil("the VIP card", () -> text(main, R.id.mCount).equals("1/1") && text(main, R.id.mCardName).equals("Style VIP"));
        // Digits from a card number also match: "1001" ends Kopi Club's number, 6001 0000 0000
        // 1001.
        search.setText("1001");
        waitUntil("card 1001", () -> text(main, R.id.mCardName).equals("Kopi Club"));
        // Clearing the search before the refresh lets the counter below reflect every card.
        search.setText("");

        String guid = app.getUserProfile().getGUID();
        // Adds a third card for the demo member straight on the server through module 38; a result
        // code of 0 means it was accepted, and the app only learns of it on refresh.
        assertEquals(0, send(38, "demo@example.com|" + PASSWORD + "|6003000000007777|246810|WELL03|WH-CARD||" + guid
                + "|||||||||").resultCode);
        pullToRefresh(main);
        waitUntil("three cards", () -> text(main, R.id.mCount).endsWith("/3")
                && main.findViewById(R.id.mItemScrollView).getVisibility() == View.VISIBLE);
        // The refreshed list is also written to the app's local card table, which now holds three
        // rows.
        assertEquals(3, Card.count(Card.class));
    }

    /** Job 4: My QR encodes the mobile number, at full brightness; closing restores the setting's level. */
    @Test
    public void myQrShowsTheMobileNumberAtFullBrightness() throws Exception {
        MainActivity main = home(app, "demo@example.com", "1/2");
        // A system brightness level is set first, so any change to it would be visible; the dialog
        // only changes the window's own override.
        Settings.System.putInt(main.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 102);
        main.findViewById(R.id.mMyQR).performClick();
        waitUntil("the QR dialog", () -> main.getSupportFragmentManager().findFragmentByTag("dialogFragment") != null
                && HomeFragment.currentBitmap != null);
        // A screenBrightness of 1f overrides the window to full brightness while the QR is shown.
        assertEquals(1f, main.getWindow().getAttributes().screenBrightness, 0.001f);
        Bitmap qr = HomeFragment.currentBitmap;
        // The bitmap's pixels are handed to ZXing's QR reader to get the text the code really
        // holds.
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String shown = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        // The expected text is the demo member's mobile number, 60123456789, run through the app's
        // QR encryption and base64 formatting.
        assertEquals(CommonUtil.addManualBase64Format(MobileAppEncryption.EncryptQR("60123456789")), shown);

        // Tapping the background closes the dialog; BRIGHTNESS_OVERRIDE_NONE means the window
        // follows the system level again.
        main.getSupportFragmentManager().findFragmentByTag("dialogFragment").getView().findViewById(R.id.background).performClick();
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, main.getWindow().getAttributes().screenBrightness, 0.001f);
    }

    /** Job 5: the popup's tiles follow the card's flags and the client package; a tile opens its screen. */
    @Test
    public void cardMenuOffersTheTilesTheCardAllows() {
        MainActivity main = home(app, "demo@example.com", "1/2");
        openCardMenu(main, "Kopi Club");
        // Compared as a list, so both the order of the tiles and the absence of any extra tile are
        // checked.
        List<String> expected = new ArrayList<>();
        for (int id : new int[]{R.string.Receipts, R.string.Redeem, R.string.my_vouchers, R.string.Promotion,
                R.string.outlet_locator, R.string.history, R.string.referral, R.string.reservation_title, R.string.stamp}) {
            expected.add(main.getString(id));
        }
        assertEquals(expected, labels());
        tapTile(main.getString(R.string.history));
        // The history screen gets the card as a Parcelable keyed by Card's class name, inside a
        // bundle keyed by the string R.string.bundle.
        Card card = started(HistoryActivity.class).getBundleExtra(main.getString(R.string.bundle)).getParcelable(Card.class.getName());
        assertEquals("6001000000001001", card.getCardNo());

        // The popup is closed first so the carousel underneath can be scrolled.
        HomeFragment.popupWindow.dismiss();
        ((RecyclerView) main.findViewById(R.id.mItemScrollView)).scrollToPosition(1);
        waitUntil("the second card", () -> text(main, R.id.mCount).equals("2/2"));
        settle();
        openCardMenu(main, "Style VIP");
        List<String> vip = labels();
        // The VIP card's tiles differ from Kopi Club's: no Receipts, but Additional Info and
        // Facial Recognition appear.
        assertFalse(vip.contains(main.getString(R.string.Receipts)));
        assertTrue(vip.contains(main.getString(R.string.additional_info)));
        tapTile(main.getString(R.string.facial_recognition));
        assertEquals("6002000000002002", started(EnrollFaceActivity.class).getStringExtra(main.getString(R.string.card_no)));
    }

    /** Job 5, guarded tiles: an expired card's stamps and receipts are refused with its status. */
    @Test
    public void expiredCardBlocksTheGuardedTiles() {
        // The new member's one card, Kopi Gold, has the status "expired" on the server.
        MainActivity main = home(app, "new@example.com", "1/1");
        openCardMenu(main, "Kopi Gold");
        // The refusal text is the card_status_message string filled in with that status.
        String refusal = main.getString(R.string.card_status_message, "expired");
        for (int tile : new int[]{R.string.stamp, R.string.Receipts}) {
            tapTile(main.getString(tile));
            waitUntil("the refusal", () -> latestDialogText().contains(refusal));
            ShadowDialog.getLatestDialog().dismiss();
        }
        // Drains every launch recorded so far and checks that none went to a screen whose class
        // name contains "Stamp".
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertFalse(i.getComponent() != null && i.getComponent().getClassName().contains("Stamp"));
        }
    }

    /** Job 6: module 65's welcome dialog after the load, "don't show today", the icon, a promotion's page. */
    @Test
    public void highlightPromotionsWelcomeTheMember() {
        MainActivity main = home(app, "demo@example.com", "1/2");
        // The welcome dialog appears on its own once the cards have loaded, listing the
        // highlighted promotions.
        waitUntil("the welcome dialog", () -> latestDialogText().contains("Latte Tuesdays"));
        Dialog welcome = ShadowDialog.getLatestDialog();
        assertTrue(latestDialogText().contains("Mid-Year Sale"));
        shownPage(welcome);
        ((CheckBox) welcome.findViewById(R.id.mWelcomeUserDialogCheckbox)).performClick();
        welcome.findViewById(R.id.mWelcomeUserDialogCloseButton).performClick();
        settle();
        assertFalse(app.isShowDialog());
        assertEquals(new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date()), app.getDialogDate());

        // The promotion icon still opens the dialog after that tick; comparing with welcome makes
        // sure a new dialog was shown.
        main.findViewById(R.id.mPromotion).performClick();
        waitUntil("the dialog again", () -> ShadowDialog.getLatestDialog() != welcome && latestDialogText().contains("Latte Tuesdays"));
        shownPage(ShadowDialog.getLatestDialog()).findViewById(R.id.mDialogLayout).performClick();
        // The promotion details screen gets the promotion's id as a String extra keyed by
        // Promotion's class name.
        assertEquals("PR-KC-1", started(PromotionDetailsActivity.class).getStringExtra(Promotion.class.getName()));
    }

    /** The dialog's first promotion page as the window laid it out (not measured again here). */
    static View shownPage(Dialog dialog) {
        // Child 0 of the pager's RecyclerView is its first bound page; a width and height above
        // zero show the dialog's window laid it out, unlike the popup, which layOut sizes by hand.
        View page = ((RecyclerView) dialog.findViewById(R.id.mWelcomeUserDialogViewPager)).getChildAt(0);
        assertTrue("a page drawn at its size", page != null && page.getWidth() > 0 && page.getHeight() > 0);
        return page;
    }

    /** Job 7: the referral prompt for a card type offering one, and "do not show again". */
    @Test
    public void referralPromptCanBeTurnedOff() throws Exception {
        MainActivity main = home(app, "demo@example.com", "1/2");
        // The referral prompt only comes after the welcome dialog, so that dialog is closed first.
        waitUntil("the welcome dialog", () -> latestDialogText().contains("Latte Tuesdays"));
        ShadowDialog.getLatestDialog().findViewById(R.id.mWelcomeUserDialogCloseButton).performClick();
        waitUntil("the referral prompt", () -> latestDialogText().contains(main.getString(R.string.referral_dialog_title)));
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(latestDialogText().contains("Kopi Club"));
        ((CheckBox) prompt.findViewById(R.id.mDoNotShow)).performClick();
        prompt.findViewById(R.id.mClose).performClick();
        // Closing with "do not show again" records the card type KC-MEMBER among the shown
        // referrals.
        assertEquals("KC-MEMBER", app.getShownReferral().get(0).getCardType());

        // After a refresh, counting every shown dialog that has the mDoNotShow box must give one,
        // the first prompt, so the prompt was not shown again.
        pullToRefresh(main);
        waitUntil("the reload", () -> main.findViewById(R.id.mItemScrollView).getVisibility() == View.VISIBLE);
        settle();
        int prompts = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.findViewById(R.id.mDoNotShow) != null) prompts++;
        assertEquals(1, prompts);
    }

    /** Job 8: a merchant deep link opens the merchants tab and the merchant's cards once. */
    @Test
    public void deepLinkOpensTheMerchantOnce() throws Exception {
        // Signing in first makes LoginActivity pass the link straight on to MainActivity.
        signIn("demo@example.com");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("lmsmember://merchant?id=WELL03&card=WH-CARD&referral=ABC123"));
        start(LoginActivity.class, link);
        // MainActivity is built from LoginActivity's recorded intent, which carries the link on.
        MainActivity main = start(MainActivity.class, started(MainActivity.class));
        ViewPager pager = main.findViewById(R.id.viewPager);
        Intent merchant = started(AddCardActivity.class);
        assertEquals("WELL03", merchant.getStringExtra(main.getString(R.string.client)));
        assertEquals("WH-CARD", merchant.getStringExtra("deeplinkCardId"));
        // The link leaves the pager on the merchants page, index 1, and opens that merchant's join
        // screen with its client and card id.
        assertEquals(1, pager.getCurrentItem());

        ((BottomNavigationView) main.findViewById(R.id.nav_bottom)).setSelectedItemId(R.id.home);
        pullToRefresh(main);
        waitUntil("the reload", () -> main.findViewById(R.id.mItemScrollView).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.mPromotion).performClick();
        waitUntil("the promotions", () -> latestDialogText().contains("Latte Tuesdays") && ShadowDialog.getLatestDialog().isShowing());
        settle();
        assertEquals(0, pager.getCurrentItem());
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertFalse(AddCardActivity.class.getName().equals(i.getComponent() == null ? "" : i.getComponent().getClassName()));
        }
    }

    /** Job 9: the account tab's name (the sign-in id for a member without one), version and rows. */
    @Test
    public void accountTabShowsTheMemberAndOpensEachRow() {
        MainActivity main = home(app, "new@example.com", "1/1");
        // This member has an empty profile name, so the account tab falls back to the sign-in id.
        assertEquals("", app.getUserProfile().getProfileName());
        ((BottomNavigationView) main.findViewById(R.id.nav_bottom)).setSelectedItemId(R.id.account);
        settle();
        View account = fragment(main.getSupportFragmentManager(), AccountFragment.class).getView();
        assertEquals("new@example.com", ((TextView) account.findViewById(R.id.mName)).getText().toString());
        assertEquals(main.getString(R.string.version_, BaseActivity.getVersion(main)),
                ((TextView) account.findViewById(R.id.mVersion)).getText().toString());
        // Pairs of row id and the screen it should open; the three WebViewActivity rows must pass
        // a url extra under the site's prefix.
        Object[][] rows = {{R.id.mProfileLayout, EditProfileActivity.class}, {R.id.mBiometricLayout, BiometricActivity.class},
                {R.id.mLanguageLayout, SettingsActivity.class}, {R.id.mFeedbackLayout, FeedbackActivity.class},
                {R.id.mFAQLayout, WebViewActivity.class}, {R.id.mTermOfUseLayout, WebViewActivity.class},
                {R.id.mAboutLayout, WebViewActivity.class}, {R.id.mAccDeletionLayout, AccountDeletionActivity.class}};
        for (Object[] row : rows) {
            account.findViewById((Integer) row[0]).performClick();
            // started consumes the recorded launches, so each row's check only sees intents sent
            // after the earlier rows.
            Intent opened = started((Class<?>) row[1]);
            if (row[1] == WebViewActivity.class) assertTrue(opened.getStringExtra("url").startsWith("https://loyalty.example/"));
        }
        // Logging out first asks for confirmation; the test ends once that question is shown.
        account.findViewById(R.id.mLogoutLayout).performClick();
        waitUntil("the logout question", () -> latestDialogText().contains(main.getString(R.string.logout_confirmation)));
    }
}
