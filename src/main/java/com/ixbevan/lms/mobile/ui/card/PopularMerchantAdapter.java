/*
 * Shows merchants as a horizontal list of logo cards sized from the screen width, and opens
 * AddCardActivity for the tapped merchant. onCreateViewHolder inflates each row; onBindViewHolder
 * sizes the row and its image, loads the logo through Glide and sets the name. The card's click
 * handler then builds the intent from the same list entry. The activity passed in must be a
 * BaseActivity, since the click handler casts it to reach the network check and the error dialog.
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

import androidx.annotation.NonNull;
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

public class PopularMerchantAdapter extends RecyclerView.Adapter<PopularMerchantAdapter.ViewHolder>
{
    class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView imgMerchant;
        private TextView txtMerchantName;
        private CardView cardMerchant;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            imgMerchant = itemView.findViewById(R.id.imgMerchant);
            txtMerchantName = itemView.findViewById(R.id.txtMerchantName);
            cardMerchant = (itemView.findViewById(R.id.cardMerchant));
        }
    }

    /**
     * Backing list read by position in every bind and click; getItemCount reports its size, so it
     * must not be null.
     */
    private ArrayList<Merchant> cardList;
    private Activity activity;
    /**
     * Holds only the logo URL of the most recently bound row; each bind overwrites it before
     * handing it to Glide.
     */
    private String url = "";

    public PopularMerchantAdapter(ArrayList<Merchant> cardList, Activity activity)
    {
        this.cardList = cardList;
        this.activity = activity;
    }

    @NonNull
    @Override
    public PopularMerchantAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.horizontal_merchant_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position)
    {
        url = cardList.get(position).getLogoUrl();

        // Display metrics are read again on every bind, so the card size follows the current
        // screen width in pixels.
        WindowManager wm = (WindowManager) this.activity.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        float screenWidth = metrics.widthPixels;
        // getDimension returns the margin already converted to pixels, so it can be subtracted
        // straight from widthPixels.
        float marginDP = this.activity.getResources().getDimension(R.dimen.horizontal_merchant_margin);

        double denom = 2.8;

        // Removes the margin and divides by 2.8 so that about 2.8 cards span the screen; on a
        // 1080px screen with a 60px margin, (1080 - 60) / 2.8 = 364.28, cast to 364.
        int width = (int)((screenWidth - marginDP) / denom);
        //image height keeps a width to height ratio of 1.565
        int height = (int)(width / 1.565);
        // The row is made twice the image height; continuing the example, 364 / 1.565 = 232.6
        // truncates to 232, and the row becomes 464px tall.
        int heightRatio = height + height;

        ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
        params.height = heightRatio;

        holder.itemView.setLayoutParams(params);

        //get the images card and set layout width and height
        holder.imgMerchant.getLayoutParams().width = width;
        holder.imgMerchant.getLayoutParams().height = height;

        // The grey logo shows while the image loads and again if the load fails; dontAnimate skips
        // the crossfade when rows are rebound.
        Glide.with(this.activity).load(url)
            .apply(new RequestOptions()
            .placeholder(R.drawable.grey_logo)
            .dontAnimate()
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            .error(R.drawable.grey_logo)).into(holder.imgMerchant);

        holder.txtMerchantName.setText(cardList.get(position).getCompanyName());

        holder.cardMerchant.setOnClickListener(new View.OnClickListener()
        {
            @Override
        public void onClick(View v)
        {
            BaseActivity.preventMultiClick(v);

            // Without a connection no screen opens, and the user sees the server-unavailable alert
            // instead.
            if (((BaseActivity)activity).isNetworkAvailable())
            {
                Intent intent = new Intent(activity , AddCardActivity.class);
                // The card indicator extra is the string "false", not a boolean, and it travels
                // with the merchant's client value and company name.
                intent.putExtra(activity.getString(R.string.card_indicator), "false");
                intent.putExtra(activity.getString(R.string.client), cardList.get(position).getClient());
                intent.putExtra(activity.getString(R.string.merchant_name), cardList.get(position).getCompanyName());
                activity.startActivity(intent);
            }
            else
            {
                    ((BaseActivity)activity).displayErrorAlertDialog(
                            activity.getString(R.string.Connection_to_server_is_unavailable));
            }
            }
        });
    }

    @Override
    public int getItemCount()
    {
        return this.cardList.size();
    }
}
