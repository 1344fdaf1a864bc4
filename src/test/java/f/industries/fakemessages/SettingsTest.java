/*
 * Tests the settings screen against the PREF preferences the rest of the app reads. Switch toggles
 * are saved under the keys ConversazioneActivity declares and shown again when the screen reopens.
 * A fake app name typed in is saved on back and becomes the home title once the result reaches the
 * home. The profile picture is picked, cropped, replaced and removed through InfoTest's helpers,
 * with the old file deleted at each change. Each test starts with the first-run flag cleared.
 */
package f.industries.fakemessages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import f.industries.fakewhats.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen, opened from the home menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

    /**
     * This is the same preferences file the screens read, so the assertions see exactly what the
     * activities saved.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("PREF", Context.MODE_PRIVATE);

    @Before
    public void notFirstRun() {
        prefs.edit().putBoolean("1start2", false).commit();
    }

    private SettingsActivity open() {
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Runs work posted during startup, so the switches already show their stored state when
        // the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return s;
    }

    /** Each switch saves on click under the key it is read back from, and the chat reads the same keys. */
    @Test
    public void switchesSaveAndComeBack() {
        SettingsActivity s = open();
        s.ssEnableAudio.performClick();
        s.ssEnablePhotoEditor.performClick();
        s.switchShowDots.performClick();
        // Each read defaults to true, so false proves the click stored a value rather than the key
        // being absent.
        assertFalse(prefs.getBoolean(ConversazioneActivity.KEY_ENABLE_AUDIO, true));
        assertFalse(prefs.getBoolean(ConversazioneActivity.KEY_ENABLE_PHOTO_EDITOR, true));
        assertFalse(prefs.getBoolean(ConversazioneActivity.PREF_DOTS_CONV_MENU, true));

        // A second instance starts from the saved values, so unchecked switches show the state was
        // read back and not kept in memory.
        SettingsActivity again = open();
        assertFalse(again.ssEnableAudio.isChecked());
        assertFalse(again.ssEnablePhotoEditor.isChecked());
        assertFalse(again.switchShowDots.isChecked());
        again.ssEnableAudio.performClick();
        // Here the default is false, so true shows the second click saved the switched-back value.
        assertTrue(prefs.getBoolean(ConversazioneActivity.KEY_ENABLE_AUDIO, false));
    }

    /** The name is saved on back, and the home shows it as its title when the screen returns. */
    @Test
    public void fakeAppNameBecomesTheHomeTitle() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(home).clickMenuItem(R.id.actionSettings);
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, started.intent).setup().get();

        ((EditText) s.findViewById(R.id.txtFakeAppName)).setText("Notes");
        // Going back is what saves the typed name under fkappname.
        s.onBackPressed();
        assertEquals("Notes", prefs.getString("fkappname", ""));

        // The settings result is handed to the home by hand, and the home refreshes its action-bar
        // title from it.
        shadowOf(home).receiveResult(started.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        assertEquals("Notes", home.getSupportActionBar().getTitle().toString());
    }

    /** First pick asks for storage; a second pick replaces the picture and deletes the old file; remove clears it. */
    @Test
    public void profilePhotoIsCroppedReplacedAndRemoved() throws Exception {
        SettingsActivity s = open();
        s.btnEditProfileImage.performClick();
        // The first click asks for storage access; the helper grants that request, after which the
        // pick goes ahead.
        InfoTest.grantStorage(s, 8);
        InfoTest.pickAndCrop(s, InfoTest.redSquare("first.png"));
        File first = new File(prefs.getString("PROFILE_IMAGE", ""));
        assertTrue(first.isFile());

        s.btnEditProfileImage.performClick();
        InfoTest.pickAndCrop(s, InfoTest.redSquare("second.png"));
        File second = new File(prefs.getString("PROFILE_IMAGE", ""));
        assertNotEquals(first, second);
        assertTrue(second.isFile());
        // Replacing the picture deletes the earlier file, so only one profile image stays on disk.
        assertFalse(first.exists());

        s.btnRemoveProfileImage.performClick();
        // The default x tells a stored empty string apart from a missing key, showing that remove
        // wrote the key instead of leaving it unset.
        assertEquals("", prefs.getString("PROFILE_IMAGE", "x"));
        assertFalse(second.exists());
    }
}
