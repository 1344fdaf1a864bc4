/*
 * Base for ViewPager page effects. transformPage first resets the page to a known state, then lets
 * the subclass apply its own effect in transformView, and then calls applyExtras.
 * applyBaseTransform clears rotation, scale and translation left over from earlier frames. It also
 * cancels the pager's sideways offset unless isFixedPosition says otherwise. When shouldFade is
 * true, pages one full page or more away are hidden.
 */
package f.industries.fakemessages.WhatsappManager.Sta.transformers;

import android.support.v4.view.ViewPager;
import android.view.View;

public abstract class BasePageTransformer implements ViewPager.PageTransformer {
	
	@Override
	public void transformPage(View view, float position) {
		
		applyBaseTransform(view, position);
		transformView(view, position);
		applyExtras(view, position);
	}
	
	protected abstract void transformView(View view, float position);
	
	protected void applyExtras(View view, float position) {
	}
	
	protected boolean shouldFade() {
		return true;
	}
	
	protected boolean isFixedPosition() {
		return false;
	}
	
	protected void applyBaseTransform(View view, float position) {
		
		float width = view.getWidth();
		
		view.setRotationX(0);
		view.setRotationY(0);
		view.setRotation(0);
		view.setScaleX(1);
		view.setScaleY(1);
		view.setPivotX(0);
		view.setPivotY(0);
		view.setTranslationY(0);
		// Translating by -width * position cancels the scroll offset; for example, a 1000px page
		// at position 0.5 gets -500, so it stays over the pager.
		view.setTranslationX(isFixedPosition() ? 0 : -width * position);
		if (shouldFade()) {
			
			// Position -1 or beyond, and 1 or beyond, gives alpha 0; any position strictly between
			// them shows the page fully.
			view.setAlpha(position <= -1f || position >= 1f ? 0 : 1);
			view.setEnabled(false);
		} else {
			view.setEnabled(true);
			view.setAlpha(1);
		}
	}
}
