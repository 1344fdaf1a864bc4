/*
 * Connects ImageSliderActivity's four @BindView fields to views in the inflated layout, and clears
 * them again on unbind.
 */
package f.industries.fakemessages;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.vanniktech.emoji.EmojiTextView;

import f.industries.fakewhats.R;

public class ImageSliderActivity_ViewBinding implements Unbinder {
  private ImageSliderActivity target;

  /**
   * Each lookup is required: a missing id or a view of another class fails here, not at first use.
   */
  public ImageSliderActivity_ViewBinding(ImageSliderActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbarImageSlider, "field 'toolbar'", Toolbar.class);
    target.pagerImages = Utils.findRequiredViewAsType(source, R.id.imgPager, "field 'pagerImages'", ViewPager.class);
    target.txtNome = Utils.findRequiredViewAsType(source, R.id.txtNome, "field 'txtNome'", EmojiTextView.class);
    target.txtQuando = Utils.findRequiredViewAsType(source, R.id.txtQuando, "field 'txtQuando'", EmojiTextView.class);
  }

  @Override
  public void unbind() {
    ImageSliderActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.pagerImages = null;
    target.txtNome = null;
    target.txtQuando = null;
  }
}
