/*
 * Test support that stands in for the Android system under Robolectric. newProcess must run before
 * each test: the app keeps state in static fields, the RecordingStore instance and
 * AppCompatDelegate's delegate list, and these would otherwise carry over between tests.
 * launchMain builds the launcher activity and answers its permission request. Each tap that asks
 * for the service is then followed by runServices, which drives one shared ServiceController
 * through start and stop. Every wait idles the main looper, so posted work such as store notices
 * runs.
 */
package com.dratanix.soundrecorder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Looper;

import androidx.appcompat.app.AppCompatDelegate;

import com.dratanix.soundrecorder.activities.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.function.BooleanSupplier;

import data.RecordingStore;

/**
 * Does the host's part of Android for the start and the tests: launches the app through its
 * launcher intent, answers permission requests as a user who grants them, starts and stops the
 * RecordingService that the app asks for, and plays the microphone by putting a real take where
 * the recorder writes.
 */
public final class AppHost {

    /**
     * The single service instance across starts. It is null when none runs, and both newProcess
     * and a stop request reset it.
     */
    private static ServiceController<RecordingService> service;

    /** A new process: the app's static state as it is when the app starts. */
    public static void newProcess() {
        MainActivity.files = new ArrayList<>();
        MainActivity.recordings = new ArrayList<>();
        MainActivity.recordingState = 0;
        // Clearing the instance makes the next getInstance open a new helper, as a fresh process
        // would.
        ReflectionHelpers.setStaticField(RecordingStore.class, "instance", null);
        ReflectionHelpers.<Collection<?>>getStaticField(AppCompatDelegate.class, "sActivityDelegates").clear();
        service = null;
    }

    public static ActivityController<MainActivity> launchMain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the manifest's launcher entry, so the test starts whatever activity
        // is declared there.
        Class<? extends Activity> main = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(main, launcher).setup();
        grantPermissions(controller.get());
        return (ActivityController<MainActivity>) controller;
    }

    /** Answers the activity's permission request, if it made one, as the system does when the user grants it. */
    public static void grantPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Nothing was requested, so there is nothing to answer.
        if (request == null) return;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        // The shadow grants the permissions first, so checks made inside the callback already see
        // them granted.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle();
    }

    /** Starts and stops RecordingService as the app asked, in that order, then waits for the recorder to run. */
    public static void runServices() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
            // Only the first start creates the service. Later start intents reach the same
            // instance through startCommand, as repeated startService calls do.
            if (service == null) service = Robolectric.buildService(RecordingService.class, intent).create();
            service.withIntent(intent).startCommand(0, 1);
        }
        // Stops are handled after all starts, so a start and a stop queued together end with no
        // service.
        while (app.getNextStoppedService() != null) {
            if (service != null) service.destroy();
            service = null;
        }
        // The recorder's state is polled rather than checked once, which gives the service up to
        // waitFor's limit to start it.
        if (service != null) waitFor(() -> recorder() == null || recorder().getState() == ShadowMediaRecorder.STATE_RECORDING);
        idle();
    }

    /** The running RecordingService, or null. */
    public static RecordingService service() {
        return service == null ? null : service.get();
    }

    /** The running recorder's shadow, or null when the service records nothing. */
    public static ShadowMediaRecorder recorder() {
        // Read by reflection from the service's field named recorder.
        MediaRecorder recorder = service == null ? null : ReflectionHelpers.getField(service.get(), "recorder");
        return recorder == null ? null : shadowOf(recorder);
    }

    /** What the microphone would have written: a one-second MPEG-4 AAC take at the recorder's path. */
    public static File speak() throws Exception {
        // Needs a running recorder; the take is copied to the path the service gave it, replacing
        // anything already there.
        File take = new File(recorder().getOutputPath());
        try (InputStream in = AppHost.class.getResourceAsStream("/take.m4a")) {
            Files.copy(in, take.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return take;
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times, 10 ms apart and idling the main looper each time, so it fails
        // after about five seconds.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
