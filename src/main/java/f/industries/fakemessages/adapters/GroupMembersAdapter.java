package f.industries.fakemessages.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v4.app.j;
import android.text.InputType;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.afollestad.materialdialogs.b_2;
import com.afollestad.materialdialogs.f_2;
import com.bumptech.glide.c_2;
import com.bumptech.glide.f.d;
import com.thebluealliance.spectrum.SpectrumDialog;
import com.vanniktech.emoji.EmojiTextView;

import f.industries.fakemessages.AnalyticsApplication;
import f.industries.fakemessages.Group.GroupInfo;
import f.industries.fakemessages.Utils.SparseListAdapter;
import f.industries.fakewhats.R;

import java.util.ArrayList;
import java.util.HashMap;

import f.industries.fakemessages.WhatsappManager.Conversation;
import f.industries.fakemessages.WhatsappManager.GroupDatabase;
import f.industries.fakemessages.WhatsappManager.MessageDatabase;

/**
 * Lists group members kept in a SparseArray, with buttons to recolour, rename and delete each
 * member.
 */
public class GroupMembersAdapter extends SparseListAdapter {
    SparseArray<GroupInfo> members;
    HashMap<Integer, Conversation> chatsById;

    Context context;
    AnalyticsApplication app;
    Activity activity;
    j fragmentManager;
    GroupDatabase chatStore;
    MessageDatabase groupStore;
    SharedPreferences prefs;

    boolean editable;
    int mode;

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    public GroupMembersAdapter(Context context, SparseArray<GroupInfo> objects, j fm, boolean editable, boolean enableMe, Activity rootActivity, AnalyticsApplication application, int mode, ArrayList<Conversation> allConversations, SharedPreferences prefs) {
        super();
        // The same SparseArray is kept in members below, so setItems and this adapter see the same
        // entries.
        this.setItems(objects);
        this.context = context;
        this.app = application;
        this.chatStore = GroupDatabase.getInstance(context.getApplicationContext());
        this.groupStore = MessageDatabase.getInstance(context.getApplicationContext());

        this.members = objects;
        this.fragmentManager = fm;
        this.editable = editable;

        // Key 0 is used for the "me" entry, so putting it replaces any member already stored under
        // 0. The passed array is changed in place.
        if(enableMe) {
            this.members.put(0, new GroupInfo(0, this.context.getString(R.string.me), "#000000", -1));
        }

        this.activity = rootActivity;
        this.chatsById = new HashMap<>();

        // Only one-to-one chats are indexed; group conversations are never looked up by member
        // order.
        for(Conversation c : allConversations) {
            if(!c.isGroup()) {
                this.chatsById.put(c.conversationId, c);
            }
        }

        this.mode = mode;
        this.prefs = prefs;
    }

