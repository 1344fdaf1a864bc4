/*
 * Glide transformation that rounds the two corners on one side of a picture (radius in dp), so a
 * thumbnail at the edge of a bubble follows the bubble's rounded edge. The margin, in pixels,
 * leaves a transparent border around the picture.
 */
package f.industries.fakemessages.Utils.transformations;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.support.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

public class CornerTransformation extends BitmapTransformation {
    private static final String ID = "f.industries.fakemessages.Utils.transformations.CornerTransformation";

    public enum Side {
        LEFT,
        RIGHT
    }

    /**
     * Stored in pixels: the dp value given to the constructor times the display density. For
     * example, 8dp at density 2 is 16px.
     */
    private final int radius;
    private final int margin;
    private final Side side;

    public CornerTransformation(Context context, int radius, int margin, Side side) {
        super();
        this.radius = Math.round(radius * context.getResources().getDisplayMetrics().density);
        this.margin = margin;
        this.side = side;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        // outWidth and outHeight are not used; the result keeps the source bitmap's own size.
        int width = toTransform.getWidth();
        int height = toTransform.getHeight();

        Bitmap result = pool.get(width, height, Bitmap.Config.ARGB_8888);
        result.setHasAlpha(true);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setShader(new BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

        Canvas canvas = new Canvas(result);
        // The margin is cut from each side. For example, a 200x100 picture with margin 4 is drawn
        // from 4 to 196 across and 4 to 96 down, leaving a 4px transparent frame.
        RectF rect = new RectF(margin, margin, width - margin, height - margin);
        canvas.drawRoundRect(rect, radius, radius, paint);
        // Squares off the corners of the other side again.
        if (side == Side.RIGHT) {
            // For RIGHT the rounded corners are on the right, so a strip one radius wide on the
            // left is painted square; with radius 16 that strip runs from 4 to 20. Math.min keeps
            // the strip inside rect when the radius is wider than rect.
            canvas.drawRect(rect.left, rect.top, Math.min(rect.left + radius, rect.right), rect.bottom, paint);
        } else {
            // The mirror case for LEFT: a strip along the right edge squares the right corners.
            // Math.max keeps it inside rect.
            canvas.drawRect(Math.max(rect.right - radius, rect.left), rect.top, rect.right, rect.bottom, paint);
        }
        // Detaches the bitmap from the canvas before it is handed back to Glide.
        canvas.setBitmap(null);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CornerTransformation)) {
            return false;
        }
        CornerTransformation other = (CornerTransformation) o;
        // Comparing all three fields keeps transformations with different geometry from sharing a
        // cached bitmap.
        return other.radius == radius && other.margin == margin && other.side == side;
    }

    @Override
    public int hashCode() {
        return ID.hashCode() + radius * 10000 + margin * 100 + side.ordinal();
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // Radius, margin and side are joined to the ID in the disk-cache key, matching what equals
        // compares.
        messageDigest.update((ID + radius + margin + side).getBytes(CHARSET));
    }
}
