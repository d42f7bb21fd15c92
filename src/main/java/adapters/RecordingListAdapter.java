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
 * gains is inserted and scrolled to; a removed row redraws the list.
 */
public class RecordingListAdapter extends RecyclerView.Adapter<RecordingListAdapter.ViewHolder>
        implements RecordingStore.Listener {

    private final Context context;
    private final RecordingStore store;
    private final LinearLayoutManager layoutManager;

    public RecordingListAdapter(Context context, RecordingStore store, LinearLayoutManager layoutManager) {
        this.context = context;
        this.store = store;
        this.layoutManager = layoutManager;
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
        int seconds = info.getLength() / 1000;
        holder.name.setText(info.getName());
        holder.length.setText(String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
    }

    @Override
    public int getItemCount() {
        return store.getRecordingCount();
    }

    @Override
    public void onRecordingAdded() {
        int last = getItemCount() - 1;
        notifyItemInserted(last);
        layoutManager.scrollToPosition(last);
    }

    @Override
    public void onRecordingRemoved() {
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
