/*
 * Lists saved recordings in a RecyclerView, in one of two modes chosen by the "isSettingsActivity"
 * intent extra. In that mode, an AsyncRecordingListAdapter is filled from
 * RecordingFiles.restoreBackup on an executor thread, and the result is posted back through the
 * main handler. Otherwise, a RecordingListAdapter is built over the RecordingStore. Either adapter
 * is handed to a SwipeCallback attached through ItemTouchHelper. An interstitial ad is loaded in
 * onCreate and shown on Back or Up once it has loaded.
 */
package com.dratanix.soundrecorder.activities;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.DefaultItemAnimator;

import com.dratanix.soundrecorder.R;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

import callbacks.SwipeCallback;

import adapters.AsyncRecordingListAdapter;
import adapters.RecordingListAdapter;

import data.RecordingStore;

import model.SavedAudio;

import soundrecorder.RecordingFiles;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executor;

public class RecordingsActivity extends AppCompatActivity
{
    private static final String TAG = RecordingsActivity.class.getSimpleName();

    private RecordingListAdapter adapter;
    private InterstitialAd interstitialAd;
    /**
     * Set from the intent in onCreate before setupRecyclerView reads it.
     */
    private boolean isSettingsLaunch = false;

    static String getTag()
    {
        return TAG;
    }

    private void loadRecordingsInto(AsyncRecordingListAdapter adapter, List<SavedAudio> recordings)
    {
        adapter.setRecordings(recordings);
    }

    /**
     * Adapter changes must happen on the UI thread, so only setRecordings is posted; the list
     * itself is read off that thread.
     */
    private void loadRecordingsAsync(AsyncRecordingListAdapter adapter)
    {
        // read the backup on this background thread, then hand the adapter update over to the handler's thread
        List<SavedAudio> recordings = RecordingFiles.restoreBackup(getApplicationContext());
        Handler handler = RecordingFiles.getMainHandler();
        handler.post(() -> loadRecordingsInto(adapter, recordings));
    }

    public void setupRecyclerView()
    {
        RecyclerView recyclerView = findViewById(R.id.recyclerFiles);
        recyclerView.setHasFixedSize(true);

        // With reversed layout and stacking from the end, the last adapter item appears at the top
        // and a short list stays against the top edge.
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        llm.setReverseLayout(true);
        llm.setStackFromEnd(true);

        recyclerView.setLayoutManager(llm);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // 16 is in raw pixels, because getItemOffsets writes it straight into outRect.bottom.
        recyclerView.addItemDecoration(new SpacingItemDecoration(16));

        SwipeCallback swipeHandler;

        // update recycler view
        if(isSettingsLaunch)
        {
            // Attached empty and filled later, when the background read finishes.
            AsyncRecordingListAdapter adapter = new AsyncRecordingListAdapter(this);
            recyclerView.setAdapter(adapter);

            // load recordings on background thread
            Executor executor = RecordingFiles.getExecutor();
            executor.execute(()-> loadRecordingsAsync(adapter));

            swipeHandler = new SwipeCallback(adapter, this);
        }
        else
        {
            adapter = new RecordingListAdapter(this, RecordingStore.getInstance(this), llm);
            recyclerView.setAdapter(adapter);

            swipeHandler = new SwipeCallback(adapter, this);
        }

        // handle item swipes
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeHandler);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    @Override
    public void onBackPressed()
    {
        // Show the ad when the user presses the back button.
        // Also ads must be loaded asynchronously.
        if (interstitialAd != null)
            interstitialAd.show(RecordingsActivity.this);

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Defaults to false, so a launch without the extra shows the store-backed list.
        isSettingsLaunch = intent.getBooleanExtra("isSettingsActivity", false);

        if(isSettingsLaunch)
            setTitle(R.string.deleted_recordings_title_message);

        setContentView(R.layout.activity_recordings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setPopupTheme(R.style.AppTheme_PopupOverlay);
        setSupportActionBar(toolbar);

        // requireNonNull throws if no action bar is set, so this must follow setSupportActionBar.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        Objects.requireNonNull(getSupportActionBar()).setDisplayShowHomeEnabled(true);

        setupRecyclerView();

        // Interstitial
        AdRequest interstitialAdRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, "ca-app-pub-0000000000000000/0000000000", interstitialAdRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                interstitialAd = null;
                Log.d(getTag(), error.getMessage());
            }

            @Override
            public void onAdLoaded(InterstitialAd ad) {
                interstitialAd = ad;
            }
        });

    }

    public class SpacingItemDecoration extends RecyclerView.ItemDecoration
    {
        private final int spacing;

        /**
         * spacing is the number of pixels added below each item.
         */
        public SpacingItemDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            outRect.bottom = spacing;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The Up arrow goes through onBackPressed so it also shows a loaded ad; the call then
        // still falls through to super.
        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

}
