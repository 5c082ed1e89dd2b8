package com.ixbevan.lms.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.tabs.TabLayout;
import com.ixbevan.lms.mobile.helper.CommonUtil;
import com.ixbevan.lms.mobile.model.Card;
import com.ixbevan.lms.mobile.model.UserProfile;
import com.ixbevan.lms.mobile.services.DataResult;
import com.ixbevan.lms.mobile.services.QueryService;
import com.ixbevan.lms.mobile.ui.general.ApplicationClass;
import com.ixbevan.lms.mobile.ui.general.ReservationActivity;
import com.ixbevan.lms.mobile.ui.general.ReservationAddActivity;
import com.ixbevan.lms.mobile.ui.general.ReservationDetailsActivity;
import com.ixbevan.lms.mobile.ui.general.StampActivity;
import com.ixbevan.lms.mobile.ui.general.StampDetailActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.util.List;

public class ReservationJobsTest extends AppTest {

    static final String CARD_NO = "6001000000001001";

    @Test
    public void listFiltersByStatusTabAndDates() {
        Intent intent = signedIn();
        book(LocalDate.now().plusDays(1), "TS1");
        String later = book(LocalDate.now().plusDays(20), "TS2");
        send(68, login() + "|" + later + "|" + CARD_NO);
        ReservationActivity a = start(ReservationActivity.class, intent);
        RecyclerView list = a.findViewById(R.id.mReservationList);
        waitUntil("both reservations", () -> count(list) == 2);

        ((TabLayout) a.findViewById(R.id.tabLayout)).getTabAt(4).select();
        a.findViewById(R.id.mApply).performClick();
        waitUntil("the cancelled one", () -> count(list) == 1);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals(a.getString(R.string.status_cancel), ((TextView) list.getChildAt(0)
                .findViewById(R.id.mReservationStatusText)).getText().toString());

        a.findViewById(R.id.mReset).performClick();
        waitUntil("reset", () -> count(list) == 2);

        LocalDate end = LocalDate.now().plusDays(10);
        a.onDateSet(null, end.getYear(), end.getMonthValue() - 1, end.getDayOfMonth());
        a.findViewById(R.id.mApply).performClick();
        waitUntil("the one before the end date", () -> count(list) == 1);
    }

    @Test
    public void newReservationThroughFivePages() {
        Intent intent = signedIn();
        ReservationAddActivity a = start(ReservationAddActivity.class, intent);
        List<Fragment> pages = a.getSupportFragmentManager().getFragments();
        Spinner outlet = pages.get(0).getView().findViewById(R.id.mOutlet);
        waitUntil("the outlets (73)", () -> outlet.getCount() == 3);
        outlet.setSelection(1);
        waitUntil("the outlet picked", () -> true);
        LocalDate day = LocalDate.now().plusDays(2);
        ((EditText) pages.get(0).getView().findViewById(R.id.mDate)).setText(day.toString());
        View next = a.findViewById(R.id.mConfirm);
        next.performClick();

        Spinner occasion = pages.get(1).getView().findViewById(R.id.mOccasion);
        waitUntil("slots (70) and occasions (72)", () -> occasion.getCount() == 4);
        ((Spinner) pages.get(1).getView().findViewById(R.id.mTimeSlot)).setSelection(1);
        occasion.setSelection(3);
        waitUntil("the occasion picked", () -> true);
        next.performClick();
        assertEquals(2, ((androidx.viewpager.widget.ViewPager) a.findViewById(R.id.addReservationPager)).getCurrentItem());

        View page3 = pages.get(2).getView();
        ((EditText) page3.findViewById(R.id.mAdultPaxEditText)).setText("5");
        next.performClick();
        assertTrue(latestDialogText(), latestDialogText().contains("4"));
        ShadowDialog.getLatestDialog().dismiss();
        ((EditText) page3.findViewById(R.id.mAdultPaxEditText)).setText("2");
        next.performClick();

        View page4 = pages.get(3).getView();
        ((EditText) page4.findViewById(R.id.mNameEditText)).setText("Demo Member");
        ((EditText) page4.findViewById(R.id.mEmailEditText)).setText("demo@example");
        ((com.hbb20.CountryCodePicker) page4.findViewById(R.id.countryCodeHolder)).setCountryForPhoneCode(60);
        ((EditText) page4.findViewById(R.id.mMobileNumberEditText)).setText("123456789");
        next.performClick();
        assertEquals(a.getString(R.string.err_invalid_email),
                ((EditText) page4.findViewById(R.id.mEmailEditText)).getError().toString());
        ((EditText) page4.findViewById(R.id.mEmailEditText)).setText("demo@example.com");
        next.performClick();

        View page5 = pages.get(4).getView();
        assertEquals("Kopi Corner Mid Valley", ((TextView) page5.findViewById(R.id.mOutletText)).getText().toString());
        assertEquals("10:00 AM - 12:00 PM", ((TextView) page5.findViewById(R.id.mReservationTimeText)).getText().toString());
        next.performClick();
        waitUntil("the success dialog", () -> latestDialogText().contains(a.getString(R.string.success_request_reservation)));

        DataResult listed = send(69, login() + "|" + CARD_NO + "|" + day + "|" + day);
        assertEquals(1, listed.values.size());
        assertTrue(listed.values.get(0), listed.values.get(0).contains("`Pending`") && listed.values.get(0).contains("Casual Dining"));

        for (int i = 0; i < 2; i++) {
            book(day, "TS1");
        }
        next.performClick();
        waitUntil("the slot-taken dialog (65)", () -> latestDialogText().contains(a.getString(R.string.timeslot_taken)));
    }

