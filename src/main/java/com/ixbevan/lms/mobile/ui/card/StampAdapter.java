/*
 * Binds a list of stamp cards, each with an image, name, description, point count and progress
 * bar. Each card also gets a status label, a completed chop image and a date line, chosen by the
 * stamp's status code and by an adapter-wide validity flag. Taps go to the onStampClickListener
 * with the stamp's id, status, collected date and that flag, and a null listener makes taps do
 * nothing.
 */
package com.ixbevan.lms.mobile.ui.card;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.ixbevan.lms.mobile.R;
import com.ixbevan.lms.mobile.model.StampModel;

import java.util.List;

public class StampAdapter extends RecyclerView.Adapter<StampAdapter.ViewHolder> {
    private final List<StampModel> allStamp;
    /**
     * Applies to every row: for statuses other than 97, 98 and 99 it chooses between the
     * valid-until date without a chop and the collected-on date with a chop, and it is passed
     * along on each tap.
     */
    private final boolean stampIsValid;
    private final onStampClickListener listener;

    public StampAdapter(List<StampModel> allStamp, boolean stampIsValid, onStampClickListener listener) {
        this.allStamp = allStamp;
        this.stampIsValid = stampIsValid;
        this.listener = listener;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        //use glide
        ImageView stampImage, stampCompletedChop;
        //use textview
        TextView stampName, stampDescription, stampPointIndicator, stampDateTextView, stampStatusLabelTextView;
        //use ProgressBar
        ProgressBar stampProgressBar;
        //use linearlayout
        LinearLayout stampStatusLayout;

        public ViewHolder(View itemView) {
            super(itemView);
            stampImage = itemView.findViewById(R.id.stampImage);
            stampCompletedChop = itemView.findViewById(R.id.stampCompletedChop);
            stampName = itemView.findViewById(R.id.stampName);
            stampDescription = itemView.findViewById(R.id.stampDescription);
            stampPointIndicator = itemView.findViewById(R.id.stampPointIndicator);
            stampProgressBar = itemView.findViewById(R.id.stampProgressBar);
            stampDateTextView = itemView.findViewById(R.id.stampDateTextView);
            stampStatusLayout = itemView.findViewById(R.id.stampStatusLayout);
            stampStatusLabelTextView = itemView.findViewById(R.id.stampStatusLabelTextView);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.stamp_card, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        StampModel stamp = allStamp.get(position);
        int stampStatus = stamp.getStampStatus();
        //Image retrieval
        Glide.with(holder.stampImage.getContext()).asBitmap()
            .load(stamp.getStampImage())
            .placeholder(R.drawable.exclamation)
            .error(R.drawable.exclamation)
            .into(holder.stampImage);

        holder.stampName.setText(stamp.getStampName());
        holder.stampDescription.setText(stamp.getStampDescription());

        // Points are shown as the raw strings, for example "3 / 10".
        holder.stampPointIndicator.setText(stamp.getStampCurrentPoint() + " / " + stamp.getStampTotalPoint());
        // Clearing first cancels any load still running for the recycled view, so a chop from an
        // earlier stamp cannot land on this row.
        Glide.with(holder.stampCompletedChop.getContext()).clear(holder.stampCompletedChop);
        Glide.with(holder.stampCompletedChop.getContext())
            .load(stamp.getStampChop()).into(holder.stampCompletedChop);

        // 97 shows the full-redeem label and 98 the redeem-limit label, both without a chop and
        // with the expiry date; 99 shows the expired text in both the label and the date line, and
        // shows the chop.
        if (stampStatus == 97) {
            holder.stampStatusLayout.setVisibility(View.VISIBLE);
            holder.stampStatusLabelTextView.setText(R.string.full_redeem);
            holder.stampCompletedChop.setVisibility(View.GONE);
            holder.stampDateTextView.setText(holder.itemView.getContext()
                .getString(R.string.valid_until, stamp.getStampExpiryDate()));
        } else if (stampStatus == 98) {
            holder.stampStatusLayout.setVisibility(View.VISIBLE);
            holder.stampStatusLabelTextView.setText(R.string.stamp_redeem_limit_reach);
            holder.stampCompletedChop.setVisibility(View.GONE);
            holder.stampDateTextView.setText(holder.itemView.getContext()
                .getString(R.string.valid_until, stamp.getStampExpiryDate()));
        } else if (stampStatus == 99) {
            holder.stampStatusLayout.setVisibility(View.VISIBLE);
            holder.stampStatusLabelTextView.setText(R.string.expired);
            holder.stampCompletedChop.setVisibility(View.VISIBLE);
            holder.stampDateTextView.setText(R.string.expired);
        } else {
            // Any other status hides the status label, and stampIsValid decides the date line and
            // whether the chop shows.
            holder.stampStatusLayout.setVisibility(View.GONE);

            if (stampIsValid) {
                holder.stampCompletedChop.setVisibility(View.GONE);
                holder.stampDateTextView.setText(holder.itemView.getContext()
                    .getString(R.string.valid_until, stamp.getStampExpiryDate()));
            } else {
                holder.stampCompletedChop.setVisibility(View.VISIBLE);
                holder.stampDateTextView.setText(holder.itemView.getContext()
                    .getString(R.string.stamp_collected_on_text, stamp.getStampCollectedDate()));
            }
        }

        // Both point strings must parse as integers, or parseInt throws NumberFormatException;
        // with "3" and "10" the bar gets max 10 and progress 3.
        int currentPoint = Integer.parseInt(stamp.getStampCurrentPoint());
        int totalPoint = Integer.parseInt(stamp.getStampTotalPoint());

        holder.stampProgressBar.setMax(totalPoint);
        holder.stampProgressBar.setProgress(currentPoint);

        // Each bind replaces the row's listener with one bound to this position's stamp.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onStampClick(stamp.getStampId(), stamp.getStampStatus(), stamp.getStampCollectedDate(),
                    stampIsValid);
            }
        });
    }

    @Override
    public int getItemCount() {
        return allStamp.size();
    }

    /**
     * Tap callback; isStampValid always receives the adapter's stampIsValid value.
     */
    public interface onStampClickListener {
        void onStampClick(String stampId, int stampStatus, String stampCollectedDate, Boolean isStampValid);
    }
}
