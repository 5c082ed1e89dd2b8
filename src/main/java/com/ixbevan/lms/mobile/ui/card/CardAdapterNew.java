/*
 * Binds a list of loyalty cards to a carousel of card images. For a chosen card, it can also show
 * a full-screen popup with the card's number, name, status and a grid of QR entries. A tap on the
 * centred card hands control to HomeFragment, which records that card and requests its client
 * package. The activity, the popup card, the outlet list and the popup window are static, so every
 * instance shares them and each new adapter replaces the activity. The static processWSData and
 * goToOutlet read that shared state: a command 8 result refills outletList and then opens either
 * one outlet's details or an outlet list.
 */
package com.ixbevan.lms.mobile.ui.card;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.ixbevan.lms.mobile.R;
import com.ixbevan.lms.mobile.helper.CommonUtil;
import com.ixbevan.lms.mobile.model.Card;
import com.ixbevan.lms.mobile.model.Outlet;
import com.ixbevan.lms.mobile.model.UserProfile;
import com.ixbevan.lms.mobile.services.CallWebServices;
import com.ixbevan.lms.mobile.services.DataResult;
import com.ixbevan.lms.mobile.ui.general.ApplicationClass;
import com.ixbevan.lms.mobile.ui.general.BaseActivity;
import com.ixbevan.lms.mobile.ui.general.HomeFragment;
import com.ixbevan.lms.mobile.ui.general.MainActivity;
import com.ixbevan.lms.mobile.ui.general.OutletDetailsActivity;
import com.ixbevan.lms.mobile.ui.general.OutletListActivity;

import java.util.ArrayList;

public class CardAdapterNew extends RecyclerView.Adapter<CardAdapterNew.ViewHolder>
{
    private ArrayList<Card> cardList;
    /**
     * Static so the static processWSData and goToOutlet can start activities; each constructor
     * call overwrites it for all instances.
     */
    private static Activity activity;
    /**
     * Set by showPopUpMenu to the card it displays; goToOutlet, reqOutletList and checkCardStatus
     * read it, so showPopUpMenu must run first or this is still null.
     */
    private static Card card;
    /**
     * One list shared by all instances, holding the outlets parsed from the latest command 8
     * result.
     */
    private static ArrayList<Outlet> outletList = new ArrayList<>();
    private String guid;
    private TextView mCardName,mCardNo,mCardStatus;
    private RecyclerView mCardQRList;
    private FrameLayout background;
    private LinearLayout mFrontLayout;
    private ArrayList<HomeFragment.CardQR> cardQRList = new ArrayList<>();
    private ImageView mCardImage;
    private String cardStatus = "";
    public static final int MY_STORAGE_REQUEST_CODE = 200;
    public static final int MY_CAMERA_REQUEST_CODE = 101;
    /**
     * Replaced by each showPopUpMenu call; the background listener dismisses whichever popup this
     * refers to when the tap happens.
     */
    public static PopupWindow  popupWindow;

    public CardAdapterNew(ArrayList<Card> cardList, Activity activity) {
        this.cardList = cardList;
        CardAdapterNew.activity = activity;
    }

