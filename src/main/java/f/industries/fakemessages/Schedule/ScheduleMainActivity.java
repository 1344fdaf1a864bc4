/*
 * Lists scheduled events for the one-to-one conversations passed in, and lets the user add, edit
 * and delete them. The events list is loaded from EventDatabase and shared with ScheduleAdapter.
 * Each change edits that list, the database and the alarms, then calls refreshEvents. Editing
 * happens in ScheduledEventManagerActivity, started with request code 1508 and given the event and
 * its list position; its result either replaces or removes that entry.
 */
package f.industries.fakemessages.Schedule;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import f.industries.fakemessages.WhatsappManager.Conversation;
import f.industries.fakemessages.WhatsappManager.EventDatabase;
import f.industries.fakemessages.adapters.ChatAdapter;
import f.industries.fakemessages.adapters.ScheduleAdapter;
import f.industries.fakewhats.R;

import java.util.ArrayList;
import java.util.Calendar;

public class ScheduleMainActivity extends AppCompatActivity {

    /**
     * Shown only while the events list is empty.
     */
    @BindView(R.id.txtNoScheduledEvents)
    TextView txtNoScheduledEvents;
    @BindView(R.id.lstScheduledEvents)
    ListView lstScheduledEvents;

    ScheduleAdapter eventAdapter;
    ArrayList<ScheduledEvent> events;

    ChatAdapter conversationAdapter;
    ArrayList<Conversation> conversations;

    /**
     * Used here only for its alarm methods; this screen does not register it as a receiver.
     */
    private ScheduleBroadcastReceiver alarmReceiver;
    EventDatabase scheduleStore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule_main);

        ButterKnife.bind(this);
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        } catch (Exception ignore) {
        }

        scheduleStore = EventDatabase.getInstance(getApplicationContext());

        alarmReceiver = new ScheduleBroadcastReceiver();


        conversations = new ArrayList<>();
        // The "convlist" extra must be present, because a missing list makes the loop throw. Group
        // conversations are dropped, so only one-to-one chats appear in the picker.
        ArrayList<Conversation> list = (ArrayList<Conversation>) getIntent().getSerializableExtra("convlist");
        for (Conversation conv : list) {
            if (!conv.isGroup()) conversations.add(conv);
        }

        conversationAdapter = new ChatAdapter(getApplicationContext(), conversations);

        events = scheduleStore.loadEvents(conversations);


        eventAdapter = new ScheduleAdapter(this, events, this);
        lstScheduledEvents.setAdapter(eventAdapter);
        // Arms alarms for every loaded time-triggered event as soon as the screen opens.
        refreshEvents(false);

        lstScheduledEvents.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The editor gets the event and its list position, and the position comes back in
                // the result to say which entry to replace or remove.
                Intent intent = new Intent(getApplicationContext(), ScheduledEventManagerActivity.class);
                intent.putExtra("con", eventAdapter.getEvent(position));
                intent.putExtra("con_pos", position);
                startActivityForResult(intent, 1508);
            }
        });

    }

    /**
     * The alarm is cancelled before the event leaves the list, because cancelling needs the
     * event's id. An index past the end only refreshes.
     */
    public void deleteEvent(int index) {
        if (index >= events.size()) {
            refreshEvents(true);
        } else {
            alarmReceiver.cancelAlarm(getApplicationContext(), events.get(index));
            scheduleStore.deleteEvent(events.get(index).id);
            events.remove(index);
            refreshEvents(true);
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.scheduler_menu, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        if (id == R.id.actionAddSchedule) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setIcon(R.drawable.ic_account_circle_black_24dp);
            dialog.setTitle(R.string.select_conversation);
            dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            // Picking a conversation creates a call event for 12:00:00 today with empty text,
            // stores it and opens the editor on it.
            dialog.setAdapter(conversationAdapter, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    Calendar timeToPick = Calendar.getInstance();
                    timeToPick.set(Calendar.HOUR_OF_DAY, 12);
                    timeToPick.set(Calendar.MINUTE, 0);
                    timeToPick.set(Calendar.SECOND, 0);

                    Conversation conv = conversationAdapter.getItemAt(which);

                    ScheduledEvent e = new ScheduledEvent();
                    e.conversationId = conv.conversationId;
                    e.conversation = conv;
                    e.text = "";
                    e.time = timeToPick;
                    e.type = ScheduledEvent.EventType.CALL;
                    e.triggerType = ScheduledEvent.TriggerType.TIME;

                    scheduleStore.insertEvent(e);
                    // The id comes from the database after the insert. It must be set before
                    // refreshEvents, because alarms use it as their PendingIntent request code.
                    e.id = scheduleStore.getLastEventId();
                    events.add(e);

                    refreshEvents(false);

                    Intent intent = new Intent(getApplicationContext(), ScheduledEventManagerActivity.class);
                    // The new event is appended, so its position is size − 1.
                    intent.putExtra("con", eventAdapter.getEvent(events.size() - 1));
                    intent.putExtra("con_pos", events.size() - 1);
                    startActivityForResult(intent, 1508);

                }
            });

            dialog.show();
        }

        // Home and add both still fall through to the parent handler.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the empty-list label when there are no events and redraws the list. Then, on every
     * call, it rebuilds the alarm of each time-triggered event.
     */
    public void refreshEvents(boolean rescheduleAlarms) {
        if (txtNoScheduledEvents != null) {
            if (events.size() == 0)
                txtNoScheduledEvents.setVisibility(View.VISIBLE);
            else
                txtNoScheduledEvents.setVisibility(View.GONE);
        }

        eventAdapter.notifyDataSetChanged();

        for (ScheduledEvent e : events) {
            if (e.triggerType == ScheduledEvent.TriggerType.TIME) {
                // Cancelling before setting leaves each event with only the alarm built from its
                // current data.
                alarmReceiver.cancelAlarm(getApplicationContext(), e);
                alarmReceiver.scheduleAlarm(getApplicationContext(), e);
            }
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // RESULT_OK carries the edited event. The old alarm is cancelled using the copy still at
        // that position, then the edited copy takes its place, is saved, and is re-armed by
        // refreshEvents. The position defaults to 0 if the extra is missing.
        if (requestCode == 1508 && resultCode == Activity.RESULT_OK) {
            ScheduledEvent e = data.getParcelableExtra("con");
            int position = data.getIntExtra("con_pos", 0);
            alarmReceiver.cancelAlarm(getApplicationContext(), events.get(position));

            events.remove(position);
            events.add(position, e);

            scheduleStore.updateEvent(e);
            refreshEvents(true);
        }

        // Result 1415: the editor has deleted the event and cancelled its alarm; its entry at
        // con_pos leaves the list, and refreshEvents re-arms the others as on every refresh.
        if (requestCode == 1508 && resultCode == 1415) {
            int position = data.getIntExtra("con_pos", 0);
            events.remove(position);
            refreshEvents(false);
        }
    }

}