    @Test
    public void detailsShowInPlaceAndCancelByTypedWord() {
        Intent intent = signedIn();
        LocalDate day = LocalDate.now().plusDays(3);
        String id = book(day, "TS3");
        intent.putExtra("reservationID", id);
        ReservationDetailsActivity a = start(ReservationDetailsActivity.class, intent);
        TextView status = a.findViewById(R.id.mReservationStatusText);
        waitUntil("the details (71)", () -> status.getText().length() > 0);
        assertEquals(a.getString(R.string.status_pending), status.getText().toString());
        assertEquals(CommonUtil.formatDate(day.toString(), "yyyy-MM-dd", "dd MMM yyyy"),
                ((TextView) a.findViewById(R.id.mReservationDateText)).getText().toString());
        assertEquals("06:00 PM - 08:00 PM", ((TextView) a.findViewById(R.id.mReservationTimeText)).getText().toString());

        a.findViewById(R.id.mCancelReservationBtn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the keyword dialog", () -> true);
        AlertDialog keyword = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) keyword.findViewById(R.id.mKeyword)).setText("CANCEL");
        keyword.findViewById(R.id.mConfirm).performClick();
        waitUntil("the cancelled dialog", () -> latestDialogText().contains(a.getString(R.string.success_cancel_reservation_msg)));
        assertTrue(send(71, login() + "|" + CARD_NO + "|" + id).values.get(0).contains("`Cancel`"));
    }

    @Test
    public void stampsListAndDetailGrid() {
        signedIn();
        Intent intent = new Intent().putExtra(app().getString(R.string.card_no), CARD_NO)
                .putExtra(app().getString(R.string.client_id), "KOPI01");
        StampActivity a = start(StampActivity.class, intent);
        RecyclerView valid = a.findViewById(R.id.stampValidListRV);
        waitUntil("the valid campaigns", () -> valid.getAdapter().getItemCount() == 1);
        ((TabLayout) a.findViewById(R.id.stampTabLayout)).getTabAt(1).select();
        assertEquals(View.VISIBLE, a.findViewById(R.id.noStampText).getVisibility());
        ((TabLayout) a.findViewById(R.id.stampTabLayout)).getTabAt(0).select();
        valid.measure(0, 0);
        valid.layout(0, 0, 1000, 2000);
        valid.getChildAt(0).performClick();

        Intent opened = shadowOf(a).getNextStartedActivity();
        StampDetailActivity d = start(StampDetailActivity.class, opened);
        FlexboxLayout grid = d.findViewById(R.id.stampFlexBox);
        waitUntil("the grid of 5 stamps", () -> grid.getChildCount() == 5);
        assertEquals("One stamp per visit per day.", ((TextView) d.findViewById(R.id.stampTnC)).getText().toString());
        assertTrue(((TextView) d.findViewById(R.id.stampDetailStatusTextView)).getText().toString().contains("2030-12-31"));
        int filled = 0;
        for (int i = 0; i < 5; i++) {
            CardView box = grid.getChildAt(i).findViewById(R.id.stampStickerBox);
            filled += box.getCardBackgroundColor().getDefaultColor() == Color.TRANSPARENT ? 1 : 0;
        }
        assertEquals(2, filled);
    }

    /** Signs in through module 1 as LoginActivity does; returns the intent the card tile builds. */
    private Intent signedIn() {
        signIn("0123456789").setMobileNo("0123456789");
        Card card = new Card(CARD_NO, "Kopi Club", "KC-MEMBER", "KOPI01", "Kopi Corner", "", "Active",
                "Demo Member", "true", "1", "", "0", "true", "False", "True");
        Bundle bundle = new Bundle();
        bundle.putParcelable(Card.class.getName(), card);
        return new Intent().putExtra(app().getString(R.string.bundle), bundle);
    }

    private static String login() {
        UserProfile p = app().getUserProfile();
        return p.getEmailMobileSocialId() + "|" + p.getPassword() + "|" + p.getGUID();
    }

    /** Books 2 adults at Mid Valley through module 67; returns the new reservation's id. */
    private static String book(LocalDate day, String slot) {
        assertEquals(0, send(67, login() + "|KC-MV|Demo Member|demo@example.com|60123456789|0|0|2|0|"
                + day + "|" + slot + "|OC3||" + CARD_NO).resultCode);
        List<String> all = send(69, login() + "|" + CARD_NO + "|" + day + "|" + day).values;
        return CommonUtil.tokenize(all.get(all.size() - 1), "`").get(0);
    }

    private static int count(RecyclerView list) {
        return list.getAdapter() == null || list.getVisibility() != View.VISIBLE ? -1 : list.getAdapter().getItemCount();
    }
}
