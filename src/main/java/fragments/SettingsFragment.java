/*
 * Loads the preference screen from R.xml.preferences. It gives the deleted recordings entry an
 * intent that opens RecordingsActivity with isSettingsActivity set to true, so tapping that entry
 * starts the activity.
 */
package fragments;

import android.content.Intent;
import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.dratanix.soundrecorder.R;
import com.dratanix.soundrecorder.activities.RecordingsActivity;

/**
 * The night mode and high quality switches, stored in the default SharedPreferences, and the entry
 * that opens the deleted recordings.
 */
public class SettingsFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);

        Intent deletedRecordings = new Intent(requireContext(), RecordingsActivity.class);
        deletedRecordings.putExtra("isSettingsActivity", true);
        findPreference(getString(R.string.pref_key_deleted_recordings)).setIntent(deletedRecordings);
    }
}
