// Stand-in for Android-Image-Cropper 2.7 (com.theartofdev.edmodo:android-image-cropper), not served.
// Has no crop window: it crops the largest centred part of the image with the requested aspect ratio
// (the whole image when none is asked), masks it to an oval for CropShape.OVAL, writes it into the
// cache dir and returns that file's Uri with RESULT_OK, or the error with result code 204.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    private static final int MAX_SIDE = 2048;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Crops and finishes at once without showing anything, unlike Android-Image-Cropper, whose
        // activity shows a crop window that the user adjusts and confirms.
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        try {
            Uri cropped = crop(getIntent());
            result.putExtra(CropImage.EXTRA_RESULT_URI, cropped);
            setResult(RESULT_OK, result);
        } catch (Exception e) {
            result.putExtra(CropImage.EXTRA_RESULT_ERROR, e);
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, result);
        }
        finish();
    }

    private Uri crop(Intent options) throws IOException {
        Uri source = options.getParcelableExtra(CropImage.EXTRA_SOURCE);
        if (source == null) {
            throw new IOException("No image to crop");
        }
        Bitmap bitmap = decode(source);

        int x = 0, y = 0, width = bitmap.getWidth(), height = bitmap.getHeight();
        int aspectX = options.getIntExtra(CropImage.EXTRA_ASPECT_X, 0);
        int aspectY = options.getIntExtra(CropImage.EXTRA_ASPECT_Y, 0);
        if (aspectX > 0 && aspectY > 0 && options.getBooleanExtra(CropImage.EXTRA_FIX_ASPECT, true)) {
            if ((long) width * aspectY > (long) height * aspectX) {
                width = (int) ((long) height * aspectX / aspectY);
                x = (bitmap.getWidth() - width) / 2;
            } else {
                height = (int) ((long) width * aspectY / aspectX);
                y = (bitmap.getHeight() - height) / 2;
            }
        }
        Bitmap cropped = Bitmap.createBitmap(bitmap, x, y, Math.max(1, width), Math.max(1, height));

        boolean oval = CropImageView.CropShape.OVAL.name().equals(options.getStringExtra(CropImage.EXTRA_SHAPE));
        // This stub masks the result to an oval and saves it as PNG, unlike Android-Image-Cropper,
        // where the oval shape only shapes the crop window and the returned image stays
        // rectangular.
        if (oval) {
            Bitmap masked = Bitmap.createBitmap(cropped.getWidth(), cropped.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(masked);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            canvas.drawOval(new RectF(0, 0, masked.getWidth(), masked.getHeight()), paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(cropped, 0, 0, paint);
            cropped = masked;
        }

        File file = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + (oval ? ".png" : ".jpg"));
        OutputStream out = new FileOutputStream(file);
        try {
            cropped.compress(oval ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
        return Uri.fromFile(file);
    }

    /** Decodes the image, halving its size until no side is longer than MAX_SIDE. */
    private Bitmap decode(Uri source) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        InputStream in = getContentResolver().openInputStream(source);
        try {
            BitmapFactory.decodeStream(in, null, bounds);
        } finally {
            in.close();
        }
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / decode.inSampleSize > MAX_SIDE) {
            decode.inSampleSize *= 2;
        }
        in = getContentResolver().openInputStream(source);
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, decode);
            if (bitmap == null) {
                throw new IOException("Not an image: " + source);
            }
            return bitmap;
        } finally {
            in.close();
        }
    }
}
