/*
 * One callback serves either list. The public constructors set exactly one adapter and leave the
 * other null, and onSwiped picks its branch by which one is set. Dragging is off (no drag
 * directions, and onMove returns false), so only swipes arrive. In the recordings branch the row
 * is not removed here; the store's removal notice redraws the list. In the deleted branch the
 * backup is rebuilt from the adapter's list before the row leaves it.
 */
package callbacks;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.List;

import adapters.AsyncRecordingListAdapter;
import adapters.RecordingListAdapter;

import data.RecordingStore;

import model.RecordingInfo;
import model.SavedAudio;

import soundrecorder.RecordingFiles;

/**
 * A swipe to either side in the recordings list moves that recording's file into the backup zip
 * and its row out of the store; in the deleted list it drops that recording from the backup for
 * good.
 */
public class SwipeCallback extends ItemTouchHelper.SimpleCallback {

    private final Context context;
    private final RecordingListAdapter recordingsAdapter;
    private final AsyncRecordingListAdapter deletedAdapter;

    public SwipeCallback(RecordingListAdapter adapter, Context context) {
        this(adapter, null, context);
    }

    public SwipeCallback(AsyncRecordingListAdapter adapter, Context context) {
        this(null, adapter, context);
    }

    private SwipeCallback(RecordingListAdapter recordingsAdapter, AsyncRecordingListAdapter deletedAdapter, Context context) {
        super(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        this.recordingsAdapter = recordingsAdapter;
        this.deletedAdapter = deletedAdapter;
        this.context = context;
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        // The position at swipe time indexes both the store's order and the deleted list.
        int position = viewHolder.getBindingAdapterPosition();
        if (recordingsAdapter != null) {
            RecordingInfo info = recordingsAdapter.getItem(position);
            // The row is read before the store removes it, because afterwards the same position
            // names a different row.
            RecordingFiles.backupFiles(context, new File(info.getFilePath()));
            RecordingStore.getInstance(context).removeByPath(info.getFilePath());
        } else {
            List<SavedAudio> audios = deletedAdapter.getRecordings();
            // The list is passed while it still holds the swiped entry; removeAt drops the entry
            // only afterwards.
            RecordingFiles.rebuildBackup(context, new File(audios.get(position).getPath()), audios);
            deletedAdapter.removeAt(position);
        }
    }
}
