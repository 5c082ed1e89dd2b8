/*
 * Shows one outlet's address, contact details and location on a map, fetched from a web service.
 * onCreate takes the branch and company codes from the intent and sends request command 9 through
 * CallWebServices. processWSData splits the first returned value on backticks into an
 * OutletDetails and only then calls setupViews. setupViews fills the text fields, makes phone and
 * email tappable, wires the Go button to a geo intent, and starts the MapView, whose onMapReady
 * places a marker at the parsed coordinates. Once the MapView exists, the activity's resume, pause
 * and destroy callbacks are forwarded to it.
 */
package com.ixbevan.lms.mobile.ui.general;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixbevan.lms.mobile.R;
import com.ixbevan.lms.mobile.helper.CommonUtil;
import com.ixbevan.lms.mobile.model.OutletDetails;
import com.ixbevan.lms.mobile.model.UserProfile;
import com.ixbevan.lms.mobile.services.CallWebServices;
import com.ixbevan.lms.mobile.services.DataResult;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

public class OutletDetailsActivity extends BaseActivity implements OnMapReadyCallback {

    /**
     * Both come from the intent extras set by the outlet list: branchCode is the outlet's code and
     * companyCode is the card's client code.
     */
    private String branchCode, companyCode;
    /**
     * Starts as an empty OutletDetails and is replaced only when the response has exactly 11
     * fields; otherwise setupViews shows this default object.
     */
    private OutletDetails outletDetails = new OutletDetails();
    private MapView mMapView;
    private TextView mAddress1, mPostcode, mState, mCountry, mPhone, mFax, mEmail, mWeb, mOutletName;
    private Button mGo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outlet_details);
        setDarkTextStatusBar();
        branchCode = getIntent().getStringExtra("branchCode");
        companyCode = getIntent().getStringExtra("companyCode");
        reqOutletDetails();
    }

    private void reqOutletDetails() {
        UserProfile userProfile = ((ApplicationClass)getApplicationContext()).getUserProfile();
        // Pipe-delimited request made of the login id, password, company code, branch code and
        // profile GUID, in that order.
        String str = userProfile.getEmailMobileSocialId() + "|" + userProfile.getPassword() + "|" + companyCode + "|" + branchCode + "|" +userProfile.getGUID();
        Bundle bundle = new Bundle();
        bundle.putString("EnData", str);
        bundle.putInt("command", 9);
        new CallWebServices(9, this, true).execute(bundle);
    }

    public void processWSData(Bundle bundle) {
        DataResult dataResult = bundle.getParcelable("dataResult");
        // Only the first entry of values is parsed. When values is null, the default OutletDetails
        // stays in place and the views are still set up.
        if(dataResult.values != null) {
            ArrayList<String> list = CommonUtil.tokenize(dataResult.values.get(0), "`");
            // Exactly 11 backtick-separated fields are expected: positions 0 to 8 are text fields,
            // and 9 and 10 are latitude and longitude.
            if(list.size() == 11) {
                // If either number fails to parse, both end up 0.0. A bad latitude leaves
                // longitude unparsed at its initial 0.0, and a bad longitude makes the catch reset
                // the already-parsed latitude.
                double lat = 0.0, lng = 0.0;
                try{
                    lat = Double.parseDouble(list.get(9));
                    lng = Double.parseDouble(list.get(10));
                }catch (Exception e){
                    lat = 0.0;
                }

                // An empty string is passed as the constructor's fifth argument, so tokens 4 to 8
                // land one parameter position later.
                outletDetails = new OutletDetails(
                        list.get(0), list.get(1), list.get(2), list.get(3), "", list.get(4),
                        list.get(5), list.get(6), list.get(7), list.get(8), lat, lng);
            }
        }
        // Views are looked up only after the response arrives, so the MapView and text fields are
        // null until then.
        setupViews();
    }

    private void setupViews(){
        setupBackToolBar(this);
        mMapView = findViewById(R.id.mMapView);
        mAddress1 = findViewById(R.id.mAddress1);
        mPostcode = findViewById(R.id.mPostcode);
        mState = findViewById(R.id.mState);
        mCountry = findViewById(R.id.mCountry);
        mPhone = findViewById(R.id.mPhone);
        mFax = findViewById(R.id.mFax);
        mEmail = findViewById(R.id.mEmail);
        mWeb = findViewById(R.id.mWeb);
        mGo = findViewById(R.id.mGo);
        mOutletName = findViewById(R.id.mOutletName);

        // The MapView is created after the activity's own onCreate and onResume have run, so those
        // two callbacks are forwarded by hand before asking for the map. getMapAsync later calls
        // onMapReady.
        if (mMapView != null) {
            mMapView.onCreate(null);
            mMapView.onResume();
            mMapView.getMapAsync(this);
        }

        mAddress1.setText(outletDetails.getAddress1().trim());
        mState.setText(outletDetails.getState().trim());
        mCountry.setText(outletDetails.getCountry().trim());
        mPostcode.setText(outletDetails.getPostcode().trim());
        mOutletName.setText(outletDetails.getCompanyName().trim());

        // Phone, fax, email and web are set only when non-blank, so empty values leave the
        // layout's own text.
        final String telNo = outletDetails.getTelNo().trim();
        if (telNo.length() > 0) {
            mPhone.setText(telNo);
            Linkify.addLinks(mPhone, Linkify.PHONE_NUMBERS);
            mPhone.setLinksClickable(true);
            // Tapping opens the dialer with the number filled in rather than placing the call.
            mPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Uri phoneNumber = Uri.parse("tel:" + telNo);
                    Intent intent = new Intent(Intent.ACTION_DIAL, phoneNumber);
                    startActivity(intent);
                }
            });
        }

        String faxNo = outletDetails.getFaxNo().trim();
        if (faxNo.length() > 0) {
            mFax.setText(faxNo);
        }

        final String email = outletDetails.getEmail().trim();
        if (email.length() > 0) {
            mEmail.setText(email);
            Linkify.addLinks(mEmail, Linkify.EMAIL_ADDRESSES);
            mEmail.setLinksClickable(true);
            mEmail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // ACTION_SENDTO with a mailto URI limits the chooser to email apps; the
                    // subject and body start empty.
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null));
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
                    emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, email);
                    startActivity(Intent.createChooser(emailIntent, "Send email..."));
                }
            });
        }

        String url = outletDetails.getUrl().trim();
        if (outletDetails.getUrl().trim().length() > 0) {
            mWeb.setText(url);
            Linkify.addLinks(mWeb, Linkify.WEB_URLS);
            mWeb.setLinksClickable(true);
        }

        // Builds a geo URI that searches for the coordinates with the outlet name as a label. For
        // example, latitude 1.5, longitude 103.8 and the name Outlet A give geo:0,0?q=1.5,103.8
        // (Outlet A).
        mGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent navigation = new Intent(
                        Intent.ACTION_VIEW,

                        Uri.parse("geo:0,0?q=" + outletDetails.getLatitude() + "," + outletDetails.getLongitude() + " (" + outletDetails.getCompanyName() + ")"));
                startActivity(navigation);
            }
        });
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Places a marker at the parsed coordinates and centres the camera there at zoom 16,
        // facing north. Any failure is printed and swallowed so the screen stays open.
        MapsInitializer.initialize(OutletDetailsActivity.this);
        try {
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

            googleMap.addMarker(new MarkerOptions().position(new LatLng(outletDetails.getLatitude(), outletDetails.getLongitude())));
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.builder().
                    target(new LatLng(outletDetails.getLatitude(), outletDetails.getLongitude())).
                    zoom(16).
                    bearing(0).
                    build()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Null checks are needed because mMapView is only assigned once the web service response
        // has been processed.
        if (mMapView != null) {
            mMapView.onResume();
        }
    }

    @Override
    public void onPause() {
        // The map is paused before the superclass call, and onDestroy below likewise destroys the
        // map before super.onDestroy.
        if (mMapView != null) {
            mMapView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (mMapView != null) {
            mMapView.onDestroy();
        }
        super.onDestroy();
    }

}
