/*
 * Tilts scrolling pages. A page shifts sideways by 30% of its width per page of offset, rises by
 * 10% of its height on either side, and rotates 10 degrees per page, replacing the base's sideways
 * offset.
 */
package f.industries.fakemessages.WhatsappManager.Sta.transformers;

import android.view.View;

public class TiltTransformer extends BasePageTransformer {
	
	@Override
	protected void transformView(View view, float position) {
		
		view.setPivotY(0);
		view.setTranslationX(view.getWidth() * position * 0.3f);
		view.setTranslationY(position < 0 ? view.getHeight() * position * 0.1f : -view.getHeight() * position * 0.1f);
		view.setRotation(10 * position);
	}
}
