/*
 * Shows the first page of the receipt tips as a fixed layout, with no arguments or state.
 */
package com.ixbevan.lms.mobile.ui.general;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.ixbevan.lms.mobile.R;

/**
 * Page 1 of UploadActivity's receipt tips dialog.
 */
public class ReceiptTip1Fragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; attaching here would add it twice.
        return inflater.inflate(R.layout.fragment_receipt_tip1, container, false);
    }

    /**
     * Callback type declared for a host activity; nothing in this fragment calls it.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
