/*
 * Supplies the pages of a swipeable promotion carousel from a list of Promotion objects.
 * onCreateViewHolder inflates each page and sizes it from the parent's current width and the
 * screen's pixel width, storing the results in the shared size fields. onBindViewHolder fills the
 * held views with text and two Glide-loaded images and makes the page open the promotion details
 * screen. The constructor's list is kept as given and read on every bind and count.
 */
package com.ixbevan.lms.mobile.ui.card;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.ixbevan.lms.mobile.R;
import com.ixbevan.lms.mobile.model.Promotion;
import com.ixbevan.lms.mobile.ui.general.PromotionDetailsActivity;

import java.util.ArrayList;
import java.util.List;

public class WelcomeUserViewPagerAdapter extends RecyclerView.Adapter<WelcomeUserViewPagerAdapter.ViewHolder> {

    private Context context;
    /**
     * The constructor replaces this with the caller's list reference, so later changes to that
     * list are what binding and counting see.
     */
    private List<Promotion> highlightList = new ArrayList<>();

    /**
     * These are overwritten on every onCreateViewHolder call, so they hold the size of the most
     * recently created page rather than a value per page.
     */
    int parentWidth = 0, parentHeight = 0, layoutWidth = 0, layoutHeight = 0;


    public WelcomeUserViewPagerAdapter(Context context, List<Promotion> highlightList){
        this.context = context;
        this.highlightList = highlightList;
    }

    @NonNull
    @Override
    public WelcomeUserViewPagerAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating against the parent with attachToRoot false gives the view layout params from
        // the parent without adding it, which is why getLayoutParams below can be changed
        // directly.
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_welcome_user_content, parent, false);

        // Size the item relative to the parent's width and the screen width
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

        parentWidth = parent.getWidth();
        parentHeight = parent.getHeight();

        // The screen width in pixels picks the width fraction: 720 or less uses 60 percent of the
        // parent, anything wider uses 70 percent. For example, a 1000 px parent on a 1080 px wide
        // screen gives 700.
        float density = android.content.res.Resources.getSystem().getDisplayMetrics().widthPixels;
        int screenHeight = android.content.res.Resources.getSystem().getDisplayMetrics().heightPixels;

        if(density <= 720){
            layoutWidth = (int) (parentWidth * 0.6);
        }else if(density <= 1080){
            layoutWidth = (int) (parentWidth * 0.7);
        }else{
            layoutWidth = (int) (parentWidth * 0.7);
        }

        layoutParams.width = layoutWidth;

        // Height keeps a fixed ratio to the width, divided by 1.20 on tablets and 0.85 otherwise;
        // a 700 px width gives 875 on a tablet and 1235 on a phone after truncation.
        if(context.getResources().getBoolean(R.bool.isTablet)){
            layoutHeight = (int) (((double) layoutWidth * 1.5) / 1.20);
        }else{
            layoutHeight = (int) (((double) layoutWidth * 1.5) / 0.85);
        }


        layoutParams.height = layoutHeight;

        return new WelcomeUserViewPagerAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(WelcomeUserViewPagerAdapter.ViewHolder holder, int position) {
        // The position indexes the list directly, so the list must not shrink without the adapter
        // being told, or get throws.
        Promotion item = this.highlightList.get(position);
        holder.title.setText(item.getTitle());
        holder.desc.setText(item.getCompanyName());
        holder.date.setText(item.getValidDate());
        Log.d("promotion","" + item.getImageURL());
        // Each image uses the same drawable as placeholder and error image, so a missing or
        // failing URL leaves that drawable in place; dontAnimate skips the fade-in.
        Glide.with(context)
                .load(item.getImageURL())
                .apply(new RequestOptions().placeholder(R.drawable.image_error).dontAnimate().error(R.drawable.image_error
                ).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)).into(holder.promoImageView);

        Log.d("promotion","" + item.getLogoUrl());
        Glide.with(context)
                .load(item.getLogoUrl())
                .apply(new RequestOptions().placeholder(R.drawable.hc_logo_hand).dontAnimate().error(R.drawable.hc_logo_hand).fitCenter()
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)).into(holder.logoImageView);

        //redirect to promotion details activity
        holder.constraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PromotionDetailsActivity.class);
                // Only the promotion id is passed on, keyed by the Promotion class's fully
                // qualified name, which the details screen must use to read it back.
                intent.putExtra(Promotion.class.getName(), item.getId());
                context.startActivity(intent);
            }
        });

    }

    @Override
    public int getItemCount() {
        return this.highlightList.size();
    }

    /**
     * Looks the views up once per inflated page so binding never searches the hierarchy again; the
     * mDialogLayout view is the page's click target.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView promoImageView, logoImageView;
        TextView title, desc, date;
        ConstraintLayout constraintLayout;

        public ViewHolder(View itemView) {
            super(itemView);
            promoImageView = itemView.findViewById(R.id.mWelcomeUserDialogImage);
            logoImageView = itemView.findViewById(R.id.mWelcomeUserDialogLogo);
            title = itemView.findViewById(R.id.mWelcomeUserDialogTitle);
            desc = itemView.findViewById(R.id.mWelcomeUserDialogDesc);
            date = itemView.findViewById(R.id.mWelcomeUserDialogDate);
            constraintLayout = itemView.findViewById(R.id.mDialogLayout);
        }
    }


}
