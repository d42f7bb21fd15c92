/*
 * Runs microphone recording as a started foreground service. onStartCommand builds the
 * notification and calls startRecording, which prepares a MediaRecorder writing mono AAC in MPEG-4
 * to a fresh file and starts it on an executor thread. A Timer then refreshes the notification
 * every second, and a main-thread Runnable feeds peak amplitudes to MainActivity.visualizerView
 * every 40 ms. onDestroy stops through stopAndSave, which, by MainActivity.recordingState, either
 * keeps the take as pending in MainActivity.files and MainActivity.recordings, or saves it to
 * RecordingStore after merging any pending takes into one file at the first take's path.
 */
package com.dratanix.soundrecorder;

import androidx.media.app.NotificationCompat.MediaStyle;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.dratanix.soundrecorder.activities.MainActivity;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;

import model.RecordingInfo;

import data.RecordingStore;

import soundrecorder.DeviceValues;
import soundrecorder.RecordingFiles;

public class RecordingService extends Service {
    /**
     * Formats elapsed seconds times 1000 as mm:ss, in UTC so that no zone offset is added. Minutes
     * wrap every hour, so 3725 s shows as 02:05.
     */
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("mm:ss", Locale.US);

    static {
        TIME_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public interface RecordingListener {

    }

    /**
     * generateOutputFile sets both of these, and renameToFirstRecording later points them at the
     * first take; syncRecording stores whatever they hold when it runs.
     */
    private String outputFileName = null;
    private StringBuilder outputPath = null;

    /**
     * Non-null only from startRecording until stopAndSave's finally block; amplitudeUpdater and
     * onDestroy use null to tell that nothing is recording.
     */
    private MediaRecorder recorder = null;

    /**
     * stopAndSave turns this into elapsedMs, which discardRecordings may later replace with the
     * total of all takes.
     */
    private long recordStartTime = 0;
    private long elapsedMs = 0;
    private int elapsedSeconds = 0;

    private Timer timer = null;
    private TimerTask ticker = null;

    private RecordingStore recordingStore;
    private Handler mainHandler;
    /**
     * Built in onStartCommand and reused by startForeground and by every ticker tick, so each
     * update replaces notification id 1 in place.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Posted on the main looper because it touches a view; it reposts itself every 40 ms until
     * recorder is null or stopAndSave removes it from the handler.
     */
    private final Runnable amplitudeUpdater = new Runnable() {
        @SuppressLint("RestrictedApi")
        @Override
        public void run() {
            if (recorder != null) {
                // Calculate the peak amplitude since the last time we checked
                MainActivity.visualizerView.addAmplitude(recorder.getMaxAmplitude() * 2.0F);
                MainActivity.visualizerView.invalidate();
                mainHandler.postDelayed(this, 40);
            }
        }
    };

    /**
     * Builds default_file_name_N.mp3 in the audio directory, with N starting one past the store's
     * recording count and rising until no plain file has that path. With 4 stored recordings and
     * an existing ..._5.mp3, it tries 5, then settles on 6. A directory at that path also ends the
     * loop.
     */
    private void generateOutputFile() {
        File outputFile;
        int count = 0;
        do {
            count++;
            outputFileName = getString(R.string.default_file_name) + "_" +
                    (recordingStore.getRecordingCount() + count) + ".mp3";
            outputPath = new StringBuilder(RecordingFiles.getAudioDirectory(this).getAbsolutePath());
            outputPath.append(File.separator).append(outputFileName);

            outputFile = new File(outputPath.toString());
        } while (outputFile.exists() && !outputFile.isDirectory());
    }

    /**
     * The channel must exist before a notification is posted on it, so it is created first. The
     * channel ID here must match the one in createNotificationChannel.
     */
    @SuppressLint("RestrictedApi")
    private NotificationCompat.Builder buildNotification() {

        createNotificationChannel();

        // setOnlyAlertOnce keeps the ticker's per-second updates from sounding or vibrating again;
        // the text starts from the current elapsedSeconds.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                getApplicationContext(), "com.example.soundrecorder.My_Notification")
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_recording_large))
                .setSmallIcon(R.drawable.ic_stat_recording)
                .setContentTitle(getString(R.string.fragment_recorder_label_recording))
                .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                .setColor(ContextCompat.getColor(this, R.color.default_status_color))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
                .setStyle(new MediaStyle())
                .setWhen(0)
                .setOnlyAlertOnce(true)
                .setContentText(TIME_FORMAT.format(elapsedSeconds * 1000))
                .setOngoing(true);

