package f.industries.fakemessages.Schedule;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import f.industries.fakemessages.WhatsappManager.EventDatabase;
import f.industries.fakewhats.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Edits one scheduled event: its type (message or call), its time of day and its text. Save returns
 * RESULT_OK with "con" (the edited event) and "con_pos"; the caller stores it and arms the alarm.
 * Delete removes the event and its alarm here and returns 1415 with "con_pos".
 */
public class ScheduledEventManagerActivity extends AppCompatActivity {

    ScheduledEvent event;
    int position;

    RadioGroup typeGroup;
    TextView timeText;
    Button changeTimeButton;
    EditText eventText;

    DateFormat timeFormat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scheduled_event_manager);

        event = getIntent().getParcelableExtra("con");
        position = getIntent().getIntExtra("con_pos", 0);

        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle(event.conversation.getFriendName());
        } catch (Exception ignore) {
        }

        timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

        typeGroup = (RadioGroup) findViewById(R.id.rdgEventType);
        timeText = (TextView) findViewById(R.id.txtEventTime);
        changeTimeButton = (Button) findViewById(R.id.btnChangeEventTime);
        eventText = (EditText) findViewById(R.id.txtEventText);

        timeText.setText(timeFormat.format(event.time.getTime()));
        eventText.setText(event.text);

        if (event.type == ScheduledEvent.EventType.CALL) {
            typeGroup.check(R.id.rdEventCall);
            eventText.setVisibility(View.GONE);
        } else {
            typeGroup.check(R.id.rdEventMessage);
        }

        // A call has no text, so the text field is shown only for messages.
        typeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                eventText.setVisibility(checkedId == R.id.rdEventCall ? View.GONE : View.VISIBLE);
            }
        });

        changeTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerDialog picker = new TimePickerDialog(
                        ScheduledEventManagerActivity.this,
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker tp, int hourOfDay, int minute) {
                                // The picker has no seconds, so a picked time starts at :00.
                                event.time.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                event.time.set(Calendar.MINUTE, minute);
                                event.time.set(Calendar.SECOND, 0);
                                timeText.setText(timeFormat.format(event.time.getTime()));
                            }
                        },
                        event.time.get(Calendar.HOUR_OF_DAY),
                        event.time.get(Calendar.MINUTE),
                        true);

                picker.show();
            }
        });
    }

    private void saveAndReturn() {
        if (typeGroup.getCheckedRadioButtonId() == R.id.rdEventCall) {
            event.type = ScheduledEvent.EventType.CALL;
        } else {
            event.type = ScheduledEvent.EventType.MESSAGE;
        }
        event.text = eventText.getText().toString();

        Intent data = new Intent();
        data.putExtra("con", event);
        data.putExtra("con_pos", position);
        setResult(RESULT_OK, data);
        finish();
    }

    private void confirmDelete() {
        new com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog.Builder(ScheduledEventManagerActivity.this)
                .setIcon(R.drawable.warning_icon)
                .setHeaderColor(R.color.warning_color)
                .setTitle(getResources().getString(R.string.warning))
                .setDescription(getResources().getString(R.string.sure_to_delete))
                .setCancelable(true)
                .setPositive(getResources().getString(android.R.string.yes), new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                        // The caller only drops the row on 1415, so the alarm and the stored
                        // event are removed here.
                        new ScheduleBroadcastReceiver().cancelAlarm(getApplicationContext(), event);
                        EventDatabase.getInstance(getApplicationContext()).deleteEvent(event.id);
                        Intent data = new Intent();
                        data.putExtra("con_pos", position);
                        setResult(1415, data);
                        finish();
                    }
                }).setNegative(getResources().getString(android.R.string.no), new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                dialog.dismiss();
            }
        }).build().show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_msg_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Leaving without saving returns RESULT_CANCELED, the default result.
        if (id == android.R.id.home) {
            finish();
        }
        if (id == R.id.actionDeleteMessage) {
            confirmDelete();
        }
        if (id == R.id.actionSaveMessage) {
            saveAndReturn();
        }

        return super.onOptionsItemSelected(item);
    }
}
