/*
 * Binds HeaderView's name and lastSeen fields to views found by id in the source view, and clears
 * them on unbind; this is the binding that ButterKnife.bind(this) in HeaderView uses.
 */
package f.industries.fakemessages.Profile;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.vanniktech.emoji.EmojiTextView;

import f.industries.fakewhats.R;

public class HeaderView_ViewBinding implements Unbinder {
    private HeaderView target;

    public HeaderView_ViewBinding(HeaderView target, View source) {
        this.target = target;
        // findRequiredViewAsType throws if the id is absent or the view has the wrong type; the
        // quoted field name is used in that error.
        target.name = Utils.findRequiredViewAsType(source, R.id.nameProfile, "field 'name'", EmojiTextView.class);
        target.lastSeen = Utils.findRequiredViewAsType(source, R.id.lastSeenProfile, "field 'lastSeen'", EmojiTextView.class);
    }

    @Override
    public void unbind() {
        HeaderView target = this.target;
        // unbind may succeed only once: a second call finds target null and throws.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;
        target.name = null;
        target.lastSeen = null;
    }
}
