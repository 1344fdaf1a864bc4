/*
 * Connects SettingsActivity's nine @BindView fields to views in the inflated layout and clears
 * them on unbind, so the activity can use every view as soon as ButterKnife.bind returns in
 * onCreate.
 */
package f.industries.fakemessages;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import f.industries.fakemessages.Utils.SettingsSwitch;
import f.industries.fakewhats.R;

public class SettingsActivity_ViewBinding implements Unbinder {
  private SettingsActivity target;

  /**
   * Each lookup is required and typed: a missing id or a view of the wrong class throws here with
   * the field named in the message, rather than surfacing later as a null or a ClassCastException
   * inside a listener. The layout must supply SettingsSwitch views for ssEnableAudio and
   * ssEnablePhotoEditor.
   */
  public SettingsActivity_ViewBinding(SettingsActivity target, View source) {
    this.target = target;

    target.btnEditProfileImage = Utils.findRequiredViewAsType(source, R.id.btnSettingsEditProfileImage, "field 'btnEditProfileImage'", Button.class);
    target.btnRemoveProfileImage = Utils.findRequiredViewAsType(source, R.id.btnSettingsRemoveProfileImage, "field 'btnRemoveProfileImage'", Button.class);
    target.imgProfile = Utils.findRequiredViewAsType(source, R.id.imgSettingsProfile, "field 'imgProfile'", ImageView.class);
    target.imgShowDots = Utils.findRequiredViewAsType(source, R.id.imgShowDots, "field 'imgShowDots'", ImageView.class);
    target.switchShowDots = Utils.findRequiredViewAsType(source, R.id.switchShowDots, "field 'switchShowDots'", SwitchCompat.class);
    target.txtFakeAppName = Utils.findRequiredViewAsType(source, R.id.txtFakeAppName, "field 'txtFakeAppName'", EditText.class);
    target.btnSaveSettings = Utils.findRequiredViewAsType(source, R.id.btnSaveSettings, "field 'btnSaveSettings'", Button.class);
    target.ssEnableAudio = Utils.findRequiredViewAsType(source, R.id.swEnableAudio, "field 'ssEnableAudio'", SettingsSwitch.class);
    target.ssEnablePhotoEditor = Utils.findRequiredViewAsType(source, R.id.swEnablePhotoEditor, "field 'ssEnablePhotoEditor'", SettingsSwitch.class);
  }

  @Override
  public void unbind() {
    SettingsActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnEditProfileImage = null;
    target.btnRemoveProfileImage = null;
    target.imgProfile = null;
    target.imgShowDots = null;
    target.switchShowDots = null;
    target.txtFakeAppName = null;
    target.btnSaveSettings = null;
    target.ssEnableAudio = null;
    target.ssEnablePhotoEditor = null;
  }
}
