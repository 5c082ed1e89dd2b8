/*
 * Lists a member's card requests with the request time and card name and, once processed, an
 * approve or reject icon with the process time. Tapping a row shows a merchant-contact dialog. The
 * tap stores the row's request in the static currentRequest. Approved requests open the dialog at
 * once with empty contact fields. Other requests first call reqGetMerchantHQContact, whose
 * web-service reply comes back through the static processWSData, which then opens the dialog.
 * Because this reply path is static, the activity and the dialog live in static fields, and a
 * lifecycle callback clears them when the owning activity is destroyed.
 */
package com.ixbevan.lms.mobile.ui.card;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.ixbevan.lms.mobile.R;
import com.ixbevan.lms.mobile.helper.CommonUtil;
import com.ixbevan.lms.mobile.helper.Utilities;
import com.ixbevan.lms.mobile.model.Request;
import com.ixbevan.lms.mobile.model.UserProfile;
import com.ixbevan.lms.mobile.services.CallWebServices;
import com.ixbevan.lms.mobile.services.DataResult;
import com.ixbevan.lms.mobile.ui.general.ApplicationClass;
import com.ixbevan.lms.mobile.ui.general.BaseActivity;

import java.util.ArrayList;

public class RequestAdapter extends RecyclerView.Adapter<RequestAdapter.ViewHolder>
{
	/**
	 * Request of the last tapped row; processWSData and the dialog read its status, card name and
	 * dates, so a tap must set it before either of them runs.
	 */
	private static Request currentRequest;
	/**
	 * Dialog built most recently by contactDialog, kept so that the close button can dismiss it.
	 */
	private static AlertDialog dialog;

	class ViewHolder extends RecyclerView.ViewHolder
	{
		private LinearLayout requestLayout;
		private LinearLayout mProcessLayout;
		private TextView mRequestTime;
		private TextView mProcessTime;
		private ImageView mProcessImg;
		private TextView mCardName;

		public ViewHolder(@NonNull View itemView)
		{
			super(itemView);

			requestLayout =  itemView.findViewById(R.id.requestLayout);
			mProcessLayout =  itemView.findViewById(R.id.mProcessLayout);
			mRequestTime =  itemView.findViewById(R.id.mRequestTime);
			mProcessTime =  itemView.findViewById(R.id.mProcessTime);
			mProcessImg =  itemView.findViewById(R.id.mProcessImg);
			mCardName =  itemView.findViewById(R.id.mCardName);
		}
	}

	private ArrayList<Request> requestList;
	/**
	 * Static so that the static reply and dialog methods can reach it; each new adapter replaces
	 * it, and it becomes null once its activity is destroyed.
	 */
	private static Activity activity;

