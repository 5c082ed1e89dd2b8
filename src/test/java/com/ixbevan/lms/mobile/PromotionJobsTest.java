/*
 * Drives the app's promotion, outlet, referral, feedback and notification screens under
 * Robolectric and checks what each screen shows against the server's replies. Most tests start
 * from home(), which signs in and waits for the card pager. tile() then opens the front card's
 * popup menu and taps a labelled entry, and follow() drains the app's queue of started intents to
 * launch the screen the app asked for. find, text, layOut and row read text out of views, laying
 * them out at 1080x1920 first so RecyclerViews have rows to read. HomeFragment.popupWindow is a
 * static field shared with the app and is reset before each menu tap.
 */
package com.ixbevan.lms.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.ixbevan.lms.mobile.model.Notification;
import com.ixbevan.lms.mobile.model.Voucher;
import com.ixbevan.lms.mobile.ui.general.ApplicationClass;
import com.ixbevan.lms.mobile.ui.general.FeedbackActivity;
import com.ixbevan.lms.mobile.ui.general.HomeFragment;
import com.ixbevan.lms.mobile.ui.general.MainActivity;
import com.ixbevan.lms.mobile.ui.general.NotificationActivity;
import com.ixbevan.lms.mobile.ui.general.OutletDetailsActivity;
import com.ixbevan.lms.mobile.ui.general.OutletListActivity;
import com.ixbevan.lms.mobile.ui.general.PromotionDetailsActivity;
import com.ixbevan.lms.mobile.ui.general.PromotionPagerActivity;
import com.ixbevan.lms.mobile.ui.general.PromotionSearchListActivity;
import com.ixbevan.lms.mobile.ui.general.RedeemVoucherDetailActivity;
import com.ixbevan.lms.mobile.ui.general.ReferralActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;

public class PromotionJobsTest extends AppTest {

    /** The home tab with the member's cards loaded, the Kopi Club card in front. */
    private static MainActivity home() {
        signIn("60123456789");
        MainActivity main = start(MainActivity.class, new Intent());
        // The counter reads "1/2" only once both cards are in the pager with the first in front,
        // so no tile is tapped before the card data has arrived.
        waitUntil("the cards", () -> text(main, R.id.mCount).equals("1/2"));
        return main;
    }

    /** Opens the front card's menu ("more") and taps the tile with this label. */
    private static void tile(MainActivity main, int label) {
        // Clearing the static reference first lets the wait below tell the popup opened by this
        // click apart from one left over from an earlier call.
        HomeFragment.popupWindow = null;
        main.findViewById(R.id.mMoreL).performClick();
        String text = main.getString(label);
        // Each poll lays out the popup's content and then searches it for a TextView whose text
        // equals the label exactly; the wait ends only when the popup exists and the label is
        // present.
        waitUntil("the card menu", () -> HomeFragment.popupWindow != null
                && find(layOut(HomeFragment.popupWindow.getContentView()), text) != null);
        ((View) find(HomeFragment.popupWindow.getContentView(), text).getParent()).performClick();
    }

