/*
 * Screen for editing who has seen one status: it receives the contact list and the StatusEntry
 * through the intent, lists the entry's seenBy items, and lets the user add a viewer at a chosen
 * time or remove one. seenIds mirrors the conversation ids in seenBy so that a contact can be
 * added only once. Every change goes to StatusUtils, is saved through refreshList and is then
 * redrawn by the shared adapter. Leaving the screen, by Back or by the home button, returns the
 * edited seenBy list under "con".
 */
package f.industries.fakemessages.WhatsappManager.Sta.Manager;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import f.industries.fakemessages.MainActivity;
import f.industries.fakemessages.WhatsappManager.Conversation;
import f.industries.fakemessages.WhatsappManager.StatusUtils;
import f.industries.fakemessages.WhatsappManager.Sta.StatusEntry;
import f.industries.fakemessages.WhatsappManager.Sta.StatusItem;
import f.industries.fakemessages.WhatsappManager.Sta.StatusSeenByAdapter;
import f.industries.fakemessages.adapters.ChatAdapter;
import f.industries.fakewhats.R;

import java.util.ArrayList;
import java.util.Calendar;

public class MyStaSeenByEditActivity extends AppCompatActivity {

    TextView nobodyText;
    ListView seenByList;

    StatusUtils statusManager;

    ArrayList<Conversation> contacts;

    StatusSeenByAdapter adapter;
    StatusEntry staItem;

    ArrayList<StatusItem> seenBy;

    /**
     * Conversation ids of the current viewers; both the add-button filter and addViewer check it,
     * so each contact appears in the list at most once.
     */
    ArrayList<Integer> seenIds;

