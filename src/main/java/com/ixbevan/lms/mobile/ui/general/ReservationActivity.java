/*
 * Shows a card's reservations as a list fetched from a web service, stored in a local Reservation
 * table and filtered by date range and status. reqGetReservation sends the user's credentials, the
 * card number and the applied startDate and endDate with command 69. processWSData rebuilds the
 * table from the backtick-separated rows, turning approved reservations whose slot has ended into
 * Complete, and setupData reads the table back with the chosen status filter. A collapsible filter
 * panel holds two date pickers bounded around today and a row of status tabs whose Function flags
 * decide the filter on Apply. Reset and pull-to-refresh restore the defaults and fetch again, and
 * row taps and the add button open other screens with the same Card.
 */
package com.ixbevan.lms.mobile.ui.general;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.ixbevan.lms.mobile.R;
import com.ixbevan.lms.mobile.helper.CommonUtil;
import com.ixbevan.lms.mobile.model.Card;
import com.ixbevan.lms.mobile.model.Function;
import com.ixbevan.lms.mobile.model.Reservation;
import com.ixbevan.lms.mobile.model.Transaction;
import com.ixbevan.lms.mobile.model.UserProfile;
import com.ixbevan.lms.mobile.services.CallWebServices;
import com.ixbevan.lms.mobile.services.DataResult;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.tabs.TabLayout;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ReservationActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener {

    /**
     * Static reference to the current instance, used as the Context for the layout manager and for
     * the intents built in click handlers, including those inside the inner adapter.
     */
    private static Activity activity;
    private RecyclerView.LayoutManager mLayoutManager;
    private CardViewAdapter mAdapter;
    private SwipeRefreshLayout.OnRefreshListener swipeRefreshListener;
    private TabLayout tabLayout;

    private RecyclerView mReservationList;
    private LinearLayout mNoReservationLayout;
    private ImageView mFilter;
    private ImageView mApplyReservation;
    private TextView mFilterDate;
    /**
     * Static so that showView can reach it; it is hidden only after a command-69 response has been
     * processed.
     */
    private static ShimmerFrameLayout shimmerLayout;
    private boolean isShowingPopup = false;
    private PopupWindow popupWindow;
    private View popupView;
    private SwipeRefreshLayout mSwipeContainer;
    private RelativeLayout mFilterLayoutView;
    private EditText mStartDate;
    private EditText mEndDate;
    private Button mReset;
    private Button mApply;
    /**
     * startDate and endDate hold the applied range sent with every request. They are public
     * static, so every instance shares them. They change on Apply and in resetToDefault, which
     * Reset and pull-to-refresh both call.
     */
    public static String startDate;
    public static String endDate;
    /**
     * lastStartDate and lastEndDate hold the range being edited in the panel. onDateSet writes
     * them, the pickers open on them and use each as the other's bound, and Apply copies them into
     * startDate and endDate.
     */
    private String lastStartDate = "";
    private String lastEndDate = "";
    private String minDate = "";
    private String maxDate = "";
    private Card card;
    /**
     * Tells onDateSet which field the shared picker callback belongs to; the click handler that
     * opens the picker sets it.
     */
    private boolean isStartDate = false;
    private ArrayList<Reservation> reservationArrayList = new ArrayList<>();

    /**
     * Used by shouldMarkComplete: serverFormat reads the raw reservation date, and targetFormat
     * rewrites it as a day-only string that is then joined with the slot's end time.
     */
    public static SimpleDateFormat serverFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss a", Locale.ENGLISH);
    public static SimpleDateFormat targetFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

    private ArrayList<Transaction> transactionList = new ArrayList<>();
    /**
     * Entry i matches status tab i. The tab callbacks toggle each Function's selected flag, and
     * Apply reads those flags.
     */
    private ArrayList<Function> reserveStatusList = new ArrayList<>();
    /**
     * Stored status values that setupData filters on; when it is empty no status filter is applied
     * and every row in the table is listed.
     */
    private ArrayList<String> selectedStatusList = new ArrayList<>();
    /**
     * The five stored status values, added once in setupViews and used when All is applied.
     */
    private ArrayList<String> allStatusList = new ArrayList<>();
    private String status;
    /**
     * When true, setupData installs a fresh adapter over the list and then clears the flag. Apply,
     * Reset and pull-to-refresh set it.
     */
    private boolean refreshDataFlag = false;
    public static SimpleDateFormat fullDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm a", java.util.Locale.ENGLISH);
    static {
        // Non-lenient parsing makes out-of-range fields, such as hour 13 under the 12-hour hh
        // pattern, throw instead of rolling over, and shouldMarkComplete then returns false.
        fullDateTimeFormat.setLenient(false);
    }
    private static ViewPager viewPager;
    private static ProgressDialog progress;
    private static Menu menu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reservation);
        setupBackTitleToolBar(this, getString(R.string.reservation_title));
        activity = this;
        // The launching intent must carry a Bundle under the bundle string key, with the Card
        // parcelled under Card's class name. If the bundle is missing, getBundleExtra returns null
        // and this line throws. The add and details screens are started with the same layout.
        card = (Card) getIntent().getBundleExtra(getString(R.string.bundle)).getParcelable(Card.class.getName());
        initFunctionList();
        // setupViews must run before the adapter and the first request. It binds every view field,
        // and its closing resetToDefault sets startDate and endDate, which reqGetReservation
        // sends.
        setupViews();
        setUpAdapter();
        reqGetReservation();
    }
    private void setupViews() {
        tabLayout = findViewById(R.id.tabLayout);
        shimmerLayout = findViewById(R.id.shimmerLayout);
        mReservationList = findViewById(R.id.mReservationList);
        mNoReservationLayout = findViewById(R.id.mNoReservationLayout);
        mFilter = findViewById(R.id.mFilter);
        mApplyReservation = findViewById(R.id.mApplyReservation);
        mFilterDate = findViewById(R.id.mFilterDate);
        mSwipeContainer = findViewById(R.id.mSwipeContainer);
        mFilterLayoutView = findViewById(R.id.mFilterLayoutView);
        mStartDate = findViewById(R.id.mStartDate);
        mEndDate = findViewById(R.id.mEndDate);
        mReset = findViewById(R.id.mReset);
        mApply = findViewById(R.id.mApply);

        mLayoutManager = new LinearLayoutManager(activity);
        mReservationList.setLayoutManager(mLayoutManager);

        mStartDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity.preventMultiClick(v);
                isStartDate = true;
                // The start picker opens on the pending start date.
                Date date = CommonUtil.parseDate(lastStartDate,"yyyy-MM-dd");
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH);
                int day = cal.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog dpd = DatePickerDialog.newInstance(ReservationActivity.this,year,month,day);
                //Max date last end date
                Date currentDate  = new Date();
                Calendar cal2 = Calendar.getInstance();
                cal2.setTime(currentDate);
                cal2.add(Calendar.MONTH, -3);
                // The allowed start range runs from three months before today up to the pending
                // end date, so the start cannot pass the end.
                dpd.setMaxDate(CommonUtil.toCalendar(CommonUtil.parseDate(lastEndDate,"yyyy-MM-dd")));
                dpd.setMinDate(cal2);
                dpd.show(getFragmentManager(), "DatePickerDialog");
                }
        });
        mEndDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity.preventMultiClick(v);
                isStartDate = false;
                // The end picker opens on the pending end date.
                Date date = CommonUtil.parseDate(lastEndDate,"yyyy-MM-dd");
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH);
                int day = cal.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog dpd = DatePickerDialog.newInstance(ReservationActivity.this,year,month,day);
                //Max date current date + 3 month
                Date currentDate  = new Date();
                Calendar cal2 = Calendar.getInstance();
                cal2.setTime(currentDate);
                cal2.add(Calendar.MONTH, 3);

                Calendar cal3 = Calendar.getInstance();
                cal3.setTime(currentDate);
                cal3.add(Calendar.MONTH, -3);
                Calendar cal4 = CommonUtil.toCalendar(CommonUtil.parseDate(lastStartDate,"yyyy-MM-dd"));
                // The allowed end range runs from the pending start date to three months after
                // today.
                dpd.setMaxDate(cal2);
                dpd.setMinDate(cal4);
                dpd.show(getFragmentManager(), "DatePickerDialog");
            }
        });
        mApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity.preventMultiClick(v);
                startDate = lastStartDate;
                endDate = lastEndDate;
                // A fresh list replaces the old one so that earlier picks do not carry over into
                // this Apply.
                selectedStatusList = new ArrayList<>();

                // Only the first selected Function in list order counts, because of the break
                // below. All maps to every stored value, and each other status maps to one.
                // Example: with All deselected and Approve's tab selected, the loop passes All,
                // matches Approve, adds "Approve" and stops, giving ["Approve"].
                for (Function function:reserveStatusList) {
                    if (function.isSelected()) {
                        // Names are compared against string resources, but the values added are
                        // the status strings stored in the table, which setupData matches in SQL.
                        if (function.getFunctionName().equalsIgnoreCase(getString(R.string.status_all))) {
                            selectedStatusList.clear();
                            selectedStatusList = allStatusList;
                        } else if (function.getFunctionName().equalsIgnoreCase(getString(R.string.status_pending))) {
                            selectedStatusList.add("Pending");
                        } else if (function.getFunctionName().equalsIgnoreCase(getString(R.string.status_approve))) {
                            selectedStatusList.add("Approve");
                        } else if (function.getFunctionName().equalsIgnoreCase(getString(R.string.status_complete))) {
                            selectedStatusList.add("Complete");
                        } else if (function.getFunctionName().equalsIgnoreCase(getString(R.string.status_cancel))) {
                            selectedStatusList.add("Cancel");
                        } else if (function.getFunctionName().equalsIgnoreCase(getString(R.string.status_reject))) {
                            selectedStatusList.add("Reject");
                        }
                        break;
                    }
                }

                collapseView(mFilterLayoutView);
                // The checked icon and the visible period label show that a filter is applied.
                // Reset and refresh hide the label, and resetToDefault restores the plain icon.
                mFilter.setBackground(getResources().getDrawable(R.drawable.filter_checked));
                mFilterDate.setVisibility(View.VISIBLE);
                mFilterDate.setText(getString(R.string.date_period,startDate,endDate));
                refreshDataFlag = true;
                reqGetReservation();
            }
        });
        mReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity.preventMultiClick(v);
                selectedStatusList = new ArrayList<>();
                // resetToDefault rebuilds the status list and the tabs, so All is selected again
                // and the default range is back before the request.
                resetToDefault();
                collapseView(mFilterLayoutView);
                mFilterDate.setVisibility(View.GONE);
                refreshDataFlag = true;
                reqGetReservation();
            }
        });
        mApplyReservation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity.preventMultiClick(v);
                Bundle b = new Bundle();
                // The add screen receives the Card under the same bundle keys this activity was
                // given.
                b.putParcelable(Card.class.getName(),card);
                Intent intent = new Intent(activity, ReservationAddActivity.class);
                intent.putExtra(activity.getString(R.string.bundle), b);
                startActivity(intent);
            }
        });
        mFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fills the fields with the applied range each time the panel is toggled;
                // lastStartDate and lastEndDate are not changed here.
                mStartDate.setText(startDate);
                mEndDate.setText(endDate);
                // Toggles on the current visibility; collapseView sets GONE only when its
                // animation ends.
                if(mFilterLayoutView.getVisibility() == View.VISIBLE) {
                    collapseView(mFilterLayoutView);
                } else {
                    expandView(mFilterLayoutView);
                }
            }
        });
        // Pull-to-refresh clears the status filter, closes the panel, hides the period label and
        // restores the defaults before fetching again.
        swipeRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                selectedStatusList = new ArrayList<>();
                collapseView(mFilterLayoutView);
                mFilterDate.setVisibility(View.GONE);
                resetToDefault();
                reqGetReservation();
                refreshDataFlag = true;
            }
        };

        mSwipeContainer.setOnRefreshListener(swipeRefreshListener);
        // Runs after the listeners are attached, and needs mFilter, mStartDate, mEndDate and
        // tabLayout already bound.
        resetToDefault();
        // setupViews is called once, from onCreate, so this list ends up with five entries.
        allStatusList.add("Pending");
        allStatusList.add("Approve");
        allStatusList.add("Complete");
        allStatusList.add("Cancel");
        allStatusList.add("Reject");
    }
    private void setUpAdapter() {
        // The adapter keeps a reference to reservationArrayList itself, so the clear and addAll
        // calls in processWSData and setupData change its data, and notifyDataSetChanged redraws
        // it.
        mAdapter = new CardViewAdapter(reservationArrayList);
        mReservationList.setAdapter(mAdapter);
    }
    private void manageTabLayout() {
        // Rebuilds the tabs from scratch in reserveStatusList order; the callbacks rely on tab
        // position equalling the list index.
        tabLayout.removeAllTabs();
        for (Function function:reserveStatusList) {
            tabLayout.addTab(tabLayout.newTab().setText(function.getFunctionName()));
        }


        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                View customTabView = createCustomTabView(i);
                tab.setCustomView(customTabView);
                // Removes the tooltip that the tab view would otherwise show on long press.
                tab.view.setTooltipText(null);
            }
        }

        // Clearing first stops listeners from stacking up, since resetToDefault calls this on
        // every reset and refresh.
        tabLayout.clearOnTabSelectedListeners();
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Selecting or unselecting restyles the chip and sets its Function flag, the state
                // Apply reads later. TabLayout unselects the previous tab when a new one is
                // chosen.
                if (tab != null && tab.getCustomView() != null) {
                    View customView = tab.getCustomView();
                    TextView tabText = customView.findViewById(R.id.mStatus);
                    LinearLayout mBackground = customView.findViewById(R.id.mBackground);
                    Function function = reserveStatusList.get(tab.getPosition());
                    Log.i("function","function selected " + function.getFunctionName());
                    selectItem(mBackground,tabText,function);
                }
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

                if (tab != null && tab.getCustomView() != null) {
                    View customView = tab.getCustomView();
                    TextView tabText = customView.findViewById(R.id.mStatus);
                    LinearLayout mBackground = customView.findViewById(R.id.mBackground);
                    Function function = reserveStatusList.get(tab.getPosition());
                    Log.i("function","function deselected " + function.getFunctionName());
                    deselectItem(mBackground,tabText,function);
                }
            }
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

    }
    /**
     * Styles the freshly inflated chip from the Function's current flag, so a rebuilt tab row
     * matches the list: after initFunctionList only All is highlighted.
     */
    private View createCustomTabView(final int position) {
        Function function = reserveStatusList.get(position);
        // Inflate custom layout
        View customView = LayoutInflater.from(this).inflate(R.layout.reservation_status_filter_item, null);

        // Find views in the layout
        TextView tabText = customView.findViewById(R.id.mStatus);
        LinearLayout mBackground = customView.findViewById(R.id.mBackground);

        if (function.isSelected()) {
            selectItem(mBackground,tabText,function);
        } else {
            deselectItem(mBackground,tabText,function);
        }

        tabText.setText(function.getFunctionName());
        return customView;
    }
    /**
     * Marks a chip as selected: tag, highlighted drawable, white text, and the Function's selected
     * flag.
     */
    private void selectItem(LinearLayout mBackground, TextView tabText, Function mFunction) {
        mBackground.setTag(getString(R.string.ok));
        mBackground.setBackground(getDrawable(R.drawable.rounded_corner_hc_red));
        tabText.setTextColor(getResources().getColor(R.color.cs_white));
        mFunction.setSelected(true);

    }
    /**
     * The reverse of selectItem: cancel tag, grey drawable, dark text, and the Function's flag
     * cleared.
     */
    private void deselectItem(LinearLayout mBackground, TextView tabText, Function mFunction) {
        mBackground.setTag(getString(R.string.Cancel));
        mBackground.setBackground(getDrawable(R.drawable.rounded_corner_light_grey));
        tabText.setTextColor(getResources().getColor(R.color.cs_black_primary_text));
        mFunction.setSelected(false);
    }
    /**
     * Expands the view at the parent's exact width and unspecified height to get its natural
     * height, then animates the height from 0 to that value over 300 ms. Afterwards it keeps that
     * fixed pixel height.
     */
    private void expandView(View mView) {
        mView.setVisibility(View.VISIBLE);

        // Get the target height
        mView.measure(View.MeasureSpec.makeMeasureSpec(((View) mView.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = mView.getMeasuredHeight();
        // Setting the height to 0 before starting keeps the first frame from drawing the panel at
        // full size.
        mView.getLayoutParams().height = 0;
        mView.requestLayout();

        ValueAnimator animator = ValueAnimator.ofInt(0, targetHeight);
        animator.addUpdateListener(animation -> {
            mView.getLayoutParams().height = (int) animation.getAnimatedValue();
            mView.requestLayout();
        });
        animator.setDuration(300);
        animator.start();
    }
    /**
     * Shrinks the view from its last measured height to 0 over 300 ms, then sets it GONE in
     * onAnimationEnd so that the next toggle sees it as hidden.
     */
    private void collapseView(View mView) {
        final int initialHeight = mView.getMeasuredHeight();

        ValueAnimator animator = ValueAnimator.ofInt(initialHeight, 0);
        animator.addUpdateListener(animation -> {
            mView.getLayoutParams().height = (int) animation.getAnimatedValue();
            mView.requestLayout();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mView.setVisibility(View.GONE);
            }
        });
        animator.setDuration(300);
        animator.start();
    }
    /**
     * An empty result from the last response shows the empty state straight away. Otherwise the
     * list is reloaded from the local table, newest reservation ID first, with the current status
     * filter.
     */
    private void setupData() {
        if (reservationArrayList.size() == 0) {
            mNoReservationLayout.setVisibility(View.VISIBLE);
            mReservationList.setVisibility(View.GONE);
            mAdapter.notifyDataSetChanged();
        } else {
            mNoReservationLayout.setVisibility(View.GONE);
            mReservationList.setVisibility(View.VISIBLE);

            if(selectedStatusList.size() > 0) {
                // One placeholder per status, joined by "or". Example: ["Pending","Approve"] gives
                // "Select * from Reservation where (status = ? or status = ?)order by
                // reservation_id desc".
                String query = "Select * from Reservation where (";
                for (int loop = 0; loop < selectedStatusList.size(); loop ++) {
                    if (loop == selectedStatusList.size()-1) {
                        query += "status = ?)";
                    } else {
                        query += "status = ? or ";
                    }
                }
                query += "order by reservation_id desc";
                // Each ? is bound in order to the matching entry of selectedStatusList.
                ArrayList<Reservation> list = (ArrayList<Reservation>) Reservation.findWithQuery(Reservation.class,
                        query, selectedStatusList.toArray(new String[selectedStatusList.size()]));
                reservationArrayList.clear();
                reservationArrayList.addAll(list);
            } else {
                String query = "Select * from Reservation order by reservation_id desc";

                reservationArrayList.clear();
                reservationArrayList.addAll(Reservation.findWithQuery(Reservation.class, query));
            }
            // The filtered query can return nothing even when the response had rows, so the empty
            // state is checked again.
            if (reservationArrayList.size() == 0) {
                mNoReservationLayout.setVisibility(View.VISIBLE);
                mReservationList.setVisibility(View.GONE);
            }
            // After a filter change the list gets a new adapter over the same data, and the flag
            // is cleared so that later loads only notify.
            if (refreshDataFlag) {
                mAdapter = new CardViewAdapter(reservationArrayList);
                mReservationList.setAdapter(mAdapter);
                refreshDataFlag = false;
            }
            mAdapter.notifyDataSetChanged();
        }
    }
    /**
     * Binds each Reservation in the shared list to a fragment_reservation_item row; the row count
     * is the list size.
     */
    public class CardViewAdapter extends RecyclerView.Adapter<CardViewAdapter.ViewHolder> {
        private ArrayList mDataset;
        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder
        public class ViewHolder extends RecyclerView.ViewHolder {
            private TextView mId;
            private TextView mDate;
            private TextView mTimeSlot;
            private TextView mOutlet;
            private TextView mOccasion;
            private TextView mReservationStatusText;
            private RelativeLayout mStatusColorlayout;
            private TextView mTotalPax;

            public ViewHolder(View v) {
                super(v);
                mId = v.findViewById(R.id.mId);
                mDate = v.findViewById(R.id.mDate);
                mTimeSlot = v.findViewById(R.id.mTimeSlot);
                mOutlet = v.findViewById(R.id.mOutlet);
                mOccasion = v.findViewById(R.id.mOccasion);
                mReservationStatusText = v.findViewById(R.id.mReservationStatusText);
                mStatusColorlayout = v.findViewById(R.id.mStatusColorlayout);
                mTotalPax = v.findViewById(R.id.mTotalPax);
            }
        }

        // Provide a suitable constructor (depends on the kind of dataset)
        public CardViewAdapter(ArrayList myDataset) {
            mDataset = myDataset;
        }

        // Create new views (invoked by the layout manager)
        @Override
        public CardViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_reservation_item, parent, false);
            CardViewAdapter.ViewHolder vh = new CardViewAdapter.ViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(final CardViewAdapter.ViewHolder holder, int position) {
            final Reservation reservation = (Reservation) mDataset.get(position);

            // The raw date, in the form "dd/MM/yyyy hh:mm:ss a", is shown as "dd MMM yyyy". If
            // parsing fails, the raw string is shown unchanged and the error is logged.
            SimpleDateFormat originalFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss a", Locale.ENGLISH);
            SimpleDateFormat targetFormat = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
            String reserveDate;
            try {
                Date date = originalFormat.parse(reservation.getReserveDate());
                reserveDate = targetFormat.format(date);
            } catch (ParseException e) {
                reserveDate = reservation.getReserveDate();
                Log.e("Reservation", "Date parse failed, using original values", e);
            }
            holder.mId.setText(getString(R.string.reservation_id,reservation.getReservationID()));
            holder.mDate.setText(reserveDate);
            holder.mTimeSlot.setText(reservation.getTimeSlotValue());
            holder.mOccasion.setText(reservation.getOccasionName());
            holder.mTotalPax.setText(getString(R.string.number_pax,reservation.getTotalPax()));
            holder.mOutlet.setText(reservation.getOutletName());

            // A row tap opens the details screen with the same Card bundle and the reservation ID
            // as a separate extra.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BaseActivity.preventMultiClick(v);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable(Card.class.getName(), card);
                    Intent i1 = new Intent(ReservationActivity.activity, ReservationDetailsActivity.class);
                    i1.putExtra(ReservationActivity.activity.getString(R.string.bundle), bundle);
                    i1.putExtra("reservationID",reservation.getReservationID());
                    startActivity(i1);
                }
            });

            // The small marker shape takes the strong status color and the label background a
            // lighter tint. The label text also uses the strong color.
            GradientDrawable shapeColor = new GradientDrawable();
            shapeColor.setCornerRadius(25);

            GradientDrawable shapeBackground = new GradientDrawable();
            shapeBackground.setCornerRadius(30);

            // The cases match the stored values in allStatusList. A status outside these five
            // matches no case, so both shapes stay uncolored and the label's text and color are
            // not set in this call.
            switch (reservation.getStatus()) {
                case "Pending":
                    shapeColor.setColor(Color.parseColor("#FFA000"));
                    shapeBackground.setColor(Color.parseColor("#FFECB3"));
                    holder.mReservationStatusText.setTextColor(Color.parseColor("#FFA000"));
                    holder.mReservationStatusText.setText(getString(R.string.status_pending));
                    break;
                case "Approve":
                    shapeColor.setColor(Color.parseColor("#1976D2"));
                    shapeBackground.setColor(Color.parseColor("#BBDEFB"));
                    holder.mReservationStatusText.setTextColor(Color.parseColor("#1976D2"));
                    holder.mReservationStatusText.setText(getString(R.string.status_approve));
                    break;
                case "Complete":
                    shapeColor.setColor(Color.parseColor("#388E3C"));
                    shapeBackground.setColor(Color.parseColor("#C8E6C9"));
                    holder.mReservationStatusText.setTextColor(Color.parseColor("#388E3C"));
                    holder.mReservationStatusText.setText(getString(R.string.status_complete));
                    break;
                case "Cancel":
                    shapeColor.setColor(Color.parseColor("#616161"));
                    shapeBackground.setColor(Color.parseColor("#E0E0E0"));
                    holder.mReservationStatusText.setTextColor(Color.parseColor("#616161"));
                    holder.mReservationStatusText.setText(getString(R.string.status_cancel));
                    break;
                case "Reject":
                    shapeColor.setColor(Color.parseColor("#D32F2F"));
                    shapeBackground.setColor(Color.parseColor("#F8D7DA"));
                    holder.mReservationStatusText.setTextColor(Color.parseColor("#D32F2F"));
                    holder.mReservationStatusText.setText(getString(R.string.status_reject));
                    break;
            }

            holder.mStatusColorlayout.setBackground(shapeColor);
            holder.mReservationStatusText.setBackground(shapeBackground);
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            return mDataset.size();
        }
    }
    /**
     * Builds a pipe-joined payload of the login identifier, password, GUID, card number, startDate
     * and endDate, and runs CallWebServices with command 69, the value processWSData checks for.
     * resetToDefault sets startDate and endDate in setupViews before the first call.
     */
    public void reqGetReservation() {
        ApplicationClass mApp = (ApplicationClass) getApplicationContext();
        UserProfile userProfile = mApp.getUserProfile();
        String param = userProfile.getEmailMobileSocialId() + "|" + userProfile.getPassword() + "|" +
                userProfile.getGUID()+ "|" + card.getCardNo()
                + "|" + startDate + "|" + endDate;
        Bundle b = new Bundle();
        // Log only the date range; the request carries credentials
        Log.i("QUERY_GET_RESERVATION", startDate + "|" + endDate);
        b.putString("EnData", param);
        b.putInt("command", 69);
        CallWebServices ws = new CallWebServices(69, this, true);
        ws.execute(b);
        // Stops the pull-to-refresh spinner as soon as the request is started, not when its result
        // arrives.
        mSwipeContainer.setRefreshing(false);
    }

    /**
     * Receives the CallWebServices result bundle; only command 69 is handled here and any other
     * command is ignored.
     */
    public void processWSData(Bundle resultData) {
        int command = resultData.getInt("command");
        DataResult result  = (DataResult) resultData.getParcelable("dataResult");

        if (command == 69) {
            // Both the in-memory list and the local Reservation table are emptied before parsing,
            // so after a response the table holds only that response's rows. When values is null
            // the clearing still happens, and setupData and showView then show the empty state.
            reservationArrayList.clear();
            Reservation.deleteAll(Reservation.class);
            if(result.values != null) {
                for (String value:result.values) {
                    // Each row is split on backticks, and rows with fewer than 11 fields are
                    // skipped. Fields 0 to 10 go to the Reservation constructor in order, and
                    // fields 6, 7 and 5 are passed as the date, time slot and status.
                    ArrayList<String> details = CommonUtil.tokenize(value, "`");
                    if(details.size() > 10) {
                        Reservation reservation = new Reservation(details.get(0), details.get(1), details.get(2), details.get(3), details.get(4), details.get(5),
                                details.get(6), details.get(7),details.get(8),details.get(9),details.get(10));
                        if (shouldMarkComplete(details.get(6), details.get(7),details.get(5))) {
                            reservation.setStatus("Complete");
                        }
                        reservationArrayList.add(reservation);
                    }
                }
                // Writes all parsed rows in one transaction so that setupData can read them back
                // with its status query.
                Reservation.saveInTx(reservationArrayList);
            }
            setupData();
            showView();
        }
    }
    /**
     * Only a status of "Approve", ignoring case, can become Complete. Example: for the slot "10:00
     * AM - 12:00 PM", split on "-" and trimmed, the end is "12:00 PM". It is joined with the day
     * as "yyyy-MM-dd 12:00 PM", parsed, and the result is true once that moment is before now. Any
     * exception, such as an unparseable date, a slot without "-" or a null argument, returns
     * false.
     */
    public static boolean shouldMarkComplete(String rawDate, String timeSlot, String currentStatus) {
        if (!"Approve".equalsIgnoreCase(currentStatus)) {
            return false; // only mark complete if it's "Approve"
        }

        try {
            // Parse and reformat the raw date to match the pattern
            Date parsedDate = serverFormat.parse(rawDate);
            String formattedDate = targetFormat.format(parsedDate);

            String endTime = timeSlot.split("-")[1].trim();

            String fullDateTimeString = formattedDate + " " + endTime;
            Date endDateTime = fullDateTimeFormat.parse(fullDateTimeString);

            return endDateTime.before(new Date());
        } catch (Exception e) {
            return false;
        }
    }
