/*
 * Drives the recording screen: the record button starts and stops RecordingService, the pause
 * button stops and restarts it, and a Chronometer with title, subtitle and info texts shows the
 * current state. The flags canRecord and paused decide what each click does. recordingState is set
 * to 0 on start or stop, 1 on pause and 2 on resume. Permission requests go through a launcher
 * whose callback prepares the recording directories and the RecordingStore. A FileObserver on the
 * audio directory removes store entries whose files are deleted, and onDestroy stops both
 * recording and the observer.
 */
package com.dratanix.soundrecorder.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.SystemClock;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.googlecode.mp4parser.authoring.Movie;
import com.dratanix.soundrecorder.R;
import com.dratanix.soundrecorder.RecordingService;
import com.dratanix.soundrecorder.helpers.VisualizerView;
import com.dratanix.soundrecorder.helpers.fab.FloatingActionButton;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import data.RecordingStore;

import model.RecordingInfo;

import soundrecorder.RecordingFiles;

public class MainActivity extends AppCompatActivity
{

    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * All four are requested together by the launcher, but onPermissionResult reads only index 0
     * (read storage), so the order of this array matters.
     */
    protected static final String[] permissions = new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,Manifest.permission.POST_NOTIFICATIONS };

    private FloatingActionButton recordFab = null;
    private FloatingActionButton pauseFab = null;
    private TextView titleView, subtitleView, infoView;

    private int dotCount = 0;

    /**
     * True while idle, so the next record click starts a recording. When it is false,
     * startRecording takes its else branch and stops instead, and onBackPressed ignores Back.
     */
    private boolean canRecord = true;
    /**
     * True means the next pause click pauses. toggleService reads it before onPauseClicked flips
     * it, and stopRecording sets it back to true so the first pause click of each new recording
     * pauses.
     */
    private boolean paused = true;

    private Chronometer timer = null;

    /**
     * Holds the chronometer base minus the current time at the moment of pausing, so it is
     * negative. With base 1000 ms and now 6000 ms it stores -5000; resuming at 9000 sets the base
     * to 4000, and the timer shows 5 s again.
     */
    long pausedElapsed = 0;
    /**
     * Set to 0 when recording starts or stops, 1 while paused and 2 after resuming. It is public
     * and static, so its value is shared across instances rather than held per activity.
     */
    public static short recordingState = 0;

    public static VisualizerView visualizerView = null;

    private FileObserver fileObserver;
    public static List<Movie> files = new ArrayList<>();
    public static List<RecordingInfo> recordings = new ArrayList<>();

    // Launcher for the permission request
    ActivityResultLauncher<String[]> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> onPermissionResult(result));

    static String getTag() {
        return TAG;
    }

    private void watchRecordingsFolder()
    {
        // The FileObserver(File) constructor exists only from API 29, so API 28 and below watch
        // the same directory by its path string. Both branches handle events the same way.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.P)
        {
            fileObserver = new FileObserver(RecordingFiles.getAudioDirectory(MainActivity.this).getAbsolutePath()) {
                @Override
                public void onEvent(int event, @Nullable String path)
                {
                    // path is the file name relative to the watched directory, so it is joined
                    // onto the directory's absolute path before being passed to removeByPath.
                    if (event == FileObserver.DELETE) {
                        String deletedFilePath = RecordingFiles.getAudioDirectory(MainActivity.this).getAbsolutePath() + File.separator + path;

                        // Remove path from recordings list, unless a joined recording has taken
                        // over that path since
                        if (!new File(deletedFilePath).exists())
                            RecordingStore.getInstance(MainActivity.this).removeByPath(deletedFilePath);

                        Log.d(getTag(), "File deleted [" + deletedFilePath + "]");
                    }
                }
            };
        }
        else
        {
            fileObserver = new FileObserver(RecordingFiles.getAudioDirectory(MainActivity.this)) {
                @Override
                public void onEvent(int event, @Nullable String path)
                {
                    if (event == FileObserver.DELETE) {
                        String deletedFilePath = RecordingFiles.getAudioDirectory(MainActivity.this).getAbsolutePath() + File.separator + path;

                        // Remove path from recordings list, unless a joined recording has taken
                        // over that path since
                        if (!new File(deletedFilePath).exists())
                            RecordingStore.getInstance(MainActivity.this).removeByPath(deletedFilePath);

                        Log.d(getTag(), "File deleted [" + deletedFilePath + "]");
                    }
                }
            };
        }
    }

    /**
     * Asks for every permission on each click. Recording starts or stops only if RECORD_AUDIO is
     * already granted when checked, because the launcher's answer arrives later through
     * onPermissionResult.
     */
    private void onRecordClicked(View v)
    {
        permissionLauncher.launch(permissions);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED)
        {
            startRecording();
            // Flipped after startRecording has read it, so one click starts a recording and the
            // next click stops it.
            canRecord = !canRecord;
        }
    }

    /**
     * Pausing and resuming both go through toggleService, which reads paused before it is flipped
     * here.
     */
    private void onPauseClicked(View v)
    {
        toggleService();
        paused = !paused;
    }

    private void onListClicked(View v)
    {
        Intent intent = new Intent(getApplicationContext(), RecordingsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * Only the read-storage answer is checked. From Android 11 (API 30) the directories and store
     * are prepared whatever that answer is; below API 30, a denial skips both steps.
     */
    private void onPermissionResult(Map<String, Boolean> result)
    {
        Boolean storageGranted = result.get(permissions[0]);

        if (Boolean.TRUE.equals(storageGranted) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            RecordingFiles.ensureDirectories(this);
            // Called only for its effect; the returned store is discarded.
            RecordingStore.getInstance(this);
        }
    }

    private static void onAdsInitialized(final InitializationStatus initializationStatus) { }

    /**
     * Runs on each Chronometer tick. dotCount values 0, 1 and 2 show one, two and three dots; the
     * -1 set on the third step becomes 0 after the increment, so the cycle restarts.
     */
    private void onTimerTick(Chronometer chronometer)
    {
        // Update the UI based on the number of dots
        switch (dotCount)
        {
            case 0:
                titleView.setText(getString(R.string.listening).concat("."));
                break;
            case 1:
                titleView.setText(getString(R.string.listening).concat(".."));
                break;
            case 2:
                titleView.setText(getString(R.string.listening).concat("..."));
                dotCount = -1; // Reset after 3 dots
                break;
        }

        dotCount++;
    }

    /**
     * Both directions build an intent with START_SERVICE true. Pausing saves the negative elapsed
     * offset, stops the timer and stops the service; resuming rebuilds the timer base from that
     * offset and starts the service again.
     */
    private void toggleService()
    {
        Intent serviceIntent = new Intent(this, RecordingService.class);
        serviceIntent.putExtra("START_SERVICE", true);

        if (paused)
        {
            pauseFab.setImageResource(R.drawable.ic_mic_white_36dp);
            titleView.setText(getString(R.string.pausing_message).toUpperCase());
            subtitleView.setText(getString(R.string.pausing_message));
            pausedElapsed = timer.getBase() - SystemClock.elapsedRealtime();
            timer.stop();
            recordingState = 1;

            stopService(serviceIntent);
        }
        else
        {
            pauseFab.setImageResource(R.drawable.ic_pause_white_36dp);
            titleView.setText(getString(R.string.listening_message).toUpperCase());
            subtitleView.setText(getString(R.string.listening_message));
            timer.setBase(SystemClock.elapsedRealtime() + pausedElapsed);
            timer.start();
            recordingState = 2;

            startService(serviceIntent);
        }
    }

    private void startRecording()
    {
        // Reset on every call, before the branch that either starts or stops.
        recordingState = 0;

        if (canRecord)
        {
            Intent serviceIntent = new Intent(this, RecordingService.class);
            serviceIntent.putExtra("START_SERVICE", true);

            recordFab.setImageResource(R.drawable.ic_stop_white_24dp);
            pauseFab.setImageResource(R.drawable.ic_pause_white_36dp);
            pauseFab.setVisibility(View.VISIBLE);
            subtitleView.setVisibility(View.VISIBLE);
            Toast.makeText(this, R.string.toast_recording_start, Toast.LENGTH_SHORT).show();

            // Setting the base to now makes the timer count from zero. The tick listener then
            // animates the dots in the title.
            timer.setBase(SystemClock.elapsedRealtime());
            timer.start();
            timer.setOnChronometerTickListener(this::onTimerTick);
            startService(serviceIntent);

            // keep screen on while recording
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            titleView.setText(String.format("%s.", getString(R.string.listening)));
            infoView.setText(getString(R.string.recording_message));
            // The title already shows one dot, so dotCount moves to 1 and the first tick shows two
            // dots.
            dotCount++;
        }
        else
        {
            // Reached on the click after a start, when canRecord is false, and ends the recording.
            stopRecording();
        }
    }

    /**
     * Must run after setContentView. It caches the views every other method uses and hides the
     * pause button and subtitle until recording starts. visualizerView is static, so it can be
     * reached without this instance.
     */
    public void initViews()
    {
        timer = findViewById(R.id.chronometer);
        titleView = findViewById(R.id.recording_status_text);

        recordFab = findViewById(R.id.btnRecord);
        recordFab.setColorNormal(ContextCompat.getColor(this, R.color.primary));
        recordFab.setColorPressed(ContextCompat.getColor(this, R.color.primary_dark));
        recordFab.setOnClickListener(this::onRecordClicked);

        pauseFab = findViewById(R.id.btnPause);
        subtitleView = findViewById(R.id.subtitle_text);
        subtitleView.setVisibility(View.GONE);
        pauseFab.setVisibility(View.GONE);
        pauseFab.setOnClickListener(this::onPauseClicked);

        infoView = findViewById(R.id.info_text);

        FloatingActionButton list = findViewById(R.id.btnList);
        list.setOnClickListener(this::onListClicked);

        // Visualizer
        visualizerView = findViewById(R.id.visualizer);
    }

    /**
     * Also called from onDestroy, so it runs even when nothing was recorded. It returns the
     * button, visualizer, timer, texts and paused flag to the idle state.
     */
    void stopRecording()
    {
        Intent serviceIntent = new Intent(this, RecordingService.class);
        serviceIntent.putExtra("START_SERVICE", false);

        recordFab.setImageResource(R.drawable.ic_record);
        visualizerView.reset();
        pauseFab.setVisibility(View.GONE);
        subtitleView.setVisibility(View.GONE);

        timer.stop();
        timer.setBase(SystemClock.elapsedRealtime());
        pausedElapsed = 0;

        // reset status texts
        titleView.setText(getString(R.string.recording_start_message));
        infoView.setText(getString(R.string.start_recording_message));
        subtitleView.setText(getString(R.string.listening_message));
        paused = true;

        // pass the stop request to the service when there are recordings
        if (!Objects.requireNonNull(MainActivity.recordings).isEmpty()) {
            recordingState = 0;
            startService(serviceIntent);
        }

        stopService(serviceIntent);

        // allow screen off again
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onBackPressed()
    {
        // Disable back button while recording
        if (canRecord)
        {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // set dark mode
        boolean isNightMode = RecordingFiles.getBooleanPreference(MainActivity.this, getString(R.string.night_mode_key));

        if (isNightMode)
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        else
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        super.onCreate(savedInstanceState);

        // use the Moroccan Arabic locale when the device language is Arabic
        String currentLocale = Locale.getDefault().getLanguage();
        // Applied before setContentView, so the inflated layout and later getString calls use the
        // replaced locale.
        if (currentLocale.equalsIgnoreCase("ar"))
        {
            Locale locale = new Locale( "ar","MA");

            Configuration config = new Configuration(getResources().getConfiguration());
            Locale.setDefault(locale);
            config.locale = locale;
            config.setLocale(locale);
            getBaseContext().getResources().updateConfiguration( config, getBaseContext().getResources().getDisplayMetrics());
        }

        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setPopupTheme(R.style.AppTheme_PopupOverlay);
        setSupportActionBar(toolbar);

        // The completion callback is empty, so nothing waits for ad initialization.
        MobileAds.initialize(MainActivity.this, MainActivity::onAdsInitialized);

        initViews();
        // Permissions are requested at launch as well as on each record click.
        permissionLauncher.launch(permissions);

        watchRecordingsFolder();
        if(fileObserver!=null)
            fileObserver.startWatching();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Runs the full stop path when the activity is destroyed, then stops the observer so no
        // further deletes are handled.
        stopRecording();
        if(fileObserver!=null)
            fileObserver.stopWatching();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.action_settings)
        {
            Intent intent = new Intent(this, SettingsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
