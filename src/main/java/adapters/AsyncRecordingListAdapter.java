/*
 * A RecyclerView adapter over a list of SavedAudio that the caller replaces whole with
 * setRecordings; each row shows the name and a locale-formatted date and time. getRecordings and
 * removeAt work on that same list, so the swipe handler can read a row's entry and then remove it.
 * A removal updates only that one row rather than redrawing the list.
 */
package adapters;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dratanix.soundrecorder.R;

import java.util.ArrayList;
import java.util.List;

import model.SavedAudio;

/**
 * Lists the deleted recordings that the backup zip holds, name and time of deletion. The list is
 * handed in once it has been read off the main thread.
 */
public class AsyncRecordingListAdapter extends RecyclerView.Adapter<AsyncRecordingListAdapter.ViewHolder> {

    private final Context context;
    /**
     * Starts empty, so getItemCount gives 0 before setRecordings. After that it is the caller's
     * list itself, not a copy, so changes made to it outside removeAt show only on the next
     * notice.
     */
    private List<SavedAudio> recordings = new ArrayList<>();

    public AsyncRecordingListAdapter(Context context) {
        this.context = context;
    }

    public void setRecordings(List<SavedAudio> recordings) {
        this.recordings = recordings;
        notifyDataSetChanged();
    }

    public List<SavedAudio> getRecordings() {
        return recordings;
    }

    public void removeAt(int position) {
        // The entry leaves the list before the notice, so the count already matches when
        // RecyclerView animates the removal.
        recordings.remove(position);
        notifyItemRemoved(position);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_deleted_recording, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        SavedAudio audio = recordings.get(position);
        holder.name.setText(audio.getName());
        // The timestamp is formatted twice, with the device's date format and then its time
        // format, joined by a space.
        holder.date.setText(DateFormat.getDateFormat(context).format(audio.getTimestamp())
                + " " + DateFormat.getTimeFormat(context).format(audio.getTimestamp()));
    }

    @Override
    public int getItemCount() {
        return recordings.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView date;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.deleted_name_text);
            date = itemView.findViewById(R.id.deleted_date_text);
        }
    }
}
