/*
 * Composer for a text status: the user types into an emoji-capable field over a colored
 * background, cycles through fonts and background colors, and sends. Sending captures the whole
 * root view as an image file, returns its path to the caller under "txtStatus" with RESULT_OK (or
 * RESULT_CANCELED when no image was written), and finishes.
 */
package f.industries.fakemessages.WhatsappManager.Sta.Manager;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.vanniktech.emoji.EmojiPopup;

import f.industries.fakemessages.Utils.AppUtils;
import f.industries.fakemessages.Utils.AutoResizeEmojiEditText;
import f.industries.fakemessages.Utils.ThemeHelper;
import f.industries.fakemessages.Utils.PhotoEditor.sdk.StoragePermission;
import f.industries.fakewhats.R;

import java.io.File;
import java.io.FileOutputStream;

public class TxtStaActivity extends AppCompatActivity {


    @BindView(R.id.rootView)
    RelativeLayout rootView;
    @BindView(R.id.txtNewSta)
    AutoResizeEmojiEditText txtNewSta;
    @BindView(R.id.btnChangeFontType)
    ImageView btnChangeFontType;
    @BindView(R.id.btnSendSta)
    ImageView btnSendSta;
    @BindView(R.id.lytOptions)
    LinearLayout lytOptions;
    /**
     * Font assets under fonts/ that changeFontType steps through; onCreate starts at index 3.
     */
    public static final String[] fontFiles = {
            "Norican-Regular.ttf",
            "Oswald-Heavy.ttf",
            "Roboto-Light.ttf",
            "Roboto-Medium.ttf",
            "RobotoMono-Regular.ttf"
    };
    @BindView(R.id.btnToggleEmoji)
    ImageView btnToggleEmoji;

    private int[] bgColors;
    private int fontIndex = 0;
    private int bgColorIndex = 0;
    EmojiPopup emojiPopup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sta_txt_create);

        ThemeHelper.applyTheme(this);

        ButterKnife.bind(this);

        emojiPopup = EmojiPopup.Builder.fromRootView(rootView)
                .build(txtNewSta);

        btnToggleEmoji.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                emojiPopup.toggle();

                if (emojiPopup.isShowing()) {

                    btnToggleEmoji.setImageDrawable(ContextCompat.getDrawable(TxtStaActivity.this, R.drawable.keyboard));

                } else {
                    btnToggleEmoji.setImageDrawable(ContextCompat.getDrawable(TxtStaActivity.this, R.drawable.smiley));
                }
            }
        });

        bgColorIndex = 0;
        // Colors come from an integer array resource; the first one is applied at start, and
        // changeBgColor cycles through the rest.
        bgColors = getResources().getIntArray(R.array.colori_gruppi_utenti);

        rootView.setBackgroundColor(bgColors[bgColorIndex]);
        fontIndex = 3;
        txtNewSta.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/" + fontFiles[fontIndex]));

    }

    @OnClick(R.id.btnChangeFontType)
    public void changeFontType() {
        // Wraps around: from the last of the five fonts, index 4, the next tap goes back to 0.
        fontIndex++;
        if (fontIndex >= fontFiles.length) {
            fontIndex = 0;
        }
        txtNewSta.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/" + fontFiles[fontIndex]));
    }

    @OnClick(R.id.btnChangeBgColor)
    public void changeBgColor() {
        // Same wrap-around as the font index, bounded by the length of bgColors.
        bgColorIndex++;
        if (bgColorIndex >= bgColors.length) {
            bgColorIndex = 0;
        }
        rootView.setBackgroundColor(bgColors[bgColorIndex]);
    }

    @OnClick(R.id.btnSendSta)
    public void sendNewSta() {

        // Empty text sends nothing. Otherwise the controls are disabled at once, so a second tap
        // cannot start another save, and the capture runs 300 ms later on the main thread.
        if (txtNewSta.length() > 0) {

            btnSendSta.setEnabled(false);
            txtNewSta.setEnabled(false);
            lytOptions.setEnabled(false);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent data = new Intent();

                            // The options bar is set to GONE only for the duration of
                            // saveStatusImage and is restored before the activity finishes.
                            lytOptions.setVisibility(View.GONE);

                            String fName = saveStatusImage();
                            data.putExtra("txtStatus", fName);

                            lytOptions.setVisibility(View.VISIBLE);

                            // An empty path means no image was written: the caller adds nothing.
                            setResult(fName.isEmpty() ? RESULT_CANCELED : RESULT_OK, data);
                            finish();
                        }
                    });
                }
            }, 300);

        }
    }

    /**
     * Returns an empty path when storage permission is missing. With permission, the name comes
     * from AppUtils.generateFileName and the image is the root view's drawing cache, compressed as
     * JPEG at quality 90; exceptions while writing are printed, and an empty path is returned.
     */
    public String saveStatusImage() {
        String path = "";

        if (StoragePermission.hasStoragePermission()) {

            File root = AppUtils.getImagesDir(this);
            if (!root.exists()) {
                if (!root.mkdirs()) {}
            }

            try {

                String imageFileName = "img_" + AppUtils.generateFileName() + ".jpg";
                path = root.getPath() + File.separator + imageFileName;
                File imageFile = new File(path);

                try (FileOutputStream foStream = new FileOutputStream(imageFile)) {  // save

                    // With a null rootView nothing is drawn, and the stream is flushed and closed
                    // on an empty file.
                    if (rootView != null) {
                        rootView.setDrawingCacheEnabled(true);
                        Bitmap bitmap = rootView.getDrawingCache();

                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, foStream);
                        // The bitmap is the view's own cache: the view releases it.
                        rootView.setDrawingCacheEnabled(false);

                    }

                    foStream.flush();
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                path = "";
            }

        }

        return path;

    }

}
