package welvetra.whitelabeled.xxx.controls;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

/**
 * Dialog fragment showing the platform date picker on a given date. The picked date goes to the
 * OnDatePickedListener with a zero-based month (0 = January), the numbering of Calendar.MONTH.
 */
public class DatePickerDialog extends DialogFragment implements android.app.DatePickerDialog.OnDateSetListener {

    /**
     * Argument keys; keeping the date in the arguments lets it survive the fragment being
     * recreated.
     */
    private static final String YEAR = "year";
    private static final String MONTH = "month";
    private static final String DAY = "day";

    /**
     * Receives the picked date.
     */
    public interface OnDatePickedListener {
        void onDatePicked(int day, int month, int year);
    }

    private OnDatePickedListener onDatePickedListener;

    /**
     * Used by the fragment manager when it recreates the dialog; the date is then read back from
     * the arguments.
     */
    public DatePickerDialog() {
    }

    /**
     * @param month zero-based, as in Calendar.MONTH
     */
    public DatePickerDialog(int year, int month, int day) {
        // Set in the constructor, before the fragment is added, because arguments cannot be set
        // once it has been added.
        Bundle arguments = new Bundle();
        arguments.putInt(YEAR, year);
        arguments.putInt(MONTH, month);
        arguments.putInt(DAY, day);
        setArguments(arguments);
    }

    public void setOnDatePickedListener(OnDatePickedListener onDatePickedListener) {
        this.onDatePickedListener = onDatePickedListener;
    }

    /**
     * A dialog recreated by the fragment manager has lost its listener; it reports to its
     * activity instead when the activity is a listener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (onDatePickedListener == null && context instanceof OnDatePickedListener) {
            onDatePickedListener = (OnDatePickedListener) context;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        // The platform dialog uses the same zero-based month.
        return new android.app.DatePickerDialog(getActivity(), this, arguments.getInt(YEAR),
                arguments.getInt(MONTH), arguments.getInt(DAY));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // The order is reversed: the platform gives year, month, day, the listener takes day,
        // month, year. E.g. 5 March 1990 arrives as (1990, 2, 5) and is passed on as (5, 2, 1990).
        onDatePickedListener.onDatePicked(dayOfMonth, monthOfYear, year);
    }
}
