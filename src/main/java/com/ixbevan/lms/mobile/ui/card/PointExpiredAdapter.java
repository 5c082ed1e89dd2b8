/*
 * Lists upcoming point expiries, showing each entry's date as given and formatting its remaining
 * days and points through string resources. Only the last row gets an extra bottom margin.
 */
package com.ixbevan.lms.mobile.ui.card;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixbevan.lms.mobile.R;
import com.ixbevan.lms.mobile.model.PointExpiredModel;

import java.util.List;

public class PointExpiredAdapter extends RecyclerView.Adapter<PointExpiredAdapter.ViewHolder>
{
    /**
     * Stored as passed to the constructor and read directly for binding and item count.
     */
    private List<PointExpiredModel> allExpiredPoints;


    public PointExpiredAdapter(List<PointExpiredModel> allExpiredPoints) {
        this.allExpiredPoints = allExpiredPoints;
    }


    public static class ViewHolder extends RecyclerView.ViewHolder
    {

        TextView pointExpiredDate;
        TextView expiredDay;
        TextView expiredPoint;
        public ViewHolder(View itemView)
        {
            super(itemView);
            pointExpiredDate = itemView.findViewById(R.id.pointExpiredDate);
            expiredDay = itemView.findViewById(R.id.expiredDay);
            expiredPoint = itemView.findViewById(R.id.expiredPoint);
        }
    }

    @Override
    public PointExpiredAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        LayoutInflater inflater;
        inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.point_expire_card, parent, false);

        return new PointExpiredAdapter.ViewHolder(view);
    }

    /**
     * Affects only lint's format-string check for the getString calls below, not runtime
     * behaviour.
     */
    @SuppressLint("StringFormatInvalid")
    @Override
    public void onBindViewHolder(PointExpiredAdapter.ViewHolder holder, final int position)
    {
         PointExpiredModel model = allExpiredPoints.get(position);
         holder.pointExpiredDate.setText(model.getExpiringDate());
         // The day and point counts are converted to String before formatting, so they are passed
         // to the resource templates as text.
         holder.expiredDay.setText(holder.itemView.getContext().getString(R.string.expires_day, String.valueOf(model.getExpiringDays())));
         holder.expiredPoint.setText(holder.itemView.getContext().getString(R.string.expiring_point, String.valueOf(model.getExpiringPoint())));



        // Extra space below the last item so it clears the bottom sheet edge
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) holder.itemView.getLayoutParams();
        // With three entries, only position 2 gets the extra margin; the else branch resets it to
        // 0 because a recycled last-row view keeps its old margin otherwise.
        if (position == (allExpiredPoints.size()) - 1) {
            // getDimension returns pixels as a float, truncated here to an int margin.
            layoutParams.bottomMargin = (int) (holder.itemView.getContext().getResources().getDimension(R.dimen.bottom_sheet_bottom_space));
        } else {
            layoutParams.bottomMargin = 0;
        }

        holder.itemView.setLayoutParams(layoutParams);
    }


    @Override
    public int getItemCount() {
        return allExpiredPoints.size();
    }
}
