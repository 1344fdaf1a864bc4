// Stand-in for CircleProgressView 1.3 (at.grabner:circleprogress), not served. A ring split into
// blockCount segments; the part for value out of maxValue is drawn in the bar colour, the rest in a
// light grey. spin()/stopSpinning() are not offered (the app rotates the view with an animation).
package at.grabner.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressView extends View {

    private static final int BAR_COLOR = Color.rgb(0x2E, 0xB8, 0x8A);
    private static final int RIM_COLOR = Color.rgb(0xCC, 0xCC, 0xCC);
    /** Gap between two blocks, in degrees. */
    private static final float BLOCK_GAP = 8f;

    private float maxValue = 100f;
    private float value;
    private int blockCount = 1;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.5f * context.getResources().getDisplayMetrics().density);
    }

    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
        invalidate();
    }

    public void setValue(float value) {
        this.value = value;
        invalidate();
    }

    public void setBlockCount(int blockCount) {
        this.blockCount = blockCount;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = paint.getStrokeWidth() / 2f;
        bounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        float done = maxValue > 0 ? 360f * Math.max(0f, Math.min(value, maxValue)) / maxValue : 0f;
        int blocks = Math.max(1, blockCount);
        float gap = blocks > 1 ? BLOCK_GAP : 0f;
        float sweep = 360f / blocks;
        for (int i = 0; i < blocks; i++) {
            float start = i * sweep + gap / 2f;
            float end = (i + 1) * sweep - gap / 2f;
            // The done part of this block, then the rest of it.
            float split = Math.max(start, Math.min(end, done));
            paint.setColor(BAR_COLOR);
            if (split > start) {
                canvas.drawArc(bounds, start - 90f, split - start, false, paint);
            }
            paint.setColor(RIM_COLOR);
            if (end > split) {
                canvas.drawArc(bounds, split - 90f, end - split, false, paint);
            }
        }
    }
}
