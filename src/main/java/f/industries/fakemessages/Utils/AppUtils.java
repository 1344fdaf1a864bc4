/*
 * Static helpers used across the app. They cover an ad request, timestamped file names, private
 * storage folders for images and audio, media file deletion, an error dialog that offers feedback,
 * and memory-saving bitmap decoding. The methods keep no state between calls, and each can be used
 * on its own.
 */
package f.industries.fakemessages.Utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.AdRequest;

import f.industries.fakemessages.WhatsappManager.Message.MessageType;
import f.industries.fakewhats.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class AppUtils {
    public static final Integer[] ICON_IDS = {
            R.drawable.ico3,
            R.drawable.ico2,
            R.drawable.ico1
    };

    /** Build a new instance of AdRequest **/
    public static AdRequest buildAdRequest() {
        return new AdRequest.Builder()
                .addTestDevice("C7663277A4F7FB804340737D780A1A50")
                .addTestDevice("CFFDE06021EBAD330009A3BB50A668A1")
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .addTestDevice("E08AA111FB7D79219215382A2FB76C9D")
                .build();
    }

    /** Create unique string to use as name when saving files **/
    public static String generateFileName () {
        // The pattern gives day, month, two-digit year, then hours on a 12-hour clock without
        // AM/PM, minutes, seconds and milliseconds. A random int from 0 to 99 follows after a dot,
        // so two calls in the same millisecond get the same name one time in a hundred.
        String time = new SimpleDateFormat("ddMMyy-hhmmss.SSS").format(new Date());
        int randomPositiveInt = new Random().nextInt(100);
        return String.format("%s.%s", time, randomPositiveInt);
    }

    /** Return the internal storage directory used from the app to save images **/
    public static File getImagesDir(Context context) {
        // The folder lives under the app's private files directory; the mkdirs result is ignored,
        // so the returned File may not exist if creation failed.
        File imagesDir = new File(context.getFilesDir(), "images");
        if (!imagesDir.exists()) {
            imagesDir.mkdirs();
        }
        return imagesDir;
    }

    /** Return the internal storage directory used from the app to save audio **/
    public static File getAudioDir(Context context) {
        // Same rule as getImagesDir, for an audio folder.
        File audioDir = new File(context.getFilesDir(), "audio");
        if (!audioDir.exists()) {
            audioDir.mkdirs();
        }
        return audioDir;
    }

    /** Delete the media file if any **/
    public static void deleteMediaFile(String fileName, MessageType type) {
        try {
            // A null type counts as deletable, while other types such as VIDEO keep their files; a
            // null or empty name does nothing.
            if (fileName != null && !fileName.isEmpty() &&
                    (type == null || type == MessageType.IMAGE || type == MessageType.AUDIO || type == MessageType.GIF)) {
                File mediaFile = new File(fileName);
                if (mediaFile.exists()) {
                    mediaFile.delete();
                    Log.d("INFO", "Deleted file: " + fileName);
                }
            }
        } catch (Exception e) {
            // Any failure is logged and swallowed, so callers never see an exception.
            Log.d("INFO", "Can't delete file: " + fileName);
        }
    }

    /** Show alert dialog with error and option to send feedback **/
    public static void showErrorDialog(final Context context) {
        new com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog.Builder(context)
                .setIcon(R.drawable.warning_icon)
                .setHeaderColor(R.color.warning_color)
                .setTitle(context.getResources().getString(R.string.warning))
                .setDescription(context.getResources().getString(R.string.generic_error_dialog))
                .setCancelable(false)
                .setPositive("Ok!", new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction action) {
                        // The dialog closes first, then a send intent with a fixed subject and
                        // starter text is offered through a chooser so the user picks the app.
                        dialog.dismiss();
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("plain/text");
                        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
                        intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback");
                        intent.putExtra(Intent.EXTRA_TEXT, "This is what happened: ");
                        context.startActivity(Intent.createChooser(intent, "Feedback"));
                    }
                })
                .setNegative(context.getResources().getString(android.R.string.no), new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction action) {
                        // The second button only closes the dialog.
                        dialog.dismiss();
                    }
                })
                .build().show();
    }

    public static Bitmap decodeSampledBitmap(File file, int reqWidth, int reqHeight) {
        Bitmap bitmap = null;

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the image size into options, without allocating pixels.
            options.inJustDecodeBounds = true;
            try (FileInputStream in = new FileInputStream(file)) {
                BitmapFactory.decodeStream(in, null, options);
            }

            final int width = options.outWidth;
            final int height = options.outHeight;
            int inSampleSize = 1;

            // Doubles the factor while halving once more still meets both requested sizes.
            // Example: a 4000x3000 file with a 1000x750 request goes from 1 to 2 to 4 and then
            // stops, since 4000/4/2 = 500 < 1000, so the bitmap decodes at 1000x750.
            while ((width / inSampleSize) / 2 >= reqWidth && (height / inSampleSize) / 2 >= reqHeight) {
                inSampleSize *= 2;
            }

            // Fresh options leave inJustDecodeBounds false, so this pass decodes real pixels.
            options = new BitmapFactory.Options();
            options.inSampleSize = inSampleSize;
            try (FileInputStream in = new FileInputStream(file)) {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            }

        } catch (IOException e) {
        }

        // Null when the file cannot be opened, and also when BitmapFactory cannot decode it.
        return bitmap;
    }
}
