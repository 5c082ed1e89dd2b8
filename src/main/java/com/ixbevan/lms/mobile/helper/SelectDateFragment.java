package com.ixbevan.lms.mobile.helper;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * A date picker for a birth-date field: it opens on the field's date and writes the picked day
 * back into the field as "yyyy-MM-dd". Days after today and before 1900 cannot be picked.
 */
public class SelectDateFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    private static final String ARG_DATE = "date";
    private EditText target;

    /**
     * A picker for target, opening on date ("yyyy-MM-dd", with or without a time after it); an
     * empty or unreadable date opens on today.
     */
    public SelectDateFragment newInstance(EditText target, String date) {
        SelectDateFragment fragment = new SelectDateFragment();
        fragment.target = target;
        Bundle args = new Bundle();
        args.putString(ARG_DATE, date);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String date = requireArguments().getString(ARG_DATE);
        Date start = CommonUtil.parseDate(date == null ? null : date.trim().split(" ")[0], "yyyy-MM-dd");
        Calendar calendar = CommonUtil.toCalendar(start);
        DatePickerDialog dialog = new DatePickerDialog(requireContext(), this, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        dialog.getDatePicker().setMinDate(CommonUtil.date1900YearsBefore().getTime());
        dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        return dialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        if (target == null) return;
        target.setText(String.format(Locale.ENGLISH, "%04d-%02d-%02d", year, month + 1, dayOfMonth));
        target.setError(null);
    }
}
