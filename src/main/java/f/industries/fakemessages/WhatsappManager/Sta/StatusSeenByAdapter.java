/*
 * Lists the viewers of a status, one row each with the viewer's name, a circular avatar and a
 * today-or-yesterday time line from StatusPagerAdapter.formatStatusTime. Rows are recycled through
 * a ViewHolder kept in the view's tag. When built with an edit activity, each row's delete button
 * passes its item to removeViewer, and its edit button opens a 24-hour time picker. The chosen
 * time is stored on the item, which then goes to saveViewer. Without an activity both buttons are
 * hidden.
 */
package f.industries.fakemessages.WhatsappManager.Sta;

import android.app.TimePickerDialog;
import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.bumptech.glide.load.Transformation;
import com.vanniktech.emoji.EmojiTextView;

import f.industries.fakemessages.Utils.transformations.CircleTransform;
import f.industries.fakemessages.WhatsappManager.Sta.Manager.MyStaSeenByEditActivity;
import f.industries.fakewhats.R;

import java.util.ArrayList;
import java.util.Calendar;

public class StatusSeenByAdapter extends ArrayAdapter<StatusItem> {

    MyStaSeenByEditActivity activity;
    /**
     * Field initializers run after the super constructor, so getContext already returns the
     * context passed in.
     */
    boolean is24Hour = DateFormat.is24HourFormat(getContext());

    public StatusSeenByAdapter(Context context, ArrayList<StatusItem> seenBy, MyStaSeenByEditActivity activity) {
        super(context, 0, seenBy);
        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return buildRow(position, convertView, parent);
    }

    /**
     * Reuses the holder from a recycled row's tag or inflates a new row. Listeners are set again
     * on every bind so they act on this position's item.
     */
    public View buildRow (int position, View convertView, ViewGroup parent){
        ViewHolder viewHolder = null;

        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.layout_sta_seen_row, null);

            viewHolder = new ViewHolder();

            viewHolder.statusImage = (ImageView) convertView
                    .findViewById(R.id.imgSta);

            viewHolder.nameView = (EmojiTextView) convertView
                    .findViewById(R.id.txtStaName);

            viewHolder.timeView = (TextView) convertView
                    .findViewById(R.id.txtStaWhen);

            viewHolder.editButton = (ImageView) convertView.findViewById(R.id.btnEditTime);
            viewHolder.deleteButton = (ImageView) convertView.findViewById(R.id.btnDeleteSta);

            convertView.setTag(viewHolder);
        } else {

            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Emoji are drawn 1.3 times the current text size.
        viewHolder.nameView.setEmojiSize((int)(viewHolder.nameView.getTextSize()*1.3));

        final StatusItem status = getItem(position);
        viewHolder.nameView.setText(status.getViewer().getFriendName());
        viewHolder.timeView.setText(StatusPagerAdapter.formatStatusTime(this.getContext(), status, is24Hour));
        com.bumptech.glide.request.RequestOptions placeholderOpts = new com.bumptech.glide.request.RequestOptions()
                .placeholder(f.industries.fakewhats.R.drawable.avatar)
                .circleCrop()
                .apply(new com.bumptech.glide.request.RequestOptions().transforms(new Transformation[]{new CircleTransform(this.getContext())}));
        com.bumptech.glide.Glide
                .with(this.getContext())
                .load(status.getViewer().getUserPictureUrl())
                .apply(placeholderOpts).into(viewHolder.statusImage);

        if(activity != null){
            viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.removeViewer(status);
                }
            });

            viewHolder.editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Calendar mcurrentTime = Calendar.getInstance();
                    int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                    int minute = mcurrentTime.get(Calendar.MINUTE);
                    // The picker opens at the stored HH:mm when it parses, and at the current time
                    // otherwise.
                    try {
                        String[] vals = status.getTime(true).split(":");
                        hour = Integer.parseInt(vals[0]);
                        minute = Integer.parseInt(vals[1]);
                    }catch (Exception e){}

                    TimePickerDialog mTimePicker = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                            // Both fields are zero-padded, so 9 and 5 become 09:05, the HH:mm form
                            // that formatStatusTime parses.
                            String hourString = selectedHour < 10 ? "0" + selectedHour : "" + selectedHour;
                            String timeString = selectedMinute < 10 ? hourString + ":" + "0" + selectedMinute : hourString + ":" + selectedMinute;
                            status.setTime(timeString);
                            // The edited item goes back to the activity to be saved.
                            activity.saveViewer(status);
                        }
                    }, hour, minute, true);//Yes 24 hour time
                    mTimePicker.show();
                }
            });
        }else {
            viewHolder.editButton.setVisibility(View.GONE);
            viewHolder.deleteButton.setVisibility(View.GONE);
        }

        return convertView;
    }

    private class ViewHolder {

        public ImageView statusImage;
        public EmojiTextView nameView;
        public TextView timeView;
        public ImageView editButton;
        public ImageView deleteButton;
    }
}
