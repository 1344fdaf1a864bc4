/*
 * Lists the members of one group from a SparseArray<GroupInfo> and lets the user recolor, rename
 * and delete them. Positions map to keys in ascending key order, so row lookups go through
 * getItemAt. A member's name and picture come either from its stored name or from a linked
 * conversation, found by matching member.order against the ids of non-group conversations. Each
 * edit writes through GroupDatabase, plus MessageDatabase for deletes. It then changes the
 * in-memory GroupInfo or array and calls notifyDataSetChanged so the rows rebind from the updated
 * data.
 */
package f.industries.fakemessages.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentManager;
import android.text.InputType;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.thebluealliance.spectrum.SpectrumDialog;
import com.vanniktech.emoji.EmojiTextView;

import f.industries.fakemessages.AnalyticsApplication;
import f.industries.fakemessages.Group.GroupInfo;
import f.industries.fakemessages.Utils.SparseArrayAdapter;
import f.industries.fakewhats.R;

import java.util.ArrayList;
import java.util.HashMap;

import f.industries.fakemessages.WhatsappManager.Conversation;
import f.industries.fakemessages.WhatsappManager.GroupDatabase;
import f.industries.fakemessages.WhatsappManager.MessageDatabase;

public class GroupMembersAdapter extends SparseArrayAdapter {
    /**
     * The array passed to the constructor, which is also handed to setItems; the constructor may
     * add a key 0 entry, and deletes remove entries from it in place.
     */
    SparseArray<GroupInfo> members;
    /**
     * Non-group conversations keyed by conversationId; member.order is looked up here to find a
     * member's name and picture.
     */
    HashMap<Integer, Conversation> chatsById;

    Context context;
    AnalyticsApplication app;
    Activity activity;
    FragmentManager fragmentManager;
    GroupDatabase groupStore;
    MessageDatabase messageStore;
    SharedPreferences prefs;

    boolean editable;
    /**
     * Mode 1 shows each member's stored name; any mode above 1 hides the rename button and tints
     * the color button.
     */
    int mode;
    /**
     * Passed together with a member id to deleteByType when that member is deleted.
     */
    int groupId;

    /**
     * Returns the GroupInfo stored at that position's key, not at a raw array index.
     */
    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    public GroupMembersAdapter(Context context, SparseArray<GroupInfo> objects, int groupId, FragmentManager fm, boolean editable, boolean enableMe, Activity rootActivity, AnalyticsApplication application, int mode, ArrayList<Conversation> allConversations, SharedPreferences prefs) {
        super();
        this.setItems(objects);
        this.context = context;
        this.app = application;
        this.groupStore = GroupDatabase.getInstance(context.getApplicationContext());
        this.messageStore = MessageDatabase.getInstance(context.getApplicationContext());

        this.members = objects;
        this.fragmentManager = fm;
        this.editable = editable;

        if(enableMe) {
            // Adds the user's own entry under key 0, replacing anything already stored there and
            // changing the caller's array too; if every other id is positive, it becomes the first
            // row.
            this.members.put(0, new GroupInfo(0, this.context.getString(R.string.me), "#000000", -1));
        }

        this.activity = rootActivity;
        this.chatsById = new HashMap<>();

        // Group conversations are skipped, so a member can link only to a one-to-one chat.
        for(Conversation c : allConversations) {
            if(!c.isGroup()) {
                this.chatsById.put(c.conversationId, c);
            }
        }

        this.mode = mode;
        this.groupId = groupId;
        this.prefs = prefs;
    }

