/*
 * An emoji input whose text shrinks to fit the view: it starts at the size set in the layout and,
 * whenever the text, the view's size or the typeface changes, takes the largest size, down to
 * 12sp, at which all the lines fit its height.
 */
package f.industries.fakemessages.Utils;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.vanniktech.emoji.EmojiEditText;

public class AutoResizeEmojiEditText extends EmojiEditText {
    private float maxTextSize;
    private float minTextSize;
    private float emojiScale;

    public AutoResizeEmojiEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxTextSize = getTextSize();
        // Emoji keep the proportion to the text they had at the start.
        emojiScale = getEmojiSize() / maxTextSize;
        minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        maxTextSize = getTextSize();
        fitText();
    }

    @Override
    public void setTypeface(Typeface tf) {
        super.setTypeface(tf);
        fitText();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        // The emoji images are sized in super, after the text size is settled here.
        fitText();
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            fitText();
        }
    }

    private void fitText() {
        int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int height = getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
        // Nothing to fit while the constructor runs or before the first layout.
        if (maxTextSize == 0 || width <= 0 || height <= 0) {
            return;
        }

        TextPaint paint = new TextPaint(getPaint());
        float low = minTextSize;
        float high = maxTextSize;
        if (fits(paint, high, width, height)) {
            low = high;
        }
        // Binary search down to half a pixel; low always fits (or is the minimum).
        while (high - low > 0.5f) {
            float mid = (low + high) / 2;
            if (fits(paint, mid, width, height)) {
                low = mid;
            } else {
                high = mid;
            }
        }

        if (low != getTextSize()) {
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, low);
            setEmojiSize((int) (low * emojiScale), false);
        }
    }

    private boolean fits(TextPaint paint, float size, int width, int height) {
        paint.setTextSize(size);
        StaticLayout layout = new StaticLayout(getText(), paint, width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
        return layout.getHeight() <= height;
    }
}
