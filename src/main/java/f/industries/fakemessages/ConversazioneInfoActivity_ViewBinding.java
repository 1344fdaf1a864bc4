/*
 * Binds the views of a conversation-info screen to fields of a ConversazioneInfoActivity and later
 * clears those fields. The constructor finds each required view by id under the given source view
 * and casts it to the field's type. unbind nulls the same fields and drops the target, so each
 * binding can be cleared only once.
 */
package f.industries.fakemessages;

import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import f.industries.fakemessages.Group.GroupListView;
import f.industries.fakemessages.Utils.SettingsSwitch;
import f.industries.fakewhats.R;

public class ConversazioneInfoActivity_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind; a null value marks the binding as already cleared.
   */
  private ConversazioneInfoActivity target;

  /**
   * The source view must contain every id looked up below; the quoted label is the field name the
   * library reports when a required view is missing.
   */
  public ConversazioneInfoActivity_ViewBinding(ConversazioneInfoActivity target, View source) {
    this.target = target;

    target.rootView = Utils.findRequiredViewAsType(source, R.id.root_view_conv_info, "field 'rootView'", ScrollView.class);
    target.btnEmoji = Utils.findRequiredViewAsType(source, R.id.btnEmoji, "field 'btnEmoji'", ImageView.class);
    target.layoutConvOnlineStatus = Utils.findRequiredViewAsType(source, R.id.layoutConvOnlineStatus, "field 'layoutConvOnlineStatus'", CardView.class);
    target.layoutGroupInfo = Utils.findRequiredViewAsType(source, R.id.layoutGroupInfo, "field 'layoutGroupInfo'", CardView.class);
    target.layoutExtraSettings = Utils.findRequiredViewAsType(source, R.id.lytExtraSettings, "field 'layoutExtraSettings'", CardView.class);
    // lstGroupUsers and unknownContact use the app's own view classes, so the ids in the layout
    // must point at those classes for the casts to succeed.
    target.lstGroupUsers = Utils.findRequiredViewAsType(source, R.id.lstGroupUsers, "field 'lstGroupUsers'", GroupListView.class);
    target.btnAddUserGroup = Utils.findRequiredViewAsType(source, R.id.btnAddUserGroup, "field 'btnAddUserGroup'", LinearLayout.class);
    target.btnSetAdmin = Utils.findRequiredViewAsType(source, R.id.btnSetAdmin, "field 'btnSetAdmin'", LinearLayout.class);
    target.txtNoMembers = Utils.findRequiredViewAsType(source, R.id.txtNoMembers, "field 'txtNoMembers'", TextView.class);
    target.txtDescrizioneNome = Utils.findRequiredViewAsType(source, R.id.txtDescrizioneNome, "field 'txtDescrizioneNome'", TextView.class);
    // The layout id here is switchUnknownContact, while the field is unknownContact; the label
    // names the field.
    target.unknownContact = Utils.findRequiredViewAsType(source, R.id.switchUnknownContact, "field 'unknownContact'", SettingsSwitch.class);
  }

  @Override
  public void unbind() {
    ConversazioneInfoActivity target = this.target;
    // The target is nulled just below, so a second unbind reaches this check and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling each field removes the activity's references to its views; the list must match the
    // fields set in the constructor.
    target.rootView = null;
    target.btnEmoji = null;
    target.layoutConvOnlineStatus = null;
    target.layoutGroupInfo = null;
    target.layoutExtraSettings = null;
    target.lstGroupUsers = null;
    target.btnAddUserGroup = null;
    target.btnSetAdmin = null;
    target.txtNoMembers = null;
    target.txtDescrizioneNome = null;
    target.unknownContact = null;
  }
}
