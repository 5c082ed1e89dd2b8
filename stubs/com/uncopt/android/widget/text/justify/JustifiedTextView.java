// Stand-in for the uncopt JustifiedTextView: a TextView whose lines are justified to both edges.
package com.uncopt.android.widget.text.justify;

import android.content.Context;
import android.os.Build;
import android.text.Layout;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/** Uses the platform's inter-word justification (API 26 and later; plain text before that). */
public class JustifiedTextView extends AppCompatTextView {

    public JustifiedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
        }
    }
}
