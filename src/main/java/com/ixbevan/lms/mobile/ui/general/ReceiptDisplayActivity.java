/*
 * Shows one uploaded receipt image from the Transaction passed in the launching intent, titled
 * with its upload time. For a rejected receipt it also offers a reason panel. onCreate reads the
 * transaction, and processReasonList splits its reason string into reasonList before calling
 * setupViews, which binds the views and starts the Glide image load. Tapping the reason panel
 * opens a dialog that lists each reason through CardViewAdapter and offers a prefilled email about
 * the rejection. The same reasonList feeds both the list and the email body.
 */
package com.ixbevan.lms.mobile.ui.general;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.ixbevan.lms.mobile.R;
import com.ixbevan.lms.mobile.helper.CommonUtil;
import com.ixbevan.lms.mobile.model.Transaction;
import com.ixbevan.lms.mobile.model.UserProfile;
import com.ortiz.touchview.TouchImageView;
import com.uncopt.android.widget.text.justify.JustifiedTextView;

import java.util.ArrayList;

public class ReceiptDisplayActivity extends BaseActivity {

    /**
     * Starts empty, so a transaction with a null reason gives an empty popup list and no reason
     * lines in the email.
     */
    private ArrayList<String> reasonList = new ArrayList<>();
    /**
     * Filled each time the popup opens and read later by the email button's listener.
     */
    private String username = "";

    private TextView mTitle;
    private ImageView mBack;
    private TouchImageView mImage;
    private ProgressBar mProgressBar;
    private LinearLayout mReason;

    private Transaction transaction;
    private SharedPreferences sharedPreferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receipt_display);
        setDarkTextStatusBar();

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // The extra key comes from the receipt string resource; the transaction is dereferenced
        // right after, so launching without this extra fails at once.
        transaction = getIntent().getParcelableExtra(getString(R.string.receipt));

        processReasonList();
    }

    /**
     * Replaces the empty list only when a reason exists, passing it to CommonUtil.tokenize with a
     * backtick delimiter; setupViews runs from here, so views are always bound after the reasons
     * are ready.
     */
    private void processReasonList() {
        if (transaction.getReason() != null) {
            reasonList = CommonUtil.tokenize(transaction.getReason(), "`");
        }
        setupViews();
    }

    private void setupViews() {
        mImage = findViewById(R.id.mImage);
        mTitle = findViewById(R.id.mTitle);
        mBack = findViewById(R.id.mBackWhite);
        mProgressBar = findViewById(R.id.mProgressBar);
        mReason = findViewById(R.id.mReason);

        // The listener is attached for every receipt, but the panel can only be tapped once the
        // status check below makes it visible.
        mReason.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showReasonPopup();
            }
        });
        // The reason area that opens the popup shows only on a rejected receipt.
        if ("R".equalsIgnoreCase(transaction.getStatus())) {
            mReason.setVisibility(View.VISIBLE);
        }

        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The pattern gives day, short month name, four-digit year and 12-hour time with an AM/PM
        // marker.
        mTitle.setText(CommonUtil.formatDate(transaction.getDate(), "dd MMM yyyy hh:mm a"));

        // The progress bar is hidden by the listener on both success and failure; the placeholder
        // shows while loading and the error drawable replaces it on failure.
        Glide.with(this)
                .load(transaction.getImageUrl1())
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model,
                                                Target<Drawable> target, boolean isFirstResource) {
                        mProgressBar.setVisibility(View.GONE);
                        // Returning false leaves Glide to finish normally, so the error drawable
                        // from the options below is still applied.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model,
                                                   Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        mProgressBar.setVisibility(View.GONE);
                        return false;
                    }
                })
                .apply(new RequestOptions()
                        .placeholder(R.drawable.loading_big)
                        .dontAnimate()
                        .error(R.drawable.error_loading)
                        .fitCenter()
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC))
                .into(mImage);
    }

    /**
     * Builds a fresh dialog on every tap, so the username and the list are recomputed each time.
     */
    private void showReasonPopup() {
        final Dialog dialog;
        JustifiedTextView title;
        RecyclerView list;
        Button button;

        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.reject_popup);

        title = dialog.findViewById(R.id.mRejectTitle);
        list = dialog.findViewById(R.id.mReasonList);
        button = dialog.findViewById(R.id.mEmail);

        UserProfile userProfile = ((ApplicationClass) getApplicationContext()).getUserProfile();

        // An empty profile name falls back to the email, mobile or social id, which then appears
        // both in the dialog title and in the email body.
        if (userProfile.getProfileName().equalsIgnoreCase("")) {
            username = userProfile.getEmailMobileSocialId();
        } else {
            username = userProfile.getProfileName();
        }

        title.setText(getString(R.string.reject_title, username));

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each reason is formatted with the reject_reason resource and ended with a
                // newline; with no reasons this stays empty and the email just has an empty
                // reasons section.
                String reasons = "";

                for (String reason : reasonList) {
                    reasons += getString(R.string.reject_reason, reason) + "\n";
                }

                // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email
                // addresses.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", getString(R.string.ivovi_email), null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Lumora Rejected Receipt (" + transaction.getSalesId() + ")");
                emailIntent.putExtra(Intent.EXTRA_TEXT, "# Receipt ID: " + transaction.getSalesId() + "\n"
                        + "# Name: " + username + "\n" + " # Receipt Amount: RM" + transaction.getAmount() + "\n"
                        + "# Upload Date: " + transaction.getDate() + "\n\n"
                        + "# Possible reject reason(s): \n" + reasons + "\n\n"
                        + "<Your text here>"
                );
                emailIntent.putExtra(Intent.EXTRA_EMAIL, getString(R.string.ivovi_email));
                startActivity(Intent.createChooser(emailIntent, "Send email..."));
            }
        });

        // Vertical scrolling is turned off so the reasons list does not scroll on its own inside
        // the dialog.
        list.setLayoutManager(new LinearLayoutManager(this) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });

        list.setAdapter(new CardViewAdapter(reasonList));

        dialog.show();
        // Stretches the shown dialog's window to full screen width while keeping its height fitted
        // to the content.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Shows one row per reason by inflating reject_popup_item and formatting each entry through
     * the reject_reason resource; it holds the list passed in rather than a copy.
     */
    public class CardViewAdapter extends RecyclerView.Adapter<CardViewAdapter.ViewHolder> {
        private ArrayList mDataset;

        public CardViewAdapter(ArrayList mDataset) {
            this.mDataset = mDataset;
        }

        @Override
        public CardViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.reject_popup_item, parent, false);

            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(CardViewAdapter.ViewHolder holder, final int position) {
            // The raw list is cast item by item, so every entry must be a String.
            String reasons = (String) this.mDataset.get(position);
            holder.mReasonDesc.setText(getString(R.string.reject_reason, reasons));
        }

        @Override
        public int getItemCount() {
            // An empty reason list gives a dialog with no rows.
            return mDataset.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            private TextView mReasonDesc;

            public ViewHolder(View v) {
                super(v);
                mReasonDesc = v.findViewById(R.id.mReasonDesc);
            }
        }
    }
}