    class ViewHolder extends RecyclerView.ViewHolder
    {
        private ImageView image;
        private CardView cardView;
        public ViewHolder(View itemView)
        {
            super(itemView);
            image = itemView.findViewById(R.id.image);
            // The next step asks the hosting activity to size the card view, so the activity
            // passed to the constructor must be a BaseActivity or the cast throws
            // ClassCastException.
            cardView = itemView.findViewById(R.id.cardView);
            ((BaseActivity) activity).setCardSize(cardView);
        }
    }
    @Override
    public CardAdapterNew.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        LayoutInflater inflater;
        inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.card_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CardAdapterNew.ViewHolder holder, final int position)
    {
        String imageURL = cardList.get(position).getImageUrl();

        RequestOptions requestOptions = new RequestOptions()
                .placeholder(R.drawable.dummy_card)
                .dontAnimate()
                .error( R.drawable.card_error )
                .fitCenter()                   ;

        // Glide shows dummy_card while loading and card_error if the load fails; RESOURCE caches
        // only the decoded, fitted image on disk, not the downloaded source.
        Glide.with(activity)
                .load(imageURL)
                .apply(requestOptions.diskCacheStrategy(DiskCacheStrategy.RESOURCE))
                .into(holder.image);

        // position is the value captured at bind time and is compared with HomeFragment's real
        // carousel position, so taps on the cards beside the centred one do nothing.
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BaseActivity.preventMultiClick(view);
                // Only the card currently centred in the carousel opens the popup, which
                // HomeFragment builds once the card's client package (facial recognition) is known.
                if (HomeFragment.getRealCurrentPosition() == position)
                {
                    HomeFragment.hideSearchViewKeyboard();
                    // The card is stored on HomeFragment before the request, and the request uses
                    // this stored card's client code.
                    HomeFragment.currentCard = cardList.get(position);
                    HomeFragment.reqGetClientPackage(HomeFragment.currentCard.getClientCode());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return cardList.size();
    }

    /**
     * Builds and shows the popup for cardList[position] and stores that card in the static field.
     * The activity must be a MainActivity for the inflater and window lookups to cast.
     */
    public void showPopUpMenu(int position) {
        LayoutInflater factory = ((MainActivity) activity).getLayoutInflater();
        final View layout = factory.inflate(R.layout.card_new_dialog, null);
        // MATCH_PARENT in both directions makes the popup cover the whole window, so the outer
        // background frame can catch taps around the card.
        popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        background = (FrameLayout) layout.findViewById(R.id.background);
        mCardNo = layout.findViewById(R.id.mCardNo);
        mCardName = layout.findViewById(R.id.mCardName);
        mCardStatus = layout.findViewById(R.id.mCardStatus);
        mCardQRList = layout.findViewById(R.id.mCardQRList);
        mCardImage = layout.findViewById(R.id.mCardImage);
        mFrontLayout = layout.findViewById(R.id.mFrontLayout);
        // Consumes clicks so tapping the card content does not dismiss the popup
        mFrontLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        mFrontLayout.setMinimumWidth(((BaseActivity) activity).getDialogWidth());
        card = cardList.get(position);
        String cardImageUrl = card.getImageUrl();
        mCardNo.setText(CommonUtil.getFormattedCardNo(card.getCardNo()));
        mCardName.setText(card.getCardName());
        RequestOptions requestOptions = new RequestOptions()
                .placeholder( R.drawable.dummy_card )
                .dontAnimate()
                .error( R.drawable.card_error )
                .fitCenter()                   ;

        Glide.with(activity)
                .load(cardImageUrl)
                .apply(requestOptions.diskCacheStrategy(DiskCacheStrategy.RESOURCE))
                .into(mCardImage);
        // A null or "Active" status hides the label; "Expired" and "Blocked", compared without
        // regard to case, show the matching localized text.
        if (card.getCardStatus() != null) {
            if (card.getCardStatus().equalsIgnoreCase("Active"))
            {
                mCardStatus.setVisibility(View.GONE);
            }
            if (card.getCardStatus().equalsIgnoreCase("Expired"))
            {
                cardStatus = activity.getString(R.string.Expired);
            } else if (card.getCardStatus().equalsIgnoreCase("Blocked")) {
                cardStatus = activity.getString(R.string.Blocked);
            }
            mCardStatus.setText(cardStatus);
        } else {
            mCardStatus.setVisibility(View.GONE);
        }
        // A list of more than four QR entries gets three columns, so five entries fill rows of 3
        // and 2; four or fewer get two columns, so three entries fill rows of 2 and 1.
        cardQRList = HomeFragment.getCardQR(card);
        if(cardQRList.size() >4 ){
            mCardQRList.setLayoutManager(new GridLayoutManager(activity, 3));
        }else if(cardQRList.size() <= 4){
            mCardQRList.setLayoutManager(new GridLayoutManager(activity, 2));
        }
        HomeFragment.CardQRAdapter adapter = new HomeFragment.CardQRAdapter(cardQRList);
        mCardQRList.setAdapter(adapter);

        popupWindow.setAnimationStyle(R.style.Animation);
        // Focusable lets the popup take key events such as Back, together with the background
        // drawable set below.
        popupWindow.setFocusable(true);
        ColorDrawable cd = new ColorDrawable(0x000);
        popupWindow.setBackgroundDrawable(cd);

        // Centred on the activity's content view; if showing throws, the error is only logged and
        // no popup appears.
        try {
            popupWindow.showAtLocation((View) ((MainActivity) activity).getWindow().findViewById(android.R.id.content), Gravity.CENTER, 0, 0);
        }catch (Exception ex){
            Log.e("displayPopupMenu", ex.getMessage());
        }

        // Taps on the full-screen background dismiss the popup, while mFrontLayout's empty
        // listener keeps taps on the card from reaching this frame.
        background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });
    }

    /**
     * Joins the login id, password, the popup card's client code and the GUID with "|" into
     * "EnData" and sends it as command 8, the same command number that processWSData handles.
     */
    private void reqOutletList(){
        UserProfile userProfile = ((ApplicationClass)activity.getApplicationContext()).getUserProfile();
        String clientCode = card.getClientCode();
        String outletStr = userProfile.getEmailMobileSocialId() + "|" + userProfile.getPassword() + "|" + clientCode + "|" + userProfile.getGUID();
        Bundle bundle = new Bundle();
        bundle.putString("EnData", outletStr);
        bundle.putInt("command", 8);
        CallWebServices callWebServices = new CallWebServices(8, activity, true);
        callWebServices.execute(bundle);
    }

    /**
     * Reads the "dataResult" parcelable and the "command" int; other commands fall through the
     * switch and are ignored. For command 8, an entry such as "A1`Main" becomes Outlet("A1",
     * "Main"), and an entry that does not split into exactly two tokens is skipped.
     */
    public static void processWSData(Bundle bundle) {
        DataResult result = (DataResult) bundle.getParcelable("dataResult");
        int command = bundle.getInt("command");
        switch (command) {
            case 8:
                outletList.clear();
                if (result.values != null) {
                    // Each entry is "outletCode`outletName"
                    for (String outlets : result.values) {
                        ArrayList<String> tokens = CommonUtil.tokenize(outlets, "`");
                        if (tokens.size() == 2) {
                            Outlet outlet = new Outlet(tokens.get(0), tokens.get(1));
                            outletList.add(outlet);
                        }
                    }
                }
                // Runs even when values is null or every entry was skipped, so an empty outletList
                // still leads to the list screen.
                goToOutlet();
                break;
        }
    }

    /**
     * Exactly one outlet opens OutletDetailsActivity with its code as "branchCode" and the card's
     * client code as "companyCode". Zero or several outlets open OutletListActivity with the card,
     * a Menu context string and the whole list bundled under the bundle key.
     */
    private static void goToOutlet() {
        if (outletList.size() == 1) {
            Intent intent = new Intent(activity, OutletDetailsActivity.class);
            intent.putExtra("branchCode", outletList.get(0).getOutletCode());
            intent.putExtra("companyCode", card.getClientCode());
            activity.startActivity(intent);
        } else {
            Bundle bundle = new Bundle();
            bundle.putParcelable(Card.class.getName(), card);
            bundle.putString(activity.getString(R.string.context), activity.getString(R.string.Menu));
            bundle.putParcelableArrayList(Outlet.class.getName(), outletList);
            Intent intent = new Intent(activity, OutletListActivity.class);
            intent.putExtra(activity.getString(R.string.bundle), bundle);
            activity.startActivity(intent);
        }
    }

    /**
     * Returns true only for an "Active" status compared without regard to case. Any other status
     * shows an error dialog built from the lowercased cardStatus text and returns false.
     */
    private boolean checkCardStatus() {
        if (card.getCardStatus().equalsIgnoreCase("Active")) {
            return true;
        } else {
            ((BaseActivity) activity).displayErrorAlertDialog(activity.getString(R.string.card_status_message, cardStatus.toLowerCase()));
            return false;
        }
    }

}
