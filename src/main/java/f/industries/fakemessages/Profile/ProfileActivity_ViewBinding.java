/*
 * Binds ProfileActivity's annotated view fields to the views of its inflated layout and clears
 * them again. The constructor looks each id up under the source view and casts the view to the
 * field's type. Utils.findRequiredViewAsType throws when an id is absent or the view has another
 * type, naming the field in the message. unbind nulls the same 24 fields the constructor set and
 * may run only once.
 */
package f.industries.fakemessages.Profile;

import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.vanniktech.emoji.EmojiTextView;

import f.industries.fakemessages.Group.GroupListView;
import f.industries.fakewhats.R;

public class ProfileActivity_ViewBinding implements Unbinder {
  /**
   * Held until unbind; null marks the bindings as cleared.
   */
  private ProfileActivity target;

  /**
   * source is the root to search under; for an activity bound with ButterKnife.bind(this) it is
   * the window's decor view.
   */
  public ProfileActivity_ViewBinding(ProfileActivity target, View source) {
    this.target = target;

    // The quoted string is used only in the error message when the view cannot be found or cast.
    target.toolbarHeaderView = Utils.findRequiredViewAsType(source, R.id.toolbar_header_view, "field 'toolbarHeaderView'", HeaderView.class);
    target.floatHeaderView = Utils.findRequiredViewAsType(source, R.id.float_header_view, "field 'floatHeaderView'", HeaderView.class);
    target.appBarLayout = Utils.findRequiredViewAsType(source, R.id.appbarProfilo, "field 'appBarLayout'", AppBarLayout.class);
    target.collapsingToolbar = Utils.findRequiredViewAsType(source, R.id.collapsing_toolbar, "field 'collapsingToolbar'", CollapsingToolbarLayout.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbarProfilo, "field 'toolbar'", Toolbar.class);
    target.imgProfilo = Utils.findRequiredViewAsType(source, R.id.imageProfilo, "field 'imgProfilo'", ImageView.class);
    target.cardStato = Utils.findRequiredViewAsType(source, R.id.cardStato, "field 'cardStato'", LinearLayout.class);
    target.txtStatoData = Utils.findRequiredViewAsType(source, R.id.statoData, "field 'txtStatoData'", TextView.class);
    // Cast to EmojiTextView to match the field; a plain TextView under this id would make binding
    // fail.
    target.txtStatoTesto = Utils.findRequiredViewAsType(source, R.id.statoTesto, "field 'txtStatoTesto'", EmojiTextView.class);
    target.cardMedia = Utils.findRequiredViewAsType(source, R.id.cardMedia, "field 'cardMedia'", LinearLayout.class);
    target.txtMediaCount = Utils.findRequiredViewAsType(source, R.id.txtMediaCount, "field 'txtMediaCount'", TextView.class);
    target.lstMedia = Utils.findRequiredViewAsType(source, R.id.lstMedia, "field 'lstMedia'", LinearLayout.class);
    target.cellInfo = Utils.findRequiredViewAsType(source, R.id.cellInfo, "field 'cellInfo'", LinearLayout.class);
    target.txtNumero = Utils.findRequiredViewAsType(source, R.id.txtNumero, "field 'txtNumero'", TextView.class);
    target.txtTipoNumero = Utils.findRequiredViewAsType(source, R.id.txtTipoNumero, "field 'txtTipoNumero'", TextView.class);
    target.lytMyAbout = Utils.findRequiredViewAsType(source, R.id.lytMyAbout, "field 'lytMyAbout'", RelativeLayout.class);
    target.cardGroup = Utils.findRequiredViewAsType(source, R.id.cardGroup, "field 'cardGroup'", LinearLayout.class);
    target.cardExitGroup = Utils.findRequiredViewAsType(source, R.id.cardExitGroup, "field 'cardExitGroup'", LinearLayout.class);
    target.cardReportSpam = Utils.findRequiredViewAsType(source, R.id.cardReportSpam, "field 'cardReportSpam'", LinearLayout.class);
    target.imgConvFoto = Utils.findRequiredViewAsType(source, R.id.imgConvFoto, "field 'imgConvFoto'", ImageView.class);
    target.txtConvAbout = Utils.findRequiredViewAsType(source, R.id.txtConvAbout, "field 'txtConvAbout'", EmojiTextView.class);
    // GroupListView is the project's own view type, so the layout must declare that class under
    // this id.
    target.lstGroupUsers = Utils.findRequiredViewAsType(source, R.id.lstGroupUsers, "field 'lstGroupUsers'", GroupListView.class);
    target.txtGroupSize = Utils.findRequiredViewAsType(source, R.id.txtGroupSize, "field 'txtGroupSize'", TextView.class);
    target.txtAdmin = Utils.findRequiredViewAsType(source, R.id.txtAdmin, "field 'txtAdmin'", TextView.class);
  }

  @Override
  public void unbind() {
    ProfileActivity target = this.target;
    // A second call fails fast instead of silently nulling fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields are nulled, so a later call sees the bindings as gone.
    this.target = null;

    // Dropping each reference stops the activity from holding these views through its fields.
    target.toolbarHeaderView = null;
    target.floatHeaderView = null;
    target.appBarLayout = null;
    target.collapsingToolbar = null;
    target.toolbar = null;
    target.imgProfilo = null;
    target.cardStato = null;
    target.txtStatoData = null;
    target.txtStatoTesto = null;
    target.cardMedia = null;
    target.txtMediaCount = null;
    target.lstMedia = null;
    target.cellInfo = null;
    target.txtNumero = null;
    target.txtTipoNumero = null;
    target.lytMyAbout = null;
    target.cardGroup = null;
    target.cardExitGroup = null;
    target.cardReportSpam = null;
    target.imgConvFoto = null;
    target.txtConvAbout = null;
    target.lstGroupUsers = null;
    target.txtGroupSize = null;
    target.txtAdmin = null;
  }
}
