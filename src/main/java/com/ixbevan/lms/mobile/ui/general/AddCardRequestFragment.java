/*
 * Shows a list of card requests passed in through the fragment arguments, or an empty-state text
 * when there are none. onCreate reads the request list and a request-type string from the
 * arguments, and onCreateView inflates the layout and hands it to setupViews. setupViews binds the
 * views, wires pull-to-refresh and calls manageAdapter, which may sort the list newest-first
 * depending on the type and then attaches a RequestAdapter. Both reads in onCreate dereference
 * getArguments(), so arguments must be set before the fragment is created.
 */
package com.ixbevan.lms.mobile.ui.general;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixbevan.lms.mobile.R;
import com.ixbevan.lms.mobile.model.Request;
import com.ixbevan.lms.mobile.ui.card.RequestAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AddCardRequestFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private RequestAdapter requestAdapter;
    private ArrayList<Request> requestList= new ArrayList<>();
    private RecyclerView recyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private String reqType;
    private TextView empty_request_view;
    private Activity activity;

    public AddCardRequestFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        // The argument list replaces the initial empty list. Its key is the fully qualified name
        // of the Request class, so the sender must use that same key.
        requestList = getArguments().getParcelableArrayList(Request.class.getName());
        // The key is the text of the req_type string resource, not a literal, so the sender must
        // build its Bundle with the same resource string.
        reqType= getArguments().getString(getString(R.string.req_type));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_card_request, container, false);
        setupViews(view);
        return view;
    }

    private void setupViews(View view){
        empty_request_view = view.findViewById(R.id.empty_request_view);
        recyclerView = view.findViewById(R.id.request_recycler_view);
        mSwipeRefreshLayout = view.findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary,
                android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark,
                android.R.color.holo_blue_dark);
        manageAdapter();
    }

    private void manageAdapter() {
        if (requestList.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            empty_request_view.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            empty_request_view.setVisibility(View.GONE);
            // Types "3" and "2" sort by process date, type "1" by request time, and any other type
            // keeps the order the list arrived in. Each comparator compares rhs to lhs, so the
            // latest date comes first. A pair where either date is null compares as equal.
            if (reqType.equalsIgnoreCase("3") || reqType.equalsIgnoreCase("2")){
                Collections.sort(requestList, new Comparator<Request>() {
                    @Override
                    public int compare(Request lhs, Request rhs) {
                        if (lhs.getProcessDate() != null && rhs.getProcessDate() != null) {
                            return rhs.getProcessDate().compareTo(lhs.getProcessDate());
                        } else {
                            return 0;
                        }
                    }
                });
            } else if(reqType.equalsIgnoreCase("1")){
                Collections.sort(requestList, new Comparator<Request>() {
                    @Override
                    public int compare(Request lhs, Request rhs) {
                        if (lhs.getRequestTime() != null && rhs.getRequestTime() != null) {
                            return rhs.getRequestTime().compareTo(lhs.getRequestTime());
                        } else {
                            return 0;
                        }
                    }
                });
            }

        }

        // A new adapter and layout manager are built on every call. The sorted list is passed in,
        // so its order is the display order.
        requestAdapter = new RequestAdapter(requestList, activity);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(requestAdapter);

        // Inform SwipeRefreshLayout that current refreshing is done
        mSwipeRefreshLayout.setRefreshing(false);

    }

    @Override
    public void onRefresh() {
        // Refresh only calls the static request on AddCardRequestActivity. This fragment's list is
        // redrawn, and the spinner stopped, only when manageAdapter runs again.
        AddCardRequestActivity.reqGetCardRequestList();
    }

}