    boolean is24Hour;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_sta_seen_by_edit);

        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        } catch (Exception ex) {}

        statusManager = StatusUtils.getInstance(getApplicationContext());

        // Both extras must be present: staItem is dereferenced a few lines later, and contacts is
        // iterated on every tap of the add button.
        contacts = (ArrayList) getIntent().getSerializableExtra("con");
        staItem = (StatusEntry) getIntent().getSerializableExtra("con_pos");

        is24Hour = DateFormat.is24HourFormat(this);

        seenIds = new ArrayList<>();

        // seenBy is the entry's own list, and the adapter below is built on this same object, so
        // adding to it or removing from it changes what the list shows once notifyDataSetChanged
        // runs.
        this.seenBy = this.staItem.getSeenBy();

        for(StatusItem statusItem : seenBy){
            seenIds.add(statusItem.getViewer().conversationId);
        }

        ImageView staImage = (ImageView) findViewById(R.id.imgSta);

        RequestOptions options = new RequestOptions()
                .placeholder(R.drawable.warning_icon)
                .circleCrop();

        Glide.with(this)
                .load(staItem.getImagePath())
                .apply(options)
                .thumbnail(0.2f)
                .into(staImage);

        nobodyText = (TextView) findViewById(R.id.txtNobody);

        TextView staTime = (TextView) findViewById(R.id.txtStaWhen);
        staTime.setText(staItem.formatTime(is24Hour));

        FloatingActionButton fabAdd = (FloatingActionButton) findViewById(R.id.btnAddUser);
        fabAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ArrayList<Conversation> cons = new ArrayList<Conversation>();

                // Candidates are individual conversations only, minus anyone already in seenIds;
                // if none are left, a warning dialog is shown and no picker opens.
                for (Conversation con : contacts) {
                    if (!con.isGroup()) {
                        if(!seenIds.contains(con.conversationId)){
                            cons.add(con);
                        }
                    }
                }

                if (cons.size() == 0) {
                    new com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog.Builder(MyStaSeenByEditActivity.this)
                            .setIcon(R.drawable.warning_icon)
                            .setHeaderColor(R.color.warning_color)
                            .setTitle(getResources().getString(R.string.warning))
                            .setDescription(getResources().getString(R.string.no_more_conversations))
                            .setCancelable(false).setPositive("Ok!", new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction action) {
                            dialog.dismiss();
                        }
                    }).build().show();
                    return;
                }

                final ChatAdapter chatAdapter = new ChatAdapter(getApplicationContext(), cons);

                AlertDialog.Builder builder = new AlertDialog.Builder(MyStaSeenByEditActivity.this);
                builder.setIcon(R.drawable.ic_account_circle_black_24dp);
                builder.setTitle(R.string.select_conversation);
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.setAdapter(chatAdapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        final Conversation selected = chatAdapter.getItemAt(which);

                        //Get current time
                        final Calendar c = Calendar.getInstance();
                        // The picker opens preset to the current hour and minute, and always in
                        // 24-hour mode, whatever the device setting.
                        int mHour = c.get(Calendar.HOUR_OF_DAY);
                        int mMinute = c.get(Calendar.MINUTE);

                        // Launch Time Picker Dialog
                        final TimePickerDialog timePickerDialog = new TimePickerDialog(MyStaSeenByEditActivity.this,
                                new TimePickerDialog.OnTimeSetListener() {
                                    @Override
                                    public void onTimeSet(TimePicker view, int hourOfDay,
                                                          int minute) {

                                        // Builds zero-padded HH:mm text: hour 9 and minute 5 give
                                        // "09:05", and hour 14 and minute 30 give "14:30".
                                        String timeString = hourOfDay < 10 ? "0" + hourOfDay + ":" : hourOfDay + ":";
                                        timeString += minute < 10 ? "0" + minute : minute;

                                        addViewer(selected, timeString);
                                    }
                                }, mHour, mMinute, true);

                        timePickerDialog.show();
                        // The contact list dialog is dismissed right after the time picker is
                        // shown; the chosen contact stays captured in selected until onTimeSet
                        // runs.
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        });

        View footerView = new View(this);
        // Adds an empty footer after the last row, 50 units high as scaled by
        // MainActivity.scaleForDensity.
        footerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) MainActivity.scaleForDensity(50.0f, this)));

        seenByList = (ListView) findViewById(R.id.lstSeenBy);
        seenByList.addFooterView(footerView);

        adapter = new StatusSeenByAdapter(this, seenBy, this);
        seenByList.setAdapter(adapter);

        // Must run after adapter is assigned, because refreshList calls notifyDataSetChanged on
        // it.
        refreshList();
    }

    /**
     * Returns without change when the contact is already a viewer. Otherwise the new item carries
     * the contact, the HH:mm text and the entry's id. It is inserted through statusManager and
     * gets its id from generateId(false) after the insert, and removeViewer later deletes by
     * that id.
     */
    public void addViewer(Conversation selected, String timeString) {

        if(seenIds.contains(selected.conversationId)){
            return;
        }

        seenIds.add(selected.conversationId);

        StatusItem statusItem = new StatusItem();
        statusItem.setViewer(selected);
        statusItem.setTime(timeString);
        statusItem.setStatusId(this.staItem.getId());

        statusManager.insertItem(statusItem);
        statusItem.setId(statusManager.generateId(false));

        this.seenBy.add(statusItem);

        refreshList();

    }

    /**
     * Deletes the stored item by the id set in addViewer, removes it from the shared
     * seenBy list, and then saves and redraws through refreshList.
     */
    public void removeViewer(StatusItem statusItem) {

        // remove from db
        statusManager.deleteItem(statusItem.getId());
        seenIds.remove(statusItem.getViewer().conversationId);
        seenBy.remove(statusItem);
        refreshList();

    }

    /**
     * Writes one changed item back through statusManager; the item is already in seenBy, so
     * refreshList only has to save and redraw.
     */
    public void saveViewer(StatusItem statusItem){

        statusManager.updateItem(statusItem);
        refreshList();

    }

    /**
     * Shows the "nobody" text only while seenBy is empty, saves the whole list through
     * StatusUtils.saveItems and redraws; every add, remove and save path ends here.
     */
    public void refreshList() {

        // set nobody text
        if (seenBy.size() == 0) {
            nobodyText.setVisibility(View.VISIBLE);
        } else {
            nobodyText.setVisibility(View.GONE);
        }

        StatusUtils.saveItems(seenBy);

        adapter.notifyDataSetChanged();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            // The home button goes through onBackPressed, so the result is set the same way as
            // with the Back key.
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        // Always returns RESULT_OK with the current seenBy list under "con", whether or not
        // anything changed.
        Intent data = new Intent();
        data.putExtra("con", seenBy);
        setResult(RESULT_OK, data);
        finish();
    }
}
