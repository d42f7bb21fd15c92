/*
 * A plain holder for one deleted recording, shown by AsyncRecordingListAdapter. The timestamp goes
 * to Android's date and time formatters, which read a long as epoch milliseconds.
 */
package model;

/**
 * One recording restored from the backup zip: its name, the path it was extracted to, the time it
 * was backed up and its bitrate.
 */
public class SavedAudio {

    private String name;
    private String path;
    private long timestamp;
    private int bitrate;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }
}
