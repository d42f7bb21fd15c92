/*
 * Shows the store's rows by reading each one from RecordingStore by position as it is bound; the
 * adapter keeps only a row count of its own. The constructor takes that count and registers the
 * adapter as the store's single listener, so a later adapter replaces this one. onRecordingAdded
 * and onRecordingRemoved update the count. The layout manager passed in is used only to scroll to
 * the newest row.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dratanix.soundrecorder.R;

import java.util.Locale;

import data.RecordingStore;

import model.RecordingInfo;

/**
 * Lists the rows of RecordingStore, name and length, in the store's order. A row that the store
 * gains is inserted and scrolled to; a removed row redraws the list. The count it shows changes
 * only with those notices, on the main thread, so a layout between a change and its notice stays
 * consistent.
 */
public class RecordingListAdapter extends RecyclerView.Adapter<RecordingListAdapter.ViewHolder>
        implements RecordingStore.Listener {

    private final Context context;
    private final RecordingStore store;
    private final LinearLayoutManager layoutManager;
    /**
     * The size RecyclerView is told about. It can lag the store's true count until a notice
     * arrives, which is why onBindViewHolder accepts a null row.
     */
    private int count;

    public RecordingListAdapter(Context context, RecordingStore store, LinearLayoutManager layoutManager) {
        this.context = context;
        this.store = store;
        this.layoutManager = layoutManager;
        count = store.getRecordingCount();
        store.setListener(this);
    }

    public RecordingInfo getItem(int position) {
        return store.getRecordingAt(position);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_recording, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        RecordingInfo info = getItem(position);
        if (info == null) return; // removed; its notice redraws the list
        // Length is stored in ms and cut to whole seconds: 125400 ms gives 125 s, shown as 02:05.
        int seconds = info.getLength() / 1000;
        holder.name.setText(info.getName());
        holder.length.setText(String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
    }

    @Override
    public int getItemCount() {
        return count;
    }

    @Override
    public void onRecordingAdded() {
        int rows = store.getRecordingCount();
        // The constructor read the count, so a row added before then whose notice arrives later is
        // not inserted twice. With count 3 and 5 rows, positions 3 and 4 are inserted and the list
        // scrolls to 4.
        if (rows <= count) return; // already counted when the list opened
        notifyItemRangeInserted(count, rows - count);
        count = rows;
        layoutManager.scrollToPosition(count - 1);
    }

    @Override
    public void onRecordingRemoved() {
        // The store does not say which position went, so the count is re-read and the whole list
        // redrawn.
        count = store.getRecordingCount();
        notifyDataSetChanged();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView length;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.file_name_text);
            length = itemView.findViewById(R.id.file_length_text);
        }
    }
}
