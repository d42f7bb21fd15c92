/*
 * Robolectric tests of the recordings screen in both modes: the live list of what RecordingStore
 * holds and the deleted view of what RecordingFiles has backed up. Each test writes real files,
 * registers them in the store, and opens RecordingsActivity with the isSettingsActivity extra
 * picking the mode. Rows are read from bound view holders after a manual layout, and swipes go
 * straight to the ItemTouchHelper callback. Work on other threads is awaited before anything is
 * asserted.
 */
package com.dratanix.soundrecorder;

import static com.dratanix.soundrecorder.AppHost.idle;
import static com.dratanix.soundrecorder.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.dratanix.soundrecorder.activities.RecordingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import data.RecordingStore;
import model.SavedAudio;
import soundrecorder.RecordingFiles;

/** The recordings list, the deleted recordings and the swipes in both. */
@RunWith(RobolectricTestRunner.class)
public class RecordingsListTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private RecordingStore store;

    @Before
    public void newProcess() {
        AppHost.newProcess();
        RecordingFiles.ensureDirectories(app);
        store = RecordingStore.getInstance(app);
    }

    /**
     * Writes a file into the audio directory and registers it in the store under the same name.
     * The file is returned so tests can check whether a swipe removed it.
     */
    private File recording(String name, int lengthMs) throws Exception {
        File file = new File(RecordingFiles.getAudioDirectory(app), name);
        // The content equals the name, so a later read of a backup copy proves which recording it
        // is.
        Files.write(file.toPath(), name.getBytes());
        store.addRecording(name, file.getPath(), lengthMs);
        return file;
    }

    /**
     * true in the isSettingsActivity extra gives the deleted-recordings view. idle runs after
     * setup so the first load is done before rows are read.
     */
    private RecyclerView open(boolean deleted) {
        Intent intent = new Intent(app, RecordingsActivity.class).putExtra("isSettingsActivity", deleted);
        RecordingsActivity activity = Robolectric.buildActivity(RecordingsActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerFiles);
        idle();
        return list;
    }

    /**
     * The layout at 320 by 2000 comes first because only laid-out rows have view holders. A row
     * beyond 2000 pixels would have none, and findViewHolderForAdapterPosition would return null.
     */
    private static List<String> shown(RecyclerView list, int textId) {
        list.measure(0, 0);
        list.layout(0, 0, 320, 2000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            TextView text = list.findViewHolderForAdapterPosition(i).itemView.findViewById(textId);
            texts.add(text.getText().toString());
        }
        return texts;
    }

    /** Swipes the row at position as ItemTouchHelper does once the finger has thrown it aside. */
    private static void swipe(RecyclerView list, int position) {
        ItemTouchHelper helper = null;
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) helper = (ItemTouchHelper) list.getItemDecorationAt(i);
        }
        // ItemTouchHelper is found among the item decorations because it adds itself as one. Its
        // callback is read by reflection since it has no public getter.
        ItemTouchHelper.Callback callback = ReflectionHelpers.getField(helper, "mCallback");
        callback.onSwiped(list.findViewHolderForAdapterPosition(position), ItemTouchHelper.LEFT);
        idle();
    }

    @Test
    public void listShowsTheStoredRecordingsAndOneSavedWhileOpen() throws Exception {
        recording("Recording_1.mp3", 65000);
        recording("Recording_2.mp3", 3000);
        RecyclerView list = open(false);
        assertEquals(List.of("Recording_1.mp3", "Recording_2.mp3"), shown(list, R.id.file_name_text));
        // 65000 ms is 65 s, shown as 01:05; 3000 ms shows as 00:03.
        assertEquals(List.of("01:05", "00:03"), shown(list, R.id.file_length_text));

        // This is added on another thread while the screen is open, so the list must follow store
        // changes made off the main thread.
        new Thread(() -> store.addRecording("Recording_3.mp3", "/x/Recording_3.mp3", 1000)).start();
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        assertEquals("Recording_3.mp3", shown(list, R.id.file_name_text).get(2));
    }

    @Test
    public void swipedRecordingGoesIntoTheBackupAndOutOfTheList() throws Exception {
        File first = recording("Recording_1.mp3", 1000);
        File second = recording("Recording_2.mp3", 2000);
        RecyclerView list = open(false);
        shown(list, R.id.file_name_text);

        swipe(list, 0);
        assertFalse(first.exists());
        assertTrue(second.exists());
        assertEquals(List.of("Recording_2.mp3"), shown(list, R.id.file_name_text));
        // The copy still holds the name as its bytes, so the content was saved before the original
        // was deleted.
        List<SavedAudio> backup = RecordingFiles.restoreBackup(app);
        assertEquals("Recording_1.mp3", backup.get(0).getName());
        assertEquals("Recording_1.mp3", new String(Files.readAllBytes(new File(backup.get(0).getPath()).toPath())));
    }

    @Test
    public void deletedViewListsTheBackupAndASwipeDropsItForGood() throws Exception {
        assertEquals(0, open(true).getAdapter().getItemCount());

        RecordingFiles.backupFiles(app, recording("Recording_1.mp3", 1000));
        // The pause gives the second backup a later millisecond timestamp, which is what puts
        // Recording_1 first in the list asserted below.
        Thread.sleep(5);
        RecordingFiles.backupFiles(app, recording("Recording_2.mp3", 1000));
        RecordingFiles.backupFiles(app);
        // Holds both backup threads until the view is open, then lets the main thread stay idle.
        CountDownLatch hold = new CountDownLatch(1);
        for (int i = 0; i < 2; i++) RecordingFiles.getExecutor().execute(() -> { try { hold.await(); } catch (InterruptedException e) { } });
        RecyclerView list = open(true);
        hold.countDown();
        // Polls every 10 ms for at most 500 rounds, about 5 s, until two restored files are
        // present.
        for (int i = 0; i < 500 && app.getFilesDir().list().length < 2; i++) Thread.sleep(10);
        assertEquals("both backed-up recordings restored off the main thread", 2, app.getFilesDir().list().length);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(List.of("Recording_1.mp3", "Recording_2.mp3"), shown(list, R.id.deleted_name_text));

        // A swipe in this view removes the entry from the backup itself, as the restore below
        // shows.
        swipe(list, 0);
        assertEquals(List.of("Recording_2.mp3"), shown(list, R.id.deleted_name_text));
        List<SavedAudio> backup = RecordingFiles.restoreBackup(app);
        assertEquals(1, backup.size());
        assertEquals("Recording_2.mp3", backup.get(0).getName());
    }
}
