/*
 * Shows merchants as logos with their names, sized so that two fit across the screen, with every
 * logo's size computed from the display width at each bind. Tapping a merchant opens
 * AddCardActivity for that merchant's client when a network is available; otherwise it shows a
 * connection error dialog.
 */
package com.ixbevan.lms.mobile.ui.card;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.ixbevan.lms.mobile.R;
import com.ixbevan.lms.mobile.model.Merchant;
import com.ixbevan.lms.mobile.ui.general.AddCardActivity;
import com.ixbevan.lms.mobile.ui.general.BaseActivity;

import java.util.ArrayList;

public class MerchantAdapter extends RecyclerView.Adapter<MerchantAdapter.ViewHolder>
{
    /**
     * Holds Merchant entries, each read by its adapter position for the logo, the name and the
     * click extras.
     */
    private ArrayList<Merchant> cardList;
    private Activity activity;
    /**
     * Overwritten at each bind with that row's logo URL.
     */
    private String url="";

    public MerchantAdapter(ArrayList<Merchant> cardList,Activity activity) {
        this.cardList = cardList;
        this.activity = activity;
    }

    class ViewHolder extends RecyclerView.ViewHolder
    {
        private ImageView imgMerchant;
        private TextView txtMerchantName;
        private CardView cardMerchant;

        public ViewHolder(View itemView)
        {
            super(itemView);
            imgMerchant =  itemView.findViewById(R.id.imgMerchant);
            txtMerchantName = itemView.findViewById(R.id.txtMerchantName);
            cardMerchant = itemView.findViewById(R.id.cardMerchant);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        LayoutInflater inflater;
        inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.vertical_merchant_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position)
    {
        url = cardList.get(position).getLogoUrl();

        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        int displayWidth = displayMetrics.widthPixels;

        // Two logos per row, keeping the card aspect ratio
        int imageWidth = (int) (((float)displayWidth - activity.getResources().getDimension(R.dimen.vertical_merchant_margin)) / 2);
        int imageHeight = (int)((double)imageWidth / 1.565);
        // The holder's existing layout params are changed in place, so a recycled holder takes the
        // size computed for its new row.
        holder.imgMerchant.getLayoutParams().height = imageHeight;
        holder.imgMerchant.getLayoutParams().width = imageWidth;
        RequestOptions requestOptions = new RequestOptions()
                .placeholder(R.drawable.grey_logo)
                .dontAnimate()
                .error(R.drawable.grey_logo);
        // grey_logo serves both as the placeholder and as the error image; RESOURCE caches only
        // the decoded result on disk.
        Glide.with(activity)
                .load(url)
                .apply(requestOptions.diskCacheStrategy(DiskCacheStrategy.RESOURCE))
                .into(holder.imgMerchant);
        holder.txtMerchantName.setText(cardList.get(position).getCompanyName());

        // The extras are keyed by string resources, so AddCardActivity must read them with the
        // same keys; card_indicator is passed as the string "false", not a boolean.
        holder.cardMerchant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BaseActivity.preventMultiClick(view);
                // Only a positive network check opens the add-card screen; otherwise the user sees
                // the unavailable-server dialog and stays here.
                if(((BaseActivity)activity).isNetworkAvailable()){
                    Intent intent = new Intent(activity, AddCardActivity.class);
                    intent.putExtra(activity.getString(R.string.card_indicator), "false");
                    intent.putExtra(activity.getString(R.string.client), cardList.get(position).getClient());
                    intent.putExtra(activity.getString(R.string.merchant_name), cardList.get(position).getCompanyName());
                    activity.startActivity(intent);
                }else {
                    ((BaseActivity)activity).displayErrorAlertDialog(activity.getString(R.string.Connection_to_server_is_unavailable));
                }

            }
        });
    }

    @Override
    public int getItemCount() {
        return cardList.size();
    }
}
