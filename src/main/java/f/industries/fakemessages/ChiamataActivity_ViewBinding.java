/*
 * Binds ChiamataActivity's view fields to views found by id under the given root view, and does it
 * all at once when constructed. A missing view or a view of the wrong type fails the bind, and
 * unbind clears every field and may run only once.
 */
package f.industries.fakemessages;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.vanniktech.emoji.EmojiTextView;

import f.industries.fakewhats.R;

import io.fotoapparat.view.CameraView;

@SuppressWarnings("unchecked")
public class ChiamataActivity_ViewBinding implements Unbinder {
  private ChiamataActivity target;

  /**
   * The quoted string names the field in the error that is raised when an id is missing or its
   * view has another type.
   */
  public ChiamataActivity_ViewBinding(ChiamataActivity target, View source) {
    this.target = target;

    target.txtCallerName = Utils.findRequiredViewAsType(source, R.id.txtCallName, "field 'txtCallerName'", EmojiTextView.class);
    target.txtCallDuration = Utils.findRequiredViewAsType(source, R.id.txtFakeCallDuration, "field 'txtCallDuration'", TextView.class);
    target.btnEndCall = Utils.findRequiredViewAsType(source, R.id.btnEndFakeCall, "field 'btnEndCall'", ImageView.class);
    target.imgCallerImage = Utils.findRequiredViewAsType(source, R.id.imgCallerImage, "field 'imgCallerImage'", ImageView.class);
    target.imgVCallAvatar = Utils.findRequiredViewAsType(source, R.id.imgVCallAvatar, "field 'imgVCallAvatar'", ImageView.class);
    target.btnLoudspeaker = Utils.findRequiredViewAsType(source, R.id.btnLoudspeaker, "field 'btnLoudspeaker'", ImageView.class);
    target.btnSendMessage = Utils.findRequiredViewAsType(source, R.id.btnSendMessage, "field 'btnSendMessage'", ImageView.class);
    target.btnMute = Utils.findRequiredViewAsType(source, R.id.btnMute, "field 'btnMute'", ImageView.class);
    target.chimataView = Utils.findRequiredViewAsType(source, R.id.chimataView, "field 'chimataView'", RelativeLayout.class);
    // Bound as a plain View, so no type check applies.
    target.overlayChiamata = Utils.findRequiredView(source, R.id.overlayChiamata, "field 'overlayChiamata'");
    target.cameraView = Utils.findRequiredViewAsType(source, R.id.camera_view, "field 'cameraView'", CameraView.class);
    target.cameraErrorView = Utils.findRequiredViewAsType(source, R.id.cameraErrorView, "field 'cameraErrorView'", FrameLayout.class);
    // The ids linearLayout2 and linearLayout3 feed fields with other names, layoutCallInfo and
    // lytButtons.
    target.layoutCallInfo = Utils.findRequiredViewAsType(source, R.id.linearLayout2, "field 'layoutCallInfo'", LinearLayout.class);
    target.txtCallType = Utils.findRequiredViewAsType(source, R.id.txtCallType, "field 'txtCallType'", TextView.class);
    target.imgCallTypeBg = Utils.findRequiredViewAsType(source, R.id.imgCallTypeBg, "field 'imgCallTypeBg'", ImageView.class);
    target.lytButtons = Utils.findRequiredViewAsType(source, R.id.linearLayout3, "field 'lytButtons'", LinearLayout.class);
    target.lytAnswer = Utils.findRequiredViewAsType(source, R.id.lytAnswer, "field 'lytAnswer'", FrameLayout.class);
    target.callBtnAnswer = Utils.findRequiredViewAsType(source, R.id.callBtnAnswer, "field 'callBtnAnswer'", ImageView.class);
    target.callBtnDecline = Utils.findRequiredViewAsType(source, R.id.callBtnDecline, "field 'callBtnDecline'", ImageView.class);
    target.callBtnSendMessage = Utils.findRequiredViewAsType(source, R.id.callBtnSendMessage, "field 'callBtnSendMessage'", ImageView.class);
  }

  @Override
  public void unbind() {
    // The target is copied, then cleared before the fields are, so a second call throws "Bindings
    // already cleared."
    ChiamataActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling every field drops the activity's references to the views after unbinding.
    target.txtCallerName = null;
    target.txtCallDuration = null;
    target.btnEndCall = null;
    target.imgCallerImage = null;
    target.imgVCallAvatar = null;
    target.btnLoudspeaker = null;
    target.btnSendMessage = null;
    target.btnMute = null;
    target.chimataView = null;
    target.overlayChiamata = null;
    target.cameraView = null;
    target.cameraErrorView = null;
    target.layoutCallInfo = null;
    target.txtCallType = null;
    target.imgCallTypeBg = null;
    target.lytButtons = null;
    target.lytAnswer = null;
    target.callBtnAnswer = null;
    target.callBtnDecline = null;
    target.callBtnSendMessage = null;
  }
}
