/*
 * Generic callback for an async result: either a typed success, or an int error code such as those
 * declared here together with its exception.
 */
package app.dict.download;

public interface ResultCallback<T> {
    public static final int STATUS_OK = 0;
    public static final int ERROR_NETWORK = 1001;
    public static final int ERROR_SERVER = 1002;
    public static final int ERROR_PARSE = 1101;

    public void onSuccess(T result);
    public void onFailure(int error, Exception e);
}
