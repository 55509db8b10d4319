package com.peldafen.passenger.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BaseFragment;

import org.joda.time.DateTime;

/**
 * Pickup time picker: a date and a time no earlier than the minimal date. Its two buttons say
 * whether the order goes on to the destination (mfinishOrder false) or is placed now
 * (mfinishOrder true); mfinishOrder stays null when the dialog is cancelled.
 */
public class PickTimeDialog extends Dialog {

    /** null: no choice made; false: time chosen, go on; true: time chosen, place the order. */
    public Boolean mfinishOrder;

    /** The chosen time as shown to the user. */
    public String selectedDate;

    /** The chosen time in the backend's ISO form. */
    public String requestedDate;

    private DateTime mMinimalDate;
    private DatePicker mDatePicker;
    private TimePicker mTimePicker;

    public PickTimeDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /** The earliest time that can be picked; its zone is the zone of the picked time. */
    public void setmMinimalDate(DateTime minimalDate) {
        mMinimalDate = minimalDate;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_pick_time);
        ((TextView) findViewById(R.id.pick_time_title)).setText(Application.getSharedInstance().getString("pick_time"));
        mDatePicker = findViewById(R.id.pick_time_date);
        mTimePicker = findViewById(R.id.pick_time_time);
        mTimePicker.setIs24HourView(DateFormat.is24HourFormat(getContext()));

        Button next = findViewById(R.id.pick_time_next);
        next.setText(Application.getSharedInstance().getString("next"));
        next.setOnClickListener(v -> choose(false));
        Button finish = findViewById(R.id.pick_time_finish);
        finish.setText(Application.getSharedInstance().getString("button_complete_order"));
        finish.setOnClickListener(v -> choose(true));
    }

    @Override
    @SuppressWarnings("deprecation") // setHour/getHour need API 23; the app runs from API 21
    protected void onStart() {
        super.onStart();
        // The pickers open at the minimal date, and no earlier day can be chosen.
        DateTime minimal = getMinimalDate();
        mDatePicker.setMinDate(minimal.getMillis());
        // DatePicker months run 0 to 11 and Joda's 1 to 12, hence the minus one here and the plus
        // one in choose.
        mDatePicker.updateDate(minimal.getYear(), minimal.getMonthOfYear() - 1, minimal.getDayOfMonth());
        mTimePicker.setCurrentHour(minimal.getHourOfDay());
        mTimePicker.setCurrentMinute(minimal.getMinuteOfHour());
    }

    private DateTime getMinimalDate() {
        // Without a minimal date, the earliest time is the moment the dialog starts or a button is
        // pressed.
        return mMinimalDate != null ? mMinimalDate : DateTime.now();
    }

    /** Fills the chosen time, raised to the minimal date when earlier, and closes the dialog. */
    @SuppressWarnings("deprecation")
    private void choose(boolean finishOrder) {
        DateTime minimal = getMinimalDate();
        // Building on minimal keeps its zone; seconds and milliseconds become zero, e.g. 10:30
        // chosen on the day of a 10:42:15 minimum gives 10:30:00.
        DateTime time = minimal
                .withDate(mDatePicker.getYear(), mDatePicker.getMonth() + 1, mDatePicker.getDayOfMonth())
                .withTime(mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute(), 0, 0);
        // setMinDate blocks only earlier days, so an earlier hour on the minimal day can still be
        // chosen; it is raised to the minimum, e.g. 10:42:15.
        if (time.isBefore(minimal)) {
            time = minimal;
        }
        selectedDate = time.toString(BaseFragment.sDateFormat);
        requestedDate = time.toString(BaseFragment.sReadFormat);
        // Set last, so a non-null mfinishOrder always comes with both dates filled.
        mfinishOrder = finishOrder;
        dismiss();
    }
}
