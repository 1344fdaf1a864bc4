/*
 * Binds StaFriendEditActivity's three layout fields: the constructor finds each required view in
 * source by id and casts it to the field's type, and unbind clears them again.
 */
package f.industries.fakemessages.WhatsappManager.Sta.Manager;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import f.industries.fakewhats.R;

public class StaFriendEditActivity_ViewBinding implements Unbinder {
    private StaFriendEditActivity target;

    public StaFriendEditActivity_ViewBinding(StaFriendEditActivity target, View source) {
        this.target = target;

        // These views are required, so a view missing from the layout makes binding fail here,
        // with the field name in the message.
        target.lytFriendSta = Utils.findRequiredViewAsType(source, R.id.lytFriendSta, "field 'lytFriendSta'", LinearLayout.class);
        target.lstFriendSta = Utils.findRequiredViewAsType(source, R.id.lstFriendSta, "field 'lstFriendSta'", ListView.class);
        target.lytNoSta = Utils.findRequiredViewAsType(source, R.id.lytNoSta, "field 'lytNoSta'", RelativeLayout.class);
    }

    @Override
    public void unbind() {
        StaFriendEditActivity target = this.target;
        // A second unbind throws, because target is cleared on the first call.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.lytFriendSta = null;
        target.lstFriendSta = null;
        target.lytNoSta = null;
    }
}