    public GroupInfo getItemAt(int position) {
        // Positions index the sorted keys, not the keys themselves, so a position stays valid only
        // until an entry is added or removed.
        return members.get(members.keyAt(position));
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.utenti_gruppo_row, parent, false);
        }

        GroupInfo gp = getItemAt(position);
        final int color = gp.getColorInt();

        ImageView colorView = (ImageView) convertView.findViewById(R.id.imgUtenteGruppo);

        colorView.setBackgroundColor(color);

        d options = new d()
                .b(R.drawable.avatar)
                .e().a(true);

        EmojiTextView txtNome = (EmojiTextView) convertView.findViewById(R.id.txtUtenteGruppoNome);
        txtNome.setEmojiSize((int) (txtNome.getTextSize() * 1.3));

        // Mode 1 shows the stored member name; otherwise the member's order is used as a
        // conversation id, with -1 meaning the user's own profile.
        if(mode == 1) {
            txtNome.setText(gp.name);
        } else if(this.chatsById.containsKey(gp.order)) {
            txtNome.setText(this.chatsById.get(gp.order).getFriendName());

            c_2.b(context).a(this.chatsById.get(gp.order).getUserPictureUrl())
                    .a(options).a(0.2f).a(colorView);
        } else {
            if(gp.order == -1) {
                txtNome.setText(context.getString(R.string.you));

                c_2.b(context).a(prefs.getString("PROFILE_IMAGE", ""))
                        .a(options).a(0.2f).a(colorView);
            } else {
                // Neither branch loads an avatar here, so a recycled row keeps the previous
                // member's picture.
                txtNome.setText("Unknown");
            }
        }

        txtNome.setTextColor(color);

        ImageView btnChangeColor = (ImageView) convertView.findViewById(R.id.btnChangeColor);
        btnChangeColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View view = activity.getCurrentFocus();

                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                SpectrumDialog.a_2 dialogConfig = new SpectrumDialog.a_2(context)
                        .d(R.array.colori_gruppi_utenti)
                        .e(color)
                        .a(false)
                        .b(R.string.ok)
                        .c(R.string.cancel)
                        .a(R.string.dialog_pick_user_color);

                dialogConfig.a(new SpectrumDialog.b_2() {
                    @Override
                    public void a(boolean positiveResult, int color) {

                        if (positiveResult) {
                            GroupInfo g = getItemAt(position);

                            // drop the alpha channel, keep RRGGBB
                            g.color = Integer.toHexString(color).substring(2, 8).toUpperCase();

                            chatStore.updateGroupMember(g);
                            notifyDataSetChanged();
                        }
                    }
                }).a().show(fragmentManager, "dialogo_colore_adapter");
            }
        });

        ImageView btnRenameUser = (ImageView) convertView.findViewById(R.id.btnRenameUser);

        // Above mode 1 the rename button is hidden and the colour button is tinted with the
        // member's colour. Neither change is undone for rows later bound in a lower mode.
        if (mode > 1) {
            btnRenameUser.setVisibility(View.GONE);
            btnChangeColor.setColorFilter(color);
        } else {
            btnRenameUser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    android.support.v7.app.d.a_2 alert = new android.support.v7.app.d.a_2(context);
                    alert.a(R.string.dialog_pick_user_name);

                    final EditText input = new EditText(context);
                    input.setInputType(InputType.TYPE_CLASS_TEXT);

                    // The cursor goes to the end of the current name so typing appends to it.
                    input.setText(getItemAt(position).name);
                    input.setSelection(input.getText().length());

                    alert.b(input);
                    alert.a(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String newName = input.getText().toString();
                            GroupInfo g = getItemAt(position);
                            g.name = newName;

                            chatStore.updateGroupMember(g);
                            notifyDataSetChanged();
                        }
                    });

                    alert.b(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        }
                    });

                    alert.c();
                }
            });
        }

        ImageView btnDeleteUser = (ImageView) convertView.findViewById(R.id.btnDeleteUser);

        btnDeleteUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final com.github.a.a.b_2.a_2 builder = new com.github.a.a.b_2.a_2(context);
                builder.a(Integer.valueOf(R.drawable.icona_launcher))
                        .a(R.color.warning_color)
                        .a(context.getResources().getString(R.string.warning))
                        .b(context.getResources().getString(R.string.sure_to_delete))
                        .a(context.getResources().getString(android.R.string.yes), new f_2.k() {

                            @Override
                            public void a(f_2 dialog, b_2 which) {
                                // Rows for the member are removed from both stores before the
                                // in-memory entry, and the id is recorded in the application's
                                // deletion list.
                                GroupInfo g = getItemAt(position);
                                groupStore.deleteByType(g.id);
                                chatStore.deleteGroup(g.id);
                                // removeAt takes an index, matching how getItemAt resolves
                                // positions, so it removes the same member read just above.
                                members.removeAt(position);
                                app.deletedIds.add(g.id);
                                notifyDataSetChanged();
                                dialog.dismiss();
                            }
                        }).b(context.getResources().getString(android.R.string.no), new f_2.k() {

                    @Override
                    public void a(f_2 dialog, b_2 which) {
                        dialog.dismiss();
                    }
                }).a().show();
            }
        });

        if (!editable) {
            btnChangeColor.setVisibility(View.INVISIBLE);
            // A zero width collapses the space the invisible buttons keep. Width, visibility and
            // enabled state are never restored, so recycled rows stay collapsed even if editable
            // changes.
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
