/*
 * Drives the reservation and stamp screens under Robolectric. Each test signs in through the
 * shared AppTest helpers and seeds data by sending numbered requests to the test server before it
 * starts a screen. The helpers at the end supply the repeated steps: signedIn builds the card
 * intent the screens take, login prefixes every request with the current credentials, book creates
 * a reservation and reads its id back from the day's listing, and openPicker, tapDay and pressOk
 * work the MaterialDateTimePicker dialog by touch. Screens load asynchronously, so every check on
 * loaded data goes through waitUntil. Dates are offsets from LocalDate.now(), which keeps every
 * booking in the future.
 */
package com.ixbevan.lms.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.date.DayPickerView;
import com.wdullaer.materialdatetimepicker.date.MonthView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.List;

public class ReservationJobsTest extends AppTest {

    /**
     * The same card number goes into the card parcel built by signedIn, the stamp intent and every
     * request sent to the server, so the screens and the seeded data refer to one card.
     */
    static final String CARD_NO = "6001000000001001";

    @Test
    public void listFiltersByStatusTabAndDates() {
        // The returned intent carries the card bundle the reservation screen reads. The bookings
        // come after sign-in because book prefixes each request with the signed-in credentials.
        Intent intent = signedIn();
        LocalDate today = LocalDate.now();
        // Bookings sit 1, 10 and 20 days ahead, so the date filter later set from day 5 to day 15
        // keeps only the day-10 one.
        book(today.plusDays(1), "TS1");
        book(today.plusDays(10), "TS1");
        String later = book(today.plusDays(20), "TS2");
        // Module 68 is sent for the day-20 booking only. The cancelled tab checked below then
        // lists exactly one row with the cancelled status, so this is the booking that ends up
        // there.
        send(68, login() + "|" + later + "|" + CARD_NO);
        ReservationActivity a = start(ReservationActivity.class, intent);
        RecyclerView list = a.findViewById(R.id.mReservationList);
        // count gives -1 while the list has no adapter or is hidden, so the wait cannot pass while
        // the list is still loading.
        waitUntil("the three reservations", () -> count(list) == 3);

        ((TabLayout) a.findViewById(R.id.tabLayout)).getTabAt(4).select();
        a.findViewById(R.id.mApply).performClick();
        waitUntil("the cancelled one", () -> count(list) == 1);
        // Robolectric lays out nothing by itself. Measuring and laying the list out makes the
        // adapter bind rows; without it getChildAt(0) returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals(a.getString(R.string.status_cancel), ((TextView) list.getChildAt(0)
                .findViewById(R.id.mReservationStatusText)).getText().toString());

        // Reset drops the status choice, which brings back all three bookings.
        a.findViewById(R.id.mReset).performClick();
        waitUntil("reset", () -> count(list) == 3);

        a.findViewById(R.id.mFilter).performClick();
        EditText from = a.findViewById(R.id.mStartDate), to = a.findViewById(R.id.mEndDate);
        // The start field then holds day 5 in yyyy-MM-dd form, the same form as
        // LocalDate.toString, which the assertion compares against.
        DatePickerDialog picker = openPicker(a, from);
        tapDay(picker, today.plusDays(5));
        pressOk(picker);
        assertEquals(today.plusDays(5).toString(), from.getText().toString());
        // Kept so that the refused choice below can be compared with whatever the end field held
        // before it.
        String end = to.getText().toString();
        picker = openPicker(a, to);
        // Day 3 falls before the chosen start of day 5, so the field must keep its previous text.
        tapDay(picker, today.plusDays(3));
        pressOk(picker);
        assertEquals("an end before the start is refused", end, to.getText().toString());
        picker = openPicker(a, to);
        tapDay(picker, today.plusDays(15));
        pressOk(picker);
        assertEquals(today.plusDays(15).toString(), to.getText().toString());
        a.findViewById(R.id.mApply).performClick();
        // Only the day-10 booking lies between day 5 and day 15; the day-1 and day-20 bookings
        // fall outside.
        waitUntil("the one between the dates", () -> count(list) == 1);
    }

    @Test
    public void newReservationThroughFivePages() {
        Intent intent = signedIn();
        // The five pages are fragments held by the activity's support fragment manager, taken in
        // order from getFragments, so index 0 is the first page and index 4 the summary.
        ReservationAddActivity a = start(ReservationAddActivity.class, intent);
        List<Fragment> pages = a.getSupportFragmentManager().getFragments();
        Spinner outlet = pages.get(0).getView().findViewById(R.id.mOutlet);
        // The test waits for three outlet entries before selecting one; a selection made earlier
        // would act on a spinner that is still empty.
        waitUntil("the outlets (73)", () -> outlet.getCount() == 3);
        EditText date = pages.get(0).getView().findViewById(R.id.mDate);
        outlet.setSelection(2);
        // With an always-true condition the wait ends at its first check. It sits between the
        // selection and the picker so that the selection is handled before days are tapped.
        waitUntil("Bangsar picked", () -> true);
        // plusDays(1) and then next(SATURDAY) give the first Saturday at least two days ahead. Run
        // on a Thursday, it is two days later; run on a Friday, it is the Saturday eight days
        // later. The Friday before it is therefore always at least one day ahead.
        LocalDate saturday = LocalDate.now().plusDays(1).with(TemporalAdjusters.next(DayOfWeek.SATURDAY));
        DatePickerDialog picker = openPicker(a, date);
        tapDay(picker, saturday);
        // Tapping a day the outlet does not allow leaves the picker's selection on another day, so
        // the selected day of month differs from the Saturday's.
        assertNotEquals("Bangsar takes no weekend days", saturday.getDayOfMonth(), picker.getSelectedDay().getDay());
        // The Friday before that Saturday is accepted and, once OK is pressed, written into the
        // field.
        tapDay(picker, saturday.minusDays(1));
        pressOk(picker);
        assertEquals(saturday.minusDays(1).toString(), date.getText().toString());
        outlet.setSelection(1);
        // Changing the outlet clears the chosen date, so the test waits for an empty field before
        // it picks a day for the outlet that is booked.
        waitUntil("the outlet picked", () -> date.getText().length() == 0);
        // Two days ahead is the booking date. It is used again by the module 69 check and by the
        // extra bookings at the end.
        LocalDate day = LocalDate.now().plusDays(2);
        picker = openPicker(a, date);
        tapDay(picker, day);
        pressOk(picker);
        assertEquals(day.toString(), date.getText().toString());
        View next = a.findViewById(R.id.mConfirm);
        // mConfirm advances every page and submits on the last one, so the same view is clicked
        // throughout.
        next.performClick();

        Spinner occasion = pages.get(1).getView().findViewById(R.id.mOccasion);
        // Four occasions are expected once the slot and occasion lists have loaded. Slot index 1
        // is the one the summary later shows as ten to twelve, and occasion index 3 is the one the
        // listing later reports.
        waitUntil("slots (70) and occasions (72)", () -> occasion.getCount() == 4);
        ((Spinner) pages.get(1).getView().findViewById(R.id.mTimeSlot)).setSelection(1);
        occasion.setSelection(3);
        waitUntil("the occasion picked", () -> true);
        next.performClick();
        // Two clicks on the shared button have moved the ViewPager from page 0 to page 2.
        assertEquals(2, ((androidx.viewpager.widget.ViewPager) a.findViewById(R.id.addReservationPager)).getCurrentItem());

        View page3 = pages.get(2).getView();
        ((EditText) page3.findViewById(R.id.mAdultPaxEditText)).setText("5");
        next.performClick();
        // Five adults are refused with a dialog whose text must contain "4", and the assertion
        // prints that text on failure. The dialog is dismissed before the count is retyped.
        assertTrue(latestDialogText(), latestDialogText().contains("4"));
        ShadowDialog.getLatestDialog().dismiss();
        ((EditText) page3.findViewById(R.id.mAdultPaxEditText)).setText("2");
        next.performClick();

        View page4 = pages.get(3).getView();
        ((EditText) page4.findViewById(R.id.mNameEditText)).setText("Demo Member");
        ((EditText) page4.findViewById(R.id.mEmailEditText)).setText("demo@example");
        ((com.hbb20.CountryCodePicker) page4.findViewById(R.id.countryCodeHolder)).setCountryForPhoneCode(60);
        ((EditText) page4.findViewById(R.id.mMobileNumberEditText)).setText("123456789");
        // An address without a domain suffix fails and sets err_invalid_email on the field. The
        // pager then stays on this page until the corrected address is typed.
        next.performClick();
        assertEquals(a.getString(R.string.err_invalid_email),
                ((EditText) page4.findViewById(R.id.mEmailEditText)).getError().toString());
        ((EditText) page4.findViewById(R.id.mEmailEditText)).setText("demo@example.com");
        next.performClick();

        View page5 = pages.get(4).getView();
        // The summary page repeats the outlet picked at index 1 and the slot picked at index 1 on
        // page 2.
        assertEquals("Kopi Corner Mid Valley", ((TextView) page5.findViewById(R.id.mOutletText)).getText().toString());
        assertEquals("10:00 AM - 12:00 PM", ((TextView) page5.findViewById(R.id.mReservationTimeText)).getText().toString());
        next.performClick();
        // This click sends the request; success is seen only in the dialog text.
        waitUntil("the success dialog", () -> latestDialogText().contains(a.getString(R.string.success_request_reservation)));

        // Module 69 lists the card's reservations between two dates. With both dates set to the
        // booking day, exactly one line is expected, and its backtick-quoted fields carry the
        // Pending status and the occasion.
        DataResult listed = send(69, login() + "|" + CARD_NO + "|" + day + "|" + day);
        assertEquals(1, listed.values.size());
        assertTrue(listed.values.get(0), listed.values.get(0).contains("`Pending`") && listed.values.get(0).contains("Casual Dining"));

        // Two more bookings in slot TS1 on the same day are made directly through book, outside
        // the screen. A second submit from the summary page is then expected to return the
        // timeslot_taken dialog.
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
        // TS3 is the slot the details screen later shows as six to eight in the evening.
        String id = book(day, "TS3");
        // The details screen reads the booking id from the "reservationID" extra, alongside the
        // card bundle.
        intent.putExtra("reservationID", id);
        ReservationDetailsActivity a = start(ReservationDetailsActivity.class, intent);
        TextView status = a.findViewById(R.id.mReservationStatusText);
        waitUntil("the details (71)", () -> status.getText().length() > 0);
        assertEquals(a.getString(R.string.status_pending), status.getText().toString());
        // The screen shows the date converted from yyyy-MM-dd to dd MMM yyyy, so the expected text
        // is built with the same CommonUtil call.
        assertEquals(CommonUtil.formatDate(day.toString(), "yyyy-MM-dd", "dd MMM yyyy"),
                ((TextView) a.findViewById(R.id.mReservationDateText)).getText().toString());
        assertEquals("06:00 PM - 08:00 PM", ((TextView) a.findViewById(R.id.mReservationTimeText)).getText().toString());

        a.findViewById(R.id.mCancelReservationBtn).performClick();
        // AlertDialogCustom's buttons read red on the white panel.
        TextView yes = ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(a.getColor(R.color.colorPrimary), yes.getCurrentTextColor());
        // Confirming the first dialog opens a second one that asks for a typed word; the
        // cancellation goes out only when that word is confirmed.
        yes.performClick();
        waitUntil("the keyword dialog", () -> true);
        AlertDialog keyword = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) keyword.findViewById(R.id.mKeyword)).setText("CANCEL");
        // Confirming with the typed word sends the cancellation, and the success message in the
        // latest dialog shows it went through.
        keyword.findViewById(R.id.mConfirm).performClick();
        waitUntil("the cancelled dialog", () -> latestDialogText().contains(a.getString(R.string.success_cancel_reservation_msg)));
        // Module 71 fetches the booking by id. Its first value carrying the backtick-quoted Cancel
        // status shows that the server record changed, not just the dialog.
        assertTrue(send(71, login() + "|" + CARD_NO + "|" + id).values.get(0).contains("`Cancel`"));
    }

    @Test
    public void stampsListAndDetailGrid() {
        // The returned card intent is not used; the call is made only for the sign-in. The stamp
        // screen takes the card number and client id as plain extras keyed by string resources.
        signedIn();
        Intent intent = new Intent().putExtra(app().getString(R.string.card_no), CARD_NO)
                .putExtra(app().getString(R.string.client_id), "KOPI01");
        StampActivity a = start(StampActivity.class, intent);
        RecyclerView valid = a.findViewById(R.id.stampValidListRV);
        // One campaign is expected in the valid list.
        waitUntil("the valid campaigns", () -> valid.getAdapter().getItemCount() == 1);
        ((TabLayout) a.findViewById(R.id.stampTabLayout)).getTabAt(1).select();
        // The second tab has no campaigns, so its empty-state text is visible.
        assertEquals(View.VISIBLE, a.findViewById(R.id.noStampText).getVisibility());
        ((TabLayout) a.findViewById(R.id.stampTabLayout)).getTabAt(0).select();
        // Switching back to the first tab before layout lets the valid list bind its row, so child
        // 0 exists to click.
        valid.measure(0, 0);
        valid.layout(0, 0, 1000, 2000);
        valid.getChildAt(0).performClick();

        // The click starts the detail screen. Robolectric records that intent, and the test then
        // starts StampDetailActivity from it as the app would.
        Intent opened = shadowOf(a).getNextStartedActivity();
        StampDetailActivity d = start(StampDetailActivity.class, opened);
        FlexboxLayout grid = d.findViewById(R.id.stampFlexBox);
        // The flex grid is expected to hold one box for each of five stamps.
        waitUntil("the grid of 5 stamps", () -> grid.getChildCount() == 5);
        assertEquals("One stamp per visit per day.", ((TextView) d.findViewById(R.id.stampTnC)).getText().toString());
        assertTrue(((TextView) d.findViewById(R.id.stampDetailStatusTextView)).getText().toString().contains("2030-12-31"));
        // Boxes whose sticker card has a transparent background are counted as filled, and two of
        // the five are expected.
        int filled = 0;
        for (int i = 0; i < 5; i++) {
            CardView box = grid.getChildAt(i).findViewById(R.id.stampStickerBox);
            filled += box.getCardBackgroundColor().getDefaultColor() == Color.TRANSPARENT ? 1 : 0;
        }
        assertEquals(2, filled);
    }

    /** Signs in through module 1 as LoginActivity does; returns the intent the card tile builds. */
    private Intent signedIn() {
        // signIn returns an object whose mobile number is set to the same number used to sign in.
        signIn("60123456789").setMobileNo("60123456789");
        // The values follow the Card constructor's order; the card number and client id match
        // those used by the requests and the stamp intent.
        Card card = new Card(CARD_NO, "Kopi Club", "KC-MEMBER", "KOPI01", "Kopi Corner", "", "Active",
                "Demo Member", "true", "1", "", "0", "true", "False", "True");
        Bundle bundle = new Bundle();
        // The card is stored under Card's class name, inside a bundle stored under the bundle
        // string resource; these are the two keys the reservation screens are given.
        bundle.putParcelable(Card.class.getName(), card);
        return new Intent().putExtra(app().getString(R.string.bundle), bundle);
    }

    private static String login() {
        UserProfile p = app().getUserProfile();
        // Every request sent in these tests starts with this pipe-joined triple of id, password
        // and GUID from the current profile, so it can only be built after sign-in.
        return p.getEmailMobileSocialId() + "|" + p.getPassword() + "|" + p.getGUID();
    }

    /** Books 2 adults at Mid Valley through module 67; returns the new reservation's id. */
    private static String book(LocalDate day, String slot) {
        // resultCode 0 is asserted so that a refused booking fails here rather than later in a
        // test. The pipe-separated fields follow the order module 67 is sent them.
        assertEquals(0, send(67, login() + "|KC-MV|Demo Member|demo@example.com|60123456789|0|0|2|0|"
                + day + "|" + slot + "|OC3||" + CARD_NO).resultCode);
        // The new id is read from module 69's listing for that day. The last line is taken and its
        // first backtick-separated token is the id, so with several bookings on one day the id
        // returned is that of the line listed last.
        List<String> all = send(69, login() + "|" + CARD_NO + "|" + day + "|" + day).values;
        return CommonUtil.tokenize(all.get(all.size() - 1), "`").get(0);
    }

    /** Taps the date field as the member does; its picker (MaterialDateTimePicker) opens. */
    private static DatePickerDialog openPicker(android.app.Activity a, View field) {
        // The click opens the picker through the platform fragment manager under the tag
        // "DatePickerDialog", which is what the wait looks for.
        field.performClick();
        waitUntil("the date picker", () -> a.getFragmentManager().findFragmentByTag("DatePickerDialog") != null);
        return (DatePickerDialog) a.getFragmentManager().findFragmentByTag("DatePickerDialog");
    }

    /** Pages to the day's month with the picker's arrows, then taps the day in the month's grid. */
    private static void tapDay(DatePickerDialog picker, LocalDate day) {
        View root = picker.getDialog().getWindow().getDecorView();
        // The day grid is found by its type under the dialog's decor view, since the test has no
        // id for it.
        DayPickerView days = find(root, DayPickerView.class);
        // Months are compared as year*12 plus a zero-based month, the form MonthView.getMonth is
        // matched against. March of year Y gives 12Y+2 and February gives 12Y+1, exactly one step
        // apart.
        int wanted = day.getYear() * 12 + day.getMonthValue() - 1;
        MonthView month;
        while ((month = days.getMostVisibleMonth()).getYear() * 12 + month.getMonth() != wanted) {
            boolean forward = month.getYear() * 12 + month.getMonth() < wanted;
            root.findViewById(forward ? R.id.mdtp_next_month_arrow : R.id.mdtp_previous_month_arrow).performClick();
            // Each arrow click pages one month. Idling the main looper for a second lets the
            // paging scroll finish before getMostVisibleMonth is read again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // The grid is scanned in 8-pixel steps until a point maps to the wanted day of month. A
        // down and an up 50 ms apart are then sent there as a tap, and idling lets the picker
        // apply it.
        for (int y = 0; y < month.getHeight(); y += 8) {
            for (int x = 0; x < month.getWidth(); x += 8) {
                if (month.getDayFromLocation(x, y) == day.getDayOfMonth()) {
                    long now = SystemClock.uptimeMillis();
                    month.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                    month.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
                    shadowOf(Looper.getMainLooper()).idle();
                    return;
                }
            }
        }
        // Reached only when no scanned point maps to the day, for example a day missing from the
        // month shown.
        throw new AssertionError("no cell for " + day);
    }

    private static void pressOk(DatePickerDialog picker) {
        picker.getDialog().findViewById(R.id.mdtp_ok).performClick();
        // Idling runs the picker's callback, so the field holds the chosen date before the test
        // reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search that returns the first view of the type, the root included, or null when
     * there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static int count(RecyclerView list) {
        // Returns -1 while there is no adapter or the list is not visible, so a wait for any
        // count, zero included, only passes once the list is shown.
        return list.getAdapter() == null || list.getVisibility() != View.VISIBLE ? -1 : list.getAdapter().getItemCount();
    }
}
