package com.dratanix.soundrecorder.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.c_2;
import androidx.appcompat.widget.Toolbar;

import com.dratanix.soundrecorder.R;

import j0.f_2;
import j0.l_2;

import fragments.SettingsFragment;

import u0.a_2;
import u0.b_2;

/**
 * Hosts SettingsFragment in settings_content and loads an interstitial that is shown on back.
 */
public class SettingsActivity extends c_2
{
    /**
     * getName gives the fully qualified name, unlike the simple names used by the other
     * activities.
     */
    private static final String TAG = SettingsActivity.class.getName();

    private a_2 interstitialAd;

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
            // Shown only if loading has finished. Otherwise back proceeds without it.
            interstitialAd.e(this);
        }

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Interstitial ad
        f_2 interstitialAdRequest = new f_2.a_2().c();
        a_2.b(this, "ca-app-pub-0000000000000000/0000000000",
                interstitialAdRequest, new b_2()
                {
                    @Override
                    public void a(l_2 error)
                    {
                        // A failed load keeps it null, so back is never blocked.
                        interstitialAd = null;
                        Log.d(getTag(), error.c());
                    }

                    @Override
                    public void b(Object ad)
                    {
                        onAdLoaded((a_2) ad);
                    }

                    public void onAdLoaded(a_2 ad)
                    {
                        interstitialAd = ad;
                        Log.d(getTag(), "onAdLoaded");
                    }
                });

        Toolbar toolbar = findViewById(R.id.toolbar);
        R(toolbar);

        androidx.appcompat.app.a_2 ab = I();

        if(ab!=null)
        {
            ab.u(R.string.action_settings);
            ab.r(true);
            ab.s(true);
        }

        // show the settings fragment
        z().l()
                .m(R.id.settings_content, new SettingsFragment())
                .g();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            // The up arrow gets the same ad handling as back.
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }
}
