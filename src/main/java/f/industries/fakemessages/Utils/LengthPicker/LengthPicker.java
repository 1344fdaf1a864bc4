/*
 * Picks a length as hours, minutes and seconds, one wheel each (hours 0-99, minutes and seconds
 * 0-59). The hours wheel can be hidden when only minutes and seconds matter.
 */
package f.industries.fakemessages.Utils.LengthPicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

/**
 * Hour, minute and second wheels are added left to right in that order, each followed by a colon
 * except the last, so the order of the add calls is the on-screen order.
 */
public class LengthPicker extends LinearLayout {
    private NumberPicker hoursPicker;
    private NumberPicker minutesPicker;
    private NumberPicker secondsPicker;
    /**
     * Kept so that setHoursShown can hide it together with the hours wheel. The colon between
     * minutes and seconds is never hidden, so it is not kept.
     */
    private TextView hoursSeparator;

    public LengthPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);

        hoursPicker = addPicker(99);
        hoursSeparator = addSeparator();
        minutesPicker = addPicker(59);
        addSeparator();
        secondsPicker = addPicker(59);
    }

    private NumberPicker addPicker(int max) {
        NumberPicker picker = new NumberPicker(getContext());
        picker.setMinValue(0);
        picker.setMaxValue(max);
        // Pads each shown value to two digits, so 5 reads as 05 and the wheels line up like a
        // clock.
        picker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format("%02d", value);
            }
        });
        addView(picker, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return picker;
    }

    private TextView addSeparator() {
        TextView separator = new TextView(getContext());
        separator.setText(":");
        // The text size is in sp and the padding is in pixels.
        separator.setTextSize(20);
        separator.setPadding(8, 0, 8, 0);
        addView(separator, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return separator;
    }

    /**
     * Each value goes to its own wheel. The hours wheel is set even while it is hidden.
     */
    public void setLength(int hours, int minutes, int seconds) {
        hoursPicker.setValue(hours);
        minutesPicker.setValue(minutes);
        secondsPicker.setValue(seconds);
    }

    public void setHoursShown(boolean shown) {
        // Uses GONE rather than INVISIBLE, so the hidden wheel and its colon take no room and the
        // other wheels stay centred.
        hoursPicker.setVisibility(shown ? VISIBLE : GONE);
        hoursSeparator.setVisibility(shown ? VISIBLE : GONE);
    }

    public int getHours() {
        // A number typed into a wheel counts only once the wheel loses focus.
        hoursPicker.clearFocus();
        return hoursPicker.getValue();
    }

    public int getMinutes() {
        minutesPicker.clearFocus();
        return minutesPicker.getValue();
    }

    public int getSeconds() {
        secondsPicker.clearFocus();
        return secondsPicker.getValue();
    }
}
