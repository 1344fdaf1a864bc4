/*
 * Binds the two views of ScheduleMainActivity from a root view and clears them on unbind.
 * findRequiredViewAsType fails if either id is missing or has the wrong type.
 */
package f.industries.fakemessages.Schedule;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import f.industries.fakewhats.R;

public class ScheduleMainActivity_ViewBinding implements Unbinder {
  private ScheduleMainActivity target;

  public ScheduleMainActivity_ViewBinding(ScheduleMainActivity target, View source) {
    this.target = target;

    target.txtNoScheduledEvents = Utils.findRequiredViewAsType(source, R.id.txtNoScheduledEvents, "field 'txtNoScheduledEvents'", TextView.class);
    target.lstScheduledEvents = Utils.findRequiredViewAsType(source, R.id.lstScheduledEvents, "field 'lstScheduledEvents'", ListView.class);
  }

  @Override
  public void unbind() {
    ScheduleMainActivity target = this.target;
    // The first unbind nulls target, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.txtNoScheduledEvents = null;
    target.lstScheduledEvents = null;
  }
}
