/*
 * Builds text with an image in it: the characters from start to end are drawn as the drawable,
 * sized to the text, as with the lock in front of the chat's security notice.
 */
package f.industries.fakemessages.Utils;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ImageSpan;

public class SpannableBuilder {

    public static CharSequence withImage(String text, Drawable drawable, TextPaint paint, int start, int end) {
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        // The image stands on the baseline and is as tall as the text above it; its width keeps the
        // drawable's proportions.
        int size = -metrics.ascent;
        int width = drawable.getIntrinsicHeight() > 0
                ? size * drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight() : size;
        drawable.setBounds(0, 0, width, size);

        SpannableString spannable = new SpannableString(text);
        spannable.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }
}
