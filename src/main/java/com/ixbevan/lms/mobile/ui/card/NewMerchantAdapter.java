/*
 * Shows merchants in a list sized so that about 2.8 logos fit across the screen, with each item
 * twice as tall as its logo. Logo size comes from the display width at every bind, and Glide's
 * AUTOMATIC disk cache picks what to cache from the image source. Tapping a merchant opens
 * AddCardActivity with the merchant's client and name when a network is available; otherwise it
 * shows a connection error dialog.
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

public class NewMerchantAdapter extends RecyclerView.Adapter<NewMerchantAdapter.ViewHolder>
{
    /**
     * Holds Merchant entries, indexed by adapter position for the logo, the name and the click
     * extras.
     */
    private ArrayList<Merchant> cardList;
    private Activity activity;
    /**
     * Overwritten at each bind with that row's logo URL.
     */
    private String url="";

    public NewMerchantAdapter(ArrayList<Merchant> cardList,Activity activity) {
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
        View view = inflater.inflate(R.layout.horizontal_merchant_list_item, parent, false);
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

        // Roughly 2.8 logos visible across the horizontal list
        double value = 2.8;
        // Worked example: a 1080 px display with a 40 px margin gives (1080 - 40) / 2.8 = 371.43,
        // so 371 px wide, and 371 / 1.565 = 237.06, so 237 px high.
        int imageWidth = (int) (((float)displayWidth - activity.getResources().getDimension(R.dimen.horizontal_merchant_margin)) / value);
        int imageHeight = (int)((double)imageWidth / 1.565);
        holder.imgMerchant.getLayoutParams().height = imageHeight;
        holder.imgMerchant.getLayoutParams().width = imageWidth;



        // Item is twice the logo height to leave room for the name
        ViewGroup.LayoutParams params =  holder.itemView.getLayoutParams();
        // Dividing by 1.0 leaves the height unchanged, so the item becomes 237 + 237 = 474 px for
        // the example above.
        params.height = imageHeight + (int)(imageHeight /1.0);
        // Setting the params again makes the item view take the changed height, since the same
        // params object is mutated here.
        holder.itemView.setLayoutParams(params);

        RequestOptions requestOptions = new RequestOptions()
                .placeholder(R.drawable.grey_logo)
                .dontAnimate()
                .error(R.drawable.grey_logo);
        Glide.with(activity)
                .load(url)
                .apply(requestOptions.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC))
                .into(holder.imgMerchant);
        holder.txtMerchantName.setText(cardList.get(position).getCompanyName());


        holder.cardMerchant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                BaseActivity.preventMultiClick(view);
                // The add-card screen is opened only when the network check passes; otherwise an
                // unavailable-server dialog is shown.
                if(((BaseActivity)activity).isNetworkAvailable()){
                    Intent intent = new Intent(activity, AddCardActivity.class);
                    intent.putExtra(activity.getString(R.string.card_indicator), "false");
                    // The extra keys come from string resources, so the receiving activity must
                    // use the same resources to read them.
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
