/*
 * Holds one sample rate and buffer size pair, fixed by the constructor and only read through
 * getters, with toString rendering both as DeviceValues{sampleRate=..., bufferSize=...}.
 */
package soundrecorder;

public class DeviceValues {

    private int sampleRate;
    private int bufferSize;

// --- Constructor:  ---

    public DeviceValues(int sampleRate, int bufferSize) {
        this.sampleRate = sampleRate;
        this.bufferSize = bufferSize;
    }


// --- Getters:  ---


    public int getBufferSize() {
        return bufferSize;
    }

    public int getSampleRate() {
        return sampleRate;
    }


    @Override
    public String toString() {
        return "DeviceValues{" +
                "sampleRate=" + sampleRate +
                ", bufferSize=" + bufferSize +
                '}';
    }
}