/**
 * Stops and hides the loading shimmer; processWSData calls it after each command-69 result.
 */
private void showView() {
    shimmerLayout.stopShimmer();
    shimmerLayout.setVisibility(View.GONE);
}
    /**
     * Takes the default range from CommonUtil and writes it to both the applied and the pending
     * dates and the two fields. It then restores the plain filter icon and rebuilds the status
     * list and tabs, with All selected.
     */
    private void resetToDefault() {
        startDate = CommonUtil.getThreeMonthAgoDate();
        endDate = CommonUtil.getThreeMonthAfterDate();

        lastStartDate = startDate;
        lastEndDate = endDate;

        mFilter.setBackground(getResources().getDrawable(R.drawable.filter));

        mStartDate.setText(startDate);
        mEndDate.setText(endDate);
        initFunctionList();
        manageTabLayout();
    }
    /**
     * Builds a new list on each call, with All first and selected. manageTabLayout must run
     * afterwards so that the tabs index into this list.
     */
    private void initFunctionList() {
        reserveStatusList.clear();
        reserveStatusList = new ArrayList<>();
        reserveStatusList.add(new Function(getString(R.string.status_all),true));
        reserveStatusList.add(new Function(getString(R.string.status_pending),false));
        reserveStatusList.add(new Function(getString(R.string.status_approve),false));
        reserveStatusList.add(new Function(getString(R.string.status_complete),false));
        reserveStatusList.add(new Function(getString(R.string.status_cancel),false));
        reserveStatusList.add(new Function(getString(R.string.status_reject),false));
    }
    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        Calendar c = Calendar.getInstance();
        c.set(year,monthOfYear,dayOfMonth);
        Date date = new Date(System.currentTimeMillis());
        String time = year + "-" + (monthOfYear+1) + "-" + dayOfMonth + " ";

        if(isStartDate) {
            String date1 = CommonUtil.formatDate(time, "yyyy-MM-dd","yyyy-MM-dd");
            mStartDate.setText(date1);
            lastStartDate = mStartDate.getText().toString();
        } else {
            String date1 = CommonUtil.formatDate(time, "yyyy-MM-dd","yyyy-MM-dd");
            mEndDate.setText(date1);
            lastEndDate = mEndDate.getText().toString();
        }
    }

    @Override
    protected void onResume() {
        // Fetches again each time the screen comes to the foreground, including on return from the
        // add and details screens started here.
        super.onResume();
        reqGetReservation();
    }
}
