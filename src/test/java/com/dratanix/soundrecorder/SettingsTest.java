/*
 * Drives the settings screen as a user would: launch MainActivity, click its settings menu item,
 * and build SettingsActivity from the intent that click started. Preference rows are clicked by
 * list position after a manual layout. Night mode is checked by destroying both activities,
 * launching MainActivity again and reading uiMode from its fresh configuration. The last test
 * presses back and Up on SettingsActivity and RecordingsActivity.
 */
package com.dratanix.soundrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dratanix.soundrecorder.activities.MainActivity;
import com.dratanix.soundrecorder.activities.RecordingsActivity;
import com.dratanix.soundrecorder.activities.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The settings screen, opened from MainActivity's menu, and leaving the screens that load ads. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> main;

    @Before
    public void newProcess() {
        AppHost.newProcess();
    }

    /** The user starts the app and opens the settings from the menu. */
    private ActivityController<SettingsActivity> openSettings() throws Exception {
        // Kept in the field so nightModeAfterRestart can tear down this same MainActivity.
        main = AppHost.launchMain();
        shadowOf(main.get()).clickMenuItem(R.id.action_settings);
        // Robolectric records the started intent instead of starting it, so SettingsActivity is
        // built by hand from exactly this intent.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup();
    }

    /** The user leaves settings and the app, then starts the app again. */
    private boolean nightModeAfterRestart(ActivityController<SettingsActivity> settings) throws Exception {
        // Settings closes before the main screen, the order of leaving the app, and only then does
        // a new launch happen.
        settings.pause().stop().destroy();
        main.pause().stop().destroy();
        main = AppHost.launchMain();
        int uiMode = main.get().getResources().getConfiguration().uiMode;
        return (uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Positions follow the preference list: the tests treat row 0 as night mode, row 1 as high
     * quality and row 2 as the deleted-recordings entry. The layout height must reach the clicked
     * row, or its holder is null.
     */
    private static void clickRow(SettingsActivity settings, int position) {
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings_content);
        RecyclerView list = fragment.getListView();
        list.measure(0, 0);
        list.layout(0, 0, 320, 1000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void switchesStoreTheirValuesAndNightModeTakesEffectOnTheNextStart() throws Exception {
        ActivityController<SettingsActivity> settings = openSettings();
        ActionBar bar = settings.get().getSupportActionBar();
        assertEquals("Settings", bar.getTitle());
        assertNotEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

        // Each of these first clicks turns its switch on, so both switches start off in a fresh
        // process.
        clickRow(settings.get(), 0);
        clickRow(settings.get(), 1);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(app.getString(R.string.pref_key_high_quality), false));
        assertTrue(nightModeAfterRestart(settings));

        // The second round clicks only row 0, so night mode is off again after the next start.
        settings = openSettings();
        clickRow(settings.get(), 0);
        assertFalse(nightModeAfterRestart(settings));
    }

    @Test
    public void deletedRecordingsEntryOpensTheDeletedView() throws Exception {
        SettingsActivity settings = openSettings().get();
        clickRow(settings, 2);
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(RecordingsActivity.class.getName(), intent.getComponent().getClassName());
        // This is the same extra that RecordingsListTest sets to true to open the deleted view.
        assertTrue(intent.getBooleanExtra("isSettingsActivity", false));
    }

    @Test
    public void backAndUpLeaveTheScreensThatLoadAds() {
        // Back and Up each get a fresh activity, because a finishing activity cannot be reused for
        // the second check.
        for (Class<? extends AppCompatActivity> screen : java.util.List.of(SettingsActivity.class, RecordingsActivity.class)) {
            Activity backed = Robolectric.buildActivity(screen).setup().get();
            backed.onBackPressed();
            assertTrue(backed.isFinishing());

            Activity upped = Robolectric.buildActivity(screen).setup().get();
            // android.R.id.home is the menu item id of the toolbar's Up button.
            shadowOf(upped).clickMenuItem(android.R.id.home);
            assertTrue(upped.isFinishing());
        }
    }
}
