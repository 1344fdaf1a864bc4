/*
 * Connects StaManagerActivity's annotated view fields to the inflated layout using ButterKnife.
 * The constructor looks up each id in the source view and assigns it, checking that it is present
 * and of the declared type. unbind sets the same fields back to null and may run only once.
 */
package f.industries.fakemessages.WhatsappManager.Sta;

import android.support.design.widget.BottomNavigationView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import f.industries.fakewhats.R;

public class StaManagerActivity_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and cleared by unbind; null means the bindings have already been
   * released.
   */
  private StaManagerActivity target;

  public StaManagerActivity_ViewBinding(StaManagerActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws an IllegalStateException naming the field when the id is
    // missing from the layout, so a renamed id fails here at bind time.
    target.staManNavigation = Utils.findRequiredViewAsType(source, R.id.staManNavigation, "field 'staManNavigation'", BottomNavigationView.class);
    target.lytMe = Utils.findRequiredViewAsType(source, R.id.lytMe, "field 'lytMe'", RelativeLayout.class);
    target.lytFriend = Utils.findRequiredViewAsType(source, R.id.lytFriend, "field 'lytFriend'", RelativeLayout.class);
    target.lytSettings = Utils.findRequiredViewAsType(source, R.id.lytSettings, "field 'lytSettings'", ScrollView.class);
    target.lstMySta = Utils.findRequiredViewAsType(source, R.id.lstMySta, "field 'lstMySta'", ListView.class);
    target.lytNoStatusMe = Utils.findRequiredViewAsType(source, R.id.lytNoStatusMe, "field 'lytNoStatusMe'", RelativeLayout.class);
    target.lytNoStatusFriends = Utils.findRequiredViewAsType(source, R.id.lytNoStatusFriends, "field 'lytNoStatusFriends'", RelativeLayout.class);
    target.lytFriendSta = Utils.findRequiredViewAsType(source, R.id.lytFriendSta, "field 'lytFriendSta'", LinearLayout.class);
    target.btnClearAllSta = Utils.findRequiredViewAsType(source, R.id.btnClearAllSta, "field 'btnClearAllSta'", Button.class);
  }

  @Override
  public void unbind() {
    StaManagerActivity target = this.target;
    // A second unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.staManNavigation = null;
    target.lytMe = null;
    target.lytFriend = null;
    target.lytSettings = null;
    target.lstMySta = null;
    target.lytNoStatusMe = null;
    target.lytNoStatusFriends = null;
    target.lytFriendSta = null;
    target.btnClearAllSta = null;
  }
}
