package com.dratanix.soundrecorder.activities;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.c_2;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.f_2;

import com.dratanix.soundrecorder.R;

import j0.l_2;

import callbacks.SwipeCallback;

import adapters.AsyncRecordingListAdapter;
import adapters.RecordingListAdapter;

import data.RecordingStore;

import soundrecorder.RecordingFiles;

import u0.a_2;
import u0.b_2;

import java.util.Objects;
import java.util.concurrent.Executor;

/**
 * Recording list. The "isSettingsActivity" extra selects the deleted-recordings view, filled from
 * RecordingFiles.restoreBackup; otherwise the list is bound to RecordingStore.
 */
public class RecordingsActivity extends c_2
{
    private static final String TAG = RecordingsActivity.class.getSimpleName();

    private RecordingListAdapter adapter;
    private a_2 interstitialAd;
    /**
     * Read from the intent in onCreate before setupRecyclerView branches on it.
     */
    private boolean isSettingsLaunch = false;

    static String getTag()
    {
        return TAG;
    }

    private void loadRecordingsInto(AsyncRecordingListAdapter adapter)
    {
        adapter.setRecordings(RecordingFiles.restoreBackup(getApplicationContext()));
    }

    private void loadRecordingsAsync(AsyncRecordingListAdapter adapter)
    {
        // hand the adapter update over to the handler's thread
        Handler handler = RecordingFiles.getMainHandler();
        handler.post(() -> loadRecordingsInto(adapter));
    }

    public void setupRecyclerView()
    {
        RecyclerView recyclerView = findViewById(R.id.recyclerFiles);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.v2(LinearLayoutManager.VERTICAL);
        llm.w2(true);
        llm.x2(true);

        recyclerView.setLayoutManager(llm);
        recyclerView.setItemAnimator(new androidx.recyclerview.widget.c_2());
        // 16 is applied as raw pixels below each item, not scaled by density.
        recyclerView.i(new SpacingItemDecoration(16));

        SwipeCallback swipeHandler;

        // update recycler view
        if(isSettingsLaunch)
        {
            // This local shadows the adapter field, so the field stays null in this branch.
            AsyncRecordingListAdapter adapter = new AsyncRecordingListAdapter(this);
            recyclerView.setAdapter(adapter);

            // load recordings on background thread
            Executor executor = RecordingFiles.getExecutor();
            executor.execute(()-> loadRecordingsAsync(adapter));

            // Both branches wrap whichever adapter is in use, so swipes act on that list.
            swipeHandler = new SwipeCallback(adapter, this);
        }
        else
        {
            adapter = new RecordingListAdapter(this, RecordingStore.getInstance(this), llm);
            recyclerView.setAdapter(adapter);

            swipeHandler = new SwipeCallback(adapter, this);
        }

        // handle item swipes
        f_2 itemTouchHelper = new f_2(swipeHandler);
        itemTouchHelper.m(recyclerView);
    }

    @Override
    public void onBackPressed()
    {
        // Show the ad when the user presses the back button.
        // Also ads must be loaded asynchronously.
        if (interstitialAd != null)
            interstitialAd.e(RecordingsActivity.this);

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // A missing extra means false, the normal list.
        isSettingsLaunch = intent.getBooleanExtra("isSettingsActivity", false);

        if(isSettingsLaunch)
            setTitle(R.string.deleted_recordings_title_message);

        setContentView(R.layout.activity_recordings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setPopupTheme(R.style.AppTheme_PopupOverlay);
        R(toolbar);

        Objects.requireNonNull(I()).r(true);
        Objects.requireNonNull(I()).s(true);

        setupRecyclerView();

        // Interstitial
        j0.f_2 interstitialAdRequest = new j0.f_2.a_2().c();
        a_2.b(this, "ca-app-pub-0000000000000000/0000000000", interstitialAdRequest, new b_2() {
            @Override
            public void a(l_2 error) {
                // A failed load keeps it null, so back presses go straight through.
                interstitialAd = null;
                Log.d(getTag(), error.c());
            }

            @Override
            public void b(Object ad) {
                onAdLoaded((a_2) ad);
            }

            public void onAdLoaded(a_2 ad) {
                interstitialAd = ad;
            }
        });

    }

    /**
     * Adds space below each item only. The other offsets stay zero.
     */
    public class SpacingItemDecoration extends RecyclerView.o_2
    {
        private final int spacing;

        public SpacingItemDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void g(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.A_2 state) {
            outRect.bottom = spacing;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            // The up arrow goes through the same ad-showing path as back.
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

}
