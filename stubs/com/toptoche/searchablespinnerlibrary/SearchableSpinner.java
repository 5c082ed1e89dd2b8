// Stand-in for the toptoche SearchableSpinner: a Spinner whose tap opens a list the user can filter by typing.
package com.toptoche.searchablespinnerlibrary;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SpinnerAdapter;

import androidx.appcompat.widget.AppCompatSpinner;

import java.util.ArrayList;
import java.util.List;

/** Items are filtered by the words of their toString(); the picked item becomes the selection. */
public class SearchableSpinner extends AppCompatSpinner {

    public SearchableSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The list opens from performClick here; the library opens its searchable dialog when a touch
     * ends, from onTouchEvent. With no adapter or no items, the plain Spinner dropdown opens
     * instead.
     */
    @Override
    public boolean performClick() {
        SpinnerAdapter adapter = getAdapter();
        if (adapter == null || adapter.getCount() == 0) {
            return super.performClick();
        }
        final List<Object> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(adapter.getItem(i));
        }
        final ArrayAdapter<Object> shown = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_list_item_1, items);
        EditText search = new EditText(getContext());
        search.setHint(android.R.string.search_go);
        ListView list = new ListView(getContext());
        list.setAdapter(shown);
        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(search);
        content.addView(list);
        final AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setView(content)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                shown.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        list.setOnItemClickListener((parent, view, position, id) -> {
            setSelection(items.indexOf(shown.getItem(position)));
            dialog.dismiss();
        });
        dialog.show();
        return true;
    }
}
