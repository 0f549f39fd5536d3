/*
 * Shows a date picker dialog that starts on a day taken from the fragment arguments, given as
 * epoch milliseconds under the date-time key, or on today when no such argument is set. onCreate
 * turns the argument into a Date, onCreateDialog splits it into year, month and day, and the
 * picked date goes to the listener set beforehand.
 */
package com.jalmevel.android.common.view.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.Calendar;
import java.util.Date;

public class DatePickerFragment extends DialogFragment {

  @SuppressWarnings({"PMD.LongVariable", "PMD.ShortVariable"})
  private static final String LOG_TAG = DatePickerFragment.class.getSimpleName();

  /**
   * Argument key for the initial date in milliseconds since the epoch, read with getLong.
   */
  public static final String ARGUMENTS_KEY_DATE_TIME = "dateTime";

  private Date setupDate;

  private DatePickerDialog.OnDateSetListener onDateSetListener;

  /**
   * Set this before the dialog is created, because onCreateDialog passes the listener held at that
   * moment to the dialog, and a later change does not reach a dialog already built.
   */
  public void setOnDateSetListener(final DatePickerDialog.OnDateSetListener listener) {
    this.onDateSetListener = listener;
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle arguments = getArguments();

    if (arguments != null && arguments.containsKey(ARGUMENTS_KEY_DATE_TIME)) {
      long dateTime = arguments.getLong(ARGUMENTS_KEY_DATE_TIME);
      setupDate = new Date(dateTime);
    } else {
      setupDate = new Date();
    }
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {

    Calendar calendar = Calendar.getInstance();
    calendar.setTime(setupDate);

    int year = calendar.get(Calendar.YEAR);
    // Calendar months start at zero (January is 0), which is also what DatePickerDialog takes, so
    // the value is passed on unchanged.
    int month = calendar.get(Calendar.MONTH);
    int day = calendar.get(Calendar.DAY_OF_MONTH);

    return new DatePickerDialog(getActivity(), onDateSetListener, year, month, day);
  }
}
