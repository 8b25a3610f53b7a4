/*
 * Reports how audio playback ended: a success flag and a message that is empty or describes the
 * error.
 */
package dict.lookup.network;

public interface AudioResultListener {
    public void onResult(boolean success, String result);
}
