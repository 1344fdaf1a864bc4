/*
 * Lets the user choose a name and an icon, then installs a home-screen shortcut that opens
 * MainActivity with "fake_mode" set and the chosen name. Pressing the add button shows an
 * interstitial ad if one is loaded and installs the shortcut after the ad closes; otherwise it
 * installs the shortcut at once. On creation, the activity also compares the default home app with
 * launcherBlacklist, and on a match it shows a warning whose only button closes the screen. After
 * the shortcut broadcast, a confirmation dialog sends the user to the home screen and finishes the
 * activity.
 */
package f.industries.fakemessages.Widget;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

import f.industries.fakemessages.MainActivity;
import f.industries.fakemessages.Utils.AppUtils;
import f.industries.fakewhats.R;

import java.util.ArrayList;
import java.util.Arrays;

public class IconWidgetConfigureActivity extends AppCompatActivity {

    EditText nameInput;
    GridView iconGrid;
    IconWidgetAdapter iconAdapter;

    private InterstitialAd interstitialAd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.icon_widget_configure);

        // getSupportActionBar may return null; the resulting exception is swallowed, and the
        // screen opens without an up button.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        } catch (Exception ignored) {}

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

        // Closing the ad first starts loading the next one and then adds the shortcut, so the
        // shortcut is created only after the ad is dismissed.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                loadAd();
                addShortcut();
            }
        });
        loadAd();

        nameInput = findViewById(R.id.appwidget_text);

        findViewById(R.id.add_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(interstitialAd.isLoaded()) {
                    interstitialAd.show();
                } else {
                    addShortcut();
                }
            }
        });

        // The list is built from ICON_IDS in its original order, so a grid position is also a
        // valid index into ICON_IDS, which addShortcut relies on.
        ArrayList<Integer> icons = new ArrayList<>(Arrays.asList(AppUtils.ICON_IDS));
        iconGrid = findViewById(R.id.lstIcons);
        iconAdapter = new IconWidgetAdapter(this, icons);
        iconGrid.setAdapter(iconAdapter);
        iconGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The selection lives only in the adapter; the notify call redraws the grid so the
                // highlight moves to the tapped icon.
                iconAdapter.selectedIndex = position;
                iconAdapter.notifyDataSetChanged();
            }
        });

        checkLauncher();
    }

    /**
     * Reads the name and selected icon at call time, so an empty name is passed through unchanged.
     */
    private void addShortcut() {
        String name = nameInput.getText().toString();
        int iconIndex = iconAdapter.selectedIndex;

        Intent shortcutIntent = new Intent(this, MainActivity.class);
        shortcutIntent.putExtra("fake_mode", true);
        shortcutIntent.putExtra("fake_name", name);
        // CLEAR_TOP removes any activities above an existing MainActivity in its task, so the
        // shortcut always lands on MainActivity.
        shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);

        Intent.ShortcutIconResource icon =
                Intent.ShortcutIconResource.fromContext(this, AppUtils.ICON_IDS[iconIndex]);

        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
        // The "duplicate" extra asks the launcher to add the shortcut even if one with the same
        // name already exists.
        intent.putExtra("duplicate", true);

        // The launcher decides whether to handle this install broadcast; the confirmation dialog
        // below is shown whatever the outcome.
        intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

        sendBroadcast(intent);

        new com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog.Builder(this)
            .setIcon(R.drawable.icona_launcher)
            .setHeaderColor(R.color.md_green_200)
            .setTitle(getResources().getString(R.string.info))
            .setDescription(getResources().getString(R.string.icon_added_to_homescreen))
            .setCancelable(false)
            .setPositiveText("Ok!")
            .onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    // Launching the HOME category takes the user to the home screen where the new
                    // icon is placed, and finish then closes this screen.
                    Intent intent = new Intent("android.intent.action.MAIN");
                    intent.addCategory("android.intent.category.HOME");
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            })
            .build().show();
    }

    private void loadAd() {
        interstitialAd.loadAd(AppUtils.buildAdRequest());
    }

    // Launchers on which adding the shortcut is reported as unsupported
    private static String[] launcherBlacklist = {"com.huawei.launcher"};

    /**
     * Resolves the default activity for the HOME intent. Any failure on the way, such as no
     * resolved activity, is swallowed, and the launcher is then treated as supported.
     */
    private void checkLauncher() {
        boolean launcherSupported = true;
        try {
            PackageManager pm = getPackageManager();
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            ResolveInfo resolveInfo = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            String packageName = resolveInfo.activityInfo.packageName;

            for(int i = 0; i < launcherBlacklist.length; i++) {
                if(packageName.equals(launcherBlacklist[i])) {
                    launcherSupported = false;
                    break;
                }
            }
        } catch (Exception ignored) {}

        if(!launcherSupported) {
            // The warning cannot be cancelled, so its only button is the way out, and that button
            // also closes the activity.
            new com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog.Builder(this)
                .setIcon(R.drawable.warning_icon)
                .setHeaderColor(R.color.warning_color)
                .setTitle(getResources().getString(R.string.warning))
                .setDescription(getResources().getString(R.string.launcher_not_supported))
                .setCancelable(false)
                .setPositive("Ok!", new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            dialog.dismiss();
                            finish();
                        }
                })
                .build().show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The up arrow simply finishes this screen rather than navigating to a parent
            // activity.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
