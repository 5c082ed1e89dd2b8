// Stand-in for the belka BaseToggleSwitch: a row of labelled toggles, one checked, with a listener on change.
package belka.us.androidtoggleswitch.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The labels come from the layout's android:entries string array, one toggle each. Tapping a
 * toggle, or setCheckedTogglePosition, checks it (bold, selected, full opacity) and unchecks the
 * rest; the listener hears the newly checked position.
 */
public class BaseToggleSwitch extends LinearLayout {
    private OnToggleSwitchChangeListener listener;
    private int checkedPosition = -1;

    public BaseToggleSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.entries});
        CharSequence[] labels = a.getTextArray(0);
        a.recycle();
        for (int i = 0; i < labels.length; i++) {
            final int position = i;
            TextView toggle = new TextView(context);
            toggle.setText(labels[i]);
            toggle.setGravity(Gravity.CENTER);
            toggle.setOnClickListener(v -> setCheckedTogglePosition(position));
            addView(toggle, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        showChecked();
    }

    public void setOnToggleSwitchChangeListener(OnToggleSwitchChangeListener listener) {
        this.listener = listener;
    }

    public int getCheckedTogglePosition() {
        return checkedPosition;
    }

    public void setCheckedTogglePosition(int position) {
        if (position == checkedPosition || position < 0 || position >= getChildCount()) {
            return;
        }
        checkedPosition = position;
        showChecked();
        if (listener != null) {
            listener.onToggleSwitchChangeListener(position, true);
        }
    }

    private void showChecked() {
        for (int i = 0; i < getChildCount(); i++) {
            TextView toggle = (TextView) getChildAt(i);
            boolean checked = i == checkedPosition;
            toggle.setSelected(checked);
            toggle.setTypeface(null, checked ? Typeface.BOLD : Typeface.NORMAL);
            toggle.setAlpha(checked ? 1f : 0.5f);
        }
    }

    public interface OnToggleSwitchChangeListener {
        void onToggleSwitchChangeListener(int position, boolean isChecked);
    }
}
