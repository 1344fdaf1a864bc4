// Stand-in for GifView 1.1 (com.github.Cutta:GifView), not served. Decodes a GIF resource with
// android.graphics.Movie and, once play() is called, draws its frames in a loop. Where Movie cannot
// decode it, the first frame is shown as a still image.
package com.cunoraz.gifview.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

public class GifView extends View {

    private Movie movie;
    private Bitmap still;
    private boolean playing;
    private long playStart;

    public GifView(Context context) {
        this(context, null);
    }

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Movie cannot draw on a hardware canvas.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public void setGifResource(int resId) {
        InputStream in = getResources().openRawResource(resId);
        try {
            movie = Movie.decodeStream(in);
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
        still = movie == null ? BitmapFactory.decodeResource(getResources(), resId) : null;
        requestLayout();
        invalidate();
    }

    public void play() {
        playing = true;
        playStart = SystemClock.uptimeMillis();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (movie == null && still == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int width = movie != null ? movie.width() : still.getWidth();
        int height = movie != null ? movie.height() : still.getHeight();
        setMeasuredDimension(
                resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (movie == null) {
            if (still != null) {
                canvas.drawBitmap(still, getPaddingLeft(), getPaddingTop(), null);
            }
            return;
        }
        int duration = movie.duration();
        movie.setTime(playing && duration > 0 ? (int) ((SystemClock.uptimeMillis() - playStart) % duration) : 0);
        movie.draw(canvas, getPaddingLeft(), getPaddingTop());
        if (playing) {
            postInvalidateOnAnimation();
        }
    }
}