	public RequestAdapter(ArrayList<Request> requestList, Activity activity)
	{
		this.requestList = requestList;
		this.activity = activity;

		// The callback is registered on the application, so it must unregister itself; it reacts
		// only to the destruction of the activity this adapter was created with.
		activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks()
		{
			@Override
			public void onActivityCreated(Activity a, Bundle savedInstanceState) {}

			@Override
			public void onActivityStarted(Activity a) {}

			@Override
			public void onActivityResumed(Activity a) {}

			@Override
			public void onActivityPaused(Activity a) {}

			@Override
			public void onActivityStopped(Activity a) {}

			@Override
			public void onActivitySaveInstanceState(Activity a, Bundle outState) {}

			@Override
			public void onActivityDestroyed(Activity a)
			{
				// Here activity is the captured constructor argument, not the static field, so
				// only this adapter's own activity gets past this check.
				if (a != activity)
				{
					return;
				}
				// Another adapter may have replaced the static field since then, so it is cleared
				// only if it still points at the destroyed activity; after that, contactDialog
				// returns without building anything.
				if (RequestAdapter.activity == a)
				{
					RequestAdapter.activity = null;
					dialog = null;
				}
				a.getApplication().unregisterActivityLifecycleCallbacks(this);
			}
		});
	}

	@NonNull
	@Override
	public RequestAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
	{
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_request_item, parent, false);
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(@NonNull ViewHolder holder, int position)
	{
		final Request request = requestList.get(position);
		String requestTime = "";
		String processTime = "";
		String mProcessDate = "";

		// The request time is always formatted, while processTime stays empty unless a process
		// date is present.
		requestTime = CommonUtil.formatDate(request.getRequestTime(), "dd MMM yyyy hh:mm a");
		mProcessDate = request.getProcessDate();

		// getProcessDate must not return null here; an empty string means the request has no
		// process date yet, and formatting is skipped.
		if(!mProcessDate.equalsIgnoreCase(""))
		{
			mProcessDate = request.getProcessDate();
			processTime = CommonUtil.formatDate(mProcessDate, "dd MMM yyyy hh:mm a");
		}

		//Set status sign

		holder.mRequestTime.setText(requestTime);
		holder.mCardName.setText(request.getCardName());

		if (request.getRequestStatus() != null)
		{
			// Status P hides the process row; A and R show it with the approve or reject icon and
			// the process time. Any other status changes nothing here.
			if (request.getRequestStatus().equals("P"))
			{
				holder.mProcessLayout.setVisibility(View.GONE);
			}
			else if (request.getRequestStatus().equals("A"))
			{
				holder.mProcessLayout.setVisibility(View.VISIBLE);
				// The icon is a local drawable; the small loading image stands in while it loads
				// or if loading fails, and fitCenter scales it inside the view.
				Glide.with(activity).load(R.drawable.approve)
					.apply(new RequestOptions()
					.placeholder(R.drawable.loading_small)
					.dontAnimate()
					.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
					.error(R.drawable.loading_small)
		  	  		.fitCenter()).into(holder.mProcessImg);
				holder.mProcessTime.setText(processTime);
			}
			else if (request.getRequestStatus().equals("R"))
			{
				holder.mProcessLayout.setVisibility(View.VISIBLE);
				Glide.with(activity).load(R.drawable.reject)
					.apply(new RequestOptions()
					.placeholder(R.drawable.loading_small)
					.dontAnimate()
					.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
					.error(R.drawable.loading_small)
		  	  			.fitCenter()).into(holder.mProcessImg);
				holder.mProcessTime.setText(processTime);
			}
		}

		// The listener captures the final request of this bind, so a tap always acts on the entry
		// the row displays.
		holder.requestLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				BaseActivity.preventMultiClick(holder.requestLayout);
				currentRequest = request;

				// Approved requests need no merchant contact, so the dialog opens directly with
				// empty strings and skips both contact blocks; P and R fetch the contact first.
				if (!request.getRequestStatus().equals("A"))
				{
					reqGetMerchantHQContact(request);
				}
				else
				{
					contactDialog("","", "");
				}
			}
		});
	}

	@Override
	public int getItemCount()
	{
		return this.requestList.size();
	}

	/**
	 * Builds a pipe-separated string from the stored profile's member id and password, the
	 * request's card type and the device GUID. It sends this as EnData with command 43 through
	 * CallWebServices on the current activity, and the reply is handled in processWSData.
	 */
	public void reqGetMerchantHQContact(Request request)
	{
		UserProfile userProfile = ((ApplicationClass) activity.getApplicationContext()).getUserProfile();
		String MemberID = userProfile.getEmailMobileSocialId();
		String Password = userProfile.getPassword();

		//Format for encryption of request data
		//<SocialID>|<Password>|<CardType>|<device GUID>
		String reqContent = MemberID + "|" + Password + "|" + request.getCardType() + "|" + userProfile.getGUID();

		//Set up EnData with request content and send to ws layer
		Bundle localBundle = new Bundle();
		localBundle.putString("EnData", reqContent);
		localBundle.putInt("command", 43);

		new CallWebServices(43, activity, false).execute(localBundle);
	}

	/**
	 * Handle MERCHANT_HQ_CONTACT data.
	 */
	public static void processWSData(Bundle localBundle)
	{
		String arrWSData = "";
		// The reply's first value is split by CommonUtil.tokenize on backticks, and the first
		// three tokens are used as name, phone and email; fewer than three tokens makes the get
		// calls throw IndexOutOfBoundsException.
		DataResult dataResult = localBundle.getParcelable("dataResult");
		arrWSData =  dataResult.values.get(0);
		ArrayList<String> dataResultList = CommonUtil.tokenize(arrWSData, "`");

		contactDialog(dataResultList.get(0), dataResultList.get(1), dataResultList.get(2));
	}

	private static void contactDialog(String merchantName, String merchantPhone, String merchantEmail)
	{
		// activity is null after its activity was destroyed, and without it there is nothing to
		// build the dialog on, so nothing is shown.
		if (activity == null)
		{
			return;
		}
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
		LayoutInflater inflater = activity.getLayoutInflater();
		int layout = R.layout.dialog_contact_merchant;
		View dialogView = inflater.inflate(layout, null);

		LinearLayout mContactMobile = dialogView.findViewById(R.id.mContactMobile);
		LinearLayout mContactEmail = dialogView.findViewById(R.id.mContactEmail);
		TextView mDialogTitle = dialogView.findViewById(R.id.mDialogTitle);
		TextView mPhone = dialogView.findViewById(R.id.mPhone);
		TextView mEmail = dialogView.findViewById(R.id.mEmail);
		TextView mEnquiryMerhcant = dialogView.findViewById(R.id.mEnquiryMerhcant);
		Button btnClose = dialogView.findViewById(R.id.btnClose);

		dialogBuilder.setView(dialogView);
		// Stored in the static field so the close button below can dismiss it; the transparent
		// window background lets the layout's own background show through.
		dialog = dialogBuilder.create();
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.show();

		Utilities.applyDialogWidth(dialog, activity);

		// The title and message follow the stored request's status: pending names the card and
		// merchant, rejected adds the formatted process date, and approved hides both contact rows
		// and leaves out the merchant.
		if (currentRequest.getRequestStatus().equals("P"))
		{
			mDialogTitle.setText(activity.getString(R.string.pending_request));
			mEnquiryMerhcant.setText(activity.getString(R.string.pending_enquiry_msg, currentRequest.getCardName(), merchantName));
		}
		else if (currentRequest.getRequestStatus().equals("R"))
		{
			String processDate = CommonUtil.formatDate(currentRequest.getProcessDate(), "dd MMM yyyy hh:mm a");

			mDialogTitle.setText(activity.getString(R.string.rejected_request));
			mEnquiryMerhcant.setText(activity.getString(R.string.rejected_enquiry_msg, currentRequest.getCardName(),
					processDate, merchantName));
		}
		else if (currentRequest.getRequestStatus().equals("A"))
		{
			String processDate = CommonUtil.formatDate(currentRequest.getProcessDate(), "dd MMM yyyy hh:mm a");
			mContactMobile.setVisibility(View.GONE);
			mContactEmail.setVisibility(View.GONE);
			mDialogTitle.setText(activity.getString(R.string.approved_request));
			mEnquiryMerhcant.setText(activity.getString(R.string.approved_enquiry_msg, currentRequest.getCardName(),
					processDate));
		}

		// An empty phone leaves the view untouched; otherwise the number is linkified with a tel:
		// scheme, and a tap opens the dialer through ACTION_DIAL, which fills in the number
		// without placing the call.
		if (merchantPhone.length() > 0)
		{
			//SET AND linkify
			mPhone.setText(merchantPhone);
			Linkify.addLinks(mPhone, Patterns.PHONE, "tel:", Linkify.sPhoneNumberMatchFilter, Linkify.sPhoneNumberTransformFilter);
			mPhone.setLinksClickable(true);
			mPhone.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					Uri number = Uri.parse("tel:" + merchantPhone);
					Intent callIntent = new Intent(Intent.ACTION_DIAL, number);
					activity.startActivity(callIntent);
				}
			});
		}

		if (merchantEmail.length() > 0)
		{
			//SET AND linkify
			mEmail.setText(merchantEmail);
			Linkify.addLinks(mEmail, Linkify.EMAIL_ADDRESSES);
			mEmail.setLinksClickable(true);
			// A tap on the email builds an enquiry holding the request id, the card name, the
			// unformatted request time and a status label taken from the stored request.
			mEmail.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					String status = "";

					if (currentRequest.getRequestStatus().equals("P"))
					{
						status = activity.getString(R.string.pending);
					}
					else if (currentRequest.getRequestStatus().equals("R"))
					{
						status = activity.getString(R.string.rejected);
					}
					else if (currentRequest.getRequestStatus().equals("A"))
					{
						status = activity.getString(R.string.approved);
					}

					// Using the mailto SENDTO intent as the selector limits the chooser to apps
					// that handle mailto, while the ACTION_SEND intent still carries the
					// recipient, subject and body.
					Intent selectorIntent = new Intent(Intent.ACTION_SENDTO);
					selectorIntent.setData(Uri.parse("mailto:"));

					Intent emailIntent = new Intent(Intent.ACTION_SEND);
					emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { merchantEmail });
					emailIntent.putExtra(Intent.EXTRA_SUBJECT,activity.getString(R.string.enquiry_email_subject));
					emailIntent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.join_membership_email_content,
							currentRequest.getRequestID(), currentRequest.getCardName(),
							currentRequest.getRequestTime(), status));
					emailIntent.setSelector( selectorIntent );
					activity.startActivity(Intent.createChooser(emailIntent, "Send email..."));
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
}