        Intent contentIntent = new Intent(getApplicationContext(), MainActivity.class);
        contentIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        int flag;
        // From Android 12 on, a PendingIntent must state its mutability, so FLAG_MUTABLE is added
        // there. Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent across builds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flag = PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
            builder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 1, contentIntent, flag));
        } else {
            flag = PendingIntent.FLAG_UPDATE_CURRENT;
            builder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 1, contentIntent, flag));
        }
        return builder.setShowWhen(true);
    }

    private void createNotificationChannel() {
        // Channels exist only from API 26, so older versions skip this and ignore the channel ID.
        // Importance is raised to HIGH before registration; re-registering an existing channel
        // does not change its importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Sound recorder";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("com.example.soundrecorder.My_Notification", name, importance);
            channel.enableLights(true);
            channel.setImportance(NotificationManager.IMPORTANCE_HIGH);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Reads the output sample rate and frames per buffer through reflection on
     * AudioManager.getProperty and parses both as ints. The 22050 and 1024 defaults stay unless
     * both reads succeed. If getProperty is missing, the first probed configuration is used, which
     * is the lowest qualifying rate. Any other failure, such as a missing field or a null or
     * non-numeric value, keeps the defaults.
     */
    private DeviceValues chooseRecordingFormat() {
        DeviceValues result = new DeviceValues(22050, 1024);
        try {
            @SuppressLint("WrongConstant") AudioManager am =
                    (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            String sampleRate, framesPerBuffer;
            int sampleRateValue, framesPerBufferValue;

            Method getProperty =
                    AudioManager.class.getMethod("getProperty", String.class);
            Field framesPerBufferField = AudioManager.class.getField("PROPERTY_OUTPUT_FRAMES_PER_BUFFER");
            Field sampleRateField = AudioManager.class.getField("PROPERTY_OUTPUT_SAMPLE_RATE");

            framesPerBuffer = ((String) getProperty.invoke(am, framesPerBufferField.get(am)));
            framesPerBufferValue = Integer.parseInt(framesPerBuffer);

            sampleRate = ((String) getProperty.invoke(am, sampleRateField.get(am)));
            sampleRateValue = Integer.parseInt(sampleRate);

            result = new DeviceValues(sampleRateValue, framesPerBufferValue);
        } catch (NoSuchMethodException e) {
            // This device does not support getting optimal sample rate and buffer value.
            List<DeviceValues> list = listSupportedConfigs();
            if (!list.isEmpty())
                result = list.get(0);
        } catch (Exception e) {
            // Fall back to the default values
        }
        return result;
    }

    /**
     * Rates are tried in ascending order for 16-bit mono input. getMinBufferSize returns a
     * negative error code for unsupported rates, which the positive check drops. Kept values are
     * stored doubled: a minimum of 640 bytes gives DeviceValues(rate, 1280). The list is empty
     * when no rate qualifies.
     */
    private List<DeviceValues> listSupportedConfigs() {
        // Probe common sample rates
        List<DeviceValues> result = new ArrayList<>();

        int[] sampleRates = {
                8000, 11025, 16000, 22050, 32000, 44100, 48000, 96000};
        for (int sampleRate : sampleRates) {
            int bufferValue = AudioRecord
                    .getMinBufferSize(
                            sampleRate,
                            AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT);
            // list only sample rates that give adequate latency
            if (bufferValue > 0 && bufferValue < 2048) {
                result.add(new DeviceValues(
                        sampleRate, bufferValue * 2));
            }
        }
        return result;
    }


    /**
     * Runs on an executor thread after prepare() has succeeded. recordStartTime is taken only
     * after start() returns, so elapsedMs leaves out setup time.
     */
    private void beginRecording() {
        recorder.start();
        recordStartTime = System.currentTimeMillis();
        mainHandler.post(amplitudeUpdater);
        startTimer();
    }

    /**
     * Runs on an executor off the calling thread and reads outputFileName, outputPath and
     * elapsedMs only when it executes.
     */
    private void syncRecording() {
        recordingStore.addRecording(outputFileName, outputPath.toString(), elapsedMs);
    }

    /**
     * Joins the audio tracks of every take in MainActivity.files, in list order, into one track,
     * and does the same for video. The result is written to outputPath. "rw" creates the file if
     * it is missing. An I/O error is logged and thrown on, so the caller keeps the takes.
     */
    private void writeMp4Container() throws IOException {
        try (FileChannel fc = new RandomAccessFile(outputPath.toString(), "rw").getChannel()) {

            List<Track> sound = new LinkedList<>();
            List<Track> video = new LinkedList<>();
            for (Movie movie : MainActivity.files) {
                for (Track track : movie.getTracks()) {
                    // soun and vide are the ISO media handler types for audio and video; tracks
                    // with any other handler are left out.
                    if (track.getHandler().equals("soun")) {
                        sound.add(track);
                    }
                    if (track.getHandler().equals("vide")) {
                        video.add(track);
                    }
                }
            }

            Movie finalMovie = new Movie();

            if (!sound.isEmpty()) {
                finalMovie.addTrack(new AppendTrack(sound.toArray(new Track[sound.size()])));
            }

            if (!video.isEmpty()) {
                finalMovie.addTrack(new AppendTrack(video.toArray(new Track[video.size()])));
            }

            Container mp4 = new DefaultMp4Builder().build(finalMovie);
            mp4.writeContainer(fc);

        } catch (IOException ex) {
            Log.e("RecordingService", ex.getMessage(), ex);
            throw ex;
        }
    }

    /**
     * Moves the merged file to the first take's path, which is free because discardRecordings has
     * just deleted that take. For takes Rec_1.mp3 and Rec_2.mp3, one merged file ends up at
     * Rec_1.mp3, and the store entry then uses that name and path.
     */
    private void renameToFirstRecording() {
        File file = new File(outputPath.toString());
        outputFileName = MainActivity.recordings.get(0).getName();
        outputPath = new StringBuilder(MainActivity.recordings.get(0).getFilePath());
        file.renameTo(new File(outputPath.toString()));
    }

    /**
     * Acts only when the manufacturer name contains samsung, lg or acer; on other devices it only
     * logs. reset() returns the recorder to its initial state so the source, format and encoder
     * can be set again, this time with the DEFAULT format and encoder.
     */
    private void retryWithFallbackRecorder() {
        final String manufacturer = Build.MANUFACTURER.toLowerCase();
        Log.d("RecordingService", "MANUFACTURER is: " + manufacturer);
        if (manufacturer.contains("samsung") || manufacturer.contains("lg") ||
                manufacturer.contains("acer")) {
            recorder.reset();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
            recorder.setOutputFile(outputPath.toString());
            DeviceValues defaultFormat = chooseRecordingFormat();
            Log.d("RecordingService", "Default rate value: " + defaultFormat);
            recorder.setAudioSamplingRate(defaultFormat.getSampleRate());
            // The bit rate is the buffer value times 1000, so a buffer of 1024 gives 1,024,000
            // bps. High quality replaces it with 384,000 and keeps the same sample rate.
            recorder.setAudioEncodingBitRate(defaultFormat.getBufferSize() * 1000);
            if (RecordingFiles.getBooleanPreference(this, getString(R.string.pref_key_high_quality))) {
                recorder.setAudioSamplingRate(defaultFormat.getSampleRate());
                recorder.setAudioEncodingBitRate(384 * 1000);
            }
            // Unlike startRecording, start() runs on this thread and startForeground gets no
            // service type; any failure here is only logged.
            try {
                recorder.prepare();
                recorder.start();
                recordStartTime = System.currentTimeMillis();
                mainHandler.post(amplitudeUpdater);
                startTimer();
                startForeground(1, notificationBuilder.build());
            } catch (IOException | RuntimeException ex) {
                Log.e("RecordingService", ex.getMessage(), ex);
            }
        }
    }

    /**
     * The first tick comes after one second, then one per second, on the Timer's own thread. Each
     * tick reposts id 1, the id given to startForeground, so the foreground notification is
     * updated rather than duplicated; the third tick shows 00:03.
     */
    private void startTimer() {
        final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        ticker = new TimerTask() {
            @SuppressLint("RestrictedApi")
            @Override
            public void run() {
                elapsedSeconds += 1;
                notificationBuilder.setContentText(TIME_FORMAT.format(elapsedSeconds * 1000));
                notificationManager.notify(1, notificationBuilder.build());
            }
        };

        timer = new Timer();
        timer.scheduleAtFixedRate(ticker, 1000, 1000);
    }

    /**
     * stop() must precede release(), and elapsedMs is measured after stop and reset. stop() throws
     * a RuntimeException when no data was captured; the take is then skipped and logged, and the
     * recorder, ticker and amplitude updates are still released.
     */
    private void stopAndSave() {
        try {
            recorder.stop();
            recorder.reset();
            elapsedMs = System.currentTimeMillis() - recordStartTime;

            // With recordingState 0 the take is saved now. If pending takes exist, this take joins
            // them, the merge gets a new path, and all the takes are then deleted.
            if (MainActivity.recordingState == 0) {
                if (!MainActivity.files.isEmpty()) {
                    // The take is parsed and recorded before generateOutputFile, because that call
                    // overwrites outputPath and outputFileName with the merge target.
                    MainActivity.files.add(MovieCreator.build(outputPath.toString()));
                    RecordingInfo info = new RecordingInfo();
                    info.setFilePath(outputPath.toString());
                    info.setName(outputFileName);
                    info.setLength((int) elapsedMs);
                    MainActivity.recordings.add(info);

                    generateOutputFile();
                    writeMp4Container();
                    discardRecordings();
                }

                // When no takes were pending, this saves the single file just stopped, with its
                // own elapsedMs.
                Executors.newSingleThreadExecutor().execute(this::syncRecording);
                Toast.makeText(this, getString(R.string.saved_recording) + " " + outputPath, Toast.LENGTH_LONG).show();
                NotificationManagerCompat.from(this).cancel(1);
            } else if (MainActivity.recordingState == 1) {
                MainActivity.recordingState = 2;
                MainActivity.files.add(MovieCreator.build(outputPath.toString()));
                RecordingInfo info = new RecordingInfo();
                info.setFilePath(outputPath.toString());
                info.setName(outputFileName);
                info.setLength((int) elapsedMs);
                MainActivity.recordings.add(info);
            }
        } catch (Exception e) {
            Log.e("RecordingService", e.getMessage(), e);
        } finally {
            recorder.release();

            if (ticker != null) {
                ticker.cancel();
                timer.cancel();
                ticker = null;
            }
            // Nulling recorder also ends amplitudeUpdater's loop and tells onDestroy that nothing
            // is recording.
            recorder = null;

            mainHandler.removeCallbacks(amplitudeUpdater);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        recordingStore = RecordingStore.getInstance(getApplicationContext());
        // A main-looper Handler lets amplitudeUpdater touch MainActivity's view whatever thread
        // posts it.
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * With a live recorder, the take is stopped and saved and the foreground notification is
     * removed (the int flag on API 24 and later, the boolean form before). With no recorder,
     * recordingState 0 and pending takes, these are merged and saved without a new take. The
     * non-empty check meets discardRecordings' precondition, and here the store entry is written
     * on this thread.
     */
    @Override
    public void onDestroy() {
        if (recorder != null) {
            stopAndSave();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                stopForeground(STOP_FOREGROUND_REMOVE);
            } else {
                stopForeground(true);
            }
            stopSelf();
        } else if (MainActivity.recordingState == 0 && !MainActivity.recordings.isEmpty()) {
            try {
                generateOutputFile();
                writeMp4Container();
                discardRecordings();
                Toast.makeText(this, getString(R.string.saved_recording) + " " + outputPath, Toast.LENGTH_LONG).show();
                recordingStore.addRecording(outputFileName, outputPath.toString(), elapsedMs);
            } catch (IOException ex) {
                Log.e("RecordingService", ex.getMessage(), ex);
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system restart the service with a null intent, hence the null
        // check; only START_SERVICE true starts recording. The notification is built first because
        // startRecording hands it to startForeground.
        if (intent != null && intent.getBooleanExtra("START_SERVICE", false)){
            notificationBuilder = buildNotification();
            startRecording();
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Precondition: MainActivity.recordings is non-empty, because renameToFirstRecording reads its
     * first entry. Deletes every take file and its store row and sums their lengths: takes of 3000
     * and 4500 ms give elapsedMs 7500.
     */
    public void discardRecordings() {
        elapsedMs = 0;
        for (RecordingInfo info : MainActivity.recordings) {
            File file = new File(info.getFilePath());
            file.delete();
            recordingStore.removeByPath(info.getFilePath());
            elapsedMs += info.getLength();
        }
        renameToFirstRecording();
        // The shared lists are replaced only after renameToFirstRecording has read their first
        // entry.
        MainActivity.files = new ArrayList<>();
        MainActivity.recordings = new ArrayList<>();
    }

    /**
     * Setters follow the order MediaRecorder requires: source, then output format, then encoder
     * and file, all before prepare(). The default is mono AAC at 44100 Hz and 192 kbps; the
     * high-quality preference switches to 48000 Hz and 384 kbps. If setting MIC throws, DEFAULT is
     * used as the source.
     */
    public void startRecording() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            recorder = new MediaRecorder(getApplicationContext());
        } else {
            recorder = new MediaRecorder();
        }
        generateOutputFile();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        } catch (RuntimeException e) {
            recorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
        }
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setOutputFile(outputPath.toString());
        recorder.setAudioChannels(1);
        recorder.setAudioSamplingRate(44100);
        recorder.setAudioEncodingBitRate(192 * 1000);
        if (RecordingFiles.getBooleanPreference(this, getString(R.string.pref_key_high_quality))) {
            recorder.setAudioSamplingRate(48000);
            recorder.setAudioEncodingBitRate(384 * 1000);
        }

        try {
            recorder.prepare();
            // Only prepare() runs on this thread; start() and the timers follow on an executor
            // thread through beginRecording, while startForeground is called right away, with the
            // microphone type from Android 10.
            Executors.newSingleThreadExecutor().execute(this::beginRecording);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(1, notificationBuilder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            } else {
                startForeground(1, notificationBuilder.build());
            }
        }  catch (RuntimeException any) {
            Log.e("RecordingService", any.getMessage(), any);
            retryWithFallbackRecorder();
        } catch (IOException ex) {
            Log.e("RecordingService", ex.getMessage(), ex);
        }
    }
}
