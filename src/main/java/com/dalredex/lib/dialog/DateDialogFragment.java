/*
 * Shows a date picker that opens on a given date, or on today when none is given, and can be
 * bounded by an optional earliest and latest date. All three dates are kept in the fragment's
 * arguments and read back in onCreateDialog. When the user picks a day, onDateSet rebuilds it as a
 * Date at midnight in the default time zone and passes it to the host activity through
 * DateDialogFragmentListener.
 */
package com.dalredex.lib.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;

/**
 * Date picker limited to an optional minimum and maximum date. The chosen day (at midnight) goes to
 * the host activity, which must implement DateDialogFragmentListener.
 */
public class DateDialogFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    private static final String TAG = "dateDialog";
    private static final String ARG_DATE = "date";
    private static final String ARG_MIN_DATE = "minDate";
    private static final String ARG_MAX_DATE = "maxDate";

    /**
     * The host activity must implement this; onDateSet casts the activity to it, so any other
     * activity fails with a ClassCastException.
     */
    public interface DateDialogFragmentListener {
        void dateDialogDateSet(Date date);
    }

    /**
     * minDate and maxDate may be null for no limit.
     */
    public static DateDialogFragment newInstance(Date date, Date minDate, Date maxDate) {
        Bundle args = new Bundle();
        // Dates are stored as Serializable, so a null date or limit is stored as null and read
        // back as null.
        args.putSerializable(ARG_DATE, date);
        args.putSerializable(ARG_MIN_DATE, minDate);
        args.putSerializable(ARG_MAX_DATE, maxDate);
        DateDialogFragment fragment = new DateDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Always shows under the same fixed tag.
     */
    public void show(FragmentManager manager) {
        show(manager, TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        Date date = (Date) args.getSerializable(ARG_DATE);
        Date minDate = (Date) args.getSerializable(ARG_MIN_DATE);
        Date maxDate = (Date) args.getSerializable(ARG_MAX_DATE);

        // The calendar starts at the current time, so a null date opens the picker on today.
        Calendar calendar = Calendar.getInstance();
        if (date != null) {
            calendar.setTime(date);
        }
        // Calendar.MONTH is zero-based, and DatePickerDialog uses the same numbering, so the month
        // passes through unchanged.
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // The limits are given in milliseconds; a null limit leaves that side of the picker open.
        if (minDate != null) {
            dialog.getDatePicker().setMinDate(minDate.getTime());
        }
        if (maxDate != null) {
            dialog.getDatePicker().setMaxDate(maxDate.getTime());
        }
        return dialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // clear() resets every field before the date is set, so the hour, minute, second and
        // millisecond are all zero and the Date is midnight of the picked day.
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, dayOfMonth);
        ((DateDialogFragmentListener) getActivity()).dateDialogDateSet(calendar.getTime());
    }
}
