/*
 * Shows card images in a RecyclerView and routes a tap to one of three outcomes: an alert when the
 * card is already owned, a merchant HQ contact lookup when it is unavailable, or the add-card
 * dialog otherwise. The card list, host activity and contact dialog live in static fields, so a
 * constructor call must come before any static method, and each newer adapter replaces the state
 * that all of them see. The lookup sends command 43 through CallWebServices. processWSData
 * dispatches results by command number: it opens the contact dialog for 43 and handles the request
 * outcome for 39.
 */
package com.ixbevan.lms.mobile.ui.card;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.ixbevan.lms.mobile.R;
import com.ixbevan.lms.mobile.helper.CommonUtil;
import com.ixbevan.lms.mobile.helper.Utilities;
import com.ixbevan.lms.mobile.model.Card;
import com.ixbevan.lms.mobile.model.UserProfile;
import com.ixbevan.lms.mobile.services.CallWebServices;
import com.ixbevan.lms.mobile.services.DataResult;
import com.ixbevan.lms.mobile.ui.general.AddCardActivity;
import com.ixbevan.lms.mobile.ui.general.ApplicationClass;
import com.ixbevan.lms.mobile.ui.general.BaseActivity;
import com.ixbevan.lms.mobile.ui.general.HomeFragment;
import com.ixbevan.lms.mobile.ui.general.MainActivity;
import com.ixbevan.lms.mobile.ui.general.MerchantCardFragment;

import java.util.ArrayList;

/**
 * Recycler View Adapter for on click action
 */
public class AddCardAdapter extends RecyclerView.Adapter<AddCardAdapter.ViewHolder> {


    /**
     * Static and assigned by reference in the constructor, so every instance and every static
     * method reads the list from the latest constructor call.
     */
    private static ArrayList<Card> cardList;

    /**
     * Must be a BaseActivity, since it is cast to one when holders are built and when alerts are
     * shown. Its application context must be an ApplicationClass for reqGetMerchantHQContact.
     */
    private static Activity activity;
    private Context context;
    private String url = "";
    /**
     * Static so that the close listener can reach it. Each contactDialog call replaces it, so
     * Close dismisses the dialog created most recently.
     */
    private static AlertDialog dialog;