    public GroupInfo getItemAt(int position) {
        // keyAt returns the key with the given rank; for keys 0, 4 and 9, position 2 reads the
        // member stored under 9.
        return members.get(members.keyAt(position));
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.utenti_gruppo_row, parent, false);
        }

        GroupInfo member = getItemAt(position);
        // Captured as final so the color dialog can preselect it.
        final int color = member.getColorInt();

        ImageView colorView = (ImageView) convertView.findViewById(R.id.imgUtenteGruppo);

        colorView.setBackgroundColor(color);

        RequestOptions options = new RequestOptions()
                .placeholder(R.drawable.avatar)
                .centerCrop().skipMemoryCache(true);

        EmojiTextView txtNome = (EmojiTextView) convertView.findViewById(R.id.txtUtenteGruppoNome);
        txtNome.setEmojiSize((int) (txtNome.getTextSize() * 1.3));

        if(mode == 1) {
            txtNome.setText(member.name);
        } else if(this.chatsById.containsKey(member.order)) {
            txtNome.setText(this.chatsById.get(member.order).getFriendName());

            Glide.with(context).load(this.chatsById.get(member.order).getUserPictureUrl())
                    .apply(options).thumbnail(0.2f).into(colorView);
        } else {
            // An order of -1 marks the user, whose picture path is read from the PROFILE_IMAGE
            // preference.
            if(member.order == -1) {
                txtNome.setText(context.getString(R.string.you));

                Glide.with(context).load(prefs.getString("PROFILE_IMAGE", ""))
                        .apply(options).thumbnail(0.2f).into(colorView);
            } else {
                // The placeholder avatar replaces any picture a recycled row still shows.
                txtNome.setText("Unknown");

                Glide.with(context).load(R.drawable.avatar).apply(options).into(colorView);
            }
        }

        // The name is drawn in the member's color, matching the image background.
        txtNome.setTextColor(color);

        ImageView btnChangeColor = (ImageView) convertView.findViewById(R.id.btnChangeColor);
        btnChangeColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the soft keyboard before the dialog opens, but only when some view in the
                // activity has focus.
                View view = activity.getCurrentFocus();

                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                // The palette comes from colori_gruppi_utenti and the current color is
                // preselected; with dismiss-on-select off, a choice is confirmed only by pressing
                // OK or Cancel.
                SpectrumDialog.Builder dialogConfig = new SpectrumDialog.Builder(context)
                        .setColors(R.array.colori_gruppi_utenti)
                        .setSelectedColor(color)
                        .setDismissOnColorSelected(false)
                        .setPositiveButtonText(R.string.ok)
                        .setNegativeButtonText(R.string.cancel)
                        .setTitle(R.string.dialog_pick_user_color);

                dialogConfig.setOnColorSelectedListener(new SpectrumDialog.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(boolean positiveResult, int color) {

                        if (positiveResult) {
                            // The member is read again by position when the choice arrives.
                            GroupInfo g = getItemAt(position);

                            // drop the alpha channel, keep RRGGBB
                            g.color = Integer.toHexString(color).substring(2, 8).toUpperCase();

                            // With 0xFF3F51B5, toHexString gives ff3f51b5, the substring keeps
                            // 3f51b5 and the stored color is 3F51B5; the member is then saved and
                            // the list rebinds with the new color.
                            groupStore.updateGroupMember(g);
                            notifyDataSetChanged();
                        }
                    }
                }).build().show(fragmentManager, "dialogo_colore_adapter");
            }
        });

        ImageView btnRenameUser = (ImageView) convertView.findViewById(R.id.btnRenameUser);

        // Above mode 1 renaming is not offered; otherwise the rename button opens a text dialog
        // prefilled with the current name.
        if (mode > 1) {
            btnRenameUser.setVisibility(View.GONE);
            btnChangeColor.setColorFilter(color);
        } else {
            btnRenameUser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(context);
                    alert.setTitle(R.string.dialog_pick_user_name);

                    final EditText input = new EditText(context);
                    input.setInputType(InputType.TYPE_CLASS_TEXT);

                    input.setText(getItemAt(position).name);
                    // Puts the cursor at the end of the prefilled name.
                    input.setSelection(input.getText().length());

                    alert.setView(input);
                    alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String newName = input.getText().toString();
                            GroupInfo g = getItemAt(position);
                            // The typed text replaces the name, is saved through
                            // updateGroupMember, and then the list is refreshed.
                            g.name = newName;

                            groupStore.updateGroupMember(g);
                            notifyDataSetChanged();
                        }
                    });

                    alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        }
                    });

                    alert.show();
                }
            });
        }

        ImageView btnDeleteUser = (ImageView) convertView.findViewById(R.id.btnDeleteUser);

        btnDeleteUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog.Builder builder = new com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog.Builder(context);
                builder.setIcon(R.drawable.icona_launcher)
                        .setHeaderColor(R.color.warning_color)
                        .setTitle(context.getResources().getString(R.string.warning))
                        .setDescription(context.getResources().getString(R.string.sure_to_delete))
                        .setPositive(context.getResources().getString(android.R.string.yes), new MaterialDialog.SingleButtonCallback() {

                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                // Deletion runs in this order: the member's messages in this
                                // group, then the member record, then the array entry at the same
                                // index getItemAt used, and finally the id is recorded in
                                // app.deletedIds before the rows rebind.
                                GroupInfo g = getItemAt(position);
                                messageStore.deleteByType(groupId, g.id);
                                groupStore.deleteGroup(g.id);
                                members.removeAt(position);
                                app.deletedIds.add(g.id);
                                notifyDataSetChanged();
                                dialog.dismiss();
                            }
                        }).setNegative(context.getResources().getString(android.R.string.no), new MaterialDialog.SingleButtonCallback() {

                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                }).build().show();
            }
        });

        // Read-only lists hide the three buttons, disable them and shrink them to zero width, so
        // they take no space from the next layout pass onward.
        if (!editable) {
            btnChangeColor.setVisibility(View.INVISIBLE);
            btnChangeColor.getLayoutParams().width = 0;
            btnChangeColor.setEnabled(false);

            btnDeleteUser.setVisibility(View.INVISIBLE);
            btnDeleteUser.getLayoutParams().width = 0;

            btnDeleteUser.setEnabled(false);

            btnRenameUser.setVisibility(View.INVISIBLE);
            btnRenameUser.getLayoutParams().width = 0;
            btnRenameUser.setEnabled(false);
        }

        return convertView;
    }
}
