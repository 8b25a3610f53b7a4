/*
 * Completion callback that also reports progress as an amount done out of a total.
 */
package dict.lookup.network;

public interface ProgressCallback<T> extends Callback<T> {
    public void onProgress(long progress, long total);
}