    public AddCardAdapter(ArrayList<Card> cardList, Activity activity) {
        AddCardAdapter.cardList = cardList;
        AddCardAdapter.activity = activity;
        this.context = activity.getApplicationContext();

    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView image;
        private CardView cardView;

        public ViewHolder(View itemView) {
            super(itemView);

            image = (ImageView) itemView.findViewById(R.id.image);
            cardView = (CardView) itemView.findViewById(R.id.cardView);
            ((BaseActivity) activity).setCardSize(cardView);

        }
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.add_card_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        url = cardList.get(position).getImageUrl();
        // Glide ties the load to the activity's lifecycle and shows dummy_card while loading and
        // card_error on failure. dontAnimate skips the fade, and RESOURCE caching keeps only the
        // decoded resource on disk.
        Glide.with(activity).load(url)
                .apply(new RequestOptions().placeholder(R.drawable.dummy_card)
                        .dontAnimate().error(R.drawable.card_error).fitCenter()
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)).into(holder.image);
        // The listener captures the position given to this bind, so a tap acts on that index of
        // cardList.
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cardOnClick(position);
            }
        });
    }

    public static void cardOnClick(int position) {
        cardOnClick(position, null);
    }

    public static void cardOnClick(int position, String extra) {
        // The checks run in order and the first match wins, so an owned card shows add_card_err
        // even when it is also unavailable. Example: owned "false" with availability "false"
        // requests the contact for the card's type ID, which comes back through case 43. Owned
        // "false" with availability "true" opens the add-card dialog with extra.
        if (cardList.get(position).getOwnedCard().equals("true")) {
            ((BaseActivity) activity).displayTitleAlertDialog(activity.getString(R.string.add_card_err), "");
        } else if (cardList.get(position).getAvailability().equals("false")) {
            reqGetMerchantHQContact(cardList.get(position).getCardTypeId());
        } else {
            AddCardActivity.showDialog(extra);
        }
    }

    @Override
    public int getItemCount() {
        return cardList.size();
    }

    /**
     * Template dialog for Contact Merchant HQ
     */
    private static void contactDialog(String mName, String mPhone, String mEmail) {

        // The dialog is shown before its text is filled in; the views are held by reference, so
        // changes made after show() still appear. A blank phone or email leaves its row as the
        // layout defines it.
        AlertDialog.Builder builder1 = new AlertDialog.Builder(activity);
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_contact_merchant, null);

        TextView title = (TextView) view.findViewById(R.id.mDialogTitle);
        TextView phone = (TextView) view.findViewById(R.id.mPhone);
        TextView email = (TextView) view.findViewById(R.id.mEmail);
        TextView mEnquiry = (TextView) view.findViewById(R.id.mEnquiryMerhcant);
        Button btnClose = (Button) view.findViewById(R.id.btnClose);

        builder1.setView(view);

        dialog = builder1.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
        Utilities.applyDialogWidth(dialog,activity);

        title.setVisibility(View.GONE);
        mEnquiry.setText(activity.getString(R.string.contact_merchant, mName));

        // The phone is linkified with the platform phone pattern. A click listener also opens the
        // dialer via ACTION_DIAL, which fills in the number without placing a call.
        if (mPhone.trim().length() > 0) {
            phone.setText(mPhone);
            Linkify.addLinks(phone, Patterns.PHONE, "tel:",
                    Linkify.sPhoneNumberMatchFilter, Linkify.sPhoneNumberTransformFilter);
            phone.setLinksClickable(true);

            phone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri number = Uri.parse("tel:" + mPhone);
                    Intent callIntent = new Intent(Intent.ACTION_DIAL, number);
                    activity.startActivity(callIntent);
                }
            });

        }

        if (mEmail.trim().length() > 0) {
            email.setText(mEmail);
            Linkify.addLinks(email, Linkify.EMAIL_ADDRESSES);
            email.setLinksClickable(true);

            email.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The ACTION_SENDTO intent with a mailto: URI is the selector, which limits
                    // the chooser to email apps. The ACTION_SEND intent carries the recipient, the
                    // subject and an empty body.
                    final Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
                    emailIntent.setData(Uri.parse("mailto:"));
                    final Intent i = new Intent(Intent.ACTION_SEND);
                    i.putExtra(Intent.EXTRA_EMAIL, new String[]{mEmail});
                    i.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.membership_email_subject));
                    i.putExtra(Intent.EXTRA_TEXT, "");
                    i.setSelector(emailIntent);
                    activity.startActivity(Intent.createChooser(i, "Send email..."));

                }
            });

        }

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });


    }


    public static void processWSData(Bundle data) {
        // The first value holds backtick-separated fields, which CommonUtil.tokenize splits into a
        // list.
        int intentId = data.getInt("command");
        DataResult dataResult = data.getParcelable("dataResult");

        switch (intentId) {
            // Command 39 reads the first field as a status. "1" shows a success alert and reveals
            // MerchantCardFragment.txtAlert. "0" and "2" finish this activity, reload the card
            // list with the second field and "1" or "4", and switch to page 0. Example: "2`X"
            // calls reqProfileCardGetList("X", "4"). Any other status only dismisses the dialog.
            case 39: // merchant HQ contact request
                AddCardActivity.dismissDialog();
                ArrayList<String> mAlert = CommonUtil.tokenize(dataResult.values.get(0), "`");

                if (mAlert.get(0).equalsIgnoreCase("1")) { //request send
                    ((BaseActivity) activity).displayTitleAlertDialog(activity.getString(R.string.Your_request_has_been_submitted), activity.getString(R.string.Success));
                    MerchantCardFragment.txtAlert.setVisibility(View.VISIBLE);


                } else if (mAlert.get(0).equalsIgnoreCase("0")) {
                    activity.finish();
                    HomeFragment.reqProfileCardGetList(mAlert.get(1).trim(), "1");
                    MainActivity.changePage(0);

                } else if (mAlert.get(0).equalsIgnoreCase("2")) {
                    activity.finish();
                    HomeFragment.reqProfileCardGetList(mAlert.get(1).trim(), "4");
                    MainActivity.changePage(0);
                }

                break;
            case 43: // get merchant HQ contact
                // Command 43 expects the fields in the order name, phone, email, so "N`P`E" opens
                // contactDialog("N", "P", "E"). With fewer than three fields, get throws.
                ArrayList<String> mContactList = CommonUtil.tokenize(dataResult.values.get(0), "`");
                contactDialog(mContactList.get(0), mContactList.get(1), mContactList.get(2));

                break;
        }
    }


    public static void reqGetMerchantHQContact(String mCardId) {
        // EnData joins, in this fixed order and separated by "|", the profile's
        // email/mobile/social ID, its password, the card type ID passed in and the profile GUID.
        ApplicationClass applicationClass = (ApplicationClass) activity.getApplicationContext();
        UserProfile userProfile = applicationClass.getUserProfile();
        String encData = userProfile.getEmailMobileSocialId() + "|" +
                userProfile.getPassword() + "|" +
                mCardId + "|" +
                userProfile.getGUID();

        Bundle securedData = new Bundle();
        securedData.putString("EnData", encData);
        securedData.putInt("command", 43);

        // Command 43 goes both into the bundle and into the CallWebServices constructor, and it
        // matches the processWSData case that opens the contact dialog.
        CallWebServices mWS = new CallWebServices(43, activity, false);
        mWS.execute(securedData);
    }

}
