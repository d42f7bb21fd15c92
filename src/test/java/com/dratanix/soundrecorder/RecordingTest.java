/*
 * Robolectric tests that drive recording as a user would. Each test starts from fresh process
 * state, creates the app's directories, launches MainActivity and uses the store instance it
 * opens. tap clicks a button and runs any service start or stop it asked for; take also writes a
 * real take and lets real time pass. stopAndWaitForRow stops and polls until the store holds a
 * given number of rows. Joined takes are checked by reading the file's duration with mp4parser.
 * Other tests cover the notification, a failed join, a refused foreground start, deletion from
 * disk and quality settings.
 */
package com.dratanix.soundrecorder;

import static com.dratanix.soundrecorder.AppHost.runServices;
import static com.dratanix.soundrecorder.AppHost.speak;
import static com.dratanix.soundrecorder.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;

import androidx.preference.PreferenceManager;

import com.dratanix.soundrecorder.activities.MainActivity;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import data.RecordingStore;
import model.RecordingInfo;
import soundrecorder.RecordingFiles;

/** Recording from MainActivity's buttons through RecordingService into the store. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

    /**
     * The application context, the one the store instance is also built from.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private RecordingStore store;
    private MainActivity activity;

    @Before
    public void launch() throws Exception {
        AppHost.newProcess();
        RecordingFiles.ensureDirectories(app);
        activity = AppHost.launchMain().get();
        store = RecordingStore.getInstance(app);
    }

    private void tap(int id) throws Exception {
        activity.findViewById(id).performClick();
        // Services run right after the click, so the recorder is running or stopped before the
        // next step.
        runServices();
    }

    /** Records one take of about takeMs and leaves the recorder running. */
    private File take(int id, long takeMs) throws Exception {
        tap(id);
        File file = speak();
        // Real time passes here, and the saved row's length is later checked against it.
        Thread.sleep(takeMs);
        return file;
    }

    private void stopAndWaitForRow(int rows) throws Exception {
        tap(R.id.btnRecord);
        // Polls because the row appears only once the service has saved it, within waitFor's
        // limit.
        waitFor(() -> store.getRecordingCount() == rows);
    }

    @Test
    public void recordThenStopSavesOneRowAndShowsTheNotificationWhileRecording() throws Exception {
        // With one row already in the store, the new take is expected as Recording_2.mp3.
        store.addRecording("old.mp3", "/nowhere/old.mp3", 1000);
        File file = take(R.id.btnRecord, 300);

        assertEquals(new File(RecordingFiles.getAudioDirectory(app), "Recording_2.mp3"), file);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Id 1 is the notification the test expects the service to show while recording.
        Notification shown = notifications.getNotification(1);
        assertEquals("Recording", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.ic_stat_recording, shown.getSmallIcon().getResId());
        assertNotNull(shown.getLargeIcon());
        int type = AppHost.service().getForegroundServiceType();
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, type);
        // The type the service started with must also be the type declared for it in the manifest.
        assertEquals(type, app.getPackageManager().getServiceInfo(new ComponentName(app, RecordingService.class), 0).getForegroundServiceType());
        // Back while recording must not finish the activity.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        stopAndWaitForRow(2);
        RecordingInfo row = store.getRecordingAt(1);
        assertEquals("Recording_2.mp3", row.getName());
        assertEquals(file.getPath(), row.getFilePath());
        // The upper bound leaves room for the time the start and stop themselves take.
        assertTrue(row.getLength() >= 300 && row.getLength() < 5000);
        assertEquals("Recording saved to " + file.getPath(), ShadowToast.getTextOfLatestToast());
        // Stopping removes the notification.
        assertEquals(0, notifications.size());
    }

    @Test
    public void pausedTakesAreJoinedIntoTheFirstTakesFile() throws Exception {
        File first = take(R.id.btnRecord, 200);
        tap(R.id.btnPause);
        // The length held for the first take when pausing, read from MainActivity's static list.
        int firstLength = MainActivity.recordings.get(0).getLength();
        // Each take is the same one-second resource, so the joined file should last twice this.
        long takeMs = durationMs(first);
        File second = take(R.id.btnPause, 200);
        stopAndWaitForRow(1);

        RecordingInfo row = store.getRecordingAt(0);
        assertEquals("Recording_1.mp3", row.getName());
        assertEquals(first.getPath(), row.getFilePath());
        assertTrue(row.getLength() >= firstLength + 200 && row.getLength() < firstLength + 5000);
        // The second take's file is removed once it has been joined into the first.
        assertFalse(second.exists());
        assertEquals(2 * takeMs, durationMs(first));
        // Only the joined file remains in the audio directory.
        assertEquals(1, RecordingFiles.getAudioDirectory(app).list().length);
    }

    @Test
    public void stopWhilePausedSavesTheTakesSoFar() throws Exception {
        File first = take(R.id.btnRecord, 200);
        tap(R.id.btnPause);
        long takeMs = durationMs(first);
        stopAndWaitForRow(1);

        assertEquals(first.getPath(), store.getRecordingAt(0).getFilePath());
        // Stopping while paused leaves the first take as it was, with nothing joined to it.
        assertEquals(takeMs, durationMs(first));
        assertEquals(1, RecordingFiles.getAudioDirectory(app).list().length);
    }

    @Test
    public void takesThatCannotBeJoinedStayOnDisk() throws Exception {
        File first = take(R.id.btnRecord, 100);
        tap(R.id.btnPause);
        File second = take(R.id.btnPause, 100);
        // A folder where the joined file would go makes writing it fail.
        assertTrue(new File(RecordingFiles.getAudioDirectory(app), "Recording_3.mp3").mkdir());
        tap(R.id.btnRecord);

        // When the join fails, both takes stay on disk rather than being deleted.
        assertTrue(first.isFile());
        assertTrue(second.isFile());
    }

    @Test
    public void aRefusedForegroundStartOnTheFallbackRecorderDoesNotCrashTheService() throws Exception {
        // The manufacturer is set so the service takes its fallback recorder path.
        ShadowBuild.setManufacturer("samsung");
        Intent start = new Intent(app, RecordingService.class).putExtra("START_SERVICE", true);
        ServiceController<RecordingService> service = Robolectric.buildService(RecordingService.class, start).create();
        // startForeground now throws, as it can for a background start. The test passes if
        // startCommand and destroy do not throw.
        shadowOf(service.get()).setThrowInStartForeground(new IllegalStateException("not allowed in the background"));

        service.startCommand(0, 1);
        service.destroy();
    }

    @Test
    public void aRecordingDeletedFromTheFolderLeavesTheStore() throws Exception {
        File file = take(R.id.btnRecord, 100);
        stopAndWaitForRow(1);

        // Deleting the file outside the app must remove its row; the poll waits for that removal.
        assertTrue(file.delete());
        waitFor(() -> store.getRecordingCount() == 0);
    }

    @Test
    public void highQualitySetsTheRecordersRateAndBitrate() throws Exception {
        tap(R.id.btnRecord);
        ShadowMediaRecorder recorder = AppHost.recorder();
        // With the high quality switch off: 44.1 kHz at 192 kbps.
        assertEquals(44100, recorder.getAudioSamplingRate());
        assertEquals(192000, recorder.getAudioEncodingBitRate());
        speak();
        stopAndWaitForRow(1);

        // commit writes synchronously, so the next start already reads the switch as on.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.pref_key_high_quality), true).commit();
        tap(R.id.btnRecord);
        recorder = AppHost.recorder();
        // With the switch on: 48 kHz at 384 kbps.
        assertEquals(48000, recorder.getAudioSamplingRate());
        assertEquals(384000, recorder.getAudioEncodingBitRate());
    }

    private static long durationMs(File file) throws Exception {
        Track sound = MovieCreator.build(file.getPath()).getTracks().get(0);
        // Converts track time units to ms: 44100 units at a timescale of 44100 give 1000 ms.
        // Multiplying before dividing keeps the fraction of a second.
        return sound.getDuration() * 1000 / sound.getTrackMetaData().getTimescale();
    }
}
