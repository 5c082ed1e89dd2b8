/*
 * Compound view that inflates the referral step layout into itself and exposes setters for its
 * number, title and description texts; ReferralActivity fills four of these.
 */
package com.ixbevan.lms.mobile.ui.general;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixbevan.lms.mobile.R;

public class ReferralStepView extends ConstraintLayout {

    private TextView stepNumber, stepTitle, stepDescription;

    public ReferralStepView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Inflating with attachToRoot true adds the layout's views as children, which is why
        // findViewById on this view finds them.
        LayoutInflater.from(context).inflate(R.layout.referral_step_item, this, true);
        stepNumber = findViewById(R.id.stepNumber);
        stepTitle = findViewById(R.id.stepTitle);
        stepDescription = findViewById(R.id.stepDescription);
    }

    public void setStepNumber(String number) {
        stepNumber.setText(number);
    }

    public void setStepTitle(String title) {
        stepTitle.setText(title);
    }

    /**
     * Takes a CharSequence so spans such as bold text survive.
     */
    public void setStepDescription(CharSequence description) {
        stepDescription.setText(description);
    }
}
