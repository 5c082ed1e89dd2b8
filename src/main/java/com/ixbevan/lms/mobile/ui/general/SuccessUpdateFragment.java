/*
 * Confirmation screen shown after an update, with a close button that calls MainActivity's static
 * dismissDialog. Its text is swapped for a welcome message only when both the app's GPin and isNew
 * flags are the string "true" and HomeFragment's card list is empty. The host must implement
 * OnFragmentInteractionListener or attaching throws; the listener is held from attach until
 * detach.
 */
package com.ixbevan.lms.mobile.ui.general;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixbevan.lms.mobile.R;

public class SuccessUpdateFragment extends Fragment {

    private TextView mWelcome;
    private TextView mWelcomeMsg;
    private Button btnClose;

    private Activity activity;

    private OnFragmentInteractionListener mListener;

    public SuccessUpdateFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Captured here because onCreateView, which runs after onCreate, uses it in setupViews.
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_success_update, container, false);

        setupViews(view);

        return view;
    }

    private void setupViews(View view) {
        mWelcome = (TextView) view.findViewById(R.id.mWelcome);
        mWelcomeMsg = (TextView) view.findViewById(R.id.mWelcomeMsg);

        btnClose = (Button) view.findViewById(R.id.btnClose);

        String GPIN = ((ApplicationClass)activity.getApplicationContext()).getGPin();
        String strIsNew = ((ApplicationClass)activity.getApplicationContext()).getIsNew();
        // All three conditions must hold; otherwise the layout's default text stays.
        if(GPIN.equals("true") && strIsNew.equals("true") && HomeFragment.cardList.size() == 0) {
            mWelcome.setText(activity.getString(R.string.welcome_back));
            mWelcomeMsg.setText(activity.getString(R.string.welcome_desc));
        }

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissal goes through a static method on MainActivity rather than through
                // mListener.
                MainActivity.dismissDialog();
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast at attach time if the host does not implement the listener interface.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference so the detached fragment does not keep it.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
