/*
 * Runs a five-step reservation wizard in a pager that cannot be swiped, so pages change only in
 * code. Confirm calls a static check method on the current page's fragment for steps 0 to 3. On
 * the last step it passes the accumulated Reservation to
 * ReservationPage5Fragment.reqReservationAdd. Public setters on this activity let each step write
 * its fields into that Reservation, and updateReservationSummary pushes it to the summary page.
 * The Card taken from the launch intent is handed to pages 1, 2 and 5 through static setters. The
 * pager reference and the card are static, so they are shared with code outside this instance.
 */
package com.ixbevan.lms.mobile.ui.general;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ixbevan.lms.mobile.R;
import com.ixbevan.lms.mobile.helper.NonSwipingViewPager;
import com.ixbevan.lms.mobile.model.Card;
import com.ixbevan.lms.mobile.model.Reservation;

import java.util.ArrayList;
import java.util.List;

import ru.tinkoff.scrollingpagerindicator.ScrollingPagerIndicator;

public class ReservationAddActivity extends BaseActivity {

    /**
     * Static so that code outside this instance can move the wizard; it points at the most
     * recently created activity's pager until that activity is destroyed.
     */
    public static NonSwipingViewPager addReservationPager;
    private ScrollingPagerIndicator indicator;
    private Button mConfirm, mBack;

    /**
     * Collects input from every step and is passed whole to the last page on submit. It is created
     * once per activity instance, so revisiting a step overwrites that step's earlier values.
     */
    private Reservation reservation;
    /**
     * Static, so each new activity's onCreate overwrites the card for every instance.
     */
    private static Card card;

