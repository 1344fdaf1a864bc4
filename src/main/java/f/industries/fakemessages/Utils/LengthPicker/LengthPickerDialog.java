/*
 * A dialog around a LengthPicker, in the manner of TimePickerDialog: it opens on the given length
 * and, on OK, hands the chosen hours, minutes and seconds to its OnLengthSetListener.
 */
package f.industries.fakemessages.Utils.LengthPicker;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

public class LengthPickerDialog extends AlertDialog implements DialogInterface.OnClickListener {
    private final LengthPicker lengthPicker;
    private final OnLengthSetListener listener;

    public interface OnLengthSetListener {
        void onLengthSet(LengthPicker picker, int hours, int minutes, int seconds);
    }

    /** With hideHours set, only minutes and seconds can be picked, and hours stays as given **/
    public LengthPickerDialog(Context context, OnLengthSetListener listener, int hours, int minutes, int seconds, boolean hideHours) {
        super(context);
        this.listener = listener;

        lengthPicker = new LengthPicker(getContext(), null);
        lengthPicker.setLength(hours, minutes, seconds);
        lengthPicker.setHoursShown(!hideHours);
        setView(lengthPicker);

        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), this);
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), this);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == BUTTON_POSITIVE && listener != null) {
            listener.onLengthSet(lengthPicker, lengthPicker.getHours(), lengthPicker.getMinutes(), lengthPicker.getSeconds());
        }
    }
}
