/*
 * Generic completion callback carrying a success flag and a typed result.
 */
package dict.lookup.network;

public interface Callback<T> {
    public void onComplete(boolean  success,T result);
}
