/*
 * Hosts SettingsFragment under a toolbar with an Up arrow, titled with the settings string. An
 * interstitial ad is requested on creation; its callback stores the ad on success or clears it on
 * failure. Back or Up shows the ad if one is present, then leaves.
 */
package com.dratanix.soundrecorder.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dratanix.soundrecorder.R;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

import fragments.SettingsFragment;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class SettingsActivity extends AppCompatActivity
{
    /**
     * getName gives the fully qualified class name in log lines, unlike the simple names used by
     * the other activities.
     */
    private static final String TAG = SettingsActivity.class.getName();

    private InterstitialAd interstitialAd;

    static String getTag()
    {
        return TAG;
    }

    @Override
    public void onBackPressed()
    {
        // Show the ad when the user presses the back button.
        // Also ads must be loaded asynchronously.
        if (interstitialAd != null) {
            // Shown only after a successful load; otherwise Back leaves at once.
            interstitialAd.show(this);
        }

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Interstitial ad
        AdRequest interstitialAdRequest = new AdRequest.Builder().build();
        // The load is asynchronous, so interstitialAd stays null until onAdLoaded runs.
        InterstitialAd.load(this, "ca-app-pub-0000000000000000/0000000000",
                interstitialAdRequest, new InterstitialAdLoadCallback()
                {
                    @Override
                    public void onAdFailedToLoad(LoadAdError error)
                    {
                        interstitialAd = null;
                        Log.d(getTag(), error.getMessage());
                    }

                    @Override
                    public void onAdLoaded(InterstitialAd ad)
                    {
                        interstitialAd = ad;
                        Log.d(getTag(), "onAdLoaded");
                    }
                });

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();

        // getSupportActionBar may return null, so the title and Up arrow are set only when it
        // exists.
        if(ab!=null)
        {
            ab.setTitle(R.string.action_settings);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
        }

        // show the settings fragment
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.settings_content, new SettingsFragment())
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Up is routed through onBackPressed so the ad logic applies there too, then the call
        // falls through to super.
        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }
}
