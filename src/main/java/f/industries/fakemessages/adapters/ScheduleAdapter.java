/*
 * Shows each scheduled event as a list row with the recipient's name, the time, the message text
 * and an icon for its type, and lets the user delete it after a confirmation dialog. getView
 * reuses convertView when one is given and rebinds every field, so each branch sets both
 * visibility states. Deletion is passed to ScheduleMainActivity.deleteEvent along with the row
 * position.
 */
package f.industries.fakemessages.adapters;

import android.content.Context;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import f.industries.fakemessages.Schedule.ScheduleMainActivity;
import f.industries.fakemessages.Schedule.ScheduledEvent;
import f.industries.fakewhats.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class ScheduleAdapter extends ArrayAdapter{
    Context context;
    ScheduleMainActivity activity;
    ArrayList<ScheduledEvent> events;
    /**
     * Created once with the fixed pattern HH:mm:ss in the default locale, so times always show in
     * 24-hour form with seconds.
     */
    DateFormat timeFormat;

    @Override
    public Object getItem(final int position) {
        return getEvent(position);
    }

    public ScheduleAdapter(Context context, ArrayList<ScheduledEvent> events, ScheduleMainActivity activity) {
        super(context, 0, events);
        this.context = context;
        this.activity = activity;
        this.events = events;
        this.timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
    }
    public ScheduledEvent getEvent(int position) {
        return events.get(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row is reused as it is; everything below is rebound for the new event.
        if (view == null) {
            view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.schedule_list_row, parent, false);
        }

        final ScheduledEvent scheduledEvent = getEvent(position);
        ImageView imgScheduleType = view.findViewById(R.id.imgScheduleType);
        TextView txtUserName = view.findViewById(R.id.txtScheduleUserName);
        ImageView btnDelete = view.findViewById(R.id.btnDeleteSchedule);
        TextView txtTime = view.findViewById(R.id.txtScheduleTime);
        TextView txtMessage = view.findViewById(R.id.txtScheduleText);

        txtUserName.setText(scheduledEvent.conversation.friendName);
        txtTime.setText(timeFormat.format(scheduledEvent.time.getTime()));
        txtMessage.setText(scheduledEvent.text);
        // Call events hide the text with INVISIBLE, so the row keeps its height; the same test
        // also picks the phone icon or the message icon.
        if (scheduledEvent.type == ScheduledEvent.EventType.CALL) {
            txtMessage.setVisibility(View.INVISIBLE);
        } else {
            txtMessage.setVisibility(View.VISIBLE);
        }

        if (scheduledEvent.type == ScheduledEvent.EventType.CALL) {
            imgScheduleType.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_phone_24dp, null));
        } else {
            imgScheduleType.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.message_icon, null));
        }

        // The listener is set again on each bind, so it captures the current position; Yes deletes
        // through the activity with that position, and No only closes the dialog.
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog.Builder(context)
                        .setIcon(R.drawable.warning_icon)
                        .setHeaderColor(R.color.warning_color)
                        .setTitle(context.getResources().getString(R.string.warning))
                        .setDescription(context.getResources().getString(R.string.sure_to_delete))
                        .setNegative(context.getResources().getString(android.R.string.no), new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                dialog.dismiss();
                            }
                        })
                        .setPositive(context.getResources().getString(android.R.string.yes), new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                activity.deleteEvent(position);
                                dialog.dismiss();
                            }
                        }).build().show();
            }
        });

        return view;
    }
}
