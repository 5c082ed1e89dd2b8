/*
 * Shows an AlertDialog in which the user picks SMS or WhatsApp as the delivery channel, and
 * reports that choice to a listener. show() runs initDialog, setupViews and setupClickListeners in
 * that order: the views are found in the dialogView inflated by initDialog, and the listeners are
 * attached to those views. showText selects one of three text sets, "OTP", "PIN" or "RESET
 * PASSWORD", ignoring case; any other value leaves the layout's own texts. Pressing Send with no
 * channel chosen shows the alert text; otherwise it calls the listener and dismisses.
 */
package com.ixbevan.lms.mobile.ui.general;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixbevan.lms.mobile.R;
import com.ixbevan.lms.mobile.helper.Utilities;

public class SendOtpOptionDialog {

    public enum Option {
        NONE,
        SMS,
        WHATSAPP
    }

    private final Context context;
    private final String showText;
    private AlertDialog dialog;
    private View dialogView;
    private LinearLayout smsOption, whatsAppOption;
    private TextView optionAlertTextView, optionTitle, optionDescription, smsOptionDescription, whatsAppOptionDescription;
    private Button btnCancel, btnSend;
    /**
     * Starts as NONE, which makes Send show the alert instead of calling the listener; only
     * selectOption changes it.
     */
    private Option selectedOption = Option.NONE;
    /**
     * Optional; if none is set, Send just dismisses once a channel is chosen.
     */
    private OnDialogActionListener listener;

    public interface OnDialogActionListener {
        void onSendClicked(Option option);
    }

    /**
     * showText must not be null, since setupViews calls equalsIgnoreCase on it.
     */
    public SendOtpOptionDialog(Context context, String showText) {
        this.context = context;
        this.showText = showText;
    }

    public void setOnDialogActionListener(OnDialogActionListener listener) {
        this.listener = listener;
    }

    public void show() {
        initDialog();
        setupViews();
        setupClickListeners();
        dialog.show();
        Utilities.applyDialogWidth(dialog, context);
    }

    /**
     * The guard makes this a no-op if the dialog was never built or is already closed.
     */
    private void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void initDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        dialogView = LayoutInflater.from(context)
                .inflate(R.layout.dialog_sms, null);
        builder.setView(dialogView);

        dialog = builder.create();

        // Makes the window background transparent so only what the inflated layout draws is
        // visible.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    private void setupViews() {
        smsOption = dialogView.findViewById(R.id.smsOption);
        whatsAppOption = dialogView.findViewById(R.id.whatsAppOption);

        btnCancel = dialogView.findViewById(R.id.otpCancelButton);
        btnSend = dialogView.findViewById(R.id.otpSendButton);

        optionAlertTextView = dialogView.findViewById(R.id.optionAlertTextView);

        optionTitle = dialogView.findViewById(R.id.optionTitle);
        optionDescription = dialogView.findViewById(R.id.optionDescription);
        smsOptionDescription = dialogView.findViewById(R.id.smsOptionDescription);
        whatsAppOptionDescription = dialogView.findViewById(R.id.whatsAppOptionDescription);

        // Matching ignores case, so "otp" or "Pin" select the same texts.
        if(showText.equalsIgnoreCase("OTP")){
            optionTitle.setText(context.getString(R.string.send_otp_code));
            optionDescription.setText(context.getString(R.string.otp_instruction));
            smsOptionDescription.setText(context.getString(R.string.sms_message_instruction));
            whatsAppOptionDescription.setText(context.getString(R.string.whatsApp_instruction));

            btnSend.setText(context.getString(R.string.send_otp));

        } else if (showText.equalsIgnoreCase("PIN")) {
            optionTitle.setText(context.getString(R.string.forgot_pin));
            optionDescription.setText(context.getString(R.string.forgot_pin_instruction));
            smsOptionDescription.setText(context.getString(R.string.forgot_pin_sms_instruction));
            whatsAppOptionDescription.setText(context.getString(R.string.forgot_pin_whatsApp_instruction));

            btnSend.setText(context.getString(R.string.send_pin));

        } else if (showText.equalsIgnoreCase("RESET PASSWORD")) {
            optionTitle.setText(context.getString(R.string.reset_password));
            optionDescription.setText(context.getString(R.string.reset_password_instruction));
            smsOptionDescription.setText(context.getString(R.string.receive_reset_password_by_sms));
            whatsAppOptionDescription.setText(context.getString(R.string.receive_reset_password_by_whatsapp));

            btnSend.setText(context.getString(R.string.send_password));
        }

    }

    private void setupClickListeners() {
        smsOption.setOnClickListener(v -> selectOption(Option.SMS));
        whatsAppOption.setOnClickListener(v -> selectOption(Option.WHATSAPP));

        btnCancel.setOnClickListener(v -> dismiss());
        // The listener is called before dismiss, so it runs while the dialog is still showing.
        btnSend.setOnClickListener(v -> {
            if (selectedOption == Option.NONE) {
                optionAlertTextView.setVisibility(View.VISIBLE);
            } else {
                // Hide alert text view only if it is not null
                if (optionAlertTextView != null) {
                    optionAlertTextView.setVisibility(View.GONE);
                }

                if (listener != null) {
                    listener.onSendClicked(selectedOption);
                }
                dismiss();
            }
        });
    }

    /**
     * Sets the selected state on both rows so that only the chosen row shows as selected.
     */
    private void selectOption(Option option) {
        selectedOption = option;
        smsOption.setSelected(option == Option.SMS);
        whatsAppOption.setSelected(option == Option.WHATSAPP);
    }

}