    public ReservationAddActivity() {
        // Created in the constructor so the setters have a target before any page reports input.
        reservation = new Reservation();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reservation_add);
        setupBackTitleToolBar(this, getString(R.string.reservation_request_title));
        // The launch intent must carry a bundle under the R.string.bundle key. Without it, bundle
        // is null and the next line throws.
        Bundle bundle = getIntent().getBundleExtra(getString(R.string.bundle));
        card = bundle.getParcelable(Card.class.getName());
        setupViews();
    }

    @Override
    protected void onDestroy() {
        // The identity check clears the static only if it still points at this activity's own
        // pager. Destroying an older instance therefore leaves a newer instance's pager in place.
        if (addReservationPager != null && addReservationPager == findViewById(R.id.addReservationPager)) {
            addReservationPager = null;
        }
        super.onDestroy();
    }

    private void setupViews(){
        addReservationPager = findViewById(R.id.addReservationPager);
        indicator = findViewById(R.id.indicator);
        mConfirm = findViewById(R.id.mConfirm);
        mBack = findViewById(R.id.mBack);

        // With this behavior only the visible page's fragment is resumed, and the other pages are
        // held at most at STARTED.
        AddReservationPagerAdapter mAddReservationPagerAdapter = new AddReservationPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        // The order of these calls fixes the page indices 0 to 4 that both button switches and the
        // page listener rely on.
        mAddReservationPagerAdapter.addFragment(new ReservationPage1Fragment());
        mAddReservationPagerAdapter.addFragment(new ReservationPage2Fragment());
        mAddReservationPagerAdapter.addFragment(new ReservationPage3Fragment());
        mAddReservationPagerAdapter.addFragment(new ReservationPage4Fragment());
        mAddReservationPagerAdapter.addFragment(new ReservationPage5Fragment());

        // The card is handed over before the adapter is attached, so those pages hold it when they
        // are first built.
        ReservationPage1Fragment.setCard(card);
        ReservationPage2Fragment.setCard(card);
        ReservationPage5Fragment.setCard(card);



        addReservationPager.setAdapter(mAddReservationPagerAdapter);
        // A limit of 5 on each side covers the other four pages, so once created all five
        // fragments stay alive and keep their input when the user moves back.
        addReservationPager.setOffscreenPageLimit(5);
        indicator.attachToPager(addReservationPager);
        // The initial button state mirrors case 0 because onPageSelected is not called for the
        // starting page.
        mBack.setEnabled(false);
        mBack.setAlpha(0.2f);

        addReservationPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Selecting position 4, the last page, relabels Confirm as the reserve action.
                // Positions 1 to 3 only enable Back.
                switch (position) {
                    case 0:
                        mConfirm.setText(getString(R.string.next));
                        mBack.setText(getString(R.string.Back));
                        mBack.setEnabled(false);
                        mBack.setAlpha(0.2f);
                        break;
                    case 1:
                    case 2:
                    case 3:
                        mConfirm.setText(getString(R.string.next));
                        mBack.setText(getString(R.string.Back));
                        mBack.setEnabled(true);
                        mBack.setAlpha(1f);
                        break;
                    case 4:
                        mConfirm.setText(getString(R.string.reserve_now));
                        mBack.setText(getString(R.string.Back));
                        mBack.setEnabled(true);
                        mBack.setAlpha(1f);
                        break;
                    // No other position exists with five pages, but any such value falls back to
                    // the first-page state.
                    default:
                        mConfirm.setText(getString(R.string.next));
                        mBack.setText(getString(R.string.Back));
                        mBack.setEnabled(false);
                        mBack.setAlpha(0.2f);
                        break;
                }

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });


        //function for confrim button
        mConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BaseActivity.preventMultiClick(view);
                Log.i("TAG",Integer.toString(addReservationPager.getCurrentItem()));
                // This handler never changes the page itself. Moving forward is left to the called
                // fragment methods or to setReservationPage.
                switch (addReservationPager.getCurrentItem()) {
                    case 0:
                        ReservationPage1Fragment.checkReservationFirstInput();
                        break;
                    case 1:
                        ReservationPage2Fragment.checkReservationSecondInput();
                        closeKeyboard(ReservationAddActivity.this);
                        break;
                    case 2:
                        ReservationPage3Fragment.checkReservationThirdInput();
                        closeKeyboard(ReservationAddActivity.this);
                        break;
                    case 3:
                        ReservationPage4Fragment.checkReservationFourthInput();
                        closeKeyboard(ReservationAddActivity.this);
                        break;
                    case 4:
                        // On the summary page, Confirm submits the whole Reservation built up by
                        // the setters.
                        ReservationPage5Fragment.reqReservationAdd(reservation);
                        break;
                }
            }
        });


        //function for back button
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                preventMultiClick(view);
                // Every case except page 0 closes the keyboard before stepping back.
                switch (addReservationPager.getCurrentItem()) {
                    case 0:
                        break;
                    case 1:
                        closeKeyboard(ReservationAddActivity.this);
                        break;
                    case 2:
                        closeKeyboard(ReservationAddActivity.this);
                        break;
                    default:
                        closeKeyboard(ReservationAddActivity.this);
                        break;
                }

                // The guard keeps the wizard on page 0 instead of moving to -1.
                if (addReservationPager.getCurrentItem() > 0) {
                    addReservationPager.setCurrentItem(addReservationPager.getCurrentItem() - 1);
                }

            }
        });
    }

    /**
     * Steps back one page after the user acknowledges the dialog.
     */
    public void displayBackErrorDialog(String message) {
        displayBackErrorDialog(message, true);
    }

    /**
     * The dialog cannot be cancelled, so OK is the only way out. When backPreviousPage is true and
     * the wizard is past page 0, OK moves one page back. Any exception while building or showing
     * the dialog is logged and swallowed.
     */
    public void displayBackErrorDialog(String message, boolean backPreviousPage) {

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this,
                    R.style.AlertDialogCustom);
            builder.setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            if (backPreviousPage && addReservationPager.getCurrentItem() > 0){
                                addReservationPager.setCurrentItem(addReservationPager.getCurrentItem() - 1);
                            }
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();

            // The message view is only available after show(), so its text is enlarged to 16dip
            // here rather than through the builder.
            TextView textView = alert.findViewById(android.R.id.message);
            if(textView != null) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            }

        }catch (Exception e){
            Log.e("displayAlertDialog",e.getMessage());
        }
    }

    /**
     * This setter and the next three each copy one step's values into the shared Reservation.
     */
    public void setFirstReservationInput(String outletMID, String outletName, String reserveDate){

        if (reservation != null){
            reservation.setOutletMID(outletMID);
            reservation.setOutletName(outletName);
            reservation.setReserveDate(reserveDate);
        }
    }

    public void setSecondReservationInput(String occasionID, String occasionName, String timeSlotID, String timeSlotValue, String remarks){

        if(reservation != null){
            reservation.setOccasionID(occasionID);
            reservation.setOccasionName(occasionName);
            reservation.setTimeSlotID(timeSlotID);
            reservation.setTimeSlotValue(timeSlotValue);
            reservation.setRemarks(remarks);
        }
    }

    public void setThirdReservationInput(String adultPax, String seniorPax, String kidPax, String studentPax){

        if(reservation != null){
            reservation.setAdultPax(adultPax);
            reservation.setSeniorPax(seniorPax);
            reservation.setKidPax(kidPax);
            reservation.setStudentPax(studentPax);
        }
    }

    public void setFourthReservationInput(String bookingName, String mobileNo, String email){
        if(reservation != null){
            reservation.setBookingName(bookingName);
            reservation.setMobileNo(mobileNo);
            reservation.setEmail(email);
        }
    }

    /**
     * Pushes the current Reservation to the summary page so it shows the latest values from all
     * steps.
     */
    public void updateReservationSummary(){
        if(reservation != null){
            ReservationPage5Fragment.updateView(reservation);
        }
    }

    /**
     * ViewPager clamps an out-of-range page to the valid range, for example 7 becomes 4.
     */
    public void setReservationPage(int page){
        addReservationPager.setCurrentItem(page);
    }

    /**
     * Serves fragments from a plain list in insertion order. The list index is the page position.
     */
    private static class AddReservationPagerAdapter extends FragmentPagerAdapter {

        List<Fragment> mFragmentList = new ArrayList<>();

        public AddReservationPagerAdapter(FragmentManager fm, int behavior) {
            super(fm, behavior);
        }

        @Override
        public Fragment getItem(int position) {

            // A position outside 0 to size minus 1 throws IndexOutOfBoundsException.
            return  mFragmentList.get(position);
        }

        public void addFragment(Fragment fragment){
            mFragmentList.add(fragment);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }
    }
}
