/*
 * Shows each status entry as a list row with its time, a circular thumbnail, and buttons to change
 * its time of day or delete it. The adapter serves two possible host screens. Whichever of
 * managerActivity or friendEditActivity is non-null receives the edit and delete callbacks, with
 * managerActivity checked first. The seen button is hidden whenever managerActivity is null. Rows
 * are recycled through a ViewHolder kept in each view's tag, and the clock style comes from the
 * host's system 24-hour setting, read once at construction.
 */
package f.industries.fakemessages.WhatsappManager.Sta.Manager;

import android.app.TimePickerDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import f.industries.fakemessages.WhatsappManager.Sta.StaManagerActivity;
import f.industries.fakemessages.WhatsappManager.Sta.StatusEntry;
import f.industries.fakewhats.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class StaRowAdapter extends ArrayAdapter<StatusEntry> {
	StaManagerActivity managerActivity;
	StaFriendEditActivity friendEditActivity;
	DateFormat timeFormat;
	private boolean is24Hour;
	
	public StaRowAdapter(Context context, List<StatusEntry> statuses, StaManagerActivity managerActivity, StaFriendEditActivity friendEditActivity) {
		super(context, 0, statuses);
		this.managerActivity = managerActivity;
		this.friendEditActivity = friendEditActivity;
		// timeFormat only parses the "HH:mm" strings built in onTimeSet; the date part it yields
		// is thrown away, because only hour and minute are copied out of it.
		this.timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
		// If both activities are null, is24Hour keeps its default of false, so row times are
		// formatted in 12-hour style.
		if (managerActivity != null) {
			is24Hour = android.text.format.DateFormat.is24HourFormat(managerActivity.getApplicationContext());
		} else if (friendEditActivity != null) {
			is24Hour = android.text.format.DateFormat.is24HourFormat(friendEditActivity.getApplicationContext());
		}
	}
	
	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		return bindView(position, convertView, parent);
	}
	
	public View bindView(final int position, View convertView, final ViewGroup parent) {
		
		// Get the viewHolder
		ViewHolder holder;
		
		// A null convertView means no recycled row is available. The layout is inflated and its
		// child views are looked up once and cached in the tag, and recycled rows reuse that
		// holder.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) this.getContext()
			          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.my_sta_data_row, null);
			holder = new ViewHolder();
			holder.staImage = (ImageView) convertView.findViewById(R.id.imgSta);
			holder.editTimeButton = (ImageView) convertView.findViewById(R.id.btnEditTime);
			holder.seenButton = (ImageView) convertView.findViewById(R.id.btnSeenStatus);
			holder.deleteButton = (ImageView) convertView.findViewById(R.id.btnDeleteSta);
			holder.whenText = (TextView) convertView.findViewById(R.id.txtStaWhen);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		final StatusEntry entry = getItem(position);
		holder.whenText.setText(entry.formatTime(is24Hour));
		
		// The warning icon is shown until the image arrives, each load skips Glide's in-memory
		// cache, and thumbnail(0.2f) first shows a copy at a fifth of the size.
		RequestOptions options = new RequestOptions().placeholder(R.drawable.warning_icon)
		       .circleCrop().skipMemoryCache(true);
		
		Glide.with(getContext())
		    .load(entry.getImagePath())
		    .apply(options)
		    .thumbnail(0.2f)
		    .into(holder.staImage);
		
		if (managerActivity == null) {
			holder.seenButton.setVisibility(View.GONE);
		}
		
		holder.editTimeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// The picker starts at the current time, which is replaced by the entry's own time
				// when its 24-hour text splits and parses; for example, "07:45" gives hour 7 and
				// minute 45. Any failure leaves the current time in place.
				Calendar currentTime = Calendar.getInstance();
				int hour = currentTime.get(Calendar.HOUR_OF_DAY);
				int minute = currentTime.get(Calendar.MINUTE);
				
				try {
					hour = Integer.parseInt(entry.formatTime(true).split(":")[0]);
					minute = Integer.parseInt(entry.formatTime(true).split(":")[1]);
				} catch (Exception ignored) {
				}
				
				TimePickerDialog mTimePicker;
				mTimePicker = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker picker, int selectedHour, int selectedMinute) {
						// Each part is zero-padded so the text always matches "HH:mm"; for
						// example, 7 and 5 become "07:05".
						String hour = selectedHour < 10 ? "0" + selectedHour : "" + selectedHour;
						String minute = selectedMinute < 10 ? "0" + selectedMinute : "" + selectedMinute;
						String time = hour + ":" + minute;
						
						try {
							Date date = timeFormat.parse(time);
							// The calendar comes from the item at the position this row was bound
							// to; its day, month and year are kept.
							Calendar calendar = getItem(position).getDate();
							// Only the time of day changes; the status keeps its date.
							Calendar picked = Calendar.getInstance();
							picked.setTime(date);
							calendar.set(Calendar.HOUR_OF_DAY, picked.get(Calendar.HOUR_OF_DAY));
							calendar.set(Calendar.MINUTE, picked.get(Calendar.MINUTE));
							entry.setDate(calendar);
						} catch (Exception e) {
							// If parsing or updating fails, the entry gets the current date and
							// time instead.
							entry.setDate(Calendar.getInstance());
						}
						
						// After the time changes, the entry is passed to whichever host activity
						// is set, with managerActivity preferred.
						if (managerActivity != null) {
							managerActivity.removeStatusFromStore(entry);
						} else if (friendEditActivity != null) {
							friendEditActivity.removeStatus(entry);
						}
					}
				}, hour, minute, true);
				
				mTimePicker.show();
			}
		});
		
		holder.deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog.Builder(getContext())
				    .setIcon(R.drawable.warning_icon)
				    .setHeaderColor(R.color.warning_color)
				    .setTitle(getContext().getResources().getString(R.string.warning))
				    .setDescription(getContext().getResources().getString(R.string.sure_to_delete))
				    .setCancelable(true)
				    .setPositive(getContext().getResources().getString(android.R.string.yes), new MaterialDialog.SingleButtonCallback() {
					     @Override
					     public void onClick(MaterialDialog dialog, DialogAction which) {
						     // Deletion runs only after the positive button is pressed; the
						     // negative button just closes the dialog.
						     if (managerActivity != null) {
							     managerActivity.deleteMyStatus(entry);
						     } else if (friendEditActivity != null) {
							     friendEditActivity.deleteStatusAndFile(entry);
						     }
						     dialog.dismiss();
					     }
				     })
				    .setNegative(getContext().getResources().getString(android.R.string.no), new MaterialDialog.SingleButtonCallback() {
					     @Override
					     public void onClick(MaterialDialog dialog, DialogAction which) {
						     dialog.dismiss();
					     }
				     })
				    .build()
				    .show();
			}
		});
		
		return convertView;
		
	}
	
	/**
	 * Caches a row's child views so findViewById runs only when a row is first inflated.
	 */
	private class ViewHolder {
		public ImageView staImage;
		public TextView whenText;
		public ImageView deleteButton;
		public ImageView seenButton;
		public ImageView editTimeButton;
	}
}