    /** Starts the next activity of this type that the app asked for (others are skipped). */
    private static <T extends Activity> T follow(Class<T> type) {
        // A one-element array lets the lambda store the intent it finds, because a lambda can only
        // capture effectively final locals.
        Intent[] next = {null};
        waitUntil(type.getSimpleName() + " to be started", () -> {
            Intent i;
            // Each poll drains the whole queue of started intents. Intents for other activities
            // are dropped, and if several match, the last one drained is kept.
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                    next[0] = i;
                }
            }
            return next[0] != null;
        });
        // The activity is built from the app's own intent, so any extras the app put in it reach
        // the new screen.
        return start(type, next[0]);
    }

    /**
     * Depth-first search in child order. It returns the first TextView whose text matches the
     * string character for character, or null when none does.
     */
    private static TextView find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /**
     * The cast is unchecked: a missing id causes a NullPointerException, and a view that is not a
     * TextView causes a ClassCastException.
     */
    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static View layOut(View view) {
        // An exact 1080x1920 measure and layout pass makes a RecyclerView create and bind its
        // visible rows; without it, findViewHolderForAdapterPosition finds nothing.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        return view;
    }

    /** Lays out a list and returns its row. */
    private static View row(RecyclerView list, int row) {
        layOut(list);
        // Rows that lie below the laid-out 1920 pixels have no view holder, so this call throws
        // for them.
        return list.findViewHolderForAdapterPosition(row).itemView;
    }

    @Test
    public void promotionsShowInCategoryTabsAndSearchLeadsToDetails() throws Exception {
        MainActivity main = home();
        tile(main, R.string.Promotion);
        PromotionPagerActivity pager = follow(PromotionPagerActivity.class);
        TabLayout tabs = pager.findViewById(R.id.tabLayout);
        // The tabs are added only after the categories arrive. Three tabs means "All" plus the two
        // categories checked below.
        waitUntil("the promotion tabs", () -> tabs.getTabCount() == 3);
        assertEquals("All", tabs.getTabAt(0).getText().toString());
        assertEquals("Food & Beverage", tabs.getTabAt(1).getText().toString());
        assertEquals("Retail", tabs.getTabAt(2).getText().toString());

        pager.findViewById(R.id.mSearch).performClick();
        PromotionSearchListActivity search = follow(PromotionSearchListActivity.class);
        ((SearchView) search.findViewById(R.id.mSearch)).setQuery("LATTE", false);
        RecyclerView rows = search.findViewById(R.id.mPromoList);
        // The query is set without submitting, and the list is already filtered to a single match
        // when it is counted.
        assertEquals(1, rows.getAdapter().getItemCount());
        row(rows, 0).performClick();

        PromotionDetailsActivity details = follow(PromotionDetailsActivity.class);
        waitUntil("the promotion", () -> text(details, R.id.mPromoTitle).equals("Latte Tuesdays"));
        assertEquals("Valid at all times", text(details, R.id.mDate));
        assertEquals("Kopi Corner (participating outlets)", text(details, R.id.mOutletName));
        // The full-size image opens in a dialog that a sideways swipe dismisses.
        details.findViewById(R.id.mImage).performClick();
        // The dialog is found through Robolectric's record of the latest dialog, which must also
        // be showing.
        waitUntil("the image dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog image = ShadowDialog.getLatestDialog();
        View decor = layOut(image.getWindow().getDecorView());
        long t = SystemClock.uptimeMillis();
        // Each pair is an action and an x position. y stays at 500 and t advances 50 ms per event,
        // so the finger moves from x=50 through 400 to 900: a fast sideways swipe.
        for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 50}, {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_UP, 900}}) {
            decor.dispatchTouchEvent(MotionEvent.obtain(t, t += 50, e[0], e[1], 500, 0));
        }
        // Advancing the main looper by a second lets callbacks posted by the swipe, such as the
        // dismissal, run before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(image.isShowing());
        // Tapping the outlet name opens the list of participating outlets, and two are expected.
        details.findViewById(R.id.mOutletName).performClick();
        OutletListActivity outlets = follow(OutletListActivity.class);
        assertEquals(2, ((RecyclerView) outlets.findViewById(R.id.mOutletList)).getAdapter().getItemCount());

        // The app's process is restarted with the image open: the image shows again.
        ActivityController<PromotionDetailsActivity> again = Robolectric.buildActivity(PromotionDetailsActivity.class, details.getIntent()).setup();
        waitUntil("the promotion", () -> text(again.get(), R.id.mPromoTitle).equals("Latte Tuesdays"));
        again.get().findViewById(R.id.mImage).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The screen is rebuilt from its saved state with the image dialog open. The fragment
        // tagged "dialogFragment" must come back with a view, and the promotion must load again.
        PromotionDetailsActivity restored = restarted(again, "promotionDetails");
        assertNotNull(restored.getSupportFragmentManager().findFragmentByTag("dialogFragment").getView());
        waitUntil("the promotion", () -> text(restored, R.id.mPromoTitle).equals("Latte Tuesdays"));
    }

    @Test
    public void outletTileListsOutletsAndOneOpensItsDetails() {
        MainActivity main = home();
        tile(main, R.string.outlet_locator);
        OutletListActivity list = follow(OutletListActivity.class);
        RecyclerView rows = list.findViewById(R.id.mOutletList);
        assertEquals(2, rows.getAdapter().getItemCount());
        // The second row is tapped; its details are checked below by name, address, phone and fax.
        row(rows, 1).performClick();

        OutletDetailsActivity details = follow(OutletDetailsActivity.class);
        waitUntil("the outlet", () -> text(details, R.id.mOutletName).equals("Kopi Corner Bangsar"));
        assertEquals("23 Jalan Telawi 3", text(details, R.id.mAddress1));
        assertEquals("+60322820002", text(details, R.id.mPhone));
        assertEquals("+60322820003", text(details, R.id.mFax));
        assertNotNull(details.findViewById(R.id.mMapView));
    }

    @Test
    public void referralShowsCodeStepsAndSharesTheInvitation() {
        MainActivity main = home();
        tile(main, R.string.referral);
        ReferralActivity referral = follow(ReferralActivity.class);
        // The code is read only after the view holds exactly six characters, and the share text
        // below must contain that same code.
        waitUntil("the referral code", () -> text(referral, R.id.mReferralCode).length() == 6);
        String code = text(referral, R.id.mReferralCode);
        assertEquals("50 pts", text(referral, R.id.mRefereePoint));
        assertEquals("100 pts", text(referral, R.id.mReferrerPoint));
        // Only the third step is shown and the fourth is hidden for this member.
        assertEquals(View.VISIBLE, referral.findViewById(R.id.step3).getVisibility());
        assertEquals(View.GONE, referral.findViewById(R.id.step4).getVisibility());

        referral.findViewById(R.id.mShare).performClick();
        // Sharing starts a chooser, and the actual send intent sits in the chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(referral).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(
                "Use my referral code " + code + " to join Kopi Club at Kopi Corner"));
    }

    @Test
    public void feedbackChecksEmptyTextThenIsSent() {
        signIn("60123456789");
        FeedbackActivity feedback = start(FeedbackActivity.class, new Intent());
        EditText message = feedback.findViewById(R.id.mFeedback);
        // Submitting with an empty message sets an error on the field rather than sending.
        feedback.findViewById(R.id.mSubmit).performClick();
        assertEquals("Please enter your feedback", String.valueOf(message.getError()));

        message.setText("More oat milk please");
        feedback.findViewById(R.id.mSubmit).performClick();
        waitUntil("the thank-you", () -> latestDialogText().contains("Your feedback has been sent"));
        // The server recorded the submitted message as this member's first feedback.
        assertEquals("More oat milk please", server.feedback("60123456789").get(0));
    }

    @Test
    public void feedbackPastTheDailyLimitShowsItsMessage() {
        signIn("60123456789");
        FeedbackActivity feedback = start(FeedbackActivity.class, new Intent());
        ((EditText) feedback.findViewById(R.id.mFeedback)).setText("Hello");
        // Four submits of the same text. Before each one the previous dialog is noted, and the
        // wait ends only on a different, non-progress, showing dialog with text, so each reply is
        // seen before the next submit.
        for (int i = 0; i < 4; i++) {
            Dialog before = ShadowDialog.getLatestDialog();
            feedback.findViewById(R.id.mSubmit).performClick();
            waitUntil("a reply", () -> ShadowDialog.getLatestDialog() != before
                    && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                    && ShadowDialog.getLatestDialog().isShowing() && !latestDialogText().isEmpty());
        }
        // The reply to the last submit is the daily-limit message.
        assertTrue(latestDialogText().contains("You have reached the feedback limit for today."));
    }

    @Test
    public void bellListsNotificationsAndAGiftOpensItsDetails() {
        MainActivity main = home();
        waitUntil("the bell's count", () -> main.findViewById(R.id.mNotificationNew).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.mNotificationNew).performClick();
        // Tapping the bell's count resets the app's stored notification count to zero, while the
        // bell itself stays visible.
        assertEquals(0, ((ApplicationClass) main.getApplication()).getNotificationCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.mNotification).getVisibility());

        NotificationActivity inbox = follow(NotificationActivity.class);
        RecyclerView rows = inbox.findViewById(R.id.mNewNotiList);
        waitUntil("the notifications", () -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 3);
        assertEquals(3, Notification.count(Notification.class));
        // After the inbox loads, every notification stored locally is marked read.
        assertTrue(Notification.listAll(Notification.class).stream().allMatch(Notification::getReadStatus));
        TextView time = row(rows, 2).findViewById(R.id.mTime);
        assertTrue(time.getText().toString(), time.getText().toString().endsWith("ago | Kopi Corner"));
        for (int i = 0; i < 3; i++) {
            // The reward notification's position in the list is not fixed, so each of the three
            // rows is checked by its text.
            if (text(row(rows, i), R.id.mNotiText).startsWith("New reward")) {
                row(rows, i).performClick();
            }
        }

        RedeemVoucherDetailActivity gift = follow(RedeemVoucherDetailActivity.class);
        // The gift screen receives the voucher as a Parcelable under the Voucher class name.
        Voucher voucher = gift.getIntent().getParcelableExtra(Voucher.class.getName());
        assertEquals("Free Latte", voucher.getVoucherName());
    }
}
