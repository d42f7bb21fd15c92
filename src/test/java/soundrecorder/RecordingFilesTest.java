/*
 * Writes recordingsBackup.zip by hand with three name-timestamp.mp3 entries, one of which climbs
 * out of the folder with ../. It checks that restoreBackup drops that entry, strips the timestamp
 * from the other names and orders them by it.
 */
package soundrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import model.SavedAudio;

/** Restoring the backup zip that the deleted-recordings view lists. */
@RunWith(RobolectricTestRunner.class)
public class RecordingFilesTest {

    @Test
    public void restoreSkipsEntriesOutsideTheFilesDirAndSortsByTimestamp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        RecordingFiles.ensureDirectories(app);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(RecordingFiles.getBackupDirectory(app), "recordingsBackup.zip")))) {
            // Entries go in out of timestamp order, so the order asserted below must come from
            // sorting. The ../ entry would land in the files directory's parent if unpacked as
            // named.
            for (String name : new String[]{"b-1624461084539.mp3", "../evil-1624461084537.mp3", "a-1624461084538.mp3"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.getBytes());
                zip.closeEntry();
            }
        }

        List<SavedAudio> restored = RecordingFiles.restoreBackup(app);

        assertEquals(2, restored.size());
        assertEquals("a.mp3", restored.get(0).getName());
        // The timestamp is the digits between the dash and .mp3.
        assertEquals(1624461084538L, restored.get(0).getTimestamp());
        assertEquals("b.mp3", restored.get(1).getName());
        assertFalse(new File(app.getFilesDir().getParentFile(), "evil-1624461084537.mp3").exists());
    }
}
