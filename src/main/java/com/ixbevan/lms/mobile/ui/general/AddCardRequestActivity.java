/*
 * Shows the user's card requests split into pending, rejected and approved tabs. onCreate starts
 * web-service command 42 through reqGetCardRequestList and shows a progress dialog. processWSData
 * takes the result bundle, replaces the stored Request rows when values are returned, queries them
 * again by status, and then calls setupViews, which builds the three-tab pager and closes the
 * dialog. The activity and the dialog live in static fields so the static helpers can reach them.
 * onDestroy clears those fields only when they still point at this instance.
 */
package com.ixbevan.lms.mobile.ui.general;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ixbevan.lms.mobile.R;
import com.ixbevan.lms.mobile.helper.CommonUtil;
import com.ixbevan.lms.mobile.helper.CustomTypefaceSpan;
import com.ixbevan.lms.mobile.helper.Utilities;
import com.ixbevan.lms.mobile.model.Request;
import com.ixbevan.lms.mobile.model.UserProfile;
import com.ixbevan.lms.mobile.services.CallWebServices;
import com.ixbevan.lms.mobile.services.DataResult;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

public class AddCardRequestActivity extends BaseActivity {
    /**
     * Public and static, so it points at the pager of whichever instance ran setupViews last.
     */
    public static ViewPager viewPager;
    private static Activity activity;
    private static ProgressDialog progress;
    private TabLayout tabLayout;
    private ArrayList<Request> pendingList = new ArrayList<>();
    private ArrayList<Request> rejectedList = new ArrayList<>();
    private ArrayList<Request> approvedList = new ArrayList<>();
    private String status = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_card_request);
        setupBackTitleToolBar(this, getString(R.string.join_membership_req));

        activity = this;
        // Optional extra. When it equals the rejected label, the rejected tab opens first.
        status = getIntent().getStringExtra(getString(R.string.status));

        // The views are not built here; setupViews runs only once processWSData has data.
        reqGetCardRequestList();
    }

    public void setupViews() {
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        AddCardRequestActivity.ViewPagerAdapter pagerAdapter = new AddCardRequestActivity.ViewPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // Keeps one page on each side of the current one alive.
        viewPager.setOffscreenPageLimit(1);
        tabLayout.setupWithViewPager(viewPager);
        // Tabs exist only after setupWithViewPager. getCount returns 3, so indexes 0 to 2 are
        // always present.
        TabLayout.Tab tab0 = tabLayout.getTabAt(0);
        TabLayout.Tab tab1 = tabLayout.getTabAt(1);
        TabLayout.Tab tab2 = tabLayout.getTabAt(2);
        tab0.setText(getString(R.string.pending));
        tab1.setText(getString(R.string.rejected));
        tab2.setText(getString(R.string.approved));

        // Only the rejected label selects tab 1. Any other value, or none, opens pending, so the
        // approved tab is never preselected.
        if (status != null) {
            if (status.equals(getString(R.string.rejected))) {
                viewPager.setCurrentItem(1);
            } else {
                viewPager.setCurrentItem(0);
            }
        } else {
            viewPager.setCurrentItem(0);
        }

        cancelProgress();
    }

    private class ViewPagerAdapter extends FragmentPagerAdapter {
        public ViewPagerAdapter(FragmentManager fm) {
            // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page is resumed; the
            // other pages stay started.
            super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            // Position 1 gets type 2 with the rejected list, and position 2 gets type 3 with the
            // approved list. Position 0, and any other value, gets type 1 with the pending list.
            // Each list is stored under Request's class name as the key.
            Bundle b = new Bundle();
            Fragment fragment = new AddCardRequestFragment();
            switch (position) {
                case 1:
                    b.putString(getString(R.string.req_type), "2");
                    b.putParcelableArrayList(Request.class.getName(), rejectedList);
                    fragment.setArguments(b);
                    break;
                case 2:
                    b.putString(getString(R.string.req_type), "3");
                    b.putParcelableArrayList(Request.class.getName(), approvedList);
                    fragment.setArguments(b);
                    break;
                default:
                    b.putString(getString(R.string.req_type), "1");
                    b.putParcelableArrayList(Request.class.getName(), pendingList);
                    fragment.setArguments(b);
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 3;
        }
    }

    @Override
    protected void onDestroy() {
        // Only the instance that still owns the static fields clears them, so destroying an older
        // instance does not wipe a newer one's activity and dialog.
        if (activity == this) {
            cancelProgress();
            progress = null;
            activity = null;
        }
        super.onDestroy();
    }

    //do web service
    public static void reqGetCardRequestList() {
        // Static, so it runs without an instance reference. It uses the static activity, which
        // onCreate sets just before calling it.
        showProgress();
        UserProfile userProfile = ((ApplicationClass) activity.getApplicationContext()).getUserProfile();
        // EnData joins three profile values with | in a fixed order: id, password, then GUID.
        String EnData = userProfile.getEmailMobileSocialId() + "|" + userProfile.getPassword() + "|" + userProfile.getGUID();
        Bundle data = new Bundle();
        data.putString("EnData", EnData);
        data.putInt("command", 42);
        // Command 42 is set both in the bundle and in the CallWebServices constructor, and execute
        // sends the bundle.
        CallWebServices cws = new CallWebServices(42, activity, false);
        cws.execute(data);
    }

    //process data
    public void processWSData(Bundle data) {
        DataResult dataResult = (DataResult) data.getParcelable("dataResult");
        ArrayList<String> arrList;

        // When values is null, the stored rows are left in place and the tabs are filled from
        // them.
        if (dataResult.values != null) {
            pendingList.clear();
            rejectedList.clear();
            approvedList.clear();
            // Every Request row is deleted before inserting, so the table holds only the latest
            // response.
            Request.deleteAll(Request.class);
            for (String token : dataResult.values) {
                arrList = CommonUtil.tokenize(token, "`");
                // Each token is split on backticks. Tokens with fewer than six fields are skipped,
                // and fields after the sixth are ignored.
                if (arrList.size() >= 6) {
                    Request data1 = new Request(arrList.get(0), arrList.get(1), arrList.get(2), arrList.get(3), arrList.get(4), arrList.get(5));
                    data1.save();
                }
            }
        }

        ArrayList<Request> data1 = new ArrayList<>();
        ArrayList<Request> data2 = new ArrayList<>();
        ArrayList<Request> data3 = new ArrayList<>();

        // Rows are grouped by request_status codes P, R and A into pending, rejected and approved.
        // Rows with any other status appear in no tab.
        data1 = (ArrayList) Request.findWithQuery(Request.class, "Select * from Request where request_status = ?", "P");
        data2 = (ArrayList) Request.findWithQuery(Request.class, "Select * from Request where request_status = ?", "R");
        data3 = (ArrayList) Request.findWithQuery(Request.class, "Select * from Request where request_status = ?", "A");

        for (int i = 0; i < data1.size(); i++) {
            pendingList.add(data1.get(i));
        }
        for (int i = 0; i < data2.size(); i++) {
            rejectedList.add(data2.get(i));
        }
        for (int i = 0; i < data3.size(); i++) {
            approvedList.add(data3.get(i));
        }

        // The pager is built only after the lists are filled, because getItem hands these lists to
        // the fragments.
        setupViews();
    }

    /**
     * Builds a non-cancelable dialog that stays until cancelProgress. Its title uses the
     * baloo2_bold font.
     */
    private static void showProgress() {
        // customize dialog progress
        Typeface typefaceRegular = ResourcesCompat.getFont(activity, R.font.baloo2_bold);
        // The title is 20 dp and the message 16 dp, each converted to pixels and truncated to int
        // for AbsoluteSizeSpan.
        float titlePxl = convertDpToPx(activity, 20);
        SpannableString ssTitle = new SpannableString(activity.getString(R.string.loading));
        ssTitle.setSpan(new StyleSpan(Typeface.BOLD), 0, ssTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        ssTitle.setSpan(new CustomTypefaceSpan("", typefaceRegular), 0, ssTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        ssTitle.setSpan(new AbsoluteSizeSpan((int) titlePxl), 0, ssTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        float messagePxl = convertDpToPx(activity, 16);
        SpannableString ssMessage = new SpannableString(activity.getString(R.string.wait_loading));
        ssMessage.setSpan(new StyleSpan(Typeface.NORMAL), 0, ssMessage.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        ssMessage.setSpan(new AbsoluteSizeSpan((int) messagePxl), 0, ssMessage.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        progress = new ProgressDialog(activity, R.style.AlertDialogCustom);
        progress.setTitle(ssTitle);
        progress.setMessage(ssMessage);
        progress.setCancelable(false);
        progress.show();
        Utilities.applyDialogWidth(progress, activity);
    }

    public void cancelProgress() {
        // Dismisses the dialog only if it exists and is still showing. Any exception from dismiss
        // is printed, not thrown.
        if (progress != null && progress.isShowing()) {
            try {
                progress.dismiss();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
